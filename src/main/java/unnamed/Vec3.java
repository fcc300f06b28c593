/*
 * A three-component int vector. copyTo, add and subtract write into a given target. Since each
 * component is read before it is written, the target may be one of the operands.
 */
package unnamed;

public final class Vec3
{
    public int x = Fixed.ZERO;
    public int y = Fixed.ZERO;
    public int z = Fixed.ZERO;
    
    public final void copyTo( Vec3 v )
    {
        v.x = x;
        v.y = y;
        v.z = z;
    }

    public static final void add( Vec3 left, Vec3 right, Vec3 store )
    {
        store.x = left.x + right.x;
        store.y = left.y + right.y;
        store.z = left.z + right.z;
    }
    
    public static final void subtract( Vec3 right, Vec3 left, Vec3 store )
    {
        store.x = right.x - left.x;
        store.y = right.y - left.y;
        store.z = right.z - left.z;
    }
}
