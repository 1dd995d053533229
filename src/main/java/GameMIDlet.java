/*
 * Creates one GameCanvas on the first start, switches it to full screen and puts it on the
 * display; later starts reuse the same canvas. Pausing forwards hideNotify to the canvas, and
 * exitApp drops the canvas and tells the platform the MIDlet has finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private Display display;
    private GameCanvas canvas;

    public GameMIDlet() {
        display = Display.getDisplay(this);
    }

    public void startApp() {
        showCanvas();
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        canvas = null;
        System.gc();
        destroyApp(false);
        notifyDestroyed();
    }

    public void showCanvas() {
        if (canvas == null) {
            try {
                canvas = new GameCanvas(this);
                canvas.setFullScreenMode(true);

            } catch (Exception e) {
                System.out.println(e);
            }
        }

        display.setCurrent(canvas);
    }
}
