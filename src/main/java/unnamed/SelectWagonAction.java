/*
 * A behaviour whose release sets the level's reverse and forward checkpoints from the link's ends
 * and ends play: controls are disabled and victory and dead are set. apply does nothing.
 */
package unnamed;

public final class SelectWagonAction implements Behaviour {

	public final void apply(GameLevel anLevel, Link anLink) {
	}
	
	public final boolean isPersistent() {
		return false;
	}
	
	public final void release(GameLevel anLevel, Link anLink) {
						
		// An end of -1 falls back to the other end, so both checkpoints can be the same one.
		anLevel.reverseCheckpoint = (anLink.linkA != -1 ? anLevel.checkpoints[anLink.linkA]
						: anLevel.checkpoints[anLink.linkB]);
		anLevel.forwardCheckpoint = (anLink.linkB != -1 ? anLevel.checkpoints[anLink.linkB]
						: anLevel.checkpoints[anLink.linkA]);
		anLevel.controlsEnabled = false;
		anLevel.victory = true;
		anLevel.dead = true;
	}
}
