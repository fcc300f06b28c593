package unnamed;

/**
 * Shows the warning sign stored in the link's kind on apply. Release does nothing.
 */
public final class SetPositionAction implements Behaviour {

	public final void apply(GameLevel aoLevel, Link aoLink) {
		aoLevel.showAlert(aoLink.kind);
	}
	public final void release(GameLevel aoLevel, Link aoLink) {}
	public final boolean isPersistent() { return false; }
}
