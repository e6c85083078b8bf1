import org.microemu.app.Headless;

/**
 * Boots GameMIDlet in MicroEmulator's headless host, stops the canvas's loop thread and then
 * runs the canvas's own frames one by one, so a test sees each key as the loop would.
 */
public abstract class GameTestBase {
    static MainCanvas canvas;

    static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 30000;
        while (MainCanvas.mainCanvas == null || MainCanvas.mainCanvas.thread == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        canvas = MainCanvas.mainCanvas;
        canvas.stop();
        canvas.thread.join();
        canvas.running = true;
    }

    /** Runs n frames of the loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.nextKey();
            canvas.frame(canvas.bufferGraphics);
        }
    }

    /** Runs frames until the screen is n; fails after max frames. */
    static void untilScreen(int n, int max) {
        for (int i = 0; MainCanvas.currentScreen != (byte) n; i++) {
            if (i > max) throw new AssertionError("screen " + MainCanvas.currentScreen + ", not " + n);
            frames(1);
        }
    }

    /** Presses and releases a key through the canvas, as the host does. */
    static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(1);
    }

    /** From the title: new game, loaded until the first map shows. */
    static void newGame() throws Exception {
        boot();
        untilScreen(MainCanvas.TITLE, 10);
        key(-5);
        untilScreen(7, 400);
        while (MainCanvas.boxes.size() > 0) key(-5);
    }
}
