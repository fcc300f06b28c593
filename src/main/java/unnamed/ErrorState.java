package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Shows an error message on a plain white screen, one line per newline-separated part. */
public final class ErrorState extends BaseScreen {
  private String message = "Unknown error";
  private String[] lines = null;
  private int lineHeight = 15;

  /** Creates the error screen. */
  public ErrorState(String stateName, GameContext appContext) {
    super(stateName, appContext);
  }

  /** Takes the new message, if any, and splits it into lines. */
  public final boolean enter(Object param) {
    if (param != null) {
      message = (String) param;
    }

    wrapMessageLines();
    return true;
  }

  /** Shows the stored error text on a plain white screen. */
  public final void paint(Graphics g) {
    g.setColor(16777215);
    g.fillRect(0, 0, 240, 300);
    g.setColor(0);
    g.setFont(Font.getDefaultFont());
    for (int i = 0; i < lines.length; ++i) {
      g.drawString(lines[i], 5, 5 + lineHeight * i, 0);
    }

  }

  /**
   * Each newline ends a line. A message without a trailing newline gets one, so "a\nb" gives two
   * lines and "a\n" gives one. An empty message becomes one empty line, because the count check
   * short-circuits before charAt.
   */
  private void wrapMessageLines() {
    // Uses the same default font that paint draws with.
    lineHeight = Font.getDefaultFont().getHeight();
    int lineCount = 0;

    int i;
    for (i = 0; i < message.length(); ++i) {
      if (message.charAt(i) == '\n') {
        ++lineCount;
      }
    }

    if (lineCount == 0 || message.charAt(message.length() - 1) != '\n') {
      message = new StringBuffer().append(message).append('\n').toString();
      ++lineCount;
    }

    lines = new String[lineCount];
    i = 0;
    int lineStart = 0;

    for (int position = 0; position < message.length(); ++position) {
      if (message.charAt(position) == '\n') {
        lines[i++] = message.substring(lineStart, position);
        lineStart = position + 1;
      }
    }

  }
}
