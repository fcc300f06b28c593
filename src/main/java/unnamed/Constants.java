/*
 * Holds shared fixed-point constants: UNIT is 256, and LIMIT is half of it, 128.
 */
package unnamed;

/**
 * Fixed point with 8 fraction bits.
 */
public final class Constants {
	public static final int FIXED_SHIFT = 8;
	public static final int UNIT = 1 << FIXED_SHIFT;
	public static final int LIMIT = UNIT >> 1;
	public static final int defaultCoordinate = 0;
}
