package Factory;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the screens of the game.
 */
public class GameScreen
{
	/** Number of images to load */
	private static final byte IMAGE_COUNT = 18;

	//-----------------------------------------------------------------
	// Constants

	public static final byte ID = 18;
	public static final byte STATE_INTRO = 2;
	public static final byte STATE_OVER = 8;
	public static final byte STATE_MENU = 10;
	public static final byte STATE_GAME = 13;
	public static final byte STATE_PAUSE = 14;

	//-----------------------------------------------------------------
	// Application Fields

	// Phase states
	private static final byte PHASE_LOAD = 0;                 // Loading image phase
	private static final byte PHASE_CREDITS = 80;             // Credits phase
	private static final byte PHASE_ONE = 1;

	// Special image indexes
	private static final byte IMAGE_HUD = 15;                 // The HUD overlay
	private static final byte IMAGE_OVERLAY = 16;             // Transitional overlay frame
	private static final byte IMAGE_BOARD = 17;               // The board frame

	// Graphics
	private final GameCanvas canvas;                                  // The application canvas
	private final BitmapFont font;                          // Text rendering
	private boolean painting;                               // Painting status
	public boolean visible;                                 // Visibility status

	/** Count of how many images/animations have been loaded */
	public int loadedImages;

 	/** All images used by the game */
	public final static Image[] images;                     // All images

	static
	{
		// Get memory for all images and load the loading image
		images = new Image[ IMAGE_COUNT ];
		// The loading image is loaded when the class loads so the first loading screen can draw
		// it; the load phase skips index 0 for this reason.
		images[ 0 ] = loadImage( "/Image00.iil" );
	}

	/**
	 * Create the screen painter.
	 * @param c the application canvas
	 */
	GameScreen( GameCanvas c )
	{
		canvas = c;
		font = new BitmapFont( c.screenWidth, c.screenHeight );
		visible = true;
		painting = false;
		loadedImages = 0;
	}

	//-----------------------------------------------------------------
	// Load Image Methods

	/**
	 * Load an image from the resource bundle
	 * @param image_name internal name of the image to load
	 * @return the image loaded; 'null' if failed
	 */
	private static Image loadImage( String image_name )
	{
		Image img = null;
		try
		{
			img = Image.createImage( image_name );
		}
		catch( Exception e )
		{
			System.out.println( "[CANVAS] Error loading image: " + image_name );
			System.out.println( e );
		}
		return img;
	}

	/**
	 * Draw the background
	 * @param g graphics surface to paint on
	 */
	private void paintBackground( Graphics g )
	{
		drawImage( g, images[ 1 ], 0, 0, Graphics.TOP|Graphics.LEFT, 0 );
	}

	//-----------------------------------------------------------------
	// Game Drawing

	/**
	 * Render the game images to the graphics surface.
	 */
	private void paintGame( Graphics g )
	{
		// Sprite images to use for each type of switch
		final byte[] switches = { 3,5,6,7,2,4,2,4, };

		// Pipe board
		drawImage( g, images[ IMAGE_BOARD ], 41, 0, Graphics.TOP|Graphics.LEFT, 0 );

		// Sprites
		for( int i = 0; i < GameCanvas.cells.length; i++ )
		{
			Sprite cell = GameCanvas.cells[ i ];
			// Skip empty cells
			if( cell.state == GameCanvas.STATE_IDLE )
				continue;
			// Positions are fixed point with 8 fraction bits; shifting drops them, e.g. 0x1A80
			// becomes 26.
			int cx = cell.pixelX >> 8;
			int cy = cell.pixelY >> 8;

			// Switches take their image from the table
			byte image = cell.image;
			// For state 20 the sum image + direction must fall within 0..7, the indexes of
			// the switches table.
			if( cell.state == GameCanvas.STATE_TILE )
				image = switches[ image + cell.direction ];

			// Other cells draw their image directly, so it must stay below 18.
			drawImage( g, images[ image ], cx, cy, Graphics.HCENTER|Graphics.VCENTER, 0 );
		}

		// Draw the HUD
		drawImage( g, images[ IMAGE_HUD ], 0, 0, Graphics.TOP|Graphics.LEFT, 0 );

		// Draw the stuff on the board
		int px = 18;
		int py = 54;
		String text;

		// Draw the hits displays
		for( int i = 0; i < 3; i++ )
		{
			text = "" + GameCanvas.hits[ i ];

			// Pads to two digits, e.g. 7 draws "07"; 100 or more draws at full width.
			if( GameCanvas.hits[ i ] < 10 )
				text = "0" + text;

			BitmapFont.drawText( g, px, py, text );
			py += 23;
		}

		// Draw the stuff on the HUD
		BitmapFont.drawText( g, 18, 123, "" + GameCanvas.lives );
		text = "" + GameCanvas.goalCount;

		if( GameCanvas.goalCount < 10 )
			text = "0" + text;

		BitmapFont.drawText( g, 18, 144, text );

		// Draw the timer
		px = ( ( GameCanvas.timeLeft * 26 ) / GameCanvas.levelDuration ) + 1;
		g.setColor( 255, 218, 59 );
		g.fillRect( 7, 165, px, 11 );

		// Score display
		BitmapFont.drawText( g, 8, 30, "" + GameCanvas.score );
	}

	//-----------------------------------------------------------------
	// Screen States

	/**
	 * Render the game to screen.
	 */
	public void paint( Graphics g )
	{
		// Prevent re-entry
		if( painting )
			return;

		// Every return path below must clear this flag again, or no later paint would draw.
		painting = true;

		// Drawing is limited to the 176x208 game area.
		g.setClip( 0, 0, 176, 208 );

		// Check the current state
		final int state = GameCanvas.phase;
		if( state == GameCanvas.PHASE_PLAY )
		{
			// Game play
			if( GameCanvas.paused )
			{
				g.setColor( 174, 102, 28 );
				g.fillRect( 0, GameCanvas.centerY - 4, 176, 12 );
				BitmapFont.drawText( g, 74, GameCanvas.centerY - 2, "PAUSE" );
				// Paused frames draw only the bar and return early, so visible and painting are
				// reset here as well.
				visible = false;
				painting = false;
				return;
			}

			paintGame( g );
		}
		else if( state == GameCanvas.PHASE_INTRO )
		{
			// Round start
			if( visible )
			{
				paintGame( g );

				// Draw the fade overlay line and round label
				g.setColor( 174, 102, 28 );
				g.fillRect( 0, GameCanvas.centerY - 5, 176, 12 );
				BitmapFont.drawText( g, 73, GameCanvas.centerY - 2, "ROUND[" + ( GameCanvas.level + 1 ) );
			}
		}
		else if( state == GameCanvas.PHASE_MENU )
		{
			// Main menu
			if( visible )
			{
				paintBackground( g );

				// Draw the high score display
				BitmapFont.drawText( g, 1, 1, "HI;SCORE:" + GameCanvas.highScore );

				// Draw the 'current item' box
				int menu_y = 103 + ( GameCanvas.menuIndex * 12 );
				g.setColor( 174, 102, 28 );
				g.fillRect( 0, menu_y, 176, 10 );

				// Draw current menu labels
				menu_y = MENU_Y;
				for( int i = 0; i < MENU_ITEMS.length; i++ )
				{
					// Get the menu item label and x-value
					String label = MENU_ITEMS[ i ];
					byte menu_x = MENU_X[ i ];

					// If it is one of the 2 toggles, add the state
					if( i == 2 )
					{
						if( GameCanvas.soundEnabled )
							label += TOGGLE_LABELS[1];
						else
							label += TOGGLE_LABELS[0];
					}
					else if( i == 3 )
					{
						if( GameCanvas.vibrationEnabled )
							label += TOGGLE_LABELS[1];
						else
							label += TOGGLE_LABELS[0];
					}

					BitmapFont.drawText( g, menu_x, menu_y, label );
					menu_y += 12;
				}
			}
		}
		else if( state == PHASE_LOAD )
		{
			// Loads one image per paint call, so loading takes one frame per image; loadedImages
			// runs up to 18.
			if( loadedImages < IMAGE_COUNT )
			{
				// Load the next image if not the last loading image
				String name = "Image";
				// Names are zero-padded to two digits, e.g. 5 gives "/Image05.iil" and 12 gives
				// "/Image12.iil".
				if( loadedImages < 10 )
					name += "0";
				name += "" + loadedImages;

				// Index 0 was already loaded by the static block.
				if( loadedImages != 0 )
					images[ loadedImages ] = loadImage( "/" + name + ".iil" );

				// Advance the loader index
				loadedImages++;

				if( visible )
				{
					// Render the loading screen
					g.setColor( 0, 0, 0 );
					// The clip is widened to the whole screen to black out the area outside the
					// game, then restored.
					g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
					g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
					g.setColor( 255, 255, 255 );
					g.setClip( 0, 0, 176, 208 );
					g.fillRect( 0, 0, 176, 208 );
					g.setColor( 4, 142, 60 );
					g.fillRect( 44, GameCanvas.centerY + 4, 88, 6 );
					BitmapFont.drawText( g, 46, GameCanvas.centerY + 12, "JUST[A[MOMENT;;;" );
					drawImage( g, images[ 0 ], GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER|Graphics.BOTTOM, 0 );
				}

				// Animate the load bar
				int px = ( loadedImages * 86 ) / IMAGE_COUNT;
				g.setColor( 212, 242, 148 );
				g.fillRect( 45, GameCanvas.centerY + 5, px, 4 );
			}
		}
		else if( state == GameCanvas.PHASE_OVER )
		{
			// Game over
			g.setColor( 52, 118, 196 );
			// The band is timer * 2 pixels tall and centered on centerY, so it widens as timer
			// grows.
			g.fillRect( 0, GameCanvas.centerY - GameCanvas.timer, 176, GameCanvas.timer << 1 );
			drawImage( g, images[ IMAGE_OVERLAY ], GameCanvas.centerX, GameCanvas.centerY, Graphics.HCENTER|Graphics.VCENTER, 0 );
		}
		else if( state == GameCanvas.PHASE_HELP )
		{
			// Help
			if( visible )
			{
				g.setColor( 174, 102, 28 );
				g.fillRect( 0, 0, 176, 208 );
			}

			// Scroll 'normal text' for as long as there
			// is text to be scrolled...
			int help_y = 12;
			int help_x = 14;
			for( int line = 0; line < HELP_LINES.length; line++ )
			{
				String help_line = HELP_LINES[ line ];
				int timer = GameCanvas.timer;
				// Only the line whose window holds timer is drawn, revealing timer - offset + 1
				// characters. For example, timer 20 shows the first 6 characters of line 1. When
				// timer equals an offset, no line is drawn. The offsets table needs one more entry
				// than the lines for the closing bound.
				if( timer > HELP_OFFSETS[ line ] && timer < HELP_OFFSETS[ line + 1 ] )
				{
					help_line = help_line.substring( 0, timer - HELP_OFFSETS[ line ] + 1 );
					BitmapFont.drawText( g, help_x, help_y, help_line );
					// Setting line to 99 ends the loop once a line is drawn.
					line = 99;
				}
				help_y += 14;
				// Leaves an extra gap after the heading line.
				if( line == 0 )
					help_y += 14;
			}
		}
		else if( state == PHASE_CREDITS )
		{
			if( visible )
				paintBackground( g );

			// Scroll 'normal text' for as long as there
			// is text to be scrolled...
			int help_y = 108;
			int help_x = 24;
			for( int line = 0; line < CREDIT_LINES.length; line++ )
			{
				String help_line = CREDIT_LINES[ line ];
				int timer = GameCanvas.timer;
				// Same window rule as the help text; there are 7 offsets for 6 lines.
				if( timer > CREDIT_OFFSETS[ line ] && timer < CREDIT_OFFSETS[ line + 1 ] )
				{
					help_line = help_line.substring( 0, timer - CREDIT_OFFSETS[ line ] + 1 );
					BitmapFont.drawText( g, help_x, help_y, help_line );
					line = 99;
				}
				help_y += 12;
			}
		}

		// Cleared after every frame, so the next frame redraws only the animated parts unless
		// visible is set again.
		visible = false;
		painting = false;
	}

	/**
	 * Draw an image on the Graphics surface through Nokia's DirectGraphics.
	 * @param g graphics context to draw on
	 * @param img image to draw
	 * @param x pixel x position to begin drawing
	 * @param y pixel y position to begin drawing
	 * @param anchor alignment; this can be any one of the following constants:
	 *	 LEFT, RIGHT, HCENTER, TOP, BOTTOM, VCENTER, BASELINE, TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT, BOTTOM|RIGHT
	 * @param trans 0 to draw unchanged; any other value flips the image horizontally
	 */
	private static void drawImage( Graphics g, Image img, int x, int y, int anchor, int trans )
	{
		// Any non-zero value becomes a horizontal flip (8192)
		if( trans != 0 )
			trans = 8192;

		DirectUtils.getDirectGraphics( g ).drawImage( img, x, y, anchor, trans );
	}

	/** Labels for the two toggle states */
	private static final String[] TOGGLE_LABELS = { "OFF", "ON", };

	/** Constants for menu positions */
	private static final byte MENU_Y = 104;

	/** The X-offsets for the menu items */
	private static final byte MENU_X[] = { 58, 59, 64, 54, 60, 63, };

	/** The menu labels */
	private static final String[] MENU_ITEMS =
	{
		"START[GAME",
		"INSTRUCTION",
		"MUSIC[",
		"VIBRATION[",
		"CREDIT[LIST",
		"EXIT[GAME",
	};

	/** Timer offsets at which each credit line is shown */
	private static final int[] CREDIT_OFFSETS = { 0, 22, 46, 66, 88, 114, 133, };

	/** The text displayed on the credits screen */
	private static final String[] CREDIT_LINES =
	{
		"GAME[IDEA[BY[JAMES[LEE",
		"GAME[DESIGN[BY[DAVID[KIM",
		"PROGRAM[BY[DAVID[KIM",
		"GRAPHICS[BY[LAURA[MOSS",
		"COPYRIGHT[SAMPLESOFT[2002;",
		"ALL[RIGHTS[RESERVED;",
	};

	/** Timer offsets at which each help line is shown */
	private static final int[] HELP_OFFSETS = { 0, 15, 37, 60, 83, 102, 110, 119, 138, };

	private static final String[] HELP_LINES =
	{
		"<[INSTRUCTION[>",
		"YOU[HAVE[TO[DIRECT[THE",
		"COLOR[BOMB[TO[ITS[COLOR",
		"PIPE;[PRESS[NUMERIC[KEY",
		"TO[ROTATE[THE[PIPES",
		"L:[PAUSE",
		"R:[RETURN",
		"<[PRESS[TO[RETURN[>",
	};
}
