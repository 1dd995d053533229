/*
 * Covers three main-menu screens: level select, settings and the score table. Each test reaches
 * its screen through the harness, sets static GameCanvas fields by reflection, and reads state or
 * fields after each key. The score test writes the "Game" record store directly, then builds a
 * fresh GameCanvas so its constructor reads that store again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameHarness {
    @Test
    public void levelSelectStopsAtUnlockedLevelAndLeavesHelpPageAlone() throws Exception {
        toMenu();
        set("unlockedLevel", 3);
        // helpPage must stay at 1 while RIGHT moves the level cursor, so the help page count is
        // raised above 1 to make a stray page turn visible.
        GameCanvas.helpPageCount = 3;
        openMenuItem(1);
        assertEquals(14, state());
        for (int i = 0; i < 5; i++) {
            press(Canvas.RIGHT);
        }
        // Five RIGHT presses end at unlockedLevel, 3, and go no further.
        assertEquals(3, num("selectedLevel"));
        assertEquals(1, num("helpPage"));
        press(Canvas.LEFT);
        assertEquals(2, num("selectedLevel"));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void settingsLeftSoftKeyTogglesSound() throws Exception {
        openMenuItem(3);
        assertEquals(5, state());
        key(SOFT_LEFT);
        assertFalse((Boolean) get("soundOn"));
        key(SOFT_LEFT);
        assertTrue((Boolean) get("soundOn"));
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void scoresComeFromTheRecordStoreAndADamagedStoreIsReset() throws Exception {
        toMenu();
        RecordStore rs = RecordStore.openRecordStore("Game", false);
        assertEquals(6, rs.getNumRecords());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeInt(1234);
        out.writeUTF("ABC");
        // Record 1 holds the top score as an int followed by a UTF name.
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        new GameCanvas(midlet);
        assertEquals("ABC", ((String[]) get("scoreNames"))[0]);
        assertEquals(1234, ((int[]) get("scoreValues"))[0]);
        openMenuItem(4);
        assertEquals(8, state());
        frame();
        key(SOFT_RIGHT);
        assertEquals(2, state());

        rs = RecordStore.openRecordStore("Game", false);
        rs.deleteRecord(6);
        rs.closeRecordStore();
        new GameCanvas(midlet);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores == null || !java.util.Arrays.asList(stores).contains("Game"));
    }
}
