import org.microemu.app.Headless;

/** Boots the MIDlet in MicroEmulator's headless host and drives it through the canvas's key handler. */
public abstract class GameTestBase {
    static MainCanvas canvas;

    static synchronized void boot() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            waitFor("the canvas", new Check() { public boolean ok() { return MainCanvas.mainCanvas != null; } });
        }
        canvas = MainCanvas.mainCanvas;
    }

    interface Check { boolean ok(); }

    static void waitFor(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void screen(final int n) throws InterruptedException {
        waitFor("screen " + n, new Check() { public boolean ok() { return MainCanvas.currentScreen == n; } });
    }

    static void key(int code) throws InterruptedException {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(120);
    }
}
