package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

/** Hour glass pickup: flies off like a diamond and puts time on the clock. */
public final class SkullObject extends DiamondPickup {

	/** Seconds added per hour glass. */
	public static final int timeBonus = 15;

	public final void update(int anStartX, int anStartY, int anStartZ, Object anResources) {
		try {
			if(animator == null)
				animator = new AnimatedSprite((AnimationSet)anResources, 22, 0);
			animator.size = 22;
			animator.play("time", 0);
			animator.setPosition(anStartX, anStartY, anStartZ + 20, 0);
			visible = true;
			launched = false;
			elapsed = 0;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Seconds past 59 carry into the minutes, and notifyTimer makes the timer blink highlighted.
	 */
	public final void tick(GameLevel anWorld) {
		launched = true;
		velocity.x = anWorld.cameraCurrent.x;
		velocity.y = anWorld.cameraCurrent.y;
		velocity.normalize();
		velocity.setLength(Constants.UNIT * 8);
		velocity.x <<= 8;
		velocity.y <<= 8;
		velocity.x += anWorld.camera.x - animator.posX;
		velocity.y += anWorld.camera.y - animator.posY;
		velocity.normalize();
		anWorld.seconds += timeBonus;
		if(anWorld.seconds > 59) {
			anWorld.seconds -= 60;
			anWorld.minutes++;
		}
		anWorld.updateTimerText();
		anWorld.notifyTimer = 2000;
		if(WagonsMIDlet.vibraEnabled)
			MIDletTemplate.vibrate(200);
		if(WagonsMIDlet.soundEnabled)
			SoundPlayer.play();
	}
}
