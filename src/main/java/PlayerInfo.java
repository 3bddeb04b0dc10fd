// The party record: what a save slot holds.
final class PlayerInfo {
    SpriteTables[] members = new SpriteTables[4];
    short[][] slots = new short[3][3];
    /**
     * Sized from GameScreen3.charGenStats, so it has one entry per element of that array.
     */
    short[] extras = new short[GameScreen3.charGenStats.length];
    int jobId;
    int gold;
    int seed;
    String title = "";
    int titleId;
    int slot;
    int location;
    int memberCount = 4;
    short[][] items = new short[188][2];
    int mapId;
    int travelMode;
    short[] helpIds = new short[16];

    /**
     * Fills every member slot, so none of the four entries in members is null after construction.
     */
    PlayerInfo() {
        for (int i = 0; i < members.length; i++) {
            members[i] = new SpriteTables();
        }
    }
}
