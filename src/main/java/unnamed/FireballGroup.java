package unnamed;

/**
 * The boss. Its health is the level's chargeLevel, shown as the charge bar instead of the timer:
 * every shot aimed at it takes one point, and at 0 the level is won. While it lives it throws
 * one of its fireballs every 1500 ms.
 */
public final class FireballGroup extends GameEntity
{
    public static final int maxFireballs = 6;
    public static Fireball[] fireballs = new Fireball[maxFireballs];
    /** Fireballs 0..activeCount-1 have been thrown at least once and join the render list. */
    public static int activeCount;
    public int launchTimer;
    /** Health left, and the level it is for: a respawn re-places the boss in the same level. */
    public static int health;
    public static LevelData placedIn;

    static
    {
        for( int i = 0; i < maxFireballs; i++ )
        {
            fireballs[i] = new Fireball();
        }
    }

    /**
     * Every placement puts the fireballs out. A newly loaded level restores full health; a
     * respawn keeps the health the boss had.
     */
    public final void update( int x, int y, int z, Object resource )
    {
        try
        {
            if( animator == null )
            {
                animator = new AnimatedSprite( (AnimationSet) resource, 80, 0 );
            }
            animator.size = 80;
            animator.play( "boss", 0 );
            animator.setPosition( x, y, z + 20, 0 );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        for( int i = 0; i < maxFireballs; i++ )
        {
            fireballs[i].flying = false;
        }
        activeCount = 0;
        launchTimer = 0;
        GameLevel level = GameLevel.getInstance();
        if( placedIn != level.levelData )
        {
            placedIn = level.levelData;
            health = maxFireballs;
        }
        level.chargeLevel = health;
    }

    public final void onEvent( int time, GameLevel state )
    {
        animator.advanceFrame( time );
        if( state.chargeLevel <= 0 )
        {
            return;
        }

        if( state.firing && state.fireJustPressed )
        {
            if( Guard.isAimedAt( state, animator.posX, animator.posY, Guard.hitAngle ) )
            {
                state.fireJustPressed = false;
                state.awardBonus();
                health = --state.chargeLevel;
                if( health == 0 )
                {
                    state.controlsEnabled = false;
                    state.victory = true;
                    state.dead = true;
                    animator.play( "died", 0 );
                    return;
                }
            }
        }

        launchTimer += time;
        if( launchTimer > 1500 )
        {
            launchTimer = 0;
            for( int i = 0; i < maxFireballs; i++ )
            {
                if( !fireballs[i].flying )
                {
                    fireballs[i].launch( state, animator.posX, animator.posY );
                    if( i >= activeCount )
                    {
                        activeCount = i + 1;
                    }
                    break;
                }
            }
        }
    }

    public final void visit( ScanlineRenderer scan, int col )
    {
        animator.visit( scan, col );
    }
}
