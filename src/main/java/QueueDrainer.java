/*
 * Queues sound ids from any caller and plays them from a background loop. enqueue lazily creates
 * the shared static Vector and appends to it. run wakes every 100 ms and plays and removes the
 * queued ids in arrival order. While GameMidlet.soundPaused is set, it calls pauseSounds instead
 * and leaves the ids queued.
 */
import java.util.Vector;

public final class QueueDrainer extends Thread
{
    private static Vector pending; // queued sound ids
    static boolean loopActive = false;
    private static boolean signalPending = false;
    private static boolean idle = false;
    private static int cycleCount = 0;

    public static void enqueue(int soundId)
    {
        if (pending == null) {
            pending = new Vector(1, 1);
        }

        if (idle) {
            signalPending = false;
        }

        pending.addElement(new Integer(soundId));
    }

    public static void signal(int soundId)
    {
        if (soundId >= 0) {
            GameMidlet.stopSound(soundId);
        }
    }

    public final void run()
    {
        int size;

        while (true) {
            try {
                cycleCount++;
                idle = false;
                loopActive = true;
                size = 0;

                if (pending != null) {
                    size = pending.size();
                }

                if ((size > 0) && (!GameMidlet.soundPaused)) {
                    for (int i = 0; i < size; i++) {
                        // Reads the head on each pass and removes it only after playing, so ids
                        // leave in FIFO order. The count was read before the loop, so ids added
                        // meanwhile wait for the next cycle.
                        int soundId = ((Integer)pending.elementAt(0)).intValue();
                        GameMidlet.playSoundIfEnabled(soundId);
                        pending.removeElementAt(0);
                    }
                }

                if (GameMidlet.soundPaused) {
                    GameMidlet.pauseSounds();
                }

                idle = true;
                sleep(100L);
            } catch (Exception e) {
            }
        }
    }
}
