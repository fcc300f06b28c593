package unnamed;

/**
 * A track checkpoint, passed with the level to Behaviour apply and release calls.
 */
public final class Link {
  public Vector3 position = new Vector3();
  public short linkA;
  public short linkB;
  public byte kind;
  public Behaviour behaviour;
}
