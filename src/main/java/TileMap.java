import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A grid of 16x16 pixel tiles cut from one source image, drawn
 * with the scroll offset set by <code>setOrigin()</code>.
 * <p>
 * Tile index 0 is an empty cell; tile images are indexed from 1.
 * </p>
 */ 
public final class TileMap {

	/** The width of the map in pixels, or -1 for an invalid size. */
	public static int mapWidth;

	/** The height of the map in pixels, or -1 for an invalid size. */
	public static int mapHeight;

	/** Horizontal scroll offset in pixels. */ 
	protected static int origX;

	/** Vertical scroll offset in pixels. */ 
	protected static int origY;
	
	/** The number of columns of visible tiles to be painted. */
	private int viewCols;

	/** The number of rows of visible tiles to be painted. */ 
	private int viewRows;

	/** The number of tiles in the source image. */
	private static int tileCount;

	/** The tile images, shared by all maps. Index 0 is unused. */
	private static Image[] tileImages;

	/** The number of tiles per row in the source image. */
	private static int tilesPerRow;
	
	/** The number of tile rows in the source image. */ 
	private static int tileRows;

	/** The number of rows in the grid.*/
	private int rows;

	/** The number of columns in the grid.*/
	private int cols;

	// Constructors
	/** 
	 * Creates a new, empty map. All cells are set to 0 (empty).
	 * The tile images are only created once, for the first map
	 * given a source image.
	 * 
	 * @param createdWidth The number of cells horizontally.
	 * @param createdHeight The number of cells vertically.
	 * @param sourceImage The <code>Image</code>
	 * to be split into tiles, or null.
	 * @param cellWidth The width in pixels of a single cell.
	 * @param cellHeight The height in pixels of a single cell.
	 */ 
	public TileMap(final int createdWidth,
					final int createdHeight,
					final Image sourceImage,
					final int cellWidth,
					final int cellHeight) {

		// Size in pixels, e.g. 20 cells of 16 pixels give 320. A count or cell size below 1 gives
		// -1. These fields are static, so the most recently built map sets them for all maps.
		mapWidth = createdWidth >= 1 &&
					cellWidth >= 1 ?
								   createdWidth * cellWidth :
												   -1;

		mapHeight = createdHeight >= 1 &&
						cellHeight >= 1 ?
										createdHeight * cellHeight :
												-1;

		// Cache the number of visible columns and rows.
		viewCols = (StoneFactoryCanvas.width + 16) >> 4;
		// One tile beyond width / 16 covers a partly visible tile at each edge, e.g. a width of
		// 176 gives 12 columns. Rows get 2 more on top of that.
		viewRows = ((StoneFactoryCanvas.height + 16) >> 4) + 2; //2 extra rows

		// Save the logical size of the TILEMAP.
		cols = createdWidth;
		// The tiles array built next has one more slot than the grid has cells.
		rows = createdHeight;

		// Tile indices, all 0 (empty) by default.
		tiles = new int[createdWidth * createdHeight + 1];


		if (null != sourceImage) {
			// Compute tilesPerRow.
			tilesPerRow = sourceImage.getWidth() / cellWidth;
			tileRows = sourceImage.getHeight() / cellHeight;
			// These static counts change only when an image is given. A map built with null keeps
			// the counts of the previous map.
			tileCount = (sourceImage.getWidth() / cellWidth) *
						(sourceImage.getHeight() / cellHeight);
		}
		
		// Cut the tile images.
		loadTiles(sourceImage, tileCount + 1,
				  cellWidth, cellHeight, true);
	}

	// Methods
	/**
	 * Sets the scroll offset in pixels that determines which
	 * section of the map is painted.
	 *
	 * @param col   The horizontal offset.
	 * @param row   The vertical offset.
	 * @see #draw
	 */ 
	public static void setOrigin(final int col, final int row){
		origX = col;
		origY = row;
	}

	/**
	 * Sets the cell to contain a tile image index, or 0 for an
	 * empty cell. An <code>IndexOutOfBoundsException</code> is
	 * thrown if the cell is outside the grid or the index is not
	 * a loaded tile.
	 *
	 * @param col The column to be changed.
	 * @param row The row to be changed.
	 * @param tileIndex The new tile index for this cell.
	 */ 
	public final void setTile(final int col, final int row,
								final int tileIndex) {
		
		if (col < 0 ||
			col >= cols ||
			row < 0 || row >= rows) {
			
			throw new IndexOutOfBoundsException();
		}

		if (tileIndex > 0) {

			if (tileIndex >= maxTile) {
				throw new IndexOutOfBoundsException();
			}

		} else if (tileIndex < 0) {
			throw new IndexOutOfBoundsException();
		}

		tiles[(row * cols) + col] = tileIndex;
	}


	/**
	 * Retrieves the tile index at the specified cell, or 0 if
	 * <code>col</code> or <code>row</code> are out of range.
	 *
	 * @param col The column to test.
	 * @param row The row to test.
	 * @return The tile index number at the given location.
	 */ 
	public final int getTile(final int col, final int row) {
		if (col < 0 ||
			col >= cols ||
			row < 0 ||
			row >= rows) {
			return 0;
		}
		return tiles[(row * cols) + col];
	}

	/**
	 * Paints the visible cells onto the given <code>Graphics</code>
	 * object, using the current offset.
	 *
	 * @param g The <code>Graphics</code> object on which to
	 * paint the map.
	 * @see #setOrigin
	 * @see #setTile
	 */ 
	
	public final void draw(final Graphics g) {
			
		// Get adjusted drawing coordinates, modulo the cell
		// size.

		int startX = -origX;

		// The origin is negated, so a scroll right is a negative origX. Example: origX = -40 gives
		// tileX 2 and startX -8, i.e. 8 pixels into the first tile.
		int startY = -origY;
		
		startX = -(startX & (16 - 1));
		startY = -(startY & (16 - 1));
		
		int viewableCols = viewCols;
		int viewableRow = viewRows;
		final int numCols = cols;

		final int[] tiles = this.tiles;
		final Image[] tileImages = TileMap.tileImages;
		
		// Find the first cell to be drawn.
		int tileX = (-origX) >> 4;
		int tileY = (-origY) >> 4;

		// Adjust the number of viewable columns and rows
		// based on the first column that will be drawn.
		if (tileX + viewableCols > numCols) {
			// Clamps the view so no column past the map's right edge is read.
			viewableCols = numCols - tileX;
		}
		if (tileY + viewableRow > rows) {
			viewableRow = rows - tileY;
		}

		// Index past the last visible row; rows are drawn bottom up.
		int runningIndex = (tileY + viewableRow) * numCols;

		// Counts countRow down from viewableRow - 1 to 1, stepping runningIndex back one row each
		// time.
		int countRow = viewableRow;
		while (--countRow > 0) {

			// Render this row of cells.
			runningIndex -= numCols;
			// offsetY + j * cellHeight
			int cellTileY = startY + (countRow << 4);
			int columnCount = viewableCols;
			while (--columnCount >= 0) {
				int tileIndex = 0;
				// Skips negative array indices, which occur when the origin is past the left or
				// top edge.
				if (tileX +
					columnCount +
					runningIndex >= 0) {
					
					tileIndex = tiles[tileX + columnCount +
											runningIndex];
					
					// 0 means an empty cell
					if (tileIndex > 0) {
						// offsetX + i * cellWidth
						g.drawImage(tileImages[tileIndex],
								startX + (columnCount << 4),
									 cellTileY,
									 Graphics.TOP |
									 Graphics.LEFT);
					}
				}
			}
		}
	}

	/** The grid array of tile indices.*/
	private int[] tiles;

	/** One more than the largest valid tile index. */ 
	private int maxTile;
	
	/** 
	 * Stores the tile limit and, if not done yet, cuts the
	 * 16x16 tile images from the source image. The images are
	 * indexed from 1.
	 *
	 * @param sourceImage The source image, or null.
	 * @param maxOffset One more than the largest valid tile index.
	 * @param cellWidth Width of each tile.
	 * @param cellHeight Height of each tile.
	 * @param transparent Not used.
	 */
	private void loadTiles(final Image sourceImage,
							final int maxOffset,
							final int cellWidth,
							final int cellHeight,
							final boolean transparent) {
		// maxTile = tileCount + 1, so valid indices are 1 to tileCount. It is stored per map even
		// when images come from an earlier map.
		maxTile = maxOffset;
		// Arrays need an added 1 to allow the user to index
		// them starting at 1.
		if (tileImages == null && sourceImage != null) {
			// Images are built once for all maps and always cut as 16x16 at multiples of 16.
			// Example: a 64x32 image gives 4 per row and 2 rows, an array of 12, images in slots 1
			// to 8, and maxTile 9.
			tileImages =
						new Image[(tileRows + 1) * tilesPerRow];
			for (int j = 0; j < tileRows; j++) {
				for (int i = 0; i < tilesPerRow; i++) {
					tileImages[j * tilesPerRow + i + 1] =
													Image.createImage(
															sourceImage,
															i << 4,
															j << 4,
															16, 16, Sprite.TRANS_NONE);
				}
			}
		}
	}
}
