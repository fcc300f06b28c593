package unnamed;

import application.WagonsMIDlet;

/**
 * A dead end: entering it loses a life, and the wagon slows to a stop with controls off.
 */
public final class RampTrack implements Behaviour {

	public final void apply(GameLevel anLevel, Link anLink) {
		if(!anLevel.dead)
			WagonsMIDlet.lifeCount--;
		anLevel.dead = true;
		anLevel.controlsEnabled = false;
		anLevel.straightenMode = true;
		anLevel.shakeInterval = 25;
	}

	public final void release(GameLevel anLevel, Link anLink) {}
	public final boolean isPersistent() { return false; }
}
