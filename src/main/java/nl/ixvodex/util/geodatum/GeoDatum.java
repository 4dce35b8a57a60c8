/*
 * Defines the named geodetic datums, each of which builds editable points through its point
 * factory and optionally carries WKT, ESRI WKT, proj4 text and an EPSG code. Lookups by name go
 * through a concurrent map that starts with the predefined constants; get fills in UTM zones and
 * resolver-backed "EPSG:" names on first request. Rotated cartesian, rotated pole and
 * geostationary datums are cached in separate maps keyed by their parameters rather than by name.
 * marshall writes the name plus any factory parameters, and unmarshall reverses this through get
 * or a registered factory reader. Several datums get their factory only after construction,
 * because the factory needs a reference back to the datum.
 */
package nl.ixvodex.util.geodatum;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.concurrent.Immutable;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ClassUtils;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.IdentityKey;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.TripleKey;
import nl.ixvodex.util.function.Function;
import nl.ixvodex.util.function.IntFunction;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.io.FastBufferedInputStream;
import nl.ixvodex.util.io.FastBufferedOutputStream;

@Immutable
public final class GeoDatum implements MemorySizeProvider {

    public static final Clasz<GeoDatum> clasz = Clasz.get(GeoDatum.class);

    /**
     * Orders datums by String.compareTo on their names, which is case-sensitive; getAll sorts its
     * result with it.
     */
    public static int nameComparator(GeoDatum d1, GeoDatum d2) {
        return d1.name.compareTo(d2.name);
    }

    /**
     * UNKNOWN has no text descriptions and uses -1 as its code, while the other datums without a
     * code use Integer.MIN_VALUE.
     */
    public static final GeoDatum UNKNOWN = new GeoDatum("UNKNOWN", UnknownGeoDatumPoint::new, true, null, null, null, -1);
    /**
     * An angular datum, so usingMeters is false; it is the only constant here with EPSG 4326 and
     * all three text forms filled in.
     */
    public static final GeoDatum WGS_1984 = new GeoDatum("WGS 1984", Wgs1984Point::new, false,
            "GEOGCS[\"WGS 84\",\n" +
                    "DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],AUTHORITY[\"EPSG\",\"6326\"]],\n" +
                    "PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],\n" +
                    "UNIT[\"degree\",0.01745329251994328,AUTHORITY[\"EPSG\",\"9122\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"4326\"]]",
            "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]]\n",
            "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs",
            4326);
    public static final GeoDatum WGS_1984_RADIANS = new GeoDatum("WGS 1984 Radians", Wgs1984RadiansPoint::new, false, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_MERIDIAN2 = new GeoDatum("Gauss Krueger Meridian2", GK2Point::new, true, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_MERIDIAN3 = new GeoDatum("Gauss Krueger Meridian3", GK3Point::new, true, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_AUSTRIA_M34 = new GeoDatum("Gauss Krueger Austria M34", M34Point::new, true, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum GAUSS_KRUEGER_AUSTRIA_M31 = new GeoDatum("Gauss Krueger Austria M31", M31Point::new, true, null, null, null, Integer.MIN_VALUE);
    /**
     * A metric projected datum with EPSG 28992; its WKT, ESRI WKT and proj4 strings are kept as
     * given and returned unchanged by the getters.
     */
    public static final GeoDatum RIJKS_DRIEHOEKSTELSEL = new GeoDatum("Rijks Driehoekstelsel", RDPoint::new, true,
            "PROJCS[\"Amersfoort / RD New\",\n" +
                    "GEOGCS[\"Amersfoort\",\n" +
                    "DATUM[\"Amersfoort\",\n" +
                    "SPHEROID[\"Bessel 1841\",6377397.155,299.1528128,AUTHORITY[\"EPSG\",\"7004\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"6289\"]],\n" +
                    "PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],\n" +
                    "UNIT[\"degree\",0.01745329251994328,AUTHORITY[\"EPSG\",\"9122\"]],\n" +
                    "AUTHORITY[\"EPSG\",\"4289\"]],\n" +
                    "UNIT[\"metre\",1,AUTHORITY[\"EPSG\",\"9001\"]],\n" +
                    "PROJECTION[\"Oblique_Stereographic\"],\n" +
                    "PARAMETER[\"latitude_of_origin\",52.15616055555555],\n" +
                    "PARAMETER[\"central_meridian\",5.38763888888889],\n" +
                    "PARAMETER[\"scale_factor\",0.9999079],\n" +
                    "PARAMETER[\"false_easting\",155000],\n" +
                    "PARAMETER[\"false_northing\",463000],\n" +
                    "AUTHORITY[\"EPSG\",\"28992\"],\n" +
                    "AXIS[\"X\",EAST],\n" +
                    "AXIS[\"Y\",NORTH]]",
            "PROJCS[\"Amersfoort_RD_New\",GEOGCS[\"GCS_Amersfoort\",DATUM[\"D_Amersfoort\",SPHEROID[\"Bessel_1841\",6377397.155,299.1528128]],PRIMEM[\"Greenwich\",0],UNIT[\"Degree\",0.017453292519943295]],PROJECTION[\"Double_Stereographic\"],PARAMETER[\"latitude_of_origin\",52.15616055555555],PARAMETER[\"central_meridian\",5.38763888888889],PARAMETER[\"scale_factor\",0.9999079],PARAMETER[\"false_easting\",155000],PARAMETER[\"false_northing\",463000],UNIT[\"Meter\",1]]",
            "+proj=sterea +lat_0=52.15616055555555 +lon_0=5.38763888888889 +k=0.999908 +x_0=155000 +y_0=463000 +ellps=bessel +units=m +towgs84=565.4174,50.3319,465.5542,-0.398957388243134,0.343987817378283,-1.87740163998045,4.0725 +no_defs",
            28992
    );
    public static final GeoDatum DWD = new GeoDatum("DWD", DwdPoint::new, false, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum PAK1 = new GeoDatum("PAK1", Pak1Point::new, false, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum PAK2 = new GeoDatum("PAK2", Pak2Point::new, false, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum CH1903 = new GeoDatum("CH1903", Ch1903Point::new, true, null, null, null, Integer.MIN_VALUE);
    public static final GeoDatum ORDINANCE_SURVEY_GREAT_BRITAIN_1936 = new GeoDatum("Ordnance Survey Great Britain 1936", Osgb1936Point::new, true, null, null, null, Integer.MIN_VALUE);

    /**
     * Name-keyed registry used by get, getAll and the register methods; the rotated and satellite
     * datums are never put here.
     */
    private static final ConcurrentHashMap<String, GeoDatum> MAP;
    /**
     * Caches rotated cartesian datums by (base datum, origin point, rotation), so equal arguments
     * yield the same instance.
     */
    private static final ConcurrentMap<TripleKey<GeoDatum, GeoPoint, Double>, GeoDatum> ROTATED_CARTESIAN_MAP;
    /**
     * Keyed by the factory itself, so reuse depends on how RotatedPolePointFactory defines
     * equality.
     */
    private static final ConcurrentMap<RotatedPolePointFactory, GeoDatum> ROTATED_POLE_MAP;
    /**
     * Keyed by the boxed satellite height parameter passed to getGeostationarySatelliteView.
     */
    private static final ConcurrentMap<Double, GeoDatum> GEOSTATIONARY_SATELLITE_VIEW_MAP;
    /**
     * Maps a marshalled datum name to a reader that rebuilds its parameterized factory; only
     * "Rotated pole" is added here.
     */
    private static final ConcurrentMap<String, Function<FastBufferedInputStream, ParameterizedGeoPointFactory, IOException>> GEO_POINT_FACTORY_UNMARSHALLERS;


    static {
        // Static initializers run in textual order, so every constant above is already constructed
        // when this block gathers the predefined instances.
        ROTATED_CARTESIAN_MAP = new ConcurrentHashMap<>();
        ROTATED_POLE_MAP = new ConcurrentHashMap<>();
        GEOSTATIONARY_SATELLITE_VIEW_MAP = new ConcurrentHashMap<>();
        GEO_POINT_FACTORY_UNMARSHALLERS = new ConcurrentHashMap<>();

        // Collect every predefined instance
        final GeoDatum[] predefinedGeoDatums = ClassUtils.getPredefinedInstances(GeoDatum.class);

        //noinspection CollectionWithoutInitialCapacity
        MAP = new ConcurrentHashMap<>();
        for (GeoDatum geoDatum : predefinedGeoDatums)
            MAP.put(geoDatum.name, geoDatum);

        // Rotated pole datums are cached in ROTATED_POLE_MAP and not in MAP, so unmarshall needs
        // this reader to rebuild them from their parameters.
        GEO_POINT_FACTORY_UNMARSHALLERS.putIfAbsent(
                "Rotated pole", RotatedPolePointFactory::unmarshall);
    }

    /**
     * Returns the cached datum when present and otherwise tries to create a UTM or EPSG datum, or
     * returns null when the name matches neither; the first map read happens without the lock so
     * cached lookups stay cheap.
     */
    public static GeoDatum get(String name) {
        Arguments.require.notNull(name);
        GeoDatum geoDatum = MAP.get(name);
        if (geoDatum != null)
            return geoDatum;

        // Locking the class makes concurrent first requests for the same UTM or EPSG name build at
        // most one instance between them.
        synchronized (GeoDatum.class) {
            //double check inside the lock
            geoDatum = MAP.get(name);
            if (geoDatum != null)
                return geoDatum;

            //create missing default datums
            if (name.startsWith("UTM"))
                geoDatum = createUtm(name);
            // A name cannot start with both prefixes, so at most one of the two creators runs.
            if (name.startsWith("EPSG:"))
                geoDatum = createEpsg(name);
            // Unknown names are not cached, so a later registerEpsgResolver call can still make an
            // "EPSG:" name resolve.
            if (geoDatum == null)
                return null;

            //intern so an already registered instance is shared
            return CollectionUtils.intern(MAP, name, geoDatum);
        }
    }

    /**
     * Same lookup as get, but an unknown name raises IllegalArgumentException instead of returning
     * null.
     */
    public static GeoDatum parse(String name) {
        final GeoDatum geoDatum = get(name);
        if (geoDatum != null) return geoDatum;
        throw new IllegalArgumentException("Unknown geodatum %s".formatted(name));
    }

    /**
     * The name alone is enough for datums that get can find again; parameterized factories append
     * their own fields after it. A datum with parameters but no parameterized factory cannot be
     * written.
     */
    public void marshall(FastBufferedOutputStream out) throws IOException {
        out.writeUTF(name);
        assert geoPointfactory != null;
        if (geoPointfactory instanceof ParameterizedGeoPointFactory) {
            ((ParameterizedGeoPointFactory) geoPointfactory).marshall(out);
        } else if (hasParameters) {
            throw new UnsupportedOperationException(name + " can not be marshalled");
        }
    }

    /**
     * The number of bytes marshall writes.
     */
    public long getMarshalledSize() {
        // Two bytes for the length written before the UTF name, plus the name's encoded length,
        // plus whatever the parameterized factory reports, mirroring what marshall writes.
        long size = 2 + TextUtils.getUtfLen(name);
        if (geoPointfactory instanceof ParameterizedGeoPointFactory)
            size += ((ParameterizedGeoPointFactory) geoPointfactory).getMarshalledSize();
        return size;
    }

    /**
     * Named datums, including UTM and EPSG ones, come back through get; any other name must have a
     * registered reader or the stream is rejected with IOException.
     */
    public static GeoDatum unmarshall(FastBufferedInputStream in) throws IOException {
        String name = in.readUTF();
        GeoDatum geoDatum = get(name);
        if (geoDatum != null)
            return geoDatum;
        Function<FastBufferedInputStream, ParameterizedGeoPointFactory, IOException> creator = GEO_POINT_FACTORY_UNMARSHALLERS.get(name);
        if (creator == null)
            throw new IOException("Unknown geo datum " + name);
        final ParameterizedGeoPointFactory factory;
        try {
            // Any failure in the reader, checked or not, is wrapped in IOException so callers
            // handle a single exception type.
            factory = creator.apply(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // only rotated pole factories are registered as unmarshallers
        return getRotatedPole((RotatedPolePointFactory) factory);
    }

    /**
     * For "EPSG:28992" the text after the prefix parses to 28992 and is passed to the resolver.
     * Without a resolver, or with a non-numeric suffix such as "EPSG:x", the result is null.
     */
    private static GeoDatum createEpsg(String name) {
        if (epsgResolver == null) {
            return null;
        }
        try {
            return epsgResolver.apply(Integer.parseInt(name.substring("EPSG:".length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Accepts only six-character names such as "UTM31N": the last character must be 'N' or 'S',
     * and characters 3 and 4 must both be digits. "UTM31N" gives zone 31 in the north, while
     * "UTM5N" (wrong length) or "UTM31n" (lowercase) gives null.
     */
    private static GeoDatum createUtm(String name) {
        if (name.length() != "UTM00N".length())
            return null;
        final char zoneCharacter = name.charAt(name.length() - 1);
        final boolean north;
        switch (zoneCharacter) {
            case 'N': {
                north = true;
                break;
            }
            case 'S': {
                north = false;
                break;
            }
            default:
                return null;
        }
        // For "UTM07S" this yields "07", which parses to zone 7.
        final String zoneString = name.substring(3, 5);
        if (!Character.isDigit(zoneString.charAt(0)))
            return null;
        if (!Character.isDigit(zoneString.charAt(1)))
            return null;
        final int zone = Integer.parseInt(zoneString);
        assert 0 <= zone && zone <= 99;
        if (zone > 60) // zones above 60 do not exist
            return null;
        // The factory is attached after construction because UtmPoint.getFactory needs the datum
        // it will produce points for.
        final GeoDatum geoDatum = new GeoDatum(name, null, true, null, null, null, Integer.MIN_VALUE); // Same name for marshalling
        geoDatum.geoPointfactory = UtmPoint.getFactory(geoDatum, zone, north);
        return geoDatum;
    }

    /**
     * Puts all 120 zone names into MAP, 60 for each hemisphere.
     */
    private static void loadAllUtm() {
        loadAllUtm('N');
        loadAllUtm('S');
    }

    /**
     * Builds zones 1 through 60, zero-padded, e.g. zone 7 gives "UTM07S". putIfAbsent keeps any
     * instance that get has already handed out.
     */
    private static void loadAllUtm(Character hemisphere) {
        for (int zone = 1; zone <= 60; zone++) {
            String name = "UTM" + TextUtils.padLeft(Integer.toString(zone), 2, '0') + hemisphere;
            final GeoDatum geoDatum = createUtm(name);
            assert geoDatum != null;
            MAP.putIfAbsent(geoDatum.name, geoDatum);
        }
    }

    /**
     * The map is checked first, and a new datum is created only on a miss; if two threads race,
     * putIfAbsent keeps the first stored instance and both callers return it.
     */
    public static GeoDatum getRotatedCartesian(GeoDatum geoDatum, GeoPoint geoPoint, double rotation) {
        final TripleKey<GeoDatum, GeoPoint, Double> key = new TripleKey<>(geoDatum, geoPoint, rotation);
        final GeoDatum existingDatum = ROTATED_CARTESIAN_MAP.get(key);
        if (existingDatum != null)
            return existingDatum;

        // Every rotated cartesian datum has the same name, so equals tells them apart by their
        // factories; it takes usingMeters from the base datum.
        final GeoDatum newDatum = new GeoDatum("rotated cartesian", null, geoDatum.usingMeters, null, null, null, Integer.MIN_VALUE);
        newDatum.geoPointfactory = new RotatedCartesianPointFactory(newDatum, geoDatum, geoPoint, rotation);
        final GeoDatum existingDatum2 = ROTATED_CARTESIAN_MAP.putIfAbsent(key, newDatum);
        if (existingDatum2 != null)
            return existingDatum2;
        return newDatum;
    }

    /**
     * The logical pole keeps the given latitude and moves the longitude by 180 degrees; for
     * example, (39.25, -162.0) gives a logical pole at (39.25, 18.0).
     */
    public static GeoDatum getRotatedNorthPole(GeoPoint geoPoint) {
        final double realNorthPoleLatitude = geoPoint.getLatitude();
        final double logicalNorthPoleLongitude = geoPoint.getLongitude() + 180.0;
        final GeoPoint logicalNorthPole = new Wgs1984Point(realNorthPoleLatitude, logicalNorthPoleLongitude);
        final RotatedPolePointFactory factory = new RotatedPolePointFactory(logicalNorthPole, geoPoint, null);
        return getRotatedPole(factory);
    }

    /**
     * The latitude is negated and the longitude moved by 180 degrees; for example, (30.0, -170.0)
     * gives a logical pole at (-30.0, 10.0).
     */
    public static GeoDatum getRotatedSouthPole(GeoPoint geoPoint) {
        final double realSouthPoleLatitude = -geoPoint.getLatitude();
        final double logicalSouthPoleLongitude = geoPoint.getLongitude() + 180.0;
        final GeoPoint logicalSouthPole = new Wgs1984Point(realSouthPoleLatitude, logicalSouthPoleLongitude);
        final RotatedPolePointFactory factory = new RotatedPolePointFactory(logicalSouthPole, null, geoPoint);
        return getRotatedPole(factory);
    }

    /**
     * Returns a rotated pole geo datum where the rotated pole is at the given same geo coordinate
     *
     * @param factory the rotation factory
     */
    public static GeoDatum getRotatedPole(RotatedPolePointFactory factory) {
        final GeoDatum existingDatum = ROTATED_POLE_MAP.get(factory);
        if (existingDatum != null)
            return existingDatum;

        // Rotated pole datums are always angular and unparameterized as far as hasParameters goes;
        // their parameters travel through the factory's own marshall.
        final GeoDatum newDatum = new GeoDatum("Rotated pole", factory, false, null, null, null, Integer.MIN_VALUE);
        // The factory is linked to its datum before the datum is published, so a cached datum's
        // factory already points back to it.
        factory.setType(newDatum);
        final GeoDatum existingDatum2 = ROTATED_POLE_MAP.putIfAbsent(factory, newDatum);
        if (existingDatum2 != null)
            return existingDatum2;
        return newDatum;
    }

    /**
     * Works the same way as getRotatedCartesian: map lookup, creation, then putIfAbsent to settle
     * races.
     */
    public static GeoDatum getGeostationarySatelliteView(double sh) {
        final GeoDatum existingDatum = GEOSTATIONARY_SATELLITE_VIEW_MAP.get(sh);
        if (existingDatum != null)
            return existingDatum;

        final GeoDatum newDatum = new GeoDatum("Geostationary Satellite", null, false, null, null, null, Integer.MIN_VALUE);
        newDatum.geoPointfactory = new GeostationarySatelliteViewPointFactory(newDatum, sh);
        final GeoDatum existingDatum2 = GEOSTATIONARY_SATELLITE_VIEW_MAP.putIfAbsent(sh, newDatum);
        if (existingDatum2 != null)
            return existingDatum2;
        return newDatum;
    }

    private final String name;
    /**
     * Not final, because UTM, rotated cartesian and geostationary datums, and registerFactory, set
     * it after construction.
     */
    private Supplier<EditableGeoPoint, Error> geoPointfactory;
    /**
     * Assigned once per instance and independent of equals, so two equal datums can have different
     * keys.
     */
    private final long identityKey = IdentityKey.next();
    private final boolean usingMeters;
    /**
     * Only registerMetricGeoDatum can set this to true; every other construction path uses false.
     */
    private final boolean hasParameters;
    /**
     * Can be null; registerWktSupplier may set it only while it is still null.
     */
    private Supplier<String, Error> wktSupplier;
    private Supplier<String, Error> esriWktSupplier;
    private final String proj4;
    private final int epsgCode;

    /**
     * Passes hasParameters as false; all predefined and cached datums are built through this
     * constructor.
     */
    private GeoDatum(String name, Supplier<EditableGeoPoint, Error> geoPointFactory, boolean usingMeters, String wkt, String esriWkt, String proj4, int epsgCode) {
        this(name, geoPointFactory, usingMeters, false, wkt, esriWkt, proj4, epsgCode);
    }

    private GeoDatum(String name, Supplier<EditableGeoPoint, Error> geoPointfactory, boolean usingMeters, boolean hasParameters, String wkt, String esriWkt, String proj4, int epsgCode) {
        this.name = name;
        this.geoPointfactory = geoPointfactory;
        this.usingMeters = usingMeters;
        this.hasParameters = hasParameters;
        // A method reference on the constant string, so getWktString returns the same text every
        // time.
        wktSupplier = wkt == null ? null : wkt::toString;
        esriWktSupplier =  esriWkt == null ? null : esriWkt::toString;
        this.proj4 = proj4;
        this.epsgCode = epsgCode;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Fails with NullPointerException while no factory has been set, for example for a registered
     * datum before registerFactory.
     */
    public EditableGeoPoint createEditablePoint() {
        return geoPointfactory.get();
    }

    public GeoPoint createXYZ(double x, double y, double z) {
        final EditableGeoPoint point = geoPointfactory.get();
        point.setXYZ(x, y, z);
        return point;
    }

    /**
     * Converts by handing latitude, longitude and z to a fresh point of this datum, leaving the
     * point's setter to derive its own x and y.
     */
    public GeoPoint create(GeoPoint geoPoint) {
        final EditableGeoPoint point = geoPointfactory.get();
        point.setLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
        return point;
    }

    public GeoPoint createLatLongZ(double latitude, double longitude, double z) {
        final EditableGeoPoint point = geoPointfactory.get();
        point.setLatLongZ(latitude, longitude, z);
        return point;
    }

    public String getName() {
        return name;
    }

    public boolean isUsingMeters() {
        return usingMeters;
    }

    public boolean hasParameters() {
        return hasParameters;
    }

    public String getWktString() {
        return (wktSupplier == null) ? null : wktSupplier.get();
    }

    public String getEsriWktString() {
        return (esriWktSupplier == null) ? null : esriWktSupplier.get();
    }

    public String getProj4String() {
        return proj4;
    }

    public int getEpsgCode() {
        return epsgCode;
    }

    /**
     * Datums are equal when both their names and their factories match; this matters for cached
     * datums that share a name.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoDatum)) return false;

        final GeoDatum datum = (GeoDatum) o;

        if (geoPointfactory != null ? !geoPointfactory.equals(datum.geoPointfactory) : datum.geoPointfactory != null)
            return false;
        if (!TextUtils.equals(name, datum.name))
            return false;

        return true;
    }

    /**
     * Uses the name only, which is consistent with equals because equal datums have equal names.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Registers a metric datum under a new name and fails if the name is already in MAP, including
     * UTM names that get or getAll has added.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static GeoDatum registerMetricGeoDatum(Supplier<EditableGeoPoint, Error> geoPointFactory, String name, boolean hasParameters, String wkt, String proj4, int epsgCode) {
        if (MAP.containsKey(name)) {
            throw new IllegalStateException("Geo datum " + name + " already registered");
        }
        final GeoDatum datum = new GeoDatum(name, geoPointFactory, true, hasParameters, wkt, null, proj4, epsgCode);
        MAP.put(name, datum);
        return datum;
    }

    /**
     * Replaces any earlier resolver; EPSG names already cached in MAP keep their old datum.
     */
    public static void registerEpsgResolver(IntFunction<GeoDatum, Error> resolver) {
        epsgResolver = resolver;
    }

    /**
     * The factory can be set only once; a second call fails with IllegalStateException.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void registerFactory(GeoDatum geoDatum, Supplier<EditableGeoPoint, Error> geoPointfactory) {
        if (geoDatum.geoPointfactory != null) {
            throw new IllegalStateException("Factory already registered");
        } else {
            geoDatum.geoPointfactory = geoPointfactory;
        }
    }

    /**
     * Only the WKT supplier is checked before replacing, and the ESRI supplier is always set
     * together with it, even to null.
     */
    public static void registerWktSupplier(GeoDatum geoDatum, Supplier<String, Error> wktSupplier, Supplier<String, Error> esriWktSupplier) {
        if (geoDatum.wktSupplier != null) {
            throw new IllegalStateException("Wkt supplier already registered");
        } else {
            geoDatum.wktSupplier = wktSupplier;
            geoDatum.esriWktSupplier = esriWktSupplier;
        }
    }

    public Supplier<EditableGeoPoint, Error> getGeoPointFactory() {
        return geoPointfactory;
    }

    /**
     * Loads every UTM zone on each call, so the result always includes them, sorted by name.
     */
    public static GeoDatum[] getAll() {
        loadAllUtm();
        final GeoDatum[] result = clasz.newArrayFrom(MAP.values());
        Arrays.sort(result, GeoDatum::nameComparator);
        return result;
    }

    public long getIdentityKey() {
        return identityKey;
    }

    @Override
    public long getMemorySize() {
        return MemorySizeUtils.isAlreadyCounted(this) ? 0 : 0;
    }

    /**
     * Stays null until registerEpsgResolver is called, and while it is null createEpsg returns
     * null for every "EPSG:" name.
     */
    private static IntFunction<GeoDatum, Error> epsgResolver = null;

}
