package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	/**
	 * Spreads key colours over size entries. Each key is {r, g, b, position}; entries between two
	 * keys are linear, entries before the first or after the last key take its colour.
	 */
	public static int[] buildPalette(int[][] keys, int size) {
		int[] palette = new int[size];
		int k = 0;
		for(int i = 0; i < size; ++i) {
			while(k < keys.length - 1 && keys[k + 1][3] <= i) {
				++k;
			}
			int[] a = keys[k];
			int[] b = keys[k < keys.length - 1 ? k + 1 : k];
			int t = 0;
			if(i > a[3] && b[3] > a[3]) {
				t = ((i - a[3]) << 8) / (b[3] - a[3]);
			}
			palette[i] = (a[0] + ((b[0] - a[0]) * t >> 8)) << 16
				| (a[1] + ((b[1] - a[1]) * t >> 8)) << 8
				| a[2] + ((b[2] - a[2]) * t >> 8);
		}
		return palette;
	}

	public static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		g.drawRGB(rgb, offset, scan, x, y, w, h, alpha);
	}

	public static void getPixels(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
		image.getRGB(rgb, offset, scan, x, y, w, h);
	}
}
