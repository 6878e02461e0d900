/**
 * A polyline of one entry; xs and ys hold unsigned 16-bit points.
 */
public class Segment {
    public short street;
    public byte city;
    public short[] xs;
    public short[] ys;
}
