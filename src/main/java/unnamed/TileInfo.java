/*
 * Holds one tile's pixel bytes together with direction, flag and shade bytes; pixelAt returns the
 * signed byte at an offset.
 */
package unnamed;

public final class TileInfo
{
	public byte []        pixels;  

	public byte                dirX;

	public byte                dirY;

	public byte               flags;

	public byte                shade;

	public TileInfo() { }

	public TileInfo( byte [] pixelData, byte direction, byte flags, byte distance, int shade )
	{
		this.pixels = pixelData;

		this.dirX = direction;

		this.flags = flags;

		this.dirY = distance;

		// The shade is narrowed to a byte, so 200 is stored as -56.
		this.shade = ( byte )shade;
	}

	public final int pixelAt( int offset )
	{
		return pixels[ offset ];
	}
};  //-- End of class TileInfo
