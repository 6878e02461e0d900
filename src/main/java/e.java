// A segment: its entry's index, its city file and its points' x and y
public class e {
    public short a;
    public byte b_3;
    public short[] a_3;
    public short[] b_4;
}
