/*
 * Looks up standard names and their canonical units and descriptions, loaded lazily from a bundled
 * standard-name-table XML resource and cached for reuse. `get` checks the cache, then a set of ids
 * already known to be missing, then calls `prefetch`, which streams the resource once or twice to
 * load the requested entries. Aliases become their own instances, copying the units and
 * description of the entry they point to. NONE is a sentinel with a null id, and equality and
 * hashing go by id only.
 */
package nl.ixvodex.util.timeseries;

import static javax.xml.stream.XMLStreamConstants.END_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_DOCUMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.FastEquals;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.None;
import nl.ixvodex.util.NoneConstructor;
import nl.ixvodex.util.ReferencesOtherNones;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.io.AsynchronousInputStream;
import nl.ixvodex.util.io.AutoCloseableXMLStreamReader;
import nl.ixvodex.util.io.LineReader;

public final class StandardName implements MemorySizeProvider, None, FastEquals<StandardName> {
    public static final Clasz<StandardName> clasz = Clasz.get(StandardName.class);
    public static final StandardName NONE = new StandardName();
    /**
     * Shared cache of every loaded name and alias, filled only through putIfAbsent, so the first
     * instance stored for an id stays.
     */
    private static final ConcurrentMap<String, StandardName> INSTANCES = new ConcurrentHashMap<>();
    /**
     * Ids that were looked up and not found, so later `get` calls skip re-reading the resource.
     */
    private static final Set<String> NON_EXISTING_IDS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Incremented once per `prefetch` call that finds at least one uncached id, which gives a
     * count of resource reads.
     */
    static final AtomicInteger FETCH_COUNT = new AtomicInteger(0);

    private final String id;
    private final String canonicalUnits;
    private final String description;

    @NoneConstructor(ReferencesOtherNones.NO)
    private StandardName() {
        id = null;
        canonicalUnits = "none";
        description = "none";
    }

    private StandardName(final String id, final String canonicalUnits, final String description) {
        this.id = id;
        this.canonicalUnits = canonicalUnits;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    String getCanonicalUnits() {
        return canonicalUnits;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof StandardName && fastEquals((StandardName) obj);
    }

    @Override
    public boolean fastEquals(@Nullable StandardName other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        return TextUtils.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        // NONE hashes to 0 because its id is null.
        return this == NONE ? 0 : id.hashCode();
    }

    public static void prefetch(final Set<String> ids) {
        // Returns early when every requested id is already cached, avoiding a read of the
        // resource.
        if (!CollectionUtils.isTrueForAny(ids, id -> !INSTANCES.containsKey(id)))
            return;

        FETCH_COUNT.incrementAndGet();
        try {
            // First pass stores requested entries and aliases and collects the entry ids of
            // aliases whose target was not yet loaded. For example, asking for alias a of entry b
            // stores nothing for a and returns {b}. The second pass also accepts b, so entry b is
            // stored, and alias a, when parsed, finds b and copies its fields.
            final Set<String> aliases = parseStandardNameTableXml(ids::contains);
            if (aliases.isEmpty())
                return;

            final Set<String> remainingAliases = parseStandardNameTableXml(
                id -> ids.contains(id) || aliases.contains(id));
            // The second pass can still leave unresolved targets when an alias precedes its entry
            // in the resource, which this assertion expects never to happen.
            assert remainingAliases.isEmpty();
        } catch (Exception e) {
            // XML and I/O failures are rethrown unchecked, so callers of `get` see a
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public static StandardName get(String id) {
        final StandardName standardName = INSTANCES.get(id);
        if (standardName != null)
            return standardName;
        if (NON_EXISTING_IDS.contains(id))
            return null;

        prefetch(Set.of(id));

        final StandardName existingStandardName = INSTANCES.get(id);
        if (existingStandardName != null)
            return existingStandardName;
        // Reached only when the resource has no such entry or alias; the id is remembered so later
        // calls return null at once.
        NON_EXISTING_IDS.add(id);
        return null;
    }

    private static Set<String> parseStandardNameTableXml(Predicate<String, Error> acceptId)
        throws XMLStreamException, IOException {

        final URL resource = StandardName.class.getResource("cf-standard-name-table.xml");
        if (resource == null)
            throw new FileNotFoundException("Could not find resource 'cf-standard-name-table.xml'");
        try (final AutoCloseableXMLStreamReader reader = XmlUtils.createStreamReader(
            new LineReader(new AsynchronousInputStream(resource), StandardCharsets.UTF_8))) {

            final Set<String> linkedStandardNameIds = new HashSet<>();

            // The document must start with a standard_name_table root element; otherwise require
            // throws before any entry is read.
            reader.require(START_DOCUMENT, null, null);
            reader.nextTag();
            reader.require(START_ELEMENT, null, "standard_name_table");
            reader.nextTag();
            // Dispatches entry and alias elements to their parsers, which leave the reader past
            // the element they handled; every other event is skipped with next().
            while (reader.getEventType() != END_DOCUMENT) {
                if (reader.getEventType() == START_ELEMENT && TextUtils.equals(reader.getLocalName(), "entry")) {
                    parseStandardName(reader, acceptId);
                } else if (reader.getEventType() == START_ELEMENT && TextUtils.equals(reader.getLocalName(), "alias")) {
                    parseAlias(reader, acceptId, linkedStandardNameIds);
                } else {
                    reader.next();
                }
            }
            // Holds the entry ids referenced by accepted aliases whose entry was not cached at
            // that point in the stream.
            return linkedStandardNameIds;
        }
    }

    private static void parseStandardName(XMLStreamReader reader, Predicate<String, Error> acceptId)
        throws XMLStreamException {
        reader.require(START_ELEMENT, null, "entry");

        // The id comes from the entry's id attribute; child elements other than canonical_units
        // and description are read and ignored, and a missing one leaves its field null.
        final String id = reader.getAttributeValue(null, "id");
        reader.nextTag();

        String canonicalUnits = null;
        String description = null;

        while (reader.getEventType() != END_ELEMENT) {
            reader.require(START_ELEMENT, null, null);
            String elementName = reader.getLocalName();
            String elementText = reader.getElementText();
            if (TextUtils.equals(elementName, "canonical_units"))
                canonicalUnits = elementText;
            else if (TextUtils.equals(elementName, "description"))
                description = elementText;
            // getElementText leaves the reader on the child's end tag, which is checked here
            // before moving to the next sibling or the entry's own end tag.
            reader.require(END_ELEMENT, null, elementName);
            reader.nextTag();
        }
        reader.require(END_ELEMENT, null, "entry");
        reader.nextTag();

        // The whole entry is parsed even when not accepted, so the reader stays aligned for the
        // following elements.
        if (acceptId.test(id)) {
            INSTANCES.putIfAbsent(id, new StandardName(id, canonicalUnits, description));
        }
    }

    private static void parseAlias(final XMLStreamReader r, Predicate<String, Error> acceptId,
        final Set<String> linkedStandardNameIds) throws XMLStreamException {
        r.require(START_ELEMENT, null, "alias");
        // The alias id is taken from the first attribute by position, not by name.
        final String id = r.getAttributeValue(0);
        r.nextTag();
        r.require(START_ELEMENT, null, "entry_id");
        final String entryId = r.getElementText();
        r.require(END_ELEMENT, null, "entry_id");
        // With entry_id as the only child, this leaves the reader on the alias end tag, which the
        // main loop then skips.
        r.nextTag();

        if (!acceptId.test(id))
            return;

        final StandardName entryName = INSTANCES.get(entryId);
        if (entryName == null) {
            // The target entry has not been loaded yet, so its id is handed back for the second
            // pass.
            CollectionUtils.extend(linkedStandardNameIds, entryId);
        } else {
            INSTANCES.putIfAbsent(id, new StandardName(id, entryName.canonicalUnits, entryName.description));
        }
    }

    @Override
    public String toString() {
        return this == NONE ? "none" : id;
    }

    @Override
    public long getMemorySize() {
        // An instance already counted contributes 0, so a name shared by many holders is counted
        // once.
        if (MemorySizeUtils.isAlreadyCounted(this))
            return 0;
        return clasz.getShallowMemorySize()
               + MemorySizeUtils.sizeOf(id)
               + MemorySizeUtils.sizeOf(canonicalUnits)
               + MemorySizeUtils.sizeOf(description);
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }
}
