/*
 * A collectable diamond that waits in the level until collected, then flies off. update
 * (re)initialises it with its sprite. collides tests whether the camera is close enough. tick
 * marks it collected, adds score, fires vibration and sound, and sets the flight direction.
 * onEvent then moves it and removes it after 1000 ticks of flight. velocity is static and shared
 * by every pickup, and each tick overwrites it.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

public class DiamondPickup extends GameEntity {

    public int elapsed;
    public boolean launched;
    public boolean visible;

    public static Vector2 velocity = new Vector2();

    /**
     * Reinitialises the pickup at a position; z plus 20 goes into the sprite's
     * scale.
     */
    public void update(int x, int y, int z, Object context) {
        try {
            if (animator == null) {
                // context must be an AnimationSet. The sprite is created once and reused on later
                // calls.
                animator = new AnimatedSprite((AnimationSet) context, 22, 0);
            }

            animator.size = 22;
            animator.play("diament", 0);
  
            elapsed = 0;
            launched = false;
            z = z + 20;

            animator.setPosition(x, y, z, 0);
            visible = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onEvent(int delta, GameLevel level) {

        animator.advanceFrame(delta);

        if (launched == true) {
            // Each call raises z by delta*6/64 and moves x and y by 3/4 of delta times velocity.
            // For example, delta 64 adds 6 to z.
            animator.posZ += (delta * 6) >> 6;
            animator.posX += (delta * 3 * velocity.x) >> 2;
            animator.posY += (delta * 3 * velocity.y) >> 2;

            elapsed += delta;
            if (elapsed > 1000) {
                removed = true;
                visible = false;
                return;
            }
        }
    }

    // mixed overlap check
    public final boolean collides(int camX, int camY, int side) {
        // Launched pickups never collide; layer 1 matches any side, other layers only their own.
        if (launched == true || layer != 1 && side != layer) {
            return false;
        }

        // Differences are reduced by 2^12. A squared distance under 400 means within 20 of those
        // units.
        int dx = (camX - animator.posX) >> 12;
        int dy = (camY - animator.posY) >> 12;
        return dx * dx + dy * dy < 400;
    }

    public void tick(GameLevel level) {
        launched = true;

        // The camera's heading, normalised to 8 units and multiplied by 256, dominates the pointer
        // from the pickup to the camera, which is added before the result is normalised again.
        velocity.x = level.cameraCurrent.x;
        velocity.y = level.cameraCurrent.y;

        velocity.normalize();
        velocity.setLength(Constants.UNIT * 8);

        velocity.x <<= 8;
        velocity.y <<= 8;

        velocity.x += level.camera.x - animator.posX;
        velocity.y += level.camera.y - animator.posY;

        velocity.normalize();

        // Type 5 pickups are worth 3 points and all others are worth 1.
        if (super.type == 5) {
            level.scoreValue += 3;
        } else {
            level.scoreValue++;
        }
        level.updateScoreText();

    if (WagonsMIDlet.vibraEnabled == true)
        MIDletTemplate.vibrate(200);
        if (WagonsMIDlet.soundEnabled == true)
            SoundPlayer.play();
    }

    public final void visit(ScanlineRenderer g, int camCol) {
        if (visible == true) {
            animator.visit(g, camCol);
        }
    }
}
