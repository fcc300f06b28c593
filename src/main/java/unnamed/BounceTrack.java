package unnamed;

import application.WagonsMIDlet;

/**
 * The checkpoint before broken rails. Kind -2 needs a roll to the right, which takes linkB of
 * the rails; kind -3 a roll to the left, which takes linkA. Anything else runs onto the broken
 * side, loses a life and is marked dead.
 */
public final class BounceTrack
    implements Behaviour
{
    public final void apply(GameLevel gameLevel, Link link)
    {
        gameLevel.showAlert(link.kind == -2 ? (byte)20 : (byte)2);
        gameLevel.reverseCheckpoint = link.linkA == -1 ? gameLevel.checkpoints[link.linkB] : gameLevel.checkpoints[link.linkA];
        gameLevel.forwardCheckpoint = link.linkB == -1 ? gameLevel.checkpoints[link.linkA] : gameLevel.checkpoints[link.linkB];
    }

    /**
     * The rails are the old far checkpoint past 1024, which then becomes near, and mid before;
     * the window moves as in PathStepHandler.
     */
    public final void release(GameLevel gameLevel, Link link)
    {
        Link rails;
        if(gameLevel.trackPosition > 1024)
            rails = gameLevel.nearCheckpoint = gameLevel.farCheckpoint;
        else
            rails = gameLevel.midCheckpoint;
        short next;
        if(link.kind == -2)
        {
            if(gameLevel.trackSide == 2)
                next = rails.linkB;
            else
            {
                next = rails.linkA;
                crash(gameLevel, -(GameLevel.turnStep >> 1));
            }
        } else
        if(gameLevel.trackSide == 0)
            next = rails.linkA;
        else
        {
            next = rails.linkB;
            crash(gameLevel, GameLevel.turnStep >> 1);
        }
        if(gameLevel.trackPosition > 1024)
        {
            gameLevel.midCheckpoint = gameLevel.checkpoints[next];
            gameLevel.farCheckpoint = gameLevel.checkpoints[gameLevel.midCheckpoint.linkA != -1 ? gameLevel.midCheckpoint.linkA : gameLevel.midCheckpoint.linkB];
        } else
        {
            gameLevel.farCheckpoint = gameLevel.checkpoints[next];
            gameLevel.trackPosition = 512;
        }
        gameLevel.reverseCheckpoint = gameLevel.forwardCheckpoint = gameLevel.farCheckpoint;
    }

    /**
     * The same crash as on a double sharp: a life is taken only on the first one.
     */
    private static void crash(GameLevel gameLevel, int push)
    {
        if(!gameLevel.dead)
            WagonsMIDlet.lifeCount--;
        gameLevel.speed = 2621;
        gameLevel.turnInput = push;
        gameLevel.autoCenter = false;
        gameLevel.shakeInterval = 25;
        gameLevel.dead = true;
    }

    public final boolean isPersistent()
    {
        return true;
    }
}
