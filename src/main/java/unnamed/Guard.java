package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public class Guard extends Actor
{
    /**
     * Shared by all guards. The getters below are not final, so a subclass can override them;
     * alertRange also sets the sprite scale.
     */
    static public int alertRange = 75;
    static public int sightRange = 350;
    static public int hitAngle = 12;
    
    public boolean dead;
    public int spawnX, spawnY;
    public int turnSpeed;
    public boolean turningClockwise;
    
    public final void spawn( int x, int y, int l, Object p )
    {
        try
        {
            if( this.animation == null )
            {
                this.animation = new AnimationPlayer( (SpriteSheet) p, getAlertRange(), 0 );
            }
            else
            {
                this.animation.animationSet = (SpriteSheet) p;
            }
            
            animation.scale = getAlertRange();
            
            if( direction == 0 )
            {
                this.animation.play( "enemy_right", 0 );
            }
            else
            {
                this.animation.play( "enemy_left", 0 );
            }

            l += 20;
            this.animation.setPosition( x, y, l, 0 );
            this.spawnX = x;
            this.spawnY = y;
            this.dead = false;
            
            // Seeds turnSpeed from free memory so guards start apart. Values 0..99 map to 0..168,
            // e.g. 99 << 8 / 150 = 168.
            this.turnSpeed = ( (int) ( Runtime.getRuntime().freeMemory() % 100L ) << 8 ) / 150;
            this.turningClockwise = true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public final void update( int time, CaveGame state )
    {
        this.animation.advance( time );
        
        // Guards not facing direction 1 patrol along compass from the spawn point; direction 2
        // moves the opposite way.
        if( direction != 1 )
        {
            if( direction != 2 )
            {
                this.animation.x = spawnX + this.turnSpeed * state.compass.x * 1;
                this.animation.y = spawnY + this.turnSpeed * state.compass.y * 1;
            }
            else
            {
                this.animation.x = spawnX - this.turnSpeed * state.compass.x * 1;
                this.animation.y = spawnY - this.turnSpeed * state.compass.y * 1;
            }
            
            // turnSpeed swings between 0 and Fixed.ONE, changing by time >> 3 per update and
            // reversing at each bound.
            this.turnSpeed += turningClockwise ? (time * 1) >> 3 : -( (time * 1) >> 3 );

            if( this.turnSpeed > Fixed.ONE )
            {
                this.turnSpeed = Fixed.ONE;
                this.turningClockwise = false;
            }
            else
            if( this.turnSpeed < 0 )
            {
                this.turnSpeed = 0;
                this.turningClockwise = true;
            }
        }
        
        if( state.reloading && state.fired && !dead )
        {
            int deltaX = this.animation.x - state.camera.x;
            int deltaY = this.animation.y - state.camera.y;

            int dispAngle = Trig.atan2( deltaY, deltaX );

            // Hit when the bearing is within hitAngle of the heading. The third test covers a
            // difference that wraps past -360; with hitAngle 12 that is below -336.
            if( ( dispAngle - (state.heading >> Fixed.SHIFT ) ) < getHitAngle() &&
                ( dispAngle - (state.heading >> Fixed.SHIFT ) ) > -getHitAngle() ||
                    (dispAngle - (state.heading >> Fixed.SHIFT )) < -360 + (getHitAngle() << 1) )
            {
                state.onBonus();
                
                dead = true;
                state.fired = false;
                
                try
                {
                    this.animation.play( "died", 0 );
                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
        
        // A dead guard shrinks by time >> 4 per update until its scale is 5 or less, then is
        // removed.
        if( dead )
        {
            if( this.animation.scale > 5 )
            {
                this.animation.scale -= time >> 4;
                if( this.animation.scale < 0 )
                {
                    this.animation.scale = 0;
                }
            }
            else
            {
                remove = true;
            }
        }
    }

    static
    {
        new Vector2();
        new Vector2();
    }

    public final boolean isNear( int x, int y, int dir )
    {
        if( dead )
        {
            return false;
        }

        // A player moving opposite to the guard's direction is never seen.
        if( Math.abs( dir - direction ) == 2 )
        {
            return false;
        }
        
        // A patrolling guard sees nothing while turnSpeed is above Fixed.LIMIT.
        if( direction != 1 && turnSpeed > Fixed.LIMIT )
        {
            return false;
        }
        
        int cx = (x - animation.x) >> (12);
        int cy = (y - animation.y) >> (12);
        
        // Squared distance in units of 4096 against sightRange; 350 is a radius of about 18.7.
        if( ( cx*cx + cy*cy ) > getSightRange() )
        {
            return false;
        }

        cx = (animation.x - x) >> 8;
        cy = (animation.y - y) >> 8;

        // A positive dot product means the guard lies ahead of the player's velocity. It reads the
        // shared CaveGame instance.
        int dot = ((cx * CaveGame.getInstance().velocity.x)>>8) + ((cy * CaveGame.getInstance().velocity.y)>>8);
        
        if( dot > 0 )
        {
            return true;
        }
        
        return false;
    }

    public final void onHitPlayer( CaveGame state )
    {
        // Ignored while controls are off, so repeated contact during one death is not counted
        // again.
        if( !state.controlsEnabled )
        {
            return;
        }

        if( WagonsMIDlet.vibraEnabled )
        {
            MIDletTemplate.vibrate( 1000 );
        }

        // A life is lost only on the first hit that kills the player.
        if( !state.dead )
        {
            WagonsMIDlet.lifeCount--;
        }
        
        state.controlsEnabled = false;
        state.autoHeading = true;
        state.paused = true;
        state.dead = true;
        
        // Spins the player at 10 << SHIFT, positive for direction 2 and negative otherwise.
        state.turnAccel = ( direction == 2 ? 10 : -10 ) << Fixed.SHIFT;
    }

    public final void render( ScanlineRenderer scan, int depth )
    {
        this.animation.draw( scan, depth );
    }

    public int getAlertRange() { return alertRange; }
    public int getHitAngle() { return hitAngle; }
    public int getSightRange() { return sightRange; }
    
}
