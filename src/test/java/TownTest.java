/*
 * Checks the town's jobs, each from a new game: walking and its limits, talking, the first tasks
 * and their rewards, task conditions, the shop, the in-game menu, the items screen, and saving
 * then loading. The tests steer with fixed walks from the start tile and read results through
 * reflection. Phone.walk returns the whole tiles gone, so a short count shows where a wall or a
 * person stopped the player. Some tests jump the quest ahead by writing RecordTable.currentIndex
 * and the level, then talk to the person who holds that task.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The town's jobs, each from a new game. The player starts at the map's tile (25, 15), with the
 * people of ButtonPanel standing on tiles the town's walls hold.
 */
public class TownTest
{
    @Test
    public void newGameOpensWithTheDialogThenWalksStoppedByWallsAndTheEdge() throws Exception {
        // Starts from the title rather than Phone.inTown so the opening dialog can be checked
        // before it is closed.
        Phone phone = Phone.atTitle();
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "state", 41, 40);
        phone.frames(12);
        assertEquals(0, phone.num("GameScreen", "mapId"));
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "menuOpen"));
        assertEquals(0, phone.num("RichText", "textIndex"));
        // Person 4 speaks the opening line, and GameScreen and TextTable agree on who is talking.
        assertEquals(4, phone.num("GameScreen", "currentNpc"));
        assertEquals(4, phone.num("TextTable", "currentNpc"));
        assertEquals(Boolean.TRUE, phone.get("RichText", "autoPage"));
        // The first FIRE only stops the auto paging and leaves the page at character 0; the second
        // FIRE turns the page.
        phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("RichText", "autoPage"));
        assertEquals(0, phone.num("RichText", "startChar"));
        phone.key(Phone.FIRE);
        assertTrue(phone.num("RichText", "startChar") > 0);
        phone.closeTalk();
        // Tile (25, 15) gives x = 25 × 16 = 400, and the feet at y 256 sit on the lower edge of
        // row 15, 15 × 16 + 16.
        assertEquals(400, phone.x());
        assertEquals(256, phone.y());

        // Right stops after 4 tiles (x 464) and left after 6 from there (x 368); up 3 then down 2
        // leaves y at 240.
        assertEquals(4, phone.walk(Phone.RIGHT, 10));
        assertEquals(6, phone.walk(Phone.LEFT, 10));
        assertEquals(3, phone.walk(Phone.UP, 3));
        assertEquals(2, phone.walk(Phone.DOWN, 2));
        // Of 20 tiles up only 13 are gone: 240 − 13 × 16 = 32, the map's top; then left stops at x
        // = 368 − 22 × 16 = 16, still on map 0.
        assertEquals(13, phone.walk(Phone.UP, 20));
        assertEquals(32, phone.y());
        assertEquals(22, phone.walk(Phone.LEFT, 30));
        assertEquals(16, phone.x());
        assertEquals(0, phone.num("GameScreen", "mapId"));
    }

    @Test
    public void talkingOpensTheBoxWithTheNameAndALineAndTurnsThePerson() throws Exception {
        Phone phone = Phone.inTown();
        phone.walk(Phone.DOWN, 9);
        // The player is blocked after 2 of 5 tiles, next to person 10.
        assertEquals(2, phone.walk(Phone.LEFT, 5));
        phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "menuOpen"));
        assertEquals(10, phone.num("GameScreen", "currentNpc"));
        assertEquals(10, phone.num("TextTable", "currentNpc"));
        int line = phone.num("RichText", "textIndex");
        // The person says one of two lines, 68 or 69.
        assertTrue(line == 68 || line == 69);
        // Talking sets the person's variant to 2; closing the box sets it back to 0.
        assertEquals(2, ((byte[]) phone.get("ButtonPanel", "variant"))[10]);
        assertEquals(Boolean.TRUE, phone.get("RichText", "autoPage"));
        int length = ((String[]) phone.get("RichText", "lines"))[line].length();
        assertTrue(phone.num("RichText", "pauseCount") < length);
        // The line types out over frames: pauseCount is below its length at first and reaches it
        // after that many frames, when the box waits for a key.
        phone.frames(length);
        assertEquals(Boolean.TRUE, phone.get("RichText", "pending"));
        assertEquals(length, phone.num("RichText", "pauseCount"));

        phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "menuOpen"));
        assertEquals(0, ((byte[]) phone.get("ButtonPanel", "variant"))[10]);
        assertEquals(41, phone.state());
    }

    @Test
    public void theFirstTaskGivesGoldAndTheLetterThenTheSecondTakesIt() throws Exception {
        Phone phone = Phone.inTown();
        assertEquals(Boolean.TRUE, phone.type("GameScreen").getMethod("questReady").invoke(null));
        phone.walk(Phone.DOWN, 11);
        phone.walk(Phone.RIGHT, 18);
        phone.frames(2);
        // Two frames after the walk, the test expects a 0xff00ff pixel 5 to the right of and 75
        // above the player's screen point.
        assertEquals(0xff00ff, phone.pixel(phone.num("PlayerState", "posX") + 5, phone.num("PlayerState", "posY") - 75));
        // Up stops after 1 of 3 tiles, in front of the task's person.
        assertEquals(1, phone.walk(Phone.UP, 3));
        phone.key(Phone.FIRE);
        // The task moves from 0 to 1 and pays 50 gold and item 43; taskCount and the first message
        // line change with it.
        assertEquals(1, phone.num("RecordTable", "currentIndex"));
        assertEquals(2, phone.num("RichText", "textIndex"));
        assertEquals(50, phone.num("PlayerState", "score"));
        assertEquals(1, ((byte[]) phone.get("GameScreen", "itemCounts"))[43]);
        assertEquals(11, phone.num("GameScreen", "taskCount"));
        assertEquals("\u83b7\u5f97\u4e86\u91d1\u5e01 50", ((String[]) phone.get("GameScreen", "messageLines"))[0]);
        phone.closeTalk();
        assertEquals(41, phone.state());

        phone.key(Phone.FIRE);
        assertEquals(1, phone.num("RecordTable", "currentIndex"));
        int line = phone.num("RichText", "textIndex");
        assertTrue(line == 56 || line == 57);
        phone.closeTalk();

        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.LEFT, 10);
        phone.walk(Phone.UP, 2);
        // 0 tiles gone shows the player already stands against person 11.
        assertEquals(0, phone.walk(Phone.LEFT, 1));
        phone.key(Phone.FIRE);
        assertEquals(11, phone.num("GameScreen", "currentNpc"));
        assertEquals(2, phone.num("RecordTable", "currentIndex"));
        assertEquals(0, ((byte[]) phone.get("GameScreen", "itemCounts"))[43]);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "itemCounts"))[30]);
        // The second task takes item 43 and gives item 30 and 30 gold: 50 + 30 = 80.
        assertEquals(80, phone.num("PlayerState", "score"));
        assertEquals(4, phone.num("GameScreen", "taskCount"));
    }

    @Test
    public void aTaskWaitsForItsLevelAndItemsAndOpensPortalsAndChapters() throws Exception {
        Phone phone = Phone.inTown();
        phone.set("RecordTable", "currentIndex", (byte) 9);
        phone.set("PlayerState", "level", 4);
        phone.walk(Phone.DOWN, 9);
        phone.walk(Phone.LEFT, 5);
        phone.key(Phone.FIRE);
        // At level 4 task 9 stays where it is and gives no inventory entry 2; at level 5 the same
        // talk completes it.
        assertEquals(9, phone.num("RecordTable", "currentIndex"));
        assertEquals(0, ((byte[]) phone.get("GameScreen", "inventory"))[2]);
        phone.closeTalk();

        phone.set("PlayerState", "level", 5);
        phone.key(Phone.FIRE);
        assertEquals(10, phone.num("RecordTable", "currentIndex"));
        assertEquals(11, phone.num("RichText", "textIndex"));
        assertEquals(1, ((byte[]) phone.get("GameScreen", "inventory"))[2]);
        phone.closeTalk();

        phone.set("RecordTable", "currentIndex", (byte) 23);
        phone.set("PlayerState", "level", 11);
        phone.walk(Phone.DOWN, 6);
        assertEquals(3, phone.walk(Phone.RIGHT, 5));
        phone.key(Phone.FIRE);
        assertEquals(12, phone.num("GameScreen", "currentNpc"));
        // Task 23 at level 11 stays undone without its item, though person 12 is reached.
        assertEquals(23, phone.num("RecordTable", "currentIndex"));
        phone.closeTalk();

        ((byte[]) phone.get("GameScreen", "itemCounts"))[38] = 1;
        ((byte[]) phone.get("GameScreen", "itemIds"))[0] = 38;
        phone.set("GameScreen", "itemSlots", 1);
        // With item 38 put in slot 0 by hand, finishing task 23 takes it, opens chapter 1 with its
        // flag and sets inventory entry 14; slot 0 then holds item 9.
        phone.key(Phone.FIRE);
        assertEquals(24, phone.num("RecordTable", "currentIndex"));
        assertEquals(1, phone.num("GameScreen", "chapter"));
        assertEquals(1, ((int[]) phone.get("GameScreen", "chapterFlags"))[1]);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "inventory"))[14]);
        assertEquals(0, ((byte[]) phone.get("GameScreen", "itemCounts"))[38]);
        assertEquals(9, ((byte[]) phone.get("GameScreen", "itemIds"))[0]);
    }

    @Test
    public void theShopSellsItsTenItemsBuysAtHalfPriceAndAsksFirst() throws Exception {
        Phone phone = Phone.inTown();
        phone.walk(Phone.RIGHT, 10);
        phone.key(Phone.FIRE);
        phone.closeTalk();
        // Walking right and talking opens the shop, state 7, whose items run from spellBase 20 up
        // to spellMax 30, ten of them.
        assertEquals(7, phone.state());
        assertEquals(20, phone.num("GameScreen", "spellBase"));
        assertEquals(30, phone.num("GameScreen", "spellMax"));

        // With the starting gold, FIRE opens no confirmation; with 100 it does, and a second FIRE
        // buys item 20 for 15: 100 − 15 = 85.
        phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "spellActive"));
        phone.set("PlayerState", "score", 100);
        phone.key(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "spellActive"));
        phone.key(Phone.FIRE);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "itemCounts"))[20]);
        assertEquals(85, phone.num("PlayerState", "score"));

        phone.key(Phone.RIGHT);
        assertEquals(1, phone.num("GameScreen", "subMenuIndex"));
        phone.key(Phone.FIRE);
        phone.key(Phone.RIGHT);
        // After RIGHT turns to selling, RIGHT then FIRE on the confirmation declines, so nothing
        // changes.
        phone.key(Phone.FIRE);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "itemCounts"))[20]);
        assertEquals(85, phone.num("PlayerState", "score"));
        phone.key(Phone.FIRE);
        phone.key(Phone.LEFT);
        // LEFT then FIRE accepts: the item goes for 7, half of 15 rounded down, giving 85 + 7 =
        // 92, and the bag has no slots left.
        phone.key(Phone.FIRE);
        assertEquals(0, ((byte[]) phone.get("GameScreen", "itemCounts"))[20]);
        assertEquals(92, phone.num("PlayerState", "score"));
        assertEquals(0, phone.num("GameScreen", "itemSlots"));

        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals(41, phone.state());
    }

    @Test
    public void theMenuShowsTheTaskTheStatusAndTheItemsAndQuitsToTheTitle() throws Exception {
        Phone phone = Phone.inTown();
        phone.menu(2);
        phone.until("GameScreen", "state", 24, 10);
        phone.menu(1);
        phone.until("GameScreen", "state", 5, 10);
        assertEquals(1, phone.num("RichText", "textIndex"));
        phone.menu(3);
        phone.until("GameScreen", "state", 6, 10);
        phone.set("PlayerState", "hp", 20);
        // With no items, FIRE uses nothing and HP stays 20.
        phone.key(Phone.FIRE);
        assertEquals(20, phone.num("PlayerState", "hp"));
        assertEquals(0, ((byte[]) phone.get("GameScreen", "itemCounts"))[0]);

        phone.menu(0);
        // Quit first shows menuVisible; the first FIRE hides it and stays in state 43, then the
        // next FIRE and LEFT set menuChoice 0, which returns to the title.
        assertEquals(Boolean.TRUE, phone.get("GameScreen", "menuVisible"));
        phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("GameScreen", "menuVisible"));
        assertEquals(43, phone.state());
        phone.key(Phone.FIRE);
        phone.frames(2);
        phone.key(Phone.LEFT);
        assertEquals(0, phone.num("GameScreen", "menuChoice"));
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "state", 51, 40);
    }

    @Test
    public void theItemsScreenDrinksEquipsAndOpensBoxes() throws Exception {
        Phone phone = Phone.inTown();
        byte[] counts = (byte[]) phone.get("GameScreen", "itemCounts");
        byte[] ids = (byte[]) phone.get("GameScreen", "itemIds");
        // Slots 0 to 2 hold one each of items 0, 11 and 30, and itemSlots is set to match.
        counts[0] = 1;
        counts[11] = 1;
        counts[30] = 1;
        ids[0] = 0;
        ids[1] = 11;
        ids[2] = 30;
        phone.set("GameScreen", "itemSlots", 3);
        phone.set("PlayerState", "hp", 20);
        phone.menu(3);
        phone.until("GameScreen", "state", 6, 10);

        phone.key(Phone.FIRE);
        // Drinking item 0 lifts HP from 20 to 50, and the list closes up so slot 0 holds item 11.
        assertEquals(50, phone.num("PlayerState", "hp"));
        assertEquals(0, counts[0]);
        assertEquals(11, ids[0]);
        phone.key(Phone.FIRE);
        // Equipping item 11 makes it the weapon, sets the sprite's image 2 to 40 and paints grey
        // at (173, 115); item 10 then has a count of 1 in the bag.
        assertEquals(11, phone.num("PlayerState", "weapon"));
        Object sprite = phone.get("PlayerState", "sprite");
        assertEquals(40, ((byte[]) sprite.getClass().getField("imageIndex").get(sprite))[2]);
        phone.frames(2);
        assertEquals(0xa0a0a0, phone.pixel(173, 115));
        assertEquals(1, counts[10]);
        assertEquals(0, counts[11]);

        int gold = phone.num("PlayerState", "score");
        phone.key(Phone.DOWN);
        assertEquals(30, ids[1]);
        phone.key(Phone.FIRE);
        assertEquals(0, counts[30]);
        // The box gives either one of item 0 or item 5, or gold.
        assertTrue(counts[0] + counts[5] == 1 || phone.num("PlayerState", "score") > gold);
        // itemSlots counts item 10 plus any item the box gave: 1 + 1 = 2 if it gave one.
        assertEquals(1, phone.num("GameScreen", "itemSlots") - (counts[0] + counts[5]));
    }

    @Test
    public void savingKeepsTheGameAndTheRecordsContinueIt() throws Exception {
        Phone phone = Phone.inTown();
        // Walking down 3 tiles puts the feet at y 256 + 3 × 16 = 304, where the save is made.
        phone.walk(Phone.DOWN, 3);
        phone.set("PlayerState", "level", 4);
        phone.set("PlayerState", "score", 123);
        phone.set("PlayerState", "weapon", 12);
        phone.set("RecordTable", "currentIndex", (byte) 2);
        ((byte[]) phone.get("GameScreen", "itemCounts"))[5] = 3;
        ((byte[]) phone.get("GameScreen", "itemIds"))[0] = 5;
        phone.set("GameScreen", "itemSlots", 1);
        phone.menu(4);
        phone.until("GameScreen", "state", 0, 10);
        assertEquals(94, phone.num("RichText", "textIndex"));
        phone.key(Phone.FIRE);
        assertEquals(41, phone.state());
        assertEquals("\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f!", ((String[]) phone.get("GameScreen", "messageLines"))[0]);

        // Walking away and zeroing the gold make a wrong load visible.
        phone.walk(Phone.UP, 3);
        phone.set("PlayerState", "score", 0);
        phone.menu(0);
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "state", 51, 40);
        phone.open(1, 0);
        // The record line ends with a suffix holding the saved level 4.
        assertTrue(((String) phone.get("GameScreen", "recordText")).endsWith("\u5206 4\u7ea7"));
        phone.key(Phone.FIRE);
        phone.until("GameScreen", "state", 41, 40);
        phone.frames(12);
        assertEquals(0, phone.num("GameScreen", "mapId"));
        // Loading puts the player back at the saved point (400, 304), not where they walked to.
        assertEquals(400, phone.x());
        assertEquals(304, phone.y());
        assertEquals(4, phone.num("PlayerState", "level"));
        assertEquals(123, phone.num("PlayerState", "score"));
        assertEquals(12, phone.num("PlayerState", "weapon"));
        assertEquals(2, phone.num("RecordTable", "currentIndex"));
        assertEquals(4, phone.num("GameScreen", "taskCount"));
        assertEquals(3, ((byte[]) phone.get("GameScreen", "itemCounts"))[5]);
        assertEquals(1, phone.num("GameScreen", "itemSlots"));
        // The learned spell comes back with the save, and no dialog is open after loading.
        assertEquals(1, phone.num("GameScreen", "learnedCount"));
        assertFalse(Boolean.TRUE.equals(phone.get("GameScreen", "menuOpen")));
    }
}
