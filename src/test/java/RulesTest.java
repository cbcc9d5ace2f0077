/*
 * Checks the game's rules by calling its static methods through Phone.call on one game started
 * once in the town, with the battle assets loaded so BattleSlots can be called outside a battle.
 * The tests share that game, so each sets the fields it reads before calling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the battles and shops rest on, through the classes of one game in the town. */
public class RulesTest
{
    /**
     * Shared by every test; JUnit fixes no order, so no test may rely on what another left behind.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.inTown();
        phone.call("GameScreen", "loadBattleAssets");
    }

    @Test
    public void experienceRaisesOneLevelACallAndKeepsTheRest() throws Exception {
        phone.set("PlayerState", "level", 0);
        phone.set("PlayerState", "experience", 0);
        assertFalse((Boolean) phone.call("PlayerState", "addExperience", 11));
        assertTrue((Boolean) phone.call("PlayerState", "addExperience", 100));
        assertEquals(1, phone.num("PlayerState", "level"));
        // 11 + 100 = 111 points reach level 1 and 99 remain, so that level took 12; HP then equals
        // the new maximum of 58.
        assertEquals(99, phone.num("PlayerState", "experience"));
        assertEquals(58, phone.num("PlayerState", "maxHp"));
        assertEquals(58, phone.num("PlayerState", "hp"));
        assertEquals(2, phone.num("PlayerState", "attack"));
    }

    @Test
    public void damageIsLessTheDefenceAtLeastOneAndEndsThePlayerAtZero() throws Exception {
        phone.set("PlayerState", "defense", 10);
        phone.set("PlayerState", "hp", 50);
        phone.call("PlayerState", "takeDamage", 25);
        // With defence 10 a blow of 25 takes 15: 50 − 15 = 35.
        assertEquals(35, phone.num("PlayerState", "hp"));
        phone.call("PlayerState", "takeDamage", 3);
        int lost = 35 - phone.num("PlayerState", "hp");
        // A blow of 3, below the defence, still takes at least 1, here 1 or 2.
        assertTrue(lost == 1 || lost == 2);
        phone.call("PlayerState", "takeDamage", 500);
        assertEquals(0, phone.num("PlayerState", "hp"));
        assertEquals(Boolean.TRUE, phone.get("PlayerState", "dead"));
        // dead is cleared so later tests on the shared game do not start with the player ended.
        phone.set("PlayerState", "dead", false);

        ((byte[]) phone.get("BattleSlots", "slotKind"))[0] = 5;
        assertEquals(7, phone.call("BattleSlots", "computeDamage", 0, 17));
        // Damage to an enemy of kind 5 may reach 0, unlike the player's floor of 1.
        assertEquals(0, phone.call("BattleSlots", "computeDamage", 0, 3));
    }

    @Test
    public void wavesHoldOnlyKindsTheTableHas() throws Exception {
        byte[] kinds = (byte[]) phone.get("BattleSlots", "slotKind");
        for (int wave = 0; wave < 300; wave++) {
            phone.call("BattleSlots", "spawnWave", 2);
            for (int slot = 0; slot < 3; slot++) {
                // 300 waves give many random draws, each of which must stay within kinds 0 to 2.
                assertTrue(kinds[slot] >= 0 && kinds[slot] <= 2);
            }
        }
    }

    @Test
    public void potionsStopAtTheMaximum() throws Exception {
        phone.set("PlayerState", "hp", 40);
        phone.set("PlayerState", "maxHp", 50);
        phone.call("PlayerState", "restoreHp", 30);
        // 40 + 30 = 70 is cut to the maximum 50; likewise 10 + 50 MP is cut to 30.
        assertEquals(50, phone.num("PlayerState", "hp"));
        phone.set("PlayerState", "mp", 10);
        phone.set("PlayerState", "maxMp", 30);
        phone.call("PlayerState", "restoreMp", 50);
        assertEquals(30, phone.num("PlayerState", "mp"));
    }

    @Test
    public void shopsPayHalfRoundedDownAndUnknownItemsHaveNoKind() throws Exception {
        assertEquals(15, phone.call("ItemTable", "priceOf", 20, false));
        // Selling pays half the buying price of 15, rounded down: 15 / 2 = 7.
        assertEquals(7, phone.call("ItemTable", "priceOf", 20, true));
        assertEquals(-1, phone.call("ItemTable", "typeOf", 52));
        // An unknown item has type -1, and name -1 gives a fixed fallback string.
        assertEquals("\u67e5\u65e0\u6b64\u7269", phone.call("ItemTable", "nameOf", -1));
    }
}
