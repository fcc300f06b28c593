package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu laid out on a grid of rows and columns given in percent of the screen. Texts start at
 * their cell's top-left corner and may scroll; buttons are single text lines centred on their
 * cell, and up/down moves the selection between them in button order.
 */
public final class MenuScreen {

    public MenuListener listener;
    /** The focused element: the first button added, until the keys or focusItem move it. */
    public int selectedItem = -1;

    private LayoutElement[] items;
    private int[] buttonOrder;
    private int count;
    private int[] rowTop;
    private int[] rowHeight;
    private int[] columnLeft;
    private int[] columnWidth;

    private MenuScreen() {
    }

    /** A column width of -1 takes the whole width. The two flags are unused. */
    public static MenuScreen create(int capacity, int[] rowHeights, int[] columnWidths, int width, int height,
            byte flags, byte style) throws Exception {
        MenuScreen menu = new MenuScreen();
        menu.items = new LayoutElement[capacity];
        menu.buttonOrder = new int[capacity];
        menu.rowTop = new int[rowHeights.length];
        menu.rowHeight = new int[rowHeights.length];
        menu.columnLeft = new int[columnWidths.length];
        menu.columnWidth = new int[columnWidths.length];
        for (int i = 0, y = 0; i < rowHeights.length; i++) {
            menu.rowTop[i] = y;
            menu.rowHeight[i] = rowHeights[i] * height / 100;
            y += menu.rowHeight[i];
        }
        for (int i = 0, x = 0; i < columnWidths.length; i++) {
            menu.columnLeft[i] = x;
            menu.columnWidth[i] = columnWidths[i] == -1 ? width : columnWidths[i] * width / 100;
            x += menu.columnWidth[i];
        }
        return menu;
    }

    /**
     * Adds a text wrapped to width x height, left-aligned from the cell's top-left corner moved in
     * by padX, padY, and returns its id. Lines past the height are reached by scrolling.
     */
    public int addText(int width, int height, int id, int row, int column, int padX, int padY, StringBuffer text,
            int flags) {
        LayoutElement item = add(1, row, column, text);
        TextRenderer renderer = TextRenderer.getInstance();
        item.width = width;
        item.height = height;
        item.offsetX = columnLeft[column] + padX;
        item.offsetY = rowTop[row] + padY;
        item.lineCount = renderer.measureWrappedLines(width, height, text, false);
        item.scrollWindow = height / renderer.lineHeight;
        item.align = 4 | 0x10;
        item.anchor = 8;
        item.layout(0, 0, renderer);
        return item.id;
    }

    /** Adds a one-line button centred on the cell; order is its place in the up/down cycle. */
    public int addButton(int type, int order, int row, int column, AnimatedSprite2 icon, StringBuffer text) {
        LayoutElement item = add(type, row, column, text);
        item.offsetX = columnLeft[column] + (columnWidth[column] >> 1);
        item.offsetY = rowTop[row] + (rowHeight[row] >> 1);
        item.iconSprite = icon;
        item.align = 1 | 2;
        item.anchor = 2 | 0x10;
        buttonOrder[item.id] = order;
        if (selectedItem == -1) {
            focusItem(item.id);
        }
        item.layout(0, 0, TextRenderer.getInstance());
        return item.id;
    }

    private LayoutElement add(int type, int row, int column, StringBuffer text) {
        LayoutElement item = new LayoutElement();
        item.id = count;
        item.type = type;
        item.visible = true;
        item.text = text;
        buttonOrder[count] = -1;
        items[count++] = item;
        setFonts(item.id, "FONT_NORMAL", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
        return item;
    }

    public void setFonts(int id, String normal, String hover, String pressed) {
        items[id].normalSprite = TextRenderer.findFont(normal);
        items[id].hoverSprite = TextRenderer.findFont(hover);
        items[id].pressedSprite = TextRenderer.findFont(pressed);
    }

    public LayoutElement getItem(int id) {
        return items[id];
    }

    /** Shows the element as selected and the one before as normal. */
    public void focusItem(int id) {
        if (selectedItem != -1) {
            items[selectedItem].state = 0;
        }
        selectedItem = id;
        items[id].state = 1;
    }

    public void paint(Graphics g) {
        TextRenderer renderer = TextRenderer.getInstance();
        for (int i = 0; i < count; i++) {
            items[i].paint(g, renderer);
        }
    }

    /** Up and down move between the buttons, wrapping around; select activates the focused one. */
    public void handleKey(int key) {
        if (selectedItem == -1 || buttonOrder[selectedItem] == -1) {
            return;
        }
        if (key == -1 || key == -2) {
            // Down goes to the next higher order, else the lowest; up to the next lower, else the highest.
            int from = buttonOrder[selectedItem];
            int next = -1;
            int wrap = -1;
            for (int i = 0; i < count; i++) {
                int order = buttonOrder[i];
                if (order == -1) {
                    continue;
                }
                if ((key == -2 ? order > from : order < from) && (next == -1 || before(key, order, buttonOrder[next]))) {
                    next = i;
                }
                if (wrap == -1 || before(key, order, buttonOrder[wrap])) {
                    wrap = i;
                }
            }
            focusItem(next != -1 ? next : wrap);
        } else if (key == -5 && listener != null) {
            listener.onButtonPressed(selectedItem);
        }
    }

    private static boolean before(int key, int order, int other) {
        return key == -2 ? order < other : order > other;
    }
}
