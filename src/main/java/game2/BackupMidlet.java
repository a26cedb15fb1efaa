package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BackupMidlet extends MIDlet {
    public static Display display;
    public static GameScreen canvas;

    public final void startApp() {
        // on resume the canvas is still shown: setting it again makes MicroEmulator hide it once more
        if(display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        GameScreen.midletPaused = false;
    }

    public final void pauseApp() {
        if(canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
        GameScreen.midletPaused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if(canvas != null) {
            GameScreen.stopGame();
        }
        // Both statics are cleared after stopping, so a second destroyApp skips stopGame and the
        // display call through the null checks.
        canvas = null;
        if(display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void shutdown() {
        destroyApp(false);
    }

    public BackupMidlet() {
        display = Display.getDisplay(this);

        // A construction failure is only printed, leaving canvas null and the thread not started.
        try {
            canvas = new GameScreen(this);
            GameScreen.thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
