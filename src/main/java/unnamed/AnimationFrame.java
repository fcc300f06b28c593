package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One sprite image: ubyte w, ubyte h, w*h palette indices row by row (0 = transparent).
 */
public final class AnimationFrame {
	public Viewport viewport;
	/** Native height. */
	public int frameHeight;
	/** Native half-width. */
	public int halfWidth;
	/** Half-width per unit of height, 16.16. */
	public int halfWidthPerHeight;
	private int frameWidth;
	private byte[] data;

	public AnimationFrame(DataInputStream in, boolean flag) throws IOException {
		this.frameWidth = in.readUnsignedByte();
		this.frameHeight = in.readUnsignedByte();
		this.data = new byte[this.frameWidth * this.frameHeight];
		in.readFully(this.data);
		this.halfWidth = this.frameWidth >> 1;
		this.halfWidthPerHeight = (this.frameWidth << 15) / this.frameHeight;
	}

	/**
	 * Draws the part of the frame inside strip col, scaled to 2*halfW x h pixels, centred on x
	 * with its bottom row at y-1. A pixel shows where key is nearer than the depth buffer, and
	 * its colour is weight sixteenths of its own plus the fog share tint.
	 */
	public void draw(ScanlineRenderer r, int col, int x, int y, int halfW, int h, byte key, int tint, byte weight) {
		this.paint(r, col, x, y, halfW, h, key, tint, weight, false);
	}

	/** As draw, mirrored left to right. */
	public void drawAlternate(ScanlineRenderer r, int col, int x, int y, int halfW, int h, byte key, int tint, byte weight) {
		this.paint(r, col, x, y, halfW, h, key, tint, weight, true);
	}

	private void paint(ScanlineRenderer r, int col, int x, int y, int halfW, int h, byte key, int tint, byte weight, boolean mirror) {
		if(halfW <= 0 || h <= 0) {
			return;
		}
		int left = x - halfW - col * ScanlineRenderer.columnWidth;
		int top = y - h;
		int du = (this.frameWidth << 16) / (halfW << 1);
		int dv = (this.frameHeight << 16) / h;
		int x1 = left + (halfW << 1) - 1 < r.clipX2 ? left + (halfW << 1) - 1 : r.clipX2;
		int y1 = y - 1 < r.clipY2 ? y - 1 : r.clipY2;
		int[] palette = this.viewport.palette;
		for(int sx = left > r.clipX1 ? left : r.clipX1; sx <= x1; ++sx) {
			int u = (sx - left) * du >> 16;
			if(mirror) {
				u = this.frameWidth - 1 - u;
			}
			for(int sy = top > r.clipY1 ? top : r.clipY1; sy <= y1; ++sy) {
				int index = this.data[u + ((sy - top) * dv >> 16) * this.frameWidth] & 0xFF;
				int i = sy * ScanlineRenderer.columnWidth + sx;
				if(index != 0 && key < ScanlineRenderer.alphas[i]) {
					ScanlineRenderer.pixels[i] = (palette[index] >> 4 & 0x0F0F0F) * weight + tint;
					ScanlineRenderer.alphas[i] = key;
				}
			}
		}
	}
}
