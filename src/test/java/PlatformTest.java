/*
 * Plays situations from level one and the witch's arena through the harness. These are walking and
 * jumping through level one into level two, diving through a breakable tile, and throwing walkers
 * at the witch on level 8. It also checks how the level banner and status bar are drawn. State is
 * read, and sometimes forced, through reflected GameCanvas fields and TileMap's static calls.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlatformTest extends GameHarness {
    static byte[] counts() throws Exception {
        return (byte[]) get("itemCounts");
    }

    @Test
    public void levelOneIsWalkedJumpedAndPassedIntoLevelTwo() throws Exception {
        toMenu();
        set("unlockedLevel", 1);
        pick(0, Canvas.DOWN);
        press(Canvas.FIRE);
        // The first menu item opens in the dialog state, which walkRight pages through on its way.
        waitState(10, 5000);
        // the spike at column 7 hurts; the first coin counts and scores; the tenth gives the heart back
        assertTrue(walkRight(8 * 18 + 14, 10000));
        assertEquals(2, num("roleHealth"));
        assertTrue(walkRight(9 * 18 + 9, 5000));
        assertEquals(1, counts()[2]);
        assertEquals(50, num("score"));
        assertTrue(walkRight(18 * 18 + 9, 5000));
        assertEquals(0, counts()[2]);
        assertEquals(3, num("roleHealth"));
        assertTrue(walkRight(Integer.MAX_VALUE, 40000));
        assertTrue(waitFor(() -> num("stateTimer") == 0, 3000));
        assertEquals(0xffff78, pixel(frame(), 88, 50));
        key(Canvas.KEY_NUM5);
        assertEquals(2, num("level"));
        waitState(3, 5000);
        RecordStore rs = RecordStore.openRecordStore("Game", false);
        byte[] data = rs.getRecord(6);
        rs.closeRecordStore();
        // Record 6 starts with the reached level as an int.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(data)).readInt());
    }

    @Test
    public void diveBreaksABreakableBlock() throws Exception {
        startLevel(1);
        dismissDialogs();
        // Puts the role on top of tile (53, 17): x is the centre of column 53 (963), y is 14
        // pixels above row 17's top edge (292).
        teleport(53 * 18 + 9, 17 * 18 - 14);
        assertEquals(43, TileMap.tileIdAt(53, 17));
        // DOWN only starts the dive after UP has brought roleAction to 6.
        press(Canvas.UP);
        waitFor(() -> num("roleAction") == 6, 2000);
        press(Canvas.DOWN);
        assertTrue(waitFor(() -> TileMap.tileIdAt(53, 17) == 0, 2000));
        assertTrue(waitFor(() -> num("roleY") > 17 * 18, 2000));
    }

    @Test
    public void thrownWalkersHurtTheWitchAndTheLastPassesLevelEight() throws Exception {
        startLevel(8);
        dismissDialogs();
        throwWalkerAt(6);
        assertFalse((Boolean) get("holdingEnemy"));
        // One hit lowers the witch's life to 9; forcing it to 1 makes the next throw the last.
        assertTrue(waitFor(() -> ((byte[]) get("enemyLife"))[enemyOfType(6)] == 9, 3000));
        ((byte[]) get("enemyLife"))[enemyOfType(6)] = 1;
        throwWalkerAt(6);
        assertTrue(waitFor(() -> (Boolean) get("levelPassed"), 3000));
        assertEquals(-1, enemyOfType(6));
    }

    @Test
    public void levelBannerAndStatusBar() throws Exception {
        startLevel(2);
        assertTrue((Boolean) get("showLevelBanner"));
        int[] rgb = frame();
        // Right after startLevel, the banner is drawn and all three health slots, 18 pixels apart,
        // are lit.
        assertEquals(0xffa000, pixel(rgb, 40, 115));
        for (int i = 0; i < 3; i++) {
            assertEquals(0xff003c, pixel(rgb, 76 + i * 18, 13));
        }
        // After 21 more paints the banner is gone, and with roleHealth forced to 2 the third slot
        // is no longer drawn lit.
        for (int i = 0; i < 21; i++) {
            frame();
        }
        assertFalse((Boolean) get("showLevelBanner"));
        set("roleHealth", (byte) 2);
        rgb = frame();
        assertNotEquals(0xffa000, pixel(rgb, 40, 115));
        assertNotEquals(0xff003c, pixel(rgb, 76 + 2 * 18, 13));
        // Pure blue turning into 0x55 on every channel shows the three channels are averaged: (0 +
        // 0 + 255) / 3 = 85.
        Image gray = TileMap.toGrayscale(Image.createRGBImage(new int[] {0xff0000ff}, 1, 1, true));
        int[] px = new int[1];
        gray.getRGB(px, 0, 1, 0, 0, 1, 1);
        assertEquals(0x555555, px[0] & 0xffffff);
    }
}
