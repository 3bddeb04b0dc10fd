import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

// The shop of the party's location, opened with OK on the map (the haven's item shop: potion 100 gil, antidote 80,
// hi-potion 240, cure tome 400; sold at half).
public class ShopTest extends CampTest {

    @BeforeClass
    public static void start() {
        startGame();
    }

    // OK on the map opens the shop, Buy, the potion, quantity 2, bought; back leaves for the map
    @Test
    public void aBoughtItemAppearsAndGoldFallsByItsPrice() {
        onMap(p -> p.gold = 1000);
        press(FIRE);
        assertEquals(28, state());
        press(FIRE);
        press(FIRE);
        assertEquals(32, state());
        press(RIGHT);
        press(FIRE);
        // RIGHT raised the quantity to 2, so two potions at 100 take 200 of the 1000.
        until(29);
        assertEquals(2, carried(16));
        assertEquals(800, GameScreen3.party.gold);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        assertNull(Screen.current);
    }

    @Test
    public void sellingPaysThePriceAndGoldStopsAtItsCap() {
        onMap(p -> {
            p.gold = 99999990;
            items(p, 16, 3);
        });
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        assertEquals(30, state());
        press(FIRE);
        assertEquals(33, state());
        press(RIGHT);
        press(FIRE);
        // Two of three potions sold at 50 would give 100000090, so gold stops at the cap 99999999.
        until(30);
        assertEquals(1, carried(16));
        assertEquals(99999999, GameScreen3.party.gold);
    }

    // +10 (UP) and +1 (RIGHT) up to what the gold buys, -10 (DOWN) and -1 (LEFT) down to 1
    @Test
    public void theQuantityStepsByOneAndTenWithinWhatTheGoldBuys() {
        onMap(p -> p.gold = 2500);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(UP);
        press(UP);
        press(UP);
        press(DOWN);
        press(RIGHT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        // From 1, UP thrice gives 11, 21, then 25, all that 2500 buys; DOWN gives 15, RIGHT 16,
        // LEFT twice 14, costing 1400.
        until(29);
        assertEquals(14, carried(16));
        assertEquals(1100, GameScreen3.party.gold);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        // At quantity 1, DOWN and LEFT keep it at 1.
        press(LEFT);
        press(FIRE);
        until(29);
        assertEquals(1, carried(17));
    }

    // not enough gold: a message, nothing bought; 99 carried: no more of it (98: one at most)
    @Test
    public void notEnoughGoldOrNinetyNineCarriedRefuseTheItem() {
        onMap(p -> {
            p.gold = 230;
            items(p, 17, 98);
        });
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // The third item at 240 costs more than the 230 held.
        assertEquals(34, state());
        until(29);
        assertEquals(230, GameScreen3.party.gold);
        assertEquals(0, carried(26));
        press(UP);
        press(FIRE);
        // With 98 carried, UP stops the quantity at 1, so one antidote at 80 leaves 150.
        press(UP);
        press(FIRE);
        until(29);
        assertEquals(99, carried(17));
        assertEquals(150, GameScreen3.party.gold);
        press(FIRE);
        assertEquals(35, state());
        press(FIRE);
        assertEquals(29, state());
        assertEquals(150, GameScreen3.party.gold);
    }
}
