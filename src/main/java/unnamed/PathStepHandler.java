/*
 * Behaviour for a track link whose branch depends on speed. apply shows alert 0 and points the
 * reverse and forward checkpoints at the link's two ends, using the other end when one of them is
 * -1. release moves the level along its chain of near, mid and far checkpoints. Below speed 1456
 * it takes the normal branch. At 1456 or more it takes the other branch and marks the level dead,
 * with speed 2621, a sideways turnInput, shaking and autoCenter off. isPersistent reports true.
 */
package unnamed;

import application.WagonsMIDlet;

public final class PathStepHandler
    implements Behaviour
{   
    public final void apply(GameLevel gameLevel, Link link)
    {
        gameLevel.showAlert((byte)0);
        gameLevel.reverseCheckpoint = link.linkA == -1 ? gameLevel.checkpoints[link.linkB] : gameLevel.checkpoints[link.linkA];
        gameLevel.forwardCheckpoint = link.linkB == -1 ? gameLevel.checkpoints[link.linkA] : gameLevel.checkpoints[link.linkB];
    }

    public final void release(GameLevel gameLevel, Link link)
    {
        // Above 1024 the chain shifts forward: near takes far, the branch is chosen from the new
        // near, mid becomes that branch and far follows mid. Otherwise the branch from mid becomes
        // far and trackPosition is reset.
        if(gameLevel.trackPosition > 1024)
        {
            gameLevel.nearCheckpoint = gameLevel.farCheckpoint;
            short next = -1;
            // Kind -4 mirrors the branches: linkB when slow, linkA when fast, and the steering
            // push is negative.
            if(link.kind == -4)
            {
                if(gameLevel.speed < 1456)
                    next = gameLevel.nearCheckpoint.linkB;
                else
                {
                    next = gameLevel.nearCheckpoint.linkA;
                    // A life is taken only on the first crash, so passing again while dead costs
                    // nothing more.
                    if(!gameLevel.dead)
                        WagonsMIDlet.lifeCount--;
                    gameLevel.speed = 2621;
                    // The push is half of turnStep, e.g. 512 when turnStep is 1024.
                    gameLevel.turnInput = -(GameLevel.turnStep >> 1);
                    gameLevel.autoCenter = false;
                    gameLevel.shakeInterval = 25;
                    gameLevel.dead = true;
                }
            } else
            if(gameLevel.speed < 1456)
                next = gameLevel.nearCheckpoint.linkA;
            else
            {
                next = gameLevel.nearCheckpoint.linkB;
                if(!gameLevel.dead)
                    WagonsMIDlet.lifeCount--;
                gameLevel.speed = 2621;
                // Other kinds push by a positive half turnStep.
                gameLevel.turnInput = GameLevel.turnStep >> 1;
                gameLevel.autoCenter = false;
                gameLevel.shakeInterval = 25;
                gameLevel.dead = true;
            }
            gameLevel.midCheckpoint = gameLevel.checkpoints[next];
            // Follows linkA, or linkB when linkA is -1.
            gameLevel.farCheckpoint = gameLevel.checkpoints[gameLevel.midCheckpoint.linkA != -1 ? gameLevel.midCheckpoint.linkA : gameLevel.midCheckpoint.linkB];
        } else
        {
            short next = -1;
            if(link.kind == -4)
            {
                if(gameLevel.speed < 1456)
                    next = gameLevel.midCheckpoint.linkB;
                else
                {
                    next = gameLevel.midCheckpoint.linkA;
                    if(!gameLevel.dead)
                        WagonsMIDlet.lifeCount--;
                    gameLevel.speed = 2621;
                    gameLevel.turnInput = -(GameLevel.turnStep >> 1);
                    gameLevel.autoCenter = false;
                    gameLevel.shakeInterval = 25;
                    gameLevel.dead = true;
                }
            } else
            if(gameLevel.speed < 1456)
                next = gameLevel.midCheckpoint.linkA;
            else
            {
                next = gameLevel.midCheckpoint.linkB;
                if(!gameLevel.dead)
                    WagonsMIDlet.lifeCount--;
                gameLevel.speed = 2621;
                gameLevel.turnInput = GameLevel.turnStep >> 1;
                gameLevel.autoCenter = false;
                gameLevel.shakeInterval = 25;
                gameLevel.dead = true;
            }
            gameLevel.farCheckpoint = gameLevel.checkpoints[next];
            gameLevel.trackPosition = 512;
        }
        // release overwrites what apply set, so both targets end at the far checkpoint.
        gameLevel.reverseCheckpoint = gameLevel.forwardCheckpoint = gameLevel.farCheckpoint;
    }

    public final boolean isPersistent()
    {
        return true;
    }
}
