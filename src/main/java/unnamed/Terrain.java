package unnamed;

import java.io.DataInputStream;

/**
 * The cave: a map of height tiles over row base heights, drawn into the strip buffer column by
 * column. A terrain pixel is 2 raw units (world >> 12); a cell is tileSize pixels.
 */
public final class Terrain implements ElementVisitor {
	/** Base height of each terrain-pixel row; ground z = 3*|heights[py]|/2 + tile pixel. */
	public static byte[] heights;
	/** Cells, [cx + cy*cellsPerRow]; null is a hole. */
	public static PixelBlock[] cells;
	/** [orientation][x + y*tileSize]: the tile pixel shown at x, y. */
	public static short[][] tileData;
	public static int cellsPerRow;
	public static int rows;
	public static int tileSize;
	public static int cellMask;
	public static int scaleShift;
	public static int tileArea;
	public static Texture tileTexture;
	public static Texture wallTexture;
	private static int fogColor;
	private byte[][] shapes;

	/** The colour of rows with no terrain. */
	public static void setFogColor(int rgb) {
		fogColor = rgb;
	}

	/**
	 * Reads the tile shapes: byte tileSize (must match), short count, then per shape
	 * tileSize*tileSize signed heights, row by row.
	 */
	public Terrain(String setPath, int size) throws Exception {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(setPath));
		if(in.readByte() != size) {
			throw new Exception("Tile set size incorrect: " + setPath);
		}
		tileSize = size;
		cellMask = size - 1;
		scaleShift = BitMath.log2(size);
		tileArea = size * size;
		this.shapes = new byte[in.readShort()][size * size];
		for(int i = 0; i < this.shapes.length; ++i) {
			in.readFully(this.shapes[i]);
		}
		in.close();

		// Orientation o turns the tile (o & 3) quarter turns clockwise, then bit 2 mirrors it.
		tileData = new short[8][size * size];
		for(int o = 0; o < 8; ++o) {
			for(int i = 0; i < size * size; ++i) {
				int sx = i & cellMask;
				int sy = i >> scaleShift;
				if((o & 4) != 0) {
					sx = cellMask - sx;
				}
				for(int r = 0; r < (o & 3); ++r) {
					int t = sx;
					sx = sy;
					sy = cellMask - t;
				}
				tileData[o][i] = (short)(sx + sy * size);
			}
		}
	}

	/**
	 * Reads a cave: short columns, short rows, per cell ubyte shape (255 = hole), byte
	 * orientation and byte wall texture tile (-1 = ground), then rows*tileSize row heights.
	 */
	public void load(String cavePath) throws Exception {
		DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(cavePath));
		cellsPerRow = in.readShort();
		rows = in.readShort();
		cells = new PixelBlock[cellsPerRow * rows];
		for(int i = 0; i < cells.length; ++i) {
			int shape = in.readUnsignedByte();
			byte orientation = in.readByte();
			byte wall = in.readByte();
			if(shape != 255) {
				cells[i] = new PixelBlock(this.shapes[shape], orientation, (byte)0, wall, 0);
			}
		}
		heights = new byte[rows * tileSize];
		in.readFully(heights);
		in.close();
	}

	/**
	 * Casts one ray per two-pixel column of the strip and fills the rows from the floor bound up:
	 * each sample that rises above the rows drawn so far fills the rows up to its top, and the
	 * rows left at the end get the fog colour.
	 */
	public void visit(ScanlineRenderer r, int strip) {
		Camera cam = r.camera;
		int width = ScanlineRenderer.columnWidth;
		int[] pixels = ScanlineRenderer.pixels;
		byte[] alphas = ScanlineRenderer.alphas;
		int shift = 16 - scaleShift;
		int mapWidth = cellsPerRow << scaleShift;
		int mapHeight = rows << scaleShift;
		for(int lx = 0; lx < width; lx += 2) {
			int gx = strip * width + lx;
			int col = gx >> 1;
			int lat = gx + 1 - r.halfWidth;
			// the ray's step per unit of depth, in world units (2048 per raw unit)
			int stepX = cam.sinAngle + lat * cam.cosAngle / cam.focal << 1;
			int stepY = lat * cam.sinAngle / cam.focal - cam.cosAngle << 1;
			int y = r.floorRows == null ? 0 : r.floorRows[col];
			int top = r.ceilingRows == null || r.ceilingRows[col] >= r.height ? r.height - 1 : r.ceilingRows[col];
			int horizon = cam.columnOffset[col];
			int step = 1;
			int lod = 0;
			for(int d = 1; d <= cam.maxDepth && y <= top; d += step) {
				if(lod < cam.lodSteps.length && d << 3 >= cam.lodSteps[lod]) {
					step <<= 1;
					++lod;
				}
				int px = cam.x + d * stepX >> shift;
				int py = cam.y + d * stepY >> shift;
				if(px < 0 || py < 0 || px >= mapWidth || py >= mapHeight) {
					continue;
				}
				PixelBlock tile = cells[(px >> scaleShift) + (py >> scaleShift) * cellsPerRow];
				if(tile == null) {
					continue;
				}
				int p = tile.pixelAt(tileData[tile.bankIndex][(px & cellMask) + (py & cellMask) * tileSize]);
				int h = 3 * Math.abs(heights[py]) / 2 + p;
				int rowTop = horizon + ((h - cam.z) * cam.rowScale[d] >> 16);
				if(rowTop < y) {
					continue;
				}
				int end = rowTop > top ? top : rowTop;
				int[] colors = tileTexture.paletteVariants[cam.shade[d]];
				byte key = cam.rowPriority[d];
				if(tile.atlasID >= 0 && p > 0) {
					// wall: u runs along the wall, v follows the height of each row, 4 units a texel
					colors = wallTexture.paletteVariants[cam.shade[d]];
					byte[] texels = wallTexture.tiles[tile.atlasID];
					int mask = wallTexture.widthMask;
					int u = px + py & mask;
					int dv = (1 << 30) / cam.rowScale[d];
					int v = (h << 14) - (rowTop - y) * dv;
					for(; y <= end; ++y) {
						int c = colors[texels[u + (v >> 16 & mask) * wallTexture.width]];
						int i = r.rowOffsets[y] + lx;
						pixels[i] = c;
						pixels[i + 1] = c;
						alphas[i] = key;
						alphas[i + 1] = key;
						v += dv;
					}
				} else {
					int c = colors[tileTexture.getTile(px >> tileTexture.widthShift, py >> tileTexture.widthShift)[(px & tileTexture.widthMask) + (py & tileTexture.widthMask) * tileTexture.width]];
					for(; y <= end; ++y) {
						int i = r.rowOffsets[y] + lx;
						pixels[i] = c;
						pixels[i + 1] = c;
						alphas[i] = key;
						alphas[i + 1] = key;
					}
				}
			}
			for(; y <= top; ++y) {
				int i = r.rowOffsets[y] + lx;
				pixels[i] = fogColor;
				pixels[i + 1] = fogColor;
				alphas[i] = 127;
				alphas[i + 1] = 127;
			}
		}
	}
}
