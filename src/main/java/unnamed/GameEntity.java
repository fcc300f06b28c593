package unnamed;

/** Base class for all entities in the world. */
public class GameEntity implements ElementVisitor {
	
	public byte type;
	public short id;
	public boolean removed;
	public byte layer;
	public AnimatedSprite animator;
	
	/**
	 * Entities start in play on layer 3.
	 */
	public GameEntity() {
		this.removed = false;
		this.layer = 3;
	}
	
	/**
	 * These hooks do nothing by default, and collides reports no hit unless a subclass overrides
	 * it.
	 */
	public void update(int anStartX, int anStartY, int anStartZ, Object anResources) {}
	public boolean collides(int anPosX, int anPosY, int anSide) { return false; }
	public void tick(GameLevel anWorld) {}
	public void visit(ScanlineRenderer aoCtx, int anIndex) {}
	public void onEvent(int anTime, GameLevel world) {}
}
