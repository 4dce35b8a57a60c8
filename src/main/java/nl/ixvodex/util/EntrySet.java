package nl.ixvodex.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

import nl.ixvodex.util.function.BiPredicate;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.Predicate;

/**
 * A hash set in which every element is also its own bucket entry.
 * <p>
 * Because the value that is put into the set is also the entry, a value
 * can only be in one EntrySet at a time.
 */
public final class EntrySet<V extends Entry> extends AbstractSet<V> implements Duplicable<EntrySet<V>>
{
   public static final Clasz<EntrySet> clasz = Clasz.get(EntrySet.class);

   /**
    * The default initial capacity - MUST be a power of two.
    */
   private final static int DEFAULT_INITIAL_CAPACITY = 16;

   /**
    * The maximum capacity, used if a higher value is implicitly specified
    * by either of the constructors with arguments.
    * MUST be a power of two <= 1<<30.
    */
   private final static int MAXIMUM_CAPACITY = 1 << 30;

   /**
    * The load factor used when none specified in constructor.
    */
   private final static float DEFAULT_LOAD_FACTOR = 0.75f;

   private final Clasz<V> elementClasz;

   /**
    * The table, resized as necessary. Length MUST Always be a power of two.
    */
   private Entry[] table;

   /**
    * The number of elements contained in this set.
    */
   private int size = 0;

   /**
    * The next size value at which to resize (capacity * load factor).
    */
   private int threshold;

   /**
    * The load factor for the hash table.
    */
   private final float loadFactor;

   /**
    * A negative capacity or a non-positive or NaN load factor is rejected. Capacities above 2^30
    * are clamped rather than rejected.
    */
   private EntrySet(Clasz<V> elementClasz, int initialCapacity, float loadFactor)
   {
      if (initialCapacity < 0)
         throw new IllegalArgumentException(String.format("Illegal initial capacity: %d", initialCapacity));
      if (initialCapacity > MAXIMUM_CAPACITY)
         initialCapacity = MAXIMUM_CAPACITY;
      if (loadFactor <= 0 || Float.isNaN(loadFactor))
         throw new IllegalArgumentException(String.format("Illegal load factor: %s", loadFactor));

      // Find a power of 2 >= initialCapacity
      int capacity = 1;
      // Rounds up to a power of two, so 100 becomes 128 with threshold 96 at load factor 0.75. A
      // capacity of 0 gives a table of length 1 with threshold 0.
      while (capacity < initialCapacity)
         capacity <<= 1;

      this.loadFactor = loadFactor;
      threshold = (int)(capacity * loadFactor);
      table = elementClasz.newArray(capacity);
      this.elementClasz = elementClasz;
      init();
   }

   /**
    * Constructs an empty <tt>EntrySet</tt> with the specified initial
    * capacity and the default load factor (0.75).
    *
    * @param  initialCapacity the initial capacity.
    * @throws IllegalArgumentException if the initial capacity is negative.
    */
   public EntrySet(Clasz<V> clasz, int initialCapacity)
   {
      this(clasz, initialCapacity, DEFAULT_LOAD_FACTOR);
   }

   /**
    * Constructs an empty <tt>EntrySet</tt> with the default initial capacity
    * (16) and the default load factor (0.75).
    */
   public EntrySet()
   {
      // Without an element Clasz the set falls back to Entry.clasz for its arrays.
      this((Clasz<V>)Entry.clasz);
   }

   /**
    * Constructs an empty <tt>EntrySet</tt> with the default initial capacity
    * (16) and the default load factor (0.75).
    */
   public EntrySet(Clasz<V> elementClasz)
   {
      this.elementClasz = elementClasz;
      loadFactor = DEFAULT_LOAD_FACTOR;
      threshold = (int)(DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
      table = elementClasz.newArray(DEFAULT_INITIAL_CAPACITY);
      init();
   }

   /**
    * Constructs an <tt>EntrySet</tt> with the default load factor (0.75)
    * and an initial capacity sufficient to contain the elements in the
    * specified collection.
    *
    * @param values the collection whose elements are to be placed into this set.
    * @throws NullPointerException if the specified collection is null.
    */
   public EntrySet(Clasz<V> clasz, Set<? extends V> values)
   {
      // Sizes the table so all values fit below the threshold, because putAllForCreate never
      // resizes. For example, 30 values give 30 / 0.75 + 1 = 41, rounded up to capacity 64 with
      // threshold 48.
      this(clasz, Math.max((int)(values.size() / DEFAULT_LOAD_FACTOR) + 1, DEFAULT_INITIAL_CAPACITY), DEFAULT_LOAD_FACTOR);
      putAllForCreate(values);
   }

   /**
    * Called at the end of every constructor and by duplicate; empty here.
    */
   void init()
   {
   }

   /**
    * Returns index for hash code h.
    */
   private static int indexFor(int hash, int tableLength)
   {
      // Masking equals modulo only because the table length is a power of two. For example, hash
      // 37 with length 16 gives 37 & 15 = 5. Negative hashes also land in 0..length-1.
      return hash & (tableLength - 1);
   }

   /**
    * Returns the number of elements in this set.
    *
    * @return the number of elements in this set.
    */
   public int size()
   {
      return size;
   }

   /**
    * Returns <tt>true</tt> if this set contains no elements.
    *
    * @return <tt>true</tt> if this set contains no elements.
    */
   public boolean isEmpty()
   {
      return size == 0;
   }

   public V getEqualValue(V value)
   {
      // Null is rejected with an exception here, whereas intern returns null for it.
      if (value == null)
         throw new IllegalArgumentException("value == null");

      // Uses the hashCode field stored in the element both to pick the bucket and as the first,
      // cheap comparison.
      int hash = value.hashCode;
      int i = indexFor(hash, table.length);
      for (Entry e = table[i]; e != null; e = e.next)
         if ((e.hashCode == hash) &&
             (e == value || value.fastEquals(e)))
         {
            return (V)e;
         }

      return null;
   }

   /**
    * Adds the specified element to this set if it is not already present
    *
    * @param value the object to be added.
    * @return <tt>true</tt> if the Set did not already contain the
    * specified element.
    */
   public boolean add(V value)
   {
      // True only when the given value itself was linked in. When an equal element is already
      // present, intern returns that element and the set is unchanged.
      return intern(value) == value;
   }

   public void extend(V value) throws DuplicateException
   {
      // intern returns the element already present when one matches, so the set is unchanged
      // before the exception is thrown.
      V duplicate = intern(value);
      if (value != duplicate)
      {
         if (value instanceof Identifiable)
            throw new DuplicateException(((Identifiable)value).getId(), duplicate, value);
         throw new DuplicateException(null, duplicate, value);
      }
   }

   public V intern(V value)
   {
      if (value == null)
         return null;

      int hash = value.hashCode;
      int i = indexFor(hash, table.length);
      // Identifiable values are matched by hash and id only, not by fastEquals. A different object
      // with the same id therefore returns the element already present, and the new value is not
      // added.
      if (value instanceof Identifiable)
      {
         String id = ((Identifiable)value).getId();
         for (Entry e = table[i]; e != null; e = e.next)
            if ((e.hashCode == hash) &&
                (TextUtils.equals(((Identifiable)e).getId(), id)))
            {
               return (V)e;
            }

         addEntry(value, i);
         return value;
      }

      for (Entry e = table[i]; e != null; e = e.next)
         if ((e.hashCode == hash) &&
             (e == value || e.fastEquals(value)))
         {
            return (V)e;
         }

      addEntry(value, i);
      return value;
   }

   /**
    * This method is used instead of put by constructors and
    * duplicate.  It does not resize the table.
    */
   private void putForCreate(V value)
   {
      int hash = value.hashCode;
      int i = indexFor(hash, table.length);
      createEntry(value, i);
   }

   /**
    * This method is used instead of putAll by constructors and
    * duplicate.  It does not resize the table.
    */
   private void putAllForCreate(Collection<? extends V> elements)
   {
      for (Entry e : elements)
         putForCreate((V)e);
   }

   /**
    * Rehashes the contents of this set into a new array with a larger
    * capacity.  This method is called automatically when the number of
    * elements in this set reaches its threshold.
    * <p>
    * If current capacity is MAXIMUM_CAPACITY, this method does not
    * resize the set, but sets threshold to Integer.MAX_VALUE.
    * This has the effect of preventing future calls.
    *
    * @param newCapacity the new capacity, MUST be a power of two;
    *                    must be greater than current capacity unless current capacity is MAXIMUM_CAPACITY
    */
   private void resize(int newCapacity)
   {
      int oldCapacity = table.length;
      // At the cap the table stays as it is, and threshold MAX_VALUE stops further resize calls
      // from addEntry.
      if (oldCapacity == MAXIMUM_CAPACITY)
      {
         threshold = Integer.MAX_VALUE;
         return;
      }

      Entry[] newTable = elementClasz.newArray(newCapacity);
      transfer(newTable);
      table = newTable;
      threshold = (int)(newCapacity * loadFactor);
   }

   /**
    * Transfers all Entries from current table to newTable.
    */
   private void transfer(Entry[] newTable)
   {
      Entry[] src = table;
      int newCapacity = newTable.length;
      for (int j = 0; j < src.length; j++)
      {
         Entry e = src[j];
         if (e != null)
         {
            src[j] = null;
            do
            {
               // next is read first because e.next is overwritten below. Each entry is pushed onto
               // the head of its new bucket, so the order within a chain can reverse.
               Entry next = e.next;
               int i = indexFor(e.hashCode, newCapacity);
               e.next = newTable[i];
               newTable[i] = e;
               e = next;
            }
            while (e != null);
         }
      }
   }

   /**
    * Removes the specified element from this set if it is present
    *
    * @param value the value of the element to be removed from this set, if present.
    * @return     <tt>true</tt> if the set contained the specified value.
    */
   public boolean remove(Object value)
   {
      // Anything that is not an Entry, null included, cannot be an element.
      if (!(value instanceof Entry))
         return false;

      return removeValue((V)(Entry)value) != null;
   }

   public boolean remove(V value)
   {
      return removeValue(value) != null;
   }

   public V removeValue(V value)
   {
      int hash = value.hashCode;
      int i = indexFor(hash, table.length);
      Entry prev = table[i];
      Entry e = prev;
      while (e != null)
      {
         Entry next = e.next;
         if ((e.hashCode == hash) &&
             (e == value || value.fastEquals(e)))
         {
            size--;
            if (prev == e)
               table[i] = next;
            else
               prev.next = next;

            // Restores the free marker so the value can be added to a set again. Null would not
            // do, since addEntry and createEntry accept only NULL_ENTRY.
            e.next = Entry.NULL_ENTRY;
            return (V)e;
         }
         prev = e;
         e = next;
      }

      // e is null here, so a value with no equal element yields null.
      return (V)e;
   }

   /**
    * Removes all elements from this set.
    */
   public void clear()
   {
      // Keeps the table length; the bucket heads are dropped and each element gets the free marker back.
      Entry[] t = table;
      for (int i = 0; i < t.length; i++)
      {
         Entry e = t[i];
         while (e != null)
         {
            Entry next = e.next;
            e.next = Entry.NULL_ENTRY;
            e = next;
         }
         t[i] = null;
      }

      size = 0;
   }

   public boolean contains(Object value)
   {
      // Null and non-Entry objects give false here, while the private overload rejects null with
      // an exception.
      if (!(value instanceof Entry))
         return false;

      return contains((V)(Entry)value);
   }


   public Iterator<V> iterator()
   {
      return new ValueIterator();
   }

   private boolean contains(V value)
   {
      if (value == null)
         throw new IllegalArgumentException("value == null");

      return getEqualValue(value) != null;
   }

   @Override
   public EntrySet duplicate()
   {
      EntrySet newSet = new EntrySet();
      newSet.table = elementClasz.newArray(table.length);
      newSet.size = 0;
      newSet.init();
      newSet.putAllForCreate(this);
      return newSet;
   }

   /**
    * Adds the value to the bucket at the specified index.
    * This method is responsible for resizing the table if
    * amount of loading reaches the threshold.
    */
   private void addEntry(V value, int bucketIndex)
   {
      // A next of Entry.NULL_ENTRY marks a value that belongs to no set, while a chain tail has
      // null instead. Any other value means the element is already linked into some EntrySet, so
      // it is rejected before that set's chain is touched.
      if (value.next != Entry.NULL_ENTRY)
         throw new IllegalArgumentException("Because the value is also the entry the value can only be added to one EntrySet");

      Entry next = table[bucketIndex];
      value.next = next;
      table[bucketIndex] = value;
      // Compares the size before the increment. With capacity 16 and threshold 12, the 13th
      // element triggers a resize to 32.
      if (size++ >= threshold)
         resize(2 * table.length);
   }

   /**
    * Like addEntry except that this version is used when creating entries
    * as part of EntrySet construction or duplication.
    * This version needn't worry about resizing the table.
    */
   private void createEntry(V value, int bucketIndex)
   {
      if (value.next != Entry.NULL_ENTRY)
         throw new IllegalArgumentException("Because the value is also the entry the value can only be added to one EntrySet");

      Entry next = table[bucketIndex];
      value.next = next;
      table[bucketIndex] = value;
      size++;
   }

   /**
    * Ensures that the capacity of this set is at least twice the input {@code newCapacity}
    * @param newCapacity at least half the size required
    */
   public void ensureCapacity(int newCapacity)
   {
      if (newCapacity >= threshold)
         resize(2 * newCapacity);
   }

   private class ValueIterator implements Iterator<V>
   {
      private Entry next = null;	// next entry to return
      private int index = 0;		// current slot
      private Entry current;	// current entry

      ValueIterator()
      {
         if (size > 0) // advance to first entry
         {
            Entry[] t = table;
            // index is post-incremented, so afterwards it points at the slot after the one holding
            // next. The scan resumes there once that chain ends.
            while (index < t.length && (next = t[index++]) == null)
               ;
         }
      }

      public final boolean hasNext()
      {
         return next != null;
      }

      public final V next()
      {
         Entry e = next;
         if (e == null)
            throw new NoSuchElementException();

         if ((next = e.next) == null)
         {
            Entry[] t = table;
            while (index < t.length && (next = t[index++]) == null)
               ;
         }
         current = e;
         return (V)e;
      }

      public final void remove()
      {
         if (current == null)
            throw new IllegalStateException();

         Entry p = current;
         current = null;
         // next() already read the following entry, so unlinking current does not disturb the
         // walk. current is cleared first, so a second remove() without next() throws.
         EntrySet.this.removeValue((V)p);
      }
   }

   public void getAll(int hash, Predicate<V, Error> predicate, Collection<V> foundValues)
   {
      // Matches are appended to foundValues without clearing it. The hash selects the bucket and
      // must also equal the stored hashCode.
      int i = indexFor(hash, table.length);
      for (Entry e = table[i]; e != null; e = e.next)
      {
         if (e.hashCode == hash && predicate.test((V)e))
            foundValues.add((V)e);
      }
   }

   /**
    * find the (probably single) object with the given hash code which matches the given predicate
    * @param hash hash code
    * @param predicate predicate
    * @return object
    */
   public V get(int hash, Predicate<V, Error> predicate)
   {
      for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
      {
         if (e.hashCode == hash && predicate.test((V)e))
            return (V)e;
      }

      return null;
   }

   /**
    * find the (probably single) object with the given hash code which has
    * properties equal to the given features
    * @param hash hash code
    * @param keyA key for extracting feature A
    * @param featureA feature A of wanted object
    * @param keyB key for extracting feature B
    * @param featureB feature B of wanted object
    * @return object
    */
   public V get(int hash, Function<V,Object,Error> keyA, Object featureA, Function<V,Object,Error>  keyB, Object featureB)
   {
      for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
      {
         if (e.hashCode == hash && Objects.equals(featureA,keyA.apply((V)e)) && Objects.equals(featureB ,keyB.apply((V)e)))
            return (V)e;
      }

      return null;
   }

   /**
    * find the (probably single) object with the given hash code which has
    * the given feature
    * @param hash hash code
    * @param keyA key for extracting  feature A
    * @param featureA feature A of wanted object
    * @return object
    */
   public V get(int hash, Function<V,Object,Error> keyA, Object featureA )
   {
      for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
      {
         if (e.hashCode == hash && Objects.equals(featureA,keyA.apply((V)e)))
            return (V)e;
      }

      return null;
   }

   /**
    * find the (probably single) object with the given hash code which matches the given predicate
    * @param hash hash code
    * @param predicate predicate
    * @return object
    */
   public <K> V get(int hash, K keyA, BiPredicate<V,K, Error> predicate)
   {
      for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
      {
         if (e.hashCode == hash && predicate.test((V)e, keyA) )
            return (V)e;
      }

      return null;
   }

   /**
    * find the object with the given id
    * @param id  object id
    * @return the object with the given hash code and id
    */
   public V get(String id)
   {
      // Finds only elements whose stored hashCode equals Entry.hash(id).
      return get(Entry.hash(id), id);
   }

   /**
    * find the object with the given hash code and Id
    * @param hash hash code
    * @param id object id
    * @return the object with the given hash code and id
    */
   public V get(int hash, String id)
   {
      for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
      {
         // Every element in the bucket with this hash is cast to Identifiable, so such elements
         // are assumed to implement it.
         if (e.hashCode == hash && TextUtils.equals(((Identifiable)e).getId(), id))
            return (V)e;
      }

      return null;
   }

   /**
    * find the single object with the given hash code which matches the given predicate,
    * but only if such object is unique. Return null if there are multiple such objects.
    * @param hash hash code
    * @param predicate predicate
    * @return object
    */
   public V getUnique(int hash, Predicate<V, Error> predicate)
   {
      Entry unique = null;
      for (Entry e = table[indexFor(hash, table.length)]; e != null; e = e.next)
      {
         // Yields null both when nothing matches and as soon as a second match is found.
         if (e.hashCode == hash && predicate.test((V)e))
            if (unique != null)
               return null;
            else
               unique = e;
      }

      return (V)unique;
   }

   public long getShallowMemUsage()
   {
      // Counts this object and the table array only, not the elements.
      return clasz.getShallowMemorySize() + MemorySizeUtils.getShallowSizeOf(table);
   }
   
   /**
    * Length of the longest chain, which shows how well the hashes spread; 0 when the table is
    * empty.
    */
   public int getMaxElementsPerBucket()
   {
      int size = 0;
      for(Entry entry : table)
         size = Math.max(size, count(entry));
      return size;
   }

   private static int count(Entry start)
   {
      if (start == null)
         return 0;
      
      int count = 1;
      Entry entry = start;
      while((entry = entry.next)!=null)
         count++;
      
      return count;
   }
}
