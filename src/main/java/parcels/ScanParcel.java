package parcels;

import android.graphics.Point;

/** The corner points of a detected scan, or null when it has none. */
public final class ScanParcel {
    public final Point[] cornerPoints;

    public ScanParcel(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints;
    }
}
