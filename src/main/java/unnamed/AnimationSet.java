/*
 * Loads a set of frames and named animations from two streams and looks animations up by name,
 * falling back to parent sets. The constructor reads a signed count byte, that many frames and
 * then one Viewport, which every frame shares, and closes the frame stream. Then it reads a count
 * byte and that many animations, each built against the frames array, and closes the second
 * stream. findAnimation searches the set's own animations first and then each parent in array
 * order.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimationSet {

	private AnimationSet[] parents;

	private int parentCount;

	private Animation[] animations;

	private int animationCount;

	private int spriteCount;

	private AnimationFrame frames[];

	private Viewport frameData;


	/** Loads an animation set from a frame stream and an animation stream. */
	public AnimationSet(
		DataInputStream anFrameStream, 
		DataInputStream anAnimationStream, 
		AnimationSet[] anParents)
	{
		this.parents = anParents;
		this.parentCount = (this.parents == null ? 0 : this.parents.length);
	
		// With no frame stream both counts are zero and animations stays null, so findAnimation
		// skips its own loop and searches only the parents.
		if(anFrameStream == null) {
			this.spriteCount = 0;
			this.animationCount = 0;
			return;
		}
	
		try {
	
			int vnIndex;
			this.spriteCount = anFrameStream.readByte();
			this.frames = new AnimationFrame[this.spriteCount];
	
			for(vnIndex = 0; vnIndex < this.spriteCount; vnIndex++)
				this.frames[vnIndex] = new AnimationFrame(anFrameStream, false);
	
			// The Viewport follows the last frame in the stream, so it is read only after all
			// frames.
			this.frameData = new Viewport(anFrameStream);
	
			for(vnIndex = 0; vnIndex < this.spriteCount; vnIndex++)
				this.frames[vnIndex].viewport = this.frameData;
		
			anFrameStream.close();
		
			this.animationCount = anAnimationStream.readByte();
		
			this.animations = new Animation[this.animationCount];
			
			for(vnIndex = 0; vnIndex < this.animationCount; vnIndex++)
				this.animations[vnIndex] = new Animation(anAnimationStream, this.frames);
		
			anAnimationStream.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			System.out.println(":: Critical when loading animations");
		}
	}

	public final Animation findAnimation(String anName) {
	
		int vnIndex;
		Animation vrReturn;
	
		// compareTo returning 0 means an exact name match; the first match wins, so a set's own
		// animation hides any parent animation with the same name.
		for(vnIndex = 0; vnIndex < this.animationCount; vnIndex++)
			if(this.animations[vnIndex].name.compareTo(anName) == 0)
				return this.animations[vnIndex];
	
		// Each parent runs its own findAnimation, which also searches that parent's parents, and
		// the search stops at the first non-null result.
		vrReturn = null;
		vnIndex = 0;
		
		// fall back to the parent sets
		while(vrReturn == null && vnIndex < this.parentCount)
			vrReturn = this.parents[vnIndex++].findAnimation(anName);
		
		return vrReturn;
	}
}
