package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

/**
 * Collectible diamond: sits on the track until hit, then flies off for 1000 delta units and
 * disappears.
 */
public class DiamondPickup extends GameEntity {

    public int elapsed;
    public boolean launched;
    public boolean active2;

    public static Vector2 velocity = new Vector2();

    /**
     * Reinitialises the pickup at a position; the layer argument plus 20 goes into the sprite's
     * scale.
     */
    public void update(int x, int y, int layer, Object context) {
        try {
            if (animator == null) {
                animator = new AnimatedSprite((AnimationSet) context, 22, 0);
            }

            animator.mode = 22;
            animator.play("diament", 0);
  
            elapsed = 0;
            launched = false;
            layer = layer + 20;

            animator.setPosition(x, y, layer, 0);
            active2 = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onEvent(int delta, GameLevel level) {

        animator.advanceFrame(delta);

        // After launch the sprite grows and moves along the shared velocity.
        if (launched == true) {
            animator.scale += (delta * 6) >> 6;
            animator.posX += (delta * 3 * velocity.x) >> 2;
            animator.posY += (delta * 3 * velocity.y) >> 2;

            elapsed += delta;
            if (elapsed > 1000) {
                active = true;
                active2 = false;
                return;
            }
        }
    }

    // mixed overlap check
    public final boolean collides(int objPosX, int objPosY, int camCol) {
        // Launched pickups never collide; layer 1 matches any camCol, other layers only their own.
        if (launched == true || layer != 1 && camCol != layer) {
            return false;
        }

        // Coordinates lose 12 fractional bits; a hit needs a distance under 20 (400 is 20
        // squared).
        int dx = (objPosX - animator.posX) >> 12;
        int dy = (objPosY - animator.posY) >> 12;
        return dx * dx + dy * dy < 400;
    }

    /**
     * velocity is static, so each launch overwrites it for every pickup.
     */
    public void tick(GameLevel level) {
        launched = true;

        velocity.x = level.cameraCurrent.x;
        velocity.y = level.cameraCurrent.y;

        velocity.normalize();
        velocity.setLength(Constants.UNIT * 8);

        velocity.x <<= 8;
        velocity.y <<= 8;

        velocity.x += level.camera.x - animator.posX;
        velocity.y += level.camera.y - animator.posY;

        velocity.normalize();

        // Type 5 is worth 3 points, any other type 1.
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
        if (active2 == true) {
            animator.visit(g, camCol);
        }
    }
}
