/**
 * Groups a name with seven fixed-length short arrays, all allocated at construction, so none is
 * null unless a caller replaces it.
 */
public final class SpriteTables {
    public String  name          = "";
    public short[] attributes    = new short[16];
    public short[] hpMp          = new short[4];
    public short[] skills        = new short[16];
    public short[] weaponLevels  = new short[8];
    public short[] skillLevels   = new short[16];
    public short[] defenceLevels = new short[2];
    public short[] statBonuses   = new short[4];

}
