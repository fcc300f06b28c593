package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public class Guard extends GameEntity
{
    /**
     * Shared by all guards. The getters below are not final, so a subclass can override them;
     * spriteSize is the sprite scale.
     */
    static public int spriteSize = 75;
    static public int sightRange = 350;
    static public int hitAngle = 12;
    
    public boolean dead;
    public int spawnX, spawnY;
    public int patrolOffset;
    public boolean patrolAdvancing;
    
    public final void update( int x, int y, int z, Object resource )
    {
        try
        {
            if( this.animator == null )
            {
                this.animator = new AnimatedSprite( (AnimationSet) resource, getSpriteSize(), 0 );
            }
            else
            {
                this.animator.animations = (AnimationSet) resource;
            }
            
            animator.size = getSpriteSize();
            
            if( layer == 0 )
            {
                this.animator.play( "enemy_right", 0 );
            }
            else
            {
                this.animator.play( "enemy_left", 0 );
            }

            z += 20;
            this.animator.setPosition( x, y, z, 0 );
            this.spawnX = x;
            this.spawnY = y;
            this.dead = false;
            
            // Seeds patrolOffset from free memory so guards start apart. Values 0..99 map to 0..168,
            // e.g. 99 << 8 / 150 = 168.
            this.patrolOffset = ( (int) ( Runtime.getRuntime().freeMemory() % 100L ) << 8 ) / 150;
            this.patrolAdvancing = true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public final void onEvent( int time, GameLevel state )
    {
        this.animator.advanceFrame( time );
        
        // Guards not facing direction 1 patrol along sideVector from the spawn point; direction 2
        // moves the opposite way.
        if( layer != 1 )
        {
            if( layer != 2 )
            {
                this.animator.posX = spawnX + this.patrolOffset * state.sideVector.x;
                this.animator.posY = spawnY + this.patrolOffset * state.sideVector.y;
            }
            else
            {
                this.animator.posX = spawnX - this.patrolOffset * state.sideVector.x;
                this.animator.posY = spawnY - this.patrolOffset * state.sideVector.y;
            }
            
            // patrolOffset swings between 0 and Constants.UNIT, changing by time >> 3 per update and
            // reversing at each bound.
            this.patrolOffset += patrolAdvancing ? time >> 3 : -( time >> 3 );

            if( this.patrolOffset > Constants.UNIT )
            {
                this.patrolOffset = Constants.UNIT;
                this.patrolAdvancing = false;
            }
            else
            if( this.patrolOffset < 0 )
            {
                this.patrolOffset = 0;
                this.patrolAdvancing = true;
            }
        }
        
        if( state.firing && state.fireJustPressed && !dead )
        {
            if( isAimedAt( state, this.animator.posX, this.animator.posY, getHitAngle() ) )
            {
                state.awardBonus();
                
                dead = true;
                state.fireJustPressed = false;
                
                try
                {
                    this.animator.play( "died", 0 );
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
            if( this.animator.size > 5 )
            {
                this.animator.size -= time >> 4;
                if( this.animator.size < 0 )
                {
                    this.animator.size = 0;
                }
            }
            else
            {
                removed = true;
            }
        }
    }

    static
    {
        new Vector2();
        new Vector2();
    }

    public final boolean collides( int x, int y, int dir )
    {
        if( dead )
        {
            return false;
        }

        // A player moving opposite to the guard's direction is never seen.
        if( Math.abs( dir - layer ) == 2 )
        {
            return false;
        }
        
        // A patrolling guard sees nothing while patrolOffset is above Constants.LIMIT.
        if( layer != 1 && patrolOffset > Constants.LIMIT )
        {
            return false;
        }
        
        int cx = (x - animator.posX) >> (12);
        int cy = (y - animator.posY) >> (12);
        
        // Squared distance in units of 4096 against sightRange; 350 is a radius of about 18.7.
        if( ( cx*cx + cy*cy ) > getSightRange() )
        {
            return false;
        }

        cx = (animator.posX - x) >> 8;
        cy = (animator.posY - y) >> 8;

        // A positive dot product means the guard lies ahead of the player's velocity. It reads the
        // shared GameLevel instance.
        int dot = ((cx * GameLevel.getInstance().cameraCurrent.x)>>8) + ((cy * GameLevel.getInstance().cameraCurrent.y)>>8);
        
        if( dot > 0 )
        {
            return true;
        }
        
        return false;
    }

    public final void tick( GameLevel state )
    {
        crash( state, layer );
    }

    /**
     * Whether the bearing of (x, y) from the camera is within hitAngle of the heading; the boss and
     * its fireballs are aimed at the same way. The last two tests cover a difference that wraps
     * past -360 or 360; with hitAngle 12 that is below -336 or above 336.
     */
    static boolean isAimedAt( GameLevel state, int x, int y, int hitAngle )
    {
        int diff = TrigTable.atan2( y - state.camera.y, x - state.camera.x ) - ( state.heading >> Constants.FIXED_SHIFT );
        return diff < hitAngle && diff > -hitAngle || diff < -360 + ( hitAngle << 1 ) || diff > 360 - ( hitAngle << 1 );
    }

    /**
     * The crash when the wagon is reached; the boss's fireballs crash it the same way.
     */
    static void crash( GameLevel state, byte layer )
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
        state.straightenMode = true;
        state.frozen = true;
        state.dead = true;
        
        // Spins the player at 10 << SHIFT, positive for direction 2 and negative otherwise.
        state.headingVelocity = ( layer == 2 ? 10 : -10 ) << Constants.FIXED_SHIFT;
    }

    public final void visit( ScanlineRenderer scan, int col )
    {
        this.animator.visit( scan, col );
    }

    public int getSpriteSize() { return spriteSize; }
    public int getHitAngle() { return hitAngle; }
    public int getSightRange() { return sightRange; }
    
}
