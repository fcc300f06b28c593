package unnamed;

/**
 * Sprite that plays named animations and projects its world position through the camera into a
 * shared renderer.
 */
public final class AnimatedSprite implements ElementVisitor {

    public int posX, posY, scale;
    public int mode;
    public int brightness;
    public AnimationSet animations;
    public Animation currentAnimation;
    private int frameOffset, frameIndex;
    private String animationName;
    private int alphaValue;

    public static SpriteRenderer sharedDraw = new SpriteRenderer();

    public AnimatedSprite(AnimationSet animations, int mode, int parameter) {
        this.animationName = "";
        this.animations = animations;
        this.mode = mode;
        this.brightness = parameter;
        // 256 is full alpha; setAlpha stores 256 minus its argument.
        alphaValue = 256;
    }

    public final void setPosition(int x, int y, int scale, int col) {
        this.posX = x;
        this.posY = y;
        this.scale = scale;
    }

    public final void advanceFrame(int delta) {
        if (currentAnimation == null) {
            return;
        }

        // A non-null result names the follow-on animation, started at tick 0; exceptions from that
        // switch are ignored.
        animationName = frameEvent(frameOffset + delta, true);

        if (animationName != null) {
            try {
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
        int loops;

        frameOffset = ticks;

        frameIndex = (frameOffset / currentAnimation.frameTicks);

        // Out-of-range ticks wrap by loopLength and are made non-negative, e.g. loopLength 400 and
        // ticks -50 give 350. frameOffset itself keeps the raw value. Only a running advance
        // switches to overflowName, and "-" means no switch.
        if (frameIndex >= currentAnimation.frameCount || frameIndex < 0) {
            loops = frameOffset % currentAnimation.loopLength;
            if (loops < 0) {
                loops += currentAnimation.loopLength;
            }
            frameIndex = loops / currentAnimation.frameTicks;
            if (frameIndex < 0) {
                return null;
            }
            if (running && currentAnimation.overflowName != null && currentAnimation.overflowName.trim().compareTo("-") != 0) {
                return currentAnimation.overflowName;
            }
        }

        return null;
    }

    public final void play(String animationId, int ticks) {
        Animation A;

        String trimmedId = animationId.trim();

        // Is this a new animation?
        if (currentAnimation == null || (currentAnimation.name.compareTo(trimmedId) != 0)) {
            A = animations.findAnimation(trimmedId);
            if (A == null) {
                // An unknown name clears currentAnimation, after which advanceFrame does nothing.
                currentAnimation = null;
                System.out.println("Animation non exist: " + animationId);
                return;
            }
            currentAnimation = A;
        }

        seekFrame(ticks);
    }

    public final void visit(ScanlineRenderer target, int col) {
        pendingDraw = buildDrawable(target);
        if (pendingDraw != null) {
            pendingDraw.visit(target, col);
        }
    }

    /**
     * Static and shared, like sharedDraw: every sprite reuses one renderer, so a result holds only
     * until the next buildDrawable.
     */
    public static SpriteRenderer pendingDraw;

    private SpriteRenderer buildDrawable(ScanlineRenderer g) {
        Camera cam = g.display;
        if (frameIndex < 0 || frameIndex >= currentAnimation.frameCount) {
            return null;
        }
        AnimationFrame f = currentAnimation.frames[frameIndex];

        // Camera-relative position drops 11 bits, then is rotated by the camera's cos and sin with
        // a 10-bit shift; vy2 becomes the depth row.
        int posX2 = (posX - cam.x) >> 11;
        int posY2 = (posY - cam.y) >> 11;

        int vx2 = (cam.cosAngle * posX2 + cam.sinAngle * posY2) >> 10;
        int vy2 = -(cam.cosAngle * posY2 - cam.sinAngle * posX2) >> 10;

        if (vy2 <= cam.minColumn || vy2 >= cam.maxColumn) {
            return null;
        }

        // Positive mode scales mode by the row's scale; otherwise per-frame sizes are scaled by
        // brightness.
        int mod2 = (mode > 0 ? mode : f.depthScale) * (mode > 0 ? cam.rowScale[vy2] : brightness) >> 16;
        int mod3 = (mode > 0 ? mod2 : f.width) * (mode > 0 ? f.height : brightness) >> 16;

        int x2 = g.halfWidth + ((vx2 * cam.rowScaleX[vy2]) >> 8);
        // Culled when the extent mod3 around x2 lies wholly outside 0..width.
        if (x2 + mod3 < 0 || x2 - mod3 > g.width) {
            return null;
        }

        // Half of x2, clamped to 0..halfWidth-1, indexes columnOffset.
        int reciprocalCol = x2 >> 1;
        if (reciprocalCol < 0) {
            reciprocalCol = 0;
        }
        if (reciprocalCol >= g.halfWidth) {
            reciprocalCol = g.halfWidth - 1;
        }

        int y2 = g.height - (((scale - cam.z) * cam.rowScale[vy2]) >> 16) - cam.columnOffset[reciprocalCol];
        byte layer = cam.rowPriority[vy2];

        // Alpha grows with depth row, e.g. vy2 128 halves alphaValue.
        sharedDraw.configure(f, x2, y2, mod3, mod2, layer, currentAnimation.mirrored, alphaValue * vy2 >> 8);
        return sharedDraw;
    }

    public final void setAlpha(int alphaValue) {
        this.alphaValue = 256 - alphaValue;
    }
}
