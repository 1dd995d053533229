import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer {

    public static final int PLAY_ONCE = 1;
    private Player player = null;
    private String fileName = null;

    public MidiPlayer(String name, int loopNum) {
        fileName = new String(name);
        load(fileName);
    }

    public MidiPlayer(String name) {
        fileName = new String(name);
        load(fileName);
    }

    private void load(String name) {
        try {
            // The resource path is "/" + name + ".mid", e.g. "title" gives "/title.mid". If this
            // fails, player stays null, and realize, play, playLoops and close then end in a
            // NullPointerException that their own catch prints.
            player = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString()), "audio/midi");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("create Player ").append(name).toString());
        }
    }

    public void realize() {

        try {

            // Each transition is tried only from the state just before it, so calling this on an
            // already prefetched player does nothing.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }

            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }

        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(" init Player ").append(fileName).toString());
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
                // A loop count of -1 repeats until stop or deallocate is called.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(" play Player ").append(fileName).toString());
        }
    }

    /**
     * Returns true only when start was reached. It returns false if the player was not PREFETCHED
     * after the two steps, for example when already STARTED, or if any step threw.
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
            System.out.println(new StringBuffer().append(e).append(" play Player ").append(fileName).toString());
            return false;
        }
    }

    public void setVolume(int volume) {
    }

    /**
     * After close the player cannot be used again; free is the call that keeps it reusable.
     */
    public void close() {
        try {
            player.deallocate();
            player.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(" close Player ").append(fileName).toString());
        }
    }

    /**
     * Deallocating a started player stops it first. The second check covers a player that was only
     * prefetched. The player stays open, so a later play can prefetch again.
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
                System.out.println(new StringBuffer().append(e).append(" free Player ").append(fileName).toString());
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
                System.out.println(new StringBuffer().append(" stop Player ").append(fileName).toString());
            }
        }
    }

}
