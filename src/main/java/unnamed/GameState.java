/*
 * Draws a map view of the level. Terrain around the player is built pixel by pixel in
 * ScanlineRenderer.pixels, with fading edges. The checkpoint graph is drawn over it as dashed
 * lines, followed by an arrow toward the next target. The picture is flipped on both axes and
 * framed by a 10-pixel border. enter stores the GameLevel and loads the button sprite. paint draws
 * everything once per entry. handleKey leaves to the main menu or to the game. exit drops both
 * references and then waits until fire is released.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameState extends BaseScreen
{
    // scale : 1/2^zoom
    private static int zoom = 3;
    /**
     * Two rows of four values each; ImageUtil.buildPalette spreads them over 256 entries. Row 1 also
     * supplies dimColor.
     */
    private static final int[][] colorTable
        = { { 0xFE, 0xE1, 0x9E, 0,   },
            { 0x58, 0x0A, 0x0A, 128, }
        };
    
    /**
     * Packs the first three entries of row 1 as 0xRRGGBB: (0x58 << 16) + (0x0A << 8) + 0x0A gives
     * 0x580A0A. It fills pixels that fall outside the map or on an empty tile.
     */
    private static final int dimColor
        = ((colorTable[1][0]) << 16 ) +
          ((colorTable[1][1]) << 8  ) +
          ((colorTable[1][2]) << 0  );
    
    // must enter state with a GameLevel
    private GameLevel state = null;
    
    /**
     * The player's position in map pixels (shifted right by 10, then by zoom). drawBackground sets
     * it just before drawJoint and drawAimArrow read it.
     */
    private static int cameraX, cameraY;
    
    private AnimatedSprite2 buttons;
    /**
     * Set by enter and cleared by the first paint, so the costly map is drawn once per entry.
     */
    private boolean dirty;

    /**
     * Kept across drawLine calls, so the dash pattern runs on from one segment to the next. Values
     * 0 to 4 give five dark dots, 5 to 10 give six red dots, and then the count resets.
     */
    private int dashCounter = 0;

    public GameState(String name, GameContext parent)
    {
        super( name, parent );
    }

    /**
     * drawBackground indexes this table with a tile colour value plus 64.
     */
    private int [] shades = ImageUtil.buildPalette( colorTable, 256 );

    public final boolean enter(Object param)
    {
        // The parameter must be a GameLevel, or the cast throws ClassCastException.
        state = (GameLevel) param;

        // The sprite may be missing, so paint checks it for null.
        buttons = (AnimatedSprite2) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        dirty = true;
        return true;
    }

    public final void exit()
    {
        buttons = null;
        state = null;

        while( (stateManager.getKeyStates() & GameCanvas.FIRE_PRESSED) != 0 );
    }
    
    private static int min(int a, int b)
    {
        // Returns the smaller value; drawBackground uses it to combine the edge fades.
        return a > b ? b : a;
    }

    private void drawLine(Graphics g, int x0, int y0, int x1, int y1) {
        // Bresenham line drawing. A steep line has its axes swapped so the loop always runs along
        // the longer axis.
        boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);

        if (steep) {
            int buf = x0;
            x0 = y0;
            y0 = buf;

            buf = x1;
            x1 = y1;
            y1 = buf;
        }

        // Swapping the end points makes the loop count x upward. x1 itself is never plotted.
        if (x0 > x1) {
            int xbuf = x1;
            x1 = x0;
            x0 = xbuf;

            int ybuf = y1;
            y1 = y0;
            y0 = ybuf;
        }
        int deltax = x1 - x0;
        int deltay = Math.abs(y1 - y0);
        int error = 0;
        int ystep;
        int y = y0;

        if (y0 < y1) {
            ystep = 1;
        } else {
            ystep = -1;
        }


        int x;
        if (steep) {
            for (x = x0; x < x1; x++) {
                // Plots only inside the view, which spans x 10 to 166 and y 10 to 188. In this
                // branch y holds the screen x.
                if (y <= 166 && y >= 10 && x <= 188 && x >= 10) {
                    if(dashCounter < 5)
                    {
                        g.setColor( 0x121212 );
                        dashCounter++;
                    }
                    else
                    {
                        g.setColor( 0xFF0000 );
                        dashCounter++;
                        if(dashCounter > 10) {
                            dashCounter = 0;
                        }
                    }

                    g.fillArc(y - 2, x - 2, 4, 4, 0, 360);
                }
                // Worked case (0,0) to (4,2): deltax is 4 and deltay is 2. The plotted points are
                // (0,0), (1,1), (2,1) and (3,2), since y steps each time 2 * error reaches 4.
                error += deltay;

                if (2 * error >= deltax) {
                    y += ystep;
                    error -= deltax;
                }
            }
        } else {
            for (x = x0; x < x1; x++) {
                if (x <= 166 && x >= 10 && y <= 188 && y >= 10) {
                    if(dashCounter < 5)
                    {
                        g.setColor( 0x121212 );
                        dashCounter++;
                    }
                    else
                    {
                        g.setColor( 0xFF0000 );
                        dashCounter++;
                        if(dashCounter > 10) {
                            dashCounter = 0;
                        }
                    }

                    g.fillArc(x - 2, y - 2, 4, 4, 0, 360);
                }
                error += deltay;
                if (2 * error >= deltax) {
                    y += ystep;
                    error -= deltax;
                }
            }
        }
    }

    /**
     * Walks the checkpoint graph depth-first from checkpoint i. It draws a segment back to the
     * parent's screen position, then follows linkA and linkB as child indices. The visited mark
     * keeps cycles from looping forever.
     */
    private void drawJoint( Graphics gg, int i, int screenX, int screenY )
    {
        Link current = state.checkpoints[i];

        // Map pixels relative to the camera, plus half the 156x178 view. Example with zoom 3:
        // position.x 1048576 becomes 1024, then 128; with cameraX 100 that gives 128 - 100 + 78 =
        // 106.
        int currentX = (( current.position.x >> 10 ) >> zoom ) - cameraX + 78;
        int currentY = (( current.position.y >> 10 ) >> zoom ) - cameraY + 89;
        // The root call passes the checkpoint's own position, so its segment has zero length and
        // the loop in drawLine draws nothing.
        drawLine(gg, 156-currentX + 10, 178-currentY + 10, 156-screenX + 10, 178-screenY + 10);
        int type;

        // bit 0x40 marks a checkpoint as visited; its meaning flips with the sign of kind
        if( state.checkpoints[i].kind >= 0 )
        {
            if( ( state.checkpoints[i].kind & 0x40 ) != 0 )
            {
                return;
            }
            state.checkpoints[i].kind |= 0x40;

            // For a negative kind, 0x40 is set while unvisited and cleared on visit. Setting it
            // back here in type restores the original kind, so in both branches type is the kind
            // without the visited mark.
            type = (current.kind & ~0x40);
        }
        else
        {
            if( ( state.checkpoints[i].kind & 0x40 ) == 0 )
            {
                return;
            }
            state.checkpoints[i].kind ^= 0x40;
            type = (current.kind | 0x40          );
        }

        // SetPositionAction checkpoints follow linkA if it is non-negative, otherwise linkB.
        if( current.behaviour instanceof SetPositionAction )
        {
            if( current.linkA >= 0 )
            {
                drawJoint( gg, current.linkA, currentX,
                                                                  currentY );
            }
            else
            {
                if( current.linkB < 0 )
                {
                    return;
                }

                drawJoint( gg, current.linkB, currentX, currentY );
            }

            return;
        }

        // Follow linkA unless the type is 2 or 4, or the type is -2 with a non-negative linkB.
        if( current.linkA >= 0 &&
                type != 2 &&
                type != 4 &&
                ( type != -2 || current.linkB < 0 ) )
        {
            drawJoint( gg, current.linkA, currentX,
                                                              currentY );
        }

        // Follow linkB unless it is negative, the type is 3, 5 or 6, or the type is -3 with a
        // non-negative linkA.
        if( current.linkB < 0 ||
            type == 3 ||
            type == 5 ||
            type == 6 ||
            ( type == -3 && current.linkA >= 0 ) )
        {
            return;
        }

        drawJoint( gg, current.linkB, currentX,
                currentY );
    }

    private void drawAimArrow( Graphics g )
    {
        // Half the view size in fixed point. The arrow is drawn around the view centre.
        int screenCenterX = 156 << (Constants.FIXED_SHIFT - 1);
        int screenCenterY = 178 << (Constants.FIXED_SHIFT - 1);

        int cpX, cpY;

        // Aims at farCheckpoint while trackPosition is above 1 << (FIXED_SHIFT - 1), otherwise at
        // midCheckpoint.
        if( state.trackPosition > ( 1 << (Constants.FIXED_SHIFT - 1 ) ) )
        {
            cpX = state.farCheckpoint.position.x >> 2;
            cpY = state.farCheckpoint.position.y >> 2;
        }
        else
        {
            cpX = state.midCheckpoint.position.x >> 2;
            cpY = state.midCheckpoint.position.y >> 2;
        }

        // The screenCenter terms cancel, leaving the camera position minus the target along each
        // axis. The angle is then taken as 360 minus it.
        int theta = 360 - TrigTable.atan2( screenCenterY - ((cpY >> zoom) - (cameraY << Constants.FIXED_SHIFT) + screenCenterY),
                screenCenterX - ((cpX >> zoom) - (cameraX << Constants.FIXED_SHIFT) + screenCenterX));

        // The tip lies 12 pixels from the centre along theta.
        int triCenterX = screenCenterX + ( ( TrigTable.cos( theta ) * ( 12 << Constants.FIXED_SHIFT ) ) >> Constants.FIXED_SHIFT );
        int triCenterY = screenCenterY + ( ( TrigTable.sin( theta ) * ( 12 << Constants.FIXED_SHIFT ) ) >> Constants.FIXED_SHIFT );

        // The two base corners sit at theta + 90 and theta + 270, each 6 pixels from the centre.
        // Each step wraps an angle above 360 back down by 360.
        theta += 90;

        if( theta > 360 )
        {
            theta -= 360;
        }

        int p0x = screenCenterX - ( ( TrigTable.cos( theta ) * ( 6 << Constants.FIXED_SHIFT ) ) >> Constants.FIXED_SHIFT );
        int p0y = screenCenterY - ( ( TrigTable.sin( theta ) * ( 6 << Constants.FIXED_SHIFT ) ) >> Constants.FIXED_SHIFT );

        theta += 180;

        if( theta > 360 )
        {
            theta -= 360;
        }

        int p1x = screenCenterX - ( ( TrigTable.cos( theta ) * ( 6 << Constants.FIXED_SHIFT ) ) >> Constants.FIXED_SHIFT );
        int p1y = screenCenterY - ( ( TrigTable.sin( theta ) * ( 6 << Constants.FIXED_SHIFT ) ) >> Constants.FIXED_SHIFT );

        // Leaves fixed point and adds the 10-pixel border.
        g.fillTriangle( 10 + ( triCenterX >> Constants.FIXED_SHIFT), 10 + (triCenterY >> Constants.FIXED_SHIFT),
                10 + ( p0x >> Constants.FIXED_SHIFT ), 10 + ( p0y >> Constants.FIXED_SHIFT ),
                10 + ( p1x >> Constants.FIXED_SHIFT ), 10 + ( p1y >> Constants.FIXED_SHIFT ) );

        // Undoes the visited marks set by drawJoint, which runs just before this, so the next walk
        // starts from unvisited checkpoints.
        for( int i = 0; i < state.checkpointCount; i++ )
        {
            if( state.checkpoints[i].kind >= 0 )
            {
                state.checkpoints[i].kind &= ~0x40;
            }
            else
            {
                state.checkpoints[i].kind |= 0x40;
            }
        }
    }

    private void drawBackground(Graphics g) {
        // screen region to draw
        final int yMin = 0;
        final int yMax = 178;
        final int xMax = 156;

        // destination pixels
        final int[] pixels = ScanlineRenderer.pixels;
        final int width = ScanlineRenderer.columnWidth;

        // Example with columnWidth 32: 156 / 32 + 1 gives 5 columns, 160 pixels wide, so marginX
        // is 4 pixels cut from the last column.
        final int columns = xMax / ScanlineRenderer.columnWidth + 1;
        // part of the last column that lies past xMax
        final int marginX = columns * width - xMax;

        // The upper bound that tileOffset is checked against.
        final int tileMaxIndex = Terrain.cellsPerRow * Terrain.tileArea;

        // constants that do not change in the loop
        final int xScreenCenter = xMax / 2;
        final int yScreenCenter = yMax / 2;

        GameLevel state = this.state;

        // tile coordinates
        int tx, ty;
        int tileIndex, tileOffset;
        // tile
        PixelBlock tile;
        // [x,y] in the screen
        int screenX, screenY;
        // world pixel location of [screenX, screenY]
        int x, y;

        int offset;

        short pixel;

        int shade, alpha;

        // while there are columns to draw
        for ( int column = 0; column < columns; column++ )
        {
            for (  screenY = yMin; screenY < yMax; screenY++ )
            {
                // brightness at row screenY, fading near the top and bottom
                shade = screenY < 30
                    ? 255 * screenY / 30
                    : screenY > 148
                    ? 255 * (yMax - screenY) / 30
                    : 255;

                // for the whole line (or until xMax limit)
                for (   screenX = (column) * width;
                        screenX < (column + 1) * width && screenX < xMax;
                        screenX++ )
                {
                    // Fades alpha over 30 pixels at the left and right edges, capped by the row
                    // shade, so corners take the lower of the two. Example: screenX 15 on row 100
                    // gives min(255, 127) = 127.
                    if ( screenX < 30 )
                    {
                        alpha = min( shade, 255 * screenX / 30 );
                    }
                    else
                    if ( screenX > 126 )
                    {
                        alpha = min( shade, 255 * (xMax - screenX) / 30 );
                    }
                    else
                    {
                        // Casting 255 to byte gives -1, and -1 << 24 is 0xFF000000, the same top
                        // byte as 255 << 24.
                        alpha = (byte) shade;
                    }

                    // mirror the image drawn
                    offset = (column + 1) * width - screenX - 1
                        + (yMax - screenY - 1) * ScanlineRenderer.columnWidth;

                    // Because the pixel is zeroed here, the <= 0x1 test below holds for every
                    // in-tile pixel.
                    pixels[ offset ] = 0x0;

                    // current pixel to compute in the world
                    x = (state.playerPos.x >> 10) - ((xScreenCenter - screenX) << zoom);
                    // Screen offsets from the centre are scaled up by 2^zoom, so at zoom 3 each
                    // screen pixel steps 8 world pixels.
                    y = (state.playerPos.y >> 10) - ((yScreenCenter - screenY) << zoom);

                    tx = x / Terrain.tileSize;
                    ty = y / Terrain.tileSize;
                    tileIndex = tx + ty * Terrain.cellsPerRow;

                    // The checks reject negative or out-of-range tile coordinates, which would
                    // otherwise wrap into a wrong row or leave the array.
                    if ( ty < Terrain.rows && ty >= 0 && tx >= 0 && tx < Terrain.cellsPerRow
                            && tileIndex >= 0 && tileIndex < Terrain.cells.length )
                    {
                        tile = Terrain.cells[ tileIndex ];

                        // Row-major offset within the tile. It can go negative for negative x or
                        // y, which the next test rejects.
                        tileOffset
                            = x % Terrain.tileSize
                            + y % Terrain.tileSize * Terrain.tileSize;

                        // if the pixel is actually in the tile
                        if ( tile != null && tileOffset < tileMaxIndex
                                && tileOffset >= 0 && tile.pixels != null )
                        {
                            pixel
                                = Terrain.tileData
                                [ tile.bankIndex ]
                                        [ tileOffset ];

                            pixels[ offset ] &= 0x00FFFFFF;
                            if( pixels[ offset ] <= 0x1 )
                            {
                                // The value from tileData indexes this tile's colour values.
                                // Adding 64 selects the palette entry.
                                pixels[ offset ]
                                       = shades
                                           [ ( ( tile.pixels[ pixel ] ) + 64 ) ];
                            }
                        }
                        else
                        {
                            pixels[ offset ] = dimColor;
                        }
                    }
                    else
                    {
                        pixels[ offset ] = dimColor;
                    }
                    // Clears the top byte and then stores alpha there, for the alpha-enabled
                    // drawRgb calls below.
                    pixels[offset] &= 0x00FFFFFF;
                    pixels[offset] |= alpha << 24;
                }
            }
            // The last column skips its first marginX pixels, which lie past xMax.
            if( column == columns - 1 )
            {
                ImageUtil.drawRgb( g, pixels, marginX, width, 10 - ((columns*width)-xMax) + marginX, 10,
                        width - marginX, yMax, true );
            }
            else
            {
                // Columns are placed right to left, so column 0 ends up rightmost; together with
                // the reversed offset, this flips the image horizontally.
                ImageUtil.drawRgb(g, pixels, 0, width, 10 + (columns - column - 1) * width - marginX, 10,
                        width,
                        yMax, true);
            }
        }
        // This must run before drawJoint and drawAimArrow, which work relative to the camera.
        cameraX = ( state.playerPos.x >> 10 ) >> zoom;
        cameraY = ( state.playerPos.y >> 10 ) >> zoom;
        
        drawJoint(g, 0, ((state.checkpoints[ 0 ].position.x >> 10 ) >> zoom) - cameraX + 78,
                          ((state.checkpoints[ 0 ].position.y >> 10 ) >> zoom) - cameraY + 89);

        g.setColor( 0x00FF00 );

        drawAimArrow( g );
    }
    
    public final void paint( Graphics g )
    {
        if( dirty )
        {
            dirty = false;
            try
            {
                drawBackground( g );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }

            if( buttons != null )
            {
                // Frames 4 and 0 sit at the bottom-left and bottom-right corners.
                buttons.drawFrameAt( g, 1, 206 - buttons.frameHeight, 4 );
                buttons.drawFrameAt(g, 176 - buttons.frameWidth - 1, 206 - buttons.frameHeight, 0);
            }
        }
    }

    public final void handleKey( int key )
    {
        // Key -7 returns to the main menu with a true flag. Keys -6 and -5 start the game.
        if( key == -7 )
        {
            stateManager.changeState( "StateMainMenu", new Boolean( true ) );
        }
        else
        if( key == -6 || key == -5 )
        {
            stateManager.changeState( "StateGame" );
        }
    }

}
