/*
 * Exercises two level modes reached through level select. On level 3 the role moves right without
 * input and jumps on FIRE. On level 5 FIRE spends ammo from itemCounts[0] to add fireballs. Both
 * tests end by waiting for the role to die and checking that exactly one life was taken.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ModeTest extends GameHarness {
    @Test
    public void runnerRunsByItselfJumpsOnFireAndDiesInAPit() throws Exception {
        startLevel(3);
        dismissDialogs();
        int x = num("roleX");
        Thread.sleep(300);
        // In 300 ms with no key held, the role must cover at least one 18-pixel tile.
        assertTrue(num("roleX") >= x + 18);
        int y = num("roleY");
        press(Canvas.FIRE);
        assertTrue(num("roleY") < y);
        int lives = num("lives");
        assertTrue(holdUntil(0, () -> (Boolean) get("roleDying"), 8000));
        // The death must happen between tile columns 19 and 22.
        assertTrue(num("roleX") > 19 * 18 && num("roleX") < 22 * 18);
        assertEquals(lives - 1, num("lives"));
    }

    @Test
    public void flyingFiresWhileAmmoLastsAndFallingBehindKills() throws Exception {
        startLevel(5);
        dismissDialogs();
        // a slot past fireballCount is no fireball, wherever its old values lie
        assertTrue(waitFor(() -> enemyOfType(8) >= 0, 5000));
        int c = enemyOfType(8);
        // Slot 4 lies beyond fireballCount here, so parking its coordinates on the enemy of type 8
        // must neither hit it nor score.
        int[] stale = ((int[][]) get("fireballs"))[4];
        int score = num("score");
        for (int i = 0; i < 3; i++) {
            stale[0] = ((int[]) get("enemyX"))[c];
            stale[1] = ((int[]) get("enemyY"))[c];
            Thread.sleep(100);
        }
        assertEquals(0, ((byte[]) get("enemyState"))[c]);
        assertEquals(score, num("score"));
        byte[] counts = (byte[]) get("itemCounts");
        assertEquals(3, counts[0]);
        press(Canvas.FIRE);
        assertEquals(2, counts[0]);
        assertEquals(1, num("fireballCount"));
        counts[0] = 5;
        for (int i = 0; i < 5; i++) {
            press(Canvas.FIRE);
        }
        assertEquals(5, num("fireballCount"));
        assertEquals(1, counts[0]);
        counts[0] = 0;
        press(Canvas.FIRE);
        assertEquals(0, counts[0]);
        // With no ammo left, FIRE adds no fireball.
        assertEquals(5, num("fireballCount"));
        // no steering: the first floor holds the role back until the view leaves it behind
        int lives = num("lives");
        assertTrue(waitFor(() -> (Boolean) get("roleDying"), 8000));
        assertEquals(lives - 1, num("lives"));
        assertTrue(num("roleX") - 8 < num("cameraX") + 3);
    }
}
