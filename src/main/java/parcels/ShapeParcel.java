package parcels;

import android.graphics.Point;

/** The corner points of a detected shape, or null when it has none. */
public final class ShapeParcel {
    public final Point[] cornerPoints;

    public ShapeParcel(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints;
    }
}
