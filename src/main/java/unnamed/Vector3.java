/*
 * Mutable integer 3D vector. add and subtract write into a result supplied by the caller, which
 * may be one of the inputs, because each component is read before it is written.
 */
package unnamed;

public final class Vector3
{
    public Vector3()
    {
        // New vectors start at Constants.defaultCoordinate rather than at zero.
        x = Constants.defaultCoordinate;
        y = Constants.defaultCoordinate;
        z = Constants.defaultCoordinate;
    }

    public final void copyTo(Vector3 target)
    {
        target.x = x;
        target.y = y;
        target.z = z;
    }

    public static final void add(Vector3 first, Vector3 second, Vector3 result)
    {
        result.x = first.x + second.x;
        result.y = first.y + second.y;
        result.z = first.z + second.z;
    }

    public static final void subtract(Vector3 first, Vector3 second, Vector3 result)
    {
        result.x = first.x - second.x;
        result.y = first.y - second.y;
        result.z = first.z - second.z;
    }

    public int x;
    public int y;
    public int z;
}
