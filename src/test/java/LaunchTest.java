/*
 * Launches the game and samples one pixel before and one after logoTimer reaches 40. It then
 * checks that the main-menu cursor stops at 6 and at 0 instead of wrapping.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LaunchTest extends GameHarness {
    @Test
    public void launchShowsLogosThenWelcomeThenMenuThatStopsAtBothEnds() throws Exception {
        start();
        assertEquals(0xf05a28, pixel(frame(), 88, 110));
        waitFor(() -> num("logoTimer") == 40, 5000);
        assertEquals(0x3c78c8, pixel(frame(), 10, 10));
        toMenu();
        for (int i = 0; i < 8; i++) {
            press(Canvas.DOWN);
        }
        assertEquals(6, num("menuIndex"));
        press(Canvas.UP);
        assertEquals(5, num("menuIndex"));
        // LEFT also moves the cursor up, so eight presses from 5 end at 0.
        for (int i = 0; i < 8; i++) {
            press(Canvas.LEFT);
        }
        assertEquals(0, num("menuIndex"));
    }
}
