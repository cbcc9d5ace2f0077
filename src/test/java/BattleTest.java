/*
 * Plays random battles on field 1, each test in a new emulated game from Phone.inBattle, which
 * waits for battle state 8 and the player's first turn. The tests force outcomes by writing game
 * statics through reflection (a high attack, a huge enemy HP, a full enemy gauge), then press keys
 * and poll fields frame by frame until the game is back on map 1 or, after a loss, on the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Random battles on the fields, from the encounter to the way back or the game over. */
public class BattleTest
{
    @Test
    public void attacksWinExperienceAndGoldRaiseTheLevelAndWalkBack() throws Exception {
        Phone phone = Phone.inBattle();
        assertNotNull(((Object[]) phone.get("GameResources", "images"))[23]);
        // A random battle leaves BattleSlots.active off; BossTest expects it on for a boss.
        assertFalse(Boolean.TRUE.equals(phone.get("BattleSlots", "active")));
        boolean[] cleared = (boolean[]) phone.get("BattleSlots", "cleared");
        assertFalse(cleared[1]);
        // The middle slot always holds an enemy, so the kills needed are 1 plus each side slot not
        // yet cleared; for cleared {true, false, false} that is 0 + 1 + 1 = 2.
        int enemies = (cleared[0] ? 0 : 1) + 1 + (cleared[2] ? 0 : 1);
        int gold = phone.num("PlayerState", "score");
        // From level 3 with 137 points, the test expects this battle's winnings to raise exactly
        // one level, to 4, and teach one spell.
        phone.set("PlayerState", "level", 3);
        phone.set("PlayerState", "experience", 137);

        for (int kills = 0; kills < enemies; kills++) {
            phone.turn();
            phone.set("PlayerState", "attack", 100);
            int slot = phone.num("GameScreen", "battleSlot");
            assertFalse(cleared[slot]);
            // The first FIRE only arms the attack; the second strikes, and battleArmed falls back
            // to 0 once the blow has played out.
            phone.key(Phone.FIRE);
            assertEquals(Boolean.TRUE, phone.get("GameScreen", "battleArmed"));
            phone.key(Phone.FIRE);
            phone.until("GameScreen", "battleArmed", 0, 100);
            assertTrue(((int[]) phone.get("GameScreen", "floatAmount"))[slot] > 0);
            // cleared is the array read before the loop, so the game's marking of the slot shows
            // here without reading the field again.
            assertTrue(cleared[slot]);
        }
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "battleWon"));
        assertEquals(4, phone.num("PlayerState", "level"));
        assertEquals(1, phone.num("GameScreen", "learnedCount"));
        assertTrue(phone.num("PlayerState", "experience") > 0);
        assertTrue(phone.num("PlayerState", "score") >= gold);

        phone.until("GameScreen", "state", 41, 400);
        assertEquals(1, phone.num("GameScreen", "mapId"));
    }

    @Test
    public void magicItemsAndFleeingAndTheEnemiesStrikeBack() throws Exception {
        Phone phone = Phone.inBattle();
        phone.set("PlayerState", "level", 16);
        phone.call("GameScreen", "learnSpellsUpTo", 16);
        phone.set("PlayerState", "mp", 200);
        phone.set("PlayerState", "hp", 20);
        short[] hp = (short[]) phone.get("BattleSlots", "slotHp");
        // 30000 HP keeps the middle enemy alive through the spell, so the fight goes on to the
        // enemy's strike.
        hp[1] = 30000;

        phone.key(Phone.DOWN);
        assertEquals(9, phone.state());
        phone.key(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            phone.key(Phone.DOWN);
        }
        // From the first spell, three DOWN presses reach index 3, the fourth spell, whether the
        // list scrolled or the cursor moved.
        assertEquals(3, phone.num("GameScreen", "listOffset") + phone.num("GameScreen", "cursorOffset"));
        phone.key(Phone.FIRE);
        assertEquals(3, phone.num("GameScreen", "targetKind"));
        // At level 16 the fourth spell costs 32 + 3 × (16 − 13) = 41 MP.
        phone.key(Phone.FIRE);
        // the fourth spell costs 32 MP at level 13 and 3 more a level
        assertEquals(200 - 41, phone.num("PlayerState", "mp"));
        phone.until("GameScreen", "confirmMode", 0, 200);
        assertTrue(hp[1] < 30000);

        // A gauge of 5000 for the middle enemy makes it act before the player's next turn comes.
        phone.set("BattleSlots", "slotProgress", new int[] { 0, 5000, 0 });
        phone.turn();
        assertTrue(phone.num("PlayerState", "hp") < 20);
        int before = phone.num("PlayerState", "hp");
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        // This spell has targetKind -1, and the test expects it to raise the player's HP rather
        // than hit an enemy.
        assertEquals(-1, phone.num("GameScreen", "targetKind"));
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "confirmMode", 0, 200);
        assertTrue(phone.num("PlayerState", "hp") > before);

        phone.turn();
        ((byte[]) phone.get("GameScreen", "itemCounts"))[0] = 1;
        ((byte[]) phone.get("GameScreen", "itemIds"))[0] = 0;
        phone.set("GameScreen", "itemSlots", 1);
        phone.set("PlayerState", "hp", 10);
        before = 10;
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, ((byte[]) phone.get("GameScreen", "itemCounts"))[0]);
        assertTrue(phone.num("PlayerState", "hp") > before);

        phone.turn();
        // UP from the first command wraps the cursor to 3, the flee entry.
        phone.key(Phone.UP);
        assertEquals(3, phone.num("GameScreen", "submenuCursor"));
        phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "fleeing"));
        phone.until("GameScreen", "state", 41, 200);
        assertEquals(1, phone.num("GameScreen", "mapId"));
    }

    @Test
    public void losingShowsTheGameOverTextThenTheTitle() throws Exception {
        Phone phone = Phone.inBattle();
        phone.set("PlayerState", "hp", 1);
        phone.set("BattleSlots", "slotProgress", new int[] { 0, 5000, 0 });
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "state", 4, 400);
        assertEquals(92, phone.num("RichText", "textIndex"));
        assertEquals(0, phone.num("GameScreen", "mapId"));
        phone.frames(12);
        phone.backToTitle();
    }
}
