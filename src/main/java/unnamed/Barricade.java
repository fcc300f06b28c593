/*
 * Turns a barricade into an obstacle that, once hit, flies off while shrinking and then asks to be
 * removed. spawn creates the animation player on first use, reuses it afterwards, and places it.
 * isNear is the distance test for the live barricade. onHitPlayer switches to the dead state and
 * writes a push direction into scratch. update then moves the sprite along scratch and shrinks it.
 * scratch is static, so every barricade shares one direction, and the latest hit overwrites it.
 */
package unnamed;

public final class Barricade extends Actor
{
    public boolean dead;
    
    public final void spawn(int x, int y, int z, Object data)
    {
        try
        {
            if( this.animation == null )
            {
                this.animation = new AnimationPlayer( (SpriteSheet) data, 60, 0 );
            }
            
            animation.scale = 60;
            
            this.animation.play( "barykada", 0 );
            
            z += 5;
            this.animation.setPosition( x, y, z, 0 );
            this.dead = false;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public static Vector2 scratch = new Vector2();
    
    public final void update( int time, CaveGame state )
    {
        if( dead )
        {
            // At time 16 the scale drops by 1 per update, so 60 reaches 0 after 60 updates. The
            // move is three quarters of scratch times time.
            animation.scale -= time >> 4;
            animation.x += (scratch.x * 3 * time) >> 2;
            animation.y += (scratch.y * 3 * time) >> 2;
            
            if( (animation.scale) <= 0 )
            {
                remove = true;
            }
        }
    }

    public final boolean isNear( int x, int y, int z )
    {
        if( dead )
        {
            return false;
        }
        
        int cx, cy;
        
        // Dividing by 4096 before squaring keeps the products within int. The barricade counts as
        // near while the scaled distance is under 20.
        cx = (x - animation.x) >> (12);
        cy = (y - animation.y) >> (12);
        
        if( (cx*cx + cy*cy) < 400 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void onHitPlayer( CaveGame state )
    {
        dead = true;
        
        animation.play( "died", 0 );
        
        scratch.x = state.velocity.x;
        scratch.y = state.velocity.y;
        scratch.normalize();
        scratch.scale( 8 * Fixed.ONE );
        scratch.x <<= 8;
        scratch.y <<= 8;
        scratch.x += (state.camera.x - animation.x);
        scratch.y += (state.camera.y - animation.y);
        scratch.normalize();
    }

    public final void render( ScanlineRenderer scan, int pass )
    {
        this.animation.draw( scan, pass );
    }
}
