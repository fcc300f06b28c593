/*
 * Fixed save-point entity. update builds the animator once, sets its size to 28, plays "savepoint"
 * and raises z by 42, and visit passes rendering to the animator.
 */
package unnamed;

public final class SavepointObject extends GameEntity
{
	public SavepointObject()
	{
	}

	public final void update(int x, int y, int z, Object obj)
	{
		try
		{
			if(animator == null)
				animator = new AnimatedSprite((AnimationSet)obj, 28, 0);
			animator.size = 28;
			animator.play("savepoint", 0);
			z += 42;
			animator.setPosition(x, y, z, 0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void visit(ScanlineRenderer ctx, int slot)
	{
		animator.visit(ctx, slot);
	}
}
