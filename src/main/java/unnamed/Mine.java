package unnamed;

public final class Mine extends Actor
{
    public boolean exploded = false;
    
    /**
     * data must be an Object[] holding a SpriteSheet and an animation name. The player is created
     * once and reused on respawn.
     */
    public final void spawn(int x, int y, int z,Object data)
    {
        try
        {
            if( this.animation == null )
            {
                this.animation = new AnimationPlayer( (SpriteSheet) ((Object[])data)[0], 40, 0 );
            }
            this.animation.scale = 40;
            z += 15;
            this.animation.setPosition( x, y, z, 0 );
            this.animation.play( (String) ((Object[])data)[1], 0 );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public final void render( ScanlineRenderer scan, int pass )
    {
        this.animation.draw( scan, pass );
    }

    public final void update( int time, CaveGame state )
    {
        // A shot counts only while reloading and fired, and only once per mine.
        if( state.reloading && state.fired && !exploded )
        {
            int deltaX = this.animation.x - state.camera.x;
            int deltaY = this.animation.y - state.camera.y;

            int dispAngle = Trig.atan2( deltaY, deltaX );

            // Hit when the bearing lies within 10 degrees of the heading. Clearing fired uses up
            // the shot, so it scores one bonus. A difference past -350 or 350 wraps round 0.
            if( ( dispAngle - (state.heading >> Fixed.SHIFT ) ) < 10 &&
                    ( dispAngle - (state.heading >> Fixed.SHIFT ) ) > -10 ||
                    Math.abs( dispAngle - (state.heading >> Fixed.SHIFT ) ) > 350 )
            {
                try
                {
                    this.animation.play( "ANIMSPRITE_DEADSIGN", 0 );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
                
                exploded = true;
                state.fired = false;
                state.onBonus();
            }
        }
    }
}
