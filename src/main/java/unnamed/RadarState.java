package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Radar screen: draws the terrain around the player, the route through the checkpoints
// and an arrow pointing towards the current target.
public final class RadarState extends BaseScreen
{
    private AnimatedSprite2 buttonSprite;

    private GameLevel vehicle;
    /**
     * Shared by all instances; each constructor call lowers it by one. A radar pixel covers 1 <<
     * zoomShift terrain pixels at the playerPos >> 11 scale.
     */
    private static int zoomShift = 3;
    private int blinkCounter;
    private static int camX, camY;
    private boolean needsRender;

    private final static int paletteData[][] =
    {
        {0xFE, 0xE1, 0x9E, 0x00},
        {0x58, 0x0a, 0x0a, 128},
    };

    private int[] palette;
    
    /**
     * Taken from the second palette row: (0x58 << 16) + (0x0a << 8) + 0x0a = 0x580a0a.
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
        
        vehicle = null;
        blinkCounter = 0;
        palette = ImageUtil.buildPalette(paletteData, 256);
    } 

    public final boolean enter(Object param)
    {
        vehicle = (GameLevel)param;
        
        buttonSprite = (AnimatedSprite2)ResourceManager.getInstance().getResource(
            "SPRITE_BUTTONS",
            WagonsMIDlet.immediateResourcesPoolID);
        needsRender = true;
        return true;
    }

    /**
     * Does not return until key state bit 0x1000 is clear, so a held key keeps this thread busy.
     */
    public final void exit()
    {
        buttonSprite = null;
        vehicle = null;
        
        // Wait, while button (key state bit 0x1000) will be released.
        while ((((GameCanvas)stateManager).getKeyStates() & 0x1000) != 0)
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
        // Steep lines are walked along y by swapping the axes; the dots swap them back when drawn.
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
        // Walks from the smaller to the larger coordinate.
        if (x1_ > x2_) 
        {
            int xs = x2_;
            x2_ = x1_;
            x1_ = xs;
            xs = y1_;
            y1_ = y2_;
            y2_ = xs;
        }
      
        int dx = x2_ - x1_;
        int dy = Math.abs(y2_ - y1_);
        int error = 0; 
        int ystep = 0;
        int y = y1_;
        if (y1_ < y2_) ystep = 1;
        else ystep = -1;
        if(steep)
        {
          for( int x = x1_;x<x2_; x++)
          {
              // On screen the dots are kept within x 10..230 and y 10..280. Here y is the screen
              // x.
              if( y <= 230 && y >= 10 && x <= 280 && x >= 10 )
              {
                  // Five dark dots, then six red ones, repeating. The counter carries over between
                  // lines and frames, so the pattern moves.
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

  // Draws the line from the previous point to checkpoint dwp and follows the route from there.
  // Bit 0x40 of the checkpoint flags marks checkpoints already visited in this pass.
  private void drawWaypoint(Graphics g, int dwp, int cx, int cy)
  {
    Link t = vehicle.checkpoints[dwp];
    // Screen position relative to the camera, with the player at 110,135 of the 220 by 270 map.
    // Shifting by 10 instead of 11 matches the zoomShift raised by one in renderRadar.
    int x = (t.position.x >> 10 >> zoomShift) - camX + 110, y = (t.position.y >> 10 >> zoomShift) - camY + 135, z = t.kind;

      // The map image is mirrored on both axes, so points are mirrored the same way and moved by
      // the 10-pixel margin.
      drawDashedLine(g, (220 - x ) + 10, (270 - y ) + 10,
                        (220 - cx) + 10, (270 - cy) + 10);
    int sc = z;
    
    // For non-negative flags a set 0x40 marks a visited checkpoint; for negative flags a cleared
    // 0x40 does. sc keeps the flags without the mark. Stopping at visited checkpoints ends the
    // recursion on looping routes.
    if (vehicle.checkpoints[dwp].kind >= 0)
    {
      if ((vehicle.checkpoints[dwp].kind & 0x40) != 0)
      {
        return;
      }
      
      vehicle.checkpoints[dwp].kind |= 0x40;
      sc &= ~0x40;
    }
    else 
    {
      if ((vehicle.checkpoints[dwp].kind & 0x40) == 0)
      {
        return;
      }
      
      vehicle.checkpoints[dwp].kind ^= 0x40;
      sc |= 0x40;
    }

    // Only one branch is followed: next if present, else alternative.
    if (t.behaviour instanceof SetPositionAction) 
    {
      if (t.linkA >= 0)
      {
        drawWaypoint(g, t.linkA, x, y);
      }
      else
      {
        if (t.linkB >= 0)
        {
          drawWaypoint(g, t.linkB, x, y);
        }
        else
        {
          return;
        }
      }
    }
    else 
    {
      if (t.linkA >= 0)
      {
        if (sc != 2   && 
            sc != 4 && 
            (sc != -2 || t.linkB < 0))
        {
          drawWaypoint(g, t.linkA, x, y);
        }
      }
      
      if (t.linkB >= 0)
      {
        if (! (sc == 3  || 
               sc == 5  || 
               sc == 6  || 
               (sc == -3 && 
                t.linkA >= 0)))
        {
          drawWaypoint(g, t.linkB, x, y);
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
      Link tar;
      
      // Likewise half a unit in fixed point. Past halfway the far checkpoint is targeted,
      // otherwise the middle one.
      if (vehicle.trackPosition > 1 << Constants.FIXED_SHIFT - 1)
      {
          ax = vehicle.farCheckpoint.position.x >> 2;
          tar = vehicle.farCheckpoint;
      }
      else
      {
          ax = vehicle.midCheckpoint.position.x >> 2;
          tar = vehicle.midCheckpoint;
      }
      
      ay = tar.position.y >> 2;
      
      ax  = ax >> 1;
      ax  = (ax >> RadarState.zoomShift) - (camX << Constants.FIXED_SHIFT) + centerX;
      ay  = ay >> 1;
      ay = (ay >> RadarState.zoomShift) - (camY << Constants.FIXED_SHIFT) + centerY;

      // The bearing is mirrored, like the map. The tip lies 12 pixels from the centre, and the
      // base corners 6 pixels to either side, at 90 and 270 degrees from it.
      int bear =  (360 - TrigTable.atan2( centerY - ay, centerX - ax)),
          mx   = (TrigTable.cos(bear) * (12 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerX,
          my   = (TrigTable.sin(bear) * (12 << Constants.FIXED_SHIFT) >> Constants.FIXED_SHIFT) + centerY;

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
      for(int f = 0; f < vehicle.checkpointCount; f++)
      {
          // Depends on the bits drawWaypoint left; renderRadar calls this right after it.
          if (vehicle.checkpoints[f].kind >= 0)
          {
              vehicle.checkpoints[f].kind = (byte)(vehicle.checkpoints[f].kind & ~0x40);
          }
          else
          {
              vehicle.checkpoints[f].kind = (byte)(vehicle.checkpoints[f].kind | 0x40);
          }
      }
  }

  private void renderRadar(Graphics g)
  {
    int[] cap = ScanlineRenderer.pixels;
    
    int cx = 0;
    
    // The map is drawn in vertical strips as wide as the render buffer
    final int sourceWidth = ScanlineRenderer.columnWidth;
    final int cxr = sourceWidth;
    // Example: with a 64-pixel buffer there are 4 strips, 256 pixels wide, and cy is 36.
    int owd = 220 / ScanlineRenderer.columnWidth + 1;
    // part of the strips lying beyond the 220 pixels wide map
    int cy = owd*cxr - 220;
    final int aiw = Terrain.cellsPerRow*Terrain.limitFactor;
    for(int centeredTileIndex = 0; centeredTileIndex < owd; ++centeredTileIndex)
    {
        for(cx = 0; cx < 270; ++cx)
        {
            // -- fade out near the edges
            int ddy = cx < 30? (255*cx)/30 : cx > 240? (255*(270 - cx))/30 : 255;
            int dx0 = centeredTileIndex*cxr;
            
            for(int dxz = dx0; dxz < (centeredTileIndex + 1)*cxr && dxz < 220; ++dxz)
            {
                // Alpha rises from 0 to 255 over 30 pixels at each edge; 15 pixels in gives 127.
                final int ddx = dxz < 30? (minOf(ddy, (255*dxz)/30)) 
                                        : dxz > 190? (minOf(ddy, (255*(220 - dxz))/30)) 
                                                   : ddy;
                
                int nadd = ((centeredTileIndex + 1)*cxr - dxz);

                // The strip is written mirrored on both axes: the rightmost map column and the
                // bottom row go first.
                final int target = ((nadd - 1) + (270 - cx - 1)*ScanlineRenderer.columnWidth);
                
                cap[target] = 0;
                
                // Compute actual coordinates within terrain
                int cxt = (vehicle.playerPos.x >> 11) - ((110 - dxz)<<RadarState.zoomShift);
                // Terrain pixel under this radar pixel, with the player at 110,135 and each step
                // covering 1 << zoomShift pixels.
                int cyt = (vehicle.playerPos.y >> 11) - ((135 - cx)<<RadarState.zoomShift);
                
                int telem, tx = cxt/Terrain.tileSize, ty = cyt/Terrain.tileSize, si = tx + ty*Terrain.cellsPerRow;
                
                if (ty < Terrain.rows && ty >= 0 && tx >= 0 && tx < Terrain.cellsPerRow && si >= 0 && si < Terrain.tileSets.length)
                {
                    final PixelBlock cp = Terrain.tileSets[si];
                    
                    // Pixel within the tile, reordered per bank by pixelOrder.
                    telem = (cxt % Terrain.tileSize)  +
                            (cyt % Terrain.tileSize) *
                             Terrain.tileSize;
                    
                    if (cp != null && telem < aiw && telem >= 0 && cp.pixels != null)
                    {
                        final short telem2 = Terrain.tileData[cp.bankIndex][telem];
                        
                        cap[target] = (cap[target]&0xffffff);
                        
                        if (cap[target] <= 1) 
                        cap[target] =  (palette[(cp.pixels[telem2] + 64)]);
                    }
                    else
                    {
                        cap[target] = backColor;
                    }
                }
                else
                {
                    cap[target] = backColor;
                }
                
                cap[target] &= 0x00ffffff;
                // The edge fade becomes the alpha byte.
                cap[target] |= ddx<<24;
            }
        }
        
        // The last strip covers only the remaining 220 - (owd-1)*cxr columns, so it is copied from
        // offset cy. Example with 64: strips 0 to 2 land at x 166, 102 and 38, and the last at 10
        // with 28 columns, filling 10..230.
        if (centeredTileIndex == owd - 1)
        {
            ImageUtil.drawRgb
            (
                g, cap, cy, sourceWidth, 
                10 - (owd*cxr - 220) + cy, 10, 
                cxr - cy, 
                270, 
                true
            );      
        }
        else
        {
            ImageUtil.drawRgb
            (
                g, cap, 0, sourceWidth, 
                10 + 
                    (owd - centeredTileIndex - 1)*cxr - 
                    cy, 
                    10, 
                cxr, 270, 
                true
            );
        }
    }
    
    // Set after the map is drawn, for drawWaypoint and the arrow.
    RadarState.camX = vehicle.playerPos.x >> 11 >> RadarState.zoomShift;
    RadarState.camY = vehicle.playerPos.y >> 11 >> RadarState.zoomShift;
        
    Link t = vehicle.checkpoints[0];
    
    // Checkpoints are shifted by 10 instead of 11, so this extra step keeps them at the map scale.
    // It must be undone afterwards.
    ++RadarState.zoomShift;
    
    drawWaypoint(g, 
        0,
            (t.position.x >> 10 >> RadarState.zoomShift) - RadarState.camX + 110, 
            (t.position.y >> 10 >> RadarState.zoomShift) - RadarState.camY + 135
        );
    
    --RadarState.zoomShift;

    g.setColor(0x00ff00);
    drawDirectionArrow(g);
  }
  
    public final void paint(Graphics g)
    {
        if (needsRender)
        {
            // Drawn once per onEnter. An exception while drawing is printed, so the buttons are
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
                buttonSprite.drawFrameAt(g, 1, 298 - buttonSprite.frameHeight, 4);
                buttonSprite.drawFrameAt(g, 240 - buttonSprite.frameWidth - 1, 298 - buttonSprite.frameHeight, 0);
            }
        }
    }

    public final void handleKey(int keyCode)
    {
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
