/*
 * Ammo pickup logic: update places an animated "ammo" sprite 20 units above the given point and
 * clears its launch state. tick aims the pickup at the camera, refreshes the score text, vibrates
 * and plays a sound when those are enabled, and sets the level's ammo to 6 with the gun enabled.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

/** Ammo pickup that refills the player's gun. */
public final class AmmoWeapon extends DiamondPickup {

	public AmmoWeapon() {
		super();
	}

	public final void update(int anStartX, int anStartY, int anStartZ, Object anWeaponResources) {
	
			try {
				// The sprite is built on the first update only and reused after that; a resources
				// object that is not an AnimationSet fails the cast, and the catch only prints it.
				if(animator == null)
					animator = new AnimatedSprite((AnimationSet)anWeaponResources, 25, 0);
		
				animator.size = 25;
				animator.play("ammo", 0);
					
				anStartZ += 20;
				animator.setPosition(anStartX, anStartY, anStartZ, 0);
				visible = true;
				launched = false;
				elapsed = 0;
			} catch(Exception ex) {
				ex.printStackTrace();
			}
	}
	
	public final void tick(GameLevel anWorld) {
		launched = true;
		// The first direction is the camera's current heading, normalized to a length of 8 units.
		velocity.x = anWorld.cameraCurrent.x;
		velocity.y = anWorld.cameraCurrent.y;
		velocity.normalize();
		velocity.setLength(Constants.UNIT * 8);
		// shift into 8-bit fixed point before adding the offset to the sprite
		velocity.x <<= 8;
		velocity.y <<= 8;
		// Adding the sprite-to-camera offset and normalizing again blends that heading with a pull
		// toward the camera.
		velocity.x += anWorld.camera.x - animator.posX;
		velocity.y += anWorld.camera.y - animator.posY;
		velocity.normalize();
		anWorld.updateScoreText();
		if(WagonsMIDlet.vibraEnabled)
			MIDletTemplate.vibrate(200);
		if(WagonsMIDlet.soundEnabled)
			SoundPlayer.play();
		// Ammo is set to 6, not added to.
		anWorld.ammo = 6;
		anWorld.gunEnabled = true;
	}
}
