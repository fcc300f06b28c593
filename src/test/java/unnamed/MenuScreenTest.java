/*
 * Checks MenuScreen on its own, with the test class as its MenuListener so that onButtonPressed
 * records the id of the last reported button. A five-item menu sized for a 176 by 220 screen is
 * built before each test. Texts and buttons are then added and driven through handleKey and paint
 * directly, without any screen state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The menu widget: button selection and its callback, text wrapping and scrolling bounds. */
public class MenuScreenTest implements MenuListener {

    MenuScreen menu;
    /**
     * Stays at -1 until the menu reports a button, so a key that reports nothing leaves it
     * unchanged.
     */
    int pressed = -1;

    public void onButtonPressed(int id) {
        pressed = id;
    }

    @Before
    public void createMenu() throws Exception {
        Emulator.start();
        // The menu is rebuilt for each test, so items and focus never carry over between tests.
        menu = MenuScreen.create(5, new int[] {20, 20, 20, 20, 20}, new int[] {-1}, 176, 220, (byte) 0, (byte) 0);
        menu.listener = this;
    }

    @Test
    public void upAndDownMoveBetweenButtonsInTheirOrderAndSelectReportsTheFocusedOne() {
        // Text items take no focus, and the text keeps state 0 through every key below.
        int text = menu.addText(100, 40, -1, 0, 0, 0, 0, new StringBuffer("title"), 0);
        // The second argument of addButton sets the up and down order regardless of the order of
        // adding: a is 0, b is 1 and c is 2.
        int third = menu.addButton(4, 2, 1, 0, null, new StringBuffer("c"));
        int first = menu.addButton(4, 0, 2, 0, null, new StringBuffer("a"));
        int second = menu.addButton(4, 1, 3, 0, null, new StringBuffer("b"));
        // The first button added is focused at once.
        assertEquals(third, menu.selectedItem);
        // Down from c, the last in order, wraps to a. Up from a wraps back to c, and up again
        // gives b.
        menu.handleKey(-2);
        assertEquals(first, menu.selectedItem);
        menu.handleKey(-1);
        assertEquals(third, menu.selectedItem);
        menu.handleKey(-1);
        assertEquals(second, menu.selectedItem);
        // The focused button has state 1 and the others have state 0.
        assertEquals(1, menu.getItem(second).state);
        assertEquals(0, menu.getItem(third).state);
        // Left does not press the button. Only -5 below calls the listener, with the focused id.
        menu.handleKey(-3);
        assertEquals(-1, pressed);
        menu.handleKey(-5);
        assertEquals(second, pressed);
        assertEquals(0, menu.getItem(text).state);
    }

    @Test
    public void textsWrapAtSpacesAndCutLongWords() {
        // 60 px hold 10 glyphs of 6 px.
        assertEquals(2, menu.getItem(menu.addText(60, 80, -1, 0, 0, 0, 0, new StringBuffer("aaaa bbbb cccc"), 0)).lineCount);
        // The newline ends the first line and the rest wraps at a space. The lines are "aaaa",
        // then "bbbb cccc" (9 glyphs), then "dd".
        assertEquals(3, menu.getItem(menu.addText(60, 80, -1, 0, 0, 0, 0, new StringBuffer("aaaa\nbbbb cccc dd"), 0)).lineCount);
        // Fifteen letters with no space are cut after 10, leaving 5 on a second line.
        assertEquals(2, menu.getItem(menu.addText(60, 80, -1, 0, 0, 0, 0, new StringBuffer("abcdefghijklmno"), 0)).lineCount);
    }

    @Test
    public void scrollingStopsAtTheFirstAndLastPage() {
        // Ten lines in a box 32 px high, which shows four lines at a time.
        LayoutElement item = menu.getItem(menu.addText(60, 32, -1, 0, 0, 0, 0, new StringBuffer("1\n2\n3\n4\n5\n6\n7\n8\n9\n10"), 0));
        assertEquals(10, item.lineCount);
        assertEquals(4, item.scrollWindow);
        Graphics g = Image.createImage(176, 220).getGraphics();
        // paint clamps the scroll position. Past the end it becomes lineCount minus scrollWindow,
        // 10 - 4 = 6, and below zero it becomes 0.
        item.scrollPosition = 9;
        menu.paint(g);
        assertEquals(6, item.scrollPosition);
        item.scrollPosition = -2;
        menu.paint(g);
        assertEquals(0, item.scrollPosition);
    }
}
