package unnamed;

import application.WagonsMIDlet;

public final class LinkResolver implements Behaviour {

    /**
     * Each index takes primary unless it is -1, then fallback; reverse prefers primary, forward
     * prefers fallback.
     */
    public final void resolveTargets(GameLevel level, Link self) {
        level.showAlert((byte) 4);
        level.reverseCheckpoint =
                level.checkpoints[self.primary != -1 ? self.primary : self.fallback];
        level.forwardCheckpoint =
                level.checkpoints[self.fallback != -1 ? self.fallback : self.primary];
    }

    /**
     * Past trackPosition 1024 the checkpoint window shifts one ahead; otherwise only the far
     * checkpoint changes and trackPosition resets to 512. Speed above 2196 follows primary; slower
     * takes fallback and crashes the wagon.
     */
    public final void advanceState(GameLevel level, Link self) {
       
        if (level.trackPosition > 1024) {
            level.nearCheckpoint = level.farCheckpoint;
            short next;
            if (level.speed > 2196)
            {
                next = level.nearCheckpoint.primary;

             } else
            {
                 next = level.nearCheckpoint.fallback;

            // dead makes a life count only once per crash.
            if (level.dead == false)
             WagonsMIDlet.lifeCount--;
            
            level.speed = 1771;
            level.turnInput = GameLevel.turnStep >> 1;
            level.tilt = GameLevel.maxTurnSpeed;
            level.turnDamped = false;
            level.controlsEnabled = false;
            level.dead = true;
            }
            level.midCheckpoint = level.checkpoints[next];
            level.farCheckpoint = level.checkpoints[
                    level.midCheckpoint.primary != -1 ? level.midCheckpoint.primary : level.midCheckpoint.fallback];
        } else {
            short next;
            if (level.speed > 2196)
            {
                next = level.midCheckpoint.primary;

            } else
            {
                next = level.midCheckpoint.fallback;

            if (level.dead == false)
             WagonsMIDlet.lifeCount--;

            level.speed = 1771;
            level.turnInput = GameLevel.turnStep >> 1;
            level.tilt = GameLevel.maxTurnSpeed;
            level.turnDamped = false;
            level.controlsEnabled = false;
            level.dead = true;
            }
            level.farCheckpoint = level.checkpoints[next];
            level.trackPosition = 512;
        }
        level.forwardCheckpoint = level.reverseCheckpoint = level.farCheckpoint;
    }

    public final boolean alwaysValid() {
        return true;
    }
}
