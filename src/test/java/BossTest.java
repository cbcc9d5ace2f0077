/*
 * Plays the first and the last boss. Each test starts a game in the town, jumps the quest ahead by
 * writing RecordTable.currentIndex, the chapter and an inventory flag, and holds off random
 * battles with a huge encounterCountdown. It walks a fixed route to the boss maze, where fight()
 * enters the battle and beat() ends it, then checks the chapter rewards and what follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The bosses in their mazes, from the portals their chapters open to the ending. */
public class BossTest
{
    @Test
    public void theFirstBossUsesItsSkillAndBeatingItEndsTheChapter() throws Exception {
        Phone phone = Phone.inTown();
        phone.set("GameScreen", "encounterCountdown", 1000000);
        ((byte[]) phone.get("GameScreen", "inventory"))[13] = 1;
        // From task 21 with inventory entry 13 held, the test expects the win to take the entry
        // and move the task to 22.
        phone.set("RecordTable", "currentIndex", (byte) 21);
        // Up 20 tiles leaves the town for field 1; the next steps lead on to map 18.
        phone.walk(Phone.UP, 20);
        phone.arrive(1);
        phone.walk(Phone.UP, 33);
        phone.walk(Phone.LEFT, 27);
        phone.walk(Phone.UP, 1);
        phone.arrive(18);
        fight(phone, 18, 0x5a3c1e);

        boolean skill = false;
        // Each turn resets the player's HP and the boss's HP so neither side ends the fight; after
        // 30 turns without the skill the test fails.
        for (int turn = 0; !skill; turn++) {
            assertTrue("the boss used no skill", turn < 30);
            phone.set("PlayerState", "hp", 10000);
            ((short[]) phone.get("BattleSlots", "slotHp"))[1] = 800;
            phone.turn();
            phone.key(Phone.FIRE);
            phone.key(Phone.FIRE);
            phone.until("GameScreen", "battleArmed", 0, 100);
            // Polls every 5 ms, at most 600 times, while the player's gauge refills;
            // BattleSlots.fighting turning on there is taken as the boss's skill.
            for (int i = 0; i < 600 && !skill && Boolean.TRUE.equals(phone.get("PlayerState", "invincible")); i++) {
                skill = Boolean.TRUE.equals(phone.get("BattleSlots", "fighting"));
                Thread.sleep(5);
            }
        }
        // Waits for fighting to drop back to 0 before the finishing blow.
        phone.until("BattleSlots", "fighting", 0, 100);
        beat(phone);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "chapterDone"))[0]);
        assertEquals(0, ((byte[]) phone.get("GameScreen", "inventory"))[13]);
        assertEquals(22, phone.num("RecordTable", "currentIndex"));
        assertEquals(4, phone.num("GameScreen", "taskCount"));
        // After the win the game goes back to map 18, the maze, and the test expects nearTarget
        // off there.
        phone.until("GameScreen", "state", 41, 400);
        phone.frames(12);
        assertEquals(18, phone.num("GameScreen", "mapId"));
        assertFalse(Boolean.TRUE.equals(phone.get("GameScreen", "nearTarget")));
    }

    @Test
    public void beatingTheLastBossPlaysTheEndingAndReturnsToTheTitle() throws Exception {
        Phone phone = Phone.inTown();
        phone.set("GameScreen", "encounterCountdown", 1000000);
        ((byte[]) phone.get("GameScreen", "inventory"))[18] = 1;
        phone.set("GameScreen", "chapter", 5);
        phone.set("RecordTable", "currentIndex", (byte) 46);
        phone.walk(Phone.DOWN, 2);
        phone.walk(Phone.RIGHT, 30);
        phone.walk(Phone.UP, 2);
        phone.walk(Phone.RIGHT, 1);
        phone.arrive(3);
        phone.walk(Phone.DOWN, 18);
        phone.walk(Phone.RIGHT, 30);
        phone.arrive(23);
        fight(phone, 23, 0x50145a);

        phone.turn();
        short[] hp = (short[]) phone.get("BattleSlots", "slotHp");
        // After UP and FIRE the test waits up to 300 frames for the boss's HP to move from 200 and
        // expects 300, with selectedSpell 4.
        hp[1] = 200;
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        for (int i = 0; hp[1] == 200; i++) {
            assertTrue("the boss did not heal", i < 300);
            phone.frames(1);
        }
        assertEquals(300, hp[1]);
        assertEquals(4, phone.num("GameScreen", "selectedSpell"));
        beat(phone);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "chapterDone"))[5]);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "pendingEvent"));
        assertEquals(79, phone.num("RichText", "textIndex"));
        assertEquals(4, phone.num("GameScreen", "currentNpc"));
        phone.until("GameScreen", "state", 41, 400);
        phone.until("RichText", "textIndex", 80, 400);
        assertEquals(13, phone.num("GameScreen", "currentNpc"));
        phone.until("GameScreen", "state", 3, 400);
        assertEquals(93, phone.num("RichText", "textIndex"));
        phone.frames(12);
        phone.backToTitle();
    }

    /** Walks from the boss maze's entrance into the boss, seen in its chapter's colour. */
    private static void fight(Phone phone, int kind, int colour) throws Exception {
        assertTrue(((Object[]) phone.get("GameResources", "images"))[52] != null);
        phone.walk(Phone.DOWN, 13);
        phone.frames(2);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "nearTarget"));
        // The boss stands at map point (516, 455); subtracting the scroll gives its screen point,
        // so with scrollX 300 and scrollY 200 the pixel read is (216, 255).
        assertEquals(colour, phone.pixel(516 - phone.num("TileMap", "scrollX"), 455 - phone.num("TileMap", "scrollY")));
        phone.walk(Phone.LEFT, 5);
        phone.until("GameScreen", "state", 8, 100);
        assertEquals(Boolean.TRUE, phone.get("BattleSlots", "active"));
        assertEquals(kind, ((byte[]) phone.get("BattleSlots", "slotKind"))[1]);
        boolean[] cleared = (boolean[]) phone.get("BattleSlots", "cleared");
        // Only the middle slot holds an enemy, the boss of the given kind.
        assertTrue(cleared[0] && !cleared[1] && cleared[2]);
        // 10000 HP and attack 500 keep the player alive and hitting hard for the rest of the test.
        phone.set("PlayerState", "hp", 10000);
        phone.set("PlayerState", "attack", 500);
    }

    /** Leaves the boss one HP and strikes it. */
    private static void beat(Phone phone) throws Exception {
        // The boss is left 1 HP, so the next strike is expected to win the battle within 100
        // frames.
        phone.turn();
        ((short[]) phone.get("BattleSlots", "slotHp"))[1] = 1;
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "battleWon", 1, 100);
    }
}
