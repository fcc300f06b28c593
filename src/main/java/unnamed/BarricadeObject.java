package unnamed;

public final class BarricadeObject extends GameEntity
{
	public BarricadeObject()
	{
	}

	public final void update(int i, int j, int k, Object obj)
	{
		try
		{
			if(animator == null)
				animator = new AnimatedSprite((AnimationSet)obj, 60, 0);
			animator.mode = 60;
			animator.play("barykada", 0);
			k += 5;
			animator.setPosition(i, j, k, 0);
			// Every update stands the barricade up again.
			dead = false;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void onEvent(int i, GameLevel gamehost)
	{
		if(dead)
		{
			// While knocked down, mode falls by i/16 and the sprite drifts 3/4 of i times
			// velocity. For example, i = 32 lowers mode by 2.
			animator.mode -= i >> 4;
			animator.posX += 3 * i * velocity.x >> 2;
			animator.posY += 3 * i * velocity.y >> 2;
			if(animator.mode > 0)
				active = true;
		}
	}

	public final boolean collides(int i, int j, int k)
	{
		if(dead)
			return false;
		// Offsets are shifted down 12 bits. A hit needs a squared distance under 400, i.e. within
		// 20 shifted units.
		i = (i - animator.posX) >> 12;
		j = (j - animator.posY) >> 12;
		k = i * i + j * j;
		if(k < 400)
			return true;
		else
			return false;
	}

	public final void tick(GameLevel gamehost)
	{
		dead = true;
		animator.play("died", 0);
		// velocity is static, so every barricade shares the direction set by the last one hit.
		velocity.x = gamehost.cameraCurrent.x;
		velocity.y = gamehost.cameraCurrent.y;
		velocity.normalize();
		velocity.setLength(Constants.UNIT * 8);
		// The camera direction, scaled to 8 units and shifted up 8 bits, outweighs the
		// barricade-to-camera offset before the final normalize.
		velocity.x <<= 8;
		velocity.y <<= 8;
		velocity.x += gamehost.camera.x - animator.posX;
		velocity.y += gamehost.camera.y - animator.posY;
		velocity.normalize();
	}

	public final void visit(ScanlineRenderer ctx, int slot)
	{
		animator.visit(ctx, slot);
	}

	public boolean dead;
	public static Vector2 velocity = new Vector2();

}
