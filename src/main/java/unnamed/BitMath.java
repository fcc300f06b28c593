package unnamed;

public final class BitMath {
	/** Exponent of a power of two, e.g. 16 gives 4. */
	public static int log2(int n) {
		int r = 0;
		while((1 << r) < n) {
			++r;
		}
		return r;
	}
}
