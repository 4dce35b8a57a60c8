/*
 * Static geometry helpers for GeoPoint and GeoMultiPoint values: point arithmetic, nearest-point
 * search, bounding-box and point-in-polygon tests, planar area, centroid and mid-line points, and
 * hole detection. Most routines work on parallel xs/ys coordinate arrays addressed by an offset
 * and a length, so one point buffer can hold many polygon parts. Multi-part shapes are read by
 * filling those arrays with readXYs and the part start indices with readPartOffSets, using a byte
 * buffer sized by getMinByteBufferSize. Hole state is packed into two int bitfields for parts
 * 0..63 plus an overflow int array, which the shared empty array stands for when no higher part is
 * a hole. Distances use a flat degree-to-meter scaling for the WGS 1984 datums and plain Euclidean
 * distance otherwise.
 */
package nl.ixvodex.util.geodatum;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.DoubleArrayUtils;
import nl.ixvodex.util.IntArrayUtils;

public final class GeoPointUtils
{
    private GeoPointUtils()
    {
    }

    /**
     * Reflects toPoint through point, one coordinate at a time, as 2 * point - toPoint; for
     * example a point latitude of 10 and a toPoint latitude of 12 give 8. The result is built in
     * toPoint's datum, not point's.
     */
    public static GeoPoint mirror(final GeoPoint point, final GeoPoint toPoint)
    {
        final double lat = 2 * point.getLatitude() - toPoint.getLatitude();
        final double lon = 2 * point.getLongitude() - toPoint.getLongitude();
        final double z = 2 * point.getZ() - toPoint.getZ();
        return toPoint.getGeoDatum().createLatLongZ(lat, lon, z);
    }

    /**
     * Plain arithmetic mean of latitude, longitude and z, built in p1's datum.
     */
    public static GeoPoint center(final GeoPoint p1, final GeoPoint p2)
    {
        final double lat = (p1.getLatitude() + p2.getLatitude()) / 2;
        final double lon = (p1.getLongitude() + p2.getLongitude()) / 2;
        final double z = (p1.getZ() + p2.getZ()) / 2;
        return p1.getGeoDatum().createLatLongZ(lat, lon, z);
    }

    /**
     * Four-point version of the plain mean; p1 supplies the datum.
     */
    public static GeoPoint center(final GeoPoint p1, final GeoPoint p2, final GeoPoint p3, final GeoPoint p4)
    {
        final double lat = (p1.getLatitude() + p2.getLatitude() + p3.getLatitude() + p4.getLatitude()) / 4;
        final double lon = (p1.getLongitude() + p2.getLongitude() + p3.getLongitude() + p4.getLongitude()) / 4;
        final double z = (p1.getZ() + p2.getZ() + p3.getZ() + p4.getZ()) / 4;
        return p1.getGeoDatum().createLatLongZ(lat, lon, z);
    }

    /**
     * Passing positive infinity as the limit means the distance cap never rejects a finite nearest
     * match.
     */
    public static int findClosest(final GeoPoint[] points, final GeoPoint referencePoint)
    {
        return findClosest(points, referencePoint, Double.POSITIVE_INFINITY);
    }

    /**
     * Returns the index of the first point equal to referencePoint if there is one; otherwise
     * returns the index of the nearest point by metersTo. It returns -1 for an empty array, when
     * no distance is smaller than infinity (for example all NaN), or when the best distance
     * exceeds maxDistance. Ties keep the lower index because the comparison is strict.
     */
    private static int findClosest(final GeoPoint[] points, final GeoPoint referencePoint, final double maxDistance)
    {
        // An empty array would otherwise fall through to the infinity check; returning here makes
        // the -1 explicit.
        if (points.length == 0) return -1;
        for (int i = 0; i < points.length; i++)
        {
            if (points[i].equals(referencePoint))
            {
                // Fast route
                return i;
            }
        }
        // The strict < lets an infinite or NaN distance never be chosen, so nearest stays -1 in
        // that case and is caught below.
        int nearest = -1;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < points.length; i++)
        {
            final double distance = referencePoint.metersTo(points[i]);
            if (distance < nearestDistance)
            {
                nearest = i;
                nearestDistance = distance;
            }
        }
        if (nearestDistance == Double.POSITIVE_INFINITY) return -1;
        if (nearestDistance > maxDistance) return -1;
        return nearest;
    }

    /**
     * Array form of the nearest search: x and y are read from parallel arrays, and locationYs must
     * be at least as long as locationXs. An exact coordinate match wins at once. Otherwise
     * distanceMeters under geoDatum ranks the candidates, and the lowest index wins a tie. It
     * returns -1 for a null or empty array, when no finite distance exists, or when the best
     * distance exceeds maxDistance.
     */
    public static int findClosest(
        final GeoDatum geoDatum, final double[] locationXs, final double[] locationYs,
        final double referenceX, final double referenceY, final double maxDistance)
    {
        if (locationXs == null || locationXs.length == 0) return -1;
        for (int i = 0; i < locationXs.length; i++)
        {
            if (locationXs[i] == referenceX && locationYs[i] == referenceY)
            {
                // Fast route
                return i;
            }
        }
        int nearest = -1;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < locationXs.length; i++)
        {
            final double distance = distanceMeters(geoDatum, locationXs[i], locationYs[i], referenceX, referenceY);
            if (distance < nearestDistance)
            {
                nearest = i;
                nearestDistance = distance;
            }
        }
        if (nearestDistance == Double.POSITIVE_INFINITY) return -1;
        if (nearestDistance > maxDistance) return -1;
        return nearest;
    }

    /**
     * Copies each point's x into a new array of the same length; a null element throws.
     */
    public static double[] getXs(final GeoPoint[] geoPoints)
    {
        final double[] xs = new double[geoPoints.length];
        for (int i = 0; i < xs.length; i++)
        {
            xs[i] = geoPoints[i].getX();
        }
        return xs;
    }

    /**
     * Same as getXs but for y; the local is simply the output buffer.
     */
    public static double[] getYs(final GeoPoint[] geoPoints)
    {
        final double[] xs = new double[geoPoints.length];
        for (int i = 0; i < xs.length; i++)
        {
            xs[i] = geoPoints[i].getY();
        }
        return xs;
    }

    public static double[] getZs(final GeoPoint[] geoPoints)
    {
        final double[] zs = new double[geoPoints.length];
        for (int i = 0; i < zs.length; i++)
        {
            zs[i] = geoPoints[i].getZ();
        }
        return zs;
    }

    /**
     * Builds one point per entry of xs, so ys (and zs when given) must be at least that long; a
     * null zs gives every point z = 0.
     */
    public static GeoPoint[] createPoints(final GeoDatum geoDatum, final double[] xs, final double[] ys,
                                          final double[] zs)
    {
        final GeoPoint[] geoPoints = new GeoPoint[xs.length];
        for (int i = 0; i < geoPoints.length; i++)
        {
            geoPoints[i] = geoDatum.createXYZ(xs[i], ys[i], zs == null ? 0 : zs[i]);
        }
        return geoPoints;
    }

    /**
     * Compares datums by reference; a different datum instance causes a rebuild from latitude,
     * longitude and z even if it is equivalent.
     */
    public static GeoPoint ensureGeoDatum(final GeoPoint geoPoint, final GeoDatum geoDatum)
    {
        if (geoPoint.getGeoDatum() == geoDatum) return geoPoint;
        return geoDatum.createLatLongZ(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getZ());
    }

    /**
     * Closed-interval overlap test for two axis-aligned boxes, so touching edges count as
     * intersecting. With wrap on, x is treated as longitude in degrees. A box whose x range
     * reaches past both -179.9 and 179.9 spans every longitude, so only y is compared. If exactly
     * one box is given with XMax >= 180, the other is moved up by 360 when it lies wholly before
     * the crossing box's start. For example, rect1 170..190 and rect2 -175..-170 become 170..190
     * and 185..190, which overlap.
     */
    public static boolean intersects(double rect1XMin, double rect1XMax,
                                     final double rect1YMin, final double rect1YMax,
                                     double rect2XMin, double rect2XMax,
                                     final double rect2YMin, final double rect2YMax, boolean wrap)
    {
        if (!wrap)
        {
            return rect1YMin <= rect2YMax && rect2YMin <= rect1YMax &&
                rect1XMin <= rect2XMax && rect2XMin <= rect1XMax;
        }
        else
        {
            // A box covering nearly all longitudes overlaps any box whose latitude range meets it.
            if ((rect1XMin < -179.9 && rect1XMax > 179.9)
                || (rect2XMin < -179.9 && rect2XMax > 179.9))
            {
                return rect1YMin <= rect2YMax && rect2YMin <= rect1YMax;
            }
            boolean xCross1 = rect1XMax >= 180;
            boolean xCross2 = rect2XMax >= 180;
            // Only one box crossing needs an adjustment; when both cross or neither does, the
            // boxes already share the same numbering.
            if (xCross1 != xCross2)
            {
                if (xCross1)
                {
                    if (rect2XMax < rect1XMin)
                    {
                        rect2XMin += 360;
                        rect2XMax += 360;
                    }
                }
                else
                {
                    if (rect1XMax < rect2XMin)
                    {
                        rect1XMin += 360;
                        rect1XMax += 360;
                    }
                }
            }
            return rect1YMin <= rect2YMax && rect2YMin <= rect1YMax &&
                rect1XMin <= rect2XMax && rect2XMin <= rect1XMax;
        }
    }

    /**
     * Point-in-quadrilateral test. Each c is the cross product of one edge (LL to LU, LU to RU, RU
     * to RL, RL to LL) with the vector from that edge's start to the point. The point is inside
     * when all four share a sign, which works for either winding but only for a convex quad.
     * Points on an edge give 0 and count as inside.
     */
    public static boolean contains(
        final double x,
        final double y,
        final double xLL,
        final double yLL,
        final double xLU,
        final double yLU,
        final double xRU,
        final double yRU,
        final double xRL,
        final double yRL)
    {
        final double c1 = (xLU - xLL) * (y - yLL) - (yLU - yLL) * (x - xLL);
        final double c2 = (xRU - xLU) * (y - yLU) - (yRU - yLU) * (x - xLU);
        final double c3 = (xRL - xRU) * (y - yRU) - (yRL - yRU) * (x - xRU);
        final double c4 = (xLL - xRL) * (y - yRL) - (yLL - yRL) * (x - xRL);

        return (c1 >= 0 && c2 >= 0 && c3 >= 0 && c4 >= 0) ||
            (c1 <= 0 && c2 <= 0 && c3 <= 0 && c4 <= 0);
    }

    /**
     * Even-odd ray test against the polygon in xs/ys[off..off+len). A repeated closing vertex is
     * dropped, and fewer than three remaining vertices always gives false. A ray is cast toward
     * +x, and inside flips each time an edge crosses it. Each edge's y range is half-open [lower,
     * upper), so a ray through a shared vertex is counted once, not twice.
     */
    public static boolean contains(final double x, final double y,
                                   final double[] xs, final double[] ys,
                                   final int off, int len)
    {
        final boolean closed = xs[off] == xs[off + len - 1] && ys[off] == ys[off + len - 1];
        if (closed) len--;
        if (len <= 2)
        {
            return false;
        }

        boolean inside = false;
        // Starting from the last vertex makes the first edge processed the closing edge from last
        // back to first.
        double xi = xs[off + len - 1];
        double yi = ys[off + len - 1];

        for (int i = off; i < off + len; i++)
        {

            final double xj = xs[i];
            final double yj = ys[i];

            edge:
            {
                if (yj == yi)
                {
                    // Ignore horizontal line segments
                    break edge;
                }
                final double t;
                // t becomes the smaller edge x; a point at or right of the larger x cannot have
                // this edge on its +x side.
                if (xj < xi)
                {
                    if (x >= xi) break edge;
                    t = xj;
                }
                else
                {
                    if (x >= xj) break edge;
                    t = xi;
                }
                final double dx;
                final double dy;
                // dx and dy are measured from the lower endpoint of the edge, so the same
                // interpolation serves both edge directions.
                if (yj < yi)
                {
                    if (y < yj || y >= yi) break edge;
                    if (x < t)
                    { // Simple case: transversal ray
                        inside = !inside;
                        break edge;
                    }

                    dx = x - xj;
                    dy = y - yj;
                }
                else
                {
                    if (y < yi || y >= yj) break edge;
                    // When the point is left of both endpoints and within the y range, the edge
                    // surely crosses the ray, so no interpolation is needed.
                    if (x < t)
                    { // Simple case: transversal ray
                        inside = !inside;
                        break edge;
                    }

                    dx = x - xi;
                    dy = y - yi;
                }

                // dy / (yi - yj) * (xi - xj) is the edge's x offset at height y from the lower
                // endpoint; the point is left of the edge, so the ray crosses it, when its own
                // offset dx is smaller.
                if (dx < dy / (yi - yj) * (xi - xj)) inside = !inside;
            }
            xi = xj;
            yi = yj;
        }
        return inside;
    }


    /**
     * Despite its name, numPoints is used as the part count: partNrs holds each part's start index
     * and numxy ends the last part. The method returns the index of the part with the largest
     * shoelace area, with ties going to the earlier part. A count of 0 or 1 returns 0 without
     * reading partNrs.
     */
    public static int getLargestPart(final int[] partNrs, final int numPoints, final double[] xs, final double[] ys,
                                     final int numxy)
    {
        if (numPoints <= 1) return 0;
        int largestPart = -1;
        double largest = Double.NEGATIVE_INFINITY;
        int startIndex = partNrs[0];
        for (int i = 0; i < numPoints; i++)
        {
            final int endIndex = i == numPoints - 1 ? numxy : partNrs[i + 1];
            final double currentArea = getArea(xs, ys, startIndex, endIndex - startIndex);
            startIndex = endIndex;
            if (currentArea <= largest) continue;
            largestPart = i;
            largest = currentArea;
        }
        return largestPart;
    }

    /**
     * Polygon centroid from signed shoelace sums: x = xMoment / (6 * A) and y = yMoment / (6 * A),
     * where A = area2 / 2. Since all three sums share the orientation sign, winding cancels out.
     * For the unit square (0,0),(1,0),(1,1),(0,1), area2 = 2 and xMoment = 3, giving x = 3 / 6 / 1
     * = 0.5. A zero area, as with collinear points, falls back to the vertex mean.
     */
    public static GeoPoint getCentroid(final double[] xs, final double[] ys, final int off, final int len, final double z,
                                       final GeoDatum geoDatum)
    {
        // Get polygon area and x- and y-moment
        double area2 = 0;
        double xMoment = 0;
        double yMoment = 0;
        double xi = xs[off];
        double yi = ys[off];
        for (int i = off + 1; i < off + len; i++)
        {
            final double xj = xs[i];
            final double yj = ys[i];
            xMoment += (xi + xj) * (xi * yj - xj * yi);
            yMoment += (yi + yj) * (yj * xi - yi * xj);
            area2 += xi * yj - xj * yi;
            xi = xj;
            yi = yj;
        }
        // Close the polygon
        if (xs[off] != xs[off + len - 1] || ys[off] != ys[off + len - 1])
        {
            final double xj = xs[off];
            final double yj = ys[off];
            xMoment += (xi + xj) * (xi * yj - xj * yi);
            yMoment += (yi + yj) * (yj * xi - yi * xj);
            area2 += xi * yj - xj * yi;
        }
        // Without this fallback the division below would give NaN or infinity for degenerate
        // input.
        if (area2 == 0) return geoDatum.createXYZ(DoubleArrayUtils.mean(xs, off, len), DoubleArrayUtils.mean(ys, off, len), z);

        return geoDatum.createXYZ(xMoment / 6 / (area2 / 2), yMoment / 6 / (area2 / 2), z);
    }

    /**
     * Returns the point halfway along the polyline's length, interpolated on the segment that
     * contains it. The test is strict, so a halfway mark that falls exactly on a vertex is taken
     * from the start of the next segment. For example, (0,0),(2,0),(2,2) has length 4 and half 2;
     * the first segment gives 0 + 2, which is not greater than 2, so the second segment gives
     * factor 0 and returns (2,0).
     */
    public static GeoPoint getMidPoint(final double[] xs, final double[] ys, final int off, final int len, final double z, final GeoDatum geoDatum)
    {
        if (len == 1) return geoDatum.createXYZ(xs[off], ys[off], z);

        if (len == 2) return geoDatum.createXYZ((xs[off] + xs[off + 1]) / 2, (ys[off] + ys[off + 1]) / 2, z);

        // Get length of line
        final double length5 = getLineLength(xs, ys, off, len) / 2;

        double xi = xs[off];
        double yi = ys[off];
        double cumLength = 0;

        for (int i = off + 1; i < off + len; i++)
        {
            final double xj = xs[i];
            final double yj = ys[i];
            final double segmentLength = Math.hypot(xj - xi, yj - yi);

            if (cumLength + segmentLength > length5)
            {
                final double interpolationFactor = (length5 - cumLength) / segmentLength;
                return geoDatum.createXYZ(xi + (xj - xi) * interpolationFactor,
                                          yi + (yj - yi) * interpolationFactor, z);
            }

            cumLength += segmentLength;

            xi = xj;
            yi = yj;
        }

        assert false;

        return geoDatum.createXYZ(xs[off], ys[off], z);
    }

    /**
     * Sum of Euclidean segment lengths over consecutive points, without a closing edge.
     */
    private static double getLineLength(final double[] xs, final double[] ys, final int off, final int len)
    {
        double length = 0;
        double xi = xs[off];
        double yi = ys[off];
        for (int i = off + 1; i < off + len; i++)
        {
            final double xj = xs[i];
            final double yj = ys[i];
            length += Math.hypot((xj - xi), (yj - yi));
            xi = xj;
            yi = yj;

        }
        return length;
    }

    /**
     * Adds the getArea of every contained multi-point.
     */
    public static double getArea(final GeoMultiPoints multiPoints)
    {
        double area = 0;
        int size = multiPoints.size();
        for (int i = 0; i < size; i++)
        {
            area += getArea(multiPoints.get(i));
        }
        return area;
    }

    /**
     * A single part returns its shoelace area directly. With several parts, the part start offsets
     * are read and each part spans to the next offset or to size. Parts that isHole flags are
     * subtracted and the rest are added.
     */
    public static double getArea(final GeoMultiPoint geoMultiPoint)
    {
        final int size = geoMultiPoint.size();
        final double[] xs = new double[size];
        final double[] ys = new double[size];
        final byte[] byteBuffer = new byte[geoMultiPoint.getMinByteBufferSize()];

        geoMultiPoint.readXYs(xs, ys, byteBuffer);

        if (geoMultiPoint.getPartCount() == 1)
        {
            return getArea(xs, ys, 0, size);
        }
        final int[] partOffsets = new int[geoMultiPoint.getPartCount()];
        //noinspection ResultOfMethodCallIgnored
        geoMultiPoint.validateHoles(byteBuffer, new double[size], new double[size], partOffsets);
        geoMultiPoint.readPartOffSets(partOffsets, byteBuffer);

        double area = 0;
        for (int i = 0; i < partOffsets.length; i++)
        {
            final int len = i == partOffsets.length - 1 ? size - partOffsets[i] : partOffsets[i + 1] - partOffsets[i];
            final double partArea = getArea(xs, ys, partOffsets[i], len);

            if (geoMultiPoint.isHole(i)) area -= partArea;
            else area += partArea;
        }
        return area;
    }

    /**
     * Absolute shoelace area of xs/ys[off..off+len), where len <= 1 gives 0. The closing edge back
     * to the first vertex is added only when the ring is not already closed, so a repeated end
     * point is not counted twice.
     */
    public static double getArea(final double[] xs, final double[] ys, final int off, final int len)
    {
        if (len <= 1) return 0;
        double area = 0;
        double xi = xs[off];
        double yi = ys[off];
        for (int i = off + 1; i < off + len; i++)
        {
            final double x = xs[i];
            final double y = ys[i];
            area += xi * y - x * yi;
            xi = x;
            yi = y;
        }
        // Close the polygon
        if (xs[off] != xs[off + len - 1] || ys[off] != ys[off + len - 1])
        {
            area += (xi * ys[off] - xs[off] * yi);
        }
        return Math.abs(0.5 * area);
    }

    /**
     * Each point gets z = NaN because only x and y are read.
     */
    public static GeoPoint[] toArray(final GeoMultiPoint multiPoint)
    {
        final GeoPoint[] geoPoints = new GeoPoint[multiPoint.size()];
        readGeoPoints(multiPoint, geoPoints, 0);
        return geoPoints;
    }

    /**
     * The loop is bounded by dst.length, and each entry is written at off + i.
     */
    private static void readGeoPoints(final GeoMultiPoint multiPoint, final GeoPoint[] dst, final int off)
    {
        final int size = multiPoint.size();
        final double[] xs = new double[size];
        final double[] ys = new double[size];
        final byte[] byteBuffer = new byte[multiPoint.getMinByteBufferSize()];

        multiPoint.readXYs(xs, ys, byteBuffer);

        final GeoDatum geoDatum = multiPoint.getGeoDatum();
        for (int i = 0; i < dst.length; i++)
        {
            dst[off + i] = geoDatum.createXYZ(xs[i], ys[i], Double.NaN);
        }
    }

    /**
     * Sums getPartCount over every element.
     */
    public static int getCumulativePartCount(final GeoMultiPoints geoMultiPoints)
    {
        int nParts = 0;
        for (int i = 0; i < geoMultiPoints.size(); i++)
            nParts += geoMultiPoints.get(i).getPartCount();
        return nParts;
    }

    /**
     * Sums size over every element; the local counts points here, not parts.
     */
    public static int getCumulativeSize(final GeoMultiPoints geoMultiPoints)
    {
        int nParts = 0;
        for (int i = 0; i < geoMultiPoints.size(); i++)
            nParts += geoMultiPoints.get(i).size();
        return nParts;
    }

    /**
     * Chooses a concrete type from partCount and partOffsets. Any partCount above 4, or more than
     * one offset, gives a LargeGeoMultiPoint. Zero gives the shared empty instance. Counts 1 to 4
     * read that many interleaved x,y pairs from xys starting at xyOff.
     */
    public static GeoMultiPoint createGeoMultiPoint(
        final GeoDatum geoDatum, final int partCount, final double[] xys, final int xyOff, final int xyCount,
        final int[] partOffsets)
    {
        if (partCount > 4 || partOffsets.length > 1)
        {
            return new LargeGeoMultiPoint(geoDatum, partCount, xys, xyOff, xyCount, Double.NaN, partOffsets);
        }
        else if (partCount == 0)
        {
            return EmptyGeoMultiPoint.getInstance(geoDatum);
        }
        else
        {
            // Java evaluates arguments left to right, so each off++ steps through the interleaved
            // x,y values in order.
            int off = xyOff;
            if (partCount == 1)
                return new GeoSinglePoint(geoDatum, xys[off++], xys[off]);
            else if (partCount == 2)
                return new GeoDualPoint(geoDatum, xys[off++], xys[off++], xys[off++], xys[off]);
            else if (partCount == 3)
                return new GeoTriplePoint(geoDatum, xys[off++], xys[off++], xys[off++], xys[off++], xys[off++], xys[off]);
            else
                return new GeoQuadPoint(geoDatum, xys[off++], xys[off++], xys[off++], xys[off++], xys[off++], xys[off++], xys[off++], xys[off]);
        }
    }

    public static GeoMultiPoint createGeoMultiPoint(final GeoDatum geoDatum, final double[] xs, final double[] ys)
    {
        return createGeoMultiPoint(geoDatum, xs, ys, 0, xs.length);
    }

    /**
     * Lengths above 4 copy the requested range into new arrays for a LargeGeoMultiPoint. Lengths 1
     * to 4 read points directly into the fixed-size types.
     */
    public static GeoMultiPoint createGeoMultiPoint(
        final GeoDatum geoDatum, final double[] xs, final double[] ys, final int off, final int len)
    {
        if (len > 4)
        {
            final double[] xsCopy = Clasz.doubles.copyOfArrayRange(xs, off, len);
            final double[] ysCopy = Clasz.doubles.copyOfArrayRange(ys, off, len);
            return new LargeGeoMultiPoint(geoDatum, xsCopy, ysCopy, Double.NaN);
        }
        if (len == 0) return EmptyGeoMultiPoint.getInstance(geoDatum);
        // In each call xs[i] is read before ys[i++] increments i, so every x and y pair comes from
        // the same index.
        int i = off;
        if (len == 1)
            return new GeoSinglePoint(geoDatum, xs[i], ys[i]);
        else if (len == 2)
            return new GeoDualPoint(geoDatum, xs[i], ys[i++], xs[i], ys[i]);
        else if (len == 3)
            return new GeoTriplePoint(geoDatum, xs[i], ys[i++], xs[i], ys[i++], xs[i], ys[i]);
        else
            return new GeoQuadPoint(geoDatum, xs[i], ys[i++], xs[i], ys[i++], xs[i], ys[i++], xs[i], ys[i]);
    }

    /**
     * Tests bit iArea across the split hole storage. Parts 0..31 use holeBits, 32..63 use
     * moreHoleBits, and 64 and up use holeBits64[iArea / 32 - 2] at bit iArea % 32. For example,
     * part 70 is bit 6 of holeBits64[0]. The shared empty array, compared by identity, means no
     * part above 63 is a hole.
     */
    public static boolean isHole(final int iArea, final int holeBits, final int moreHoleBits, final int[] holeBits64)
    {
        if (holeBits64 == null) throw new IllegalArgumentException("holeBits64 == null");
        if (iArea < 32) return (holeBits & (1 << iArea)) != 0;
        if (iArea < 64) return (moreHoleBits & (1 << (iArea - 32))) != 0;
        if (holeBits64 == Clasz.ints.emptyArray()) return false;
        return (holeBits64[(iArea / 32) - 2] & (1 << (iArea % 32))) != 0;
    }

    /**
     * Any nonzero bitfield means a hole exists. For the overflow array only identity with the
     * shared empty array is checked, so callers must store that instance, as calculateHoleFlags
     * does, when no high part is a hole.
     */
    public static boolean containsHoles(int holeBits, int moreHoleBits, int[] holeBits64)
    {
        if (holeBits64 == null) throw new IllegalArgumentException("holeBits64 == null");
        if (holeBits != 0) return true;
        if (moreHoleBits != 0) return true;
        return holeBits64 != Clasz.ints.emptyArray();
    }

    /**
     * @param geoMultiPoint GeoMultiPoint to inspect
     * @param xys           Byte buffer used to read the GeoMultiPoint xy values
     * @param tmpXs         Temporary workspace, size should match fullSize
     * @param tmpYs         Temporary workspace, size should match fullSize
     * @param tmpInts       Temporary workspace, size should match the part count
     * @return The first array holds the hole bitfields for parts 0-31 and 32-63, the second array is an extra bitfield for the remaining parts.
     */
    static int[][] calculateHoleFlags(
        final GeoMultiPoint geoMultiPoint,
        final byte[] xys, final double[] tmpXs, final double[] tmpYs, final int[] tmpInts)
    {
        // Zero or one part never has holes.
        final int partCount = geoMultiPoint.getPartCount();
        if (partCount <= 1) return new int[][]{new int[]{0, 0}, Clasz.ints.emptyArray()};

        final int fullSize = geoMultiPoint.size();
        // The overflow array needs one int per 32 parts beyond the first 64, rounded up. For
        // example, 65 parts give 2 + 1 - 2 = 1 int, and 64 parts give 0.
        int[] holeBits64 = partCount < 64 ? Clasz.ints.emptyArray() :
                           new int[partCount / 32 + (partCount % 32 == 0 ? 0 : 1) - 2];

        geoMultiPoint.readXYs(tmpXs, tmpYs, xys);
        geoMultiPoint.readPartOffSets(tmpInts, xys);

        int holeBits = 0;
        int moreHoleBits = 0;

        // The first part is taken to start at index 0; each later part ends at the next offset,
        // and the last part ends at fullSize.
        int previousOffset = 0;
        for (int iPart = 0; iPart < partCount; iPart++)
        {
            final int offset = iPart == partCount - 1 ? fullSize : tmpInts[iPart + 1];
            if (isHole(tmpXs, tmpYs, previousOffset, offset - previousOffset))
            {
                if (iPart < 32)
                {
                    holeBits |= (1 << iPart);
                }
                else if (iPart < 64)
                {
                    moreHoleBits |= (1 << (iPart - 32));
                }
                else
                {
                    holeBits64[(iPart / 32) - 2] |= (1 << (iPart % 32));
                }
            }
            previousOffset = offset;
        }
        // An all-zero overflow array is swapped for the shared empty array so the identity checks
        // in isHole and containsHoles work.
        if (IntArrayUtils.count(holeBits64, 0) == holeBits64.length) holeBits64 = Clasz.ints.emptyArray();
        return new int[][]{new int[]{holeBits, moreHoleBits}, holeBits64};
    }

    /**
     * A ring is a hole when its signed shoelace sum is positive, which is counter-clockwise order
     * with y pointing up. Rings of two or fewer distinct points are never holes. Starting from the
     * last vertex includes the closing edge.
     */
    public static boolean isHole(double[] xs, double[] ys, int off, int len)
    {
        if (len <= 2) return false;
        // Skip the duplicate point of a closed polygon
        // But don't convert an open polygon with 2 points to a single point
        if (xs[off] == xs[off + len - 1] && ys[off] == ys[off + len - 1]) len--;
        if (len <= 2) return false;

        double xi = xs[off + len - 1];
        double yi = ys[off + len - 1];
        double area = 0;
        for (int i = off; i < off + len; i++)
        {
            double xj = xs[i];
            double yj = ys[i];
            area += xi * yj - xj * yi;
            xi = xj;
            yi = yj;
        }
        return area > 0;
    }

    /**
     * East-west distance in meters: the longitude difference times the fixed per-degree factor,
     * shrunk by the cosine of the mean latitude, with 0.017453 scaling degrees for Math.cos.
     */
    private static double getDx(
        final double lat1, final double lon1, final double lat2, final double lon2)
    {
        return 60.0 * (lon2 - lon1) * 1852.27 * Math.cos(0.017453 * (lat2 + lat1) / 2);
    }

    /**
     * North-south distance: one degree of latitude gives 60.0 * 1852.27 = 111136.2 meters.
     */
    private static double getDy(final double lat1, final double lat2)
    {
        return 60.0 * (lat2 - lat1) * 1852.27;
    }

    /**
     * Flat-earth Pythagorean distance from the two scaled components; it suits short distances and
     * does not wrap longitude at ±180.
     */
    public static double distanceMeters(
        final double lat1, final double lon1, final double lat2, final double lon2)
    {
        final double dy = getDy(lat1, lat2);
        final double dx = getDx(lat1, lon1, lat2, lon2);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * For the WGS 1984 datums x is longitude and y is latitude, so the arguments are swapped into
     * lat, lon order; the radians datum is first converted to degrees. Any other datum uses plain
     * Euclidean distance in its own units.
     */
    public static double distanceMeters(GeoDatum geoDatum, final double x1, final double y1, final double x2, final double y2)
    {
        if (geoDatum == GeoDatum.WGS_1984)
        {
            return distanceMeters(y1, x1, y2, x2);
        }
        else if (geoDatum == GeoDatum.WGS_1984_RADIANS)
        {
            return distanceMeters(Math.toDegrees(y1), Math.toDegrees(x1), Math.toDegrees(y2), Math.toDegrees(x2));
        }
        else
        {
            return Math.hypot(x1 - x2, y1 - y2);
        }
    }


    /**
     * Signed angle in radians from direction 1→2 to direction 3→4, found as atan2(cross, dot) of
     * their local east/north meter vectors. The result lies in (-π, π], and positive values mean
     * counter-clockwise turning with x east and y north.
     */
    public static double getAngle(
        final double lat1, final double lon1,
        final double lat2, final double lon2,
        final double lat3, final double lon3,
        final double lat4, final double lon4)
    {
        final double dxRef = getDx(lat1, lon1, lat2, lon2);
        final double dyRef = getDy(lat1, lat2);
        final double dx = getDx(lat3, lon3, lat4, lon4);
        final double dy = getDy(lat3, lat4);
        return Math.atan2(dxRef * dy - dyRef * dx, dxRef * dx + dyRef * dy);
    }

    public static double getAngle(final GeoPoint gp1, final GeoPoint gp2, final GeoPoint gp3, final GeoPoint gp4)
    {
        return GeoPointUtils.getAngle(gp1.getLatitude(), gp1.getLongitude(), gp2.getLatitude(), gp2.getLongitude(),
                                      gp3.getLatitude(), gp3.getLongitude(), gp4.getLatitude(), gp4.getLongitude());
    }

    /**
     * Largest size in the array; an empty array gives 0.
     */
    public static int getMaxSize(final GeoMultiPoint[] geoMultiPoints)
    {
        int n = 0;
        for (final GeoMultiPoint geoMultiPoint : geoMultiPoints)
        {
            n = Math.max(n, geoMultiPoint.size());
        }
        return n;
    }

    /**
     * Total of all sizes, with no overflow guard.
     */
    public static int getTotalSize(final GeoMultiPoint[] geoMultiPoints)
    {
        int n = 0;
        for (final GeoMultiPoint geoMultiPoint : geoMultiPoints)
        {
            n += geoMultiPoint.size();
        }
        return n;
    }

    /**
     * True only for one part with more than two points whose first and last points are equal.
     */
    private static boolean isClosedPolygon(final GeoMultiPoint geoMultiPoint)
    {
        return geoMultiPoint.getPartCount() == 1 && geoMultiPoint.size() > 2
            && geoMultiPoint.getX(0) == geoMultiPoint.getX(geoMultiPoint.size() - 1)
            && geoMultiPoint.getY(0) == geoMultiPoint.getY(geoMultiPoint.size() - 1);
    }

    /**
     * Each part must end on its own first point. Multi-part shapes have no minimum point count,
     * and the loop trusts the part count returned by readPartOffSets.
     */
    public static boolean isClosedPolygons(final GeoMultiPoint geoMultiPoint)
    {
        if (geoMultiPoint.getPartCount() == 1) return isClosedPolygon(geoMultiPoint);

        final int[] partOffsets = new int[geoMultiPoint.getPartCount()];
        final int nParts = geoMultiPoint.readPartOffSets(partOffsets, new byte[geoMultiPoint.getMinByteBufferSize()]);
        for (int iPart = 0; iPart < nParts; iPart++)
        {
            final int start = partOffsets[iPart];
            // stop is the last index of the part: the next part's start minus one, or size minus
            // one for the final part.
            final int stop = (iPart + 1 < nParts ? partOffsets[iPart + 1] : geoMultiPoint.size()) - 1;
            if (geoMultiPoint.getX(start) != geoMultiPoint.getX(stop)
                || geoMultiPoint.getY(start) != geoMultiPoint.getY(stop))
            {
                return false;
            }
        }
        return true;
    }
}
