/*
 * Junction behaviour for a track Link. When the wagon enters, apply shows alert 4 and points the
 * reverse and forward checkpoints at the link's targets. When it leaves, release advances the
 * near/mid/far checkpoint chain along the branch that the current speed selects. A branch taken
 * too slowly crashes the wagon. isPersistent returns true.
 */
package unnamed;

import application.WagonsMIDlet;

public final class LinkResolver implements Behaviour {

    /**
     * Each index takes its preferred link unless it is -1, then the other; reverse prefers linkA,
     * forward prefers linkB.
     */
    public final void apply(GameLevel level, Link self) {
        level.showAlert((byte) 4);
        level.reverseCheckpoint =
                level.checkpoints[self.linkA != -1 ? self.linkA : self.linkB];
        level.forwardCheckpoint =
                level.checkpoints[self.linkB != -1 ? self.linkB : self.linkA];
    }

    /**
     * Past trackPosition 1024 the checkpoint window shifts one ahead; otherwise only the far
     * checkpoint changes and trackPosition resets to 512. Speed above 2196 follows linkA; slower
     * takes linkB and crashes the wagon.
     */
    public final void release(GameLevel level, Link self) {
       
        // Exactly 2196 counts as slow in both branches, so it takes linkB and crashes.
        if (level.trackPosition > 1024) {
            level.nearCheckpoint = level.farCheckpoint;
            short next;
            if (level.speed > 2196)
            {
                next = level.nearCheckpoint.linkA;

             } else
            {
                 next = level.nearCheckpoint.linkB;

            // lifeCount drops only on the first crash, because dead is set to true below it.
            if (level.dead == false)
             WagonsMIDlet.lifeCount--;
            
            // The crash sets a fixed speed, half a turn step of input and maximum tilt, and turns
            // off auto-centring and player control.
            level.speed = 1771;
            level.turnInput = GameLevel.turnStep >> 1;
            level.tilt = GameLevel.maxTurnSpeed;
            level.autoCenter = false;
            level.controlsEnabled = false;
            level.dead = true;
            }
            level.midCheckpoint = level.checkpoints[next];
            // The new far checkpoint prefers mid's linkA and falls back to linkB when that is -1.
            level.farCheckpoint = level.checkpoints[
                    level.midCheckpoint.linkA != -1 ? level.midCheckpoint.linkA : level.midCheckpoint.linkB];
        } else {
            short next;
            if (level.speed > 2196)
            {
                next = level.midCheckpoint.linkA;

            } else
            {
                next = level.midCheckpoint.linkB;

            if (level.dead == false)
             WagonsMIDlet.lifeCount--;

            level.speed = 1771;
            level.turnInput = GameLevel.turnStep >> 1;
            level.tilt = GameLevel.maxTurnSpeed;
            level.autoCenter = false;
            level.controlsEnabled = false;
            level.dead = true;
            }
            level.farCheckpoint = level.checkpoints[next];
            level.trackPosition = 512;
        }
        // After a release, both directions point at the same far checkpoint until the next apply.
        level.forwardCheckpoint = level.reverseCheckpoint = level.farCheckpoint;
    }

    public final boolean isPersistent() {
        return true;
    }
}
