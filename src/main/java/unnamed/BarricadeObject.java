/*
 * Barricade entity that can be knocked away. update places it with the "barykada" animation. tick
 * marks it dead, plays "died" and works out a shared direction from the camera. While dead,
 * onEvent shrinks the sprite and moves it along that direction, and collides always reports false.
 */
package unnamed;

public final class BarricadeObject extends GameEntity
{
	public BarricadeObject()
	{
	}

	public final void update(int x, int y, int z, Object obj)
	{
		try
		{
			// The animator is built once and reused, so obj must be an AnimationSet on the first
			// call.
			if(animator == null)
				animator = new AnimatedSprite((AnimationSet)obj, 60, 0);
			animator.size = 60;
			animator.play("barykada", 0);
			z += 5;
			animator.setPosition(x, y, z, 0);
			dead = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void onEvent(int time, GameLevel level)
	{
		if(dead)
		{
			// While knocked down, size falls by time/16 and the sprite drifts 3/4 of time times
			// velocity. For example, time = 32 lowers size by 2.
			animator.size -= time >> 4;
			animator.posX += 3 * time * velocity.x >> 2;
			animator.posY += 3 * time * velocity.y >> 2;
			if(animator.size > 0)
				removed = true;
		}
	}

	public final boolean collides(int i, int j, int k)
	{
		if(dead)
			return false;
		// The shift drops 12 fractional bits, so a hit needs a squared distance under 400. For
		// example, offsets of 16 and 10 give 356, which is a hit.
		i = (i - animator.posX) >> 12;
		j = (j - animator.posY) >> 12;
		k = i * i + j * j;
		if(k < 400)
			return true;
		else
			return false;
	}

	public final void tick(GameLevel level)
	{
		dead = true;
		animator.play("died", 0);
		velocity.x = level.cameraCurrent.x;
		velocity.y = level.cameraCurrent.y;
		velocity.normalize();
		velocity.setLength(Constants.UNIT * 8);
		// velocity is static and shared by every barricade. The camera heading, scaled by 256, is
		// added to the offset from the sprite to the camera, and the sum is normalized.
		velocity.x <<= 8;
		velocity.y <<= 8;
		velocity.x += level.camera.x - animator.posX;
		velocity.y += level.camera.y - animator.posY;
		velocity.normalize();
	}

	public final void visit(ScanlineRenderer ctx, int slot)
	{
		animator.visit(ctx, slot);
	}

	public boolean dead;
	public static Vector2 velocity = new Vector2();

}
