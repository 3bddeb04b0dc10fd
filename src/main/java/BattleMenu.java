// Battle menu screen: static state, lookup tables and the widgets it drives.
public final class BattleMenu extends GameScreen3 {

	private static int yStep, xStep, baseX2, baseY;
	public static int state;
	private static int returnState;
	public static boolean active;
	private static int prevState;
	private static int prevPhase;
	private static boolean forceCancel;
	private static int lastCommand;
	private static int phase;
	private static int frameCounter;
	private static Effect iconFont;
	private static Effect cursorWidget;
	private static Effect hpBar;
	private static Effect dialogBox;
	private static short[][] memberStats = new short[4][63];
	private static int activeMember;
	private static Effect[] partySprites = new Effect[4];
	private static short[][] enemyStats = new short[8][42];
	private static short[][] enemyKinds = new short[4][6];
	private static int enemyCount;
	private static int itemCount;
	private static short[][] itemNames = new short[4][];
	private static boolean autoTarget;
	private static int actionIndex;
	private static byte[] actionOrder = new byte[12];
	private static short[] actionPriority = new short[12];
	private static int currentActor;
	private static short[][] actionQueue = new short[4][5];
	private static int baseX;
	private static int strikeIndex;
	private static int attackKind;
	private static short[][] battleEffects = new short[2][9];
	private static short[][][] commandRects = new short[2][8][4];
	private static short[] bannerRect = new short[5];
	private static short[] cursorData = new short[7];
	private static short[][][] animFrames = new short[2][12][7];
	private static short[] actionBuffer = new short[6];
	private static short[][] overlays = new short[8][5];
	private static short[] flashState = new short[3];
	private static int[] actionData = new int[20];
	private static int partyMode;
	private static int menuMode;
	private static short[] cursorPath;
	private static int idleTimer;
	private static int inputLock;
	private static int notifyRows;
	private static short[] skillRates = new short[8];
	private static int nextScene = -1;
	private static int pendingAction = -1;
	private static int actionFlags2;
	private static int battleMode;
	private static int currentCommand;
	private static short[][] commandSlots = new short[4][3];
	private static int commandIndex;
	private static int totalGain;
	private static short[][] cardSlots = new short[8][2];
	private static int resultFlags;
	private static int selectedIndex2;
	private static boolean autoAdvance;
	private static int animTick;
	private static boolean dirty;
	private static int cursorSpacing;
	private static int averageLevel;
	private static int[] actionFlags = new int[4];
	private static int memberIndex;
	private static int bitIndex;
	private static int attackPowerA;
	private static int attackPowerB;
	private static boolean critical;
	private static int dialogTimer;
	private static int dialogY;
	private static int dialogType;
	private static int alpha = 255;
	private static int fadeDir;
	private static int fadeMode;
	private static int dialogId;
	private static boolean[][] flags = new boolean[9][5];
	private static int fadeLevel;
	private static int flashIndex;
	private static int portraitX;
	private static int portraitY;
	private static int fadeStep;
	private static boolean cancelled;
	private static int bonusA;
	private static int bonusB;

	static {
		int[] seqA = new int[] { 6, 6, 6, 3, 3, 3, 2, 2, 2, 7, 7, 7, 4, 4, 4, 0, 0, 0, 8, 8, 8, 5, 5, 5, 1, 9, 9, 9, 9,
				9, 9, 9, 1 };
		int[] seqB = new int[] { 4, 4, 4, 2, 2, 2, 5, 5, 5, 7, 7, 7, 0, 0, 0, 3, 3, 3, 1, 1, 1, 8, 8, 8, 6, 1, 1, 1 };
		byte[] pair = new byte[] { 9, 10 };
	}

	private static int[] glyphWidths = new int[] { 32, 32, 40, 40, 80, 120, 32, 40, 40, 80, 80, 80 };
	private static byte[] animTiming = new byte[] { 0, -10, -5, 5, 10, -4, 4, 0, 0, 0, 0, 0, 0 };
	private static byte[] attackTiming = new byte[] { -5, -5, -5, -5, 0, 0, -5, 5 };
	private static byte[][] attackFrames = new byte[][] { { 3, 3, -1, 1, -3, -3 }, { 6, 6, 6, -1, 1, -6, -6, -6 } };
	private static byte[] hitChanceTable = new byte[] { 80, 60, 40, 30, 20, 10, 5, 0 };
	private static short[] gainTable = new short[] { 4, 9, 18, 37, 75, 150, 300, 450, 600, 750, 900, 1200, 1500, 2250,
			3000, 15000 };
	private static byte[] chanceTable = new byte[] { 5, 10, 20, 30, 40, 60, 80, 100 };
	private static short[] flagMasks = new short[] { 4096, 2048, 1024, 512, 128, 64, 16, 8, 4 };
	private static byte[][] costTable = new byte[][] { { 0 }, { 0 }, { 0 },
			{ 2, 2, 2, 2, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0 }, { 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0 }, { 1, 1 }, { 0 }, { 0, 0 }, { 0 }, { 0, 0, 0, 0, 0 }, { 0 },
			{ 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 3, 0, 1, 1, 1, 8 }, { 0 }, { 0 }, { 0 }, { 0, 0 },
			{ 0, 0, 2, 0, 0, 2, 0, 2, 2, 66, 0, 0, 66 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
			{ 1, 0, 1, 1, 32, 33, 1, 0, 0, 0, 1, 1, 2, 2, 1, 1, 0, 1 }, { 1, 0, 0, 1, 0, 3, 0, 5 },
			{ 0, 4, 4, 0, 4, 5, 4, 4 }, { 1, 0, 0, 3 }, { 0, 99 }, { 0 }, { 0 }, { 0 } };
	private static short[] flashTimes = new short[] { 1, 5, 35, 50, 80, 100, 125, 140, 160, 190 };
	private static ComponentList commandMenu;
	private static GridMenu boxA;
	private static GridMenu boxB;
	private static GridMenu detailPanel;
	private static GridMenu cursorA;
	private static GridMenu cursorB;
	public static GridMenu canvas;
	private static GridMenu actionPanel;
	private static GridMenu memberInfo;
	private static GridMenu mainFrame;
	private static GridMenu cursorSlotA;
	private static GridMenu backItem;
	private static GridMenu frameBorder;
	private static GridMenu spareWidget;
	private static int selectedSlot = -1;
	private static ComponentList itemList;
	private static int scratchIndex;
	public static boolean paused;
	private static int offsetX;
	private static int offsetY;
	private static int offsetZ;
	static int counter = -1;
	private static int lastCount = 0;
	private static int countX = 0;
	private static int countY = 0;
	private static int countZ = 0;

	public static void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		offsetZ = 0;
	}
}
