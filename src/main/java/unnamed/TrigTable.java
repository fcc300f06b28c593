package unnamed;

/**
 * Integer trigonometry in whole degrees; results are scaled by 256.
 */
public final class TrigTable {
	// round(256 * sin(i)) for i = 0..90 degrees
	private static final short[] SIN = {
		0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100,
		104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168,
		171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
		222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249,
		250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256
	};

	/** Any angle is taken modulo 360, e.g. -90 and 270 give -256. */
	public static int sin(int deg) {
		deg %= 360;
		if(deg < 0) {
			deg += 360;
		}
		if(deg <= 90) {
			return SIN[deg];
		}
		if(deg <= 180) {
			return SIN[180 - deg];
		}
		if(deg <= 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	public static int cos(int deg) {
		return sin(deg % 360 + 90);
	}

	/**
	 * Angle 0..359 of the vector (x, -y), counter-clockwise from +x: on the y-down map, (1, 0)
	 * gives 0 and (0, -1) gives 90. (0, 0) gives 0.
	 */
	public static int atan2(int y, int x) {
		long ax = Math.abs((long)x);
		long ay = Math.abs((long)y);
		int a = 0;
		// the first whole degree whose half-step tangent reaches ay/ax, i.e. the nearest one
		while(a < 90 && ax * (SIN[a] + SIN[a + 1]) < ay * (SIN[90 - a] + SIN[89 - a])) {
			++a;
		}
		if(x < 0) {
			a = 180 - a;
		}
		if(y > 0) {
			a = 360 - a;
		}
		return a % 360;
	}
}
