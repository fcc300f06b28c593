/*
 * Plays a named animation from an AnimationSet as a billboard in a camera-relative pseudo-3D view.
 * play selects an animation and seeks to a tick offset. advanceFrame moves that offset forward
 * and, when the animation has run past its frames and names a follow-up, switches to it. visit
 * projects the world position through the Camera into screen space and configures the single
 * static SpriteRenderer. That renderer is returned and also stored in the static pendingDraw, so
 * each sprite's configure overwrites the previous one.
 */
package unnamed;

public final class AnimatedSprite implements ElementVisitor {

    public int posX, posY, posZ;
    public int size;
    public int frameScale;
    public AnimationSet animations;
    public Animation currentAnimation;
    private int frameOffset, frameIndex;
    private String animationName;
    private int alphaValue;

    public static SpriteRenderer sharedDraw = new SpriteRenderer();

    public AnimatedSprite(AnimationSet animations, int size, int frameScale) {
        this.animationName = "";
        this.animations = animations;
        this.size = size;
        this.frameScale = frameScale;
        // Full 256 is the default alpha. setAlpha(0) restores it.
        alphaValue = 256;
    }

    public final void setPosition(int x, int y, int z, int col) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    public final void advanceFrame(int delta) {
        if (currentAnimation == null) {
            return;
        }

        // When a follow-up name comes back, play restarts at tick 0 in that animation, so the
        // offset does not keep growing across the switch.
        animationName = frameEvent(frameOffset + delta, true);

        if (animationName != null) {
            try {
                // A failing switch is ignored, and the sprite stays on its current animation.
                play(animationName, 0);
            } catch (Exception e) {
            }
        }
    }

    private void seekFrame(int ticks) {
        frameEvent(ticks, false);
    }

    // Returns the name of the animation to switch to once this one has run past its frames
    private String frameEvent(int ticks, boolean running) {
        int wrappedTicks;

        frameOffset = ticks;

        frameIndex = (frameOffset / currentAnimation.frameTicks);

        if (frameIndex >= currentAnimation.frameCount || frameIndex < 0) {
            wrappedTicks = frameOffset % currentAnimation.loopLength;
            if (wrappedTicks < 0) {
                wrappedTicks += currentAnimation.loopLength;
            }
            frameIndex = wrappedTicks / currentAnimation.frameTicks;
            if (frameIndex < 0) {
                return null;
            }
            // An overflow name of "-" (after trimming) means there is no follow-up, so the
            // animation just loops.
            if (running && currentAnimation.overflowName != null && currentAnimation.overflowName.trim().compareTo("-") != 0) {
                return currentAnimation.overflowName;
            }
        }

        return null;
    }

    public final void play(String animationId, int ticks) {
        Animation animation;

        String trimmedId = animationId.trim();

        // Is this a new animation?
        if (currentAnimation == null || (currentAnimation.name.compareTo(trimmedId) != 0)) {
            animation = animations.findAnimation(trimmedId);
            if (animation == null) {
                currentAnimation = null;
                System.out.println("Animation non exist: " + animationId);
                return;
            }
            currentAnimation = animation;
        }

        seekFrame(ticks);
    }

    public final void visit(ScanlineRenderer target, int col) {
        pendingDraw = buildDrawable(target);
        if (pendingDraw != null) {
            pendingDraw.visit(target, col);
        }
    }

    public static SpriteRenderer pendingDraw;

    private SpriteRenderer buildDrawable(ScanlineRenderer g) {
        Camera cam = g.camera;
        if (frameIndex < 0 || frameIndex >= currentAnimation.frameCount) {
            return null;
        }
        AnimationFrame f = currentAnimation.frames[frameIndex];

        // World offsets are reduced by 2^11 to coarse units. They are then rotated by the camera's
        // cos/sin, which are scaled by 1024 and removed with >>10, giving lateral vx2 and depth
        // vy2.
        int posX2 = (posX - cam.x) >> 11;
        int posY2 = (posY - cam.y) >> 11;

        int vx2 = (cam.cosAngle * posX2 + cam.sinAngle * posY2) >> 10;
        int vy2 = -(cam.cosAngle * posY2 - cam.sinAngle * posX2) >> 10;

        // The depth must lie strictly inside the camera range because vy2 then indexes rowScale,
        // rowScaleX and rowPriority.
        if (vy2 <= cam.minDepth || vy2 >= cam.maxDepth) {
            return null;
        }

        // Positive size scales size by the row's scale; otherwise per-frame sizes are scaled by
        // frameScale.
        int spriteHeight = (size > 0 ? size : f.frameHeight) * (size > 0 ? cam.rowScale[vy2] : frameScale) >> 16;
        int spriteHalfWidth = (size > 0 ? spriteHeight : f.halfWidth) * (size > 0 ? f.halfWidthPerHeight : frameScale) >> 16;

        int x2 = g.halfWidth + ((vx2 * cam.rowScaleX[vy2]) >> 8);
        // Culled when the extent spriteHalfWidth around x2 lies wholly outside 0..width.
        if (x2 + spriteHalfWidth < 0 || x2 - spriteHalfWidth > g.width) {
            return null;
        }

        // Half of x2, clamped to 0..halfWidth-1, indexes columnOffset.
        int column = x2 >> 1;
        if (column < 0) {
            column = 0;
        }
        if (column >= g.halfWidth) {
            column = g.halfWidth - 1;
        }

        // The base is the bottom of the screen, raised by the height above the camera scaled for
        // depth and by the column's offset.
        int y2 = g.height - (((posZ - cam.z) * cam.rowScale[vy2]) >> 16) - cam.columnOffset[column];
        byte layer = cam.rowPriority[vy2];

        // Alpha fades with depth. Example: alphaValue 256 at vy2 100 gives 100.
        sharedDraw.configure(f, x2, y2, spriteHalfWidth, spriteHeight, layer, currentAnimation.mirrored, alphaValue * vy2 >> 8);
        return sharedDraw;
    }

    public final void setAlpha(int alphaValue) {
        this.alphaValue = 256 - alphaValue;
    }
}
