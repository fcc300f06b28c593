package unnamed;

/**
 * Track rule of a checkpoint: apply runs when the checkpoint becomes current, release when it is
 * left. A persistent behaviour moves the checkpoint window itself in release.
 */
public interface Behaviour {
    void apply(GameLevel level, Link link);
    void release(GameLevel level, Link link);
    boolean isPersistent();
}
