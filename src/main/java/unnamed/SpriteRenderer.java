package unnamed;

/**
 * Stores one frame's draw parameters and draws the frame later at its slot's screen offset, using
 * the alternate routine when flagged.
 */
public final class SpriteRenderer implements ElementVisitor {
	
	private AnimationFrame sprite;
	private int x;
	private int y;
	private int z;
	private int pitch;
	private byte alignment;
	private boolean alternate;
	public int slot;
	
	public SpriteRenderer() {}
	
	public final void configure(
		AnimationFrame anSprite, 
		int anX,
		int anY,
		int anZ,
		int anPitch,
		byte anAlignment,
		boolean anFlag,
		int anSlot) 
	{
		this.sprite = anSprite;
		this.x = anX;
		this.y = anY;
		this.z = anZ;
		this.pitch = anPitch;
		this.alignment = anAlignment;
		this.alternate = anFlag;
		this.slot = anSlot;
	}
	
	public final void visit(RenderContext aoCtx, int anIndex) {
		
		// The slot must index both slot arrays. The Y offsets are bytes, so they range from -128
		// to 127.
		int vnX = aoCtx.slots.slotX[this.slot];
		byte vnY = aoCtx.slots.slotY[this.slot];
		
		if(this.alternate) {
			this.sprite.drawAlternate(aoCtx, anIndex, this.x, this.y, this.z, this.pitch, this.alignment, vnX, vnY);
		} else {
			this.sprite.draw(aoCtx, anIndex, this.x, this.y, this.z, this.pitch, this.alignment, vnX, vnY);
		}
	}
}
