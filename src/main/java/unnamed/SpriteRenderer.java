package unnamed;

/**
 * Stores one frame's draw parameters and draws the frame later, fogged as its slot's depth, using
 * the alternate routine when flagged.
 */
public final class SpriteRenderer implements ElementVisitor {
	
	private AnimationFrame sprite;
	private int x;
	private int y;
	private int halfWidth;
	private int height;
	private byte key;
	private boolean alternate;
	public int slot;
	
	public SpriteRenderer() {}
	
	public final void configure(
		AnimationFrame anSprite, 
		int anX,
		int anY,
		int anHalfWidth,
		int anHeight,
		byte anKey,
		boolean anAlternate,
		int anSlot) 
	{
		this.sprite = anSprite;
		this.x = anX;
		this.y = anY;
		this.halfWidth = anHalfWidth;
		this.height = anHeight;
		this.key = anKey;
		this.alternate = anAlternate;
		this.slot = anSlot;
	}
	
	public final void visit(ScanlineRenderer aoCtx, int anColumn) {
		
		// The slot is a depth and must index both of the camera's fog tables (tint share and own
		// colour weight).
		int vnTint = aoCtx.camera.fogTint[this.slot];
		byte vnWeight = aoCtx.camera.fogWeight[this.slot];
		
		if(this.alternate) {
			this.sprite.drawAlternate(aoCtx, anColumn, this.x, this.y, this.halfWidth, this.height, this.key, vnTint, vnWeight);
		} else {
			this.sprite.draw(aoCtx, anColumn, this.x, this.y, this.halfWidth, this.height, this.key, vnTint, vnWeight);
		}
	}
}
