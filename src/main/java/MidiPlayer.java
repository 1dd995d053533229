/*
 * Wraps one MMAPI Player for the MIDI resource "/<name>.mid", which is created in the constructor.
 * The play methods move the player through realize and prefetch before starting it, so they work
 * on a freshly built object. free returns a started or prefetched player to the realized state,
 * and close releases it for good. Failures are printed rather than thrown.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

    public static final int PLAY_ONCE = 1;
    private Player player = null;
    private String fileName = null;

    public MidiPlayer(String name, int loopNum) {
        fileName = name;
        load(fileName);
    }

    public MidiPlayer(String name) {
        fileName = name;
        load(fileName);
    }

    private void load(String name) {
        try {
            // If creation fails, player stays null; free and stop skip a null player.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
        } catch (Exception e) {
            System.out.println("create Player " + name);
        }
    }

    /**
     * Brings the player up to PREFETCHED without starting it, so a later play only has to start
     * it.
     */
    public void realize() {

        try {

            // Each state check runs after the previous step, so a single call goes from UNREALIZED
            // straight through to PREFETCHED.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

        } catch (Exception e) {
            System.out.println(e + " init Player " + fileName);
        }
    }

    public void play() {
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            if (player.getState() == Player.PREFETCHED) {
                // A loop count of -1 makes the player repeat the tune indefinitely.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            System.out.println(e + " play Player " + fileName);
        }
    }

    /**
     * Returns true only when the player reached PREFETCHED and was started; loops is passed to
     * setLoopCount, so PLAY_ONCE plays the tune once.
     */
    public boolean playLoops(int loops) {
        try {
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.setLoopCount(loops);
                player.start();
                return true;
            }
            return false;
        } catch (Exception e) {
            System.out.println(e + " play Player " + fileName);
            return false;
        }
    }

    public void setVolume(int volume) {
    }

    /**
     * After close the Player is in the CLOSED state and cannot be used again, so this object is
     * finished.
     */
    public void close() {
        try {
            player.deallocate();
            player.close();
        } catch (Exception e) {
            System.out.println(e + " close Player " + fileName);
        }
    }

    /**
     * Deallocating a started player stops it first and leaves it REALIZED, so the second check
     * only fires for a player that was prefetched but never started.
     */
    public void free() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.deallocate();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
            } catch (Exception e) {
                System.out.println(e + " free Player " + fileName);
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception e) {
                System.out.println(" stop Player " + fileName);
            }
        }
    }

}
