/*
 * Drives the game through the Phone harness to check travel between maps: walking onto exits,
 * arriving at numbered maps, where the player lands, and what the game's fields hold afterward.
 * Each test starts in town with Phone.inTown and reads or writes game fields by class and field
 * name. The maze test also checks that an opened chest's tile and a quest flag survive leaving and
 * re-entering the maze.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/** Travel between the town and the fields, signs, and a maze with its chests. */
public class WorldTest
{
    @Test
    public void exitsLeadBetweenMapsAndSignsTellThePlace() throws Exception {
        Phone phone = Phone.inTown();
        phone.set("GameScreen", "encounterCountdown", 1000000);
        // Kept from before the first exit so the next step can check that leaving town closed the
        // town's player.
        Player townMusic = (Player) phone.get("MusicPlayer", "player");
        phone.walk(Phone.UP, 20);
        assertEquals(53, phone.state());
        phone.arrive(1);
        assertEquals(Player.CLOSED, townMusic.getState());
        assertEquals(58, phone.num("TileMap", "mapWidthTiles"));
        assertEquals(496, phone.x());
        assertEquals(608, phone.y());

        // The position reached here is where FIRE shows the sign text checked two lines below;
        // changing these step counts moves the player off it.
        phone.walk(Phone.UP, 27);
        assertEquals(8, phone.walk(Phone.RIGHT, 10));
        phone.key(Phone.FIRE);
        assertEquals("\u6843\u6797", ((String[]) phone.get("GameScreen", "messageLines"))[0]);

        phone.walk(Phone.LEFT, 8);
        phone.walk(Phone.DOWN, 30);
        phone.arrive(0);
        assertEquals(416, phone.x());
        assertEquals(32, phone.y());
    }

    @Test
    public void aMazeOpensWithItsTaskAndItsChestsGiveOnceAndStayOpen() throws Exception {
        Phone phone = Phone.inTown();
        phone.set("GameScreen", "encounterCountdown", 1000000);
        ((byte[]) phone.get("GameScreen", "inventory"))[0] = 1;
        phone.walk(Phone.DOWN, 1);
        phone.walk(Phone.LEFT, 30);
        phone.arrive(4);
        phone.walk(Phone.UP, 20);
        phone.walk(Phone.LEFT, 40);
        phone.arrive(5);
        assertEquals(2, phone.num("GameScreen", "zoneMode"));
        assertEquals(448, phone.x());
        assertEquals(304, phone.y());

        phone.walk(Phone.UP, 16);
        assertEquals(1, phone.walk(Phone.RIGHT, 5));
        phone.key(Phone.FIRE);
        assertEquals(15, phone.num("PlayerState", "score"));
        assertEquals(33, chestTile(phone, 30, 2));
        // A second FIRE on the same chest must leave the score at 15, so the chest gives only
        // once.
        phone.key(Phone.FIRE);
        assertEquals(15, phone.num("PlayerState", "score"));

        phone.walk(Phone.DOWN, 25);
        phone.walk(Phone.LEFT, 20);
        phone.key(Phone.FIRE);
        assertEquals("\u7bb1\u5b50\u662f\u7a7a\u7684!", ((String[]) phone.get("GameScreen", "messageLines"))[0]);
        phone.walk(Phone.DOWN, 9);
        phone.walk(Phone.RIGHT, 20);
        phone.key(Phone.FIRE);
        assertEquals(1, ((byte[]) phone.get("GameScreen", "itemCounts"))[7]);

        phone.menu(4);
        phone.frames(2);
        assertEquals(43, phone.state());
        assertEquals("\u8ff7\u5bab\u4e2d\u4e0d\u80fd\u4fdd\u5b58!", ((String[]) phone.get("GameScreen", "messageLines"))[0]);
        phone.key(Phone.RIGHT_SOFT);
        phone.until("GameScreen", "state", 41, 40);

        phone.walk(Phone.UP, 18);
        phone.walk(Phone.RIGHT, 10);
        phone.arrive(4);
        assertEquals(48, phone.x());
        assertEquals(64, phone.y());
        phone.walk(Phone.UP, 1);
        phone.arrive(5);
        // Re-entering the maze must still show tile 33 at column 30, row 2, so the chest stays
        // open across map changes.
        assertEquals(33, chestTile(phone, 30, 2));
        assertEquals(1, ((byte[][]) phone.get("GameScreen", "questFlags"))[0][1]);
    }

    private static int chestTile(Phone phone, int col, int row) throws Exception {
        // Reads layer 0 with the row index before the column index, so callers pass (col, row) and
        // it swaps them.
        return ((byte[][][]) phone.get("TileMap", "tiles"))[0][row][col];
    }
}
