// A map entry: a street, a metro station (type 7) or an object (type 8)
public class Street {
    public String name;
    public byte type;
    /**
     * Each segment's street field holds this entry's own index.
     */
    public Segment[] segments;
}
