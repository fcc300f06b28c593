/*
 * Draws a radar view once per entry: a terrain minimap faded at its edges, the checkpoint route as
 * blinking dots, an arrow towards the next target and two button icons. enter takes the GameLevel
 * and sets needsRender, and paint renders only while that flag is set, so later paint calls draw
 * nothing. renderRadar fills the shared ScanlineRenderer buffer strip by strip, sets the camera,
 * walks the route with drawWaypoint, then calls drawDirectionArrow, which also clears the visited
 * marks the walk leaves on the checkpoints.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;

// Radar screen: draws the terrain around the player, the route through the checkpoints
// and an arrow pointing towards the current target.
public final class RadarState extends BaseScreen
{
    private AnimatedSprite2 buttonSprite;

    private GameLevel level;
    /**
     * Static and shared: it starts at 3 and each constructor call lowers it by one, so with one
     * instance the map uses 2. renderRadar raises it by one around the route walk, because
     * checkpoint positions there are shifted by 10 instead of 11.
     */
    private static int zoomShift = 3;
    /**
     * Runs through 0 to 10 over all dots and keeps its value between lines: five dark dots, then
     * six red ones.
     */
    private int blinkCounter;
    /**
     * Map coordinates of the player, set by renderRadar before the route and arrow use them.
     */
    private static int camX, camY;
    private boolean needsRender;

    private final static int paletteData[][] =
    {
        {0xFE, 0xE1, 0x9E, 0x00},
        {0x58, 0x0a, 0x0a, 128},
    };

    private int[] palette;
    
    /**
     * Row 1 packed as 0xRRGGBB, used where the map falls outside the terrain or a tile is missing.
     */
    private final static int backColor = 
        (paletteData[1][0] << 16) + 
        (paletteData[1][1] << 8) + 
            paletteData[1][2];

    // Constructor.
    public RadarState(String stateName, GameContext context)
    {
        super(stateName, context);
        --RadarState.zoomShift;
        
        level = null;
        blinkCounter = 0;
        // Looked up in renderRadar with a tile byte plus 64.
        palette = ImageUtil.buildPalette(paletteData, 256);
    } 

    public final boolean enter(Object param)
    {
        // The parameter must be the GameLevel to show; the cast fails on anything else.
        level = (GameLevel)param;
        
        buttonSprite = (AnimatedSprite2)ResourceManager.getInstance().getResource(
            "SPRITE_BUTTONS",
            WagonsMIDlet.immediateResourcesPoolID);
        needsRender = true;
        return true;
    }

    public final void exit()
    {
        buttonSprite = null;
        level = null;
        
        // Wait, while button (key state bit 0x1000) will be released.
        while ((stateManager.getKeyStates() & 0x1000) != 0)
        {
        }
    }

    private static int minOf(int x1, int x2)
    {
        if (x1 > x2)
        {
            return x2;
        }
        
        return x1;       
    }

    // Bresenham line drawn as blinking dots, clipped to the radar area.
    private void drawDashedLine(Graphics g, int x1_, int y1_, int x2_, int y2_) 
    {
        // Steep lines swap x and y so the loop always steps along the longer axis, leaving no gaps
        // between dots.
        boolean steep = Math.abs(y2_ - y1_) > Math.abs(x2_ - x1_);
        if (steep) 
        {
            int xs = x1_;
            x1_ = y1_;
            y1_ = xs;
            xs = x2_;
            x2_ = y2_;
            y2_ = xs;
        }
        // Swapping the endpoints makes x increase through the loop.
        if (x1_ > x2_) 
        {
            int xs = x2_;
            x2_ = x1_;
            x1_ = xs;
            xs = y1_;
            y1_ = y2_;
            y2_ = xs;
        }
      
        // error grows by dy per step and y moves once twice the error reaches dx; with dx 4 and dy
        // 2, y steps after x steps 1 and 3. The loop stops before x2_, so the end point gets no
        // dot.
        int dx = x2_ - x1_;
        int dy = Math.abs(y2_ - y1_);
        int error = 0; 
        int ystep = 0;
        int y = y1_;
        if (y1_ < y2_) ystep = 1;
        else ystep = -1;
        if(steep)
        {
          // Coordinates are swapped back here, so y is the screen x and must lie in 10..230, and x
          // the screen y in 10..280.
          for( int x = x1_;x<x2_; x++)
          {
              if( y <= 230 && y >= 10 && x <= 280 && x >= 10 )
              {
                  if(blinkCounter < 5){
                      g.setColor(0x120012);
                      blinkCounter++;
                  }else{
                      g.setColor(0xFF0000);
                      blinkCounter++;
                      if(blinkCounter>10)blinkCounter=0;
                  }
                  g.fillArc(y-2,x-2,4,4,0,360);
              }
              error = error + dy;
              if((2 * error)>=dx)
              {
                  y = y + ystep;
                  error = error - dx;
              }
          }    
        }else
        {
          for( int x = x1_;x<x2_; x++)
          {
              if( x <= 230 && x >= 10 && y <= 280 && y >= 10 )
              {
                  if(blinkCounter < 5){
                      g.setColor(0x120012);
                      blinkCounter++;
                  }else{
                      g.setColor(0xFF0000);
                      blinkCounter++;
                      if(blinkCounter>10)blinkCounter=0;
                  }
                  g.fillArc(x-2,y-2,4,4,0,360);
              }
              error = error + dy;
              if((2 * error)>=dx)
              {
                  y = y + ystep;
                  error = error - dx;
              }
          }    
        }
    }

  // Draws the line from the previous point to checkpoint index and follows the route from there.
  // Bit 0x40 of the checkpoint flags marks checkpoints already visited in this pass.
  private void drawWaypoint(Graphics g, int index, int parentX, int parentY)
  {
    Link node = level.checkpoints[index];
    // Map coordinates as in renderRadar: position >> 10 >> (zoomShift + 1) equals the >> 11 >>
    // zoomShift used for camX, and 110, 135 is the map centre where the player sits.
    int x = (node.position.x >> 10 >> zoomShift) - camX + 110, y = (node.position.y >> 10 >> zoomShift) - camY + 135, kind = node.kind;

      // Both axes are flipped to match the terrain, which renderRadar stores mirrored in both
      // directions.
      drawDashedLine(g, (220 - x ) + 10, (270 - y ) + 10,
                        (220 - parentX) + 10, (270 - parentY) + 10);
    
    // For non-negative flags a set 0x40 marks a visited checkpoint; for negative flags a cleared
    // 0x40 does. kind keeps the flags without the mark. Stopping at visited checkpoints ends the
    // recursion on looping routes.
    if (level.checkpoints[index].kind >= 0)
    {
      if ((level.checkpoints[index].kind & 0x40) != 0)
      {
        return;
      }
      
      level.checkpoints[index].kind |= 0x40;
      kind &= ~0x40;
    }
    else 
    {
      if ((level.checkpoints[index].kind & 0x40) == 0)
      {
        return;
      }
      
      level.checkpoints[index].kind ^= 0x40;
      kind |= 0x40;
    }

    // These nodes follow a single link, linkA or else linkB; a negative link means none.
    if (node.behaviour instanceof SetPositionAction) 
    {
      if (node.linkA >= 0)
      {
        drawWaypoint(g, node.linkA, x, y);
      }
      else
      {
        if (node.linkB >= 0)
        {
          drawWaypoint(g, node.linkB, x, y);
        }
        else
        {
          return;
        }
      }
    }
    else 
    {
      // Other nodes may follow both links, with kind deciding: 2 and 4 skip linkA, as does -2 when
      // linkB exists; 3, 5 and 6 skip linkB, as does -3 when linkA exists.
      if (node.linkA >= 0)
      {
        if (kind != 2   && 
            kind != 4 && 
            (kind != -2 || node.linkB < 0))
        {
          drawWaypoint(g, node.linkA, x, y);
        }
      }
      
      if (node.linkB >= 0)
      {
        if (! (kind == 3  || 
               kind == 5  || 
               kind == 6  || 
               (kind == -3 && 
                node.linkA >= 0)))
        {
          drawWaypoint(g, node.linkB, x, y);
        }
      }
      else
      {
        return;
      }
    }
  }

  private void drawDirectionArrow(Graphics g)
  {
      // '-' binds tighter than '<<', so this is 110 shifted by FIXED_SHIFT, the map centre
      // in fixed point.
      int centerX = 220 << Constants.FIXED_SHIFT - 1,
          centerY = 270 << Constants.FIXED_SHIFT - 1;
      int ax, ay;
      Link target;
      
      // farCheckpoint is the target once trackPosition passes one half in fixed point, otherwise
      // midCheckpoint.
      if (level.trackPosition > 1 << Constants.FIXED_SHIFT - 1)
      {
          ax = level.farCheckpoint.position.x >> 2;
          target = level.farCheckpoint;
      }
      else
      {
          ax = level.midCheckpoint.position.x >> 2;
          target = level.midCheckpoint;
      }
      
      ay = target.position.y >> 2;
      
      // The target ends up as position >> 3 >> zoomShift, set against camX and the centre in fixed
      // point.
      ax  = ax >> 1;
      ax  = (ax >> RadarState.zoomShift) - (camX << Constants.FIXED_SHIFT) + centerX;
      ay  = ay >> 1;
      ay = (ay >> RadarState.zoomShift) - (camY << Constants.FIXED_SHIFT) + centerY;

      // Passing centre minus target turns the angle by 180 degrees, following the flipped map; the
      // tip is 12 pixels from the centre in that direction.
      int bear =  (360 - TrigTable.atan2( centerY - ay, centerX - ax)),
          mx   = (TrigTable.cos(bear) * (12 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerX,
          my   = (TrigTable.sin(bear) * (12 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerY;

      // The two base corners lie 6 pixels from the centre, on either side across the tip
      // direction.
      bear+=90;
      if( bear > 360)bear-=360;
      
      int   bx = -(TrigTable.cos(bear) * (6 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerX,
          by = -(TrigTable.sin(bear) * (6 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerY;

      bear+=180;
      if( bear > 360)bear-=360;
      
      int   sx = -(TrigTable.cos(bear) * (6 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerX,
          sy = -(TrigTable.sin(bear) * (6 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerY;
       
      g.fillTriangle((mx >> Constants.FIXED_SHIFT) + 10, (my >> Constants.FIXED_SHIFT) + 10,
                     (bx >> Constants.FIXED_SHIFT) + 10, (by >> Constants.FIXED_SHIFT) + 10,
                     (sx >> Constants.FIXED_SHIFT) + 10, (sy >> Constants.FIXED_SHIFT) + 10
                    );

      // Restore the marker bit used by drawWaypoint.
      for(int f = 0; f < level.checkpointCount; f++)
      {
          // Every flag is brought back to the unvisited state, so the next walk can reach every
          // checkpoint again.
          if (level.checkpoints[f].kind >= 0)
          {
              level.checkpoints[f].kind = (byte)(level.checkpoints[f].kind & ~0x40);
          }
          else
          {
              level.checkpoints[f].kind = (byte)(level.checkpoints[f].kind | 0x40);
          }
      }
  }

  private void renderRadar(Graphics g)
  {
    // The buffer is shared with ScanlineRenderer and is rewritten in full for each strip.
    int[] pixels = ScanlineRenderer.pixels;
    
    int row = 0;
    
    // The map is drawn in vertical strips as wide as the render buffer
    final int sourceWidth = ScanlineRenderer.columnWidth;
    // Example: with a 64-pixel buffer there are 4 strips, 256 pixels wide, and margin is 36.
    int stripCount = 220 / ScanlineRenderer.columnWidth + 1;
    // part of the strips lying beyond the 220 pixels wide map
    int margin = stripCount*sourceWidth - 220;
    final int tileLimit = Terrain.cellsPerRow*Terrain.tileArea;
    for(int strip = 0; strip < stripCount; ++strip)
    {
        for(row = 0; row < 270; ++row)
        {
            // -- fade out near the edges
            int rowAlpha = row < 30? (255*row)/30 : row > 240? (255*(270 - row))/30 : 255;
            int stripStart = strip*sourceWidth;
            
            for(int col = stripStart; col < (strip + 1)*sourceWidth && col < 220; ++col)
            {
                // Column fade combined with the row fade by taking the smaller: row 15 gives 127
                // and column 200 gives 170, so alpha is 127.
                final int alpha = col < 30? (minOf(rowAlpha, (255*col)/30)) 
                                        : col > 190? (minOf(rowAlpha, (255*(220 - col))/30)) 
                                                   : rowAlpha;
                
                int fromRight = ((strip + 1)*sourceWidth - col);

                // Columns and rows are stored mirrored: column 0 of strip 0 in row 0 lands at
                // buffer column W-1 in the last row.
                final int target = ((fromRight - 1) + (270 - row - 1)*ScanlineRenderer.columnWidth);
                
                pixels[target] = 0;
                
                // Compute actual coordinates within terrain
                int terrainX = (level.playerPos.x >> 11) - ((110 - col)<<RadarState.zoomShift);
                // Column 110 and row 135 are the player; with zoomShift 2, column 100 is 40
                // terrain units to the player's left.
                int terrainY = (level.playerPos.y >> 11) - ((135 - row)<<RadarState.zoomShift);
                
                int tileOffset, tx = terrainX/Terrain.tileSize, ty = terrainY/Terrain.tileSize, tileIndex = tx + ty*Terrain.cellsPerRow;
                
                // Anything outside the terrain grid is painted backColor.
                if (ty < Terrain.rows && ty >= 0 && tx >= 0 && tx < Terrain.cellsPerRow && tileIndex >= 0 && tileIndex < Terrain.cells.length)
                {
                    final PixelBlock tile = Terrain.cells[tileIndex];
                    
                    // Pixel within the tile, reordered per orientation by Terrain.tileData.
                    tileOffset = (terrainX % Terrain.tileSize)  +
                            (terrainY % Terrain.tileSize) *
                             Terrain.tileSize;
                    
                    if (tile != null && tileOffset < tileLimit && tileOffset >= 0 && tile.pixels != null)
                    {
                        final short pixel = Terrain.tileData[tile.bankIndex][tileOffset];
                        
                        pixels[target] = (pixels[target]&0xffffff);
                        
                        if (pixels[target] <= 1) 
                        pixels[target] =  (palette[(tile.pixels[pixel] + 64)]);
                    }
                    else
                    {
                        pixels[target] = backColor;
                    }
                }
                else
                {
                    pixels[target] = backColor;
                }
                
                // The fade value goes into the top byte while the colour keeps the lower 24 bits.
                pixels[target] &= 0x00ffffff;
                pixels[target] |= alpha<<24;
            }
        }
        
        // The last strip covers only the remaining 220 - (stripCount-1)*sourceWidth columns, so it is
        // copied from offset margin. Example with 64: strips 0 to 2 land at x 166, 102 and 38, and the last at 10
        // with 28 columns, filling 10..230.
        if (strip == stripCount - 1)
        {
            ImageUtil.drawRgb
            (
                g, pixels, margin, sourceWidth, 
                10 - (stripCount*sourceWidth - 220) + margin, 10, 
                sourceWidth - margin, 
                270, 
                true
            );      
        }
        else
        {
            // Strip 0 is placed rightmost, because each strip's columns are stored mirrored.
            ImageUtil.drawRgb
            (
                g, pixels, 0, sourceWidth, 
                10 + 
                    (stripCount - strip - 1)*sourceWidth - 
                    margin, 
                    10, 
                sourceWidth, 270, 
                true
            );
        }
    }
    
    // Set after the terrain pass, so the route and arrow use the same position as the map.
    RadarState.camX = level.playerPos.x >> 11 >> RadarState.zoomShift;
    RadarState.camY = level.playerPos.y >> 11 >> RadarState.zoomShift;
        
    Link start = level.checkpoints[0];
    
    ++RadarState.zoomShift;
    
    // Checkpoint 0 is its own parent, so its first line has zero length and draws no dot.
    drawWaypoint(g, 
        0,
            (start.position.x >> 10 >> RadarState.zoomShift) - RadarState.camX + 110, 
            (start.position.y >> 10 >> RadarState.zoomShift) - RadarState.camY + 135
        );
    
    // Restored before the arrow, which uses the map value of the shift.
    --RadarState.zoomShift;

    // Green is the colour of the arrow's fillTriangle.
    g.setColor(0x00ff00);
    drawDirectionArrow(g);
  }
  
    public final void paint(Graphics g)
    {
        if (needsRender)
        {
            // Drawn once per enter. An exception while drawing is printed, so the buttons are
            // still drawn.
            needsRender = false;
            
            try
            {
                renderRadar(g);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        
            if (buttonSprite != null)
            {
                // Frame 4 goes at the left corner here, where the pause screen uses frame 8.
                buttonSprite.drawFrameAt(g, 1, 298 - buttonSprite.frameHeight, 4);
                buttonSprite.drawFrameAt(g, 240 - buttonSprite.frameWidth - 1, 298 - buttonSprite.frameHeight, 0);
            }
        }
    }

    public final void handleKey(int keyCode)
    {
        // Key 22 goes to the main menu with true; keys 21 and 20 return to the game without
        // touching the paused flag.
        if (keyCode == 22)
        {
            stateManager.changeState("StateMainMenu", new Boolean(true));
        }
        else if (keyCode == 21 || keyCode == 20)
        {
            stateManager.changeState("StateGame");
        }
    }
}
