/*
 * Splits one image into equal frames laid out row by row and draws them with Graphics.drawRegion.
 * The constructor works out each frame's top-left corner once, and every draw method looks that
 * corner up by frame index. The current frame moves either directly, through setFrame and
 * nextFrame, or through advance. advance adds up elapsed time and steps one frame each time
 * frameDuration is exceeded. At the end it wraps when looping, or stops on the last frame and
 * pauses. configurePlayback sets the timing, and reset and pause switch the paused flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite2
{
    private AnimatedSprite2(Image image, int width, int height)
    {
        this.image = image;
        frameWidth = width;
        frameHeight = height;
        // Integer division counts whole frames only; for example, a 90x40 image with 30x20 frames
        // gives 3 * 2 = 6.
        frameCount = (image.getWidth() / width) * (image.getHeight() / height);
        frameOffsets = new int[frameCount][2];
        int x = 0;
        int y = 0;
        for(int index = 0; index < frameCount; index++)
        {
            frameOffsets[index][0] = x;
            frameOffsets[index][1] = y;
            x += width;
            // Once x reaches the image width the walk moves to the next row. With the 90-wide
            // image x runs 0, 30, 60, and then 90 starts row y = 20.
            if(x >= image.getWidth())
            {
                x = 0;
                y += height;
            }
        }

        // frame, elapsed and frameDuration keep their zero defaults here.
        paused = false;
        looping = true;
    }

    /**
     * Treats the image as one horizontal strip with the full image height; for example, 120x20
     * with 4 frames gives 30x20 frames.
     */
    public AnimatedSprite2(Image image, int frames)
    {
        this(image, image.getWidth() / frames, image.getHeight());
    }

    public final void setFrame(int index)
    {
        // Out-of-range indices are ignored and frame keeps its value.
        if(index < frameCount && index >= 0)
            frame = index;
    }

    public final void nextFrame()
    {
        // Wraps regardless of looping or paused.
        frame++;
        if(frame == frameCount)
            frame = 0;
    }

    public final void draw(Graphics g, int x, int y)
    {
        g.drawRegion(image, frameOffsets[frame][0], frameOffsets[frame][1], frameWidth, frameHeight, 0, x, y, 0);
    }

    /**
     * Leaves frame untouched, and frameIndex must lie between 0 and frameCount - 1.
     */
    public final void drawFrameAt(Graphics g, int x, int y, int frameIndex)
    {
        g.drawRegion(image, frameOffsets[frameIndex][0], frameOffsets[frameIndex][1], frameWidth, frameHeight, 0, x, y, 0);
    }

    public final void drawFrameTransformed(Graphics g, int x, int y, int frameIndex, int transform)
    {
        g.drawRegion(image, frameOffsets[frameIndex][0], frameOffsets[frameIndex][1], frameWidth, frameHeight, transform, x, y, 0);
    }

    public final void drawFrameAnchored(Graphics g, int x, int y, int frameIndex, int transform, int anchor)
    {
        // An index at or above frameCount draws frame 0 instead.
        if(frameCount <= frameIndex)
            frameIndex = 0;
        g.drawRegion(image, frameOffsets[frameIndex][0], frameOffsets[frameIndex][1], frameWidth, frameHeight, transform, x, y, anchor);
    }

    public final void advance(int delta)
    {
        if(!paused)
        {
            elapsed += delta;
            // The test is strictly greater and leftover time is dropped. With frameDuration 100
            // and delta 50, elapsed reaches 100 on the second call and the step comes on the
            // third.
            if(elapsed > frameDuration)
            {
                elapsed = 0;
                frame++;
                if(frame == frameCount)
                    if(looping)
                        frame = 0;
                    else
                    {
                        // Once paused, later advance calls do nothing until reset.
                        frame = frameCount - 1;
                        paused = true;
                    }
            }
        }
    }

    public final void reset()
    {
        // The frame is not rewound; only the timer and the pause are cleared.
        paused = false;
        elapsed = 0;
    }

    public final void pause()
    {
        paused = true;
    }

    public final void configurePlayback(int duration, boolean loop)
    {
        frameDuration = duration;
        looping = loop;
    }

    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int frame;
    public int frameCount;
    public int elapsed;
    public int frameDuration;
    private int frameOffsets[][];
    private boolean paused;
    private boolean looping;
}
