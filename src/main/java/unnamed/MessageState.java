/*
 * Shows a text message in black on a white 176x220 screen. enter keeps the String passed in, or
 * the previous or default message when given null, and wrapLines splits it on newline characters
 * into lines. paint then draws the lines with the default font, lineHeight apart.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageState extends BaseScreen
{
    private String message = "Unknown error";
    private String[] lines = null;
    private int lineHeight = 15;

    public MessageState(String id, GameContext stateManager)
    {
        super(id, stateManager);
    }

    public final boolean enter(Object data)
    {
        if (data != null)
        {
            message = (String) data;
        }

        wrapLines();

        return true;
    }


    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());

        // lines stays null until enter has run, so paint must follow enter.
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], 5, 5 + lineHeight * i, 0);
        }
    }


    /**
     * Counts newlines, then adds a trailing one if there were none or the text does not end with
     * one. For example, "A\nB" becomes "A\nB\n" and yields "A" and "B", and an empty message
     * yields one empty line.
     */
    private void wrapLines()
    {
        int lineIdx = 0;
        // Takes the font height here, so paint's spacing matches the font it draws with.
        lineHeight = Font.getDefaultFont().getHeight();
        int i = 0;

        int lineStart = 0;

        for (i = 0; i < message.length(); i++)
        {
            if (message.charAt(i) == '\n')
            {
                lineIdx++;
            }
        }

        if ((lineIdx == 0) || (message.charAt(message.length() - 1) != '\n'))
        {
            message += '\n';
            lineIdx++;
        }

        lines = new String[lineIdx];

        lineIdx = lineStart = 0;

        for (i = 0; i < message.length(); i++)
        {
            if (message.charAt(i) == '\n')
            {
                lines[(lineIdx++)] = message.substring(lineStart, i);
                lineStart = i + 1;
            }
        }
    }


}
