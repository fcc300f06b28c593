package unnamed;

public final class TargetTracker extends GameEntity
{
    public boolean finished = false;

    /**
     * ANIMATIONS must be an Object[] holding the AnimationSet at 0 and the animation name at 1.
     * The animator is made on the first call; errors are printed and swallowed.
     */
    public final void update(int x, int y, int h, Object ANIMATIONS)
    {
        try
        {
            if (animator == null)
            {
                AnimationSet animations = (AnimationSet)((Object[])ANIMATIONS)[0];
                animator = new AnimatedSprite(animations, 40, 0);
            }
            animator.mode = 40;

            // Placed 15 units above h.
            animator.setPosition(x, y, h + 15, 0);
            animator.play((String)((Object[])ANIMATIONS)[1], 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void visit(ScanlineRenderer c, int f)
    {
        // update must have run first, or animator is null.
        animator.visit(c, f);
    }

    public final void onEvent(int e, GameLevel vehicle)
    {
        if (vehicle.firing && vehicle.fireJustPressed && 
            !finished)
        {
            int dx, dy;
            
            dx = (animator.posX) - (vehicle.camera.x);
            dy = (animator.posY) - (vehicle.camera.y);

            int da = TrigTable.atan2(dy, dx);
                
            int f = da - (vehicle.heading>>Constants.FIXED_SHIFT);
            
            // the target is hit when the heading points at it within 10 degrees, on either side of
            // the wrap from 359 to 0
            if (f < 10 && f > -10 || f < -350 || f > 350)
            {
                try
                {
                    animator.play("ANIMSPRITE_DEADSIGN", 0);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                
                finished = true;
                
                // Clearing the press keeps the same shot from scoring again, and finished makes
                // the hit count only once.
                vehicle.fireJustPressed = false;
                vehicle.awardBonus();
            }
            
        }
        
        animator.scale = vehicle.camera.z - 45;
    }
}
