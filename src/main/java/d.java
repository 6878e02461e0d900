// A map entry: a street, a metro station (type 7) or an object (type 8)
public class d {
    public String a;
    public byte a_2;
    public e[] a_3;
}
