package unnamed;

/**
 * The eye and its projection tables. Depths are in raw map units along the view (a cell is 32),
 * heights in z units; tables indexed by depth run 0..maxDepth.
 */
public final class Camera {
	/** Eye position: x, y in world units (raw << 11), z in height units. */
	public int x, y, z;
	/** The right-hand axis on the map, times 1024; the forward axis is (sinAngle, -cosAngle). */
	public int cosAngle, sinAngle;
	/** Sprites are drawn only at depths strictly between these. */
	public int minDepth, maxDepth;
	/** The roll of the last setView, which GameLevel uses to sway the gun. */
	public int roll;
	/** Rows per height unit at each depth, 16.16. */
	public int[] rowScale;
	/** Pixels per raw unit across the view at each depth, 8.8. */
	public int[] rowScaleX;
	/** Horizon of each two-pixel column, in rows from the bottom. */
	public int[] columnOffset;
	/** Depth-buffer value of each depth, 0..126; 127 is the empty (fog) value. */
	public byte[] rowPriority;
	/** Sprite fog of each depth: the share of the tint, and the weight 0..16 of the own colour. */
	public int[] fogTint;
	public byte[] fogWeight;
	/** Fog variant of each depth for the terrain. */
	int[] shade;
	/** Distance in pixels from the eye to the screen. */
	int focal;
	/** Depths times 8 at which the terrain steps double. */
	int[] lodSteps;
	private int horizon;
	private int fogStart;

	/**
	 * fov is the horizontal field of view in degrees, horizonRow the horizon counted from the top,
	 * far the farthest depth drawn, fogStart the depth where fog begins (full at far), heightScale
	 * (16.16) the size of a height unit against a raw unit and fogShades the number of terrain fog
	 * variants.
	 */
	public void init(int viewWidth, int viewHeight, int fov, int horizonRow, int far, int fogStart, int[] lodSteps, int heightScale, int fogShades) {
		int halfWidth = viewWidth >> 1;
		this.focal = halfWidth * TrigTable.cos(fov >> 1) / TrigTable.sin(fov >> 1);
		this.horizon = viewHeight - horizonRow;
		this.fogStart = fogStart;
		this.lodSteps = lodSteps;
		this.minDepth = 0;
		this.maxDepth = far;
		this.columnOffset = new int[halfWidth];
		this.rowScale = new int[far + 1];
		this.rowScaleX = new int[far + 1];
		this.rowPriority = new byte[far + 1];
		this.shade = new int[far + 1];
		this.fogTint = new int[far + 1];
		this.fogWeight = new byte[far + 1];
		for(int d = 1; d <= far; ++d) {
			this.rowScale[d] = this.focal * heightScale / d;
			this.rowScaleX[d] = (this.focal << 8) / d;
			this.rowPriority[d] = (byte)(d * 127 / (far + 1));
			this.shade[d] = this.fog(d) * (fogShades - 1) >> 8;
		}
	}

	// 0 up to fogStart, rising to 256 at the far depth
	private int fog(int d) {
		return d <= this.fogStart ? 0 : (d - this.fogStart << 8) / (this.maxDepth - this.fogStart);
	}

	/**
	 * heading is in degrees counter-clockwise on the y-down map; pitch raises the horizon by rows
	 * and roll tilts it, raising the right side for a positive roll.
	 */
	public void setView(int x, int y, int z, int heading, int pitch, int roll) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.cosAngle = TrigTable.sin(heading) << 2;
		this.sinAngle = TrigTable.cos(heading) << 2;
		this.roll = roll;
		int halfWidth = this.columnOffset.length;
		for(int k = 0; k < halfWidth; ++k) {
			this.columnOffset[k] = this.horizon + pitch + ((2 * k + 1 - halfWidth) * roll >> 6);
		}
	}

	/**
	 * The fog colour for sprites. Its low four bits per channel must be clear, so that the
	 * sixteenths added by the sprite drawer do not carry.
	 */
	public void setTint(int rgb) {
		for(int d = 0; d < this.fogTint.length; ++d) {
			int k = this.fog(d) >> 4;
			this.fogTint[d] = (rgb >> 4 & 0x0F0F0F) * k;
			this.fogWeight[d] = (byte)(16 - k);
		}
	}
}
