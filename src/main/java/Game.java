import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the canvas, loads the tables and the save slots, and runs the frame loop.
public final class Game extends MIDlet implements Runnable {

    static Display display;
    static GameScreen title;
    private Thread loop;

    protected void startApp() {
        if (Screen.canvas == null) {
            display = Display.getDisplay(this);
            new Screen();
            GameScreen.clampScroll();
            GameScreen.initSaveSlots();
            Screen.current = title = new GameScreen();
            if (!GameScreen3.loadSettings()) {
                title.currentState = title.previousState = 30;
            }
            title.update();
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

    // one frame on the map (the screen is null there)
    static void walk() {
        GameScreen3.updateMap();
    }

    // where a screen's return value leads
    static void leave(int result) {
        if (Screen.current == title && result == 1) {
            GameScreen3.loadMap(GameScreen3.party.location);
            GameScreen3.setLayout(1);
            GameScreen3.addWidget(0, Screen.screenWidth - 60, Screen.screenHeight - 40, 60, 40, 8192L, 8192L, 0);
            GameScreen3.setSoftKeys(-1, 1332);
            Screen.current = null;
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }
}
