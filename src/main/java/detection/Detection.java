package detection;

/** A detection: its kind and its parcel (a ShapeParcel for kind 24, else a ScanParcel). */
public final class Detection {
    public final int kind;
    public final Object data;

    public Detection(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }
}
