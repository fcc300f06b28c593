package unnamed;

/**
 * A fireball thrown by the boss. It flies from the boss toward where the camera was at the
 * throw; it hits the wagon like a guard does, and a shot puts it out.
 */
public final class Fireball extends GameEntity
{
    public boolean flying;
    public int elapsed;
    public Vector2 velocity = new Vector2();

    public final void update( int x, int y, int z, Object resource )
    {
        try
        {
            if( animator == null )
            {
                animator = new AnimatedSprite( (AnimationSet) resource, 30, 0 );
            }
            animator.size = 30;
            animator.play( "fireball", 0 );
            animator.setPosition( x, y, z + 30, 0 );
            flying = false;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Thrown from x, y, where the boss stands.
     */
    public final void launch( GameLevel state, int x, int y )
    {
        animator.posX = x;
        animator.posY = y;
        velocity.x = state.camera.x - x;
        velocity.y = state.camera.y - y;
        velocity.normalize();
        elapsed = 0;
        flying = true;
    }

    /**
     * velocity has length 256, so a fireball covers 256 world units per ms and goes out after
     * 3000 ms.
     */
    public final void onEvent( int time, GameLevel state )
    {
        if( !flying )
        {
            return;
        }
        animator.advanceFrame( time );
        animator.posX += time * velocity.x;
        animator.posY += time * velocity.y;
        elapsed += time;
        if( elapsed > 3000 )
        {
            flying = false;
        }

        if( state.firing && state.fireJustPressed )
        {
            if( Guard.isAimedAt( state, animator.posX, animator.posY, Guard.hitAngle ) )
            {
                state.fireJustPressed = false;
                flying = false;
            }
        }
    }

    public final boolean collides( int x, int y, int dir )
    {
        if( !flying )
        {
            return false;
        }
        int cx = ( x - animator.posX ) >> 12;
        int cy = ( y - animator.posY ) >> 12;
        return cx * cx + cy * cy < 400;
    }

    /**
     * The same crash as a guard's.
     */
    public final void tick( GameLevel state )
    {
        flying = false;
        Guard.crash( state, layer );
    }

    public final void visit( ScanlineRenderer scan, int col )
    {
        if( flying )
        {
            animator.visit( scan, col );
        }
    }
}
