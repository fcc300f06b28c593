package unnamed;

/**
 * Stores one frame's draw parameters and draws the frame later, fogged as its slot's depth, using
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
	
	public final void visit(ScanlineRenderer aoCtx, int anIndex) {
		
		// The slot is a depth and must index both of the camera's fog tables (tint share and own
		// colour weight).
		int vnX = aoCtx.display.slotX[this.slot];
		byte vnY = aoCtx.display.slotY[this.slot];
		
		if(this.alternate) {
			this.sprite.drawAlternate(aoCtx, anIndex, this.x, this.y, this.z, this.pitch, this.alignment, vnX, vnY);
		} else {
			this.sprite.draw(aoCtx, anIndex, this.x, this.y, this.z, this.pitch, this.alignment, vnX, vnY);
		}
	}
}
