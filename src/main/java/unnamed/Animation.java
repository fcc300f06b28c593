package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A named run of frames: UTF name, UTF next ("-" = loop), short frameTicks, boolean mirrored,
 * byte frameCount, frameCount x byte index into the set's frames.
 */
public final class Animation {
	public String name;
	public String overflowName;
	public int frameTicks;
	public int frameCount;
	public int loopLength;
	public AnimationFrame[] frames;
	public boolean mirrored;

	public Animation(DataInputStream in, AnimationFrame[] setFrames) throws IOException {
		this.name = in.readUTF();
		this.overflowName = in.readUTF();
		this.frameTicks = in.readShort();
		this.mirrored = in.readBoolean();
		this.frameCount = in.readByte();
		this.frames = new AnimationFrame[this.frameCount];
		for(int i = 0; i < this.frameCount; ++i) {
			this.frames[i] = setFrames[in.readByte()];
		}
		this.loopLength = this.frameTicks * this.frameCount;
	}
}
