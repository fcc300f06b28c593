package unnamed;

/**
 * Integer 2D vector; normalize gives it the fixed-point length Constants.UNIT.
 */
public final class Vector2
{
    public int x;
    public int y;

    public final void normalize()
    {
        setLength(Constants.UNIT);
    }

    /**
     * A zero vector stays zero. Long arithmetic keeps world-sized components from overflowing.
     */
    public final void setLength(int length)
    {
        long sq = (long) x * x + (long) y * y;
        if (sq == 0L)
        {
            return;
        }
        // integer square root by Newton's method
        long root = sq;
        long next = (root + 1) >> 1;
        while (next < root)
        {
            root = next;
            next = (root + sq / root) >> 1;
        }
        x = (int) (x * (long) length / root);
        y = (int) (y * (long) length / root);
    }
}
