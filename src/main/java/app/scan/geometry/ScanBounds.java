/*
 * Derives an axis-aligned bounding rectangle and the corner point array from a Detection whose
 * payload is a ShapeParcel when kind is 24 and a ScanParcel for every other kind. The constructor
 * dispatches on kind twice, once for the box and once for the corners, and the two computeBounds
 * overloads run the same min/max scan over the parcel's corner points. All three fields are final
 * and set once at construction.
 */
package app.scan.geometry;

import android.graphics.Point;
import android.graphics.Rect;

import detection.Detection;
import parcels.ScanParcel;
import parcels.ShapeParcel;

/**
 * Bounding rectangle and corner points of a detection.
 */
public final class ScanBounds {

    public final Detection source;
    public final Point[] corners;
    public final Rect boundingBox;

    public ScanBounds(Detection source) {
        this.source = source;
        // The box is null when the parcel's cornerPoints is null, and corners is null in that case
        // as well.
        this.boundingBox = boundsFrom(source);
        this.corners = pointsFrom(source);
    }

    private static Rect boundsFrom(Detection raw) {
        // A payload whose type does not match the cast for its kind throws ClassCastException
        // here.
        switch (raw.kind) {
            case 24:
                return computeBounds((ShapeParcel) raw.data);
            default:
                return computeBounds((ScanParcel) raw.data);
        }
    }

    private static Point[] pointsFrom(Detection raw) {
        switch (raw.kind) {
            case 24:
                // Returns the parcel's own array, so corners and the parcel share the same Point
                // objects.
                return ((ShapeParcel) raw.data).cornerPoints;
            default:
                return ((ScanParcel) raw.data).cornerPoints;
        }
    }

    private static Rect computeBounds(ShapeParcel scan) {
        Point[] pts = scan.cornerPoints;
        if (pts == null) return null;

        // The sentinels start at the opposite int extremes so the first point replaces them. For
        // points (3,7), (10,2) and (5,9) the result is Rect(3,2,10,9). An empty array skips the
        // loop and yields left MAX_VALUE and right MIN_VALUE, and a null element throws
        // NullPointerException.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Point p : pts) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * Same scan as the ShapeParcel overload, applied to a ScanParcel payload.
     */
    private static Rect computeBounds(ScanParcel scan) {
        Point[] pts = scan.cornerPoints;
        if (pts == null) return null;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (Point p : pts) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        return new Rect(minX, minY, maxX, maxY);
    }
}
