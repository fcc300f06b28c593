package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton that draws fixed-width bitmap text. Each character is one frame of the font sprite, so
 * every glyph advances by charWidth and every line by lineHeight.
 */
public final class TextRenderer
{
    /**
     * -1 means no pool has been set; getInstance refuses to run until it is.
     */
    private static short resourcesPoolId = -1;
    private static char[] charTable = CharData.chars;

    public static void setResourcesPoolId(short poolId)
    {
        TextRenderer.resourcesPoolId = poolId;
    }
    
    /**
     * The table may only be replaced while no instance exists, because the constructor builds the
     * character index from it once.
     */
    public static void setCharTable(char[] table)
    {
        if (TextRenderer.instance != null)
        {
            throw new RuntimeException("You only can invoke TextRenderer.setResourcesPoolId() before first use of TextRender!");
        }
        
        TextRenderer.charTable = table;
    }
    
    // -- singleton and resource ID related code
    private static TextRenderer instance = null;
    
    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized TextRenderer getInstance()
    {
        if (resourcesPoolId == -1)
        {
            throw new RuntimeException("You have to invoke TextRenderer.setResourcesPoolId() before calling TextRenderer for the first time.");
        }
        
        if (instance == null)
        {
            instance = new TextRenderer();
        }
        return instance;
    }
    
    //  -- text size measuring
    
    // Spacing added between characters and between lines. Never changed, so it stays zero.
    private int spacingX, spacingY;

    private int charWidth;
    public int lineHeight;

    private AnimatedSprite2 font;

    // Maps characters to frame indices of the font.
    private CharIndexMap charIndex;

    // -- buffer holding the wrapped text (see method drawWrappedText)
    private StringBuffer wrapBuffer;
    
    // Constructor cannot be called explicitly outside of this class.
    private TextRenderer ()
    {
        // -- the first FONT_ resource in the pool becomes the default font
        String resourceName;
        Enumeration e;
        
        // nextElement is read before hasMoreElements is checked, so the pool must hold at least
        // one key. The first key starting with "FONT_", in any letter case, becomes the font. If
        // none does, font stays null and the metrics stay zero.
        for(e = ResourceManager.getInstance().getResourceKeys(resourcesPoolId); ; )
        {
            if ((resourceName = (String)e.nextElement()).regionMatches(true, 0, "FONT_", 0, 5))
            {
                setFontByName(resourceName);
            }
            
            if (!e.hasMoreElements() || font != null)
            {
                break;
            }
        }

        // create index.
        charIndex = new CharIndexMap(charTable.length);
        
        // A character's position in the table is the frame index of its glyph in the font.
        for(int i = 0; i < charTable.length; i++)
        {
            charIndex.put(charTable[i], i);
        }

        wrapBuffer = new StringBuffer();
    }
    
    // Used to measure length of simple one-line text.
    public final int textWidth(int chars)
    {
        // Example: 6 characters of an 8-pixel font give 48 pixels.
        return chars * charWidth;
    }
    
    // Used to measure height of the simple text (input - number of line).
    public final int textHeight(int lines)
    {
        return lines * lineHeight;
    }
    
    // Looks up the font with the given name in the resource pool. The returned reference
    // can be kept and selected later with setFont.
    public static AnimatedSprite2 findFont(String fontName)
    {
        return (AnimatedSprite2)ResourceManager.getInstance().getResource(fontName, resourcesPoolId);
    }
    
    // The font should be selected by invoking this method. Exception will be thrown if parameter
    // is null.
    public final void setFont(AnimatedSprite2 font)
    {
        if (font != null)
        {
            this.font = font;
            updateMetrics();
        }
        else
        {
            throw new RuntimeException("TextRenderer couldn't set font to <reference> : " + font);
        }
    }
    
    // Selects the font with the given resource name. Exception is thrown if there is no such font.
    public final void setFontByName(String name)
    {
        AnimatedSprite2 font;
        if ((font = (AnimatedSprite2)ResourceManager.getInstance().getResource(name, resourcesPoolId)) != null)
        {
            this.font = font;
        }
        else
        {
            throw new RuntimeException("TextRenderer couldn't change font to : " + name);
        }
        updateMetrics();
    }

    /**
     * Draws on a single line; '\n' is not treated specially.
     */
    public final void drawText(Graphics g, int xCoord, int yCoord, StringBuffer text)
    {
        for (int i = 0; i < text.length(); ++i)
        {
            font.drawFrameAt(g, xCoord, yCoord, charIndex.get(text.charAt(i)));
            xCoord += charWidth;
        }
    }
    
    // Wraps the text to the given width (in pixels) into an internal buffer, breaking lines at
    // spaces where possible and cutting words longer than a line. If skipLines is not -1 and g is
    // not null, the first skipLines lines are skipped and the following lines are drawn as long as
    // they fit into the given height, optionally centered horizontally. Returns the number of
    // lines of the wrapped text. Exception is thrown if not even one character fits.
    public final int drawWrappedText(Graphics g, int x, int y, int width, int height, int skipLines, StringBuffer text, boolean useXCenter)
    {
        // Example: width 100 with an 8-pixel font gives 12 columns, and height 50 with 12-pixel
        // lines gives 4 lines. cy later counts down the lines still allowed to be drawn.
        int cx = width / charWidth;
        int cy = height / lineHeight;
        
        if (cx == 0 || cy == 0)
        {
            throw new RuntimeException("TextRenderer cannot render text : " + text.toString());
        }
        
        int column = 0;
        int index = 0;
        int lastBreak = 0;
        int lineNum = 1;
        int length = text.length();
        int wordLength = 0;
        // difference between positions in wrapBuffer and in text
        int shift = 0;

        wrapBuffer.setLength(0);

        // The text must not be empty. A leading space is kept here because the loop drops spaces
        // found at column 0.
        if (text.charAt(0) == ' ')
        {
            wrapBuffer.append(' ');
        }

        // -- copy text into auxiliary text buffer
        for(; index < length; ++index)
        {
            char charAt;

            if ((charAt = text.charAt(index)) == ' ') 
            {
                wordLength = 0;
                lastBreak = index;
		       
                if (column != 0) 
                {
                    wrapBuffer.append(' ');
                }
                else 
                {
                    // space at the start of a line is dropped
                    shift--;
                    // Undoes the column++ at the end of the loop, so the column stays 0.
                    column--;
                } 
            }
            else if (charAt == '\n') 
            {
                wrapBuffer.append('\n');
                wordLength = 0;
                lastBreak = index + 1;
                // -1 so that the column++ below starts the new line at 0.
                column = -1;
                ++lineNum;

                // Trim spaces from the end of line
                for (; index + shift - 1 > 0 && wrapBuffer.charAt(index + shift - 1) == ' '; shift--)
                {
                    wrapBuffer.deleteCharAt(index + shift - 1);
                }
            } 
            else 
            { 
                // this is normal character
                wrapBuffer.append(charAt);
                wordLength++;
            }

            if (column >= cx)
            {
                // Line is full: remove spaces at the last break and insert a line break
                for (; lastBreak + shift > 0 && lastBreak + shift < wrapBuffer.length() && wrapBuffer.charAt(lastBreak + shift) == ' '; shift--) 
                {
                    wrapBuffer.deleteCharAt(lastBreak + shift);
                }
                
                // The current word fills the whole line, so the break goes right before the
                // current character and the rest of the word carries on. A word spanning more
                // lines is cut again at the next overflow.
                if (wordLength >= cx)
                {
                    // the word is longer than a line, so it is cut
                    wrapBuffer.insert(index + shift, '\n');
                    column = wordLength - cx;
                    wordLength -= cx;
                }
                else
                {
                    // Otherwise the break goes right after the last space, moving the current word
                    // to the new line.
                    wrapBuffer.insert(lastBreak + shift + 1, '\n');
                    column = wordLength;
                }

                // The inserted '\n' moves later buffer positions one place right.
                shift++;
                lastBreak = index + shift + 1;
                ++lineNum;
            }
            else
            {
                column++;
            }
        }

        // If needed, do clipping and draw text
        if (skipLines != -1 && g != null)
        {
            // Find beginning of first *visible* line
            int offset = 0, ox = x, wrappedLength = wrapBuffer.length();
            
            // Afterwards offset is just past the skipLines-th '\n', or at the end if the text has
            // fewer lines.
            while(skipLines > 0 && offset < wrappedLength)
            {
                if (wrapBuffer.charAt(offset++) == '\n') // jump to new line
                {
                    skipLines--;
                }
            }

            if (useXCenter == true)
            {
                int lineLength = 0;
                
                for (; offset < wrappedLength && wrapBuffer.charAt(offset) != '\n'; offset++)
                {
                    lineLength++;
                }

                // The count above moved offset to the end of the line, so step back to its start.
                int lineStart = offset - lineLength;
                // Example: 5 characters of 8 pixels in a width of 100 start 30 pixels in.
                int drawX = x + ((width - textWidth(lineLength)) >> 1);

                // cy stops drawing once the lines that fit into height are used up.
                for(int j = lineStart; j < wrappedLength && cy > 0; ++j)
                {
                    char co;

                    if ((co = wrapBuffer.charAt(j)) == '\n')
                    {
                        lineLength = 0;
                        for(int w = j + 1; w < wrappedLength && wrapBuffer.charAt(w) != '\n'; ++w)
                        {
                            ++lineLength;
                        }

                        // '>>' binds looser than '-', so this halves width minus text width, as on
                        // the first line.
                        drawX = ox + (width - textWidth(lineLength) >> 1);
                        y += lineHeight;
                        --cy;
                    }
                    else
                    {
                        font.drawFrameAt(g, drawX, y, charIndex.get(co));
                        drawX += charWidth;
                    }
                }
            }
            else
            {
                for(int j = offset; j < wrappedLength && cy > 0; ++j)
                {
                    char c1;
                    if( (c1 = wrapBuffer.charAt(j)) == '\n')
                    {
                        x = ox;
                        y += lineHeight;
                        --cy;
                    }
                    else
                    {
                        font.drawFrameAt(g, x, y, charIndex.get(c1));
                        x += charWidth;
                    }
                }
                
            }
        }

        // Counts every wrapped line, including skipped and clipped ones.
        return lineNum;
    }
    
    // Draws the text as it is; a new line is started only at '\n'.
    public final void drawMultilineText(Graphics g, int x, int y, StringBuffer textBuffer)
    {
        // No wrapping or clipping; x returns to its start at each '\n'.
        int sx = x;
        int index = 0, max = textBuffer.length();
        
        for(; index < max; )
        {
            char c;
            if ((c = textBuffer.charAt(index)) == '\n') // jump to new line
            {
                x = sx;
                y += lineHeight;
            }
            else
            {
                font.drawFrameAt(g, x, y, charIndex.get(c));
                x += charWidth;
            }
            
            ++index;
        }
    }

    public final int measureWrappedLines(int width, int height, StringBuffer text, boolean center)
    {
        // With skipLines -1 and no Graphics nothing is drawn; only the line count is computed.
        return drawWrappedText(null, 0, 0, width, height, -1, text, center);
    }
    
    private void updateMetrics()
    {
        // spacingX and spacingY are zero, so the metrics equal the font's frame size.
        charWidth = font.frameWidth + spacingX;
        lineHeight = font.frameHeight + spacingY;
    }
}
