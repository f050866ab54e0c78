/*
 * Builds a fixed 13-by-10 tile grid on construction and, for each stage, reads a binary map and a
 * binary definition into static fields of StoneFactoryCanvas. loadLevelMap resets canvas counters
 * and maps the stage index through stage_sequence to a file number. It reads three tile layers
 * from bgmap<N>.bin, then calls loadDefinition for player position, bucket colour, targets, bonus
 * items, movers and particles from def<N>.bin. Only then does it copy the time and target into
 * display state and fill three TileMaps from the layers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds a fixed tile grid and loads stage maps and definitions into StoneFactoryCanvas. Stage resources are
 * opened through getClass(), and the images and layers are static.
 */
public final class StageLoader
{
	/**
	 * Layout of the tile grid built by the constructor:
	 * 		tile_layout[y][x] = tile number;
	 */
	private static int tile_layout[][] =
	{
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 35, 35, 35, 35, 35, 35, 35, 35, 35, 0, 0, 0, 0 },
		{ 0, 0, 51, 0, 0, 0, 51, 0, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
		{ 0, 52, 52, 52, 52, 52, 52, 52, 0, 0, 0, 0, 0 },
	};
	
	/**
	 * Maps a stage index, 0 to 12, to the number N used in bgmap<N>.bin and def<N>.bin; 9 appears
	 * three times and 7 twice, so those stages share files.
	 */
	private static final int stage_sequence[] = {
	5, 11, 8, 
	3, 4,10, 
	1, 2, 9, 
	7, 9, 7,
	9 };
	
	public static TileMap tileGrid;
	
	private static int[][] loadedMap_l1 = new int[0][];
	private static int[][] loadedMap_l2 = new int[0][];
	private static int[][] loadedMap_l3 = new int[0][];
	
	private static int tileWidth 	= 16,
					  tileHeight 	= 16,
					  mapWidth	 	= 1,
					  mapHeight	 	= 1;
	
	private static Image tileImage = null;
	/**
	 * Because the constructor clears the static tileImage at its end, every new StageLoader loads
	 * this image again.
	 */
	private              String imagePath  = "/rohr.png";

	public StageLoader(int pos_x, int pos_y)
	{
		// Loads spritesheet.
		if( tileImage == null )
		{
			try
			{
				tileImage = Image.createImage(imagePath);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Width comes from row 0, which has 13 tiles, and height from the row count, 10, with
		// 16-pixel tiles.
		tileGrid = new TileMap
		(
			tile_layout[0].length,
			tile_layout.length,
			tileImage,
			16, 16
		);
		
		for( int y = 0; y < tile_layout.length; y++ )
		{
			for( int x = 0; x < tile_layout[0].length; x++ )
				tileGrid.setTile(x, y, tile_layout[y][x]);
		}
		
		// After this line, loadLevelMap builds its layers with a null tileImage unless something else
		// reloads the image.
		tileImage = null;
		System.gc();
	}

	private final void loadDefinition(int defIndex)
	{
		DataInputStream defStream = new DataInputStream(getClass().getResourceAsStream(
		                        new StringBuffer("def").append(defIndex).append(".bin").toString()));
		
		// A truncated file ends loading silently: fields assigned before the failing read keep
		// what was read, partly filled arrays keep zeros, and later fields keep the previous
		// stage's values.
		try
		{
			// Twenty bytes covers the largest single read, a 16-byte mover record.
			byte buffer[] = new byte[20];
			defStream.readFully(buffer, 0, 12);
			
			// Each field is a big-endian unsigned 16-bit value; bytes 0x01 0x2C give 0x0100 | 0x2C
			// = 300, and the masks stop a byte such as 0xFF from sign-extending.
			StoneFactoryCanvas.playerX =
			              ((buffer[0] << 8) & 0xFFFF | 
			               (buffer[1]     ) & 0x00FF);
			                              
			StoneFactoryCanvas.playerY =
			              ((buffer[2] << 8) & 0xFFFF | 
			               (buffer[3]     ) & 0x00FF);
			
			int colorIdx =
			               (buffer[4] << 8) & 0xFFFF | 
			               (buffer[5]     ) & 0x00FF;
			
			// The colour index must be a valid row of colorSet, otherwise an
			// ArrayIndexOutOfBoundsException escapes, since only IOException is caught.
			StoneFactoryCanvas.bucketRed = StoneFactoryCanvas.colorSet[colorIdx][0];
			StoneFactoryCanvas.bucketGreen = StoneFactoryCanvas.colorSet[colorIdx][1];
			StoneFactoryCanvas.bucketBlue = StoneFactoryCanvas.colorSet[colorIdx][2];
			                                
			StoneFactoryCanvas.stoneCountTarget=
			              ((buffer[6] << 8) & 0xFFFF | 
			               (buffer[7]     ) & 0x00FF);
			                              
			StoneFactoryCanvas.timelimit=
			              ((buffer[8] << 8) & 0xFFFF | 
			               (buffer[9]     ) & 0x00FF);  
			                              
			StoneFactoryCanvas.bucketMax=
			              ((buffer[10] << 8) & 0xFFFF | 
			               (buffer[11]     ) & 0x00FF);  
			                              
			defStream.readFully(buffer, 0, 2);
			// The count is multiplied by four, so each bonus item takes four consecutive ints
			// decoded from eight bytes.
			StoneFactoryCanvas.bonusItems = new int[( buffer[0] << 8 & 0xFFFF | 
			                   buffer[1]      & 0xFF) << 2];
			
			for( int i = 0; i < StoneFactoryCanvas.bonusItems.length>>2; i++ )
			{
				defStream.readFully(buffer, 0, 8);
				
				for( int q = 0; q < 4; q++ )
					StoneFactoryCanvas.bonusItems[(i<<2) + q] = (
					                          buffer[  q<<1] << 8 & 0xffff |
					                          buffer[(q<<1)+1]     & 0x00ff);
			}
			
			defStream.readFully(buffer, 0, 2);
			// Movers use the same layout with eight values, sixteen bytes, per entry.
			StoneFactoryCanvas.movers = new int[(buffer[0] << 8 & 0xFFFF | buffer[1] & 0xFF) << 3];
			
			for( int i = 0; i < StoneFactoryCanvas.movers.length>>3; i++ )
			{
				defStream.readFully(buffer, 0, 16);
				
				for( int q = 0; q < 8; q++ )
					StoneFactoryCanvas.movers[(i<<3) + q] = (
					                               buffer[  q<<1] << 8 & 0xffff |
					                               buffer[(q<<1)+1]     & 0x00ff);
			}
			
			defStream.readFully(buffer, 0, 2);
			// The seven leading slots stay zero; with a count of 2 the array holds 21 ints and the
			// file's records land at indices 7 to 20.
			StoneFactoryCanvas.particles = new int[
			                         (buffer[0] << 8 & 0xffff | 
			                          buffer[1]      & 0x00ff)*7 + 7];
			StoneFactoryCanvas.particles[0] = 0;
			StoneFactoryCanvas.particles[1] = 0;
			StoneFactoryCanvas.particles[2] = 0;
			StoneFactoryCanvas.particles[3] = 0;
			StoneFactoryCanvas.particles[4] = 0;
			StoneFactoryCanvas.particles[5] = 0;
			StoneFactoryCanvas.particles[6] = 0;
			
			for( int i = 0; i < (StoneFactoryCanvas.particles.length - 7)/7; i++ )
			{
				defStream.readFully(buffer, 0, 14);
				
				for( int q = 0; q < 7; q++ )
				{
					int value = buffer[  q<<1] << 8 & 0xffff |
					            buffer[(q<<1)+1]    & 0x00ff;
					// Values at indices 5 and 6 are stored negated.
					if( q == 5 || q == 6 )
						StoneFactoryCanvas.particles[(i*7) + q + 7] = -value;
					else
						StoneFactoryCanvas.particles[(i*7) + q + 7] = value;
				}
			}
			defStream.close();
		}
		catch(IOException e){}
	}
		
	public final void loadLevelMap(int defIndex)
	{
		// Resets necessary variables.
		StoneFactoryCanvas.drawHUD();
		StoneFactoryCanvas.boostCounter = 0;
		StoneFactoryCanvas.progressbarColorOffsetRed      = StoneFactoryCanvas.progressbarColorOffsetGreen  = StoneFactoryCanvas.progressbarColorOffsetBlue  = 0;
		StoneFactoryCanvas.collected = StoneFactoryCanvas.playerColorRed = StoneFactoryCanvas.playerColorGreen = StoneFactoryCanvas.playerColorBlue = 0;
		StoneFactoryCanvas.tick = 12;
		StoneFactoryCanvas.fillHeight = 0;
		StoneFactoryCanvas.colorSlots = new int[3];
		StoneFactoryCanvas.filledSlots = 0;
		
		// Loads the definition.
		int defValue = stage_sequence[defIndex];
		
		String map_name = "bgmap" + defValue + ".bin";
		InputStream mapStream = getClass().getResourceAsStream(map_name);
		
		try
		{
			byte buffer[] = new byte[4];
			
			// Obtains the map size.
			mapStream.read(buffer, 0, 2);
			// Width and height are signed bytes, so each must be 1 to 127; a zero width leaves
			// loadedMap_l2 with no column for the mapHeight lookup below.
			byte map_width  = buffer[0],
			     map_height = buffer[1];
			
			loadedMap_l1 = new int[map_width][map_height];
			loadedMap_l2 = new int[map_width][map_height];
			loadedMap_l3 = new int[map_width][map_height];
			
			// The file then holds three whole layers back to back, each row-major; for a 20-by-15
			// map the buffer is 900 bytes and layer 2 at x=3, y=2 is byte 40+3+300 = 343.
			buffer = new byte[map_width * map_height * 3]; // l1 l2 & l3
			
			new DataInputStream(mapStream).readFully(buffer, 0, map_width * map_height * 3);
			
			for( int y = 0; y < map_height; y++ )
			{
				for( int x = 0; x < map_width; x++ )
				{
					// Arrays are indexed [x][y], the transpose of the file's row order, and bytes
					// of 0x80 or above become negative tile numbers.
					loadedMap_l1[x][y] = buffer[(y*map_width)+x];
					loadedMap_l2[x][y] = buffer[(y*map_width)+x + (map_width*map_height)];
					loadedMap_l3[x][y] = buffer[(y*map_width)+x + (map_width*map_height)*2];
				}
			}
			mapStream.close();
		}
		catch(IOException e){}
		
		// Must run before timeLeft and the text fields below, which copy timelimit and
		// stoneCountTarget from the definition.
		loadDefinition(stage_sequence[defIndex]);
		
		// Applies loaded data from memory to the current game.
		mapWidth  = loadedMap_l2.length;
		mapHeight = loadedMap_l2[0].length;
		
		// Resets current values.
		StoneFactoryCanvas.timeLeft = StoneFactoryCanvas.timelimit;
		StoneFactoryCanvas.infoTimeText = new StringBuffer().append(StoneFactoryCanvas.timelimit).toString();
		StoneFactoryCanvas.stoneCounterText = new StringBuffer("0-").append(StoneFactoryCanvas.stoneCountTarget).toString();
		
        StoneFactoryCanvas.solidMap = new TileMap
		(
			mapWidth, 
			mapHeight, 
			tileImage, 
			tileWidth, tileHeight
        );
		
        StoneFactoryCanvas.backgroundMap = new TileMap
		(
			mapWidth, 
			mapHeight, 
			tileImage, 
			tileWidth, tileHeight
        );
		
        StoneFactoryCanvas.foregroundMap = new TileMap
		(
			mapWidth, 
			mapHeight, 
			tileImage, 
			tileWidth, tileHeight
        );
		
		// Fills the tilemaps.
		for( int y = 0; y < mapHeight; y++ )
		{
			for( int x = 0; x < mapWidth; x++ )
			{
				StoneFactoryCanvas.solidMap.setTile(x, y, loadedMap_l2[x][y]);
				StoneFactoryCanvas.backgroundMap.setTile( x, y, loadedMap_l1[x][y]);
				StoneFactoryCanvas.foregroundMap.setTile(x, y, loadedMap_l3[x][y]);
			}
		}
		
		// The arrays are dropped so the GC can reclaim them. A second loadLevelMap reallocates them
		// before they are read.
		loadedMap_l1 = null;
		loadedMap_l2 = null;
		loadedMap_l3 = null;
		
		System.gc();
		
		StoneFactoryCanvas.setScrollPos(0, 0);
	}
}
