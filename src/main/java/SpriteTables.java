public final class SpriteTables {
    public String  title    = "";
    public short[] codes    = new short[16];
    public short[] offsets  = new short[4];
    public short[] indices  = new short[16];
    public short[] lengths  = new short[8];
    public short[] pixels   = new short[16];
    public short[] extras   = new short[2];
    public short[] flags    = new short[4];

}
