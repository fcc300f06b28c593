package unnamed;

public final class TargetTracker extends GameEntity
{
    public boolean finished = false;

    /**
     * spriteArgs must be an Object[] holding the AnimationSet at 0 and the animation name at 1.
     * The animator is made on the first call; errors are printed and swallowed.
     */
    public final void update(int x, int y, int h, Object spriteArgs)
    {
        try
        {
            if (animator == null)
            {
                AnimationSet animations = (AnimationSet)((Object[])spriteArgs)[0];
                animator = new AnimatedSprite(animations, 40, 0);
            }
            animator.size = 40;

            // Placed 15 units above h.
            animator.setPosition(x, y, h + 15, 0);
            animator.play((String)((Object[])spriteArgs)[1], 0);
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

    public final void onEvent(int time, GameLevel level)
    {
        if (level.firing && level.fireJustPressed && 
            !finished)
        {
            int dx, dy;
            
            dx = (animator.posX) - (level.camera.x);
            dy = (animator.posY) - (level.camera.y);

            int da = TrigTable.atan2(dy, dx);
                
            int diff = da - (level.heading>>Constants.FIXED_SHIFT);
            
            // the target is hit when the heading points at it within 10 degrees, on either side of
            // the wrap from 359 to 0
            if (diff < 10 && diff > -10 || diff < -350 || diff > 350)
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
                level.fireJustPressed = false;
                level.awardBonus();
            }
            
        }
        
        animator.posZ = level.camera.z - 45;
    }
}
