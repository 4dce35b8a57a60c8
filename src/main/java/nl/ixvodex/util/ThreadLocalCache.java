/*
 * A per-thread cache in which each thread owns one Box holding a soft reference to its value and a
 * recorded memory size. The box sits in a one-element array that is stored both in a ThreadLocal
 * and in a weak map keyed by thread. get returns the live value, or builds one from the supplier
 * and stores it through set. Static methods walk all registered caches to drop every value, total
 * the sizes of live values, and sum counts of values found gone.
 */
package nl.ixvodex.util;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import nl.ixvodex.util.function.ToLongFunction;

public final class ThreadLocalCache<T>
{
	/**
	 * Registry of constructed caches, with null values, guarded by locking the map itself; its
	 * weak keys let a cache that is no longer referenced elsewhere drop out of the static sweeps.
	 */
	private final static WeakHashMap<ThreadLocalCache, Object> INSTANCES = new WeakHashMap<>();

	static { SystemUtils.load(MemoryManager.class); }
	/**
	 * Holds the same arrays the ThreadLocal holds, so nulling a slot here in clearAll also makes
	 * getBox on that thread return null.
	 */
	private final Map<Thread, Box<T>[]> boxes = new WeakHashMap<>();
	private final ThreadLocal<Box<T>[]> threadLocal = new ThreadLocal<>();
	/**
	 * Shortcut to the most recently looked-up box; getBox uses it only when its thread matches the
	 * caller.
	 */
	private Box<T> lastBox = null;
	private final Supplier<? extends T> supplier;
	private final ToLongFunction<T, Error> memorySizeFunction;
	/**
	 * Counts values found gone, either collected by the garbage collector in getExisting or
	 * dropped by clearAll.
	 */
	private final AtomicLong gcClearCount = new AtomicLong();


	public static <S> ThreadLocalCache<S> withInitial(Supplier<? extends S> supplier, ToLongFunction<S, Error> memorySizeFunction) { return new ThreadLocalCache<S>(supplier, memorySizeFunction); }

	private static final class Box<T>
	{
		final WeakReference<Thread> thread;
		SoftReference<T> reference = null;
		private long memorySize = 0L;

		private Box(Thread thread)
		{
			this.thread = new WeakReference<Thread>(thread);
		}
	}

	public ThreadLocalCache() { this(null, null); }
	public ThreadLocalCache(Supplier<? extends T> supplier, ToLongFunction<T, Error> memorySizeFunction)
	{
		this.supplier = supplier;
		this.memorySizeFunction = memorySizeFunction;
		synchronized (INSTANCES) { INSTANCES.put(this, null); }
	}

	public T get()
	{
		T value = getExisting();
		if (value != null) return value;
		// Without a supplier, a missing value stays null and nothing is stored.
		if (supplier == null) return null;
		value = supplier.get();
		set(value, memorySizeFunction.applyAsLong(value));
		return value;
	}

	private T getExisting()
	{
		Box<T> box = getBox(Thread.currentThread());
		if (box == null) return null;
		SoftReference<T> reference = box.reference;
		if (reference == null) return null;
		T value = reference.get();
		if (value != null) return value;
		// value was collected by the garbage collector
		box.reference = null;
		gcClearCount.incrementAndGet();
		return value;
	}

	public void set(T value, long memorySize)
	{
		Thread thread = Thread.currentThread();
		Box<T> box = getBox(thread);
		// Reached on a thread's first set, or after clearAll emptied its slot; a fresh array then
		// replaces the old one in both the map and the ThreadLocal.
		if (box == null)
		{
			box = new Box<>(thread);
			Box<T>[] array = (Box<T>[]) new Box[]{ box };
			synchronized(boxes) { boxes.put(thread, array);}
			threadLocal.set(array);
			lastBox = box;
		}

		box.memorySize = memorySize;
		SoftReference<T> reference = box.reference;
		// The previous soft reference is cleared before being replaced by one for the new value.
		if (reference != null) reference.clear();
		box.reference = new SoftReference<>(value);
	}

	public T clear()
	{
		Box<T> box = getBox(Thread.currentThread());
		if (box == null) return null;
		SoftReference<T> reference = box.reference;
		if (reference == null) return null;
		T oldValue = reference.get();
		reference.clear();
		box.reference = null;
		return oldValue;
	}

	private Box<T> getBox(Thread thread)
	{
		Box<T> lastBox = this.lastBox;
		// A dead thread's weak reference yields null, which never equals the calling thread, so a
		// stale lastBox falls through to the ThreadLocal lookup.
		if (lastBox != null && lastBox.thread.get() == thread) return lastBox;
		Box<T>[] boxArray = threadLocal.get();
		if (boxArray == null) return null;
		Box<T> box = boxArray[0];
		// The slot is null once clearAll has run.
		if (box == null) return null;
		this.lastBox = box;
		return box;
	}

	static void clearAll()
	{
		synchronized(INSTANCES)
		{
			for (ThreadLocalCache<?> instance : INSTANCES.keySet())
			{
				synchronized(instance.boxes)
				{
					for (Iterator iterator = instance.boxes.values().iterator(); iterator.hasNext(); )
					{
						Box[] boxArray = (Box[])iterator.next();
						Box box = boxArray[0];
						if (box == null) continue;
						if (box.reference != null)
						{
							box.reference = null;
							instance.gcClearCount.incrementAndGet();
						}
						assert boxArray.length == 1;
						// Nulling the shared slot detaches the box from the owning thread's
						// ThreadLocal as well.
						boxArray[0] = null;
					}
				}
				// lastBox is cleared separately, so getBox cannot return a box that was just
				// removed from the arrays.
				Box lastBox = instance.lastBox;
				if (lastBox == null) continue;
				instance.lastBox = null;
				SoftReference reference = lastBox.reference;
				if (reference == null) continue;
				reference.clear();
				lastBox.reference = null;
			}
		}
	}

	static long getGcClearCount()
	{
		long gcClearCount = 0L;
		synchronized(INSTANCES) {
			for (ThreadLocalCache<?> instance : INSTANCES.keySet()) {
				gcClearCount += instance.gcClearCount.get();
			}
		}
		return gcClearCount;
	}


	static long getMemorySizeAll()
	{
		long memorySize = 0L;
		synchronized(INSTANCES) {
			for (ThreadLocalCache<?> instance : INSTANCES.keySet())
			{
				synchronized(instance.boxes) {
					for (Iterator iterator = instance.boxes.values().iterator(); iterator.hasNext(); )
					{
						Box[] boxArray = (Box[])iterator.next();
						Box box = boxArray[0];
						if (box == null) continue;
						SoftReference reference = box.reference;
						// Only values still reachable are counted; for example, with boxes of size
						// 100 and 200 where the second was collected, the total is 100.
						if (reference == null || reference.get() == null) continue;
						synchronized(box) { memorySize += box.memorySize; }
					}
				}
			}
		}
		return memorySize;
	}
}
