import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the canvas, loads the tables and the save slots, and runs the frame loop.
public final class Game extends MIDlet implements Runnable {

    static Display display;
    private Thread loop;

    protected void startApp() {
        if (Screen.canvas == null) {
            display = Display.getDisplay(this);
            new Screen();
            GameScreen.clampScroll();
            GameScreen.initSaveSlots();
            Screen.current = new GameScreen();
            Screen.current.update();
            display.setCurrent(Screen.canvas);
        }
        loop = new Thread(this);
        loop.start();
    }

    // one frame every 50 ms
    public void run() {
        RepaintTask task = new RepaintTask(Screen.canvas);
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            task.run();
            long rest = 50L - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1L ? rest : 1L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }
}
