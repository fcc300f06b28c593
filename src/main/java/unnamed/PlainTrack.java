package unnamed;

/**
 * Default track: nothing happens on entering or leaving the checkpoint.
 */
public final class PlainTrack implements Behaviour {

	public final void apply(GameLevel anLevel, Link anLink) {}
	public final void release(GameLevel anLevel, Link anLink) {}
	public final boolean isPersistent() { return false; }
}
