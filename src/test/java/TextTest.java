/*
 * Pages through the help and about screens and the dialogs that open level one. It checks page
 * counters and TextPanel.lineIndex through reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextTest extends GameHarness {
    /** Pages RIGHT to the last page and no further, then LEFT back to the first. */
    private void pageThrough(String page, String count, int min, int max) throws Exception {
        // last records the page shown before each RIGHT press. After 12 presses, more than either
        // screen's upper bound, it equals the page count only if paging stopped at the last page.
        int last = 0;
        for (int i = 0; i < 12; i++) {
            frame();
            last = num(page);
            press(Canvas.RIGHT);
        }
        assertEquals(num(count), last);
        assertEquals(last, num(page));
        assertTrue(last + " pages", last >= min && last <= max);
        for (int i = 0; i < 12; i++) {
            press(Canvas.LEFT);
        }
        assertEquals(1, num(page));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void helpPages() throws Exception {
        openMenuItem(2);
        assertEquals(4, state());
        pageThrough("helpPage", "helpPageCount", 3, 8);
    }

    @Test
    public void aboutPages() throws Exception {
        openMenuItem(5);
        assertEquals(6, state());
        pageThrough("aboutPage", "aboutPageCount", 2, 3);
    }

    @Test
    public void levelOneOpensWithTextSeventeenThenSevenThenPlay() throws Exception {
        openMenuItem(0);
        // Starting level one passes through state 1 before reaching the dialog state 10.
        assertEquals(1, state());
        waitState(10, 5000);
        assertEquals(17, num("TextPanel.lineIndex"));
        for (int i = 0; i < 10 && num("TextPanel.lineIndex") == 17; i++) {
            frame();
            key(Canvas.KEY_NUM5);
        }
        assertEquals(7, num("TextPanel.lineIndex"));
        assertEquals(10, state());
        for (int i = 0; i < 10 && state() == 10; i++) {
            frame();
            key(Canvas.KEY_NUM5);
        }
        assertEquals(3, state());
    }
}
