package unnamed;

/**
 * The checkpoint before a crossroads. The roll picks the branch: turning left takes linkA,
 * otherwise linkB, and a missing branch falls back to the other one.
 */
public final class BarrierTrack
    implements Behaviour
{
    public final void apply(GameLevel gameLevel, Link link)
    {
        gameLevel.showAlert((byte)-2);
        gameLevel.reverseCheckpoint = link.linkA == -1 ? gameLevel.checkpoints[link.linkB] : gameLevel.checkpoints[link.linkA];
        gameLevel.forwardCheckpoint = link.linkB == -1 ? gameLevel.checkpoints[link.linkA] : gameLevel.checkpoints[link.linkB];
    }

    /**
     * As in PathStepHandler, past 1024 the near checkpoint advances to the old far one and the
     * branch is read from it; otherwise the branch is read from mid and trackPosition restarts
     * at 512.
     */
    public final void release(GameLevel gameLevel, Link link)
    {
        if(gameLevel.trackPosition > 1024)
        {
            gameLevel.nearCheckpoint = gameLevel.farCheckpoint;
            gameLevel.midCheckpoint = gameLevel.checkpoints[branch(gameLevel, gameLevel.nearCheckpoint)];
            gameLevel.farCheckpoint = gameLevel.checkpoints[gameLevel.midCheckpoint.linkA != -1 ? gameLevel.midCheckpoint.linkA : gameLevel.midCheckpoint.linkB];
        } else
        {
            gameLevel.farCheckpoint = gameLevel.checkpoints[branch(gameLevel, gameLevel.midCheckpoint)];
            gameLevel.trackPosition = 512;
        }
        gameLevel.reverseCheckpoint = gameLevel.forwardCheckpoint = gameLevel.farCheckpoint;
    }

    private static short branch(GameLevel gameLevel, Link fork)
    {
        if(gameLevel.turnSpeed < 0)
            return fork.linkA != -1 ? fork.linkA : fork.linkB;
        return fork.linkB != -1 ? fork.linkB : fork.linkA;
    }

    public final boolean isPersistent()
    {
        return true;
    }
}
