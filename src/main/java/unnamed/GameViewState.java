/*
 * Renders a one-off overview map: faded, colour-mapped terrain around the player, the checkpoint
 * graph as blinking dotted lines, and an arrow toward the current target checkpoint. enter stores
 * the GameLevel and asks for a redraw. The next paint runs drawView, which blits the terrain
 * strips, sets the static camera, walks the graph with drawObject and then calls
 * drawDirectionArrow. drawObject marks visited checkpoints through bit 0x40 of kind, and the loop
 * ending drawDirectionArrow clears those marks, so that order must hold.
 */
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
	 * Static, so each constructed instance lowers it by one: from 3, one construction leaves 2.
	 * Each map pixel spans 1 << zoomShift units of a position already shifted right by 11.
	 */
	private static int zoomShift = 3;
	// Colour gradient for the map palette; the second row also gives the background colour
	private static final int[][] FLAME = {
		{ 254, 225, 158, 0 },
		{ 88, 10, 10, 128 }
	};
	/**
	 * FLAME's second row packed as 0xRRGGBB: 88, 10, 10 give 0x580A0A.
	 */
	private static final int BACKGROUND_RGB = ( ( FLAME[1][0] << 16 ) + ( FLAME[1][1] << 8 ) +
		FLAME[1][2] );
	private GameLevel       gameModel = null;

	/**
	 * Camera in map pixels; drawView sets it after the terrain pass, and drawObject and
	 * drawDirectionArrow read it.
	 */
	private static int cameraX;

	private static int cameraY;
	private AnimatedSprite2 buttonSprites;
	/**
	 * Set by enter and cleared by the first paint, so the map is drawn once per entry.
	 */
	private boolean 		needsRedraw;
	/**
	 * Kept across drawLine calls so the dashes run on between segments: values 0 to 4 draw dark
	 * grey, 5 to 10 draw red, then it wraps to 0.
	 */
	private int blink = 0;
	private int[] colorLookup;

	public GameViewState( String name, GameContext stateManager )
	{
		super( name, stateManager );
		colorLookup = ImageUtil.buildPalette( FLAME, 256 );
		zoomShift--;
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
		while( ( stateManager.getKeyStates() & GameCanvas.FIRE_PRESSED ) != 0 );
	}    

	private static int min( int a, int b )
	{
		if( a > b )
			return b;

		return a;
	}

	/**
	 * Bresenham walk that draws a 4-pixel dot per step. Steep lines swap axes so x advances by
	 * one, and the steep branch swaps back by passing y as the screen x. The loop stops before x1,
	 * and dots are kept within 10..166 across and 10..200 down.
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
				if( y <= 166 && y >= 10 )
        {
					if( x <= 200 && x >= 10 )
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

						g.fillArc( y - ( 2 ), x - ( 2 ), ( 4 ), ( 4 ), 0, 360 );
					}
				}

				error += deltay;

				// For deltax 4 and deltay 2, twice the error reaches deltax on the first and third
				// steps, so y moves twice.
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


	/**
	 * Recursively traces the checkpoint graph, drawing a dotted line from the parent's map
	 * position to this node's, then following linkA and linkB where they are not negative. The
	 * line is drawn before the visited test, so a node reached twice gets both incoming lines but
	 * is expanded only once, which stops loops from recursing forever.
	 */
	private void drawObject(Graphics g,   int index, int parentX, int parentY) 
  {
		Link node = gameModel.checkpoints[index];
		int nodeX = ( node.position.x >> ( 10 ) >> zoomShift ) - cameraX  + 78;
		int nodeY = ( node.position.y >> ( 10 ) >> zoomShift ) - cameraY  + 95;
		drawLine( g, 156 - nodeX + 10, 190 - nodeY + 10, 156 - parentX + 10, 190 - parentY + 10 );

		int kind;
		// For kind >= 0 the unvisited state has bit 0x40 clear and visiting sets it; for a
		// negative kind the bit starts set and visiting clears it.
		if( gameModel.checkpoints[index].kind >= 0 ) 
    {
			if(( gameModel.checkpoints[index].kind & 0x40 ) != 0 ) 
				return;
			else
      {
				gameModel.checkpoints[index].kind |= 0x40;
				kind = node.kind & ~0x40;
			}
		}
		else 
    {
			if(( gameModel.checkpoints[index].kind & 0x40 ) == 0 ) 
				return;
			else
      {
				gameModel.checkpoints[index].kind ^= 0x40;
				kind = node.kind | 0x40;
			}
		}
		// kind has the mark in its unvisited state, so the tests below ignore it.
		// A leaf follows one child only, preferring the front one.
		if( node.behaviour instanceof SetPositionAction ) 
    {
			if( node.linkA >= 0 ) 
				drawObject(g, node.linkA, nodeX, nodeY );
			else if( node.linkB >= 0 ) 
				drawObject(g, node.linkB, nodeX, nodeY );
			else
				return;          
		}
		else
    {
			// linkA is skipped for kinds 2 and 4, and linkB for kinds 3, 5 and 6. Kind -2 with
			// both links follows only linkB, and kind -3 with both links follows only linkA.
			if(( node.linkA >= 0 ) && (( kind != 2 ) && ( kind != 4 ) &&
						(!((kind == -2 )  && ( node.linkB >= 0 )))))
				drawObject(g, node.linkA, nodeX, nodeY );

			if(( node.linkB >= 0 ) && ( kind != 3 ) && ( kind != 5 )
					&& ( kind != 6 ) &&
            (!(( kind == -3 ) && ( node.linkA >= 0 ))))
				drawObject(g,  node.linkB, nodeX, nodeY );
		}
	}

	/**
	 * Draws the arrow pointing towards the current target node.
	 */
	private void drawDirectionArrow( Graphics g ) 
  {

		// Precedence makes this 156 << (FIXED_SHIFT - 1), which is 78 in fixed point, the view's
		// horizontal centre; my is 95 likewise.
		int mx = 156 << Constants.FIXED_SHIFT - 1;   //[mx; my] - arrow centre
		int my = 190 << Constants.FIXED_SHIFT - 1;
		int targetX;
		int targetY;

		if( gameModel.trackPosition > ( 1 << Constants.FIXED_SHIFT - 1 )) 
    {
			targetX = gameModel.farCheckpoint.position.x >> 2;
			targetY = gameModel.farCheckpoint.position.y >> 2;
		}
		else
    {
			targetX = gameModel.midCheckpoint.position.x >> 2;
			targetY = gameModel.midCheckpoint.position.y >> 2;
		}


		// Together with the shift by 2 this divides by 8. With FIXED_SHIFT 8, 3 + 8 matches the
		// camera's shift by 11, so both terms below are map pixels in fixed point.
		targetX >>= 1;
		targetY >>= 1;

		int x = ( targetX >> zoomShift ) -
			( cameraX << ( Constants.FIXED_SHIFT)) + mx;
		int y = ( targetY >> zoomShift ) -
			( cameraY << ( Constants.FIXED_SHIFT)) + my;
		
		
		// calculate angle which shows direction of motion in degrees
		int angle = 360 - TrigTable.atan2( my - y, mx - x );
		// let length = 12
		int L = 12;
		int xEnd = mx + ( TrigTable.cos( angle ) * ( L << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT));
		int yEnd = my + ( TrigTable.sin( angle ) * ( L << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT));

		// the arrowhead corners lie 90 degrees to either side of the direction
		angle += 90;

		if( angle > 360 )
			angle -= 360;

		int headLength = 6;
		int xArrow = -( TrigTable.cos( angle ) * ( headLength << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT )) + mx;

		int yArrow = -( TrigTable.sin( angle ) * ( headLength << ( Constants.FIXED_SHIFT )) >>
				( Constants.FIXED_SHIFT )) + my;

		// the opposite corner
		angle += 180;

		if( angle > 360 )
			angle -= 360;

		int xArrow2 = -(TrigTable.cos(angle)*( headLength << (Constants.FIXED_SHIFT)) >> (Constants.FIXED_SHIFT)) + mx;

		int yArrow2 = -(TrigTable.sin(angle)*( headLength << (Constants.FIXED_SHIFT)) >> (Constants.FIXED_SHIFT)) + my;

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

		// Restores every checkpoint's bit 0x40 to its unvisited state so the next drawView can
		// trace the graph again.
		for( int j = 0; j < gameModel.checkpointCount; j++ ) 
    {
			if( gameModel.checkpoints[j].kind >= 0 )
				gameModel.checkpoints[j].kind &= ~0x40;
			else
				gameModel.checkpoints[j].kind |= 0x40;
		}
	}

	/**
	 * Each strip is written mirrored both ways, and the strips are placed right to left, which
	 * turns the terrain half a turn. With 64-wide strips, strip 0 lands at x 102, strip 1 at 38,
	 * and the 28-pixel last strip at 10.
	 */
	private void drawView( Graphics g ) 
  {

		int[] pixels = ScanlineRenderer.pixels;
		// Strips are columnWidth wide. With 64: 3 strips, and margin = 3 * 64 - 156 = 36.
		int stripCount = 156 / ScanlineRenderer.columnWidth + 1;
		int margin = ( stripCount * ScanlineRenderer.columnWidth ) - ( 156 );
		int stripWidth = ScanlineRenderer.columnWidth;
		int tileLimit = Terrain.cellsPerRow * Terrain.tileArea;
		
		
		for( int i = 0; i < stripCount; i++ ) 
    {
			for( int y = 0; y < 190; y++ ) 
      {
				// fade out towards the top and bottom edges
				int rowAlpha;
				// Rows within 30 of an edge fade linearly: y 15 gives 255 * 15 / 30 = 127.
				if( y < 30 )
					rowAlpha = ( 255 *  y )  / 30;
				else if( y > 160 )
					rowAlpha = ( 255 * ( 190 - y )) / 30;
				else
					rowAlpha = 255;
				for( int x = i * stripWidth; x < ( i + 1 ) * stripWidth && x < 156; x++ ) 
        {
					// fade out towards the left and right edges
					int alpha;
					// The byte cast can make alpha negative, but alpha << 24 keeps the same top byte:
					// (byte) 255 = -1, and -1 << 24 = 0xFF000000.
					if( x < 30 )
						alpha = min( rowAlpha, ( 255 * x ) / 30 );
					else if( x > 126 )
						alpha = min( rowAlpha, ( 255 * ( 156 - x )) / 30 );
					else
						alpha = ( byte )rowAlpha;
					
					int idx =( i + 1 ) * stripWidth - x - 1 + ( 190 - y - 1) * ScanlineRenderer.columnWidth ;
					pixels[ idx ] = 0;
					// world position of this pixel
					int worldX = (( gameModel.playerPos.x >> 11 ) - 
							( 78 - x << zoomShift ));
					
					// Screen point (78, 95) maps to the player. With zoomShift 2, x 80 gives (78 -
					// 80) << 2 = -8, so it lies 8 units right of the player.
					int worldY = (( gameModel.playerPos.y >> 11 ) - 
							( 95 - y << zoomShift ));
					
					int tileX = worldX / Terrain.tileSize;
					int tileY = worldY / Terrain.tileSize;
					int tileIndex = tileX + tileY * Terrain.cellsPerRow;
					
					if( tileY < Terrain.rows && tileY >= 0 
									&& tileX >= 0 && tileX < Terrain.cellsPerRow && tileIndex >= 0 
									&& tileIndex < Terrain.cells.length )
					{
						PixelBlock tile = Terrain.cells[tileIndex];
						int tileOffset =  ( worldX % Terrain.tileSize ) + 
								(( worldY % Terrain.tileSize ) * Terrain.tileSize );
						if ( tile != null && tileOffset < tileLimit && tileOffset >= 0 
										&& tile.pixels != null)
						{
							short pixel = Terrain.tileData[tile.bankIndex][tileOffset];
							pixels[ idx ] &= 0xffffff;
							if( pixels[ idx ] <= 1 )
								pixels[ idx ]= colorLookup[ tile.pixels[pixel] + 
			64 ];
						}  else
							pixels[ idx ] = BACKGROUND_RGB;
					}
					else
						pixels[ idx ] = BACKGROUND_RGB;

					pixels[ idx ] &= 0xffffff;
					pixels[ idx ] |= alpha << 24;
				}
			}
			// The last column draws only stripWidth - margin pixels from margin. With the example above,
			// that is 28 px.
			if( i == stripCount - 1 )
				ImageUtil.drawRgb(g, pixels, margin, stripWidth, ( 156 - 
							( stripCount * stripWidth ) + margin + 10), 10, stripWidth - margin, 190, true);
			else
				ImageUtil.drawRgb(g, pixels, 0, stripWidth, 10 + ( stripCount - i - 1 ) * 
						stripWidth - margin, 10, stripWidth, 190, true);
		}

		cameraX = ( gameModel.playerPos.x >> (11)) >> zoomShift;
		cameraY = ( gameModel.playerPos.y >> (11)) >> zoomShift;
		Link startNode = gameModel.checkpoints[0];
		// the node paths are drawn at half scale
		zoomShift++;
		// The shift by 10 plus the raised zoomShift matches the camera's 11 plus zoomShift. The
		// start node is passed as its own parent, so its first line has zero length and draws
		// nothing.
		drawObject( g,0,( startNode.position.x >> 10 >> zoomShift ) - cameraX + 78,( startNode.position.y >> 10 >> zoomShift ) - cameraY + 95 );
		zoomShift--;
		g.setColor( 0x00ff00 );
		drawDirectionArrow( g );
	} 

	public void paint( Graphics g )
  {
		if( needsRedraw == true )
    {
			needsRedraw = false;

			try 
      {
				drawView( g );
			} 
      catch( Exception ex ) 
      {
				ex.printStackTrace();
			}

			if( buttonSprites != null )
      {
			buttonSprites.drawFrameAt(g, 1, 218 - buttonSprites.frameHeight, 4);
			buttonSprites.drawFrameAt(g, 176 - buttonSprites.frameWidth - 1, 218 - buttonSprites.frameHeight, 0);
		}
    }
	}


	/**
	 * Key -7 passes Boolean true, which MainMenuState2 stores as returnedFromGame so its continue
	 * entry appears. Keys other than -5, -6 and -7 are ignored.
	 */
	public void handleKey( int key )
	{
		switch( key )
		{

			case -6:
			case -5:
                stateManager.changeState( "StateGame" );
				break;

			case -7:
				stateManager.changeState( "StateMainMenu",  new Boolean( true ));
				break;					 

		}
	}

}
