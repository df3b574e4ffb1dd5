/**
 * Runs one loading step on its own thread, started by the constructor after it puts the canvas in
 * state 5 and registers itself as GameCanvas.loader. run then loads, sets progress to 100, clears
 * the loader and fires the command callback unless callbackId is -1.
 */
public final class TimedDispatch extends Thread
{
    private GameCanvas owner;
    private int callbackId = -1;
    int index = -1;
    static int progress = 0; // 0..100

    public TimedDispatch(GameCanvas gameCanvas, int index, int callbackId)
    {
        gameCanvas.changeState(5);
        GameCanvas.loader = this;

        owner = gameCanvas;
        this.index = index;
        progress = 0;
        this.callbackId = callbackId;
        start();
    }

    public final void run()
    {
        synchronized (this) {
            owner.loadStep(index);
            progress = 100;

            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }

            // enforce a minimum delay (3s) before finishing the loading phase
            if ((System.currentTimeMillis() <= (GameCanvas.lastStepTime + 3000L)) && (index == 0)) {
                // Example: lastStepTime 1000 and a current time of 2500 gives a 1500 ms sleep, so
                // step 0 ends no sooner than 4000.
                long delay = (GameCanvas.lastStepTime + 3000L) - System.currentTimeMillis();

                try {
                    sleep(delay);
                } catch (Exception e) {
                }
            }

            GameCanvas.loader = null;

            if (callbackId != -1) {
                GameMidlet.handleCommand(callbackId);
            }
        }
    }
}
