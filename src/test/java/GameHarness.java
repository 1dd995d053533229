import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameMIDlet the way MicroEmulator's headless mode does and drives its canvas with
 * key events while the game's own thread ticks. Each test class runs in its own JVM (see pom.xml).
 */
public class GameHarness {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static GameMIDlet midlet;
    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
            waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, 5000);
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        return canvas;
    }

    /** Reads a static field of GameCanvas, or of another class given as "Class.field". */
    static Object get(String name) throws Exception {
        Class<?> owner = GameCanvas.class;
        int dot = name.indexOf('.');
        if (dot > 0) {
            owner = Class.forName(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int state() throws Exception {
        return num("state");
    }

    /** Delivers a key event on the display's event thread, as the host does, between paints. */
    static void down(int keyCode) throws Exception {
        serially(() -> canvas.keyPressed(keyCode));
    }

    static void up(int keyCode) throws Exception {
        serially(() -> canvas.keyReleased(keyCode));
    }

    private static void serially(Runnable event) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return;
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            event.run();
            done.countDown();
        });
        if (!done.await(2, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("key event not delivered");
        }
    }

    /** Presses and releases a key, then lets the game thread run a few ticks. */
    static void key(int keyCode) throws Exception {
        down(keyCode);
        up(keyCode);
        Thread.sleep(120);
    }

    static int action(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static void press(int gameAction) throws Exception {
        key(action(gameAction));
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static boolean waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(20);
        }
        return check.ok();
    }

    static void waitState(final int wanted, long millis) throws Exception {
        if (!waitFor(() -> state() == wanted, millis)) {
            throw new AssertionError("state " + state() + ", wanted " + wanted);
        }
    }

    /** To the main menu: from launch (logos, welcome, a key), a menu screen, or play. */
    static void toMenu() throws Exception {
        start();
        for (int i = 0; i < 5 && state() != 2; i++) {
            if (state() == 0) {
                waitFor(() -> num("logoTimer") == 40 && (Boolean) get("coverLoaded"), 10000);
                key(Canvas.KEY_NUM5);
            } else if (state() == 3 || state() == 10) {
                dismissDialogs();
                key(SOFT_LEFT);
                pick(5, Canvas.DOWN);
                key(SOFT_LEFT);
            } else {
                key(SOFT_RIGHT);
            }
        }
        waitState(2, 2000);
    }

    /** Moves a menu cursor to item n from the top and opens it with FIRE (the main menu). */
    static void pick(int n, int down) throws Exception {
        for (int i = 0; i < 7; i++) {
            press(Canvas.UP);
        }
        for (int i = 0; i < n; i++) {
            press(down);
        }
    }

    static void openMenuItem(int n) throws Exception {
        toMenu();
        pick(n, Canvas.DOWN);
        press(Canvas.FIRE);
    }

    /** Starts level n from the level select screen, as a player who has unlocked it. */
    static void startLevel(int n) throws Exception {
        toMenu();
        set("unlockedLevel", n);
        pick(1, Canvas.DOWN);
        press(Canvas.FIRE);
        for (int i = 0; i < 14; i++) {
            press(Canvas.LEFT);
        }
        for (int i = 1; i < n; i++) {
            press(Canvas.RIGHT);
        }
        key(SOFT_LEFT);
        waitFor(() -> state() == 3 || state() == 10, 5000);
    }

    /** Pages through help dialogs until play goes on. */
    static void dismissDialogs() throws Exception {
        while (state() == 10) {
            frame();
            key(Canvas.KEY_NUM5);
        }
    }

    /** Puts the role at a point of the map, as if it had walked there. */
    static void teleport(int x, int y) throws Exception {
        for (String f : new String[] {"roleX", "nextX", "lastX"}) {
            set(f, x);
        }
        for (String f : new String[] {"roleY", "nextY", "lastY"}) {
            set(f, y);
        }
        Thread.sleep(150);
    }

    /** Keeps a direction held (or none, 0) in play, paging through any dialog on the way. */
    static void hold(int gameAction) throws Exception {
        dismissDialogs();
        int way = gameAction == Canvas.LEFT ? 1 : gameAction == Canvas.RIGHT ? 2 : gameAction == Canvas.UP ? 3 : 0;
        if (gameAction != 0 && num("roleKeyWay") != way) {
            down(action(gameAction));
        }
    }

    /** Holds a key (or none, 0) until the check holds. */
    static boolean holdUntil(int gameAction, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !check.ok()) {
            hold(gameAction);
            Thread.sleep(20);
        }
        if (gameAction != 0) {
            up(action(gameAction));
        }
        return check.ok();
    }

    /** Walks right, jumping at each pit, until the role passes x or the level is passed. */
    static boolean walkRight(int untilX, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && num("roleX") < untilX && !(Boolean) get("levelPassed")) {
            hold(Canvas.RIGHT);
            int x = num("roleX");
            int y = num("roleY");
            boolean pit = true;
            for (int d = 16; d < 60; d += 18) {
                pit &= TileMap.tileCost(x + 12, y + d) == 0;
            }
            if (pit && num("roleAction") < 2) {
                key(Canvas.KEY_NUM3);
            }
            Thread.sleep(20);
        }
        up(action(Canvas.RIGHT));
        return num("roleX") >= untilX || (Boolean) get("levelPassed");
    }

    static int enemyOfType(int type) throws Exception {
        byte[] types = (byte[]) get("enemyType");
        for (int i = 0; i < num("enemyCount"); i++) {
            if (types[i] == type) {
                return i;
            }
        }
        return -1;
    }

    /** In the witch's or the boss's arena: picks up a walker and throws it when the target is level. */
    static void throwWalkerAt(int type) throws Exception {
        waitFor(() -> enemyOfType(1) >= 0, 3000);
        int walker = enemyOfType(1);
        final int wx = ((int[]) get("enemyX"))[walker];
        holdUntil(wx > num("roleX") ? Canvas.RIGHT : Canvas.LEFT, () -> (Boolean) get("holdingEnemy"), 8000);
        holdUntil(Canvas.RIGHT, () -> num("roleX") >= 120, 5000);
        for (int i = 0; i < 400 && (Boolean) get("holdingEnemy"); i++) {
            int target = enemyOfType(type);
            int x = ((int[]) get("enemyX"))[target];
            int y = ((int[]) get("enemyY"))[target] + ((byte[]) get("enemySpeedY"))[target] * (x - num("roleX")) / 6;
            if (Math.abs(y - num("roleY")) < 12) {
                press(Canvas.FIRE);
            }
            Thread.sleep(20);
        }
    }

    /** Paints one frame into a mutable image and returns its pixels. */
    static int[] frame() throws Exception {
        Image img = Image.createImage(176, 220);
        canvas.paint(img.getGraphics());
        int[] rgb = new int[176 * 220];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * 176 + x] & 0xffffff;
    }
}
