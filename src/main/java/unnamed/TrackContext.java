package unnamed;

/**
 * State passed with the player to TrackTrigger update and draw calls.
 */
public final class TrackContext {
  public Vec3 data = new Vec3();
  public short speed;
  public short angle;
  public byte gear;
  public short[] sensors;
  public TrackTrigger trigger;
}
