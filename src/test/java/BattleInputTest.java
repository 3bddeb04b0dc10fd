import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One battle on the plains (three goblins): its first round's commands, then its second round's targets.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleInputTest extends GameTest {

    @BeforeClass
    public static void start() {
        startGame();
        // Two of item 16 in the first bag row, for the Item command.
        meet(2, 4, p -> {
            p.items[0][0] = 16;
            p.items[0][1] = 2;
        });
    }

    @Test
    public void a_eachMemberChoosesFightMagicItemOrFleeAndBackReturnsToTheMemberBeforeWithItsChoice() {
        assertEquals(0, untilCommand());
        command(1);
        // OK on Fire, released frames later: the release does not confirm the offered target, OK does
        press(FIRE);
        assertEquals(0, untilCommand());
        press(FIRE);
        // [21] holds the command: 0 fight, 1 magic, 41 item, 254 flee. [24] holds the target: 0 to
        // 3 a member, 4 and up an enemy.
        assertEquals(1, member(0)[21]);
        int fireTarget = member(0)[24];
        assertTrue(fireTarget >= 4);
        assertEquals(1, untilCommand());
        // Two presses of BACK reach the first member's command panel.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // the member before, its Magic remembered, then its spell and its target
        untilPanel(0);
        assertEquals(1, ((GridMenu) battle("commandPanel")).selectedIndex);
        press(FIRE);
        assertEquals(0, ((GridMenu) battle("spellMenu")).selectedIndex);
        press(FIRE);
        // The target offered is the one chosen before.
        assertEquals(fireTarget, (int) (Integer) battle("currentCommand"));
        press(FIRE);
        assertEquals(fireTarget, member(0)[24]);
        assertEquals(1, untilCommand());
        command(2);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // Item 16 is used on the second member (target 1).
        assertEquals(41, member(1)[21]);
        assertEquals(16, member(1)[42]);
        assertEquals(1, member(1)[24]);
        assertEquals(2, untilCommand());
        // OK alone takes Fight with its offered target.
        press(FIRE);
        assertEquals(0, member(2)[21]);
        assertEquals(3, untilCommand());
        command(3);
        assertEquals(254, member(3)[21]);
        waitUntil(() -> BattleMenu.state == 4, 5000);
    }

    @Test
    public void b_aTargetIsOneEnemyOneMemberAllEnemiesAllMembersOrATappedEnemy() {
        assertEquals(0, untilCommand());
        // Fire on all enemies: down from the offered enemy until the whole side is marked
        command(1);
        press(FIRE);
        // At most four steps down before the whole enemy side is marked (battleMode 2).
        for (int i = 0; i < 4 && (Integer) battle("battleMode") != 2; i++) {
            press(DOWN);
        }
        press(FIRE);
        // 8192 means all enemies.
        assertEquals(8192, member(0)[24]);
        // a fight with another enemy than the one offered
        assertEquals(1, untilCommand());
        int offered = (Integer) battle("currentCommand");
        press(DOWN);
        int moved = (Integer) battle("currentCommand");
        assertNotEquals(offered, moved);
        // A living enemy: index moved - 4, with the fallen bit clear.
        assertTrue(moved >= 4 && (enemy(moved - 4)[14] & 0x8000) == 0);
        press(FIRE);
        assertEquals(moved, member(1)[24]);
        // Cure: one member, then all
        assertEquals(2, untilCommand());
        command(1);
        press(FIRE);
        // Cure first offers the first member (target 0).
        assertEquals(0, (int) (Integer) battle("currentCommand"));
        press(DOWN);
        press(FIRE);
        assertEquals(1, member(2)[24]);
        // ... the member after BACK asks again: up from the first member marks them all
        assertEquals(3, untilCommand());
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        untilPanel(2);
        press(FIRE);
        press(FIRE);
        press(UP);
        press(UP);
        // battleMode 1 marks all members.
        assertEquals(1, (int) (Integer) battle("battleMode"));
        press(FIRE);
        // 4096 means all members.
        assertEquals(4096, member(2)[24]);
        // a tap on an enemy fights it
        assertEquals(3, untilCommand());
        int last = (Integer) battle("enemyCount") - 1;
        // Skip fallen enemies from the end.
        while ((enemy(last)[14] & 0x8000) != 0) {
            last--;
        }
        // a click: pressed and released within one frame
        quickTap(enemy(last)[25] + 4, enemy(last)[26] + 4);
        assertEquals(0, member(3)[21]);
        assertEquals(4 + last, member(3)[24]);
    }
}
