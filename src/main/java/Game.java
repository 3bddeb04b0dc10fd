import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the canvas, loads the tables and the save slots, and runs the frame loop.
public final class Game extends MIDlet implements Runnable {

    static Display display;
    static GameScreen title;
    private volatile Thread loop;

    protected void startApp() {
        if (Screen.canvas == null) {
            display = Display.getDisplay(this);
            new Screen();
            GameScreen.loadTables();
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

    // one frame on the map (the screen is null there): the menu soft key opens the camp menu, OK the shop of a
    // location whose row names one (locationTable [2] its type, [8] its shopStock row); a step may meet an encounter
    static void walk() {
        int row = GameScreen3.party.location * 10;
        if (Screen.keyPressed(8192L, 8192L)) {
            camp(-1);
            return;
        }
        if (Screen.keyPressed(20512L, 20512L) && GameScreen3.locationTable[row + 2] != 0) {
            camp(GameScreen3.locationTable[row + 8]);
            return;
        }
        int x = GameScreen3.viewX;
        int y = GameScreen3.viewY;
        GameScreen3.updateMap();
        if (x != GameScreen3.viewX || y != GameScreen3.viewY) {
            int formation = GameScreen3.rollEncounter();
            if (formation >= 0) {
                fight(GameScreen3.locationTable[row + 6], formation);
            }
        }
    }

    // the battle on the background, against the formation, becomes the screen; the map stops
    static void fight(int background, int formation) {
        GameScreen2.active = false;
        GameScreen3.loadMemberSprites();
        // the loader draws the background once: wide and high enough for either orientation
        int side = Math.max(Screen.screenWidth, Screen.screenHeight);
        GameScreen3.backdrop = Image.createImage(side, side);
        GameScreen3.buffer = GameScreen3.backdrop.getGraphics();
        BattleMenu.setEncounter(background, formation);
        BattleMenu battle = new BattleMenu();
        GameScreen2.battle = battle;
        GameScreen3.transitionStep = 0;
        battle.loadBattle();
        Screen.current = battle;
    }

    // the camp menu (shop -1) or the shop becomes the screen, its main menu in the title's place, its touch
    // areas laid out by its first syncIndex (the shop's are the map's until it changes state)
    static void camp(int shop) {
        BattleScreen camp = new BattleScreen();
        Screen.current = camp;
        GameScreen3.buildCampMenu();
        GameScreen3.selectedMember = -1;
        if (shop < 0) {
            GameScreen3.setSoftKeys(80, 81);
            camp.init();
        } else {
            camp.enter(shop);
        }
        camp.update();
    }

    // where a screen's return value leads: the title's 1, the battle's 0 and the camp's and shop's others but 0
    // to the map; the battle's 1 (game over) and the camp's 4 (saved and quit) to the title
    static void leave(int result) {
        boolean inCamp = Screen.current instanceof BattleScreen;
        if (Screen.current == title && result == 1 || Screen.current == GameScreen2.battle && result == 0
                || inCamp && result > 0 && result != 4) {
            GameScreen2.battle = null;
            BattleMenu.clearScreens();
            GameScreen3.loadMap(GameScreen3.party.location);
            GameScreen3.setLayout(1);
            GameScreen3.addWidget(0, Screen.screenWidth - 60, Screen.screenHeight - 40, 60, 40, 8192L, 8192L, 0);
            GameScreen3.setSoftKeys(-1, 1332);
            Screen.current = null;
        } else if (Screen.current == GameScreen2.battle && result == 1 || inCamp && result == 4) {
            GameScreen2.battle = null;
            BattleMenu.clearScreens();
            GameScreen.initSaveSlots();
            GameScreen3.setLayout(0);
            Screen.resetTimers();
            title.currentState = title.previousState = 0;
            Screen.current = title;
            title.update();
        }
    }

    protected void pauseApp() {
        loop = null;
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }
}
