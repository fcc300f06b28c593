package unnamed;

public final class SavepointObject extends GameEntity
{
	public SavepointObject()
	{
	}

	public final void update(int i, int j, int k, Object obj)
	{
		try
		{
			// The sprite is built from obj, which must be an AnimationSet, on the first update and
			// reused afterwards.
			if(animator == null)
				animator = new AnimatedSprite((AnimationSet)obj, 28, 0);
			animator.mode = 28;
			animator.play("savepoint", 0);
			// The third coordinate is shifted by 42 before placement.
			k += 42;
			animator.setPosition(i, j, k, 0);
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
