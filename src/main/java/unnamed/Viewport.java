package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The palette shared by the frames of an animation set: ubyte count, count x int 0xAARRGGBB.
 */
public final class Viewport {
	int[] palette;

	public Viewport(DataInputStream in) throws IOException {
		this.palette = new int[in.readUnsignedByte()];
		for(int i = 0; i < this.palette.length; ++i) {
			this.palette[i] = in.readInt();
		}
	}
}
