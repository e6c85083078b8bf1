/*
 * Shows the game: the first startApp builds the MainCanvas, shows it and starts its loop thread;
 * later startApp calls do nothing, pauseApp pauses the Game, destroyApp stops the loop and music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    MainCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        Game.pause();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
