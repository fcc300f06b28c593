/*
 * Checks buildPalette over nine entries from {r, g, b, index} keys.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ImageUtilTest {
	@Test
	public void paletteIsLinearBetweenKeysAndFlatOutside() {
		// Linear between keys and flat outside them: index 3 lies a quarter of the way from key 2
		// to key 6, giving 200/4=0x32 and 100/4=0x19.
		int[] palette = ImageUtil.buildPalette(new int[][] {{0, 0, 0, 2}, {200, 100, 0, 6}, {200, 100, 255, 7}}, 9);
		assertArrayEquals(new int[] {0, 0, 0, 0x321900, 0x643200, 0x964B00, 0xC86400, 0xC864FF, 0xC864FF}, palette);
	}
}
