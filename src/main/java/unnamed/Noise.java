package unnamed;

import java.util.Random;

public final class Noise {
	private static final Random random = new Random();

	/** Uniform in 0..n-1. */
	public static int random(int n) {
		return random.nextInt(n);
	}

	/** Uniform in -n..n, 0 when n is not positive. */
	public static int randomSigned(int n) {
		return n <= 0 ? 0 : random.nextInt(2 * n + 1) - n;
	}
}
