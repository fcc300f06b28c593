package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Displays an overview map of the level around the current view position.
 */
public final class GameViewState extends BaseScreen
{
	/**
	 * Shared by all instances and decremented in every constructor, so one instance leaves it at
	 * 2.
	 */
	private static int tilesPerViewHorisontal = 3;
	// Colour gradient for the map palette; the second row also gives the background colour
	private static final int[][] FLAME = {
		{ 254, 225, 158, 0 },
		{ 88, 10, 10, 128 }
	};
	/**
	 * Background colour built from FLAME[1]: (88 << 16) + (10 << 8) + 10 = 0x580A0A.
	 */
	private static final int RGB = ( ( FLAME[1][0] << 16 ) + ( FLAME[1][1] << 8 ) +
		FLAME[1][2] );
	private GameLevel       gameModel = null;

	private static int cameraX;

	private static int cameraY;
	private AnimatedSprite2 buttonSprites;
	private boolean 		needsRedraw;
	private int blink = 0;
	private int[] colorLookup;

	public GameViewState( String name, GameContext stateManager )
	{
		super( name, stateManager );
		// The palette has 256 entries and is read at pixel + 64, so pixel bytes must lie in
		// -64..191.
		colorLookup = ImageUtil.buildPalette( FLAME, 256 );
		tilesPerViewHorisontal--;
	}


	/**
	 * Invoked when this state is switched in
	 *
	 * @param param The level to display
	 * @return True to indicate the switch can occur
	 */
	public boolean enter( Object param )
	{
		gameModel = ( GameLevel )param;
		buttonSprites = ( AnimatedSprite2 ) ResourceManager.getInstance().getResource( "SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID );

		needsRedraw = true;
		return true;
	}


	/**
	 * Invoked when this state is switched out
	 */
	public void exit()
	{
		buttonSprites = null;
		gameModel = null;

		// Wait until the fire key is released
		while( ( ( ( GameCanvas ) stateManager ).getKeyStates() & 0x100 ) != 0 );
	}    

	private static int min( int a, int b )
	{
		if( a > b )
			return b;

		return a;
	}

	/**
	 * Bresenham line that steps along the longer axis, left to right, with the end point excluded.
	 * Every step draws a 4 px dot.
	 */
	private void drawLine( Graphics g, int x0, int y0, int x1, int y1 )
	{
		boolean steep = java.lang.Math.abs( y1 - y0 ) > java.lang.Math.abs( x1 - x0 );
 
		if ( steep )
		{
			int temp = x0;
			x0 = y0;
			y0 = temp;
			temp = x1;
			x1 = y1;
			y1 = temp;
		}
		if ( x0 > x1 )
		{
			int temp = x0;
			x0 = x1;
			x1 = temp;
			temp = y0;
			y0 = y1;
			y1 = temp;
		}
		int deltax = x1 - x0;
		int deltay = java.lang.Math.abs ( y1 - y0 );
		int error = 0;
		int ystep;
		int y = y0;
		int x;

		if ( y0 < y1 )
			ystep = 1;
		else
			ystep = -1;

		if( steep )
			for ( x = x0; x < x1; x++ )
      {
				// When steep, x and y are swapped, so this checks the same 10..166 by 10..200
				// screen area as the other branch.
				if( y <= 166 && y >= 10 )
        {
					if( x <= 200 && x >= 10 )
          {
						// The counter persists across lines and redraws: 5 dark dots, then 6 red
						// ones (blink 5..10), then it resets to 0.
						if( blink < 5 )
          {
							g.setColor( 0x121212 );
							blink++;
						}
						else
          {
							g.setColor( 0xff0000 );
							blink++;
							if ( blink > 10 ) blink = 0;
						}

						g.fillArc( y - ( 2 ), x - ( 2 ), ( 4 ), ( 4 ), 0, 360 );
					}
				}

				error += deltay;

				if ( 2 * error >= deltax )
        {
					y += ystep;
					error -= deltax;
				}
			}
		else
    {
			for ( x = x0; x < x1; x++ )
        {
				if( x <= 166 && x >= 10 )
          {
					if( y <= 200 && y >= 10 )
          {
						if( blink < 5 )
          {
							g.setColor( 0x121212 );
							blink++;
						}
						else
          {
							g.setColor( 0xff0000 );
							blink++;
							if ( blink > 10 ) blink = 0;
						}

						g.fillArc( x - ( 2 ), y - ( 2 ), ( 4 ), ( 4 ), 0, 360 );
					}
				}

				error += deltay;

				if ( 2 * error >= deltax )
        {
					y += ystep;
					error -= deltax;
				}
			}
		}
	}


	private void drawObject(Graphics g,   int t, int x1, int y1) 
  {
		Link b2 = gameModel.checkpoints[t];
		// Node position in view pixels, centred on (78, 95). The line below is mirrored in both
		// axes to match the mirrored map.
		int bdx = ( b2.position.x >> ( 10 ) >> tilesPerViewHorisontal ) - cameraX  + 78;
		int bdy = ( b2.position.y >> ( 10 ) >> tilesPerViewHorisontal ) - cameraY  + 95;
		drawLine( g, 156 - bdx + 10, 190 - bdy + 10, 156 - x1 + 10, 190 - y1 + 10 );

		int displayFrame;
		// Bit 0x40 marks a visit, with polarity set by the sign: non-negative nodes are visited
		// when it is set, negative ones when it is clear.
		if( gameModel.checkpoints[t].kind >= 0 ) 
    {
			if(( gameModel.checkpoints[t].kind & 0x40 ) != 0 ) 
				return;
			else
      {
				gameModel.checkpoints[t].kind |= 0x40;
				displayFrame = b2.kind & ~0x40;
			}
		}
		else 
    {
			if(( gameModel.checkpoints[t].kind & 0x40 ) == 0 ) 
				return;
			else
      {
				gameModel.checkpoints[t].kind ^= 0x40;
				displayFrame = b2.kind | 0x40;
			}
		}
		// df has the mark in its unvisited state, so the tests below ignore it.
		int df = displayFrame;

		// A leaf follows one child only, preferring the front one.
		if( b2.behaviour instanceof SetPositionAction ) 
    {
			if( b2.linkA >= 0 ) 
				drawObject(g, b2.linkA, bdx, bdy );
			else if( b2.linkB >= 0 ) 
				drawObject(g, b2.linkB, bdx, bdy );
			else
				return;          
		}
		else
    {
			if(( b2.linkA >= 0 ) && (( df != 2 ) && ( df != 4 ) &&
						(!((df == -2 )  && ( b2.linkB >= 0 )))))
				drawObject(g, b2.linkA, bdx, bdy );

			if(( b2.linkB >= 0 ) && ( df != 3 ) && ( df != 5 )
					&& ( df != 6 ) &&
            (!(( df == -3 ) && ( b2.linkA >= 0 ))))
				drawObject(g,  b2.linkB, bdx, bdy );
		}
	}

	/**
	 * Draws the arrow pointing towards the current target node.
	 */
	private void drawDirectionArrow( Graphics g ) 
  {

		// The shift amount is fixedBits - 1, so the centre is (78, 95) in fixed point.
		int mx = 156 << Constants.FIXED_SHIFT - 1;   //[mx; my] - arrow centre
		int my = 190 << Constants.FIXED_SHIFT - 1;
		int width;
		int height;

		// Past half the progress (0.5 in fixed point), the arrow points to the next node,
		// otherwise to the previous one.
		if( gameModel.trackPosition > ( 1 << Constants.FIXED_SHIFT - 1 )) 
    {
			width = gameModel.farCheckpoint.position.x >> 2;
			height = gameModel.farCheckpoint.position.y >> 2;
		}
		else
    {
			width = gameModel.midCheckpoint.position.x >> 2;
			height = gameModel.midCheckpoint.position.y >> 2;
		}


		width >>= 1;
		height >>= 1;

		int x = ( width >> tilesPerViewHorisontal ) -
			( cameraX << ( Constants.FIXED_SHIFT)) + mx;
		int y = ( height >> tilesPerViewHorisontal ) -
			( cameraY << ( Constants.FIXED_SHIFT)) + my;
		
		
		// calculate angle which shows direction of motion in degrees
		int e = 360 - TrigTable.atan2( my - y, mx - x );
		// let length = 12
		int L = 12;
		int xEnd = mx + ( TrigTable.cos( e ) * ( L << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT));
		int yEnd = my + ( TrigTable.sin( e ) * ( L << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT));

		// the arrowhead corners lie 90 degrees to either side of the direction
		e += 90;

		if( e > 360 )
			e -= 360;

		int headLength = 6;
		int xArrow = -( TrigTable.cos( e ) * ( headLength << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT )) + mx;

		int yArrow = -( TrigTable.sin( e ) * ( headLength << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT )) + my;

		// the opposite corner
		e += 180;

		if( e > 360 )
			e -= 360;

		int xArrow2 = -(TrigTable.cos(e)*( headLength << (Constants.FIXED_SHIFT)) >> (Constants.FIXED_SHIFT)) + mx;

		int yArrow2 = -(TrigTable.sin(e)*( headLength << (Constants.FIXED_SHIFT)) >> (Constants.FIXED_SHIFT)) + my;

		//draw arrowhead with fillTriangle
		g.fillTriangle
			(
					( xEnd >> Constants.FIXED_SHIFT ) + 10,
					( yEnd >> Constants.FIXED_SHIFT ) + 10,
					( xArrow >> Constants.FIXED_SHIFT ) + 10,
					( yArrow >> Constants.FIXED_SHIFT ) + 10,
					( xArrow2 >> Constants.FIXED_SHIFT ) + 10,
					( yArrow2 >> Constants.FIXED_SHIFT ) + 10
			);

		// Undoes the marks drawObject set: clears 0x40 on non-negative nodes and sets it on
		// negative ones.
		for( int j = 0; j < gameModel.checkpointCount; j++ ) 
    {
			if( gameModel.checkpoints[j].kind >= 0 )
				gameModel.checkpoints[j].kind &= ~0x40;
			else
				gameModel.checkpoints[j].kind |= 0x40;
		}
	}

	private void drawView( Graphics g ) 
  {

		int backcolor = 0;
		
		int[] cdata = ScanlineRenderer.pixels;
		// Columns are bufferWidth wide. With 64: 3 columns, and Offset = 3 * 64 - 156 = 36.
		int WidthInCameraViewTiles = 156 / ScanlineRenderer.columnWidth + 1;
		int Offset = ( WidthInCameraViewTiles * ScanlineRenderer.columnWidth ) - ( 156 );
		int corr = ScanlineRenderer.columnWidth;
		int tileLimit = Terrain.cellsPerRow * Terrain.limitFactor;
		
		
		for( int i = 0; i < WidthInCameraViewTiles; i++ ) 
    {
			for( int y = 0; y < 190; y++ ) 
      {
				// fade out towards the top and bottom edges
				int a2;
				// Alpha fades over 30 px at the top and bottom edges. For example, y 15 gives 127.
				if( y < 30 )
					a2 = ( 255 *  y )  / 30;
				else if( y > 160 )
					a2 = ( 255 * ( 190 - y )) / 30;
				else
					a2 = 255;
				for( int x = i * corr; x < ( i + 1 ) * corr && x < 156; x++ ) 
        {
					// fade out towards the left and right edges
					int a1;
					// The byte cast can make a1 negative, but a1 << 24 keeps the same top byte:
					// (byte) 255 = -1, and -1 << 24 = 0xFF000000.
					if( x < 30 )
						a1 = min( a2, ( 255 * x ) / 30 );
					else if( x > 126 )
						a1 = min( a2, ( 255 * ( 156 - x )) / 30 );
					else
						a1 = ( byte )a2;
					
					// Columns and rows are written in reverse, which mirrors the map in both axes.
					int idx =( i + 1 ) * corr - x - 1 + ( 190 - y - 1) * ScanlineRenderer.columnWidth ;
					cdata[ idx ] = 0;
					// world position of this pixel
					int a3 = (( gameModel.playerPos.x >> 11 ) - 
							( 78 - x << tilesPerViewHorisontal ));
					
					int a4 = (( gameModel.playerPos.y >> 11 ) - 
							( 95 - y << tilesPerViewHorisontal ));
					
					int a5 = a3 / Terrain.tileSize;
					int a6 = a4 / Terrain.tileSize;
					int a7 = a5 + a6 * Terrain.cellsPerRow;
					
					if( a6 < Terrain.rows && a6 >= 0 
									&& a5 >= 0 && a5 < Terrain.cellsPerRow && a7 >= 0 
									&& a7 < Terrain.tileSets.length )
					{
						PixelBlock ta8 = Terrain.tileSets[a7];
						int a9 =  ( a3 % Terrain.tileSize ) + 
								(( a4 % Terrain.tileSize ) * Terrain.tileSize );
						if ( ta8 != null && a9 < tileLimit && a9 >= 0 
										&& ta8.pixels != null)
						{
							short square_id = Terrain.tileData[ta8.bankIndex][a9];
							cdata[ idx ] &= 0xffffff;
							if( cdata[ idx ] <= 1 )
								cdata[ idx ]= colorLookup[ ta8.pixels[square_id] + 
			64 ];
						}  else
							cdata[ idx ] = RGB;
					}
					else
						cdata[ idx ] = RGB;

					// Replace the alpha byte with the edge fade.
					cdata[ idx ] &= 0xffffff;
					cdata[ idx ] |= a1 << 24;
				}
			}
			// The last column draws only corr - Offset pixels from Offset. With the example above,
			// that is 28 px.
			if( i == WidthInCameraViewTiles - 1 )
				ImageUtil.drawRgb(g, cdata, Offset, corr, ( 156 - 
							( WidthInCameraViewTiles * corr ) + Offset + 10), 10, corr - Offset, 190, true);
			else
				ImageUtil.drawRgb(g, cdata, 0, corr, 10 + ( WidthInCameraViewTiles - i - 1 ) * 
						corr - Offset, 10, corr, 190, true);
		}

		// Must be set before drawObject and drawDirectionArrow, which both read it.
		cameraX = ( gameModel.playerPos.x >> (11)) >> tilesPerViewHorisontal;
		cameraY = ( gameModel.playerPos.y >> (11)) >> tilesPerViewHorisontal;
		Link startNode = gameModel.checkpoints[0];
		// the node paths are drawn at half scale
		tilesPerViewHorisontal++;
		// The root node is passed its own position, so its line has zero length.
		drawObject( g,0,( startNode.position.x >> 10 >> tilesPerViewHorisontal ) - cameraX + 78,( startNode.position.y >> 10 >> tilesPerViewHorisontal ) - cameraY + 95 );
		tilesPerViewHorisontal--;
		g.setColor( 0x00ff00 );
		drawDirectionArrow( g );
	} 

	public void paint( Graphics g )
  {
		// Draws once per enter. Later paints draw nothing until enter sets the flag again.
		if( needsRedraw == true )
    {
			needsRedraw = false;

			try 
      {
				drawView( g );
			} 
      catch( Exception ex ) 
      {
				// Drawing errors are printed and swallowed, so the soft key icons are still drawn.
				ex.printStackTrace();
			}

			if( buttonSprites != null )
      {
			buttonSprites.drawFrameAt(g, 1, 218 - buttonSprites.frameHeight, 4);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 218 - buttonSprites.frameHeight, 0);
		}
    }
	}


	public void handleKey( int key )
	{
		switch( key )
		{

			case -6:
			case -5:
                stateManager.changeState( "StateGame" );
				break;

			case -7:
				// TRUE tells the main menu the player came back from a game.
				stateManager.changeState( "StateMainMenu",  new Boolean( true ));
				break;					 

		}
	}

}
