/*
 * Positions and draws one element made of an optional icon frame and optional text. layout adds
 * offsetX and offsetY to the parent origin to get the icon position, then shifts the text position
 * using the bit flags in align and anchor together with text sizes from the TextRenderer. paint
 * reads these stored positions, so layout must run again whenever the origin, size or text
 * changes. type picks the behaviour: 2, 3 and 4 draw single-line text, 5 draws only the icon, and
 * 6 and 1 draw wrapped, scrollable text. state picks both the icon frame and the font.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LayoutElement
{
    public LayoutElement()
    {
        // lineCount divides the text length in layout, so it must never be 0.
        lineCount = 1;
        scrollPosition = 0;
        scrollWindow = 0;
        transform = 0;
    }

    public final void layout(int x, int y, TextRenderer renderer)
    {
        // drawX and drawY are set before any early return, so every type gets an icon position.
        drawX = x + offsetX;
        drawY = y + offsetY;
        textX = x + offsetX;
        textY = y + offsetY;
        // Visible elements of type 2, 3 or 4 skip ahead to the single-line layout. Every other
        // element enters this block, and only types 6 and 1 get a shifted text position here.
        if(!visible || type != 4 && type != 2 && type != 3)
        {
            if(type != 6 && type != 1)
                return;
            // For wrapped text the horizontal shift depends on the align bits alone. For example,
            // with width 100, margin 5 and align bit 1, textX moves left by 55.
            if((align & 1) != 0)
                textX -= (width >> 1) + margin;
            else
            if((align & 4) != 0)
                textX += margin;
            else
            if((align & 8) != 0)
                textX -= width - margin;
            // The align bits 2, 0x10 and 0x20 are tested in that order, and within each one the
            // anchor bits 8, 0x10 and 0x20. The first set bit wins, and if none is set textY keeps
            // the origin.
            if((align & 2) != 0)
            {
                if((anchor & 8) != 0)
                    textY -= (height >> 1) - margin;
                else
                if((anchor & 0x10) != 0)
                    textY -= renderer.textHeight(lineCount) >> 1;
                else
                if((anchor & 0x20) != 0)
                {
                    textY += height >> 1;
                    textY -= renderer.textHeight(lineCount) >> 1;
                } else
                {
                    return;
                }
            } else
            if((align & 0x10) != 0)
            {
                if((anchor & 8) != 0)
                    textY += margin;
                else
                if((anchor & 0x10) != 0)
                    textY += height - renderer.textHeight(lineCount) >> 1;
                else
                if((anchor & 0x20) != 0)
                {
                    textY += height;
                    textY -= renderer.textHeight(lineCount);
                    textY -= margin;
                } else
                {
                    return;
                }
            } else
            if((align & 0x20) != 0)
            {
                if((anchor & 8) != 0)
                    textY -= height - margin;
                else
                if((anchor & 0x10) != 0)
                {
                    // Computed as (height + textHeight) >> 1. For example, with height 80 and a
                    // text height of 20, textY drops by 50.
                    textY -= height + renderer.textHeight(lineCount) >> 1;
                } else
                if((anchor & 0x20) != 0)
                {
                    textY -= renderer.textHeight(lineCount);
                    textY -= margin;
                } else
                {
                    return;
                }
            } else
            {
                return;
            }
            return;
        }
        // With no text, textX and textY stay at the offset origin.
        if(text == null)
            return;
        // textWidth is passed text.length() / lineCount, the average number of characters per
        // line. Anchor bits 1, 2 and 4 are tested in that order within the align case that
        // matches.
        if((align & 1) != 0)
        {
            if((anchor & 1) != 0)
                textX -= (width >> 1) + margin;
            else
            if((anchor & 2) != 0)
                textX -= renderer.textWidth(text.length() / lineCount) >> 1;
            else
            if((anchor & 4) != 0)
            {
                textX += width >> 1;
                textX -= renderer.textWidth(text.length() / lineCount);
                textX -= margin;
            }
        } else
        if((align & 4) != 0)
        {
            if((anchor & 1) != 0)
                textX += margin;
            else
            if((anchor & 2) != 0)
                textX += width - renderer.textWidth(text.length() / lineCount) >> 1;
            else
            if((anchor & 4) != 0)
            {
                textX += width;
                textX -= renderer.textWidth(text.length() / lineCount);
                textX -= margin;
            }
        } else
        if((align & 8) != 0)
        {
            if((anchor & 1) != 0)
                textX -= width - margin;
            else
            if((anchor & 2) != 0)
                textX -= (width >> 1) + (renderer.textWidth(text.length() / lineCount) >> 1);
            else
            if((anchor & 4) != 0)
                textX -= renderer.textWidth(text.length() / lineCount);
        }
        // Same bit order as in the wrapped-text block; a missing anchor bit leaves textY at the
        // origin.
        if((align & 2) != 0)
        {
            if((anchor & 8) != 0)
                textY -= (height >> 1) - margin;
            else
            if((anchor & 0x10) != 0)
                textY -= renderer.textHeight(lineCount) >> 1;
            else
            if((anchor & 0x20) != 0)
            {
                textY += height >> 1;
                textY -= renderer.textHeight(lineCount);
                textY -= margin;
            } else
            {
                return;
            }
        } else
        if((align & 0x10) != 0)
        {
            if((anchor & 8) != 0)
                textY += margin;
            else
            if((anchor & 0x10) != 0)
                textY += height - renderer.textHeight(lineCount) >> 1;
            else
            if((anchor & 0x20) != 0)
            {
                textY += height;
                textY -= renderer.textHeight(lineCount);
                textY -= margin;
            } else
            {
                return;
            }
        } else
        if((align & 0x20) != 0)
        {
            if((anchor & 8) != 0)
                textY -= height - margin;
            else
            if((anchor & 0x10) != 0)
            {
                textY -= height + renderer.textHeight(lineCount) >> 1;
            } else
            if((anchor & 0x20) != 0)
            {
                textY -= renderer.textHeight(lineCount);
                textY -= margin;
            } else
            {
                return;
            }
        } else
        {
            return;
        }
    }

    public final void paint(Graphics g, TextRenderer textRenderer)
    {
        if(visible && (type == 4 || type == 2 || type == 3))
        {
            // state also serves as the icon frame, and align is passed as the drawRegion anchor. A
            // state of frameCount or more draws frame 0.
            if(iconSprite != null)
                iconSprite.drawFrameAnchored(g, drawX, drawY, state, transform, align);
            if(text == null)
                return;
            // Other state values keep whatever font the shared renderer last had.
            switch(state)
            {
            case 0:
                textRenderer.setFont(normalSprite);
                break;
            case 1:
                textRenderer.setFont(hoverSprite);
                break;
            case 2:
                textRenderer.setFont(pressedSprite);
                break;
			default:
				break;
            }
            textRenderer.drawText(g, textX, textY, text);
        } else
        if(visible && type == 5)
        {
            if(iconSprite != null)
                iconSprite.drawFrameAnchored(g, drawX, drawY, state, transform, align);
            return;
        } else
        if(visible && (type == 6 || type == 1))
        {
            if(iconSprite != null)
                iconSprite.drawFrameAnchored(g, drawX, drawY, state, transform, align);
            if(text == null)
                return;
            switch(state)
            {
            case 0:
                textRenderer.setFont(normalSprite);
                break;
            case 1:
                textRenderer.setFont(hoverSprite);
                break;
            case 2:
                textRenderer.setFont(pressedSprite);
                break;
			default:
				break;
            }
            // Anchor bit 2 asks the wrapped-text drawing to centre its lines.
            centered = (anchor & 2) != 0;
            // scrollPosition is clamped to 0..lineCount - scrollWindow while drawing, and the
            // clamped value is kept. For example, lineCount 10, window 4 and position 8 become 6.
            if(scrollPosition + scrollWindow <= lineCount && scrollPosition >= 0)
                textRenderer.drawWrappedText(g, textX, textY, width, height, scrollPosition, text, centered);
            else
            if(scrollPosition + scrollWindow > lineCount)
            {
                scrollPosition = lineCount - scrollWindow;
                textRenderer.drawWrappedText(g, textX, textY, width, height, scrollPosition, text, centered);
            } else
            if(scrollPosition < 0)
            {
                textRenderer.drawWrappedText(g, textX, textY, width, height, 0, text, centered);
                scrollPosition = 0;
            }
        } else
        {
            return;
        }
        // Puts the normal font back after drawing so that later users of the shared renderer start
        // from it. Null text and type 5 return before reaching this.
        textRenderer.setFont(normalSprite);
    }

    /**
     * 0 selects normalSprite, 1 hoverSprite and 2 pressedSprite as the font, and the same value is
     * the icon frame.
     */
    public int state;
    public int id;
    public int width;
    public int height;
    public int lineCount;
    public int scrollPosition;
    /**
     * The number of lines shown at once; the clamp in paint keeps scrollPosition + scrollWindow
     * within lineCount.
     */
    public int scrollWindow;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    public int type;
    public int anchor;
    public int margin;
    public int align;
    public StringBuffer text;
    public AnimatedSprite2 iconSprite;
    public AnimatedSprite2 normalSprite;
    public AnimatedSprite2 hoverSprite;
    public AnimatedSprite2 pressedSprite;
    public int transform;
    /**
     * drawX, drawY, textX and textY are outputs of layout and are only read by paint.
     */
    public int drawX;
    public int drawY;
    public int textX;
    public int textY;
    private boolean centered;
}
