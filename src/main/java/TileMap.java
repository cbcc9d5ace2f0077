/*
 * Holds one tile map in static fields, reads it from a binary resource, and keeps two off-screen
 * images that hold the visible block of tiles. setViewport paints a whole block into the first
 * image. The scroll methods then move scrollX or scrollY and, on crossing a tile boundary, copy
 * the current image into the other one shifted by 16 pixels and paint only the new row or column.
 * drawScene shows the current image offset by the sub-tile remainder, then draws sprites.
 * isPassable, spriteAt and checkSlotHit turn points into tiles, so the map must be read first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-map renderer and collision lookup. All state is static, so one map is live at a time, and
 * every tile is 16x16 pixels. The layer array is indexed as tiles[layer][row][col]. A stored 0
 * means an empty cell, and other values are 1-based indexes into the tile sheet.
 */
public final class TileMap {
	/**
	 * Index into GameResources.images of the tile sheet; readMap loads that image and drawCell
	 * draws every tile from it.
	 */
	public static byte tileSheet = 0;
	public static byte sheetVariant = 0;
	/**
	 * Map size in pixels, the tile counts times 16. The scroll methods clamp scrollX first to 0
	 * and then to at most mapPixelWidth - 240, and scrollY to 0 and then to at most mapPixelHeight
	 * - 320.
	 */
	public static int mapPixelWidth = 0;
	public static int mapPixelHeight = 0;

	/**
	 * Each layer is mapHeightTiles rows of mapWidthTiles bytes. Layer 0 is always present and is
	 * the only layer isPassable and the slots touch; layer 1 exists only when hasSecondLayer is
	 * set.
	 */
	public static byte tiles[][][];

	/**
	 * Number of tile columns in the sheet image, its width divided by 16; a 0-based tile index is
	 * split by it into a sheet row and column.
	 */
	public static int tilesPerRow = 0;
	public static int mapWidthTiles = 0;
	public static int mapHeightTiles = 0;
	/**
	 * Set when the header's layer byte is positive. Every layer-1 draw is guarded by it, because
	 * tiles holds only one layer otherwise.
	 */
	public static boolean hasSecondLayer = false;
	/**
	 * The inclusive range of base-layer tile values that isPassable treats as walkable. Values are
	 * signed bytes, so stored values above 127 read back as negative.
	 */
	public static byte passMinId = 0;
	public static byte passMaxId = 0;

	/**
	 * Selects which of the two buffers holds the current view: true means buffer 0. setViewport
	 * sets it, and each swapBuffers call flips it after copying into the other buffer.
	 */
	public static boolean bufferFlip = false;

	/**
	 * First map tile column and row held at the buffer's top-left, and the block size in tiles.
	 * The scroll methods move these one tile at a time as the buffer is shifted.
	 */
	public static int viewTileX = 0;
	public static int viewTileY = 0;
	public static int viewWidthTiles = 0;
	public static int viewHeightTiles = 0;
	/**
	 * Map pixel position of the screen's top-left corner. drawScene shifts the buffer left and up
	 * by scrollX - viewTileX * 16 and scrollY - viewTileY * 16.
	 */
	public static int scrollX = 0;
	public static int scrollY = 0;

	/**
	 * Set by drawSprites when it draws at least one sprite; spriteAt returns -1 without searching
	 * while it is false.
	 */
	public static boolean spritesVisible = false;
	/**
	 * Only the first spriteCount rows of spriteData are read. Each row has 10 ints: the map pixel
	 * position is in columns 0 and 1, and column 9 must be positive for the row to be drawn or
	 * hit.
	 */
	public static int spriteCount = 0;
	public static int spriteData[][];

	// Collectible slots of the current layout: tile column, tile row, value returned on pickup, collected state.
	public static int[] slotCol;
	public static int[] slotRow;
	public static int[] slotValue;
	/**
	 * All four arrays share one length and one index. A state of 0 means not yet collected, and
	 * checkSlotHit sets it to 1.
	 */
	public static int[] slotState;



	// Re-stages the full off-screen viewport at the requested scroll position.
	public static int setViewport(int tx, int ty, int vw, int vh) {
		// The return value is 0 if the requested position fits, 1 if the column was pulled back
		// and 2 if the row was (the row result wins).
		int clamp = 0;
		// Marks buffer 0 as current, matching the full repaint into bufferGraphics[0] below, so
		// backImage and backBuffer return that buffer afterwards.
		bufferFlip = true;

		viewTileX = tx;
		viewTileY = ty;

		// Pulls the start column back when the block would reach the last column. Example: with 40
		// columns, tx 30 and vw 15 give 30 + 15 = 45 >= 40, so viewTileX becomes 40 - 15 - 1 = 24.
		// The width set here is replaced by vw further down.
		if (viewTileX + vw >= tiles[0][0].length) {
			viewTileX = tiles[0][0].length - 15 - 1;
			viewWidthTiles = tiles[0][0].length - viewTileX;
			clamp = 1;
		}
		// Same for rows, with a fixed 20. Example: with 50 rows, ty 40 and vh 21 give 61 >= 50, so
		// viewTileY becomes 50 - 20 - 1 = 29.
		if (viewTileY + vh >= tiles[0].length) {
			viewTileY = tiles[0].length - 20 - 1;
			viewHeightTiles = tiles[0].length - viewTileY;
			clamp = 2;
		}

		// The scroll is aligned to the tile boundary of the chosen start, so viewOffsetX and
		// viewOffsetY are both 0 right after this call.
		scrollX = viewTileX * 16;
		scrollY = viewTileY * 16;

		// The stored block size comes from the arguments whether or not a clamp ran above.
		viewWidthTiles = vw;
		viewHeightTiles = vh;
		// Layer 1 is painted after layer 0 over the same area, so its non-empty cells cover the
		// base tiles, while cells stored as 0 leave the base visible.
		drawLayer(GameResources.bufferGraphics[0], 0, 0,
				viewTileX, viewTileY, viewWidthTiles, viewHeightTiles);
		drawSecondLayer(GameResources.bufferGraphics[0], 0, 0,
				viewTileX, viewTileY, viewWidthTiles, viewHeightTiles);
		return clamp;
	}




	/**
	 * Paints a block of base-layer tiles with its top-left cell at (dx, dy) on g. A start at or
	 * past the map's end is pulled back by the block size: col 45 in a 40-wide map with colCount
	 * 15 becomes 24. A negative start is then raised to 0, and cells still past the edge are
	 * dropped by drawTileRow.
	 */
	private static void drawLayer(Graphics g, int dx, int dy,
			                             int col, int row, int colCount, int rowCount) {


		if (col >= mapWidthTiles) col = mapWidthTiles - colCount - 1;
		if (row >= mapHeightTiles) row = mapHeightTiles - rowCount - 1;

		if (col < 0) col = 0;
		if (row < 0) row = 0;

		drawTileBlock(g, dx, dy, 0, col, row, colCount, rowCount);


	}








	/**
	 * Applies the same clamping as drawLayer to layer 1. Nothing is drawn when the map has only
	 * one layer, since tiles[1] does not exist then.
	 */
	private static void drawSecondLayer(Graphics g, int dx, int dy,
			                                   int col, int row, int colCount, int rowCount) {
		if (hasSecondLayer) {

			if (col >= mapWidthTiles) col = mapWidthTiles - colCount - 1;
			if (row >= mapHeightTiles) row = mapHeightTiles - rowCount - 1;

			if (col < 0) col = 0;
			if (row < 0) row = 0;

			drawTileBlock(g, dx, dy, 1, col, row, colCount, rowCount);

		}
	}


	/**
	 * Paints colCount cells of one row from startCol, 16 pixels apart. It stops at the first row
	 * or column past the layer's edge. Cells stored as 0 or as a negative byte are skipped, since
	 * subtracting 1 makes them negative.
	 */
	private static void drawTileRow(Graphics g, int layer, int dx, int dy,
			                               int row, int startCol, int colCount) {
		int i = 0;
		for (i = 0; i < colCount; i++) {
			if (row >= tiles[layer].length) break;
			if (i + startCol >= tiles[layer][row].length) break;
			// Stored values are 1-based and tileId is the 0-based position in the sheet. With
			// tilesPerRow 8, a stored 11 gives tileId 10, sheet column 2 and sheet row 1, so the
			// source offset is (32, 16).
			int tileId = tiles[layer][row][i + startCol] - 1;
			if (tileId < 0) continue;
			drawCell(g, dx + i * 16, dy, pxColOf(colOf(tileId)), pxRowOf(rowOf(tileId)));
		}

	}


	/**
	 * Paints rowCount cells of one column downward from startRow. Unlike drawTileRow it has no
	 * edge checks, so callers must keep col and every row from startRow to startRow + rowCount - 1
	 * inside the layer, or the array access throws.
	 */
	private static void drawTileColumn(Graphics g, int layer, int dx, int dy,
			                                  int col, int startRow, int rowCount) {
		int j = 0;
		for (j = 0; j < rowCount; j++) {
			int tileId = tiles[layer][startRow + j][col] - 1;
			if (tileId < 0) continue;
			drawCell(g, dx, dy + j * 16, pxColOf(colOf(tileId)), pxRowOf(rowOf(tileId)));
		}

	}


	/**
	 * Stacks rowCount calls to drawTileRow, each 16 pixels below the last, so a block is cut at
	 * the map edge the same way a single row is.
	 */
	private static void drawTileBlock(Graphics g, int dx, int dy, int layer, int col, int row, int colCount, int rowCount) {
		int i = 0;
		for (i = 0; i < rowCount; i++) {
			drawTileRow(g, layer, dx, dy + i * 16, row + i, col, colCount);
		}

	}








	// Samples the base layer at the given screen pixel. Positive tile IDs in the
	// inclusive pass range are walkable.
	public static final boolean isPassable(int px, int py) {
		// Nothing is passable before a map has been read.
		if (tiles == null) {
			return false;
		}

		// Converts a screen pixel to a map tile: with scrollX 100 and px 20 the column is 120 / 16
		// = 7. The result indexes tiles directly, so the point must lie inside the map.
		int tx = (scrollX + px) / 16;
		int ty = (scrollY + py) / 16;

		int id = tiles[0][ty][tx];
		// Zero is an empty cell, and negative values are stored bytes above 127. Neither is ever
		// passable, whatever the pass range holds.
		if (id <= 0) {
			return false;
		}

		return id >= passMinId && id <= passMaxId;
	}



	// Redraws the second layer's columns around the given screen point on top of the scene.
	public static final void drawOverlay(Graphics g, int npcPx, int npcPy, int heroPy, int npcCols) {
		if (!hasSecondLayer) {
			return;
		}



		// The point becomes a map column and the tile row holding it, the same way isPassable
		// converts its point.
		int col = (scrollX + npcPx) / 16;


		int feetTy = (scrollY + npcPy) / 16;


		// Returns without drawing when col is outside 1..mapWidthTiles-4 or feetTy is outside
		// 3..mapHeightTiles-4. The lower bounds keep column col - 1 and row feetTy - 3 at or above
		// 0.
		if (col < 1 || col >= mapWidthTiles - 3) {
			return;
		}

		if (feetTy < 3 || feetTy >= mapHeightTiles - 3) {
			return;
		}

		int drawX, drawY;
		// Covers npcCols + 1 columns, starting one column left of the point. Each column's top
		// goes at the screen y of row feetTy - 3, while its tiles start at row feetTy - heroPy and
		// span heroPy + 1 rows. Example: heroPy 3 and feetTy 10 redraw rows 7 to 10 at the screen
		// y of row 7.
		for (int j = -1; j < npcCols; j++) {
			drawX = (col + j) * 16 - scrollX;
			drawY = (feetTy - 3) * 16 - scrollY;
			drawTileColumn(g, 1, drawX, drawY, col + j, feetTy - heroPy, heroPy + 1);
		}

	}



	public static final void drawScene(Graphics g, int originX, int originY) {
		// The buffer holds whole tiles from (viewTileX, viewTileY), and shifting it by the
		// sub-tile remainder gives pixel-smooth scrolling. Example: scrollX 37 with viewTileX 2
		// leaves 5, so the image is drawn 5 pixels left of originX. MIDP treats anchor 0 as
		// top-left.
		g.drawImage(backImage(), originX - viewOffsetX(), originY - viewOffsetY(), 0);
		// Sprites are drawn over the tiles and tested against a 240 by 352 area from the origin.
		drawSprites(g, originX, originY, 240, 352);
	}



	private static void drawSprites(Graphics g, int originX, int originY, int visW, int visH) {
		// Reset on every call, so spriteAt only searches after a frame that drew a sprite.
		spritesVisible = false;

		if (spriteCount <= 0) {
			return;
		}

		int i = 0;
		for (i = 0; i < spriteCount; i++) {




			// Rows whose column 9 is not positive are neither drawn nor counted as visible.
			if (spriteData[i][9] <= 0) {
				continue;
			}
			// Sprite positions are map pixels; subtracting the scroll gives screen pixels. A 32 by
			// 32 box at that point is then tested against the visible area.
			int drawX = spriteData[i][0] - scrollX;
			int drawY = spriteData[i][1] - scrollY;

			if (!GameResources.rectsOverlap(originX, originY, visW, visH, drawX, drawY, 32, 32)) {
				continue;
			}

			// Every visible row is drawn with the same GameResources.mapSprite, each at its own
			// position.
			GameResources.mapSprite.draw(g, drawX, drawY);
			spritesVisible = true;
		}

	}


	/**
	 * Finds the first sprite row, in index order, whose hit area meets a 16 by 16 box at the
	 * screen point (cx, cy). The point is moved into map pixels by the scroll. The hit area is 24
	 * by 16 pixels, starting 8 pixels right of the sprite's x and 16 pixels above its y. Returns
	 * -1 when nothing matches or when the last frame drew no sprite.
	 */
	public static final int spriteAt(int cx, int cy) {
		if (!spritesVisible) {
			return -1;
		}

		int i = 0;
		for (i = 0; i < spriteCount; i++) {




			if (spriteData[i][9] <= 0) {
				continue;
			}
			// Example: a sprite at (272, 160) has its hit area at (280, 144). With scroll (100,
			// 50), the point (185, 100) becomes (285, 150), which lies inside that area.
			if (GameResources.rectsOverlap(cx + scrollX, cy + scrollY, 16, 16,
					spriteData[i][0] + 8, spriteData[i][1] - 16, 24, 16)) {
				return i;
			}
		}

		return -1;

	}



	/**
	 * Pixels between the buffer's first column and the screen's left edge; drawScene shifts the
	 * buffer left by this amount.
	 */
	private static int viewOffsetX() {
		return scrollX - viewTileX * 16;
	}




	/**
	 * Moves scrollY by delta and returns false when the result is clamped to 0 or to
	 * mapPixelHeight - 320; the buffer is then left as it is. Otherwise it shifts the buffer by at
	 * most one tile row per call, once scrollY / 16 differs from viewTileY. It returns true even
	 * when the block is already at the map edge and nothing shifts.
	 */
	public static final boolean scrollVertically(int delta) {
		scrollY += delta;
		if (scrollY < 0) {
			scrollY = 0;
			return false;
		}
		if (scrollY > mapPixelHeight - 320) {
			scrollY = mapPixelHeight - 320;
			return false;
		}

		// Example: with viewTileY 4, scrollY moving from 78 to 81 makes rowsFromTop 5, so the
		// block moves down one row.
		int rowsFromTop = scrollY / 16;
		if (rowsFromTop > viewTileY) {
			// The block moves down only while its bottom row is above the map's last row.
			if (!(viewTileY + viewHeightTiles < mapHeightTiles)) ;
			else {
				viewTileY++;
				// Copies the current image 16 pixels up into the other buffer and flips, so
				// backBuffer below returns the shifted copy. The new bottom row is then painted at
				// y 320, layer 0 first and layer 1 over it.
				swapBuffers(0, 16, 0, 0);
				drawTileRow(backBuffer(), 0, 0, 320, viewTileY + viewHeightTiles - 1, viewTileX, viewWidthTiles);
				if (hasSecondLayer) drawTileRow(backBuffer(), 1, 0, 320, viewTileY + viewHeightTiles - 1, viewTileX, viewWidthTiles);
			}

		}
		if (rowsFromTop < viewTileY) {
			if (!(viewTileY > 0)) ;
			else {
				// Moving up, the copy lands 16 pixels lower, clipped from y 16. The exposed top
				// row at y 0 is repainted from the new viewTileY.
				viewTileY = viewTileY - 1;
				swapBuffers(0, 0, 0, 16);
				drawTileRow(backBuffer(), 0, 0, 0, viewTileY, viewTileX, viewWidthTiles);
				if (hasSecondLayer) drawTileRow(backBuffer(), 1, 0, 0, viewTileY, viewTileX, viewWidthTiles);
			}
		}
		return true;
	}



	/**
	 * Works like scrollVertically along x: the scroll is clamped between 0 and mapPixelWidth -
	 * 240, columns shift by 16 pixels, and the new right column is painted at x 240 or the new
	 * left column at x 0.
	 */
	public static final boolean scrollHorizontally(int delta) {
		scrollX += delta;
		if (scrollX < 0) {
			scrollX = 0;
			return false;
		}
		if (scrollX > mapPixelWidth - 240) {
			scrollX = mapPixelWidth - 240;
			return false;
		}


		// Example: with viewTileX 2, scrollX reaching 48 makes colsFromLeft 3, which shifts the
		// block one column right.
		int colsFromLeft = scrollX / 16;
		if (colsFromLeft > viewTileX) {
			if (!(viewTileX + viewWidthTiles < mapWidthTiles)) ;
			else {
				viewTileX = viewTileX + 1;
				swapBuffers(16, 0, 0, 0);
				// Painted from viewTileY downward for viewHeightTiles rows. drawTileColumn has no
				// edge check, so the block must lie inside the map.
				drawTileColumn(backBuffer(), 0, 240, 0, viewTileX + viewWidthTiles - 1, viewTileY, viewHeightTiles);
				if (hasSecondLayer) drawTileColumn(backBuffer(), 1, 240, 0, viewTileX + viewWidthTiles - 1, viewTileY, viewHeightTiles);
			}


		}
		if (colsFromLeft < viewTileX) {
			if (!(viewTileX > 0)) ;
			else {
				viewTileX = viewTileX - 1;
				// The old image is copied 16 pixels right, clipped from x 16, and the new left
				// column is painted at x 0.
				swapBuffers(0, 0, 16, 0);
				drawTileColumn(backBuffer(), 0, 0, 0, viewTileX, viewTileY, viewHeightTiles);
				if (hasSecondLayer) drawTileColumn(backBuffer(), 1, 0, 0, viewTileX, viewTileY, viewHeightTiles);
			}

		}
		return true;
	}




	/**
	 * Returns the graphics of the buffer holding the current view, where later tile painting must
	 * land: buffer 0 while bufferFlip is true, else buffer 1.
	 */
	private static Graphics backBuffer() {
		if (bufferFlip) {
			return GameResources.bufferGraphics[0];
		}
		return GameResources.bufferGraphics[1];

	}




	/**
	 * Image counterpart of backBuffer, chosen by the same flag, so the image shown is the one last
	 * painted.
	 */
	private static Image backImage() {
		if (bufferFlip) {
			return GameResources.bufferImages[0];
		}
		return GameResources.bufferImages[1];

	}



	// Copies the current buffer into the other one shifted by the scroll step, then flips them.
	private static void swapBuffers(int dxPx, int dyPx, int dX, int dY) {


		// The target is the buffer that is not current. Its clip starts at (dX, dY), so the black
		// fill and the copy only touch that region, and the old image is drawn at (dX - dxPx, dY -
		// dyPx). Scrolling down passes (0, 16, 0, 0): the copy lands at y -16, moving every row up
		// one tile and leaving the bottom strip black for the new row.
		if (bufferFlip) {
			// The clip stays set on the target afterwards. Later tile drawing is not affected,
			// because drawCell sets its own clip for each cell.
			GameResources.bufferGraphics[1].setClip(dX, dY, GameResources.bufferImages[1].getWidth(), GameResources.bufferImages[1].getHeight());
			GameResources.bufferGraphics[1].setColor(0);
			GameResources.bufferGraphics[1].fillRect(0, 0, GameResources.bufferImages[1].getWidth(), GameResources.bufferImages[1].getHeight());
			GameResources.bufferGraphics[1].drawImage(GameResources.bufferImages[0], dX - dxPx, dY - dyPx, 0);
		} else {
			GameResources.bufferGraphics[0].setClip(dX, dY, GameResources.bufferImages[0].getWidth(), GameResources.bufferImages[0].getHeight());
			GameResources.bufferGraphics[0].setColor(0);
			GameResources.bufferGraphics[0].fillRect(0, 0, GameResources.bufferImages[0].getWidth(), GameResources.bufferImages[0].getHeight());
			GameResources.bufferGraphics[0].drawImage(GameResources.bufferImages[1], dX - dxPx, dY - dyPx, 0);
		}

		// After the flip the shifted copy is current, so the next call copies from it.
		bufferFlip = !bufferFlip;

	}





	/**
	 * Vertical counterpart of viewOffsetX: the pixels between the buffer's first row and the
	 * screen's top.
	 */
	private static int viewOffsetY() {
		return scrollY - viewTileY * 16;
	}



	/**
	 * Sheet column of a 0-based tile index. tilesPerRow must be at least 1, which needs a sheet at
	 * least 16 pixels wide; otherwise the modulo throws ArithmeticException.
	 */
	private static int colOf(int tileId) {

		return tileId % tilesPerRow;


	}






	/**
	 * Sheet row of the index: with 8 tiles per row, index 10 is in row 1.
	 */
	private static int rowOf(int tileId) {
		return tileId / tilesPerRow;


	}



	/**
	 * Converts a sheet tile position to a pixel offset, 16 pixels per tile.
	 */
	private static int pxColOf(int col) {
		return col * 16;
	}




	private static int pxRowOf(int row) {
		return row * 16;

	}




	/**
	 * Draws one 16 by 16 cell by clipping g to the destination square and drawing the whole sheet
	 * shifted so the wanted cell falls inside it. The clip stays set on g when this returns.
	 */
	private static void drawCell(Graphics g, int dx, int dy, int pxCol, int pxRow) {
		g.setClip(dx, dy, 16, 16);
		g.drawImage(GameResources.images[tileSheet], dx - pxCol, dy - pxRow, 0);
	}






	/**
	 * Building an instance reads the map into the static fields, so each new TileMap replaces the
	 * live map for all code using the class.
	 */
	public TileMap(String mapPath) {
		loadMap(mapPath);
	}

	private void loadMap(String mapPath) {
		// Class.getResourceAsStream resolves the path against the class of a String literal, so a
		// path starting with '/' is looked up from the root of the jar. A missing resource gives
		// null, which readMap ignores.
		InputStream in = "a".getClass().getResourceAsStream(mapPath);
		readMap(in);
	}

	/**
	 * Stream layout in read order: the tile-sheet index byte, a byte kept in sheetVariant, two
	 * skipped bytes, the low and high pass bytes, and the layer flag byte. Height and width follow
	 * as big-endian shorts, then height times width bytes row by row for layer 0, and as many for
	 * layer 1 when the flag is positive. A map 40 rows high and 30 wide thus carries 1200 bytes
	 * per layer.
	 */
	private static void readMap(InputStream is) {
		// A null stream leaves the previously loaded map in place.
		if (is == null) {


			return;
		}
		try {
			DataInputStream mapStream = new DataInputStream(is);

			tileSheet = mapStream.readByte();
			sheetVariant = mapStream.readByte();
			// The sheet image is loaded first, because its width sets tilesPerRow, which every
			// tile draw needs.
			GameResources.loadImage(tileSheet);
			tilesPerRow = GameResources.images[tileSheet].getWidth() / 16;
			GameResources.images[tileSheet].getHeight();

			mapStream.readByte();
			mapStream.readByte();
			passMinId = mapStream.readByte();
			passMaxId = mapStream.readByte();
			hasSecondLayer = mapStream.readByte() > 0;
			mapHeightTiles = mapStream.readShort();
			mapWidthTiles = mapStream.readShort();

			mapPixelWidth = mapWidthTiles * 16;
			mapPixelHeight = mapHeightTiles * 16;


			// The array is sized from the header; a negative short would throw here and be caught
			// below.
			if (hasSecondLayer) {
				tiles = new byte[2][mapHeightTiles][mapWidthTiles];
			} else {
				tiles = new byte[1][mapHeightTiles][mapWidthTiles];
			}

			int r = 0;
			int c = 0;
			for (r = 0; r < mapHeightTiles; r++) {
				for (c = 0; c < mapWidthTiles; c++) {
					tiles[0][r][c] = mapStream.readByte();
				}
			}
			if (hasSecondLayer) {
				for (r = 0; r < mapHeightTiles; r++) {
					for (c = 0; c < mapWidthTiles; c++) {
						tiles[1][r][c] = mapStream.readByte();
					}
				}
			}
			is.close();
		} catch (Exception exception1) {
			exception1.printStackTrace();
		}

	}



	/**
	 * Replaces the sprite table with one of four fixed sets chosen by pkg. Any other value sets
	 * spriteCount to 0, which hides all sprites, since every loop here stops at spriteCount.
	 * Column 9 of each row comes from GameScreen.spriteIndex called with the number stored in
	 * column 2.
	 */
	public static final void loadSpriteSet(int pkg) {

		switch (pkg) {
			case 1:

				spriteCount = 4;

				spriteData = null;

				spriteData = new int[spriteCount][10];


				// Row 0 sits at map pixel (272, 160). drawSprites tests a 32 by 32 box there, and
				// spriteAt tests the 24 by 16 area at (280, 144).
				spriteData[0][0] = 272;
				spriteData[0][1] = 160;
				spriteData[0][2] = 2;
				spriteData[0][3] = 112;
				spriteData[0][4] = 576;
				spriteData[0][5] = 0;
				spriteData[0][6] = 160;
				spriteData[0][7] = 272;
				spriteData[0][8] = 0;
				spriteData[0][9] = GameScreen.spriteIndex(2);

				spriteData[1][0] = 576;
				spriteData[1][1] = 48;
				spriteData[1][2] = 3;
				spriteData[1][3] = 80;
				spriteData[1][4] = 624;
				spriteData[1][5] = 0;
				spriteData[1][6] = 176;
				spriteData[1][7] = 304;
				spriteData[1][8] = 0;
				spriteData[1][9] = GameScreen.spriteIndex(3);

				spriteData[2][0] = 848;
				spriteData[2][1] = 32;
				spriteData[2][2] = 4;
				spriteData[2][3] = 208;
				spriteData[2][4] = 0;
				spriteData[2][5] = 1;
				spriteData[2][6] = 64;
				spriteData[2][7] = 64;
				spriteData[2][8] = 3;
				spriteData[2][9] = GameScreen.spriteIndex(4);

				spriteData[3][0] = 48;
				spriteData[3][1] = 64;
				spriteData[3][2] = 13;
				spriteData[3][3] = 368;
				spriteData[3][4] = 304;
				spriteData[3][5] = 0;
				spriteData[3][6] = 224;
				spriteData[3][7] = 256;
				spriteData[3][8] = 2;
				spriteData[3][9] = GameScreen.spriteIndex(13);


				break;

			case 2:

				spriteCount = 3;

				spriteData = null;

				spriteData = new int[spriteCount][10];


				spriteData[0][0] = 0;
				// Row 0 has x 0, on the map's left edge, so its hit area starts at map x 8.
				spriteData[0][1] = 48;
				spriteData[0][2] = 12;
				spriteData[0][3] = 208;
				spriteData[0][4] = 0;
				spriteData[0][5] = 1;
				spriteData[0][6] = 64;
				spriteData[0][7] = 64;
				spriteData[0][8] = 3;
				spriteData[0][9] = GameScreen.spriteIndex(12);

				spriteData[1][0] = 16;
				spriteData[1][1] = 592;
				spriteData[1][2] = 15;
				spriteData[1][3] = 368;
				spriteData[1][4] = 304;
				spriteData[1][5] = 0;
				spriteData[1][6] = 224;
				spriteData[1][7] = 256;
				spriteData[1][8] = 2;
				spriteData[1][9] = GameScreen.spriteIndex(15);

				spriteData[2][0] = 960;
				spriteData[2][1] = 528;
				spriteData[2][2] = 17;
				spriteData[2][3] = 368;
				spriteData[2][4] = 304;
				spriteData[2][5] = 0;
				spriteData[2][6] = 224;
				spriteData[2][7] = 256;
				spriteData[2][8] = 2;
				spriteData[2][9] = GameScreen.spriteIndex(17);


				break;

			case 3:

				spriteCount = 7;

				spriteData = null;

				spriteData = new int[spriteCount][10];


				spriteData[0][0] = 224;
				spriteData[0][1] = 192;
				spriteData[0][2] = 7;
				spriteData[0][3] = 208;
				spriteData[0][4] = 0;
				spriteData[0][5] = 1;
				spriteData[0][6] = 32;
				spriteData[0][7] = 64;
				spriteData[0][8] = 3;
				spriteData[0][9] = GameScreen.spriteIndex(7);

				// Rows 1 and 2 share the position (464, 32), so they pass the same visibility and
				// hit tests. When both are active, spriteAt returns 1.
				spriteData[1][0] = 464;
				spriteData[1][1] = 32;
				spriteData[1][2] = 8;
				spriteData[1][3] = 80;
				spriteData[1][4] = 624;
				spriteData[1][5] = 0;
				spriteData[1][6] = 176;
				spriteData[1][7] = 304;
				spriteData[1][8] = 0;
				spriteData[1][9] = GameScreen.spriteIndex(8);

				spriteData[2][0] = 464;
				spriteData[2][1] = 32;
				spriteData[2][2] = 9;
				spriteData[2][3] = 80;
				spriteData[2][4] = 624;
				spriteData[2][5] = 0;
				spriteData[2][6] = 176;
				spriteData[2][7] = 304;
				spriteData[2][8] = 0;
				spriteData[2][9] = GameScreen.spriteIndex(9);

				spriteData[3][0] = 256;
				spriteData[3][1] = 848;
				spriteData[3][2] = 10;
				spriteData[3][3] = 80;
				spriteData[3][4] = 624;
				spriteData[3][5] = 0;
				spriteData[3][6] = 176;
				spriteData[3][7] = 304;
				spriteData[3][8] = 0;
				spriteData[3][9] = GameScreen.spriteIndex(10);

				spriteData[4][0] = 64;
				spriteData[4][1] = 1184;
				spriteData[4][2] = 11;
				spriteData[4][3] = 272;
				spriteData[4][4] = 336;
				spriteData[4][5] = 0;
				spriteData[4][6] = 176;
				spriteData[4][7] = 272;
				spriteData[4][8] = 0;
				spriteData[4][9] = GameScreen.spriteIndex(11);

				spriteData[5][0] = 480;
				spriteData[5][1] = 1232;
				spriteData[5][2] = 16;
				spriteData[5][3] = 368;
				spriteData[5][4] = 304;
				spriteData[5][5] = 0;
				spriteData[5][6] = 224;
				spriteData[5][7] = 256;
				spriteData[5][8] = 2;
				spriteData[5][9] = GameScreen.spriteIndex(16);

				spriteData[6][0] = 400;
				spriteData[6][1] = 624;
				spriteData[6][2] = 18;
				spriteData[6][3] = 368;
				spriteData[6][4] = 304;
				spriteData[6][5] = 0;
				spriteData[6][6] = 224;
				spriteData[6][7] = 256;
				spriteData[6][8] = 2;
				spriteData[6][9] = GameScreen.spriteIndex(18);


				break;

			case 4:

				spriteCount = 5;

				spriteData = null;

				spriteData = new int[spriteCount][10];


				spriteData[0][0] = 48;
				spriteData[0][1] = 48;
				spriteData[0][2] = 0;
				spriteData[0][3] = 272;
				spriteData[0][4] = 336;
				spriteData[0][5] = 0;
				spriteData[0][6] = 176;
				spriteData[0][7] = 272;
				spriteData[0][8] = 0;
				spriteData[0][9] = GameScreen.spriteIndex(0);

				spriteData[1][0] = 320;
				spriteData[1][1] = 48;
				spriteData[1][2] = 1;
				spriteData[1][3] = 208;
				spriteData[1][4] = 0;
				spriteData[1][5] = 1;
				spriteData[1][6] = 32;
				spriteData[1][7] = 64;
				spriteData[1][8] = 3;
				spriteData[1][9] = GameScreen.spriteIndex(1);

				spriteData[2][0] = 224;
				spriteData[2][1] = 672;
				spriteData[2][2] = 5;
				spriteData[2][3] = 272;
				spriteData[2][4] = 336;
				spriteData[2][5] = 0;
				spriteData[2][6] = 176;
				spriteData[2][7] = 272;
				spriteData[2][8] = 0;
				spriteData[2][9] = GameScreen.spriteIndex(5);

				spriteData[3][0] = 16;
				spriteData[3][1] = 560;
				spriteData[3][2] = 6;
				spriteData[3][3] = 272;
				spriteData[3][4] = 336;
				spriteData[3][5] = 0;
				spriteData[3][6] = 176;
				spriteData[3][7] = 272;
				spriteData[3][8] = 0;
				spriteData[3][9] = GameScreen.spriteIndex(6);

				spriteData[4][0] = 176;
				spriteData[4][1] = 1216;
				spriteData[4][2] = 14;
				spriteData[4][3] = 368;
				spriteData[4][4] = 304;
				spriteData[4][5] = 0;
				spriteData[4][6] = 224;
				spriteData[4][7] = 256;
				spriteData[4][8] = 2;
				spriteData[4][9] = GameScreen.spriteIndex(14);


				break;

			default:
				// spriteData keeps its old rows but is no longer read, because spriteCount bounds
				// every loop.
				spriteCount = 0;
				break;

		}
		// Cleared so spriteAt returns -1 until a frame draws one of the new sprites.
		spritesVisible = false;
		System.gc();
	}





	/**
	 * Drops the old slot arrays, then allocates count entries in each of the four. Entries start
	 * at zero, meaning uncollected, until setSlotLayout copies saved states in. With count 0 the
	 * arrays stay null, and checkSlotHit then returns -99999.
	 */
	private static void allocateSlots(int count) {
		slotCol = null;
		slotRow = null;
		slotValue = null;
		slotState = null;
		if (count == 0) {
			System.gc();
			return;
		}
		slotCol = new int[count];
		slotRow = new int[count];
		slotValue = new int[count];
		slotState = new int[count];
		System.gc();
	}




	// Replaces the slot's base tile with tile 33 and redraws it in the back buffer.
	private static void markTileCleared(int col, int row) {
		// Only layer 0 changes, so isPassable reads the new value at this cell from now on.
		tiles[0][row][col] = 33;
		// Repaints the cell at its place in the current buffer, (col - viewTileX, row - viewTileY)
		// tiles from the top-left. A cell outside the block lands outside the buffer image and is
		// clipped away.
		drawTileColumn(backBuffer(),
				0,
				(col - viewTileX) * 16,
				(row - viewTileY) * 16,
				col, row, 1);
	}




	/**
	 * Tests the hit box (hx, hy, hw, hh), given in map pixels, against each uncollected slot's 16
	 * by 16 square at (col * 16, row * 16). A slot at column 2, row 7 covers (32, 112) to (48,
	 * 128). The first overlap in slot order is collected and its value returned. The sentinel
	 * -99999 means no slots or no overlap; no layout uses it as a slot value.
	 */
	public static int checkSlotHit(int hx, int hy, int hw, int hh) {
		if (slotState == null) {
			return -99999;
		}
		int s = 0;
		for (s = 0; s < slotState.length; s++) {
			if (slotState[s] == 0) {
				if (GameResources.rectsOverlap(slotCol[s] * 16, slotRow[s] * 16, 16, 16,
						hx, hy, hw, hh)) {
					slotState[s] = 1;
					// Saved under questFlags[mapId - 5], which setSlotLayout reads back when given
					// layout mapId - 5, so mapId must be at least 5.
					GameScreen.questFlags[GameScreen.mapId - 5][s] = 1;
					// The tile is cleared before returning, so the square no longer shows the slot
					// and the slot's state keeps it from matching again.
					markTileCleared(slotCol[s], slotRow[s]);
					return slotValue[s];
				}
			}
		}
		return -99999;
	}




	/**
	 * Builds the slots for one of layouts 0 to 18 and restores each slot's collected state from
	 * GameScreen.questFlags[layout]. A layout of -1 removes all slots, and any other value leaves
	 * the current slots unchanged. Collected slots get their tile cleared at once, so the map and
	 * buffers must be ready first, and questFlags[layout] needs an entry for each slot.
	 */
	public static void setSlotLayout(int layout) {
		if (layout == -1) {
			allocateSlots(0);
			return;
		}
		switch (layout) {
			// Layouts 0, 5, 6 and 11 use these six positions with different values.
			case 0: {
				allocateSlots(6);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = 7;
				slotState[0] = GameScreen.questFlags[layout][0];
				// A saved state above 0 clears the tile now, so a slot collected earlier stays
				// gone when the layout is rebuilt.
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 30;
				slotRow[1] = 2;
				slotValue[1] = -15;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 2;
				slotRow[2] = 7;
				slotValue[2] = -20;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 11;
				slotRow[3] = 27;
				slotValue[3] = -999;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 2;
				slotRow[4] = 35;
				slotValue[4] = 42;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);

				slotCol[5] = 25;
				slotRow[5] = 36;
				slotValue[5] = 7;
				slotState[5] = GameScreen.questFlags[layout][5];
				if (slotState[5] > 0) markTileCleared(slotCol[5], slotRow[5]);
				break;
			}
			// Layouts 1 and 7 share these six positions.
			case 1: {
				allocateSlots(6);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = -20;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 30;
				slotRow[1] = 2;
				slotValue[1] = 2;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 3;
				slotRow[2] = 14;
				slotValue[2] = 7;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 29;
				slotRow[3] = 13;
				slotValue[3] = -999;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 12;
				slotRow[4] = 32;
				slotValue[4] = 41;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);

				slotCol[5] = 22;
				slotRow[5] = 36;
				slotValue[5] = -15;
				slotState[5] = GameScreen.questFlags[layout][5];
				if (slotState[5] > 0) markTileCleared(slotCol[5], slotRow[5]);
				break;
			}
			// Layout 2's five positions appear in no other layout.
			case 2: {
				allocateSlots(5);

				slotCol[0] = 29;
				slotRow[0] = 7;
				slotValue[0] = 31;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 10;
				slotRow[1] = 14;
				slotValue[1] = -10;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 15;
				slotRow[2] = 15;
				slotValue[2] = -20;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 29;
				slotRow[3] = 20;
				slotValue[3] = 0;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 5;
				slotRow[4] = 30;
				slotValue[4] = -15;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			// Layouts 3, 8, 9 and 10 share these five positions.
			case 3: {
				allocateSlots(5);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = 6;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 15;
				slotRow[1] = 2;
				slotValue[1] = -999;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 9;
				slotRow[2] = 15;
				slotValue[2] = 1;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 2;
				slotRow[3] = 30;
				slotValue[3] = 37;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 20;
				slotRow[4] = 27;
				slotValue[4] = -15;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			// Layouts 4 and 12 share these five positions.
			case 4: {
				allocateSlots(5);

				slotCol[0] = 14;
				slotRow[0] = 2;
				slotValue[0] = 3;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 31;
				slotRow[1] = 2;
				slotValue[1] = -15;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 23;
				slotRow[2] = 23;
				slotValue[2] = 8;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 10;
				slotRow[3] = 30;
				slotValue[3] = -20;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 2;
				slotRow[4] = 35;
				slotValue[4] = 39;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 5: {
				allocateSlots(6);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = -20;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 30;
				slotRow[1] = 2;
				slotValue[1] = 4;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 2;
				slotRow[2] = 7;
				slotValue[2] = 0;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 11;
				slotRow[3] = 27;
				slotValue[3] = -999;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 2;
				slotRow[4] = 35;
				slotValue[4] = 48;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);

				slotCol[5] = 25;
				slotRow[5] = 36;
				slotValue[5] = 9;
				slotState[5] = GameScreen.questFlags[layout][5];
				if (slotState[5] > 0) markTileCleared(slotCol[5], slotRow[5]);
				break;
			}
			case 6: {
				allocateSlots(6);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = 0;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 30;
				slotRow[1] = 2;
				slotValue[1] = -25;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 2;
				slotRow[2] = 7;
				slotValue[2] = 1;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 11;
				slotRow[3] = 27;
				slotValue[3] = 33;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 2;
				slotRow[4] = 35;
				slotValue[4] = -999;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);

				slotCol[5] = 25;
				slotRow[5] = 36;
				slotValue[5] = -10;
				slotState[5] = GameScreen.questFlags[layout][5];
				if (slotState[5] > 0) markTileCleared(slotCol[5], slotRow[5]);
				break;
			}
			case 7: {
				allocateSlots(6);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = -15;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 30;
				slotRow[1] = 2;
				slotValue[1] = 0;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 3;
				slotRow[2] = 14;
				slotValue[2] = -999;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 29;
				slotRow[3] = 13;
				slotValue[3] = 34;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 12;
				slotRow[4] = 32;
				slotValue[4] = 1;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);

				slotCol[5] = 22;
				slotRow[5] = 36;
				slotValue[5] = -10;
				slotState[5] = GameScreen.questFlags[layout][5];
				if (slotState[5] > 0) markTileCleared(slotCol[5], slotRow[5]);
				break;
			}
			case 8: {
				allocateSlots(5);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = 8;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 15;
				slotRow[1] = 2;
				slotValue[1] = 47;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 9;
				slotRow[2] = 15;
				slotValue[2] = 2;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 2;
				slotRow[3] = 30;
				slotValue[3] = -999;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 20;
				slotRow[4] = 27;
				slotValue[4] = -15;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 9: {
				allocateSlots(5);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = 4;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 15;
				slotRow[1] = 2;
				slotValue[1] = 9;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 9;
				slotRow[2] = 15;
				slotValue[2] = -35;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 2;
				slotRow[3] = 30;
				slotValue[3] = 49;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 20;
				slotRow[4] = 27;
				slotValue[4] = -999;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 10: {
				allocateSlots(5);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = -15;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 15;
				slotRow[1] = 2;
				slotValue[1] = -20;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 9;
				slotRow[2] = 15;
				slotValue[2] = 2;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 2;
				slotRow[3] = 30;
				slotValue[3] = 7;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 20;
				slotRow[4] = 27;
				slotValue[4] = 40;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 11: {
				allocateSlots(6);

				slotCol[0] = 2;
				slotRow[0] = 2;
				slotValue[0] = 1;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 30;
				slotRow[1] = 2;
				slotValue[1] = 6;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 2;
				slotRow[2] = 7;
				slotValue[2] = -20;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 11;
				slotRow[3] = 27;
				slotValue[3] = 1;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 2;
				slotRow[4] = 35;
				slotValue[4] = 38;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);

				slotCol[5] = 25;
				slotRow[5] = 36;
				slotValue[5] = -999;
				slotState[5] = GameScreen.questFlags[layout][5];
				if (slotState[5] > 0) markTileCleared(slotCol[5], slotRow[5]);
				break;
			}
			case 12: {
				allocateSlots(5);

				slotCol[0] = 14;
				slotRow[0] = 2;
				slotValue[0] = -20;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 31;
				slotRow[1] = 2;
				slotValue[1] = 1;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 23;
				slotRow[2] = 23;
				slotValue[2] = 32;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 10;
				slotRow[3] = 30;
				slotValue[3] = -15;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 2;
				slotRow[4] = 35;
				slotValue[4] = -999;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			// Layouts 13 to 18 share these five positions.
			case 13: {
				allocateSlots(5);

				slotCol[0] = 9;
				slotRow[0] = 2;
				slotValue[0] = 1;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 22;
				slotRow[1] = 2;
				slotValue[1] = -999;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 7;
				slotRow[2] = 20;
				slotValue[2] = 6;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 19;
				slotRow[3] = 28;
				slotValue[3] = -20;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 11;
				slotRow[4] = 30;
				slotValue[4] = 0;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 14: {
				allocateSlots(5);

				slotCol[0] = 9;
				slotRow[0] = 2;
				slotValue[0] = 1;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 22;
				slotRow[1] = 2;
				slotValue[1] = -20;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 7;
				slotRow[2] = 20;
				slotValue[2] = 6;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 19;
				slotRow[3] = 28;
				slotValue[3] = -999;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 11;
				slotRow[4] = 30;
				slotValue[4] = 0;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 15: {
				allocateSlots(5);

				slotCol[0] = 9;
				slotRow[0] = 2;
				slotValue[0] = -15;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 22;
				slotRow[1] = 2;
				slotValue[1] = 1;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 7;
				slotRow[2] = 20;
				slotValue[2] = 3;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 19;
				slotRow[3] = 28;
				slotValue[3] = -25;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 11;
				slotRow[4] = 30;
				slotValue[4] = 8;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 16: {
				allocateSlots(5);

				slotCol[0] = 9;
				slotRow[0] = 2;
				slotValue[0] = -20;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 22;
				slotRow[1] = 2;
				slotValue[1] = -15;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 7;
				slotRow[2] = 20;
				slotValue[2] = 8;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 19;
				slotRow[3] = 28;
				slotValue[3] = 2;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 11;
				slotRow[4] = 30;
				slotValue[4] = 3;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 17: {
				allocateSlots(5);

				slotCol[0] = 9;
				slotRow[0] = 2;
				slotValue[0] = -25;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 22;
				slotRow[1] = 2;
				slotValue[1] = 8;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 7;
				slotRow[2] = 20;
				slotValue[2] = 2;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 19;
				slotRow[3] = 28;
				slotValue[3] = -999;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 11;
				slotRow[4] = 30;
				slotValue[4] = 1;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			case 18: {
				allocateSlots(5);

				slotCol[0] = 9;
				slotRow[0] = 2;
				slotValue[0] = 2;
				slotState[0] = GameScreen.questFlags[layout][0];
				if (slotState[0] > 0) markTileCleared(slotCol[0], slotRow[0]);

				slotCol[1] = 22;
				slotRow[1] = 2;
				slotValue[1] = -50;
				slotState[1] = GameScreen.questFlags[layout][1];
				if (slotState[1] > 0) markTileCleared(slotCol[1], slotRow[1]);

				slotCol[2] = 7;
				slotRow[2] = 20;
				slotValue[2] = 9;
				slotState[2] = GameScreen.questFlags[layout][2];
				if (slotState[2] > 0) markTileCleared(slotCol[2], slotRow[2]);

				slotCol[3] = 19;
				slotRow[3] = 28;
				slotValue[3] = 4;
				slotState[3] = GameScreen.questFlags[layout][3];
				if (slotState[3] > 0) markTileCleared(slotCol[3], slotRow[3]);

				slotCol[4] = 11;
				slotRow[4] = 30;
				slotValue[4] = 4;
				slotState[4] = GameScreen.questFlags[layout][4];
				if (slotState[4] > 0) markTileCleared(slotCol[4], slotRow[4]);
				break;
			}
			// Any other layout comes here and keeps the previous slot arrays and their states.
			default: {


			}
		}
	}


}
