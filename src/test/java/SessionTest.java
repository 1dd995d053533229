/*
 * Plays whole-session flows: lost lives, game over with name entry into the score table and record
 * 1, a score that does not rank, finishing level 14, the pause menu, pauseApp interruptions and
 * the pick sound. enterName waits until the name prompt shows and the result display has gone. It
 * then moves and confirms one letter at a time with SOFT_LEFT.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SessionTest extends GameHarness {
    /** Enters three letters: each is moved by the given presses from where the last one stopped. */
    private void enterName(int[][] moves) throws Exception {
        assertTrue(waitFor(() -> (Boolean) get("enteringName") && !(Boolean) get("showingResult"), 3000));
        for (int[] letter : moves) {
            for (int move : letter) {
                press(move);
            }
            frame();
            key(SOFT_LEFT);
        }
    }

    @Test
    public void deathRestartsTheLevelThenGameOverTakesANameIntoTheTable() throws Exception {
        openMenuItem(0);
        waitState(10, 5000);
        assertTrue(walkRight(19 * 18, 10000));
        int score = num("score");
        // The walk up to column 19 must have scored at least 500 before the role dies.
        assertTrue(score >= 500);
        assertTrue(holdUntil(Canvas.RIGHT, () -> (Boolean) get("roleDying"), 5000));
        assertEquals(1, num("lives"));
        assertTrue(waitFor(() -> !(Boolean) get("roleDying"), 3000));
        // After the death the role is back at x 27 with health 3.
        assertEquals(27, num("roleX"));
        assertEquals(3, num("roleHealth"));

        set("lives", (byte) 0);
        assertTrue(holdUntil(Canvas.RIGHT, () -> state() == 13, 10000));
        assertTrue(num("stateTimer") > 10);
        assertEquals(0xffdc00, pixel(frame(), 88, 100));
        score = num("score");
        // Each letter starts where the last stopped: LEFT from A wraps to Z, two RIGHT presses
        // from Z give B, and one more gives C, so the name is ZBC.
        enterName(new int[][] {{Canvas.LEFT}, {Canvas.RIGHT, Canvas.RIGHT}, {Canvas.RIGHT}});
        assertEquals(8, state());
        assertEquals("ZBC", ((String[]) get("scoreNames"))[0]);
        assertEquals(score, ((int[]) get("scoreValues"))[0]);
        RecordStore rs = RecordStore.openRecordStore("Game", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(score, in.readInt());
        assertEquals("ZBC", in.readUTF());
        key(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void aScoreThatDoesNotRankGoesBackToTheMenu() throws Exception {
        startLevel(3);
        set("score", 0);
        set("lives", (byte) 0);
        // With score 0 and no lives, the game over shows no name prompt, and KEY_NUM5 goes
        // straight back to the menu.
        assertTrue(holdUntil(0, () -> state() == 13, 10000));
        assertTrue(waitFor(() -> !(Boolean) get("showingResult"), 3000));
        assertFalse((Boolean) get("enteringName"));
        key(Canvas.KEY_NUM5);
        assertEquals(2, state());
    }

    @Test
    public void passingLevelFourteenEndsTheGameWithNameEntryThenTheTable() throws Exception {
        startLevel(14);
        dismissDialogs();
        throwWalkerAt(7);
        // The first hit leaves the type 7 enemy at life 14; forcing 1 makes the second throw pass
        // the level.
        assertTrue(waitFor(() -> ((byte[]) get("enemyLife"))[enemyOfType(7)] == 14, 3000));
        ((byte[]) get("enemyLife"))[enemyOfType(7)] = 1;
        throwWalkerAt(7);
        assertTrue(waitFor(() -> (Boolean) get("levelPassed") && num("stateTimer") == 0, 5000));
        key(Canvas.KEY_NUM5);
        // KEY_NUM5 after the pass leads to state 12, and another opens name entry, where three
        // untouched letters give AAA.
        assertEquals(12, state());
        assertEquals(0xffff78, pixel(frame(), 88, 50));
        key(Canvas.KEY_NUM5);
        enterName(new int[][] {{}, {}, {}});
        assertEquals(8, state());
        assertEquals("AAA", ((String[]) get("scoreNames"))[0]);
    }

    @Test
    public void pauseMenuWrapsAndEachItemDoesWhatItSays() throws Exception {
        startLevel(2);
        key(SOFT_LEFT);
        assertEquals(7, state());
        // The pause menu wraps: UP from 0 lands on 6, and DOWN from 6 returns to 0.
        press(Canvas.UP);
        assertEquals(6, num("pauseMenuIndex"));
        press(Canvas.DOWN);
        assertEquals(0, num("pauseMenuIndex"));
        key(SOFT_LEFT);
        assertEquals(3, state());

        // Pause item 2 opens the sound setting, which SOFT_LEFT toggles and SOFT_RIGHT leaves,
        // back to play.
        key(SOFT_LEFT);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        key(SOFT_LEFT);
        assertFalse((Boolean) get("soundOn"));
        key(SOFT_LEFT);
        assertTrue((Boolean) get("soundOn"));
        key(SOFT_RIGHT);
        assertEquals(3, state());

        key(SOFT_LEFT);
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        key(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void pauseAppInterruptsUntilStarReturnsToTheScreenItLeft() throws Exception {
        startLevel(2);
        down(action(Canvas.RIGHT));
        // In state 20 the role stays still even with RIGHT held down.
        midlet.pauseApp();
        assertEquals(20, state());
        int x = num("roleX");
        Thread.sleep(300);
        assertEquals(x, num("roleX"));
        assertEquals(0, pixel(frame(), 20, 100));
        // A second pauseApp while interrupted must keep the screen to return to, because STAR
        // still yields state 3 while POUND does nothing.
        midlet.pauseApp();
        key(Canvas.KEY_POUND);
        assertEquals(20, state());
        key(Canvas.KEY_STAR);
        assertEquals(3, state());
        up(action(Canvas.RIGHT));
    }

    /**
     * Reads the Player inside the first MidiPlayer in sounds, the pick sound, to see whether it
     * has started.
     */
    private int pickPlayerState() throws Exception {
        Object pick = ((Object[]) get("sounds"))[0];
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return ((Player) f.get(pick)).getState();
    }

    @Test
    public void pickingUpAmmoPlaysThePickSoundOnlyWhileSoundIsOn() throws Exception {
        startLevel(1);
        dismissDialogs();
        set("soundOn", true);
        // Starting two tiles before a pickup lets walkRight carry the role over it, raising
        // itemCounts[0] to 1.
        teleport(42 * 18, 17 * 18 - 14);
        assertTrue(walkRight(44 * 18 + 9, 3000));
        assertEquals(1, ((byte[]) get("itemCounts"))[0]);
        assertEquals(Player.STARTED, pickPlayerState());

        set("soundOn", false);
        startLevel(2);
        teleport(90 * 18, 18 * 18 - 14);
        assertTrue(walkRight(92 * 18 + 9, 3000));
        assertEquals(1, ((byte[]) get("itemCounts"))[0]);
        assertNotEquals(Player.STARTED, pickPlayerState());
    }
}
