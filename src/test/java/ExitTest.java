/*
 * Checks that opening the seventh main-menu item makes MicroEmulator drop the game MIDlet within
 * three seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    @Test
    public void exitItemDestroysTheMidlet() throws Exception {
        openMenuItem(6);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
    }
}
