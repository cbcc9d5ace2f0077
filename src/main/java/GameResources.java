/*
 * Holds the game's shared static resources and helpers: font metrics, two 256x336 off-screen
 * buffers, an image cache with a reference count per id, random and overlap helpers, text drawing
 * from the strip at image 22, and record-store saving and loading. Each save method deletes its
 * store, recreates it empty and appends records in a fixed order, so record ids start at 1. The
 * loaders read records back by those same ids, so changing the order of addRecord calls in one
 * place needs the matching change in the other. The save methods close their store when done, but
 * the loaders read through storage or nameStorage as they stand, so the store must be opened
 * first. The static initializer fills the path table and the map and level tables once, when the
 * class loads.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameResources {
	/**
	 * Handles for the three record stores. Each stays null until the matching open method
	 * succeeds, and a failed open leaves the previous value in place.
	 */
	public static RecordStore storage = null;
	public static RecordStore nameStorage = null;
	public static RecordStore phoneStorage = null;
	/**
	 * Read from records 1 and 2 of the name store by loadNameData and written back in that order
	 * by saveNameData; the loader resets both to 0 when that store has no records.
	 */
	public static long savedTime = 0;
	public static int savedLevel = 0;

	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Two font heights per line; a 16-pixel font gives 32.
	 */
	public static final int lineSpacing = defaultFont.getHeight() * 2;
	/**
	 * Rounds 134 down to a whole number of font heights: a 16-pixel font gives 134 / 16 = 8, times
	 * 16 = 128.
	 */
	public static final int slotWidth = 134 / defaultFont.getHeight()
			* defaultFont.getHeight();
	public static final Random random = new Random();

	/**
	 * Filled by createBuffers and null until it runs, so any drawing into bufferGraphics has to
	 * come after that call.
	 */
	public static final Image[] bufferImages = new Image[2];
	public static final Graphics[] bufferGraphics = new Graphics[2];
	public static final String[] imagePaths = new String[55];
	public static final Image[] images = new Image[55];
	/**
	 * Each count rises in retainImage and falls in releaseImage; the image in a slot is dropped
	 * only when its count reaches zero.
	 */
	public static final byte[] imageRefCounts = new byte[55];
	public static final Sprite mapSprite;

	public static int[][][] signPositions;
	public static String[] placeNames;
	public static final int[][][] levelConfigs;

	public final static void applyDefaultFont(Graphics g) {
		g.setFont(defaultFont);
	}

	/**
	 * Each buffer is a mutable 256x336 image whose Graphics is taken once here and reused, so the
	 * two arrays stay paired by index.
	 */
	public final static void createBuffers() {
		bufferImages[0] = Image.createImage(256, 336);
		bufferImages[1] = Image.createImage(256, 336);
		bufferGraphics[0] = bufferImages[0].getGraphics();
		bufferGraphics[1] = bufferImages[1].getGraphics();
	}

	/**
	 * Returns true only when this call loaded the image, so the reference count grows once per
	 * cache miss and not on later calls that find the slot filled.
	 */
	public static boolean ensureImage(byte imageId) {
		if (images[imageId] == null) {
			loadImage(imageId);
			return true;
		}
		return false;
	}

	/**
	 * Returns null if the id was never retained, was released to zero, or its file failed to load.
	 */
	public static Image getImage(byte imageId) {
		return images[imageId];
	}

	public static final void loadImage(byte imageId) {
		retainImage(imageId);
	}

	/**
	 * Loads the image on first use and counts one more holder either way. A failed createImage is
	 * caught and printed, but the count still rises and the slot stays null, so getImage keeps
	 * returning null for that id.
	 */
	public static final void retainImage(int imageId) {
		// slot 52 has no image file
		if (imageId == 52)
			return;
		try {
			if (images[imageId] == null)
				images[imageId] = Image.createImage(imagePaths[imageId]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		imageRefCounts[imageId]++;
	}

	/**
	 * Once the count drops to zero or below, the slot is cleared so the image can be collected,
	 * and System.gc asks for that to happen now; a later retainImage reloads it from its path.
	 */
	public static final void releaseImage(int imageId) {
		imageRefCounts[imageId]--;
		if (imageRefCounts[imageId] > 0)
			return;

		images[imageId] = null;
		System.gc();
	}

	private static int nextRandom() {
		return random.nextInt();
	}

	/**
	 * For min < max the result lies in [min, max): with min 3 and max 7, abs(next) % 4 + 3 gives 3
	 * to 6. The equal case returns early because max - min would be a zero divisor.
	 */
	public static final int randomInRange(int min, int max) {
		if (min == max)
			return min;

		int value = Math.abs(nextRandom());
		return value % (max - min) + min;
	}

	/**
	 * Treats both boxes as a center plus half sizes and reports overlap when the centers are no
	 * farther apart on each axis than the half sizes summed. Touching edges count: boxes
	 * (0,0,10,10) and (10,0,10,10) give dx = |5 - 15| = 10, which equals 5 + 5, so the result is
	 * true. Odd sizes lose half a pixel to integer division.
	 */
	public static final boolean rectsOverlap(int ax, int ay, int aw, int ah,
			int bx, int by, int bw, int bh) {
		int aw2 = aw / 2;
		int ah2 = ah / 2;
		int bw2 = bw / 2;
		int bh2 = bh / 2;
		int dx = Math.abs(ax + aw2 - bx - bw2);
		int dy = Math.abs(ay + ah2 - by - bh2);

		if (dx <= aw2 + bw2 && dy <= ah2 + bh2)
			return true;

		return false;
	}

	// Maps each character to its cell in the number strip image; -1 draws nothing
	private static byte[] parseGlyphCodes(String text) {
		byte[] codes = new byte[text.length()];

		for (int i = 0; i < codes.length; i++) {
			switch (text.charAt(i)) {
			case '1':
				codes[i] = 1;
				break;
			case '2':
				codes[i] = 2;
				break;
			case '3':
				codes[i] = 3;
				break;
			case '4':
				codes[i] = 4;
				break;
			case '5':
				codes[i] = 5;
				break;
			case '6':
				codes[i] = 6;
				break;
			case '7':
				codes[i] = 7;
				break;
			case '8':
				codes[i] = 8;
				break;
			case '9':
				codes[i] = 9;
				break;
			case '+':
				codes[i] = 10;
				break;
			case '-':
				codes[i] = 11;
				break;
			case '/':
				codes[i] = 12;
				break;
			case '*':
				codes[i] = 13;
				break;
			case 'h':
				codes[i] = 14;
				break;
			case 'p':
				codes[i] = 15;
				break;
			case 'm':
				codes[i] = 16;
				break;
			case ' ':
				codes[i] = -1;
				break;
			// '0' and every unlisted character fall here and draw the strip's first cell.
			default:
				codes[i] = 0;
			}
		}

		return codes;
	}

	/**
	 * Draws left to right, clipping each glyph to its cell and shifting the strip image left so
	 * the wanted cell lands at x. Codes 0 to 13 sit in 7-pixel cells at code * 7, codes 14 and 15
	 * sit in 8-pixel cells from offset 100, and code 16 sits at 118. For "h5", 'h' is drawn with
	 * the strip at x - 100 and x advances 8, then '5' is drawn with the strip at x - 35.
	 * images[22] has to be retained before this runs, and the clip is left on the last cell.
	 */
	public static final void drawGlyphs(Graphics g, String text, int x, int y) {
		byte[] codes = parseGlyphCodes(text);

		for (int i = 0; i < codes.length; i++) {
			if (codes[i] >= 0) {
				if (codes[i] == 16) {
					g.setClip(x, y, 8, 8);
					g.drawImage(images[22], x - 118, y, 0);
				} else if (codes[i] > 13) {
					g.setClip(x, y, 8, 8);
					g.drawImage(images[22], x - 100 - (codes[i] - 14) * 8, y,
							0);
				} else {
					g.setClip(x, y, 7, 8);
					g.drawImage(images[22], x - codes[i] * 7, y, 0);
				}
			}
			// Wide glyphs advance 8; all others, spaces included, advance 7, matching the cell
			// widths used above.
			if (codes[i] > 13)
				x += 8;
			else
				x += 7;
		}
	}

	/**
	 * Right-aligns text in a field of slots cells, each 7 pixels wide. With text "42" and slots 5,
	 * three pad cells come first and the digits start at x + 21. When padWithSpaces is true the
	 * pad cells show strip cell 0; otherwise they stay blank. Text longer than slots gets no
	 * padding. Every code here uses a 7-pixel cell at code * 7, unlike the wider cells drawGlyphs
	 * uses above 13.
	 */
	public static final void drawPaddedGlyphs(Graphics g, String text, int x,
			int y, int slots, boolean padWithSpaces) {
		byte[] codes = parseGlyphCodes(text);

		for (int i = 0; i < slots - codes.length; i++) {
			if (padWithSpaces) {
				g.setClip(x, y, 7, 8);
				g.drawImage(images[22], x, y, 0);
			}
			x += 7;
		}

		for (int i = 0; i < codes.length; i++) {
			if (codes[i] >= 0) {
				g.setClip(x, y, 7, 8);
				g.drawImage(images[22], x - codes[i] * 7, y, 0);
			}
			x += 7;
		}
	}

	/**
	 * Sets clip and color as side effects; both stay in force for whatever the caller draws next.
	 */
	public static final void drawBox(Graphics g, int x, int y, int w, int h,
			int color, boolean filled) {
		g.setClip(x, y, w, h);
		g.setColor(color);

		if (filled)
			g.fillRect(x, y, w, h);
		else
			g.drawRect(x, y, w, h);
	}

	/**
	 * With current 30, max 120, multiplier 50 and divisor 10, the steps run 30*50*10 = 15000, /
	 * 120 = 125, / 10 = 12, the same as 30*50/120 truncated. A max of 0 returns 0 instead of
	 * dividing by zero.
	 */
	public static final int scaleValue(int current, int max, int multiplier,
			int divisor) {
		if (max == 0)
			return 0;
		return (current * multiplier * divisor / max) / divisor;
	}

	/**
	 * Opens with create set, so a missing store is made empty. A failure is only printed and
	 * leaves storage as it was.
	 */
	public static void openMainStore() {
		try {
			storage = RecordStore.openRecordStore("AGEQAST2",
					true);

			return;
		} catch (Exception e) {
			System.out.println("openRMS: " + e);
			return;
		}
	}

	public static void openNameStore() {
		try {
			nameStorage = RecordStore.openRecordStore("AGEQAST1",
					true);
		} catch (Exception e) {
			System.out.println("openRMSname: " + e);
		}
	}

	private static void openSmsStore() {
		try {
			phoneStorage = RecordStore.openRecordStore("AGEQAST2SMS",
					true);
		} catch (Exception e) {
			System.out.println("openRMSsms: " + e);
		}
	}

	/**
	 * A null or already closed storage lands in the catch, which only prints.
	 */
	public static void closeMainStore() {
		try {
			storage.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("closeRMS: " + ex);
			return;
		}
	}

	public static void closeNameStore() {
		try {
			nameStorage.closeRecordStore();
			return;
		} catch (Exception ex) {
			System.out.println("closeRMSname: " + ex);
			return;
		}
	}

	private static void closeSmsStore() {
		try {
			phoneStorage.closeRecordStore();
			return;
		} catch (Exception ex) {
			System.out.println("closeRMSsms: " + ex);
			return;
		}
	}

	/**
	 * listRecordStores returns null when this suite owns no stores, so the delete is skipped then;
	 * deleting a store that does not exist throws and is printed.
	 */
	public static void deleteMainStore() {
		if (RecordStore.listRecordStores() != null)
			try {
				RecordStore.deleteRecordStore("AGEQAST2");
				return;
			} catch (Exception ex) {
				System.out.println("deleteRMS: " + ex);
				return;
			}
	}

	private static void deleteNameStore() {
		if (RecordStore.listRecordStores() != null)
			try {
				RecordStore.deleteRecordStore("AGEQAST1");
				return;
			} catch (Exception ex) {
				System.out.println("deleteRMSname: " + ex);
				return;
			}
	}

	private static void deleteSmsStore() {
		if (RecordStore.listRecordStores() != null)
			try {
				RecordStore.deleteRecordStore("AGEQAST2SMS");
				return;
			} catch (Exception ex) {
				System.out.println("deleteRMSsms: " + ex);
				return;
			}
	}

	/**
	 * Rebuilds the main store from scratch: deleting and reopening makes the new records take ids
	 * 1, 2, 3 and on in call order, which is the layout loadMainData reads. Numbers are stored as
	 * decimal text and arrays as raw bytes. If any write throws, the rest are skipped and the
	 * store keeps only the records written so far; it is closed in either case.
	 */
	public static void saveMainData() {
		byte[] data = null;
		deleteMainStore();
		openMainStore();

		try {
			data = new String("" + PlayerState.level).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.experience).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + GameScreen.itemSlots).getBytes();
			storage.addRecord(data, 0, data.length);

			storage.addRecord(GameScreen.itemCounts, 0,
					GameScreen.itemCounts.length);
			storage.addRecord(GameScreen.itemIds, 0, GameScreen.itemIds.length);

			data = new String("" + GameScreen.mapId).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + TileMap.viewTileX).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + TileMap.viewTileY).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + TileMap.scrollX).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + TileMap.scrollY).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.posX).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.posY).getBytes();
			storage.addRecord(data, 0, data.length);

			storage.addRecord(GameScreen.spellLearned, 0,
					GameScreen.spellLearned.length);

			data = new String("" + GameScreen.learnedCount).getBytes();
			storage.addRecord(data, 0, data.length);

			storage.addRecord(GameScreen.inventory, 0,
					GameScreen.inventory.length);

			data = new String("" + RecordTable.currentIndex).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.score).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + GameScreen.chapter).getBytes();
			storage.addRecord(data, 0, data.length);

			storage.addRecord(GameScreen.chapterDone, 0,
					GameScreen.chapterDone.length);

			data = new String("" + PlayerState.hp).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.mp).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.weapon).getBytes();
			storage.addRecord(data, 0, data.length);

			data = new String("" + PlayerState.armor).getBytes();
			storage.addRecord(data, 0, data.length);

			// Each quest flag array becomes its own record from id 24 on; loadMainData reads back
			// exactly 19 of them, ids 24 to 42.
			for (int i = 0; i < GameScreen.questFlags.length; i++) {
				storage.addRecord(GameScreen.questFlags[i], 0,
						GameScreen.questFlags[i].length);
			}
		} catch (Exception ex) {
			System.out.println("writeRMS is err");
		}

		closeMainStore();
	}

	/**
	 * Stores five settings as decimal text in records 1 to 5. The two booleans are written as 1 or
	 * 0 so that loadNameData can read them back as numbers greater than zero.
	 */
	public static void saveNameData() {
		byte[] data = null;
		deleteNameStore();
		openNameStore();

		try {
			data = new String("" + savedTime).getBytes();
			nameStorage.addRecord(data, 0, data.length);

			data = new String("" + savedLevel).getBytes();
			nameStorage.addRecord(data, 0, data.length);

			data = new String("" + (GameScreen.soundOn ? 1 : 0)).getBytes();
			nameStorage.addRecord(data, 0, data.length);

			data = new String("" + (GameScreen.optionTwo ? 1 : 0)).getBytes();
			nameStorage.addRecord(data, 0, data.length);

			data = new String("" + GameScreen.purchaseCount).getBytes();
			nameStorage.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			System.out.println("writeRMSname: " + ex);
		}

		closeNameStore();
	}

	/**
	 * Writes the score, the item slot count and the two item arrays as records 1 to 4 of their own
	 * store. Any write error is swallowed without output, and the store is closed regardless.
	 */
	public static void saveSmsData() {
		byte[] data = (byte[]) null;
		deleteSmsStore();
		openSmsStore();

		try {
			data = new String("" + PlayerState.score).getBytes();
			phoneStorage.addRecord(data, 0, data.length);

			data = new String("" + GameScreen.itemSlots).getBytes();
			phoneStorage.addRecord(data, 0, data.length);

			phoneStorage.addRecord(GameScreen.itemCounts, 0,
					GameScreen.itemCounts.length);
			phoneStorage.addRecord(GameScreen.itemIds, 0,
					GameScreen.itemIds.length);
		} catch (Exception ex) {
		}

		closeSmsStore();
	}

	/**
	 * Reads through storage, which must already be open, since saveMainData and checkMainStore
	 * both leave it closed. Every record is read into locals before any game state changes, so a
	 * missing record or a bad number abandons the load with the game untouched. An empty store
	 * does nothing.
	 */
	public final static void loadMainData() {
		int ri = 0;
		// Each numeric record must fit in these 7 bytes as text, for example "1234567" or
		// "-123456"; a longer record makes getRecord throw and the whole load is abandoned.
		byte[] data = new byte[7];

		try {
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}

			if (storage.getNumRecords() > 0) {
				ri = storage.getRecord(1, data, 0);
				int savedLevel = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(2, data, 0);
				int savedExp = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(3, data, 0);
				int savedItemSlots = Integer.parseInt(new String(data, 0, ri));
				byte[] savedItemCounts = null;
				byte[] savedItemIds = null;
				savedItemCounts = storage.getRecord(4);
				savedItemIds = storage.getRecord(5);
				ri = storage.getRecord(6, data, 0);
				int savedMapId = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(7, data, 0);
				int savedTileX = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(8, data, 0);
				int savedTileY = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(9, data, 0);
				int savedScrollX = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(10, data, 0);
				int savedScrollY = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(11, data, 0);
				int savedPosX = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(12, data, 0);
				int savedPosY = Integer.parseInt(new String(data, 0, ri));
				byte[] savedSpells = null;
				savedSpells = storage.getRecord(13);
				ri = storage.getRecord(14, data, 0);
				int savedSpellCount = Integer
						.parseInt(new String(data, 0, ri));
				byte[] savedInventory = null;
				savedInventory = storage.getRecord(15);
				ri = storage.getRecord(16, data, 0);
				// The byte cast keeps only the low 8 bits, so values outside -128 to 127 wrap.
				byte savedRecordIndex = (byte) Integer
						.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(17, data, 0);
				int savedScore = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(18, data, 0);
				int savedChapter = Integer.parseInt(new String(data, 0, ri));
				byte[] savedChapterDone = null;
				savedChapterDone = storage.getRecord(19);
				ri = storage.getRecord(20, data, 0);
				int savedHp = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(21, data, 0);
				int savedMp = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(22, data, 0);
				int savedWeapon = Integer.parseInt(new String(data, 0, ri));
				ri = storage.getRecord(23, data, 0);
				int savedArmor = Integer.parseInt(new String(data, 0, ri));
				byte[][] savedQuestFlags = new byte[19][];

				for (int i = 0; i < 19; i++) {
					savedQuestFlags[i] = storage.getRecord(24 + i);
				}

				// Map id 0 starts a fresh game. Any other id resets the player and reloads that
				// map's tile file, so map 3 reads "/3_bca.dat".
				GameScreen.mapId = savedMapId;
				if (savedMapId == 0)
					GameScreen.newGame();
				else {
					PlayerState.resetState();

					GameScreen.tileMap = new TileMap("/" + GameScreen.mapId
							+ "_bca" + ".dat");

					GameScreen.loadGame();
					GameScreen.loadBattleAssets();
				}

				// Saved values are applied only after the map is set up, because newGame or
				// resetState would otherwise overwrite them.
				PlayerState.level = savedLevel;
				PlayerState.experience = savedExp;
				PlayerState.posX = savedPosX;
				PlayerState.posY = savedPosY;
				PlayerState.score = savedScore;
				PlayerState.hp = savedHp;
				PlayerState.mp = savedMp;
				PlayerState.weapon = savedWeapon;
				PlayerState.armor = savedArmor;
				PlayerState.updateStats();
				GameScreen.learnSpellsUpTo(savedLevel);
				RecordTable.currentIndex = savedRecordIndex;
				// taskCount is derived from RecordTable.getTargetNpc(), so currentIndex has to be
				// restored first.
				GameScreen.taskCount = RecordTable.getTargetNpc();
				GameScreen.itemCounts = null;
				GameScreen.itemCounts = savedItemCounts;
				GameScreen.itemIds = null;
				GameScreen.itemIds = savedItemIds;
				GameScreen.itemSlots = savedItemSlots;
				GameScreen.inventory = null;
				GameScreen.inventory = savedInventory;
				GameScreen.chapter = savedChapter;
				GameScreen.chapterDone = null;
				GameScreen.chapterDone = savedChapterDone;
				GameScreen.questFlags = (byte[][]) null;
				GameScreen.questFlags = savedQuestFlags;
				// The view tile goes through setupMap before the raw scroll offsets are
				// written, so the saved scroll values are what remain in effect.
				GameScreen.setupMap(savedTileX, savedTileY);
				TileMap.scrollX = savedScrollX;
				TileMap.scrollY = savedScrollY;

				data = null;
				System.gc();
			}
		} catch (Exception ex) {
			System.out.println("readRMS: " + ex);
		}
	}

	/**
	 * Reads settings through nameStorage, which must already be open. With records present it sets
	 * the fields and returns; with none it resets savedTime and savedLevel to 0. Any exception,
	 * including a null nameStorage, returns at once, so fields parsed before the failure keep
	 * their new values and the reset is skipped.
	 */
	public final static void loadNameData() {
		int ri = 0;
		// The 15-byte buffer has to hold savedTime as decimal text; a longer value makes the
		// read throw.
		byte[] data = new byte[15];

		try {
			for (int i = 0; i < data.length; i++) {
				data[i] = 0;
			}

			if (nameStorage.getNumRecords() > 0) {
				ri = nameStorage.getRecord(1, data, 0);
				savedTime = Long.parseLong(new String(data, 0, ri));
				ri = nameStorage.getRecord(2, data, 0);
				savedLevel = Integer.parseInt(new String(data, 0, ri));
				ri = nameStorage.getRecord(3, data, 0);
				GameScreen.soundOn = Integer.parseInt(new String(data, 0, ri)) > 0;
				ri = nameStorage.getRecord(4, data, 0);
				GameScreen.optionTwo = Integer.parseInt(new String(data, 0, ri)) > 0;
				ri = nameStorage.getRecord(5, data, 0);
				GameScreen.purchaseCount = Integer.parseInt(new String(data, 0,
						ri));

				data = null;
				return;
			}
		} catch (Exception e) {
			return;
		}

		savedTime = 0L;
		savedLevel = 0;
	}

	/**
	 * Opens without create, so a missing store throws and gives false, while an existing one is
	 * closed again at once. On success storage is left referring to a closed store, so
	 * openMainStore has to run before loadMainData.
	 */
	public static boolean checkMainStore() {
		try {
			storage = RecordStore.openRecordStore("AGEQAST2",
					false);

			closeMainStore();
			return true;
		} catch (Exception ex) {
			System.out.println("checkRMS: " + ex);
			return false;
		}
	}

	static {
		// Paths are set by id, not in order. Id 52 gets no path, matching the early return for it
		// in retainImage, and id 22 is the strip the glyph drawing helpers use.
		imagePaths[0] = "/0.png";
		imagePaths[1] = "/1.png";
		imagePaths[2] = "/2.png";
		imagePaths[3] = "/30.png";
		imagePaths[11] = "/ARM_0.png";
		imagePaths[5] = "/T1.png";
		imagePaths[6] = "/T2.png";
		imagePaths[7] = "/T3.png";
		imagePaths[8] = "/T4.png";
		imagePaths[9] = "/m1.png";
		imagePaths[4] = "/40.png";
		imagePaths[10] = "/10.png";
		imagePaths[12] = "/ARM_1.png";
		imagePaths[13] = "/ARM_2.png";
		imagePaths[14] = "/ARM_3.png";
		imagePaths[15] = "/ARM_4.png";
		imagePaths[16] = "/ARM_5.png";
		imagePaths[17] = "/ARM_6.png";
		imagePaths[18] = "/ARM_7.png";
		imagePaths[19] = "/ARM_8.png";
		imagePaths[20] = "/ARM_9.png";
		imagePaths[40] = "/w1.png";
		imagePaths[41] = "/w2.png";
		imagePaths[42] = "/w3.png";
		imagePaths[43] = "/w4.png";
		imagePaths[44] = "/w5.png";
		imagePaths[45] = "/w6.png";
		imagePaths[46] = "/w7.png";
		imagePaths[47] = "/w8.png";
		imagePaths[48] = "/w9.png";
		imagePaths[21] = "/21.png";
		imagePaths[22] = "/number.png";
		imagePaths[23] = "/a1.png";
		imagePaths[24] = "/a2.png";
		imagePaths[25] = "/25.png";
		imagePaths[26] = "/26.png";
		imagePaths[27] = "/mydata.png";
		imagePaths[28] = "/back.png";
		imagePaths[29] = "/timer.png";
		imagePaths[30] = "/H_1.png";
		imagePaths[31] = "/H_2.png";
		imagePaths[32] = "/H_3.png";
		imagePaths[33] = "/H_4.png";
		imagePaths[34] = "/tip.png";
		imagePaths[35] = "/m2.png";
		imagePaths[36] = "/m3.png";
		imagePaths[37] = "/m4.png";
		imagePaths[38] = "/m5.png";
		imagePaths[39] = "/shadow.png";
		imagePaths[49] = "/logo.png";
		imagePaths[50] = "/main.png";
		imagePaths[51] = "/menu.png";
		imagePaths[53] = "/53.png";
		imagePaths[54] = "/54.png";
		mapSprite = new Sprite("/2.dat");
		mapSprite.forceAnim(0, true);

		// Four groups of triples. Across all groups the third values run from 0 to 12, each used
		// once, one per entry of the 13 names in placeNames.
		signPositions = (new int[][][] {
				{ { 0xa0, 0x100, 0x2 }, { 0x280, 0xa0, 0x3 },
						{ 0x340, 0xa0, 0x4 } },
				{ { 0xb0, 0xf0, 0xc }, { 0x2c0, 0xf0, 0xb } },
				{ { 0x80, 0x110, 0x7 }, { 0x1d0, 0x120, 0x8 },
						{ 0x90, 0x250, 0x9 }, { 0xc0, 0x440, 0xa } },
				{ { 0xc0, 0xc0, 0x0 }, { 0x1e0, 0xc0, 0x1 },
						{ 0x20, 0x290, 0x6 }, { 0x1b0, 0x3c0, 0x5 } } });

		placeNames = (new String[] { "木桥", "木桥东", "野狗岗", "桃林", "桃林北", "土坡",
				"桃花坡", "桃花潭", "瀑布西", "粉桃林", "丛林", "白桃林", "野狼山" });

		// Each row holds 8 values followed by as many pairs as its first value gives: rows
		// starting with 3 have 14 entries, rows starting with 4 have 16, and rows starting with 2
		// have 12.
		levelConfigs = (new int[][][] {
				{
						{ 0x3, 0x1, 0, 0x50, 0x130, 0x1a,
								0x26, 0x2, 0x19, 0, 0x1a,
								0, 0x1b, 0 },
						{ 0x3, 0x1, 0, 0x50, 0x130, 0x2c,
								0x26, 0x2, 0x29, 0, 0x2a,
								0, 0x2b, 0 },
						{ 0x3, 0x1, 0, 0x50, 0x130, 0x2, 0x26,
								0x2, 0xa, 0, 0xb, 0, 0xc, 0 },
						{ 0x3, 0x2, 0x1, 0x50, 0x20, 0x18,
								0, 0x3, 0x19, 0x3f, 0x1a,
								0x3f, 0x1b, 0x3f },
						{ 0x4, 0x2, 0x1, 0x50, 0x20, 0x34,
								0, 0x3, 0x2e, 0x3f, 0x2f,
								0x3f, 0x30, 0x3f, 0x31, 0x3f },
						{ 0x4, 0x3, 0x3, 0x10, 0x50, 0,
								0x10, 0x1, 0x35, 0xc, 0x35,
								0xd, 0x35, 0xe, 0x35, 0xf },
						{ 0x3, 0x3, 0x3, 0x10, 0x50, 0,
								0x1d, 0x1, 0x35, 0x1a, 0x35,
								0x1b, 0x35, 0x1c },
						{ 0x4, 0x3, 0x3, 0x10, 0x50, 0,
								0x32, 0x1, 0x35, 0x32, 0x35,
								0x33, 0x35, 0x34, 0x35, 0x35 },
						{ 0x3, 0x4, 0x2, 0xd0, 0x50, 0x20,
								0x12, 0, 0, 0xe, 0, 0xf,
								0, 0x10 },
						{ 0x3, 0x4, 0x2, 0xd0, 0x50, 0x20,
								0x1e, 0, 0, 0x1a, 0, 0x1b,
								0, 0x1c } },
				{
						{ 0x3, 0, 0x1, 0x50, 0x20, 0x7, 0, 0x3, 0x7, 0x26, 0x8, 0x26, 0x9, 0x26 },
						{ 0x3, 0, 0x1, 0x50, 0x20, 0x15, 0, 0x3, 0x1d, 0x26,
								0x1e, 0x26, 0x1f, 0x26 },
						{ 0x3, 0, 0x1, 0x50, 0x20, 0x26, 0, 0x3, 0x2f, 0x26,
								0x30, 0x26, 0x31, 0x26 } },
				{
						{ 0x3, 0, 0, 0x50, 0x130, 0x15,
								0x3f, 0x2, 0x1c, 0, 0x1d,
								0, 0x1e, 0 },
						{ 0x3, 0, 0, 0x50, 0x130, 0x2a,
								0x3f, 0x2, 0x38, 0, 0x39,
								0, 0x3a, 0 } },
				{
						{ 0x3, 0, 0x2, 0xd0, 0x50, 0x35,
								0x8, 0, 0, 0x14, 0, 0x15,
								0, 0x16 },
						{ 0x3, 0, 0x2, 0xd0, 0x50, 0x35,
								0x16, 0, 0, 0x20, 0, 0x21,
								0, 0x22 },
						{ 0x3, 0, 0x2, 0xd0, 0x50, 0x35,
								0x2e, 0, 0, 0x36, 0, 0x37,
								0, 0x38 } },
				{
						{ 0x3, 0, 0x3, 0x10, 0x50, 0,
								0xa, 0x1, 0x20, 0x15, 0x20,
								0x16, 0x20, 0x17 },
						{ 0x3, 0, 0x3, 0x10, 0x50, 0,
								0x15, 0x1, 0x20, 0x22, 0x20,
								0x23, 0x20, 0x24 } },
				{ { 0x2, 0x4, 0x1, 0x30, 0x40, 0, 0, 0x1,
						0x1f, 0x12, 0x1f, 0x13 } },
				{ { 0x2, 0x4, 0x1, 0x30, 0x40, 0x11, 0x1, 0, 0x11, 0x2,
						0x11, 0x3 } },
				{ { 0x2, 0x1, 0x1, 0x40, 0x50, 0xe, 0x6, 0x1, 0x13, 0x21,
						0x13, 0x22 } },
				{ { 0x2, 0x1, 0x1, 0x20, 0x40, 0x22, 0, 0x1, 0x12, 0x23,
						0x12, 0x24 } },
				{ { 0x2, 0x1, 0x1, 0x30, 0x40, 0x32, 0, 0x1, 0x11, 0x1,
						0x11, 0x2 } },
				{ { 0x2, 0x4, 0x1, 0x30, 0x40, 0xc,
						0x27, 0x1, 0x1f, 0x12, 0x1f, 0x13 } },
				{ { 0x2, 0x4, 0x1, 0x20, 0x40, 0, 0x20, 0x1, 0x1f,
						0x12, 0x1f, 0x13 } },
				{ { 0x2, 0x3, 0, 0x30, 0x100, 0xb, 0xd, 0x1, 0x11,
						0x2, 0x11, 0x3 } },
				{ { 0x2, 0x3, 0x1, 0xd0, 0x40, 0x11, 0, 0x1, 0x12,
						0x23, 0x12, 0x24 } },
				{ { 0x2, 0x3, 0x1, 0xd0, 0x40, 0x11,
						0, 0x1, 0x12, 0x23, 0x12, 0x24 } },
				{ { 0x2, 0x3, 0, 0x40, 0xf0, 0xd, 0x36, 0x1, 0x12,
						0x23, 0x12, 0x24 } },
				{ { 0x2, 0x3, 0, 0x30, 0xf0, 0x2, 0x4b, 0x1,
						0x1f, 0x12, 0x1f, 0x13 } },
				{ { 0x2, 0x2, 0x1, 0x30, 0x20, 0, 0, 0x1, 0x11,
						0x1, 0x11, 0x2 } },
				{ { 0x2, 0x1, 0x1, 0x30, 0x20, 0x2, 0, 0x1, 0x25, 0x10,
						0x25, 0x11 } },
				{ { 0x2, 0x4, 0, 0x60, 0x120, 0x8, 0x4c, 0x1, 0x25,
						0x10, 0x25, 0x11 } },
				{ { 0x2, 0x2, 0, 0x20, 0x110, 0, 0x26, 0x1, 0x25, 0x10,
						0x25, 0x11 } },
				{ { 0x2, 0x3, 0, 0xd0, 0x110, 0x11, 0x4d, 0x1, 0x25,
						0x10, 0x25, 0x11 } },
				{ { 0x2, 0x2, 0, 0xc0, 0x100, 0x31, 0x22, 0x1, 0x25,
						0x10, 0x25, 0x11 } },
				{ { 0x2, 0x3, 0x1, 0x30, 0x20, 0x16, 0x22, 0x1, 0x25,
						0x10, 0x25, 0x11 } } });
	}
}
