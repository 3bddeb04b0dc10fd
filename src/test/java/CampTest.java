import java.util.function.Consumer;

// Helpers for the camp menu and the shop: a party on the map, then the game's own keys.
abstract class CampTest extends GameTest {

    // The starting four (templates 0, 1, 2, 9, named M0-M3), changed by `setup` and resumed on the map, the
    // camp or shop left first.
    static void onMap(Consumer<PlayerInfo> setup) {
        // At most 30 backs, enough to leave nested camp or shop pages; it stops once no
        // BattleScreen is showing.
        for (int i = 0; i < 30 && Screen.current instanceof BattleScreen; i++) {
            press(SOFT_RIGHT);
        }
        PlayerInfo player = startingParty(0);
        setup.accept(player);
        resume(player);
    }

    // the menu soft key on the map, then the camp's main menu entry (0 items ... 9 save)
    static void camp(int entry) {
        press(SOFT_RIGHT);
        waitUntil(() -> Screen.current instanceof BattleScreen && state() == 0, 5000);
        choose(entry);
    }

    // the member cursor of the camp's member choice (state 12) starts on the first member
    static void pickMember(int index) {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void until(int state) {
        waitUntil(() -> state() == state, 5000);
    }

    static SpriteTables m(int i) {
        return GameScreen3.party.members[i];
    }

    static int carried(int item) {
        return GameScreen3.getItemCount(item);
    }

    // rows of party.items: {id, count} pairs from the first row
    static void items(PlayerInfo p, int... idCount) {
        // Each id needs its count after it: an odd-length list throws on idCount[i + 1].
        for (int i = 0; i < idCount.length; i += 2) {
            p.items[i / 2][0] = (short) idCount[i];
            p.items[i / 2][1] = (short) idCount[i + 1];
        }
    }

    // GameScreen3.randomRange's next roll after a seed
    static int roll(java.util.Random random, int lo, int hi) {
        // The mask clears the sign before the modulo, so the result is in lo..hi inclusive; 100 to
        // 199 gives 100 values.
        return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }
}
