package unnamed;

/**
 * Sprite component, a single sprite i.e. an instance of an animation which is drawn
 * to the screen.
 */
public final class AnimationPlayer implements Drawable
{
    //position in world coordinates
    public int x, y, z;
    
    //scale, if value is not positive then the frame size and brightness are used
    public int scale;
    
    //associated drawable for current frame
    public SpriteFrame currentFrame;
    /**
     * Reused by every buildFrame call, so a returned frame is overwritten by the next build.
     */
    public SpriteFrame frameBuffer = new SpriteFrame();
    
    //animations of this sprite
    public SpriteSheet animationSet;
    public Animation animation;
    
    private int  frameIndex;
    /**
     * Elapsed time within the animation. It keeps growing while looping; the frame comes from
     * offset modulo period.
     */
    private int frameOffset;
    
    //brightness adjustment
    public int brightness;
    
    //opacity factor of drawable (0x100 by default)
    private int opacity;
    
    //internal pointers
    private String animationName = "";
    
    /**
     * Opacity starts at the full factor 0x100.
     */
    public AnimationPlayer( SpriteSheet animationSet, int scale, int brightness ) {
        this.animationSet = animationSet;
        this.scale = scale;
        this.brightness = brightness;
        this.opacity = 0x100;
    }

    /**
     * rotation is accepted but not stored.
     */
    public final void setPosition(int x, int y, int z, int rotation) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    //advances animation based on time delta
    public final void advance( int dt ) {
        if (this.animation == null) return;
        
        //calculate frame number, check if animation has ended
        this.animationName = this.getFrameLabel( this.frameOffset + dt, true );
        
        // check for end of animation
        if (this.animationName != null) {
            //there is new animation requested
            try {
                this.play(this.animationName, 0);
            } catch (Exception e) {
            }
        }
    }

    private void seek(int offset)
    {
        this.getFrameLabel(offset, false);
    }

    //make sure that animation is playing at given frame offset
    private String getFrameLabel( int offset, boolean check ) {
        this.frameOffset = offset;
        this.frameIndex = (this.frameOffset/this.animation.frameLength);        
            
        if (this.frameIndex >= this.animation.frameCount || this.frameIndex < 0) {
            //play loop
            int period = offset%this.animation.period;
            if (period < 0) period += this.animation.period;
            this.frameIndex = (period/this.animation.frameLength);
                
            if (this.frameIndex < 0) return null;

            if (check && this.animation.label != null && this.animation.label.trim().compareTo("-") != 0) {
                //offset exceeds animation end
                return this.animation.label;
            }
        }
        return null;
    }


    /**
     * The same name only re-seeks the loaded animation. An unknown name clears the animation,
     * which makes advance return early.
     */
    public final void play( String name, int offset )
    {
        String trimmed = name.trim();
        // check if animation is loaded
        if( this.animation == null || this.animation.name.compareTo( trimmed ) != 0 ) {
            Animation found = this.animationSet.find( trimmed );
            if( found == null ) {
                this.animation = null;
                System.out.println("Animation non exist: " + name);
                return;
            }
            this.animation = found;
        }
        // seek animation to specified position
        this.seek( offset );
    }

    /**
     * World offsets are shifted down 11 bits, then rotated by the view axes. spz is depth and is
     * used directly as an index into the view's tables, so it must stay between nearLimit and
     * farLimit.
     */
    private SpriteFrame buildFrame(ScanlineRenderer renderer) {
        final Projection view = renderer.display;
        if( this.frameIndex < 0 || this.frameIndex >= this.animation.frameCount ) return null;
        
        //position
        final Cel cel = this.animation.frames[this.frameIndex];                
        int dx = (this.x - view.originX) >> 11;
        int dy = (this.y - view.originY) >> 11;
            
        //screen space
        int spx = dx*view.axisX + dy*view.axisY; spx >>= 10;
        
        //clip plane
        int spz = -(dy*view.axisX - dx*view.axisY); spz >>= 10;
        if( spz <= renderer.display.nearLimit || spz >= renderer.display.farLimit ) return null;
        
        //perspective scaling
        int scaleX = this.scale > 0 ? this.scale : cel.texH;
        int scaleY = this.scale > 0 ? this.scale : cel.texW;
        scaleX = (scaleX*(this.scale > 0 ? view.scaleTable[spz]:this.brightness))>>16;
        scaleY = ((this.scale > 0 ? scaleX : scaleY)*(this.scale > 0 ? cel.texS:this.brightness))>>16;
        
        //perspective projection to screen
        int px = ((spx * view.depthWidth[spz]) >> 8) + renderer.halfWidth;
        
        //clip plane
        int hw = scaleY;
        if( px + hw < 0 ) return null;
        if( px - hw > renderer.width )  return null;
                
        
        //column for height
        int cx = px>>1;
        if(cx < 0) cx = 0;
        if(cx >= renderer.halfWidth) cx = renderer.halfWidth-1;
                
        //perspective projection of height
        int py = (((this.z - view.originZ) * view.scaleTable[spz])>>16);
        py = renderer.height - (py + view.columnShift[cx]);
        
        //prepare frame
        this.frameBuffer.set( cel, px, py, scaleY, scaleX, view.shadeTable[spz], this.animation.texture, (spz*this.opacity)>>8);
        return this.frameBuffer;
    }
    
    //set overall opacity of sprite
    public final void setOpacity(int opacity) {
        // The argument is an amount to subtract. 0 gives full opacity 0x100.
        this.opacity = 0x100-opacity;
    }
    
    /**
     * A frame is built only on pass 0 and reused by later passes, so pass 0 must run first each
     * time.
     */
    public final void draw(ScanlineRenderer renderer, int pass) {
        if(pass == 0) this.currentFrame = this.buildFrame(renderer);
        if(this.currentFrame != null) this.currentFrame.draw(renderer, pass);
    }
}
