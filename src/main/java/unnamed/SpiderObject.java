package unnamed;

/**
 * A smaller guard: it is seen from closer and has to be aimed at more exactly.
 */
public final class SpiderObject extends Guard
{
    public int getSpriteSize() { return 50; }
    public int getHitAngle() { return 8; }
    public int getSightRange() { return 200; }
}
