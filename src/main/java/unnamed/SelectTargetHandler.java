/*
 * Records a save point when a checkpoint link is applied. It looks up the link's index, and when
 * that index differs from the static startCheckpoint it stores the elapsed seconds and the score,
 * then starts a 2000 flash timer.
 */
package unnamed;

public final class SelectTargetHandler
    implements Behaviour
{
    public final void apply(GameLevel gameLevel, Link link)
    {
        short linkIndex;
        // A link that is not found ends the search with linkIndex equal to checkpointCount.
        for(linkIndex = 0; linkIndex < gameLevel.checkpointCount && gameLevel.checkpoints[linkIndex] != link; linkIndex++);
        if(GameLevel.startCheckpoint != linkIndex)
        {
            gameLevel.savedTicks = gameLevel.minutes * 60 + gameLevel.seconds;
            gameLevel.savedScore = gameLevel.scoreValue;
            GameLevel.startCheckpoint = linkIndex;
            gameLevel.savepointFlashTimer = 2000;
        }
    }

    public final void release(GameLevel gameLevel, Link link)
    {
    }

    public final boolean isPersistent()
    {
        return false;
    }
}
