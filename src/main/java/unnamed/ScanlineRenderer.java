/*
 * Renders the screen one vertical strip at a time. Callers fill a queue of ElementVisitor objects,
 * and render then visits every queued element once for each strip. The elements draw into the
 * static pixel and alpha buffers, which are one strip wide, and each finished strip is copied to
 * the screen at col * columnWidth. Because the buffers are static, the most recently constructed
 * renderer sets them for all instances. render does not clear them itself. rowOffsets maps screen
 * rows to buffer offsets with y flipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScanlineRenderer {
	public Camera camera;
	private ElementVisitor[] queue;
	private int queueSize;
	public int width;
	public int halfWidth;
	public int height;
	public static int columns;
	public static int columnWidth;
	public static int[] pixels;
	private int clearColor;
	public static byte[] alphas;
	private byte clearAlpha;

	public int clipX1;
	public int clipY1;
	public int clipX2;
	public int clipY2;

	public short[] floorRows;
	public short[] ceilingRows;
	public int[] rowOffsets;

	public ScanlineRenderer(int displayWidth, int displayHeight, int columnCount, int queueSize) {
		this.width = displayWidth;
		this.halfWidth = displayWidth >> 1;
		this.height = displayHeight;
		columns = columnCount;
		// Integer division: 176 / 4 gives 44, but 176 / 5 gives 35, which leaves the last pixel
		// columns uncovered.
		columnWidth = displayWidth / columnCount;
		pixels = new int[columnWidth * displayHeight];
		alphas = new byte[columnWidth * displayHeight];
		// The clip starts as one full strip.
		this.setClip(0, 0, columnWidth, displayHeight);
		this.queue = new ElementVisitor[queueSize];
		this.queueSize = 0;
		this.rowOffsets = new int[displayHeight];
		int maxY = displayHeight - 1;

		for(int y = 0; y < displayHeight; ++y) {
			// Row 0 maps to the last buffer row: with height 208 and width 44, y=0 gives 207*44 =
			// 9108 and y=207 gives 0.
			this.rowOffsets[y] = (maxY - y) * columnWidth;
		}

		this.setClearValue(0, (byte)127);
	}

	public final void reset() {
		this.queueSize = 0;
	}

	public final void addToQueue(ElementVisitor renderable) {
		if(this.queueSize >= this.queue.length) {
			// When the queue is full, the element is dropped after a console message.
			System.out.println(":: Render Queue overflow.");
		} else {
			this.queue[this.queueSize++] = renderable;
		}
	}

	public final void render(Graphics g) {
		try {
			for(int col = 0; col < columns; ++col) {
				for(int i = 0; i < this.queueSize; ++i) {
					// Queue order is the drawing order within each strip.
					this.queue[i].visit(this, col);
				}

				// The stride is columnWidth, so the whole strip buffer is copied as one
				// columnWidth x height block.
				ImageUtil.drawRgb(g, pixels, 0, columnWidth, col * columnWidth, 0, columnWidth, height, false);
			}

		} catch (Exception e) {
			// An exception stops the remaining strips for this frame but is not rethrown.
			e.printStackTrace();
		}
	}

	public final void setClip(int x, int y, int width, int height) {
		// A negative width or height swaps the edges, so setClip(10,0,-4,5) gives the x range 6 to
		// 10.
		if(width >= 0) {
			this.clipX1 = x;
			this.clipX2 = x + width;
		} else {
			this.clipX2 = x;
			this.clipX1 = x + width;
		}

		if(height >= 0) {
			this.clipY1 = y;
			this.clipY2 = y + height;
		} else {
			this.clipY2 = y;
			this.clipY1 = y + height;
		}

		if(this.clipX1 < 0) {
			this.clipX1 = 0;
		}

		if(this.clipY1 < 0) {
			this.clipY1 = 0;
		}

		// The upper edges are clamped to inclusive indices: setClip(0,0,44,208) with width 44
		// gives clipX2 43 and clipY2 207.
		if(this.clipX2 >= columnWidth) {
			this.clipX2 = columnWidth - 1;
		}

		if(this.clipY2 >= this.height) {
			this.clipY2 = this.height - 1;
		}
	}

	public final void setClearValue(int color, byte defaultAlpha) {
		this.clearColor = color;
		this.clearAlpha = defaultAlpha;
	}

	public final void clearColorBuffer() {
		this.clearColorRange(0, this.height);
	}

	// Fills the range by doubling the already filled span on each copy
	private void clearColorRange(int startY, int endY) {
		int startIdx = startY * columnWidth;
		int range = (endY - startY) * columnWidth;
		pixels[startIdx] = this.clearColor;

		// For a range of 10, the copy lengths are 1, 2, 4, then min(8, 2) = 2, which fills all 10
		// entries. startIdx is written even when the range is 0.
		for(int plot = 1; plot < range; plot += plot) {
			System.arraycopy(pixels, startIdx, pixels, startIdx + plot, range - plot > plot ? plot : range - plot);
		}

	}

	public final void clearAlphaBuffer() {
		this.clearAlphaRange(0, this.height);
	}

	private void clearAlphaRange(int startY, int endY) {
		int startIdx = startY * columnWidth;
		int range = (endY - startY) * columnWidth;
		alphas[startIdx] = this.clearAlpha;

		for(int plot = 1; plot < range; plot += plot) {
			// This is the same doubling fill as clearColorRange, applied to the alpha bytes.
			System.arraycopy(alphas, startIdx, alphas, startIdx + plot, range - plot > plot ? plot : range - plot);
		}

	}

	public final void setBounds(int floorRow, int ceilingRow) {

		// New arrays are allocated on every call, one entry per column of half the display width.
		this.floorRows = new short[this.halfWidth];
		this.ceilingRows = new short[this.halfWidth];

		// floorRow is clamped only from below and ceilingRow only from above.
		if(floorRow < 0) {
			floorRow = 0;
		}

		if(ceilingRow >= this.height) {
			ceilingRow = this.height - 1;
		}

		for(int i = 0; i < this.halfWidth; ++i) {
			this.floorRows[i] = (short)floorRow;
			this.ceilingRows[i] = (short)ceilingRow;
		}

	}
}
