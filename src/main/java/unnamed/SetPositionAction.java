package unnamed;

/**
 * Moves the level to the link's position on apply. Release does nothing.
 */
public final class SetPositionAction implements Behaviour {

	public final void apply(GameLevel aoLevel, Link aoLink) {
		aoLevel.setPosition(aoLink.position);
	}
	public final void release(GameLevel aoLevel, Link aoLink) {}
	public final boolean isPersistent() { return false; }
}
