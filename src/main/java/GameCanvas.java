import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Object[] entityList;
    public static short[] coords = new short[3];
    /**
     * Rectangle stored as left, top, right, bottom. This is the same four-short layout that
     * rectsOverlap compares with entity slot 7. It spans a 128 by 160 view.
     */
    public static final short[] viewRect = {0, 0, 128, 160};
    public static int frameCount;
    public static int tickCount;
    public static int currentScreen;
    public static boolean hasBoss;
    public static int pendingCount;
    public static Object[] entityList2;
    public static int burrowCount;
    public static Object[] effectObjects;
    public static boolean paused;
    public static int gameSpeed = 1;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static boolean gameOver;
    public static boolean gameWon;
    public static int gameState;
    public static int subState;
    public static int stateTimer;
    public static byte[][] levelData = new byte[12][13];
	public static int selectedItem = -1;
    public static int selectedIndex = -1;
    public static long lastFrameTime;
    public static Object[] playerEntity;
    public static int playerX;
    public static int playerY;
    public static int cursorX;
    public static int cursorY;
    public static int scrollSpeed;
    public static int targetX;
    public static int targetY;
    public static int worldWidth;
    public static int scrollX;
    public static int scrollY;
    public static int velocityX;
    public static int velocityY;
    public static boolean isMoving;
    public static int direction;
    /**
     * Paired by index with dirY. Index 0 is (-1, 0) and each next index turns 45 degrees, so the
     * opposite of direction d is (d + 4) & 7.
     */
    public static final byte[] dirX = {-1, -1, 0, 1, 1, 1, 0, -1};
    public static final byte[] dirY = {0, -1, -1, -1, 0, 1, 1, 1};
    public static int animFrame;
    public static int animTimer;
    public static int animDelay;
    public static final int[] clipSizes = {4, 2, 1, 1};
    public static String message;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int textColor;
    public static int textWidth;
    public static Renderer textRenderer;
    public static int score;
    public static int bestScore;
    public static int bonus;
    public static int woundCount;
    public static int combo;
    public static int comboTimer;
    public static int kills;
    public static int shots;
    public static int hits;
    public static int[] catchCounts = new int[5];
    public static int[] catchWeights = new int[5];
    public static int[] catchSizes = new int[5];
    public static int[] catchPoints = new int[5];
    public static int playerHealth;
    public static int ammo;
    public static int bombs;

    public static int lives;

    public static int level = 1;
    public static int stageValue;
    public static boolean tutorialOffered;
    public static boolean hasCollided;
    public static boolean hasTarget;
    public static int targetIndex;
    public static boolean blocked;
    public static boolean boostArmed;
    public static boolean bossSpawned;
    public static boolean endingShown;
    public static int bossPhase;
    public static int[] slotX = new int[4];
    public static int[] slotY = new int[4];
    public static final int[] columnOffsets = {80, 36, 12, 20};
	public static int savedHuntMode = -1;
    public static int actionTimer;
    public static int dropTimer;
    public static boolean[] unlockedItems = new boolean[3];
    public static boolean isFlipped;
    public static boolean forceShow;
    public static int steadyTimer = 54;
    public static int bounce;
    public static int flashTimer;
    public static int blinkTime;
    public static int screenStackTop = -1;
    public static int pendingAction = -1;
    public static int lastKey = -1;
    public static int completedLevels;
    public static int heldKeys;
    public static int huntMode;
    public static int dialogChoice = -1;
    public static int dialogStep;
    public static int dialogTimer;
    public static int menuIndex;
    public static int menuTop;
    public static Object[] anglerSprite;
    public static Object[] aimedEntity;
    public static Object[] bombSprite;
    public static Object[] dogEntity;
    public static Object[] dragObject;
    public static Object[] bossObject;
    public static Object[] effectObjects2;
    public static int spawnTimer;
    public static int spawnInterval;
    public static int activeEnemies;
    public static int enemyCount;
    public static int[] enemyTypes = new int[4];
    public static byte[][] dirtyTiles = new byte[12][13];
    public static boolean inTransition = false;
    public static int transitionTimer;
    public static int loadProgress;
    public static int loadTotal;
    public static int introTimer;
    public static boolean isExiting = false;
    public static final int[] reloadDelays = {6, 8, 15, 17};
    public static final int[] hitboxY = {2, 9, 1, 3};
    public static byte[][] layoutLayers = {{0, 1, 2, 0, 1, -1, 3, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    public static byte levelIndex;
    public static byte huntingAid;
    public static byte weather;
    public static Renderer activeLayer;
    public static String bannerText;
    public static int bannerTimer;
    public static long startTime;
    public static boolean showHelp;
    public static boolean showMap;
    public static boolean isHidden;
    public static int hoverIndex = -1;
    public static int frameX;
    public static int frameY;
    public static int[] tileIndices;
    public static int[] tileOffsets;
    public static int[] tileWidths;
    public static int mapColumns;
    public static int mapHeight;
    public static int mapRows;
    public static int tileSize;
    public static byte[] layerData;
    public static byte[] layerFlags;
    public static int layerCount;
    public static int savedPlayerX = 1024;
    public static int savedPlayerY = 1280;
    public static boolean isLoaded;
    public static boolean isDirty = false;
    public static int waveIndex;
    public static int waveTimer;
    public static int waveCount;
    public static int waveSize;
    public static int[][] menuLayouts = {{19, 20, 21, 44, 39}, {1, 131074, 3, 5, 286, 6, 7, 8, 9, 44, 39},
            {23, 210, 212, 38, 39}, {24, 214, 216, 218, 220, 222, 224, 38, 39},
            {24, 226, 228, 230, 232, 234, 236, 38, 39}, {208, 207, 202, 203, 204, 38, 39}, {5, 208, 209, 38, 39},
            {209, 3, 22, 38, 39}, {209, 38, 39}, {29, 35, 26, 38, 39}, {7, 32, 33, 34, 38, 39}, {32, 38, 40},
            {33, 38, 40}, {34, 38, 40}, {8, 38, 40}, {14, 20, 21, 38, 39}, {44, 10, 11, 29, 7, 12, 9, 38, 39},
            {25, 44, 38}, {15, 20, 21, 38, 39}, {17, 20, 21, 38, 39}, {17, 20, 21, 44, 39}, {13, 20, 21, 44, 39},
            {6, 29, 28, 30, 4, 38, 39}, {16, 20, 21, 38, 39}, {18, 20, 21, 38, 39}};
    public static int[] menuItems;
    public static int menuCount;
    public static int menuScroll;
    public static int menuSelection;
    public static byte menuMode;
    public static short menuFlags;
    public static byte pageIndex;
    public static boolean menuVisible;
    public static int[] particleX = new int[8];
    public static int[] particleY = new int[8];
    public static int[] particleLife = new int[8];
    public static int lastSoundId = -1;
    public static int soundDelay;
    public static boolean saveEnabled = true;
    public static final boolean[] pressedKeysFlags = new boolean[1];
    public static final int[] allKeys = {262144, 2, 8, 512, 128};
    public static boolean firstRun = true;
    public static int[] itemCounts = new int[5];
    public static final int[] optionLimits = {0, 2, 4, 4, 2};
    public static boolean shopOpen;
    public static int shopIndex;
    public static int shopTimer;
    public static boolean isBuying;
    public static boolean hasSavedGame;
    public static boolean anyKeyAction;
    public static final int[] scoreThresholds = {3000, 5000, 12000};
    public static final int[][] levelConfigs = {{1, 2700, 40, 0, 0, 0, 8, 0, 3, 4, 3, 0, 0, 1},
            {3, 1620, 40, 0, 0, 0, 4, 0, 5, 3, 2, 0, 0, 4}, {2, 1080, 40, 20, 0, 0, 4, 1, 0, 0, 0, 0, 30, 2},
            {4, 1620, 40, 20, 0, 0, 4, 0, 5, 3, 2, 0, 50, 1}, {5, 1620, 40, 20, 0, 0, 2, 1, 10, 5, 5, 0, 75, 1},
            {6, 1620, 5, 3, 2, 0, 4, 0, 3, 2, 1, 0, 100, 1}, {7, 1620, 40, 20, 10, 0, 4, 0, 10, 5, 5, 2, 200, 24},
            {8, 2700, 5, 0, 0, 5, 2, 0, 0, 0, 0, 0, 200, 32}, {5, 1080, 45, 20, 10, 0, 2, 1, 0, 0, 0, 0, 300, 8},
            {10, 1080, 40, 20, 10, 0, 2, 1, 0, 0, 0, 0, 400, 0}, {9, 1620, 40, 20, 10, 0, 4, 0, 3, 2, 1, 5, 500, 16},
            {12, 1080, 40, 20, 10, 5, 2, 0, 0, 0, 0, 10, 600, 16}};
    public static int levelTimer;
    public static int levelGoal;
    public static int levelProgress;
	public static boolean levelComplete = false;
    public static boolean needsRedraw = true;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage;
    public static boolean isImageLoaded;
    public static int imageWidth;
    public static int imageHeight;
    public static Renderer imageLoader;
    public static int hudX;
    public static int hudY;
    public static int powerLevel;
    public static int powerTimer;
    public static int castX;
    public static int castY;
    public static int castTimer;
    public static int lineLength;
    public static int lineTension;
    public static int hookX;
    public static int hookY;
    public static int hookDepth;
    public static int reelSpeed;
    public static int catchTimer;
    public static int catchType;
    public static int damageTimer;
    public static int bossHealth;
    public static int killCount;
    public static int boostTimer;
    public static int countdown;
    public static Object[] hookEntity;
    public static Object[] lineEntity;
    public static Object[] catchEntity;
    public static Object[][] entities = new Object[20][];
    public static int entityTotal;
    public static String statusText;
    public static int statusTimer;
    public static int[] cachedWidths;
    public static byte[][] fontData;
    public static boolean audioAvailable;
    public static Player currentPlayer;
    public static ByteArrayInputStream[] soundStreams;
    public static final String[] mimeTypes;
    public static final int[][] soundConfigs;
    public static int currentSound;
    public static long lastSoundTime;
    public static byte[][] recordData;
    public static short[][] recordScores;
    public static String gameTitle;
    public static boolean soundEnabled;
    public static byte unlockedWeapons;
    public static byte levelCount;
    public static byte levelCount2;
    public static int bonusCount2;
    public static int[] pendingEvents;
    public static int dataCursor;
    public static byte nextCareerLevel;
    public static boolean eventPending;
    public static int eventInterval;
    public static int eventCount;
    public static boolean quitRequested;
    public static int scoreIndex;
    public static int[] scoreSteps;
    public static Object[][] burrowEntities;

    public static int stepCount;

    public static int pausedSound;

    public static Object[] bulletList;

    public static boolean finished;

    public static int spawnCount;

    public static int frameCounter;

    public static int tickCounter;

    public static int cooldown;

    public static int scrollXFixed;

    public static boolean hasMap;

    public static int oneShotKills;

    public static int[] collected = new int[5];

    public static int[] directions = new int[5];

    public static int bonusPoints;

    public static boolean selectPressed;

    public static boolean loudShotFired;

    public static int currentWeapon;

    public static int coinCount;

    public static boolean[] groupActive = new boolean[3];

    public static boolean autoMode;

    public static boolean bonusEnabled;

    public static int dirtyFlags;

    public static int rangeLevel;

    public static int claysHit;

    public static int claysInFlight;
    public static Object[] caughtEntity;
    public static byte[][] tables;
    public static boolean specialLevel;
    public static int[] counters = new int[5];
    public static boolean wasB4Pressed;
    public static int friendCount;
    public static int lives3;
    public static int lives2;
    public static int buttonState;
    public static int mode;
    public static int hitCounter;
    public static boolean wasHit = false;
    public static int levelId;
    public static boolean mapRequested;
    public static boolean musicRefused;
    public static int statusBar;
    public static int screenHeight;
    public static int streakTimer;
    public static int hudAnimTick;
    public static boolean mapLoaded;
    public static boolean playerLanded;
    public static boolean playerInvincible;
    public static boolean showPopup;
    public static int scene;
    public static boolean statusDirty = false;
    public static int livingCount;
    public static Object[] trackedEntity;
    public static int roundNumber;
    public static boolean gamePaused;
    public static int comboCounter;
    public static int spawnCooldown;
    public static int elapsedTicks;
    public static long lastTime;
    public static int scrollOffset;
    public static int cameraX;
    public static int viewWidth;
    public static int launchCount;
    public static int[] typeFinishCounts = new int[5];
    public static int[] typeLaunchCounts = new int[5];
    public static boolean vibrationEnabled;
    public static boolean retreatSignal;
    public static boolean bossActive;
    public static boolean alarmActive;
    public static int previousMode = -1;
    public static int effectTimer;
    public static Object[] targetEntity;
    public static Object[] homeEntity;
    public static boolean demoMode = false;
    public static String[] configValues;
	public static Object[] currentSprite;
	public static int gameMode;
	public static int spawnPhase;
	public static Object[] selectedEntity;
	public static int timer;
	public static int frameDelay;
	public static boolean[] keyStates = new boolean[3];
	public static Object[] bulletEntity;
	public static int layoutIndex = -1;
	public static boolean mapAvailable;
	public static boolean hasCatch;
	public static Object[][] entitySlots = new Object[20][];
    public static int minX;
    public static int actionFlags;
    public static boolean rankedUp;
    public static int menuType;
    public static int cursorPos;
    public static int clearPending;
    public static int screenState;
    public static int menuCursor;
    public static int levelNumber = 1;
    public static boolean menuTransition;
    public static boolean noFrameDelay;
    public static int loaded;
    public static int pauseTimer;
    public static int loadStep;
    public static long frameTime;
    public static Object[] cursorEntity;
    public static int hudCounter;
    public static int swayX;
    public static int swayY;
    public static boolean targetInSight;
    public static int targetDistance;
    public static int lastActions;
    public static int bottomBarTimer;
    public static int[] goalTotals = new int[5];
    public static int driftY;
    public static boolean switching;
    public static boolean cursorHidden;
    public static int[] clipAmmo = new int[4];
    public static int[] reserveAmmo = new int[4];
    public static int lastCoinCount;
    public static int lastAmmo;
    public static boolean[] optionFlags = new boolean[3];
    public static boolean scopeActive;
    public static int lastFireTick = -1;
    public static int progressPercent;
    public static int resultCode;
    public static Object[] specialEntity;
    public static int missionTarget;
    public static int secondaryTotal;
    public static boolean introTriggered = false;
    public static byte weaponLevel;
    public static byte callsLeft;
    public static boolean iconBlinking;
    public static int seconds;
    public static int minutes;
    public static int timeLimit;
    public static int keyIndex;
    public static boolean timerEnabled;
    public static boolean paintEnabled;
    public static int claysNeeded;
    public static int claysLeft;
    public static int claysTotal;
    public static int buttonMask;
    public static short[][] animFrames;
    public static int spawnLock;
    public static int auxCounter;
    public static Object[] spareNode;
    public static int auxValue;
    public static boolean linkedTargetHidden;
    public static boolean spareFlag;
    public static boolean spareSwitch;
    public static byte[][] layerTiles;
    public static int auxIndex = -1;
    public static int stage;
    public static int phase;
    public static int step;
    public static int round;
    public static int wave;
    public static int goal;
    public static int quota;
    public static int bonusValue;
    public static int penalty;
    public static int markerX;
    public static int markerY;
    public static int messageHeight;
    public static int messageState;
    public static int messageTicks;
    public static int messageLine;
    public static int weaponMask;
    public static int[] ammoCounts = new int[5];
    public static boolean reloading;
    public static int reloadTimer;
    public static boolean enemyNearby;
    public static boolean frameFlag;
    public static boolean mirrored;
    public static boolean specialPresent;
    public static int displayTarget;
    public static int displayValue;
    public static Object[] overlayEntity;
    public static boolean tilesDirty;
    public static int bufferColumn;
    public static int bufferScrollX;
    public static int bufferStart;
    public static boolean fullRedraw = false;
    public static boolean stageCleared;
    public static int mapWidth;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;
    public static boolean careerMode;
    public static int tutorialProgress;
    public static int rangeStartScore;
    public static int queuedParam;
    public static int queuedId;
    public static int keysReleased;
    public static Object[] activeEntity;
    public static int activeNodeCount;
    public static int keyState;
    public static int speedFactor = 1;
    public static byte[][] frameData;
    public static int selection = -1;
    public static int offsetX;
    public static int offsetY;
    public static int comboCount;
    public static int totalShots;
    public static int shotsTaken;
    public static int missedShots;
    public static int activeMask;
    public static int rewardValue;
    public static boolean allowSaving;
    public static int resumeState;
    public static int timeUntilAction = -1;
    public static int saveTxtPos;
    public static int highlightY;
    public static long flagMask;
    public static int[] cellW;
    public static int[] cellH;
    public static int[] cellArea;
    public static int mapCellColumns;
    public static int mapCellRows;
    public static byte[] mapCells;
    public static byte[] tileTypes;
    public static short firstPageText;
    public static boolean continueRequested;
    public static boolean lastFlag;
    public static byte[][] resourceData;
    public static byte[][] fontAssets;
    public static int endTimer;
    public static Object[] bonusEntity;
    public static int stageCounter;
    public static int transitionStep;
    public static byte[][] tileLayers;
    public static int layerIndex;
    public static Object[] pickupEntity;
    public static int introDelay;
    public static boolean pauseRequested;
    public static int loopIndex;
    public static int shotCount;
    public static int menuOffset;
    public static int[] shotStats = new int[5];
    public static int[] hitStats = new int[5];
    public static int startDelay;
    public static int killStreak;
    public static boolean playerHit;
    public static int startScore;
    public static int lastHitIndex;
    public static int markTick;
    public static int maxEnergy;
    public static Object[] hudEntity;
    public static Object[] tutorialEnemy;
    public static Object[] markerEntity;
    public static int[] scrollBounds = new int[4];
    public static boolean levelArranged = false;
    public static long spriteMask;
    public static boolean scrollLocked;
    public static int[] tileXs;
    public static int[] tileYs;
    public static int introFrame;
    public static int timeLeft;
    public static short messageId;
    public static int bonusScore;
    public static int penaltyScore;
    public static int softKeysDirty;
    public static int mapDirty;
    public static int targetsHit;
    public static int targetsMissed;
    public static int shotsFired;
    public static int roundScore;
    public static int roundTime;
    public static int roundBonus;
    public static int roundIndex;
    public static Object[] lastEntity;
    public static Object[] spareEntities;
    public static int cameraY;
    public static int bulletCount;
    public static int shotTimer;
    public static int[] counts = new int[5];
    public static int spawnDelay;
    public static int missCount;
    public static int careerScore;
    public static Object[] effectList;
    public static int[] currentScript;
    public static int actionPhase;
    public static byte pageCount;
    public static int visibleItemCount;
    public static int[] savedStates = new int[8];
    public static int[] savedMenus = new int[8];
    public static int[] savedCursors = new int[8];
    public static boolean audioEnabled = true;
    public static int[] optionValues = new int[5];
    public static int animOffset;
    public static int animTarget;
    public static boolean showHighlight;
    public static byte bonusUnlocked;
    public static int resultsPage;
    public static int eventValue;
    public static int stepSize = 1;
    public static boolean redrawNeeded;
    public static int itemCount;
    public static int menuSize;
    public static int timeBombReloading;
    public static int jumpTime;
    public static int scoreValue;
    public static boolean autoTarget;
    public static int scriptMode;
    public static int rowOffset;
    public static int columnOffset;
    public static int fadeTimer;
    public static boolean modeUnlocked;
    public static int hudHeight = 54;
    public static int scoreBonus;
    public static int timeForNextJump;
    public static Object[] spareEntity;
    public static Object[] flushedAnimal;
    public static Object[] scriptTarget;
    public static Object[] menuEntity;
    public static int incrementSpeed;
    public static int textX;
    public static int mapRow;
    public static String titleText;
    public static boolean scriptHold;
    public static boolean scriptSkip;
    public static boolean bossFight;
    public static short soundId;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean isBombUsed;
    public static int configCount;
    public static boolean isDying;
    public static Image bufferImage;
    public static int viewTick;
    public static int viewPos;
    public static int inputDelay;
    public static Player musicPlayer;
    public static boolean savingRequested;
	public static int fontSize;
	public static boolean lockKeys;
	public static int menuTimer;
	public static int detectKey;
	public static int shake;
	public static int wobble;
	public static int ambientTimer;
	public static int flashPower;
	public static int ambientVolume;
	public static int newScoreTraceTime;
	public static int hitMarkerTime;
	public static int ouchTime;
	public static int maxLives;
	public static int spawnWait;
	public static int bossIdleTimer;
	public static boolean inGame;
	public static boolean holdWave;
	public static boolean bonusActive;
	public static int hoverSlot = -1;
	public static int pauseCounter = -1;
	public static Object[] dialogEntity;
	public static int ammoCount;
	public static byte dialogType;
	public static Renderer imageLoader1;
	public static int waveLimit;
	public static int lastKilled;
	public static int bestPoints;
	public static int pendingPress;
	public static int pendingRelease;
	public static String cacheName;
	public static int cacheSize;
  public static int gameSubMode;
  public static int modeTimer;
  public static boolean modeChanged;
  public static int menuDepth = 1;
  public static int rankUpFrame;
  public static int menuChoice = -1;
  public static int bonusLimit;
  public static int[] ammoLimits = new int[5];
  public static int rankPoints;
  public static int currentRank;
  public static boolean unlocksEnabled = true;
  public static int levelTicks;
  public static int levelPhase;
  public static int bonusTicks;
  public static int bonusPhase;
  public static int bonusX;
  public static int bonusY;
  public static int gridX;
  public static int gridY;
  public static byte selectedWorld;
  public static byte selectedStage;
  public static int eventIndex;
  public static int flagBits;

    static {
        int[] rowOffsets = {338, 23, 68, 113, 158, 203, 248, 293, 338};
        audioAvailable = false;
        soundStreams = new ByteArrayInputStream[10];
        mimeTypes = new String[]{"audio/midi", "audio/wav"};
        soundConfigs = new int[][]{{44000, 10, 0}, {5000, 10, 0}, {6000, 10, 0}, {5000, 10, 0}, {1000, 8, 0}, {1000, 8, 0},
                {1000, 8, 0}, {1000, 8, 0}, {5000, 8, 0}, {6000, 8, 0}};
        currentSound = -1;
        fontAssets = new byte[5][];
        animFrames = new short[5][];
        gameTitle = "HuntingTour";
        soundEnabled = true;
        unlockedWeapons = 1;
        levelCount = 2;
        pendingEvents = new int[15];
        nextCareerLevel = -1;
        scoreSteps = new int[]{0, 10, 50, 100, 250, 500, 1000};
        burrowEntities = new Object[20][];
        int[] delays = {10, 15, 25, 40, 50, 75, 100};
    }

    /**
     * Registers itself as the single instance and takes the display at once.
     */
    public GameCanvas() {
        instance = this;
        gameOver = true;
        Display.getDisplay(GloftHUNT.instance).setCurrent(this);
    }

    // Unpacks a layout word: initial value, slot count and the sizes of the int, boolean, byte and short arrays.
    private static Object[] createObjects(long bits) {
        int initValue = (int) ((bits >> 0) & 0x1fff);
        int total;

        // A zero slot count returns null and builds no arrays.
        if ((total = (int) ((bits >> 13) & 0xfff)) <= 0) return null;
        Object[] entity = new Object[total];

        // Arrays fill consecutive slots in the order int, boolean, byte, short, each only if its
        // size is nonzero. An absent array shifts the later ones down. The entity code reads slots
        // 0 to 3 as int[], boolean[], byte[] and short[], which holds only when the layout word
        // gives all four sizes.
        int valueIndex = 0;
        int intSize;
        if ((intSize = (int) ((bits >> 25) & 0x3ff)) > 0) {
            entity[0] = new int[intSize];
            // The initial value is stored only when an int array exists. applyState later
            // overwrites it.
            if (initValue >= 0) {
                ((int[]) entity[0])[0] = initValue;
            }
            valueIndex++;
        }

        int booleanSize;
        if ((booleanSize = (int) ((bits >> 35) & 0x3ff)) > 0) {
            entity[valueIndex++] = new boolean[booleanSize];
        }

        int byteSize;
        if ((byteSize = (int) ((bits >> 45) & 0x1ff)) > 0) {
            entity[valueIndex++] = new byte[byteSize];
        }

        int shortSize;
        if ((shortSize = (int) ((bits >> 54) & 0x1ff)) > 0) {
            // The short array is last, so the index is not advanced.
            entity[valueIndex] = new short[shortSize];
        }

        return entity;
    }

    /**
     * Copies a spawn record into a fresh entity: its label, bytes 3 to 5, a flag and the type.
     * state[10] becomes the entity type in byte 0, while state[0] only picks the label offset.
     */
    private static void applyState(Object[] entity, short[] state) {
        int type;
        // Type 2 and 3 records shift the label index by 4 and 18. The shift is written back into
        // state, so applying the same record twice shifts it twice.
        if ((type = state[0] & 0xff) == 2) {
            state[4] += 4;
        } else if (type == 3) {
            state[4] += 18;
        }
        // A negative index leaves the label slot as it was.
        if (state[4] >= 0) {
            entity[9] = Renderer.sprites[state[4]];
        }
        byte[] flags = (byte[]) entity[2];
        ((byte[]) entity[2])[3] = 0;
        flags[5] = 0;
        // Only the first non-negative field among state[5], state[6] and state[7] applies. Bytes 3
        // and 5 are cleared first, so a record with none leaves them zero. Byte 4 keeps its value
        // unless a branch sets it.
        if (state[5] >= 0) {
            ((byte[]) entity[2])[5] = -1;
            ((byte[]) entity[2])[3] = (byte) state[5];
        } else if (state[6] >= 0) {
            ((byte[]) entity[2])[5] = -1;
            ((byte[]) entity[2])[3] = -1;
            ((byte[]) entity[2])[4] = (byte) state[6];
        } else if (state[7] >= 0) {
            ((byte[]) entity[2])[3] = (byte) state[7];
            ((byte[]) entity[2])[4] = (byte) state[8];
        }
        ((boolean[]) entity[1])[2] = true;
        ((int[]) entity[0])[0] = state[9];
        ((byte[]) entity[2])[0] = (byte) state[10];
    }

    /**
     * Stores the spawn position in fixed point with 4 fraction bits into both pairs 0,1 and 2,3.
     * For example, a coordinate of 10 becomes 160. Slots 4 and 5 both get state[11]. Does nothing
     * while entity[10] is null.
     */
    private static void applyTiles(Object[] entity, short[] state) {
        if (entity[10] != null) {
            ((short[]) entity[10])[5] = ((short[]) entity[10])[4] = state[11];
            ((short[]) entity[10])[2] = ((short[]) entity[10])[0] = (short) (state[2] << 4);
            ((short[]) entity[10])[3] = ((short[]) entity[10])[1] = (short) (state[3] << 4);
        }
    }

    /**
     * Builds an entity from a spawn record. The record is changed in place: always its label index
     * for types 2 and 3, and its coordinates for types 4 and 8.
     */
    private static Object[] createEntity(short[] state) {
        Object[] entity = createObjects(72409540938801153L);
        entity[7] = new short[4];
        ((boolean[]) entity[1])[0] = true;
        ((byte[]) entity[2])[2] = -1;
        applyState(entity, state);
        // Integer division: levelIndex 0 to 5 gives 0, and 6 to 11 gives 1.
        int step = levelIndex / 6;
        switch (((byte[]) entity[2])[0]) {
            case 2: {
                entity[10] = new short[26];
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 100;
                values[14] = (short) 100;
                ((byte[]) entity[2])[1] = 0;
                entity[8] = new byte[10][];
                for (int row = 0; row < 10; ++row) {
                    ((byte[][]) entity[8])[row] = new byte[5];
                }
                ((int[]) entity[0])[0] |= 0x80;
                ((short[]) entity[10])[15] = (short) ((1 - step) * 1000 + step * 1500);
                int rem;
                // Rounds byte 3 toward zero to a multiple of 11. Values 11 to 21 store 0, and -10
                // to 10 store 1; this includes the -1 that applyState may set. Any other value
                // keeps the zero of the fresh array, which the next step copies into slot 10.
                if ((rem = ((byte[]) entity[2])[3] / 11 * 11) == 11) {
                    ((short[]) entity[10])[11] = 0;
                } else if (rem == 0) {
                    ((short[]) entity[10])[11] = (short) 1;
                }
                ((short[]) entity[10])[10] = ((short[]) entity[10])[11];
                setState(entity, 3);
                break;
            }
            case 3: {
                entity[10] = new short[20];
                ((short[]) entity[10])[12] = (short) randomRange(0x14, 0x28);
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0x19;
                values[14] = (short) 0x19;
                ((short[]) entity[10])[15] = (short) 0xfa;
                ((int[]) entity[0])[0] |= 0x80;
                setState(entity, 3);
                ((int[]) entity[0])[1] = ((int[]) entity[0])[2];
                break;
            }
            case 4: {
                ((int[]) entity[0])[0] |= 0x80;
                entity[10] = new short[20];
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = 0;
                values[14] = 0;
                // The entity starts either at x 0 moving with positive speed, or at x 128 moving
                // with negative speed. Copying the position into state makes applyTiles store the
                // same point in fixed point.
                int side = randomBelow(100) < 50 ? 1 : 0;
                ((short[]) entity[3])[0] = (short) (side != 0 ? 0 : 0x80);
                ((short[]) entity[3])[1] = (short) 0x8c;
                state[2] = ((short[]) entity[3])[0];
                state[3] = ((short[]) entity[3])[1];
                ((short[]) entity[10])[6] = (short) ((side != 0 ? 1 : -1) * (randomRange(1, 3) << 4));
                ((short[]) entity[10])[7] = (short) (-1 * randomRange(80, 120));
                ((short[]) entity[10])[10] = (short) 0x140;
                break;
            }
            case 5: {
                entity[10] = new short[20];
                ((short[]) entity[10])[12] = (short) randomRange(0x14, 0x28);
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0x19;
                values[14] = (short) 0x19;
                ((short[]) entity[10])[15] = (short) 0xfa;
                ((int[]) entity[0])[0] |= 0x80;
                setState(entity, 0);
                break;
            }
            case 6: {
                entity[10] = new short[22];
                ((byte[]) entity[2])[1] = 0;
                entity[8] = new byte[10][];
                for (int row = 0; row < 10; ++row) {
                    ((byte[][]) entity[8])[row] = new byte[5];
                }
                hasBoss = false;
                ((short[]) entity[10])[12] = (short) randomRange(300, 500);
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 150;
                values[14] = (short) 150;
                short[] values2 = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 150;
                values2[14] = (short) 150;
                ((short[]) entity[10])[15] = (short) 5000;
                ((int[]) entity[0])[0] |= 0x80;
                ((short[]) entity[10])[10] = ((short[]) entity[10])[11];
                pendingCount++;
                setState(entity, 2);
                break;
            }
            case 7: {
                entity[10] = new short[20];
                ((int[]) entity[0])[0] |= 0x80;
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 100;
                values[14] = (short) 100;
                ((short[]) entity[10])[4] = (short) 3;
                short[] values2 = (short[]) entity[10];
                ((short[]) entity[10])[11] = (short) 1;
                values2[10] = (short) 1;
                break;
            }
            case 8:
                entity[10] = new short[23];
                ((short[]) entity[10])[20] = state[2];
                ((short[]) entity[10])[21] = state[3];
                // The original position is kept in slots 20 and 21. Unless huntMode is 8, the
                // record is moved to the origin before applyTiles reads it.
                if (huntMode != 8) {
                    state[3] = 0;
                    state[2] = 0;
                }
                ((short[]) entity[10])[22] = -1;
                break;
            case 9: {
                entity[10] = new short[20];
                short[] values = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0x19;
                values[14] = (short) 0x19;
                ((short[]) entity[10])[15] = (short) 0xfa;
                ((int[]) entity[0])[0] |= 0x80;
                setState(entity, 0);
                break;
            }
            case 10:
                entity[10] = new short[20];
                ((short[]) entity[10])[10] = (short) (((byte[]) entity[2])[4] == 0 ? 0 : 1);
                break;
            default:
                // Six shorts is the least applyTiles writes to. Arrays shorter than 9 also make
                // stepEntity treat the entity as having no speed.
                entity[10] = new short[6];
                break;
        }
        // Must follow the switch, which allocates entity[10].
        applyTiles(entity, state);
        insertNode(entity);
        // Entities with flag 0x10 are positioned once and then deactivated. After that,
        // updateEntity and moveEntity return at once for them.
        if ((((int[]) entity[0])[0] & 0x10) != 0) {
            moveEntity(entity);
            ((boolean[]) entity[1])[0] = false;
        }
        return entity;
    }

    /**
     * Builds a bare entity with no spawn record. Slot 10 is never set, no facing is given, and the
     * visible flag is true from the start.
     */
    private static Object[] createEntityAt(int type, int imageIndex, int x, int y) {
        Object[] entity = createObjects(72409540938801153L);
        entity[7] = new short[4];
        ((byte[]) entity[2])[0] = (byte) type;
        ((boolean[]) entity[1])[0] = true;
        if (imageIndex == -1) {
            entity[9] = null;
        } else {
            entity[9] = Renderer.sprites[imageIndex];
        }
        ((byte[]) entity[2])[2] = -1;
        ((short[]) entity[3])[0] = (short) x;
        ((short[]) entity[3])[1] = (short) y;
        ((boolean[]) entity[1])[1] = true;
        ((byte[]) entity[2])[5] = -1;
        ((byte[]) entity[2])[3] = -1;
        ((byte[]) entity[2])[4] = 0;
        return entity;
    }

    private static void updateEntity(Object[] entity) {
        // Inactive entities are neither animated nor updated.
        if (!((boolean[]) entity[1])[0]) {
            return;
        }
        advanceFrame(entity);
        // Type 0 only animates, as do types with no branch below.
        if (((byte[]) entity[2])[0] == 0) {
            return;
        }
        if (((byte[]) entity[2])[0] == 7) {
            updateDog(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 9) {
            updateTick(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 2) {
            updateAi(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 6) {
            updateActor(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 5) {
            updateMovement(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 3) {
            updateBehavior(entity);
        }
    }

    private static void moveEntity(Object[] entity) {
        if (!((boolean[]) entity[1])[0]) {
            return;
        }
        if (((byte[]) entity[2])[0] == 7) {
            // Type 7 moves only while byte 7 is nonzero, but its bounds and visibility are still
            // refreshed on every call.
            if (((byte[]) entity[2])[7] != 0) {
                stepEntity(entity);
            }

        } else if (((byte[]) entity[2])[0] == 4) {
            // Returns early, so the bounds and visibility below are not recomputed here for type
            // 4.
            moveClay(entity);
            return;
        } else {
            stepEntity(entity);
        }
        computeBounds(entity);
        ((boolean[]) entity[1])[1] = isEntityVisible(entity);
    }


    private static void stepEntity(Object[] entity) {

        // Short state arrays have no speed slots, so the stored position is only projected.
        if (((short[]) entity[10]).length < 9) {
            ((short[]) entity[3])[0] = (short) wrapDeltaX(((short[]) entity[10])[0]);
            ((short[]) entity[3])[1] = (short) wrapDeltaY(((short[]) entity[10])[1]);
            return;
        }
        ((short[]) entity[10])[0] = (short) (((short[]) entity[10])[0] +
                (isFlagSet(entity) ? -1 : 1) * ((short[]) entity[10])[6]);
        ((short[]) entity[10])[0] = (short) (((short[]) entity[10])[0] % mapHeight);
        if ((((short[]) entity[10])[0] >> 4) < 0) {
            ((short[]) entity[10])[0] = (short) (((short[]) entity[10])[0] + mapHeight);
        }
        ((short[]) entity[10])[1] = (short) (((short[]) entity[10])[1] + ((short[]) entity[10])[7]);
        ((short[]) entity[3])[0] = (short) wrapDeltaX(((short[]) entity[10])[0]);
        ((short[]) entity[3])[1] = (short) wrapDeltaY(((short[]) entity[10])[1]);
    }

    private static int wrapDeltaX(int x) {
        int delta;
        // Picks the shorter way around a world mapColumns wide, so the result stays within about
        // half a width of scrollX. For example, with mapColumns 256, scrollX 10 and x >> 4 of
        // 250, delta 240 exceeds 128 and becomes -16. Only one correction is made, so x must be
        // within one width.
        if ((delta = (x >> 4) - scrollX) > mapColumns >> 1) {
            delta -= mapColumns;
        } else if (delta < -mapColumns >> 1) {
            delta += mapColumns;
        }
        return delta;
    }

    private static int wrapDeltaY(int y) {
        // Rows are not wrapped; the result is relative to minX.
        return (y >> 4) - scrollY;
    }

    private static boolean isEntityVisible(Object[] entity) {
        return rectsOverlap((short[]) entity[7], viewRect);
    }

    private static boolean collidesWithRect(Object[] entity, int x, int y) {
        // A box of half-width x and half-height y centred on (64, 80), the middle of viewRect. For
        // example, x 10 and y 20 give {54, 60, 74, 100}.
        short[] rect = new short[]{(short) (64 - x), (short) (80 - y),
                (short) (64 + x), (short) (80 + y)};
        return rectsOverlap((short[]) entity[7], rect);
    }

    private static boolean collidesAt(Object[] entity, int x, int y) {
        return hitsEntity(entity, playerX, playerY, x, y);
    }

    private static boolean hitsEntity(Object[] entity, int x, int y, int halfWidth, int halfHeight) {
        // Box edges are cast to short, so coordinates beyond the short range wrap instead of
        // clamping.
        short[] area = new short[]{(short)(x - halfWidth), (short)(y - halfHeight), (short)(x + halfWidth), (short)(y + halfHeight)};
        return rectsOverlap((short[]) entity[7], area);
    }

    private static boolean overlapsBounds(byte[] bounds, int x, int y, int radius) {
        // Bounds are stored as signed bytes, and masking with 255 reads them as 0..255, so a
        // stored -1 means 255.
        short[] boundsRect = new short[]{(short)(bounds[0] & 255), (short)(bounds[1] & 255), (short)(bounds[2] & 255), (short)(bounds[3] & 255)};
        short[] area = new short[]{(short)(x - radius), (short)(y - radius), (short)(x + radius), (short)(y + radius)};
        return rectsOverlap(boundsRect, area);
    }

    private static boolean isActiveType(int type) {
        return type == 2 || type == 5 || type == 3 || type == 6 || type == 4 || type == 9;
    }

    private static boolean isActiveEntity(Object[] entity) {
        return isActiveType(((byte[]) entity[2])[0]);
    }

    /**
     * Column 0..3 gives 50, 25, 50 or 75, and any other column gives 0. For example, column 3 on a
     * type 2 entity with data[18] == 0 gives 150, and 35 if it is the drag object.
     */
    private static int computeDecay(Object[] entity) {
        int amount = 0;
        if (currentWeapon == 0) {
            amount = 50;
        } else if (currentWeapon == 1) {
            amount = 25;
        } else if (currentWeapon == 2) {
            amount = 50;
        } else if (currentWeapon == 3) {
            amount = 75;
        }

        if (((byte[]) entity[2])[0] == 2 || ((byte[]) entity[2])[0] == 6) {
            if (((short[]) entity[10])[18] == 0) {
                amount *= 2;
            } else if (((short[]) entity[10])[18] == 1) {
                amount *= 1;
            }
        }

        if (entity == dragObject && amount > 35) {
            amount = 35;
        }

        return amount;
    }

    private static void applyHit(Object[] entity) {
        int amount = computeDecay(entity);
        // && binds tighter than ||, so this is (dialog 3 and type 2) or (dialog 8 and type 6). The
        // override ignores the column; data[14] == 30 gives 11.
        if (huntMode == 3 && ((byte[]) entity[2])[0] == 2 || huntMode == 8 && ((byte[]) entity[2])[0] == 6) {
            amount = ((short[]) entity[10])[14] / 3 + 1;
        }

        // Only a positive amount is subtracted, so a zero from an unknown column leaves data[13]
        // as it is.
        if (amount > 0) {
            ((short[]) entity[10])[13] -= amount;
        }

        if (((byte[]) entity[2])[0] == 2) {
            if (((short[]) entity[10])[13] <= 0) {
                setState(entity, 8);
                ++collected[0];
                ++killCount;
                dirtyFlags |= 64;
                flashTimer = 6;
                bonusPoints += 5;
            } else {
                // data[17] is raised only after these checks, so 0 here means this is the first
                // hit that did not kill.
                if (((short[]) entity[10])[17] == 0) {
                    ++directions[0];
                    ++woundCount;
                    setState(entity, 10);
                }

                if (huntMode != 5) {
                    toggleFlagBit(entity);
                }
            }
        } else if (((byte[]) entity[2])[0] == 6) {
            if (((short[]) entity[10])[13] <= 0) {
                setState(entity, 4);
                ++collected[2];
                ++killCount;
                bonusPoints += 10;
                dirtyFlags |= 64;
                flashTimer = 6;
            } else if (((short[]) entity[10])[17] == 0) {
                ++directions[2];
                ++woundCount;
                tryEnterRetreat(entity);
            }

            if (huntMode == 8) {
                setPauseTimer(10);
            }
        } else if (((byte[]) entity[2])[0] == 9) {
            ++bonusPoints;
            ++collected[3];
            ((short[]) entity[10])[13] = 0;
            ++killCount;
            dirtyFlags |= 64;
            flashTimer = 6;
        } else if (((byte[]) entity[2])[0] == 3 || ((byte[]) entity[2])[0] == 5) {
            ((short[]) entity[10])[13] = 0;
            ++collected[1];
            ++killCount;
            ++bonusPoints;
            if (huntMode == 2) {
                dirtyFlags |= 64;
                flashTimer = 6;
            }

            if (huntMode == 18) {
                int bonus = rangeLevel * 5;
                score += bonus;
            }
        } else {
            // Types not handled above leave without touching the hit counter or paying a reward.
            return;
        }

        // Hit counter. Type 9, 3 and 5 already have data[13] zeroed above, so they always fall
        // through to the reward.
        ++((short[]) entity[10])[17];
        if (((short[]) entity[10])[13] <= 0) {
            short reward = ((short[]) entity[10])[15];
            // Coins are paid on every kill, even when the score reward is cancelled below.
            coinCount += ((short[]) entity[10])[12];
            // Reward is cancelled for type 2 in dialog 3 when data[24] is 0, or in dialog 4 when
            // data[12] is below 130.
            if (huntMode == 3 && ((byte[]) entity[2])[0] == 2 && ((short[]) entity[10])[24] == 0 || huntMode == 4 && ((short[]) entity[10])[12] < 130) {
                reward = 0;
            }

            score += reward;
            // After the increment, data[17] == 1 means the entity died on its first hit.
            if (((byte[]) entity[2])[0] == 2 && ((short[]) entity[10])[17] == 1 && reward > 0) {
                ++oneShotKills;
            }
        }

    }

    /**
     * Type 6 is always attackable, type 5 except in dialog 18, type 2 only in dialog 5, and every
     * other type never.
     */
    private static boolean isAttackable(Object[] entity) {
        if (((byte[]) entity[2])[0] == 6) {
            return true;
        } else {
            if (((byte[]) entity[2])[0] == 5) {
                if (huntMode == 18) {
                    return false;
                }
            } else if (((byte[]) entity[2])[0] != 2 || huntMode != 5) {
                return false;
            }

            return true;
        }
    }

    private static boolean canAct(Object[] entity) {
        if (!((boolean[]) entity[1])[0]) {
            return false;
        } else if (((byte[]) entity[2])[0] == 2) {
            return needsTarget(entity);
        } else if (((byte[]) entity[2])[0] == 3) {
            return isNotEngaged(entity);
        } else if (((byte[]) entity[2])[0] == 5) {
            return isActiveState(entity);
        } else if (((byte[]) entity[2])[0] == 9) {
            return isCrashing(entity);
        } else if (((byte[]) entity[2])[0] == 4) {
            return true;
        } else if (((byte[]) entity[2])[0] == 6) {
            return isMoving(entity);
        } else if (((byte[]) entity[2])[0] == 8) {
            return ((short[]) entity[10])[13] >= 0;
        } else {
            return false;
        }
    }

    private static boolean isInteractable(Object[] entity) {
        if (!((boolean[]) entity[1])[0]) {
            return false;
        } else if ((((int[]) entity[0])[0] & 4) != 0) {
            return false;
        } else if (((byte[]) entity[2])[0] == 4) {
            return true;
        } else if (((byte[]) entity[2])[0] == 9) {
            return ((byte[]) entity[2])[7] == 2;
        } else if (((byte[]) entity[2])[0] == 2) {
            return ((byte[]) entity[2])[7] != 0 && ((byte[]) entity[2])[7] != 7;
        } else if (((byte[]) entity[2])[0] == 3) {
            return ((byte[]) entity[2])[7] == 0;
        } else if (((byte[]) entity[2])[0] == 5) {
            return isActiveState(entity);
        } else if (((byte[]) entity[2])[0] == 6) {
            return ((byte[]) entity[2])[7] != 0;
        } else {
            return ((byte[]) entity[2])[0] == 8 ? huntMode == 8 : false;
        }
    }

    private static int updateAction(Object[] entity, int x, int y, int value, int radius) {
        // data[4] == 2 ignores solid tiles, and every other value is stopped by them with a result
        // of 0.
        if (((short[]) entity[10])[4] != 2 && isSolidAt(x, y)) {
            return 0;
        } else {
            if (((byte[]) entity[2])[0] == 2) {
                value = updateTarget(entity, x, y, value, radius);
            } else if (((byte[]) entity[2])[0] == 6) {
                value = decrementIfDone(entity, x, y, value, radius);
            } else if (((byte[]) entity[2])[0] == 3) {
                value = advanceIfReady(entity, x, y, value, radius);
            } else if (((byte[]) entity[2])[0] == 5) {
                value = tryAttack(entity, x, y, value, radius);
            } else if (((byte[]) entity[2])[0] == 4) {
                // Type 4 is collected on contact and leaves value unchanged.
                removeNode(entity);
                ++claysHit;
                dirtyFlags |= 2;
                score += 10;
                --claysInFlight;
            } else if (((byte[]) entity[2])[0] == 9) {
                value = consumeTurn(entity, value);
            } else {
                value = 0;
            }

            return value;
        }
    }

    private static void setState(Object[] entity, int newState) {
        if (((byte[]) entity[2])[0] == 2) {
            handleState(entity, newState);
        } else if (((byte[]) entity[2])[0] == 7) {
            setDogState(entity, newState);
        } else if (((byte[]) entity[2])[0] == 6) {
            enterState(entity, newState);
        } else {
            if (((byte[]) entity[2])[0] == 5) {
                ((int[]) entity[0])[1] = 0;
                if (newState == 0) {
                    ((int[]) entity[0])[0] |= 12;
                    short[] motion = (short[]) entity[10];
                    ((short[]) entity[10])[7] = 0;
                    motion[6] = 0;
                    ((short[]) entity[10])[0] = ((short[]) entity[10])[2];
                    ((short[]) entity[10])[1] = ((short[]) entity[10])[3];
                    ((short[]) entity[10])[13] = ((short[]) entity[10])[14];
                    // A life is lost only when flag bit 1024 is clear.
                    if ((((int[]) entity[0])[0] & 1024) == 0) {
                        --lives;
                    } else {
                        ((int[]) entity[0])[2] = 27;
                    }
                } else if (newState == 4) {
                    ((int[]) entity[0])[2] = 2;
                }

                ((byte[]) entity[2])[7] = (byte) newState;
            } else if (((byte[]) entity[2])[0] == 3) {
                ((int[]) entity[0])[1] = 0;
                // This reset mirrors the one for type 5, but sets only bit 4 and never costs a
                // life.
                if (newState == 3) {
                    ((int[]) entity[0])[0] |= 4;
                    ((short[]) entity[10])[6] = 0;
                    ((short[]) entity[10])[7] = 0;
                    ((short[]) entity[10])[0] = ((short[]) entity[10])[2];
                    ((short[]) entity[10])[1] = ((short[]) entity[10])[3];
                    ((short[]) entity[10])[13] = ((short[]) entity[10])[14];
                    ((int[]) entity[0])[2] = huntMode != 0 ? 50 : 1;
                } else if (newState == 1) {
                    ((int[]) entity[0])[2] = randomRange(27, 54);
                } else if (newState == 0) {
                    ((int[]) entity[0])[0] &= -5;
                    ((short[]) entity[10])[6] = (short)(3 + randomBelow(4) << 4);
                    ((short[]) entity[10])[7] = (short)(-(3 + randomBelow(4) << 4));
                    if (randomBelow(100) < 50) {
                        toggleFlagBit(entity);
                    }

                    ((int[]) entity[0])[2] = randomRange(10, 20);
                }

                ((byte[]) entity[2])[7] = (byte) newState;
            } else if (((byte[]) entity[2])[0] == 9) {
                applyMode(entity, newState);
            } else {
                ((byte[]) entity[2])[7] = (byte) newState;
            }

        }
    }

    private static boolean pointInRect(int x, int y, byte[] rect) {
        // Unlike rectsOverlap, the edges count here.
        return x >= (rect[0] & 255) && x <= (rect[2] & 255) && y >= (rect[1] & 255) && y <= (rect[3] & 255);
    }

    private static boolean rectsOverlap(short[] first, short[] second) {
        // Strict comparisons, so boxes that only share an edge do not overlap.
        return first[0] < second[2] && first[2] > second[0] && first[1] < second[3] && first[3] > second[1];
    }

    // Returns the hit value of the topmost flagged tile touching the area, 0 without a renderer, -1 for none
    private static int tileHitAt(Object[] entity, int frame, int x, int y, int radius) {
        if ((Renderer) entity[9] == null) {
            return 0;
        } else {
            int tileCount = ((Renderer) entity[9]).frameModuleCount[frame] & 255;
            short[] area = new short[]{(short)(x - radius), (short)(y - radius), (short)(x + radius), (short)(y + radius)};
            short[] tileBounds = new short[4];

            // Scans from the last tile to the first so the later-drawn tile wins.
            for (int tile = tileCount - 1; tile >= 0; --tile) {
                ((Renderer) entity[9]).getModuleBounds(tileBounds, frame, tile, ((short[]) entity[3])[0], ((short[]) entity[3])[1], ((int[]) entity[0])[0]);
                int tileId = ((Renderer) entity[9]).frameModuleId[((Renderer) entity[9]).frameModuleStart[frame] + tile] & 255;
                if (rectsOverlap(area, tileBounds) && ((Renderer) entity[9]).moduleFlags[tileId] != 0) {
                    // A flag value of 255 returns 0, which still counts as a hit and is different
                    // from -1.
                    return 255 - (((Renderer) entity[9]).moduleFlags[tileId] & 255);
                }
            }

            return -1;
        }
    }

    private static boolean isTileBlocked(Object[] entity, int x, int y, int radius) {
        if ((Renderer) entity[9] == null) {
            return false;
        } else {
            int frame = ((byte[]) entity[2])[4];
            // A non-negative ref index maps the local frame through the renderer's ref table; a
            // negative one uses byte[4] directly.
            if (((byte[]) entity[2])[3] >= 0) {
                frame = ((Renderer) entity[9]).animFrameId[((Renderer) entity[9]).animFrameStart[((byte[]) entity[2])[3]] + ((byte[]) entity[2])[4]] & 255;
            }

            int hit = tileHitAt(entity, frame, x, y, radius);
            return hit != -1;
        }
    }

    private static int toScreenX(int value) {
        // The offset is added after scaling by 16, so it is already in fixed-point units.
        return (value << 4) + scrollXFixed;
    }

    private static int toScreenY(int value) {
        // The addition happens before the shift, so value 10 with minX 2 gives (12) << 4 = 192.
        return value + scrollY << 4;
    }

    private static void setAnimState(Object[] entity, int lane) {
        // The node moves only when the lane actually changes.
        if (((short[]) entity[10])[4] == lane) {
            return;
        }

        ((short[]) entity[10])[4] = (short) lane;
        moveNode(entity);
    }

    private static void updateAnimation(Object[] entity) {
        ((short[]) entity[10])[10] = ((short[]) entity[10])[4];
        // data[10] is clamped to 0..1.
        if (((short[]) entity[10])[10] < 0) {
            ((short[]) entity[10])[10] = 0;
        }

        if (((short[]) entity[10])[10] > 1) {
            ((short[]) entity[10])[10] = 1;
        }

        short pendingState = ((short[]) entity[10])[9];
        ((short[]) entity[10])[9] = -1;
        if (((byte[]) entity[2])[0] == 7) {
            requestState(entity, pendingState, true);
        } else if (((byte[]) entity[2])[0] == 2) {
            setAnimalAnimation(entity, pendingState, true);
        } else if (((byte[]) entity[2])[0] == 6) {
            setLane(entity, pendingState, true);
        }

    }

    private static boolean isSpawnAllowed(Object[] entity) {
        // data[4] indexes groupActive, so it must stay within 0..2.
        return groupActive[((short[]) entity[10])[4]] || loudShotFired;
    }

    private static void toggleFlagBit(Object[] entity) {
        if (isFlagSet(entity)) {
            ((int[]) entity[0])[0] &= -2;
        } else {
            ((int[]) entity[0])[0] |= 1;
        }

    }

    private static boolean isFlagSet(Object[] entity) {
        return (((int[]) entity[0])[0] & 1) != 0;
    }

    /**
     * This matches the ammoCounts indices used in applyHit: 2 to 0, 3 and 5 to 1, 6 to 2, 9
     * to 3, and anything else to 0.
     */
    private static int typeToIndex(int type) {
        if (type == 2) {
            return 0;
        } else if (type == 6) {
            return 2;
        } else if (type != 5 && type != 3) {
            return type == 9 ? 3 : 0;
        } else {
            return 1;
        }
    }

    private static void moveClay(Object[] entity) {
        // Positions in data[0..1] are fixed point times 16, and >> 4 gives the position in
        // entity[3].
        ++((int[]) entity[0])[1];
        ((short[]) entity[10])[0] += ((short[]) entity[10])[6];
        ((short[]) entity[10])[1] += ((short[]) entity[10])[7];
        ((short[]) entity[3])[0] = (short)(((short[]) entity[10])[0] >> 4);
        ((short[]) entity[3])[1] = (short)(((short[]) entity[10])[1] >> 4);
        ((short[]) entity[10])[7] += 4;
        // Removal happens only while falling (positive vertical speed) and past fixed y 1360.
        if (((short[]) entity[10])[7] > 0 && ((short[]) entity[10])[1] > 1360) {
            removeNode(entity);
            --claysInFlight;
        }

        ((short[]) entity[10])[10] -= 2;
        ((boolean[]) entity[1])[1] = true;
        ((short[]) entity[3])[2] = ((short[]) entity[3])[0];
        ((short[]) entity[3])[3] = ((short[]) entity[3])[1];
        ((short[]) entity[7])[0] = (short)(((short[]) entity[10])[0] - ((short[]) entity[10])[10] / 2 >> 4);
        ((short[]) entity[7])[1] = (short)(((short[]) entity[10])[1] - ((short[]) entity[10])[10] / 4 >> 4);
        ((short[]) entity[7])[2] = (short)(((short[]) entity[7])[0] + (((short[]) entity[10])[10] >> 4));
        ((short[]) entity[7])[3] = (short)(((short[]) entity[7])[1] + (((short[]) entity[10])[10] / 2 >> 4));
    }

    private static void resetEntity(Object[] entity) {
        if (((byte[]) entity[2])[0] == 2) {
            // With variant 3 and a drag object present, other type 2 entities are dropped rather
            // than reset.
            if (getVariant() == 3 && dragObject != null && entity != dragObject) {
                removeNode(entity);
                return;
            }

            ((short[]) entity[10])[6] = (short)((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            ((short[]) entity[10])[7] = (short)((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            resetHistory(entity);
            if (((short[]) entity[10])[13] <= 0) {
                removeNode(entity);
            } else {
                if (((boolean[]) entity[1])[0]) {
                    int offset;
                    if (huntMode == 3 && dragObject == entity) {
                        // In dialog 3 the drag object always takes the larger of the two offsets.
                        offset = 224;
                    } else {
                        offset = (1 + randomBelow(2)) * 112;
                    }

                    ((short[]) entity[3])[0] = (short)(savedPlayerX + offset);
                    ((short[]) entity[3])[1] = (short)(savedPlayerY + offset);
                    setState(entity, 17);
                } else if (((byte[]) entity[2])[7] == 7) {
                    int offset = 0;
                    ((short[]) entity[3])[0] = (short)(savedPlayerX + 168 * (randomBelow(100) < 50 ? 1 : -1));
                    ((short[]) entity[3])[1] = (short)(savedPlayerY + 168 * (randomBelow(100) < 50 ? 1 : -1));
                    // State 7 entities reattach to the player, start 168 from base on each axis,
                    // and are advanced three steps at once.
                    entity[6] = playerEntity;
                    setState(entity, 18);
                    updateSprite(entity);
                    updateSprite(entity);
                    updateSprite(entity);
                } else {
                    setState(entity, 17);
                }

                ((short[]) entity[10])[10] = (short)((((short[]) entity[10])[12] - 65) / 60);
                ((short[]) entity[10])[10] = ((short[]) entity[10])[10] < 0 ? 0 : ((short[]) entity[10])[10];
            }
        } else if (((byte[]) entity[2])[0] == 6) {
            if (((short[]) entity[10])[13] <= 0) {
                removeNode(entity);
            } else {
                if (((boolean[]) entity[1])[0] || huntMode == 8) {
                    int offset = (1 + randomBelow(2)) * 112;
                    ((short[]) entity[3])[0] = (short)(savedPlayerX + offset * (randomBelow(100) < 50 ? 1 : -1));
                    ((short[]) entity[3])[1] = (short)(savedPlayerY + offset * (randomBelow(100) < 50 ? 1 : -1));
                }

                setState(entity, 10);
                ((short[]) entity[10])[6] = (short)((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
                ((short[]) entity[10])[7] = (short)((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
                ((int[]) entity[0])[1] = 0;
                ((int[]) entity[0])[2] = 0;
            }
        } else if (((byte[]) entity[2])[0] == 8) {
            ((short[]) entity[3])[0] = (short)(((short[]) entity[10])[20] << 4);
            ((short[]) entity[3])[1] = (short)(((short[]) entity[10])[21] << 4);
        }

        ((boolean[]) entity[1])[0] = true;
    }

    private static void launchEntity(Object[] entity) {
        if (((byte[]) entity[2])[0] == 2 || ((byte[]) entity[2])[0] == 6) {
            long distance;
            // Near entities take lane 1, far ones lane 0
            int lane = (distance = scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1])) < 1393L ? 1 : 0;
            setAnimState(entity, lane);
            // In dialog 3 the drag object keeps its x and its entity[6] link.
            if (dragObject != entity || huntMode != 3) {
                ((short[]) entity[10])[0] = (short)(604 - (((short[]) entity[3])[0] - ((short[]) playerEntity[3])[0]) << 4);
            }

            ((short[]) entity[10])[1] = (short)(coords[lane] << 4);
            ((short[]) entity[10])[10] = (short) lane;
            ((short[]) entity[10])[9] = -1;
            if (dragObject != entity || huntMode != 3) {
                entity[6] = null;
            }

            if (((byte[]) entity[2])[0] == 2) {
                if (dragObject == entity && huntMode == 3) {
                    if (((byte[]) entity[2])[7] == 18) {
                        setState(entity, 6);
                    } else {
                        setState(entity, 3);
                    }
                } else {
                    setState(entity, 3);
                }

                ++stepCount;
            } else if (((byte[]) entity[2])[0] == 6) {
                // Type 6 is always forced to lane 0, overriding the distance choice above.
                setAnimState(entity, 0);
                ((short[]) entity[10])[1] = (short)(coords[0] << 4);
                ((short[]) entity[10])[7] = 0;
                if (((short[]) entity[10])[20] == 1) {
                    ((short[]) entity[10])[0] = (short) toScreenX(64);
                    setState(entity, 6);
                } else {
                    ((short[]) entity[10])[0] = (short)(toScreenX(64) - (((short[]) entity[10])[6] << 4));
                    setState(entity, 2);
                }
            }

            // Update runs before move, so the new state and lane are applied in this same call.
            updateEntity(entity);
            moveEntity(entity);
        }

    }

    private static void updateSprite(Object[] entity) {
        // Type 1 is forced active every tick. Other types run only while entity[1][0] is set.
        if (((byte[]) entity[2])[0] == 1) {
            ((boolean[]) entity[1])[0] = true;
        }
        if (!((boolean[]) entity[1])[0]) {
            return;
        }

        ((int[]) entity[0])[1]++;

        if (((byte[]) entity[2])[0] == 1) {
            // When both directions of an axis are held, the first mask wins. Speed changes by 8
            // per tick up to ±32 and drops straight to 0 on release.
            if ((buttonState & 0x1092) != 0) {
                ((short[]) entity[10])[6] -= 8;
                if (((short[]) entity[10])[6] < -32) {
                    ((short[]) entity[10])[6] = -32;
                }
            } else if ((buttonState & 0x2248) != 0) {
                ((short[]) entity[10])[6] += 8;
                if (((short[]) entity[10])[6] > 32) {
                    ((short[]) entity[10])[6] = 32;
                }
            } else {
                ((short[]) entity[10])[6] = 0;
            }
            if ((buttonState & 1038) != 0) {
                ((short[]) entity[10])[7] -= 8;
                if (((short[]) entity[10])[7] < -32) {
                    ((short[]) entity[10])[7] = -32;
                }
            } else if ((buttonState & 2944) != 0) {
                ((short[]) entity[10])[7] += 8;
                if (((short[]) entity[10])[7] > 32) {
                    ((short[]) entity[10])[7] = 32;
                }
            } else {
                ((short[]) entity[10])[7] = 0;
            }
        } else if (((byte[]) entity[2])[0] == 2) {
            if (((byte[]) entity[2])[7] == 17) {
                // entity[0][2] is the tick when the next wander step is due. Each step picks a new
                // direction and sets a deadline 40 to 80 ticks ahead.
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    ((int[]) entity[0])[2] = randomRange(40, 80) + ((int[]) entity[0])[1];

                    ((short[]) entity[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
                    ((short[]) entity[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));

                    ((short[]) entity[10])[19] = (short) (6 / (4 - ((short[]) entity[10])[10]));
                }

                if (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 400L) {
                    entity[6] = playerEntity;
                    setState(entity, 18);
                }
                // State 17 records the position every 27 ticks; state 18 records it every 9.
                if (((int[]) entity[0])[1] % 27 == 0) {
                    recordHistory(entity);
                }
            } else if (((byte[]) entity[2])[7] == 18) {
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    setState(entity, 17);
                }

                if (((int[]) entity[0])[1] % 9 == 0) {
                    recordHistory(entity);
                }
            }

            if (((short[]) entity[3])[0] < 80) {
                ((short[]) entity[3])[0] = 80;
            }
            if (((short[]) entity[3])[0] > 1968) {
                ((short[]) entity[3])[0] = 1968;
            }
            if (((short[]) entity[3])[1] < 480) {
                ((short[]) entity[3])[1] = 480;
            }
            if (((short[]) entity[3])[1] > 2080) {
                ((short[]) entity[3])[1] = 2080;
            }
        } else if (((byte[]) entity[2])[0] == 6) {
            if (((byte[]) entity[2])[7] == 10) {
                // periodically retarget to the nearest entity of type 2 or the player
                if ((((int[]) entity[0])[1] & 0x1f) == 0) {
                    // Starts from the distance to the current target, so entity[6] must already be
                    // set. A candidate replaces it only when strictly closer, and the player is
                    // tested last.
                    long nearestDistance = scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) ((Object[]) entity[6])[3])[0], ((short[]) ((Object[]) entity[6])[3])[1]);

                    for (Object[] candidate = entityList; candidate != null; candidate = (Object[]) candidate[4]) {
                        long distance;
                        if (((byte[]) candidate[2])[0] == 2 && (distance = scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) candidate[3])[0], ((short[]) candidate[3])[1])) < nearestDistance) {
                            nearestDistance = distance;
                            entity[6] = candidate;
                        }
                    }

                    Object[] player = playerEntity;
                    long playerDistance;
                    if ((playerDistance = scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) player[3])[0], ((short[]) player[3])[1])) < nearestDistance) {
                        entity[6] = player;
                    }
                }

                if (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) ((Object[]) entity[6])[3])[0], ((short[]) ((Object[]) entity[6])[3])[1]) < 900L) {
                    if (((byte[]) ((Object[]) entity[6])[2])[0] == 2) {
                        ((Object[]) entity[6])[6] = entity;
                        setState((Object[]) entity[6], 18);
                    }

                    setState(entity, 11);

                } else if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    ((int[]) entity[0])[2] = randomRange(40, 80) + ((int[]) entity[0])[1];
                    ((short[]) entity[10])[19] = 1;
                }
            } else if (((byte[]) entity[2])[7] == 11) {

                if (huntMode != 8 && scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) ((Object[]) entity[6])[3])[0], ((short[]) ((Object[]) entity[6])[3])[1]) < 256L) {
                    if (((byte[]) ((Object[]) entity[6])[2])[0] == 1) {
                        ((short[]) entity[10])[20] = 1;
                        // A caught player ends the update here: the early return skips movement
                        // and clamping.
                        arrangeObjects();
                        changeState(7);
                        return;

                    } else if (((byte[]) ((Object[]) entity[6])[2])[0] == 2) {
                        // Decrements whichever counter the caught entity belongs to, chosen by its
                        // entity[10][24], before it is unlinked.
                        if (((short[]) ((Object[]) entity[6])[10])[24] == 1) {
                            frameCounter--;
                        } else {
                            spawnCount--;
                        }

                        removeNode((Object[]) entity[6]);
                        setState(entity, 10);
                    }

                }


                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    setState(entity, 10);
                }
            }


            if (((short[]) entity[3])[0] < 80) {
                ((short[]) entity[3])[0] = 80;
            }
            if (((short[]) entity[3])[0] > 1968) {
                ((short[]) entity[3])[0] = 1968;
            }
            if (((short[]) entity[3])[1] < 480) {
                ((short[]) entity[3])[1] = 480;
            }
            if (((short[]) entity[3])[1] > 2080) {
                ((short[]) entity[3])[1] = 2080;
            }
        } else if (((byte[]) entity[2])[0] == 8) {
            if (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L) {
                mapRequested = true;
            }
            // Type 8 only checks its distance to the player and never moves. Types other than 1,
            // 2, 6 and 8 also return without moving.
            return;
        } else return;


        ((short[]) entity[3])[0] += ((short[]) entity[10])[6];
        ((short[]) entity[3])[1] += ((short[]) entity[10])[7];

        // The player's range is narrower than the 80..1968 and 480..2080 used for types 2 and 6.
        if (((byte[]) entity[2])[0] == 1) {
            ((short[]) entity[3])[0] = (short) Math.max(240, ((short[]) entity[3])[0]);
            ((short[]) entity[3])[0] = (short) Math.min(((short[]) entity[3])[0], 1808);
            ((short[]) entity[3])[1] = (short) Math.max(640, ((short[]) entity[3])[1]);
            ((short[]) entity[3])[1] = (short) Math.min(((short[]) entity[3])[1], 1920);
        }

        // The position was already clamped before the move. Clamping again here and re-rolling
        // that axis's velocity keeps the entity from sticking at the edge. The new sign is random
        // and can still point outward; the earlier clamp pulls it back next tick.
        if (((byte[]) entity[2])[0] == 2 || ((byte[]) entity[2])[0] == 6) {
            if (((short[]) entity[3])[0] < 80) {
                ((short[]) entity[3])[0] = 80;
                ((short[]) entity[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
            if (((short[]) entity[3])[0] > 1968) {
                ((short[]) entity[3])[0] = 1968;
                ((short[]) entity[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
            if (((short[]) entity[3])[1] < 480) {
                ((short[]) entity[3])[1] = 480;
                ((short[]) entity[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
            if (((short[]) entity[3])[1] > 2080) {
                ((short[]) entity[3])[1] = 2080;
                ((short[]) entity[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
        }
    }

    private static void resetHistory(Object[] entity) {
        if (entity[11] == null) {
            // Both history arrays are allocated only here, so recordHistory must not run before
            // the first reset.
            entity[11] = new short[30];
            entity[12] = new short[30];
        }

        // -1 marks an unused slot, and the write index goes back to 0.
        for (int i = 0; i < 30; ++i) {
            ((short[]) entity[11])[i] = -1;
            ((short[]) entity[12])[i] = -1;
        }

        ((byte[]) entity[2])[9] = 0;
    }

    // stores the current position into a 30-entry ring buffer
    private static void recordHistory(Object[] entity) {
        ((short[]) entity[11])[((byte[]) entity[2])[9]] = (short) (((short[]) entity[3])[0] >> 4);
        ((short[]) entity[12])[((byte[]) entity[2])[9]] = (short) (((short[]) entity[3])[1] >> 4);

        // Coordinates are stored divided by 16 (x 1968 becomes 123). The index wraps after slot
        // 29.
        if (++((byte[]) entity[2])[9] >= 30) ((byte[]) entity[2])[9] = 0;
    }

    public static void drawColored(Object[] entity, Renderer renderer, int x, int y, int module) {
        // Colour bytes are read unsigned, and the last component is inverted: alpha 0 gives 255,
        // alpha 255 gives 0.
        addQuad(entity, x, y, renderer.moduleWidth[module] & 0xFF, renderer.moduleHeight[module] & 0xFF, 255 - (renderer.moduleFlags[module] & 0xFF));
    }

    /**
     * Appends one row to entity[8] at the count held in entity[2][1]: x, y, x+w, y+h and a value, each
     * narrowed to a signed byte. Nothing checks bounds, so entity[8] needs a row for every quad
     * added. A sum such as 100+100 is stored as -56.
     */
    private static void addQuad(Object[] entity, int x, int y, int width, int height, int value) {
        ((byte[][]) entity[8])[((byte[]) entity[2])[1]][0] = (byte) x;
        ((byte[][]) entity[8])[((byte[]) entity[2])[1]][1] = (byte) y;
        ((byte[][]) entity[8])[((byte[]) entity[2])[1]][2] = (byte) (x + width);
        ((byte[][]) entity[8])[((byte[]) entity[2])[1]][3] = (byte) (y + height);
        ((byte[][]) entity[8])[((byte[]) entity[2])[1]][4] = (byte) value;
        ++((byte[]) entity[2])[1];
    }


    private static short[] buildSpawnRecord(int type, int x, int side, int variant) {
        int animation = -1;
        int spriteIndex = -1;
        int y;
        // -1 picks side 0 or 1, each for 50 of the 100 possible values.
        if (side == -1) {
            side = ((randomBelow(100) < 50) ? 0 : 1);
        }

        if (side == 0) {
            y = ((type == 5) ? 25 : coords[0]);
        } else {
            y = coords[1];
        }

        if (x == -1) {
            // With randomBelow(2) giving 0 or 1, the factor 4*r-1 is -1 or 3, for an offset of -64
            // or +192 from scrollX.
            x = scrollX + (4 * randomBelow(2) - 1) * 64;
        }

        // Only types 2, 5 and 6 set slots 4 and 7. Type 2 on side 0 gets 13 instead of 2, and
        // other types keep -1.
        if (type == 2) {
            spriteIndex = 2;
            animation = 2;
            if (side == 0) {
                animation += 11;
            }
        } else if (type == 6) {
            spriteIndex = 22;
            animation = 0;
        } else if (type == 5) {
            spriteIndex = 5;
            animation = 0;
        }

        return new short[]{-1, -1, (short) x, (short) y, (short) spriteIndex, -1, -1, (short) animation, 0, 0, (short) type, (short) side, 0};
    }

    private static int sumPartValues(Object[] entity, Renderer renderer, int animation) {
        int sum = 0;
        for (int i = 0; i < (renderer.animFrameCount[animation] & 0xFF); i++) {
            sum += ((Renderer) entity[9]).animFrameTime[((Renderer) entity[9]).animFrameStart[animation] + i];
        }
        return sum;
    }

    private static void selectEntity(Object[] entity) {
        GameCanvas.caughtEntity = entity;

        ++counters[typeToIndex(((byte[]) entity[2])[0])];

        // Adds this entity's entity[10][12] to coinCount, then clears entity[10][16] and the deadline in
        // entity[0][2].
        coinCount += ((short[]) entity[10])[12];
        ((short[]) entity[10])[16] = 0;
        ((int[]) entity[0])[2] = 0;
    }

    private static int findMatchingSlot(Object[] entity, int x, int y, int radius) {
        int quad = 0;

        // The first overlapping quad in insertion order wins.
        for (quad = 0; quad < ((byte[]) entity[2])[1]; ++quad) {
            if (overlapsBounds(((byte[][]) entity[8])[quad], x, y, radius)) {
                break;
            }
        }

        if (quad < ((byte[]) entity[2])[1]) {
            // The value comes back as a signed byte, so anything stored above 127 reads as
            // negative, and updateTarget treats a negative result as no match.
            return ((byte[][]) entity[8])[quad][4];
        }

        return -1;
    }

    private static int updateTarget(Object[] entity, int x, int y, int count, int radius) {
        ((short[]) entity[10])[18] = (short) findMatchingSlot(entity, x, y, radius);

        // entity[10][18] keeps the result even when no hit is applied. count drops by one per hit.
        if (needsTarget(entity) && ((byte[]) entity[2])[7] != 7) {
            if (((short[]) entity[10])[18] >= 0) {
                applyHit(entity);
                --count;
            }
        }

        return count;
    }

    private static boolean needsTarget(Object[] entity) {
        return ((byte[]) entity[2])[7] != 8 && ((byte[]) entity[2])[7] != 0 && ((byte[]) entity[2])[7] != 7;
    }

    private static boolean isMovingState(Object[] entity) {
        return ((byte[]) entity[2])[7] == 11 || ((byte[]) entity[2])[7] == 6 || ((byte[]) entity[2])[7] == 7 || ((byte[]) entity[2])[7] == 10;
    }

    private static boolean isSpecialState(Object[] entity) {
        return ((byte[]) entity[2])[7] == 6 || ((byte[]) entity[2])[7] == 7;
    }

    private static void setAnimalAnimation(Object[] entity, int animation, boolean loop) {
        int offset = 0;

        // Animation indices are offset by 11 when entity[10][10] is 0. Any other value uses no
        // offset.
        if (((short[]) entity[10])[10] == 0) {
            offset = 11;
        } else if (((short[]) entity[10])[10] == 1) {
            offset = 0;
        }

        // Same animation already finished and loop false: hold its last frame (animFrameCount - 1) instead
        // of replaying it.
        if (((short[]) entity[10])[9] == animation && isAnimationDone(entity) && !loop) {
            ((byte[]) entity[2])[3] = (byte) (animation + offset);
            ((byte[]) entity[2])[4] = (byte) ((((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xFF) - 1);
        } else {
            // Same animation still running with the same flag: return without restarting, so
            // calling this every tick does not reset the frame.
            if (!isAnimationDone(entity) && ((short[]) entity[10])[9] == animation && ((boolean[]) entity[1])[2] == loop) {
                return;
            }

            ((short[]) entity[10])[9] = (short) animation;

            setAnimation(entity, offset + animation);

            ((boolean[]) entity[1])[2] = loop;
        }
    }

    private static boolean linkPartner(Object[] entity) {
        Object[] candidate = entityList;

        if (!((boolean[]) entity[1])[1]) {
            return false;
        }

        if (((short[]) entity[10])[24] == 0) {
            return false;
        }

        // search the following entries with the same value in slot 4 for a free partner
        for (; candidate != null && ((short[]) candidate[10])[4] == ((short[]) entity[10])[4]; candidate = (Object[]) candidate[4]) {
            // A partner must be type 2, within 100 on x, flagged in candidate[1][1], with candidate[10][24]
            // == 1, and both sides must still be unpaired. Only the partner's state is changed.
            if (candidate != entity && ((byte[]) candidate[2])[0] == 2 && entity[6] == null && ((boolean[]) candidate[1])[1]
                    && candidate[6] == null && Math.abs(((short[]) candidate[3])[0] - ((short[]) entity[3])[0]) < 100
                    && ((short[]) candidate[10])[24] == 1) {
                // The link goes both ways, so each side reaches the other through slot 6.
                entity[6] = candidate;
                candidate[6] = entity;

                setState(candidate, 12);
                return true;
            }
        }

        return false;
    }

    // Per-frame state machine update for a single entity record.
    private static void updateAi(Object[] entity) {
        // [10][4] is rederived from [10][10] at the start of every update. Later writes in this
        // pass only last until the next call.
        if (((short[]) entity[10])[10] == 0)
            ((short[]) entity[10])[4] = 0;
        else
            ((short[]) entity[10])[4] = 1;
        if (huntMode == 3 && dragObject != null && ((short[]) entity[10])[24] == 0
                && needsTarget(entity) && !isMovingState(entity)) {
            // An owner that is moving or cannot act sends this entity to state 6 and ends the
            // update.
            if (isMovingState(dragObject) || !canAct(dragObject)) {
                setState(entity, 6);
                ((short[]) entity[10])[23] = 0;
                return;
            }
            if (((byte[]) entity[2])[7] != 1) {
                // A dead zone of 40 on either side of the owner leaves the state unchanged. At
                // most one of the two tests can hold.
                if (((short[]) entity[3])[0] - ((short[]) dragObject[3])[0] > 40) {
                    setState(entity, 1);
                }
                if (((short[]) entity[3])[0] - ((short[]) dragObject[3])[0] < -40) {
                    setState(entity, 3);
                }
            }
            // When the owner enters state 12, this entity enters state 14 and the update ends.
            if (((byte[]) entity[2])[7] != 14 && ((byte[]) dragObject[2])[7] == 12) {
                setState(entity, 14);
                return;
            }
        }
        // The order of checks sets the priority: loudShotFired, then bossSpawned, then entry to state
        // 2.
        if (((boolean[]) entity[1])[1] && needsTarget(entity) && !isMovingState(entity)) {
            if (loudShotFired) {
                setState(entity, 11);
                return;
            }
            if (bossSpawned && ((byte[]) entity[2])[7] != 15) {
                setState(entity, 6);
                return;
            }
            if (((byte[]) entity[2])[7] != 2 && isSpawnAllowed(entity) && (huntMode != 3
                    || ((short[]) entity[10])[24] == 0)) {
                setState(entity, 2);
                return;
            }
        }
        if (huntMode == 5 && !((boolean[]) entity[1])[1] && ((short[]) entity[3])[0] > 128) {
            short[] created = buildSpawnRecord(2, -1, randomBelow(100) < 50 ? 0 : 1, -1);
            ((short[]) entity[10])[5] = ((short[]) entity[10])[4] = created[11];
            int newX;
            // A single addition of mapColumns wraps a negative pick. For example, scrollX of 10
            // can give -20, stored as mapColumns - 20. This holds only while scrollX - 42 is not
            // below -mapColumns.
            if ((newX = randomRange(scrollX - 42, scrollX)) < 0) {
                newX += mapColumns;
            }
            ((short[]) entity[3])[0] = (short) newX;
            ((short[]) entity[10])[0] = (short) (((short[]) entity[3])[0] << 4);
            setState(entity, 6);
        }
        if (dogEntity != null) {
            // Skipped while the boss is in state 0 or this entity is in state 12.
            if (((byte[]) dogEntity[2])[7] != 0 && ((byte[]) entity[2])[7] != 12) {
                if (Math.abs(((short[]) dogEntity[3])[0] - ((short[]) entity[3])[0]) < 64) {
                    if (needsTarget(entity) && (Object[]) dogEntity[6] == entity
                            && ((byte[]) dogEntity[2])[7] == 5
                            && ((byte[]) dogEntity[2])[8] == 0) {
                        ((int[]) entity[0])[0] = ((int[]) entity[0])[0] & ~0x0000001;
                        ((int[]) entity[0])[0] = ((int[]) entity[0])[0] | (((int[]) dogEntity[0])[0] & 0x0000001);
                        if (((short[]) entity[10])[24] == 1) {
                            entity[6] = dogEntity;
                            setState(entity, 12);
                            return;
                        }
                        // Entities already in state 7, or in state 6 aimed at the boss, are not
                        // restarted. Others get a fresh limit of 63 to 126 ticks.
                        if ((((byte[]) entity[2])[7] != 6 || (Object[]) entity[6] != dogEntity)
                                && ((byte[]) entity[2])[7] != 7) {
                            setState(entity, 6);
                            ((short[]) entity[10])[6] = 58;
                            ((int[]) entity[0])[2] = randomRange(63, 126);
                            ((short[]) entity[10])[23] = 0;
                            entity[6] = dogEntity;
                            return;
                        }
                    }
                    // Applies only when the boss targets something else and is within 64 across
                    // and 10 down.
                    if ((Object[]) dogEntity[6] != entity && ((boolean[]) dogEntity[1])[1]
                            && ((byte[]) entity[2])[7] != 8 && ((byte[]) entity[2])[7] != 6
                            && ((byte[]) entity[2])[7] != 7
                            && Math.abs(((short[]) dogEntity[3])[0] - ((short[]) entity[3])[0]) < 64
                            && Math.abs(((short[]) dogEntity[3])[1] - ((short[]) entity[3])[1]) < 10) {
                        if (((short[]) entity[10])[24] == 1) {
                            setState(entity, 2);
                        } else {
                            setState(entity, 6);
                            ((short[]) entity[10])[23] = (short) (huntMode == 0
                                    || randomBelow(100) < 80 ? 1 : 0);
                        }
                    }
                }
            }
        }
        ((int[]) entity[0])[1]++;
        // Stops at 0. Sub-step 2 of state 12 waits for it to reach 0.
        if (((short[]) entity[10])[25] > 0) {
            ((short[]) entity[10])[25]--;
        }
        // near means the target is within 10 across.
        int near = 0;
        if (entity[6] != null) {
            if (Math.abs(((short[]) ((Object[]) entity[6])[3])[0] - ((short[]) entity[3])[0]) < 10) {
                near = 1;
            }
        }
        switch (((byte[]) entity[2])[7]) {
            case 0:
                if (((int[]) entity[0])[1] == 1) {
                    ((short[]) entity[10])[17] = 0;
                    ((short[]) entity[10])[13] = 100;
                    ((short[]) entity[10])[0] = ((short[]) entity[10])[2];
                    ((short[]) entity[10])[10] = ((short[]) entity[10])[11];
                    ((short[]) entity[10])[4] = ((short[]) entity[10])[5];
                    ((short[]) entity[10])[1] = (short) (coords[((short[]) entity[10])[4]] << 4);
                    ((short[]) entity[3])[0] = (short) wrapDeltaX(((short[]) entity[10])[0]);
                    ((short[]) entity[3])[1] = (short) wrapDeltaY(((short[]) entity[10])[1]);
                }
                // Ends only once [1][1] is false, clearing bit 2 of the flag word.
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    if (!((boolean[]) entity[1])[1]) {
                        ((int[]) entity[0])[0] = ((int[]) entity[0])[0] & ~0x0000004;
                        ((int[]) entity[0])[1] = 0;
                        if (huntMode == 5) {
                            setState(entity, 6);
                        } else {
                            setState(entity, 3);
                        }
                        return;
                    }
                }
                break;
            case 1:
                setAnimalAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (huntMode == 0 && scene <= 2) {
                    // While [1][1] is false the counter is reset as well, so this state cannot
                    // time out.
                    if (!((boolean[]) entity[1])[1]) {
                        ((byte[]) entity[2])[4] = 0;
                        ((int[]) entity[0])[1] = 0;
                    } else if (((int[]) entity[0])[1] < 4) {
                        ((byte[]) entity[2])[4] = 0;
                    } else {
                        // & 0xff reads the frame count as unsigned. The frame index is capped at
                        // half of it, so 9 frames cap it at 4.
                        int animTable = ((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xff;
                        if (((byte[]) entity[2])[4] >= (animTable >> 1)) {
                            ((byte[]) entity[2])[4] = (byte) (animTable >> 1);
                        }
                    }
                }
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    if (near != 0) {
                        toggleFlagBit(entity);
                    }
                    setState(entity, 16);
                    return;
                }
                break;
            case 2:
                setAnimalAnimation(entity, ((short[]) entity[10])[9], false);
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    if (huntMode != 0 && randomBelow(100) < 20) {
                        setState(entity, 11);
                        return;
                    }
                    setAnimalAnimation(entity, 1, false);
                }
                if (((short[]) entity[10])[9] == 1) {
                    if (isAnimationDone(entity)) {
                        setState(entity, 3);
                        return;
                    }
                }
                break;
            case 3:
                setAnimalAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (linkPartner(entity) && ((short[]) entity[10])[24] == 1) {
                    setState(entity, 12);
                    return;
                }
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || near != 0) {
                    int threshold;
                    if (huntMode == 3 && ((short[]) entity[10])[24] == 1) {
                        threshold = 70;
                    } else {
                        threshold = 20;
                    }
                    // The chance of state 2 is 70% in huntMode 3 with [10][24] set, and 20%
                    // otherwise. It is never taken when near.
                    if (near == 0 && randomBelow(100) < threshold && ((boolean[]) entity[1])[1]) {
                        setState(entity, 2);
                        return;
                    }
                    if (near == 0) {
                        // When not near, 40% go to state 1. Of the rest, 20% go to state 9 only
                        // when [10][4] is 0 and huntMode is not 3, and the others restart state
                        // 3. Near always leads to state 1.
                        if (randomBelow(100) >= 40) {
                            if (((short[]) entity[10])[4] == 0 && randomBelow(100) < 20
                                    && huntMode != 3) {
                                setState(entity, 9);
                                return;
                            }
                            setState(entity, 3);
                            return;
                        }
                    }
                    setState(entity, 1);
                    return;
                }
                break;
            case 6:
                // [10][0] holds the coordinate times 16. The step is ±58/(3 - [10][4]) with
                // truncating division: 19 when [10][4] is 0 and 29 when it is 1 (-58/3 is -19).
                // [10][4] must never reach 3 here.
                if (((short[]) entity[10])[9] % 11 == 6) {
                    ((short[]) entity[10])[0] = (short) (((short[]) entity[10])[0]
                            + ((isFlagSet(entity)) ? -1 : 1) * 58 / (3 - ((short[]) entity[10])[4]));
                }
                if (huntMode != 5) {
                    if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || near != 0) {
                        if (((short[]) entity[10])[23] == 1 || huntMode == 0) {
                            setState(entity, 3);
                            if (huntMode != 0) {
                                ((short[]) entity[10])[23] = 0;
                            }
                        } else {
                            setState(entity, 7);
                        }
                        return;
                    }
                }
                break;
            case 7:
                setAnimalAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (isAnimationDone(entity)) {
                    // Only huntMode 5 returns the frame or spawn count; stepCount always drops.
                    if (huntMode == 5) {
                        if (((short[]) entity[10])[24] == 1) {
                            frameCounter--;
                        } else {
                            spawnCount--;
                        }
                    }
                    stepCount--;
                    ((boolean[]) entity[1])[0] = false;
                    return;
                }
                break;
            case 8:
                setAnimalAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                // [10][6] is cleared once the counter passes 2*[10][6]/17. With 58 that is 116/17
                // = 6, so after tick 6.
                if (((int[]) entity[0])[1] > (2 * ((short[]) entity[10])[6]) / 17) {
                    ((short[]) entity[10])[6] = 0;
                }
                // In huntMode 0 with huntingAid exactly 4, only the entity held in caughtEntity
                // can finish here. Every other entity stays in state 8.
                if (huntMode == 0 && huntingAid == 4 && caughtEntity != entity) break;
                // Removal also fires when the counter is negative. Either way [10][16] must be 0.
                if ((((int[]) entity[0])[1] < 0 || ((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) && ((short[]) entity[10])[16] == 0) {
                    if (((short[]) entity[10])[24] == 1) {
                        frameCounter--;
                    } else {
                        spawnCount--;
                    }
                    stepCount--;
                    // Any huntingAid value with bit 2 set skips selectEntity, unlike the exact test
                    // above.
                    if ((huntingAid & 4) == 0)
                        selectEntity(entity);
                    removeNode(entity);
                    return;
                }
                break;
            case 9:
                if (isAnimationDone(entity)) {
                    short[] animTable = (short[]) entity[10];
                    ((short[]) entity[10])[7] = 0;
                    animTable[6] = 0;
                    ((short[]) entity[10])[1] = (short) (coords[1] << 4);
                    setState(entity, 3);
                    return;
                }
                break;
            case 10:
                setAnimalAnimation(entity, 2, true);
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || !((boolean[]) entity[1])[1] || near != 0) {
                    setState(entity, 7);
                    return;
                }
                break;
            case 11:
                setAnimalAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                // Leaves only on the tick the counter equals 9.
                if (((int[]) entity[0])[1] == 9) {
                    setState(entity, 6);
                    return;
                }
                break;
            case 12:
                // [2][8] holds the sub-step of state 12, values 0 to 5. Each branch sets the next
                // one.
                if (((byte[]) entity[2])[8] == 0) {
                    if (isAnimationDone(entity)) {
                        setAnimalAnimation(entity, 8, true);
                        ((int[]) entity[0])[1] = 0;
                        ((int[]) entity[0])[2] = 27;
                        ((byte[]) entity[2])[8] = 1;
                        return;
                    }
                } else if (((byte[]) entity[2])[8] == 5) {
                    if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                        setState(entity, 3);
                        return;
                    }
                } else if (((byte[]) entity[2])[8] == 1) {
                    if ((Object[]) entity[6] == dogEntity
                            && ((byte[]) ((Object[]) entity[6])[2])[7] == 0) {
                        entity[6] = null;
                        ((byte[]) entity[2])[8] = 3;
                        return;
                    }
                    // While more than 50 apart the timer is not checked, so a passed limit is
                    // acted on only once they are close.
                    if (Math.abs(((short[]) ((Object[]) entity[6])[3])[0] - ((short[]) entity[3])[0]) > 50) {
                        return;
                    }
                    if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                        if ((Object[]) entity[6] == dogEntity) {
                            ((int[]) entity[0])[1] = 0;
                            ((short[]) entity[10])[6] = 0;
                            ((int[]) entity[0])[2] = 18;
                            ((byte[]) entity[2])[8] = 5;
                            // Animation 2 is held on its last frame (count - 1) for the 18-tick
                            // hold of sub-step 5.
                            setAnimalAnimation(entity, 2, false);
                            ((byte[]) entity[2])[4] = (byte) (
                                    (((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xff) - 1);
                            if (randomBelow(100) < 50) {
                                toggleFlagBit(dogEntity);
                            }
                            setState(dogEntity, 4);
                            ((int[]) dogEntity[0])[2] = randomRange(9, 27);
                        } else {
                            if (isFlagSet(entity)) {
                                setAnimalAnimation(entity, 8, true);
                                ((byte[]) entity[2])[4]++;
                            } else {
                                setAnimalAnimation(entity, 8, true);
                            }
                            ((byte[]) entity[2])[8] = 2;
                            // Starts the 63-tick timer only if none is running. The top of each
                            // update counts it down.
                            if (((short[]) entity[10])[25] <= 0) {
                                ((short[]) entity[10])[25] = 63;
                            }
                            ((int[]) entity[0])[1] = 0;
                        }
                        return;
                    }
                } else if (((byte[]) entity[2])[8] == 4) {
                    if (((int[]) entity[0])[1] >= 4) {
                        setAnimalAnimation(entity, 8, false);
                        ((byte[]) entity[2])[8] = 0;
                        ((int[]) entity[0])[1] = 0;
                        return;
                    }
                } else if (((byte[]) entity[2])[8] == 2) {
                    if (((short[]) entity[10])[25] <= 0) {
                        ((byte[]) entity[2])[8] = 3;
                        // A partner that has already chosen (not -1) forces the opposite value.
                        // The pair always splits into one side that turns and leaves in state 6
                        // and one that plays animation 8.
                        if (((short[]) ((Object[]) entity[6])[10])[20] != -1) {
                            ((short[]) entity[10])[20] = (short) (1
                                    - ((short[]) ((Object[]) entity[6])[10])[20]);
                        } else {
                            ((short[]) entity[10])[20] = (short) randomRange(0, 1);
                        }
                        if (((short[]) entity[10])[20] == 0) {
                            if (isFlagSet(entity)) {
                                ((int[]) entity[0])[0] = ((int[]) entity[0])[0] & ~0x0000001;
                            } else {
                                ((int[]) entity[0])[0] = ((int[]) entity[0])[0] | 0x0000001;
                            }
                            setState(entity, 6);
                            ((short[]) entity[10])[23] = 0;
                        } else {
                            ((short[]) entity[10])[6] = 0;
                            setAnimalAnimation(entity, 8, false);
                        }
                        ((int[]) entity[0])[1] = 0;
                        return;
                    }
                    if (((byte[]) entity[2])[3] != 9 || isAnimationDone(entity)) {
                        // 2% and then 75% gives about 1.5 ticks in 100 where both partners enter
                        // sub-step 4, with [10][6] at -14 and counters reset.
                        if (randomBelow(100) < 2) {
                            if (randomBelow(100) < 75) {
                                setAnimalAnimation(entity, 8, true);
                                setAnimalAnimation((Object[]) entity[6], 8, true);
                                byte[] animTable = (byte[]) entity[2];
                                ((byte[]) ((Object[]) entity[6])[2])[8] = 4;
                                animTable[8] = 4;
                                int[] animTable1 = (int[]) entity[0];
                                ((int[]) ((Object[]) entity[6])[0])[1] = 0;
                                animTable1[1] = 0;
                                short[] animTable0 = (short[]) entity[10];
                                ((short[]) ((Object[]) entity[6])[10])[6] = -14;
                                animTable0[6] = -14;
                                return;
                            }
                        }
                        if (randomBelow(100) < 5 && ((byte[]) entity[2])[3] != 9
                                && ((int[]) entity[0])[1] <= 9) {
                            short[] animTable1 = (short[]) entity[10];
                            ((short[]) ((Object[]) entity[6])[10])[22] = 1;
                            animTable1[22] = 1;
                        }
                        if (((short[]) entity[10])[22] == 1) {
                            setAnimalAnimation(entity, 9, false);
                            ((short[]) entity[10])[6] = 0;
                            ((short[]) entity[10])[22] = 0;
                            return;
                        } else if (((int[]) entity[0])[1] < 9 && ((byte[]) entity[2])[3] != 9) {
                            break;
                        }
                        // [10][21] makes the push-apart swap happen once per pair. The entity that
                        // runs it marks its partner, and the partner skips the swap on its own
                        // update while clearing its mark.
                        if (((short[]) entity[10])[21] == 0) {
                            ((short[]) entity[10])[9] = -1;
                            Object[] goesLeft = entity, goesRight = (Object[]) entity[6];
                            if (randomBelow(100) < 50) {
                                goesLeft = (Object[]) entity[6];
                                goesRight = entity;
                            }
                            // A coin flip picks which partner gets -22 and one frame ahead, and
                            // which gets +22.
                            setAnimalAnimation(goesLeft, 8, true);
                            ((byte[]) goesLeft[2])[4]++;
                            ((short[]) goesLeft[10])[6] = -22;
                            setAnimalAnimation(goesRight, 8, true);
                            ((short[]) goesRight[10])[6] = 22;
                            ((short[]) ((Object[]) entity[6])[10])[21] = 1;
                        }
                        ((short[]) entity[10])[21] = 0;
                        ((int[]) entity[0])[1] = 0;
                        return;
                    }
                } else if (((byte[]) entity[2])[8] == 3) {
                    if (isAnimationDone(entity)) {
                        ((short[]) entity[10])[23] = 1;
                        setState(entity, 6);
                        return;
                    }
                }
                break;
            case 14:
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    setState(entity, 3);
                    return;
                }
                break;
            case 15:
                setAnimalAnimation(entity, 6, true);
                // entity[6] must be non-null in state 15.
                if (((byte[]) ((Object[]) entity[6])[2])[7] != 8) {
                    entity[6] = null;
                    setState(entity, 6);
                }
            // No break above, so case 15 runs into this check on the same tick: an entity just
            // sent to state 6 there can go on to state 3 at once if its counter has already
            // reached its limit.
            case 16:
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    setState(entity, 3);
                }
                break;
        }
    }

    private static void handleState(Object[] entity, int state) {
        // Leaving state 18 for any other state drops the target. Re-entering 18 keeps it here, and
        // case 18 then clears it anyway.
        if (state != ((byte[]) entity[2])[7] && ((byte[]) entity[2])[7] == 18) {
            entity[6] = null;
        }
        // Every branch falls through to resetting the tick counter entity[0][1] and storing the state
        // in entity[2][7]. A state with no case still gets both.
        switch (state) {
            case 0:
                ((short[]) entity[10])[6] = 0;
                ((short[]) entity[10])[7] = 0;
                ((int[]) entity[0])[0] |= 4;
                ((int[]) entity[0])[2] = 90;
                // Must run once per entry into state 0, or livingCount drifts.
                livingCount--;
                break;
            case 1:
                setAnimalAnimation(entity, 3, true);
                ((short[]) entity[10])[6] = 0;
                ((short[]) entity[10])[7] = 0;
                ((int[]) entity[0])[2] = randomRange(27, 90);
                break;
            case 2:
                setAnimalAnimation(entity, 0, false);
                ((short[]) entity[10])[6] = 0;
                ((int[]) entity[0])[2] = 9;
                break;
            case 3:
                setAnimalAnimation(entity, 2, true);
                ((short[]) entity[10])[6] = 17;
                ((short[]) entity[10])[7] = 0;
                ((int[]) entity[0])[2] = randomRange(36, 63);
                break;
            case 6:
                setAnimalAnimation(entity, 6, true);
                ((short[]) entity[10])[6] = (short) (randomRange(58, 80));
                ((short[]) entity[10])[7] = 0;
                ((int[]) entity[0])[2] = randomRange(27, 54);
                break;
            case 7:
                setAnimalAnimation(entity, 5, true);
                ((byte[]) entity[2])[6] = (byte) sumPartValues(entity, (Renderer) entity[9], ((byte[]) entity[2])[3]);
                ((short[]) entity[10])[6] = 58;
                typeLaunchCounts[0]++;
                launchCount++;
                break;
            case 8:
                ((short[]) entity[10])[6] = 0;
                if (huntMode == 5) {
                    ((int[]) entity[0])[2] = 18;
                } else {
                    ((int[]) entity[0])[2] = 135;
                }
                // Overrides both timers above whenever huntingAid is exactly 8.
                if (huntingAid == 8) {
                    ((int[]) entity[0])[2] = 27;
                }
                // entity[0][1] still holds the ticks spent in the old state, because the reset comes
                // after the switch. Animation 7 is used only when coming from state 6 after more
                // than 3 ticks.
                if (((byte[]) entity[2])[7] == 6 && ((int[]) entity[0])[1] > 3) {
                    setAnimalAnimation(entity, 7, false);
                    break;
                }
                setAnimalAnimation(entity, 4, false);
                break;
            case 9:
                ((short[]) entity[10])[9] = 6;
                setAnimation(entity, ((short[]) entity[10])[9]);
                ((boolean[]) entity[1])[2] = false;
                ((byte[]) entity[2])[6] = (byte) sumPartValues(entity, (Renderer) entity[9], ((byte[]) entity[2])[3]);
                // The vertical step is ((wrappedY - y) << 4) divided by entity[2][6]; subtraction
                // binds tighter than the shift. For example, wrappedY 320, y 160 and entity[2][6] 20
                // give 2560 / 20 = 128. entity[2][6] must be nonzero or the division throws.
                int wrappedY = wrapDeltaY(coords[1] << 4);
                ((short[]) entity[10])[6] = 58;
                ((short[]) entity[10])[7] = (short) ((wrappedY - ((short[]) entity[3])[1] << 4) / ((byte[]) entity[2])[6]);
                ((short[]) entity[10])[10] = 1;
                setAnimState(entity, 1);
                break;
            case 10:
                ((short[]) entity[10])[6] = 14;
                ((int[]) entity[0])[2] = 36;
                break;
            case 11:
                setAnimalAnimation(entity, 0, false);
                ((byte[]) entity[2])[4] = (byte) ((((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xFF) - 1);
                ((short[]) entity[10])[7] = ((short[]) entity[10])[6] = 0;
                break;
            case 12:
                ((short[]) entity[10])[7] = ((short[]) entity[10])[6] = 0;
                // Sets facing bit 0 of entity[0][0] toward the target; entity[6] must be non-null.
                if (((short[]) ((Object[]) entity[6])[3])[0] > ((short[]) entity[3])[0] && isFlagSet(entity)) {
                    ((int[]) entity[0])[0] &= 0xfffffffe;
                }
                if (((short[]) ((Object[]) entity[6])[3])[0] < ((short[]) entity[3])[0] && !isFlagSet(entity)) {
                    ((int[]) entity[0])[0] |= 1;
                }
                // Within 20 units horizontally, the looping variant is used and [6] is set to -14.
                if (Math.abs(((short[]) ((Object[]) entity[6])[3])[0] - ((short[]) entity[3])[0]) < 20) {
                    setAnimalAnimation(entity, 8, true);
                    ((byte[]) entity[2])[8] = 4;
                    ((short[]) entity[10])[6] = -14;
                } else {
                    setAnimalAnimation(entity, 8, false);
                    ((byte[]) entity[2])[8] = 0;
                }
                ((short[]) entity[10])[20] = -1;
                ((short[]) entity[10])[22] = 0;
                break;
            case 14:
                ((short[]) entity[10])[7] = ((short[]) entity[10])[6] = 0;
                setAnimalAnimation(entity, 9, false);
                break;
            case 15:
                setAnimalAnimation(entity, 6, true);
                ((short[]) entity[10])[6] = 80;
                if (((short[]) entity[3])[0] < ((short[]) ((Object[]) entity[6])[3])[0]) {
                    ((int[]) entity[0])[0] |= 1;
                } else {
                    ((int[]) entity[0])[0] &= 0xfffffffe;
                }
                break;
            case 16:
                setAnimalAnimation(entity, 10, true);
                ((short[]) entity[10])[6] = 0;
                ((int[]) entity[0])[2] = randomRange(27, 36);
                break;
            case 17:
                entity[6] = null;
                ((int[]) entity[0])[2] = 0;
                break;
            case 18:
                entity[6] = null;
                ((int[]) entity[0])[2] = randomRange(40, 80);
                ((short[]) entity[10])[19] = (short) (6 / (4 - ((short[]) entity[10])[10]) + 12);
                ((short[]) entity[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(8, 16));
                ((short[]) entity[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(8, 16));
                break;
        }
        ((int[]) entity[0])[1] = 0;
        ((byte[]) entity[2])[7] = (byte) state;
    }

    /**
     * Returns count - 1 when entity was advanced with applyHit, otherwise count unchanged. A
     * state-7 entity counts only when findMatchingSlot finds a slot.
     */
    private static int decrementIfDone(Object[] entity, int x, int y, int count, int radius) {
        if (((byte[]) entity[2])[7] == 7) {
            if (findMatchingSlot(entity, x, y, radius) >= 0) {
                ((short[]) entity[10])[13] = 0;
                GameCanvas.applyHit(entity);
                return count - 1;
            }
        } else if (isMoving(entity)) {
            GameCanvas.applyHit(entity);
            return count - 1;
        }
        return count;
    }

    /**
     * Any state other than 0 and 4 counts as moving.
     */
    private static boolean isMoving(Object[] entity) {
        return ((byte[]) entity[2])[7] != 0 && ((byte[]) entity[2])[7] != 4;
    }

    /**
     * Same animation finished and loop false: jump to its last frame. Same animation still
     * running: leave it alone. Any other case: switch animation. loop is stored in all three
     * cases.
     */
    private static void setLane(Object[] entity, int anim, boolean loop) {
        if (((short[]) entity[10])[9] == anim && isAnimationDone(entity) && !loop) {
            ((byte[]) entity[2])[3] = (byte) anim;
            ((byte[]) entity[2])[4] = (byte) ((((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xFF) - 1);
        } else if (!isAnimationDone(entity) && ((short[]) entity[10])[9] == anim) {
        } else {
            ((short[]) entity[10])[9] = (short) anim;
            setAnimation(entity, 0 + anim);
        }
        ((boolean[]) entity[1])[2] = loop;
    }

    /**
     * Returns the first list node of the given type with the same [4] and [1][1] set, lying within
     * 100 units horizontally. Returns null at once when entity's own [1][1] is false.
     */
    private static Object[] findNearby(Object[] entity, int type) {
        Object[] node = entityList;
        if (!((boolean[]) entity[1])[1]) {
            return null;
        }
        while (node != null) {
            if (((byte[]) node[2])[0] == type && ((short[]) node[10])[4] == ((short[]) entity[10])[4] && ((boolean[]) node[1])[1]) {
                if (Math.abs(((short[]) node[3])[0] - ((short[]) entity[3])[0]) < 100) {
                    return node;
                }
            }
            node = (Object[]) node[4];
        }
        return null;
    }

    // Per-tick behaviour of one entity; entity[6] holds its current target.
    private static void updateActor(Object[] entity) {
        boolean closeToTarget = false;
        boolean forcedTarget = false;
        boolean targetAhead = false;
        ((int[]) entity[0])[1] = ((int[]) entity[0])[1] + 1;
        // A type-2 target in state 17, 18 or 7 is released: its [16] marker is cleared and entity
        // goes back to state 2 through enterState.
        if (entity[6] != null && ((byte[]) ((Object[]) entity[6])[2])[0] == 2) {
            if (((byte[]) ((Object[]) entity[6])[2])[7] == 17 || ((byte[]) ((Object[]) entity[6])[2])[7] == 18 || ((byte[]) ((Object[]) entity[6])[2])[7] == 7) {
                ((short[]) ((Object[]) entity[6])[10])[16] = 0;
                entity[6] = null;
                enterState(entity, 2);
            }
        }
        if (((short[]) entity[10])[20] == 0 && canAct(entity)) {
            Object[] leader = dogEntity;
            if (leader != null) {
                if ((Object[]) leader[6] == entity) {
                    if (((byte[]) leader[2])[7] == 5 && ((byte[]) leader[2])[8] == 0) {
                        GameCanvas.setState(entity, 6);
                    }
                    if (((byte[]) leader[2])[7] == 3) {
                        tryEnterRetreat(entity);
                    }
                }
                // The leader reacts only within 64 units horizontally and 10 vertically.
                if (((boolean[]) leader[1])[1] && Math.abs(((short[]) leader[3])[0] - ((short[]) entity[3])[0]) < 64 && Math.abs(((short[]) leader[3])[1] - ((short[]) entity[3])[1]) < 10) {
                    if (((byte[]) leader[2])[7] == 1) {
                        GameCanvas.setState(entity, 6);
                    } else {
                        setState(leader, 3);
                        tryEnterRetreat(entity);
                    }
                }
            }
        }
        Object[] previousTarget = (Object[]) entity[6];
        // In mode 12 the shared targetEntity is used only while it canAct. Mode 8 always replaces
        // it with the first type-8 node whose [22] is -1, and that may be null if none exists.
        if ((huntMode == 12 || huntMode == 8) && targetEntity != null) {
            if (canAct(targetEntity) || huntMode == 8) {
                forcedTarget = true;
                entity[6] = targetEntity;
                if (huntMode == 8) {
                    Object[] node = entityList;
                    while (node != null && (((byte[]) node[2])[0] != 8 || ((short[]) node[10])[22] != -1)) {
                        node = (Object[]) node[4];
                    }
                    entity[6] = node;
                }
            }
        } else if (entity[6] == null) {
            entity[6] = findNearestOnLayer(entity);
        }
        if (entity[6] != null) {
            // When the target changes, face it (bit 0 set when the target is to the left). Clear
            // [16] on the old target and set it on the new one. Only entities whose entity[10] has
            // more than 9 entries carry this marker.
            if (previousTarget != (Object[]) entity[6]) {
                if (((short[]) ((Object[]) entity[6])[3])[0] < ((short[]) entity[3])[0]) {
                    ((int[]) entity[0])[0] |= 1;
                } else {
                    ((int[]) entity[0])[0] &= 0xfffffffe;
                }
                if (previousTarget != null) {
                    if (((short[]) previousTarget[10]).length > 9) {
                        ((short[]) previousTarget[10])[16] = 0;
                    }
                }
                if (((short[]) ((Object[]) entity[6])[10]).length > 9) {
                    ((short[]) ((Object[]) entity[6])[10])[16] = 1;
                }
            }
            // closeToTarget means within 15 units horizontally. targetAhead means the target's [4]
            // is greater and it is within 128.
            closeToTarget = Math.abs(((short[]) ((Object[]) entity[6])[3])[0] - ((short[]) entity[3])[0]) < 15;
            targetAhead = ((short[]) ((Object[]) entity[6])[10])[4] > ((short[]) entity[10])[4] && Math.abs(((short[]) entity[3])[0] - ((short[]) ((Object[]) entity[6])[3])[0]) < 128;
        }
        switch (((byte[]) entity[2])[7]) {
            case 0: {
                if (!((boolean[]) entity[1])[1]) {
                    ((int[]) entity[0])[0] &= 0xfffffffb;
                    setState(entity, 2);
                    break;
                }
                break;
            }
            case 1: {
                ((short[]) entity[10])[6] = 0;
                setLane(entity, 5, true);
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    if (entity[6] != null) {
                        if (((short[]) ((Object[]) entity[6])[10]).length > 9) {
                            ((short[]) ((Object[]) entity[6])[10])[16] = 0;
                        }
                        entity[6] = null;
                    }
                    // In mode 8 the entity stays in state 1 once its target is dropped.
                    if (huntMode == 8) break;
                    toggleFlagBit(entity);
                    setState(entity, 2);
                    break;
                }
                if (retreatSignal && ((boolean[]) entity[1])[1]) {
                    if (forcedTarget) break;
                    setState(entity, 6);
                    break;
                }
                break;
            }
            case 2: {
                GameCanvas.setLane(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (huntMode == 12 && targetEntity != null) {
                    // In mode 12 only a target with the same [4] and within 1000 units triggers
                    // state 8; otherwise this tick does nothing more.
                    if (((short[]) targetEntity[10])[4] != ((short[]) entity[10])[4] || !(Math.abs(((short[]) targetEntity[3])[0] - ((short[]) entity[3])[0]) < 1000)) break;
                    GameCanvas.setState(entity, 8);
                    break;
                }
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || closeToTarget || targetAhead) {
                    if (!forcedTarget && !closeToTarget) {
                        if (((boolean[]) entity[1])[1]) {
                            if (randomBelow(100) < 20 || isSpawnAllowed(entity)) {
                                GameCanvas.setState(entity, 6);
                                break;
                            }
                        }
                    }
                    if (closeToTarget) {
                        GameCanvas.setState(entity, 1);
                        break;
                    }
                }
                Object[] nearby;
                // There is a 20% chance per tick to pick a nearby type-2 entity as the new target.
                if (randomBelow(100) < 20 && (nearby = findNearby(entity, 2)) != null) {
                    entity[6] = nearby;
                    GameCanvas.setState(entity, 8);
                    break;
                }
                if (!isSpawnAllowed(entity)) break;
                GameCanvas.setState(entity, 6);
                break;
            }
            case 3: {
                GameCanvas.setLane(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                ((short[]) entity[10])[6] = 58;
                GameCanvas.setLane(entity, 4, true);
                if (!((boolean[]) entity[1])[1]) {
                    if (huntMode != 8) {
                        GameCanvas.setState(entity, 4);
                        ((int[]) entity[0])[0] |= 4;
                    } else {
                        ((boolean[]) entity[1])[0] = false;
                    }
                }
                if (!retreatSignal || forcedTarget) break;
                tryEnterRetreat(entity);
                break;
            }
            case 4: {
                // Waits for the animation, then counts one finish for this type exactly once,
                // because [20] is cleared.
                if (((short[]) entity[10])[20] == 1 && (Renderer) entity[9] == Renderer.sprites[23]) {
                    if (!isAnimationDone(entity)) break;
                    ((short[]) entity[10])[20] = 0;
                    int typeIndex = typeToIndex(((byte[]) entity[2])[0]);
                    typeFinishCounts[typeIndex] = typeFinishCounts[typeIndex] + 1;
                }
                GameCanvas.setLane(entity, ((short[]) entity[10])[9], false);
                // The entity is removed only once its timer has run out and [16] is 0, so nothing
                // still marks it as a target. gameMode goes back to savedHuntMode unconditionally,
                // even when that is still -1.
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] && ((short[]) entity[10])[16] == 0) {
                    if ((huntingAid & 4) == 0) {
                        selectEntity(entity);
                    }
                    huntMode = savedHuntMode;
                    dirtyFlags |= 1;
                    --pendingCount;
                    removeNode(entity);
                    if (entity[6] != null) {
                        ((short[]) ((Object[]) entity[6])[10])[16] = 0;
                        entity[6] = null;
                    }
                    // previousTarget may differ from entity[6], which was set this tick, so it is
                    // released as well.
                    if (previousTarget == null) break;
                    ((short[]) previousTarget[10])[16] = 0;
                    break;
                }
                break;
            }
            case 5: {
                GameCanvas.setLane(entity, 2, true);
                if (!GameCanvas.isAnimationDone(entity)) break;
                ((short[]) entity[10])[6] = 0;
                ((short[]) entity[10])[7] = 0;
                if (((short[]) entity[10])[10] == 0) {
                    ((short[]) entity[10])[10] = 1;
                    GameCanvas.setAnimState(entity, 1);
                }
                GameCanvas.setState(entity, 7);
                break;
            }
            case 6: {
                ((short[]) entity[10])[6] = 0;
                GameCanvas.setLane(entity, 6, false);
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    if (!forcedTarget && tryEnterRetreat(entity)) break;
                    GameCanvas.setState(entity, 2);
                }
                if (!retreatSignal || forcedTarget) break;
                tryEnterRetreat(entity);
                break;
            }
            case 7: {
                // With reserves left, go to row 1 once row 0's animation ends. Without reserves,
                // play sound 3 once the animation is done and effectTimer is below zero.
                if (lives > 0) {
                    if (!isAnimationDone(entity) || ((byte[]) entity[2])[3] != 0) break;
                    GameCanvas.setAnimation(entity, 1);
                    break;
                }
                setPauseTimer(45);
                if (!isAnimationDone(entity) || effectTimer >= 0) break;
                playSound(3);
                break;
            }
            case 8: {
                if (closeToTarget) {
                    GameCanvas.setState(entity, 9);
                    break;
                }
                break;
            }
            case 9: {
                if (!isAnimationDone(entity)) break;
                // A hit resets a type-2 target's [13] and puts it into state 8. Any other target
                // loses 20 from [13]; starting from the 150 set by enterState(0), the eighth hit
                // takes it below zero (150 - 160 = -10).
                if (GameCanvas.rectsOverlap((short[]) ((Object[]) entity[6])[7], (short[]) entity[7])) {
                    if (!GameCanvas.canAct((Object[]) entity[6])) {
                        GameCanvas.setState(entity, 1);
                        break;
                    }
                    if (((byte[]) ((Object[]) entity[6])[2])[0] == 2) {
                        ((short[]) ((Object[]) entity[6])[10])[13] = 0;
                        GameCanvas.setState((Object[]) entity[6], 8);
                        break;
                    }
                    short[] targetValues = (short[]) ((Object[]) entity[6])[10];
                    targetValues[13] = (short) (targetValues[13] - 20);
                    break;
                }
                if (GameCanvas.canAct((Object[]) entity[6])) {
                    GameCanvas.setState(entity, 8);
                    break;
                }
                GameCanvas.setState(entity, 2);
                break;
            }
            case 12: {
                if (((int[]) entity[0])[1] < ((int[]) entity[0])[2]) break;
                GameCanvas.setState(entity, 5);
                break;
            }
        }
    }

    /**
     * Like handleState, this resets the tick counter first and stores the state last.
     */
    private static void enterState(Object[] entity, int state) {
        ((int[]) entity[0])[1] = 0;
        switch (state) {
            case 0: {
                ((short[]) entity[10])[17] = 0;
                ((short[]) entity[10])[20] = 0;
                ((short[]) entity[10])[1] = ((short[]) entity[10])[3];
                ((short[]) entity[10])[0] = ((short[]) entity[10])[2];
                ((short[]) entity[10])[10] = ((short[]) entity[10])[11];
                ((short[]) entity[10])[13] = 150;
                ((short[]) entity[10])[4] = ((short[]) entity[10])[5];
                break;
            }
            case 1: {
                ((int[]) entity[0])[2] = randomRange(27, 45);
                break;
            }
            case 2: {
                GameCanvas.setLane(entity, 0, true);
                ((short[]) entity[10])[6] = 22;
                ((short[]) entity[10])[7] = 0;
                ((int[]) entity[0])[2] = randomRange(36, 63);
                break;
            }
            case 4: {
                ((short[]) entity[10])[6] = 0;
                ((short[]) entity[10])[7] = 0;
                if (((byte[]) entity[2])[7] == 7) {
                    setAnimation(entity, 2);
                    break;
                }
                GameCanvas.setLane(entity, ((byte[]) entity[2])[7] == 5 ? 3 : 1, false);
                ((int[]) entity[0])[2] = 135;
                break;
            }
            case 5: {
                GameCanvas.setLane(entity, 2, true);
                ((byte[]) entity[2])[6] = (byte) sumPartValues(entity, (Renderer) entity[9], ((byte[]) entity[2])[3]);
                int offset = 0;
                // Same vertical step formula as handleState state 9, with an offset of 0.
                int targetY = wrapDeltaY(coords[1] << 4) + offset;
                ((short[]) entity[10])[7] = (short) ((targetY - ((short[]) entity[3])[1] << 4) / ((byte[]) entity[2])[6]);
                if (((short[]) entity[10])[4] == 1) {
                    ((short[]) entity[10])[20] = 1;
                }
                break;
            }
            case 6: {
                ((int[]) entity[0])[2] = 18;
                break;
            }
            case 7: {
                // Renderer.instances[23] is what state 4 checks before counting a finish in
                // typeFinishCounts.
                entity[9] = Renderer.sprites[23];
                comboCounter = 0;
                GameCanvas.setAnimation(entity, 0);
                ((short[]) entity[10])[6] = 0;
                ((short[]) entity[10])[7] = 0;
                ((int[]) entity[0])[0] = ((int[]) entity[0])[0] & 0xfffffffe;
                GameCanvas.setAnimState(entity, 2);
                ((short[]) entity[10])[1] = 2416;
                ((short[]) entity[3])[1] = (short) wrapDeltaY(((short[]) entity[10])[1]);
                trackedEntity = entity;
                playSound(-2);
                break;
            }
            case 8: {
                ((Object[]) entity[6])[6] = entity;
                ((short[]) entity[10])[6] = 58;
                if (((short[]) ((Object[]) entity[6])[3])[0] < ((short[]) entity[3])[0]) {
                    ((int[]) entity[0])[0] |= 1;
                } else {
                    ((int[]) entity[0])[0] &= 0xfffffffe;
                }
                GameCanvas.setLane(entity, 4, true);
                ((int[]) entity[0])[2] = randomRange(18, 45);
                if (((byte[]) ((Object[]) entity[6])[2])[0] == 2) {
                    GameCanvas.setState((Object[]) entity[6], 15);
                    break;
                }
                // The target's reaction depends on its type: type 2 goes to state 15, type 7 to
                // state 6, and any other type is left unchanged.
                if (((byte[]) ((Object[]) entity[6])[2])[0] != 7) break;
                GameCanvas.setState((Object[]) entity[6], 6);
                break;
            }
            case 9: {
                ((short[]) entity[10])[6] = 0;
                GameCanvas.setLane(entity, 7, true);
                break;
            }
            case 10: {
                entity[6] = playerEntity;
                ((int[]) entity[0])[2] = 0;
                break;
            }
            case 11: {
                ((int[]) entity[0])[2] = randomRange(40, 80);
                ((short[]) entity[10])[19] = (short) 2;
                break;
            }
            case 12: {
                GameCanvas.setLane(entity, 6, true);
                ((short[]) entity[10])[7] = ((short[]) entity[10])[6] = 0;
                break;
            }
        }
        ((byte[]) entity[2])[7] = (byte) state;
    }

    /**
     * Only starts outside modes 11 and 8 and when [1][1] is set. savedHuntMode is saved so that
     * removal in state 4 restores it. The 9-tick timer is set after setState, so it overrides
     * whatever setState chose.
     */
    private static boolean tryEnterRetreat(Object[] entity) {
        if (huntMode != 11 && ((boolean[]) entity[1])[1] && huntMode != 8) {
            savedHuntMode = huntMode;
            huntMode = 11;
            trackedEntity = entity;
            ((short[]) entity[10])[20] = 1;
            GameCanvas.setState(entity, 12);
            ((int[]) entity[0])[1] = 0;
            ((int[]) entity[0])[2] = 9;
            dirtyFlags |= 1;
            return true;
        }
        return false;
    }

    /**
     * Puts every type-3 entity that is in state 1 back into state 0.
     */
    private static void resetIdleSpawners() {
        Object[] node = entityList;
        while (node != null) {
            if (((byte[]) node[2])[0] == 3 && ((byte[]) node[2])[7] == 1) {
                setState(node, 0);
            }
            node = (Object[]) node[4];
        }
    }

    /**
     * Only a state-0 entity that hits something at (x, y) advances, and the count drops by
     * one. radius is passed twice.
     */
    private static int advanceIfReady(Object[] entity, int x, int y, int count, int radius) {
        if (((byte[]) entity[2])[7] == 0 && hitsEntity(entity, x, y, radius, radius)) {
            setState(entity, 2);
            applyHit(entity);
            return count - 1;
        }
        return count;
    }

	private static boolean isNotEngaged(Object[] entity)
	{
		return (((byte[]) entity[2])[7] != 3) && (((byte[]) entity[2])[7] != 2);
	}

	private static void updateBehavior(Object[] entity)
	{
		((int[]) entity[0])[1] += 1;
		if ((((boolean[]) entity[1])[1]) && (loudShotFired) && (((byte[]) entity[2])[7] != 0)) {
			resetIdleSpawners();
		}
		if (((byte[]) entity[2])[7] == 3) {
			if (((int[]) entity[0])[1] > ((int[]) entity[0])[2])
			{
				((int[]) entity[0])[0] &= -5;
				setState(entity, 1);
				((short[]) entity[10])[6] = 6;
				if (randomBelow(100) < 30) {
					toggleFlagBit(entity);
				}
			}
		}
		else if (((byte[]) entity[2])[7] == 1) {
			setAnimation(entity, 0);
			if (((int[]) entity[0])[1] > ((int[]) entity[0])[2]) {
				if ((randomBelow(100) < 30) || (((short[]) entity[10])[0] < 4928) || (((short[]) entity[10])[0] > 6688)) {
					toggleFlagBit(entity);
				}
				((int[]) entity[0])[2] = 40;
				((int[]) entity[0])[1] = 0;
			}
		}
		else if (((byte[]) entity[2])[7] == 0) {
			setAnimation(entity, 1);
			((short[]) entity[10])[6] = 0;
			if ((((short[]) entity[3])[0] < 10) || (((short[]) entity[3])[0] > 118)) {
				((int[]) entity[0])[2] = ((int[]) entity[0])[1];
			}
			if (!collidesWithRect(entity, 128, 160)) {
				setState(entity, 3);
			}
		}
		else if (((byte[]) entity[2])[7] == 2) {
			((short[]) entity[10])[7] = 128;
			((short[]) entity[10])[6] = 0;
			setAnimation(entity, 2);
			if (((short[]) entity[3])[1] > 85)
				setState(entity, 3);
		}
	}

	private static boolean isActiveState(Object[] entity)
	{
		return (((byte[]) entity[2])[7] == 1) || (((byte[]) entity[2])[7] == 2) || (((byte[]) entity[2])[7] == 3);
	}

	/**
	 * Returns value reduced by one when the entity was hit and set to state 4, otherwise
	 * unchanged.
	 */
	private static int tryAttack(Object[] entity, int x, int y, int value, int radius)
	{
		if ((canAct(entity)) && (hitsEntity(entity, x, y, radius, radius))) {
			setState(entity, 4);
			applyHit(entity);
			return value - 1;
		}
		return value;
	}

	private static void updateMovement(Object[] entity)
	{
		((int[]) entity[0])[1] += 1;
		if (((byte[]) entity[2])[7] == 0)
		{
			// The first entity to get here with spawnPhase at or below zero restarts the 27 tick
			// wait for every type 5 entity without bit 0x400, then sets spawnPhase to 5 and
			// returns.
			if ((spawnPhase <= 0) && ((((int[]) entity[0])[0] & 0x400) == 0)) {
				((int[]) entity[0])[1] = 0;
				((int[]) entity[0])[2] = 27;
				if ((((int[]) entity[0])[0] & 0x400) == 0) {
					// restart the timers of all other type 5 entities as well
					for (Object[] node = entityList; node != null; node = (Object[])node[4]) {
						if ((((byte[]) node[2])[0] == 5) && ((((int[]) node[0])[0] & 0x400) == 0)) {
							((int[]) node[0])[1] = 0;
							((int[]) node[0])[2] = 27;
						}
					}
				}
				spawnPhase = 5;
				return;
			}if (((spawnPhase == 5) || ((((int[]) entity[0])[0] & 0x400) != 0)) && (((int[]) entity[0])[1] > ((int[]) entity[0])[2])) {
				((short[]) entity[10])[0] = ((short)(((short[]) entity[10])[2] + (scrollX << 4)));
				((short[]) entity[10])[1] = ((short[]) entity[10])[3];
				((int[]) entity[0])[0] &= -13;
				setState(entity, (((int[]) entity[0])[0] & 0x400) != 0 ? 1 : 2);
			}
		}
		else if (((byte[]) entity[2])[7] == 1)
		{
			((short[]) entity[10])[6] = 80;
			setAnimation(entity, 0);
			// Only under huntMode 18; which edge, x above 192 or below -64, removes the entity
			// depends on isFlagSet.
			if ((huntMode == 18) && (((((short[]) entity[3])[0] > 192) && (!isFlagSet(entity))) || ((((short[]) entity[3])[0] < -64) && (isFlagSet(entity)))))
				removeNode(entity);
		}
		else if (((byte[]) entity[2])[7] == 2)
		{
			((short[]) entity[10])[6] = 48;
			setAnimation(entity, 0);

			if (loudShotFired)
				setState(entity, 3);
		}
		else {
			if (((byte[]) entity[2])[7] == 3)
			{

				((short[]) entity[10])[6] = 112;
				((short[]) entity[10])[1] = ((short)(((short[]) entity[10])[1] - (randomBelow(5) << 4)));
				((short[]) entity[10])[1] = ((short)(((short[]) entity[10])[1] + (randomBelow(2) << 4)));

				if (!((boolean[]) entity[1])[1]) {
					setState(entity, 0);
				}
				setAnimation(entity, 0);
			}
			else if (((byte[]) entity[2])[7] == 4)
			{
				if (((short[]) entity[3])[1] < 85) {
					((short[]) entity[10])[7] = 112;
					setAnimation(entity, 1);
				}
				else if (isAttackable(entity))
				{
					setState(entity, 0);
				}
				else {
					removeNode(entity);
				}
			}
		}
	}

	private static void drawEntity(Object[] entity, Graphics graphics)
	{
		if ((((boolean[]) entity[1])[0]) && ((((int[]) entity[0])[0] & 4) == 0)) {
			if ((((byte[]) entity[2])[0] != 0) && (!((boolean[]) entity[1])[1])) {
				return;
			}

			switch (((byte[]) entity[2])[0])
			{
				case 2:
					((byte[]) entity[2])[1] = 0;
					// currentSprite names this entity only while drawSprite runs and is cleared
					// right after.
					currentSprite = entity;

					drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1]);

					currentSprite = null;

					if ((isAnimationDone(entity)) || (((byte[]) entity[2])[7] == 11)) {
						int effectFrame = -1;

						if (((byte[]) entity[2])[7] == 2)
							effectFrame = ((short[]) entity[10])[10];
						if (((byte[]) entity[2])[7] == 11) {
							effectFrame = ((short[]) entity[10])[10] + 1;
						}

						if (effectFrame != -1) {
							int frame = ((Renderer) entity[9]).getFrame(((byte[]) entity[2])[3], ((byte[]) entity[2])[4]);
							short[] bounds = new short[4];

							((Renderer) entity[9]).getModuleBounds(bounds, frame, 0, ((short[]) entity[3])[0], ((short[]) entity[3])[1], ((int[]) entity[0])[0]);

							Renderer.sprites[12].drawFrame(effectFrame, 0 + bounds[0], 16 + bounds[1], 0);
							markDirtyTiles(((short[]) entity[10])[4], bounds);
						}
					}

					markDirtyTiles(((short[]) entity[10])[4], (short[]) entity[7]);

					// draw the hit boxes
					if (hasCatch) {
						byte[][] hitBoxes = (byte[][]) entity[8];
						graphics.setColor(-65536);
						for (int k = 0; k < ((byte[]) entity[2])[1]; k++) {
							if (hitBoxes[k][4] == 0) {
								// Masking with 0xFF reads the bytes as 0 to 255, so bounds above
								// 127 do not turn negative.
								int right = hitBoxes[k][2] & 0xFF;
								int bottom = hitBoxes[k][3] & 0xFF;
								int left = hitBoxes[k][0] & 0xFF;
								int top = hitBoxes[k][1] & 0xFF;
								int boxWidth = right - left;
								int boxHeight = bottom - top;

								int centerX = left + (boxWidth >> 1);
								int centerY = top + (boxHeight >> 1);

								// On odd ticks the full box is drawn, on even ticks half size
								// about the same centre: a 10 by 6 box alternates with 5 by 3.
								int drawWidth = (((int[]) entity[0])[1] & 0x1) != 0 ? boxWidth : boxWidth >> 1;
								int drawHeight = (((int[]) entity[0])[1] & 0x1) != 0 ? boxHeight : boxHeight >> 1;
								// The 16 pixel vertical offset matches the one drawSprite adds.
								graphics.fillArc(0 + centerX - (drawWidth >> 1), 16 + centerY - (drawHeight >> 1), drawWidth, drawHeight, 0, 360);
							}
						}
					}
					break;
				case 4:
					graphics.setColor(-11775922);
					// With [10][10] = 320 the three ellipses are 20 by 10, 13 by 6 and 8 by 4.
					int outerWidth = ((short[]) entity[10])[10] >> 4;
					int outerHeight = ((short[]) entity[10])[10] >> 1 >> 4;
					graphics.fillArc(((short[]) entity[3])[0] - outerWidth / 2, ((short[]) entity[3])[1] - outerHeight / 2 + 16, outerWidth, outerHeight, 0, 360);
					int middleWidth = outerWidth * 2 / 3;
					int middleHeight = outerHeight * 2 / 3;
					graphics.setColor(-275189);
					graphics.fillArc(((short[]) entity[3])[0] - middleWidth / 2, ((short[]) entity[3])[1] - middleHeight / 2 - 1 + 16, middleWidth, middleHeight, 0, 360);
					int innerWidth = middleWidth * 2 / 3;
					int innerHeight = middleHeight * 2 / 3;
					graphics.setColor(-7500400);
					graphics.fillArc(((short[]) entity[3])[0] - innerWidth / 2, ((short[]) entity[3])[1] - innerHeight / 2 - 1 + 16, innerWidth, innerHeight, 0, 360);
					break;
				// Falls through, so type 5 is also drawn by the default branch.
				case 5:
					markDirtyTiles(0, computeBounds(entity));
					// falls through
				default:
					drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1]);
					break;
				case 6:
					((byte[]) entity[2])[1] = 0;
					currentSprite = entity;

					drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1]);

					currentSprite = null;

					if (((byte[]) entity[2])[7] == 7) {
						// The tick counter wraps at 40 unless hasBoss is set.
						if ((((int[]) entity[0])[1] >= 40) && 
								(!hasBoss)) {
							((int[]) entity[0])[1] = 0;
						}

						int bulletSize = 0;
						if (((int[]) entity[0])[1] < 13) {
							// The bullet is drawn while the counter is below 22; for example
							// counter 0 gives 72, counter 12 gives 0, counter 22 and above gives
							// -1, which suppresses it.
							bulletSize = (8 - ((int[]) entity[0])[1] * 2 / 3 + 1) * (8 - ((int[]) entity[0])[1] * 2 / 3);
							if (bulletSize < 0)
								bulletSize = 0;
						}
						else if (((int[]) entity[0])[1] < 22) {
							bulletSize = 0;
						}
						else {
							bulletSize = -1;
						}

						// last active hit box
						byte[][] hitBoxes = (byte[][]) entity[8];
						int lastBox = -1;
						for (int boxIndex = 0; boxIndex < ((byte[]) entity[2])[1]; boxIndex++) {
							if (hitBoxes[boxIndex][4] == 0) {
								lastBox = boxIndex;
							}
						}
						if (lastBox >= 0) {
							// Centre of the last active hit box, taken as the midpoint of its
							// corners.
							int centerX = ((hitBoxes[lastBox][0] & 0xFF) + (hitBoxes[lastBox][2] & 0xFF)) / 2;
							int centerY = ((hitBoxes[lastBox][1] & 0xFF) + (hitBoxes[lastBox][3] & 0xFF)) / 2;
							if (bulletSize >= 0) {
								setAnimation(bulletEntity, 4);
								setPosition(bulletEntity, centerX, centerY);

								// The bullet goes through drawEntity as well, so its own type
								// picks the branch.
								drawEntity(bulletEntity, graphics);
							}
						}
					}
					// Setting the animation to -1 first makes the setAnimation call below always
					// differ, so animation 1 restarts from its first frame even if it was already
					// selected.
					if ((isAnimationDone(entity)) && (((byte[]) entity[2])[7] == 7)) {
						((byte[]) entity[2])[3] = ((byte)-1);
						setAnimation(entity, 1);
						playerHealth -= 20;
						playSound(-1);
						// Fuel is clamped to zero and the method returns right after queueing the
						// transition, so nothing else of this entity is drawn this call.
						if (playerHealth < 0) {
							huntMode = savedHuntMode;
							playerHealth = 0;
							queueEvent(false, 156, 9);
							return;
						}
					}
					break;
				case 7:
					markDirtyTiles(1, computeBounds(entity));

					if (((byte[]) entity[2])[7] != 0)
					{
						// Integer division makes this hold for levelIndex -5 to 5; within the
						// [10][0] range 4224 to 7392 the sprite is drawn 8 pixels lower.
						if ((levelIndex / 6 == 0) && (layoutIndex == 2) && (((short[]) entity[10])[0] >= 4224) && (((short[]) entity[10])[0] <= 7392)) {
							drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1] + 8);
						} else {
							drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1]);
						}
					}
					break;
				case 9:
					if ((((short[]) entity[10])[9] == 2) || (((short[]) entity[10])[9] == 3))
					{
						// The clip is saved here and restored after drawing, so narrowing it does
						// not affect later entities.
						int clipX = graphics.getClipX();
						int clipY = graphics.getClipY();
						int clipWidth = graphics.getClipWidth();
						int clipHeight = graphics.getClipHeight();

						// hide the part below the entity's own line
						graphics.clipRect(0, 16, 128, ((short[]) entity[3])[1] - 16);
						drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1]);
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					} else {
						drawSprite(entity, graphics, ((short[]) entity[3])[0], ((short[]) entity[3])[1]);
					}
					break;
			}
		}
	}

	private static void drawOverlay(Object[] entity, Graphics graphics)
	{
		if (!((boolean[]) entity[1])[0]) {
			return;
		}
		if (((byte[]) entity[2])[0] == 2) {
			if (entity[11] != null) {
				// trail of the last 30 positions, kept as a ring buffer
				int trailIndex = ((byte[]) entity[2])[9];
				for (int j = 0; j < 30; j++) {
					// Entries with a negative x are skipped.
					if ((((short[]) entity[11])[trailIndex] >= 0) && (scaledDistance(((short[]) entity[11])[trailIndex] << 4, ((short[]) entity[12])[trailIndex] << 4, ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L))
					{
						if (((short[]) entity[10])[13] < ((short[]) entity[10])[14]) {
							graphics.setColor(blendColor(-10339274, -56320, j, 30));
						}
						else {
							graphics.setColor(blendColor(-10061240, -6488320, j, 30));
						}

						graphics.fillRect(((short[]) entity[11])[trailIndex], ((short[]) entity[12])[trailIndex], 1, 1);
						graphics.setColor(0);
						graphics.drawRect(((short[]) entity[11])[trailIndex] - 1, ((short[]) entity[12])[trailIndex] - 1, 2, 2);
					}
					trailIndex = (trailIndex + 1) % 30;
				}
			}
			int nearPlayer = 0;
			if (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L) {
				nearPlayer = 1;

				mapAvailable = true;
			}

			if ((nearPlayer != 0) || (forceShow)) {
				graphics.setColor(65280);
				graphics.fillRect(((short[]) entity[3])[0] >> 4, ((short[]) entity[3])[1] >> 4, 3 + ((short[]) entity[10])[10], 3 + ((short[]) entity[10])[10]);

				mapAvailable = true;
			} else {
				return;
			}
		} else if (((byte[]) entity[2])[0] == 6) {
			if (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L)
			{
				mapAvailable = true;
			}
			if ((forceShow) || (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L))
			{
				graphics.setColor(16711680);
				graphics.fillRect(((short[]) entity[3])[0] >> 4, ((short[]) entity[3])[1] >> 4, 3 + ((short[]) entity[10])[10], 3 + ((short[]) entity[10])[10]);
			} else {
				return;
			}
		}
		else if (((byte[]) entity[2])[0] == 8) {
			if (huntMode == 8) {
				if (scaledDistance(((short[]) entity[3])[0], ((short[]) entity[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L)
				{
					mapAvailable = true;
				}
				textRenderer.setPalette(3);
				if ((((int[]) entity[0])[0] & 0x400) == 0) {
					// Shows "?" without bit 0x400, "!" with 0x400 and 0x40, and "X" with only
					// 0x400.
					textRenderer.drawString("?", ((short[]) entity[3])[0] >> 4, ((short[]) entity[3])[1] >> 4, Graphics.VCENTER | Graphics.HCENTER);
				}
				else if ((((int[]) entity[0])[0] & 0x40) != 0) {
					textRenderer.drawString("!", ((short[]) entity[3])[0] >> 4, ((short[]) entity[3])[1] >> 4, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					textRenderer.drawString("X", ((short[]) entity[3])[0] >> 4, ((short[]) entity[3])[1] >> 4, Graphics.VCENTER | Graphics.HCENTER);
				}
			} else if (huntMode == 12) {
				Renderer.sprites[12].drawAnimFrame(1, ((int[]) entity[0])[1] & 0x1, ((short[]) entity[3])[0] >> 4, ((short[]) entity[3])[1] >> 4, 0);
			}
		}
	}

	private static void setPosition(Object[] entity, int x, int y)
	{
		((short[]) entity[3])[0] = ((short)x);
		((short[]) entity[3])[1] = ((short)y);
	}

	/**
	 * Resets frame, tick and the loop flag only when the animation actually changes, so calling
	 * this every tick with the same value lets the current animation keep running.
	 */
	private static void setAnimation(Object[] entity, int animation)
	{
		if (animation != ((byte[]) entity[2])[3]) {
			((byte[]) entity[2])[3] = ((byte)animation);
			((byte[]) entity[2])[4] = 0;
			((byte[]) entity[2])[5] = 0;
			((boolean[]) entity[1])[2] = true;
		}
	}

	/**
	 * The frame is held for animFrameTime ticks; with a time of 3 it advances on every third call,
	 * with 0 or 1 on every call.
	 */
	private static void advanceFrame(Object[] entity)
	{
		if (entity[9] == null) {
			return;
		}
		// A negative tick marks a static frame, the same case in which drawSprite uses
		// drawFrame.
		if ((((byte[]) entity[2])[5] < 0) || (((byte[]) entity[2])[3] == -1)) {
			return;
		}
		if ((((int[]) entity[0])[0] & 0x8) != 0) {
			return;
		}
		int frameDuration = ((Renderer) entity[9]).animFrameTime[(((Renderer) entity[9]).animFrameStart[((byte[]) entity[2])[3]] + ((byte[]) entity[2])[4])] & 0xFF;
		((byte[]) entity[2])[5] = ((byte)(((byte[]) entity[2])[5] + 1));
		if (frameDuration > ((byte[]) entity[2])[5]) {
			return;
		}
		((byte[]) entity[2])[5] = 0;
		// On the last frame the animation wraps to frame 0 only while [1][2] is set; otherwise it
		// stays on the last frame.
		if (((byte[]) entity[2])[4] >= (((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xFF) - 1) {
			if (((boolean[]) entity[1])[2]) {
				((byte[]) entity[2])[4] = 0;
			}
		}
		else ((byte[]) entity[2])[4] = ((byte)(((byte[]) entity[2])[4] + 1));
		// Type 2 recomputes its bounds on every frame change.
		if (((byte[]) entity[2])[0] == 2) {
			computeBounds(entity);
		}
	}

	/**
	 * True when no animation is selected, or on the last frame during its final tick, or on a last
	 * frame whose time is 0.
	 */
	private static boolean isAnimationDone(Object[] entity)
	{
		if (((byte[]) entity[2])[3] == -1) {
			return true;
		}
		if (((byte[]) entity[2])[4] != (((Renderer) entity[9]).animFrameCount[((byte[]) entity[2])[3]] & 0xFF) - 1) {
			return false;
		}
		int frameDuration;
		if (((frameDuration = ((Renderer) entity[9]).animFrameTime[(((Renderer) entity[9]).animFrameStart[((byte[]) entity[2])[3]] + ((byte[]) entity[2])[4])] & 0xFF) != 0) && (((byte[]) entity[2])[5] != frameDuration - 1)) {
			return false;
		}
		return true;
	}

	/**
	 * Drawing is redirected to the given Graphics; the renderer's selected frame is saved and
	 * restored so the per-entity override in [2][2] does not carry over to other entities.
	 */
	private static void drawSprite(Object[] entity, Graphics graphics, int x, int y)
	{
		Renderer.setGraphics(graphics);

		if (entity[9] == null) {
			return;
		}
		x += 0;

		// Sprites are drawn 16 pixels below the entity position.
		y += 16;

		int savedPalette = ((Renderer) entity[9]).palette;

		if (((byte[]) entity[2])[2] >= 0) {
			((Renderer) entity[9]).setPalette(((byte[]) entity[2])[2]);
		}

		Renderer.altColors = ((((byte[]) entity[2])[0] == 2) && (((short[]) entity[10])[24] == 1));

		if (((byte[]) entity[2])[5] >= 0)
			((Renderer) entity[9]).drawAnimFrame(((byte[]) entity[2])[3], ((byte[]) entity[2])[4], x, y, ((int[]) entity[0])[0]);
		else if (((byte[]) entity[2])[4] >= 0) {
			((Renderer) entity[9]).drawFrame(((byte[]) entity[2])[4], x, y, ((int[]) entity[0])[0]);
		}

		Renderer.altColors = false;

		((Renderer) entity[9]).setPalette(savedPalette);

		Renderer.setGraphics(screenGraphics);
	}

    /**
     * Fills slot 7 with the entity's bounding box and slot 3 [2..3] with its centre; without a
     * Renderer every field becomes -1.
     */
    private static short[] computeBounds(Object[] entity) {
        if ((Renderer)entity[9] != null) {
            if (((byte[])entity[2])[5] >= 0) {
                // Start outside any box so the first point expand records replaces each limit.
                Renderer.minX = 102400;
                Renderer.minY = 102400;
                Renderer.maxX = -102400;
                Renderer.maxY = -102400;
                // Renderer records bounds only while recording is 1, so it is reset straight after
                // the one expand call.
                Renderer.recording = 1;
                ((Renderer)entity[9]).expand(((byte[])entity[2])[3], ((byte[])entity[2])[4], ((short[])entity[3])[0], ((short[])entity[3])[1], ((int[])entity[0])[0]);
                Renderer.recording = 0;
                ((short[])entity[7])[0] = (short)Renderer.minX;
                ((short[])entity[7])[1] = (short)Renderer.minY;
                ((short[])entity[7])[2] = (short)Renderer.maxX;
                ((short[])entity[7])[3] = (short)Renderer.maxY;
            } else if (((byte[])entity[2])[4] >= 0) {
                ((Renderer)entity[9]).getFrameBounds((short[])entity[7], ((byte[])entity[2])[4], ((short[])entity[3])[0], ((short[])entity[3])[1], ((int[])entity[0])[0]);
            }
            // centre of the bounding box
            ((short[])entity[3])[2] = (short)(((short[])entity[7])[0] + ((short[])entity[7])[2] >> 1);
            ((short[])entity[3])[3] = (short)(((short[])entity[7])[1] + ((short[])entity[7])[3] >> 1);
        } else {
            ((short[])entity[3])[2] = -1;
            ((short[])entity[3])[3] = -1;
            ((short[])entity[7])[0] = -1;
            ((short[])entity[7])[1] = -1;
            ((short[])entity[7])[2] = -1;
            ((short[])entity[7])[3] = -1;
        }
        // Returns the array held in slot 7 itself, so later calls overwrite what a caller kept.
        return (short[])entity[7];
    }

    /**
     * Offset by facing field [10][10]: 0 adds 4, 1 adds none, and states 8 and 9 never get an
     * offset. Any other value also adds none.
     */
    private static void requestState(Object[] entity, int anim, boolean loop) {
        int facingOffset = 0;
        short facing = ((short[])entity[10])[10];
        if (anim != 8 && anim != 9) {
            if (facing == 0) {
                facingOffset = 4;
            } else if (facing == 1) {
                facingOffset = 0;
            }
        }
        // Re-requesting the finished current state without forcing holds its last frame;
        // animFrameCount is read unsigned, so a length of 200 gives frame 199.
        if (((short[])entity[10])[9] == anim && GameCanvas.isAnimationDone(entity) && !loop) {
            ((byte[])entity[2])[3] = (byte)(anim + facingOffset);
            ((byte[])entity[2])[4] = (byte)((((Renderer)entity[9]).animFrameCount[((byte[])entity[2])[3]] & 0xFF) - 1);
            return;
        }
        // A forced request for the same state is ignored while its animation runs.
        if (GameCanvas.isAnimationDone(entity) || ((short[])entity[10])[9] != anim) {
            ((short[])entity[10])[9] = (short)anim;
            GameCanvas.setAnimation(entity, facingOffset + anim);
            ((boolean[])entity[1])[2] = loop;
        }
    }

    private static void updateDog(Object[] entity) {
        // Drops a target with bit 4 set or no longer alive before any state reads slot 6.
        if (entity[6] != null && ((((int[])((Object[])entity[6])[0])[0] & 4) != 0 || !((boolean[])((Object[])entity[6])[1])[0])) {
            entity[6] = null;
        }
        switch (((byte[])entity[2])[7]) {
            case 0:
                return;
            // Falls through into state 1, so state 3 walks to row 1 with the same movement code.
            case 3:
                level = 1;
            case 1: {
                if (entity[6] != null && ((byte[])entity[2])[7] == 1) {
                    level = ((short[])((Object[])entity[6])[10])[4];
                }
                int row = 0;
                // Row is how many of coords[0] and coords[1] lie above y, giving 0, 1 or 2.
                for (int i = 0; i <= 1; ++i) {
                    if (((short[])entity[3])[1] > coords[i]) {
                        row = i + 1;
                    }
                }
                if (row != ((short[])entity[10])[4]) {
                    GameCanvas.setAnimState(entity, row);
                }
                GameCanvas.requestState(entity, ((short[])entity[10])[9], true);
                if (((byte[])entity[2])[7] == 3 && ((short[])entity[3])[0] < 128 && ((short[])entity[10])[4] == level) {
                    ((int[])entity[0])[1]--;
                }
                if (((int[])entity[0])[1] <= 0) {
                    GameCanvas.updateAnimation(entity);
                    if (((short[])entity[10])[4] == level) {
                        // [10][0] is kept shifted left by 4, so 4224..7392 is 264..462 unshifted.
                        if (levelIndex / 6 == 0 && layoutIndex == 2 && 4224 <= ((short[])entity[10])[0]
                                && ((short[])entity[10])[0] <= 7392 && ((byte[])entity[2])[7] == 1) {
                            GameCanvas.triggerZoneEvent();
                        }
                        ((short[])entity[10])[7] = 0;
                        ((short[])entity[10])[6] = 0;
                        if (((byte[])entity[2])[7] == 1) {
                            GameCanvas.setState(entity, entity[6] == null ? 2 : 4);
                            return;
                        }
                        if (((byte[])entity[2])[7] == 3) {
                            if (((short[])entity[3])[0] >= 0 && ((short[])entity[3])[0] <= 133) {
                                GameCanvas.requestState(entity, 2, true);
                                ((short[])entity[10])[6] = 346;
                                return;
                            }
                            GameCanvas.setState(entity, 0);
                            return;
                        }
                        break;
                    }
                    // Moves one row towards level per plan, never jumping two.
                    int rowStep = row < level ? 1 : -1;
                    int nextRowY = coords[row + rowStep] << 4;
                    // Horizontal run is 88/107 of the vertical drop: [10][1]=3200 to a row at 1600
                    // is 100 unshifted, so x changes by 8800/107 = 82, minus in state 1.
                    int destX = ((short[])entity[3])[0] + (((byte[])entity[2])[7] == 1 ? -1 : 1) * (Math.abs(((short[])entity[10])[1] - nextRowY >> 4) * 88 / 107);
                    ((int[])entity[0])[1] = 6;
                    ((short[])entity[10])[6] = (short)((destX - ((short[])entity[3])[0] << 4) * (3 - row) / ((int[])entity[0])[1]);
                    ((short[])entity[10])[7] = (short)((nextRowY - ((short[])entity[10])[1]) / ((int[])entity[0])[1]);
                    // Speed is stored as a magnitude; bit 1 of [0][0] carries the sign.
                    if (((short[])entity[10])[6] < 0) {
                        ((short[])entity[10])[6] = (short)(-((short[])entity[10])[6]);
                        ((int[])entity[0])[0] |= 1;
                        return;
                    }
                    ((int[])entity[0])[0] &= ~1;
                    return;
                }
                ((int[])entity[0])[1]--;
                return;
            }
            case 2: {
                GameCanvas.requestState(entity, ((short[])entity[10])[9], true);
                if (entity[6] != null) {
                    GameCanvas.setState(entity, 1);
                    return;
                }
                // Post-decrement fires when the old value is 0, so the 45 set on entering state 2
                // gives up on the 46th tick.
                if (((int[])entity[0])[2]-- == 0) {
                    GameCanvas.setState(entity, 3);
                    return;
                }
                int beforeZone = ((short[])entity[10])[0] < 4224 ? 1 : 0;
                // Outside 4224..7392 on this clock mode, x in 4065..4223 with the flag clear or
                // 7393..7551 with it set flips at once instead of waiting for the countdown.
                if (((int[])entity[0])[1]-- != 0 && (levelIndex / 6 != 0 || layoutIndex != 2
                        || 4224 <= ((short[])entity[10])[0] && ((short[])entity[10])[0] <= 7392 || (((short[])entity[10])[0]
                        <= 4064 || beforeZone == 0 || GameCanvas.isFlagSet(entity)) && (((short[])entity[10])[0] >= 7552 || beforeZone != 0 || !GameCanvas.isFlagSet(entity)))) {
                    break;
                }
                ((int[])entity[0])[1] = GameCanvas.randomRange(9, 18);
                GameCanvas.toggleFlagBit(entity);
                return;
            }
            case 4:
                if (entity[6] != null && ((boolean[])((Object[])entity[6])[1])[0]) {
                    // Only when the target has chosen this entity too does it wait until [0][1]
                    // passes [0][2].
                    if ((Object[])((Object[])entity[6])[6] == entity && ((int[])entity[0])[1]++ < ((int[])entity[0])[2]) {
                        break;
                    }
                    int aimX;
                    // Stops 50 units on this entity's side of an active target: target at 200,
                    // self at 300 aims at 250.
                    if (GameCanvas.canAct((Object[])entity[6])) {
                        aimX = ((short[])((Object[])entity[6])[3])[0]
                                + 50 * (((short[])((Object[])entity[6])[3])[0] < ((short[])entity[3])[0] ? 1 : -1);
                    } else {
                        aimX = ((short[])((Object[])entity[6])[3])[0];
                    }
                    int dx = aimX - ((short[])entity[3])[0];
                    if (GameCanvas.isFlagSet(entity) && dx > 0 || !GameCanvas.isFlagSet(entity) && dx < 0) {
                        GameCanvas.toggleFlagBit(entity);
                    }
                    if (Math.abs(dx) < 10) {
                        if (GameCanvas.canAct((Object[])entity[6])) {
                            if (((byte[])((Object[])entity[6])[2])[0] == 6) {
                                GameCanvas.setState(entity, 5);
                                return;
                            }
                            if (((byte[])((Object[])entity[6])[2])[0] == 2) {
                                GameCanvas.setState(entity, 5);
                                return;
                            }
                            if (((byte[])((Object[])entity[6])[2])[0] == 3) {
                                GameCanvas.setState(entity, 3);
                                return;
                            }
                            break;
                        }
                        // A target that can't act is selected only when its [10][13] has run out
                        // and paused is set.
                        if (((short[])((Object[])entity[6])[10])[13] <= 0 && paused) {
                            GameCanvas.selectEntity((Object[])entity[6]);
                            GameCanvas.setState(entity, 3);
                            return;
                        }
                        GameCanvas.setState(entity, 3);
                        return;
                    }
                    break;
                }
                GameCanvas.setState(entity, 2);
                return;
            case 5:
                if (entity[6] != null && GameCanvas.canAct((Object[])entity[6]) && ((byte[])((Object[])entity[6])[2])[7] != 8) {
                    if (((short[])((Object[])entity[6])[10])[4] != ((short[])entity[10])[4]) {
                        GameCanvas.setState(entity, 1);
                        return;
                    }
                    // Sub-step 0 stands and counts ticks; sub-step 1 walks back towards the
                    // target.
                    if (((byte[])entity[2])[8] == 0) {
                        ((int[])entity[0])[1]++;
                        ((short[])entity[10])[6] = 0;
                        GameCanvas.requestState(entity, 3, true);
                        // Holds while the dragged object in state 12 is still counting.
                        if (huntMode == 3 && dragObject != null && ((byte[])dragObject[2])[7] == 12 && ((byte[])dragObject[2])[8] == 1
                                && ((int[])dragObject[0])[1] < ((int[])dragObject[0])[2]) {
                            return;
                        }
                        if (GameCanvas.isAnimationDone(entity)) {
                            if (((byte[])((Object[])entity[6])[2])[0] == 2) {
                                if (((short[])((Object[])entity[6])[10])[24] != 1) {
                                    if (((int[])entity[0])[1] < ((int[])entity[0])[2]) {
                                        return;
                                    }
                                    ((byte[])entity[2])[8] = 1;
                                    ((short[])entity[10])[6] = 198;
                                    return;
                                }
                                break;
                            }
                            if (((byte[])((Object[])entity[6])[2])[0] == 6) {
                                GameCanvas.setState(entity, 3);
                                return;
                            }
                        }
                        break;
                    }
                    if (((byte[])entity[2])[8] == 1) {
                        GameCanvas.requestState(entity, 2, true);
                        short targetPosX = ((short[])((Object[])entity[6])[3])[0];
                        int dx = ((short[])entity[3])[0] - targetPosX;
                        // Within 50 units it returns to sub-step 0 with a fresh 9-tick limit.
                        if (Math.abs(dx) < 50) {
                            ((byte[])entity[2])[8] = 0;
                            ((int[])entity[0])[1] = 0;
                            ((int[])entity[0])[2] = 9;
                        }
                        if (GameCanvas.isFlagSet(entity) && dx < 0 || !GameCanvas.isFlagSet(entity) && dx > 0) {
                            GameCanvas.toggleFlagBit(entity);
                            return;
                        }
                    }
                    break;
                }
                GameCanvas.setState(entity, 3);
                return;
            case 6:
                if (entity[6] == null || ((byte[])((Object[])entity[6])[2])[7] != 8) {
                    entity[6] = null;
                    GameCanvas.toggleFlagBit(entity);
                    GameCanvas.setState(entity, 4);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks a target only from state 0 and marks it with [10][16] = 1; from states other than 1
     * and 3 it clears that mark and goes to state 3.
     */
    private static void chooseTarget(Object[] entity) {
        if (((byte[])entity[2])[7] == 0) {
            if (dragObject != null && ((boolean[])dragObject[1])[1] && huntMode == 3) {
                entity[6] = dragObject;
                ((short[])((Object[])entity[6])[10])[16] = 1;
            } else if (aimedEntity != null && (((byte[])aimedEntity[2])[0] == 2 || ((byte[])aimedEntity[2])[0] == 6)) {
                entity[6] = aimedEntity;
                ((short[])((Object[])entity[6])[10])[16] = 1;
            } else {
                entity[6] = null;
            }
            GameCanvas.setState(entity, 1);
            return;
        }
        if (((byte[])entity[2])[7] != 3) {
            if (((byte[])entity[2])[7] == 1) {
                return;
            }
            if (entity[6] != null) {
                ((short[])((Object[])entity[6])[10])[16] = 0;
                entity[6] = null;
            }
            GameCanvas.setState(entity, 3);
        }
    }

    /**
     * [2][7] is written last, so every branch still sees the previous state (state 1 checks for
     * 0). States 1 and 3 set [0][1] to -1 so the first tick plans a move at once.
     */
    private static void setDogState(Object[] entity, int state) {
        ((int[])entity[0])[1] = 0;
        // State 0 sets [10][10] to 1, so requestState adds no offset.
        if (state == 0) {
            ((short[])entity[10])[4] = 1;
            ((short[])entity[10])[11] = 1;
            ((short[])entity[10])[10] = 1;
            ((short[])entity[10])[7] = 0;
            ((short[])entity[10])[6] = 0;
            ((short[])entity[10])[0] = ((short[])entity[10])[2];
            ((short[])entity[10])[1] = ((short[])entity[10])[3];
            ((short[])entity[3])[0] = 108;
            ((short[])entity[3])[1] = 200;
            entity[6] = null;
            dirtyFlags |= 1;
        } else if (state == 1) {
            if (((byte[])entity[2])[7] == 0) {
                ((int[])entity[0])[0] |= 1;
                ((short[])entity[3])[1] = coords[1];
                ((short[])entity[10])[0] = (short)(scrollX + 128 << 4);
                ((short[])entity[10])[1] = (short)GameCanvas.toScreenY(((short[])entity[3])[1]);
            }
            if (entity[6] != null && ((boolean[])((Object[])entity[6])[1])[0]) {
                if (GameCanvas.canAct((Object[])entity[6])) {
                    paused = false;
                } else {
                    paused = true;
                }
                if (((short[])((Object[])entity[6])[10])[4] < ((short[])entity[10])[4]) {
                    GameCanvas.requestState(entity, 9, true);
                } else {
                    GameCanvas.requestState(entity, 8, true);
                }
            } else {
                paused = true;
                GameCanvas.requestState(entity, 9, true);
                level = 0;
                if (levelIndex / 6 == 0 && layoutIndex == 2 && ((short[])entity[10])[0] >= 4224 && ((short[])entity[10])[0] <= 7392) {
                    level = 1;
                }
                entity[6] = null;
            }
            ((int[])entity[0])[1] = -1;
        } else if (state == 3) {
            GameCanvas.requestState(entity, 8, true);
            level = 1;
            ((int[])entity[0])[1] = -1;
        } else if (state == 2) {
            GameCanvas.requestState(entity, 1, true);
            ((short[])entity[10])[6] = 44;
            ((int[])entity[0])[2] = 45;
            ((int[])entity[0])[1] = GameCanvas.randomRange(9, 18);
        } else if (state == 6) {
            // States 6 and 5 read the target directly and need slot 6 non-null.
            if (GameCanvas.isFlagSet((Object[])entity[6])) {
                ((int[])entity[0])[0] |= 1;
            } else {
                ((int[])entity[0])[0] &= ~1;
            }
            GameCanvas.setAnimState(entity, ((short[])((Object[])entity[6])[10])[4]);
            GameCanvas.updateAnimation(entity);
            ((short[])entity[10])[1] = (short)(coords[((short[])entity[10])[4]] << 4);
            ((short[])entity[10])[6] = 198;
            ((short[])entity[10])[7] = 0;
            GameCanvas.requestState(entity, 2, true);
        } else if (state == 4) {
            GameCanvas.requestState(entity, 2, true);
            ((short[])entity[10])[6] = 198;
            ((int[])entity[0])[2] = 0;
        } else if (state == 5) {
            int dx = ((short[])((Object[])entity[6])[3])[0] - ((short[])entity[3])[0];
            if (GameCanvas.isFlagSet(entity) && dx > 0 || !GameCanvas.isFlagSet(entity) && dx < 0) {
                GameCanvas.toggleFlagBit(entity);
            }
            ((int[])entity[0])[2] = 9;
            ((byte[])entity[2])[8] = 0;
        }
        ((byte[])entity[2])[7] = (byte)state;
    }

    /**
     * Returns count reduced by one only when the entity was in state 2 and has been moved to state 1.
     */
    private static int consumeTurn(Object[] entity, int count) {
        if (GameCanvas.isCrashing(entity)) {
            GameCanvas.setState(entity, 1);
            GameCanvas.applyHit(entity);
            return count - 1;
        }
        return count;
    }

    /**
     * True only in state 2.
     */
    private static boolean isCrashing(Object[] entity) {
        if (((byte[])entity[2])[7] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Like requestState but the offset for facing 0 is 6, and a change in the forced flag alone
     * restarts the animation.
     */
    private static void setSpeedState(Object[] entity, int anim, boolean loop) {
        int facingOffset = 0;
        short facing = ((short[])entity[10])[10];
        if (facing == 0) {
            facingOffset = 6;
        } else if (facing == 1) {
            facingOffset = 0;
        }
        if (((short[])entity[10])[9] == anim && GameCanvas.isAnimationDone(entity) && !loop) {
            ((byte[])entity[2])[3] = (byte)(anim + facingOffset);
            ((byte[])entity[2])[4] = (byte)((((Renderer)entity[9]).animFrameCount[((byte[])entity[2])[3]] & 0xFF) - 1);
            return;
        }
        if (GameCanvas.isAnimationDone(entity) || ((short[])entity[10])[9] != anim || ((boolean[])entity[1])[2] != loop) {
            ((short[])entity[10])[9] = (short)anim;
            GameCanvas.setAnimation(entity, facingOffset + anim);
            ((boolean[])entity[1])[2] = loop;
        }
    }

    /**
     * [0][1] counts up here; states 1 and 2 end only once their animation is done and it reaches
     * [0][2].
     */
    private static void updateTick(Object[] entity) {
        ((int[])entity[0])[1]++;
        if (loudShotFired && GameCanvas.isCrashing(entity)) {
            GameCanvas.setState(entity, 3);
            return;
        }
        if (((byte[])entity[2])[7] == 0) {
            if (GameCanvas.isAnimationDone(entity) && entity[6] == null) {
                GameCanvas.setState(entity, 2);
                return;
            }
        } else if (((byte[])entity[2])[7] == 2) {
            if (GameCanvas.isAnimationDone(entity) && ((int[])entity[0])[1] >= ((int[])entity[0])[2]) {
                GameCanvas.setState(entity, 3);
                return;
            }
        } else if (((byte[])entity[2])[7] == 3) {
            if (GameCanvas.isAnimationDone(entity)) {
                if (entity[6] != null) {
                    // Identity search over the first burrowCount rows; a target not found kills
                    // nothing.
                    for (int i = 0; i < burrowCount; i++) {
                        if (burrowEntities[i] == (Object[])entity[6]) {
                            GameCanvas.killEntity(i);
                            break;
                        }
                    }
                } else {
                    GameCanvas.killEntity(GameCanvas.findNearest(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])entity[10])[4]));
                }
                GameCanvas.removeNode(entity);
                return;
            }
        } else if (((byte[])entity[2])[7] == 1 && GameCanvas.isAnimationDone(entity) && ((int[])entity[0])[1] >= ((int[])entity[0])[2]) {
            GameCanvas.removeNode(entity);
        }
    }

    /**
     * [0][1] is zeroed and [2][7] stored only after the branch, so each branch's calls still see
     * the old mode.
     */
    private static void applyMode(Object[] entity, int state) {
        if (state == 0) {
            GameCanvas.setSpeedState(entity, 2, false);
            if (GameCanvas.randomBelow(100) < 50) {
                GameCanvas.toggleFlagBit(entity);
            }
        } else if (state == 2) {
            // Waits a random 0..27 ticks, counted by updateTick against [0][2].
            GameCanvas.setSpeedState(entity, 0, true);
            ((int[])entity[0])[2] = GameCanvas.randomRange(0, 27);
        } else if (state == 3) {
            if (entity[6] != null) {
                for (int i = 0; i < burrowCount; i++) {
                    if (burrowEntities[i] == (Object[])entity[6]) {
                        GameCanvas.releaseEntity(i);
                        break;
                    }
                }
            }
            GameCanvas.setSpeedState(entity, 3, false);
        } else if (state == 1) {
            ((short[])entity[10])[6] = 0;
            if (entity[6] != null && ((byte[])((Object[])entity[6])[2])[0] == 10) {
                for (int i = 0; i < burrowCount; i++) {
                    if (burrowEntities[i] == (Object[])entity[6]) {
                        GameCanvas.killEntity(i);
                        break;
                    }
                }
            } else {
                GameCanvas.killEntity(GameCanvas.findNearest(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])entity[10])[4]));
            }
            GameCanvas.setSpeedState(entity, 1, false);
            ((short[])entity[10])[6] = 0;
            ((int[])entity[0])[2] = 9;
        }
        ((int[])entity[0])[1] = 0;
        ((byte[])entity[2])[7] = (byte)state;
    }

    public final void show() {
        gameOver = true;
        Display.getDisplay(GloftHUNT.instance).setCurrent(this);
    }

    /**
     * isHidden is set before anything else so a second hide does not pause twice.
     */
    public static void pauseGame() {
        isHidden = true;
        gameOver = true;
        // Remembers the playing intro sound so showNotify can replay it; 10 only needs to be above
        // 0.
        if (selectedIndex <= 0 && GameCanvas.isIntroPlaying()) {
            selectedIndex = 10;
            pausedSound = currentSound;
        }
        GameCanvas.stopSound();
        // In game states 7, 8 and 9 the current state is pushed and screen 16 loaded before keys
        // are reset.
        if (gameState == 7 || gameState == 8 || gameState == 9) {
            GameCanvas.pushState();
            GameCanvas.changeState(10);
            GameCanvas.setMenu(16, 1);
        }
        GameCanvas.resetKeyState();
    }

    /**
     * In MIDP a null setCurrent asks to move the application to the background.
     */
    public static void releaseDisplay() {
        Display.getDisplay(GloftHUNT.instance).setCurrent(null);
    }

    /**
     * Pauses once per hide; showNotify clears the guard.
     */
    public final void hideNotify() {
        if (isHidden) {
            return;
        }
        isHidden = true;
        GameCanvas.pauseGame();
    }

    /**
     * Acts only after a matching hide, and replays the remembered sound once.
     */
    public final void showNotify() {
        if (!isHidden) {
            return;
        }
        isHidden = false;
        if (selectedIndex > 0) {
            GameCanvas.playSound(pausedSound);
            selectedIndex = -1;
        }
        if (menuType == 0 || menuType == 18 || menuType == 19 || menuType == 20 || menuType == 23 || menuType == 24 || menuType == 15) {
            cursorPos = 2;
        }
        if (menuType == 16) {
            cursorPos = 1;
        }
        // -1 sets every bit, so everything is marked to redraw.
        clearPending = -1;
        dirtyFlags = -1;
    }

    public final void run() {
        changeState(1);
        loadProgress();
        Renderer.sprites = new Renderer[25];
        loaded = 0;

        while (gameState != 0) {
            Thread.yield();
            // While the game is hidden (isHidden) the loop only yields; no input, painting or key
            // tracking runs.
            if (isHidden) {
                continue;
            }
            long frameStart = System.currentTimeMillis();
            paintEnabled = false;
            handleStateInput();
            paintEnabled = true;
            // serviceRepaints blocks until paint finishes, so each frame is drawn before the key
            // sequence below is checked.
            this.repaint();
            this.serviceRepaints();
            // follow the key sequence in allKeys; completing it calls unlockAll
            if (buttonMask != 0) {
                // Each frame with keys down must contain the next mask in allKeys. A non-matching
                // press restarts from the first entry, and frames with no keys keep the progress.
                // The fifth match calls unlockAll and restarts.
                int sequenceLength = allKeys.length / 1;
                boolean mismatch = true;

                for (int pad = 0; pad < 1; ++pad) {
                    if (pressedKeysFlags[pad]) {
                        if ((buttonMask & allKeys[pad * sequenceLength + keyIndex]) != 0) {
                            mismatch = false;
                        } else {
                            pressedKeysFlags[pad] = false;
                        }
                    }
                }

                if (mismatch) {
                    keyIndex = 0;

                    for (int pad = 0; pad < 1; ++pad) {
                        pressedKeysFlags[pad] = true;
                    }
                } else if (keyIndex != sequenceLength - 1) {
                    ++keyIndex;
                } else {
                    for (int pad = 0; pad < 1; ++pad) {
                        if (pressedKeysFlags[pad]) {
                            unlockAll(pad);
                        }

                        pressedKeysFlags[pad] = true;
                    }

                    keyIndex = 0;
                }
            }

            // cap the frame rate at one frame per 111 ms
            if (!noFrameDelay) {
                // The wait also ends on a negative time, so a clock stepping back cannot stall the
                // loop. 111 ms is about 9 frames a second.
                do {
                    Thread.yield();
                    frameTime = System.currentTimeMillis() - frameStart;
                } while (frameTime < 111L && frameTime >= 0L);
            }

            frameTime = System.currentTimeMillis() - frameStart;
            if (GloftHUNT.urlToOpen != null) {
                gameState = 0;
            }
        }

        // Progress is saved before destroyApp on every exit from the loop.
        saveProgress();
        GloftHUNT.instance.destroyApp(true);
    }

    private static void scrollTitle() {
        ++loaded;
        if (buttonMask != 0) {
            Renderer.sprites[1].release();
            bannerText = null;
            changeState(2);
            changeScreen(1);
        } else if (tickCounter % 2 == 0) {
            char firstChar = bannerText.charAt(0);
            // Rotates one character left every other tick. drawTitleScreen shows the first 26
            // characters, so the title must be at least that long.
            bannerText = bannerText.substring(1, bannerText.length()) + firstChar;
        }

    }

    private static void drawTitleScreen() {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 160);
        Renderer.setGraphics(screenGraphics);
        Renderer.sprites[1].drawFrame(0, 64, 60, 0);
        textRenderer.setPalette(4);
        // The prompt is hidden one frame in five.
        if (loaded % 5 != 0) {
            textRenderer.drawString(getText(174), 64, 140, Graphics.VCENTER | Graphics.HCENTER);
        }

        textRenderer.drawString(bannerText.substring(0, 26), 2, 4, Graphics.TOP | Graphics.LEFT);
    }

    private static void createPlayer() {
        cursorEntity = createEntityAt(0, 13, 64, 110);
        ((int[]) cursorEntity[0])[0] |= 4;
        playerX = ((short[]) cursorEntity[3])[0];
        playerY = ((short[]) cursorEntity[3])[1];
        targetDistance = -1;
    }

    private static void updateAimInfo() {
        Object[] target;
        if ((target = aimedEntity) != null && isActiveEntity(target)
                && isTileBlocked(target, ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1], hitboxY[currentWeapon])) {
            targetInSight = true;
            // Only type 2 reports a distance; other targets in sight leave targetDistance as it
            // was.
            if (((byte[]) target[2])[0] == 2) {
                targetDistance = ((short[]) target[10])[12];
                return;
            }
        } else {
            targetInSight = false;
            targetDistance = -1;
        }

    }

    private static void updatePlayer() {
        if ((((int[]) cursorEntity[0])[0] & 4) != 0) {
            return;
        }
        updateAimInfo();
        ((short[]) cursorEntity[3])[0] = (short) playerX;
        ((short[]) cursorEntity[3])[1] = (short) playerY;
        // Velocity moves 3 per frame toward the held direction, clamped to ±26 horizontally and
        // ±10 vertically.
        int oldActions = actionFlags;
        if ((actionFlags & 1) != 0) {
            velocityX -= 3;
            velocityX = Math.max(velocityX, -26);
        }

        if ((actionFlags & 2) != 0) {
            velocityX += 3;
            velocityX = Math.min(velocityX, 26);
        }

        if ((actionFlags & 4) != 0) {
            velocityY -= 3;
            velocityY = Math.max(velocityY, -10);
        }

        if ((actionFlags & 8) != 0) {
            velocityY += 3;
            velocityY = Math.min(velocityY, 10);
        }

        // A change in the horizontal or vertical action bits, including first press and release,
        // zeroes that axis after the step above, so motion starts on the second held frame. With
        // no actions held, any change clears both axes.
        if ((oldActions & 3) != (lastActions & 3) || (oldActions & 12) != (lastActions & 12)) {
            if (actionFlags == 0 || (oldActions & 3) != (lastActions & 3)) {
                velocityX = 0;
            }

            if (actionFlags == 0 || (oldActions & 12) != (lastActions & 12)) {
                velocityY = 0;
            }
        }

        lastActions = oldActions;
        // The edge margin is width >> 4: 877 gives 54 px, 352 gives 22 and 176 gives 11. Past it
        // the view scrolls by half the velocity.
        int width = 877;
        if (huntMode == 18) {
            width = 352;
        }

        if (huntMode == 5) {
            width = 176;
        }

        // near the screen edge the view scrolls instead of the cursor moving
        if (velocityX < 0 && ((short[]) cursorEntity[3])[0] < width >> 4
                || velocityX > 0 && ((short[]) cursorEntity[3])[0] > 128 - (width >> 4)) {
            if (huntMode != 5) {
                scrollX += velocityX / 2;
                // Adding mapColumns once keeps the wrap correct only while the step is no larger
                // than mapColumns.
                if (scrollX < 0) {
                    scrollX = mapColumns + scrollX;
                }

                scrollX %= mapColumns;
            }
        } else {
            ((short[]) cursorEntity[3])[0] += velocityX;
        }

        // Vertical motion applies only while inside 10..120, so a position can overshoot by up to
        // one velocity step.
        if (velocityY < 0 && ((short[]) cursorEntity[3])[1] > 10 || velocityY > 0 && ((short[]) cursorEntity[3])[1] < 120) {
            ((short[]) cursorEntity[3])[1] += velocityY;
        }

        playerX = ((short[]) cursorEntity[3])[0];
        playerY = ((short[]) cursorEntity[3])[1];
        if (steadyTimer < 54) {
            // This uses the same term as the bar in drawWorld. steadyTimer 27 gives limit 0 and no new
            // sway; 0 or 54 give 100%. steadyTimer 40 gives 14*75/27 = 38, limit 37, a 49% chance per
            // frame.
            int limit = 75 - (27 - Math.abs(27 - steadyTimer)) * 75 / 27;
            if (randomBelow(100) < limit * 100 / 75) {
                ++animFrame;
                // animFrame >> 1 holds each of the 8 directions for two advances.
                swayX = dirX[(animFrame >> 1) % 8];
                swayY = dirY[(animFrame >> 1) % 8];
            }

            ((short[]) cursorEntity[3])[0] += swayX;
            ((short[]) cursorEntity[3])[1] += swayY;
        } else {
            ++animFrame;
            ((short[]) cursorEntity[3])[0] += dirX[(animFrame >> 1) % 8];
            ((short[]) cursorEntity[3])[1] += dirY[(animFrame >> 1) % 8] - driftY;
        }

        // Stored times 16; drawWorld shifts back by 4.
        cursorX = ((short[]) cursorEntity[3])[0] << 4;
        hudCounter = ((short[]) cursorEntity[3])[1] << 4;
        if (huntMode == 5) {
            scrollX += scrollSpeed >> 4;
            if (scrollX < 0) {
                scrollX += mapColumns;
            }

            scrollX %= mapColumns;
            scrollXFixed = scrollX << 4;
        }

        if (huntMode == 11 && trackedEntity != null) {
            int myOld;
            if ((myOld = (((short[]) trackedEntity[10])[0] >> 4) - 64) < 0) {
                myOld = mapColumns + myOld;
            }

            // Precedence makes this (scrollX + myOld) >> 1, moving halfway toward the target each
            // frame: 100 toward 140 gives 120.
            scrollX = scrollX + myOld >> 1;
            scrollXFixed = scrollX << 4;
        }

        if (huntMode == 18) {
            scrollX = 0;
        }

        // firstRun is static and cleared here, so this jump happens once per run of the program.
        if (huntMode == 0 && scene == 5 && firstRun) {
            firstRun = false;
            scrollX = 296;
            scrollXFixed = 0;
            introTriggered = true;
        }

        updateEntity(cursorEntity);
    }

    private static int baseCursorFrame() {
        if (currentWeapon == 0) {
            return 9;
        } else if (currentWeapon == 1) {
            return 10;
        } else if (currentWeapon == 3) {
            return 12;
        } else if (currentWeapon == 2) {
            return 11;
        } else {
            return -1;
        }
    }

    private static int cursorFrame() {
        Object[] target = aimedEntity;
        int frame = baseCursorFrame();
        if (target != null && !isSolidAt(((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1])
                && isTileBlocked(target, ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1], hitboxY[currentWeapon])) {
            if (isActiveEntity(target)) {
                if (((short[]) target[10])[13] <= 0 && ((short[]) target[10])[14] != 0) {
                    frame = 0;
                } else {
                    // This equals frame = 2*frame - 5, mapping 9, 10, 11, 12 to 13, 15, 17, 19.
                    // The increment below picks the next sprite when the cursor lies in a part
                    // whose byte [4] is 0.
                    frame += 4 + frame - 9;
                    if (((byte[]) target[2])[0] == 2) {
                        int part;
                        for (part = 0; part < ((byte[]) target[2])[1] && (((byte[][]) target[8])[part][4] != 0
                                || !pointInRect(((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1],
                                ((byte[][]) target[8])[part])); ++part) {
                        }

                        if (part < ((byte[]) target[2])[1]) {
                            ++frame;
                        }
                    }
                }
            } else if (((byte[]) target[2])[0] == 8 && (((int[]) specialEntity[0])[0] & 1024) == 0) {
                frame = -1;
            }
        } else if (huntMode == 11 && trackedEntity != null
                && isTileBlocked(trackedEntity, ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1], hitboxY[currentWeapon])) {
            frame += 4 + frame - 9;
        }

        if (switching && frame != 0) {
            frame = 4;
        }

        // For 8 ticks after a shot the -2 state overrides every other choice.
        if (lastFireTick + 8 > tickCounter) {
            frame = -2;
        }

        if (frame == 0 && dogEntity == null) {
            return baseCursorFrame();
        }

        return frame;
    }

    private static void drawPlayerIcon(Graphics graphics, int x, int y) {
        int frame;
        // Zero or negative frames are entity states (-frame); positive ones are sprites on sheet
        // 13, drawn 16 px lower.
        if ((frame = cursorFrame()) <= 0) {
            ((int[]) cursorEntity[0])[0] = 0;
            setAnimation(cursorEntity, -frame);
            drawEntity(cursorEntity, graphics);
        } else {
            Renderer.sprites[13].drawFrame(frame, x, y + 16, 0);
        }

    }

    private static void drawWorld(Graphics g) {
        if (cursorHidden) {
            return;
        }
        if (scopeActive) {
            g.setColor(-16777216);
            int x = cursorX >> 4;
            // Y sits 16 below the stored position, matching drawPlayerIcon. The four rects black
            // out everything except a 64x64 window around it.
            int y = (hudCounter >> 4) + 16;
            g.fillRect(0, 0, x - 32, 160);
            g.fillRect(x + 32, 0, 128 - x + 32, 160);
            g.fillRect(x - 32, 0, 64, y - 32);
            g.fillRect(x - 32, y + 32, 64, 160 - y - 32);
            Renderer.setGraphics(g);
            Renderer.sprites[11].drawFrame(20, x, y, 0);
            if (steadyTimer < 54) {
                g.setColor(-16776961);
                g.fillRect(27, 20, 75, 6);
                g.setColor(-1);
                // The fill is 0 at steadyTimer 0 or 54 and 75 at steadyTimer 27.
                g.fillRect(27, 20, (27 - Math.abs(27 - steadyTimer)) * 75 / 27, 6);
            } else {
                textRenderer.setPalette(4);
                textRenderer.layoutText(getText(161).getBytes(), 124, -1);
                textRenderer.drawLines(getText(161).getBytes(), Renderer.lineBreaks, 64, 18, 0, -1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawPlayerIcon(g, ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1]);
        if (targetDistance >= 0) {
            int style = textRenderer.palette;
            if (huntMode == 4) {
                if (targetDistance < 130) {
                    textRenderer.setPalette(7);
                } else {
                    textRenderer.setPalette(0);
                }
            }

            textRenderer.drawString(targetDistance + " " + getText(173).toUpperCase(), ((short[]) cursorEntity[3])[0] + 10,
                    ((short[]) cursorEntity[3])[1], 6);
            textRenderer.setPalette(style);
        }

        if (aimedEntity != null && targetInSight && ((short[]) aimedEntity[10])[13] > 0
                && ((byte[]) aimedEntity[2])[0] != 9 && ((byte[]) aimedEntity[2])[0] != 5
                && ((byte[]) aimedEntity[2])[0] != 3) {
            drawHealthBar(g, aimedEntity, 17);
        }

    }

    /**
     * Step is clamped to 0..steps, each channel is interpolated with integer division, and the
     * result is opaque. Red to yellow at step 1 of 4 gives green 255*1/4 = 63.
     */
    private static int blendColor(int from, int to, int step, int steps) {
        if (step < 0) {
            step = 0;
        }

        if (step > steps) {
            step = steps;
        }

        int red1 = from >> 16 & 255;
        int green1 = from >> 8 & 255;
        int blue1 = from & 255;
        int red2 = to >> 16 & 255;
        int green2 = to >> 8 & 255;
        int blue2 = to & 255;
        int red = red1 + (red2 - red1) * step / steps;
        int blue = blue1 + (blue2 - blue1) * step / steps;
        return -16777216 + (red << 16) + (green1 + (green2 - green1) * step / steps << 8) + blue;
    }

    private static void drawHealthBar(Graphics g, Object[] entity, int offsetY) {
        if (((short[]) entity[10])[13] <= 0) {
            return;
        }
        // unit is a quarter of the maximum, so maxPips is normally 4. Max 100 and health 60 give 2
        // pips, 2*2 <= 4, a full red-to-yellow blend; health 80 gives 3 pips, halfway from yellow
        // to green.
        int unit = ((short[]) entity[10])[14] / 4;
        int maxPips = ((short[]) entity[10])[14] / unit;
        int pips = ((short[]) entity[10])[13] / unit;
        int x = ((short[]) entity[3])[0] - (pips * 5 + 3) / 2;
        int y = ((short[]) entity[3])[1] + offsetY;
        int color;
        // red to yellow for the lower half, yellow to green for the upper half
        if (2 * pips <= maxPips) {
            color = blendColor(-65536, -256, 2 * pips, maxPips);
        } else {
            color = blendColor(-256, -16711936, 2 * pips - maxPips, maxPips);
        }

        g.setColor(color);

        // Draws pips + 1 squares, 5 px apart, centred on the entity by the x above.
        for (int pip = 0; pip <= pips; ++pip) {
            g.fillRect(x, y, 3, 3);
            x += 5;
        }

    }

    private static void updateHudFlags() {
        if (switching) {
            dirtyFlags |= 4;
        }

        if (iconBlinking) {
            dirtyFlags |= 128;
        }

        if (score != lastCoinCount || coinCount != lastAmmo) {
            // Six frames of flashing; drawHud alternates the counter font style on flashTimer
            // parity.
            flashTimer = 6;
            dirtyFlags |= 32;
            lastCoinCount = score;
            lastAmmo = coinCount;
        }

        // The timer refreshes at most once every 9 clock ticks, and never in dialogs 0 and 18.
        if (elapsedTicks >= castTimer + 9 && huntMode != 18 && huntMode != 0) {
            dirtyFlags |= 16;
            castTimer = elapsedTicks;
        }

        if (flashTimer > 0) {
            --flashTimer;
        }

        if (bottomBarTimer > 0) {
            dirtyFlags |= 1;
            --bottomBarTimer;
        }

    }

    private static void drawHud(Graphics g) {
        textRenderer.setPalette(4);
        textRenderer.charSpacing = -1;
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags |= 12;
            g.setColor(2380573);
            g.fillRect(0, 140, 128, 20);
            g.setColor(1587987);
            g.drawRect(0, 140, 127, 19);
            // 140 is 128, 8 and 4, so a full bottom-bar repaint also redraws the icon, weapon
            // sprite and ammo sections below.
            dirtyFlags |= 140;
            if ((huntMode != 0 || scene >= 7) && hasMap && huntMode != 11 && gameState != 8) {
                Renderer.sprites[11].drawFrame(17, 2, 156, 0);
            }

            if ((huntingAid & 8) != 0) {
                Renderer.sprites[11].drawFrame(19, 128, 159, 0);
                if (bottomBarTimer % 2 == 0) {
                    textRenderer.drawString(callsLeft + "", 115, 150, Graphics.VCENTER);
                }
            } else if ((huntingAid & 4) != 0 && dogEntity != null && ((byte[]) dogEntity[2])[7] == 0) {
                Renderer.sprites[11].drawFrame(18, 128, 159, 0);
            }
        }

        if ((dirtyFlags & 128) != 0) {
            dirtyFlags &= ~128;
            if (hasMap && gameState != 8) {
                if (iconBlinking && (loaded & 4) != 0) {
                    g.setColor(2380573);
                    g.fillRect(2, 144, 12, 12);
                } else {
                    Renderer.sprites[11].drawFrame(17, 2, 156, 0);
                }
            }
        }

        if ((dirtyFlags & 8) != 0) {
            short[] bounds = new short[4];
            Renderer.sprites[11].getFrameBounds(bounds, 4 + currentWeapon, 64, 80, 0);
            g.setColor(2380573);
            g.fillRect(52 - (bounds[2] - bounds[0] >> 1), 158 - (bounds[3] - bounds[1]), bounds[2] - bounds[0],
                    bounds[3] - bounds[1] - 1);
            Renderer.sprites[11].drawFrame(4 + currentWeapon, 52, 158, 0);
            dirtyFlags &= ~8;
        }

        if ((dirtyFlags & 4) != 0) {
            if (switching || (dirtyFlags & 1) != 0) {
                g.setColor(1587987);
                g.drawRect(90, 145, 16, 10);
                g.setColor(7705740);
                g.fillRect(91, 146, 15, 9);
                textRenderer.drawString(reserveAmmo[currentWeapon] + "", 98, 147, Graphics.TOP | Graphics.HCENTER);
            }

            // layers gives each group's round count (4, 2, 1, 1). Loaded rounds use frame
            // 12+group, empty ones 8+group.
            for (int round = 0; round < clipSizes[currentWeapon]; ++round) {
                if (round < clipAmmo[currentWeapon]) {
                    Renderer.sprites[11].drawFrame(12 + currentWeapon, 50 + round * 5, 155, 0);
                } else {
                    Renderer.sprites[11].drawFrame(8 + currentWeapon, 50 + round * 5, 155, 0);
                }
            }

            dirtyFlags &= ~4;
        }

        if ((dirtyFlags & 2) != 0) {
            // Assigning instead of or-ing drops every pending bit, including 1, 4, 8 and 128, so
            // the bottom-bar sections must be handled above this. The top bar then requests the
            // score, and also the counters and timer (112) outside dialogs 0 and 18.
            dirtyFlags = 32;
            if (huntMode != 0 && huntMode != 18) {
                dirtyFlags = 112;
            }

            g.setColor(2380573);
            g.fillRect(0, 0, 128, 16);
            if (huntMode == 5) {
                g.setColor(0);
                g.drawRect(38, 4, 40, 5);
                g.setColor(16711680);
                g.fillRect(39, 5, 39, 4);
                textRenderer.drawString(getText(172), 2, 3, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(1587987);
            g.drawRect(0, 0, 127, 15);
            if (huntMode == 18) {
                textRenderer.drawString(getText(149) + " " + claysHit + "/" + claysNeeded, 2, 4, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawString(getText(150) + " " + claysLeft + "/" + claysTotal, 48, 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        counters: {
            if ((dirtyFlags & 64) != 0) {
                if (huntMode != 5) {
                    g.setColor(2380573);
                    g.fillRect(44, 1, 40, 13);
                } else {
                    g.setColor(2380573);
                    g.fillRect(83, 1, 56, 13);
                }

                textRenderer.setPalette(flashTimer % 2 == 0 ? 4 : 7);
                switch (huntMode) {
                    case 1:
                    case 6:
                    case 7:
                        textRenderer.drawString("" + collected[0] + "/" + missionTarget, 59, 13, Graphics.BOTTOM | Graphics.HCENTER);
                        Renderer.sprites[11].drawFrame(0, Renderer.textEndX + 8, 13, 0);
                        break counters;
                    case 2:
                        // The shown count never exceeds secondaryTotal.
                        textRenderer.drawString("" + (collected[1] > secondaryTotal ? secondaryTotal : collected[1]) + "/"
                                + secondaryTotal, 59, 13, 33);
                        Renderer.sprites[11].drawFrame(3, Renderer.textEndX + 8, 11, 0);
                        break counters;
                    case 4:
                        textRenderer.drawString("" + combo + "/" + missionTarget, 59, 13, Graphics.BOTTOM | Graphics.HCENTER);
                        Renderer.sprites[11].drawFrame(0, Renderer.textEndX + 8, 13, 0);
                        break counters;
                    case 5:
                        textRenderer.drawString("" + collected[0] + "/" + missionTarget, 93, 13, Graphics.BOTTOM | Graphics.HCENTER);
                        Renderer.sprites[11].drawFrame(0, Renderer.textEndX + 12, 13, 0);
                        break counters;
                    // Cases 9 and 11 (only with savedHuntMode 9) fall through to the collected[2]
                    // counter below; all others leave the labelled block.
                    case 9:
                        break;
                    case 10:
                        textRenderer.drawString("" + collected[3] + "/" + 10, 59, 13, Graphics.BOTTOM | Graphics.HCENTER);
                        break counters;
                    case 11:
                        if (savedHuntMode != 9) {
                            break counters;
                        }
                        break;
                    default:
                        break counters;
                }
                textRenderer.drawString("" + collected[2] + "/" + missionTarget, 64, 13, Graphics.BOTTOM | Graphics.HCENTER);
                Renderer.sprites[11].drawFrame(2, 44, 13, 0);
            }
        }

        if ((dirtyFlags & 16) != 0) {
            drawTimer(g);
        }

        if ((dirtyFlags & 32) != 0) {
            drawScore(g);
        }

        // The progress bar shows only for a tracked entity whose byte [7] is 7.
        if (huntMode == 11 && trackedEntity != null && ((byte[]) trackedEntity[2])[7] == 7) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawRect(4, 30, 10, 60);
            screenGraphics.setColor(-16711936);
            // The bar is 60 px tall and fills upward from y 90: 50% gives 30 px starting at y 61.
            screenGraphics.fillRect(5, 91 - progressPercent * 60 / 100, 9, progressPercent * 60 / 100 - 1);
        }

        // Flags survive while flashTimer is still counting, so flashing sections are redrawn every
        // frame until it reaches 0.
        if (flashTimer == 0) {
            dirtyFlags = 0;
        }

        textRenderer.setPalette(4);
        textRenderer.charSpacing = 0;
    }

    private static void drawTimer(Graphics g) {
        textRenderer.setPalette(4);
        computeTime();
        if (timerEnabled && huntMode != 5 || huntMode == 20) {
            g.setColor(2380573);
            g.fillRect(2, 3, 20, 10);
            if (layoutIndex == 4 && !hasMap) {
                return;
            }
            // Minutes are right-aligned and seconds left-aligned at x 13, so the colon sits
            // between them. Seconds under 10 get a leading zero.
            textRenderer.drawString("" + minutes, 13, 5, Graphics.TOP | Graphics.RIGHT);
            textRenderer.drawString(":" + (seconds < 10 ? "0" + seconds : "" + seconds), 13, 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(2380573);
        // The remaining time shrinks from the left toward x 78: a third elapsed gives filled 13
        // and a 26 px bar at x 52.
        int filled = 39 * elapsedTicks / timeLimit;
        g.fillRect(39 + filled, 5, 39 - filled, 4);
    }

    private static void drawScore(Graphics graphics) {
        if (huntMode != 5 && savedHuntMode != 5) {
            graphics.setColor(2380573);
            if (huntMode == 18) {
                graphics.fillRect(106, 3, 20, 10);
            } else {
                graphics.fillRect(86, 3, 40, 10);
            }
            textRenderer.setPalette(flashTimer % 2 == 0 ? 4 : 7);
            int savePaletteId = textRenderer.palette;
            // A negative score is drawn in style 0, and the saved style is put back afterwards.
            if (score < 0) {
                textRenderer.setPalette(0);
            }
            String scoreText = getText(45) + formatNumber(huntMode == 18 ? score - rangeStartScore : score) + getText(46);
            textRenderer.drawString(scoreText, 126, 5, Graphics.TOP | Graphics.RIGHT);
            textRenderer.setPalette(savePaletteId);
        }
    }

    // Formats a number with "," as thousands separator
    private static String formatNumber(int value) {
        // Every negative value also takes this branch, so no separators are added to it.
        if (value < 1000) {
            return "" + value;
        }
        if (value < 1000000) {
            // Digits after a comma are padded to three: 12005 gives "12,005".
            return "" + (value / 1000) + "," + (value % 1000 / 100) + (value % 100 / 10) + (value % 10);
        }
        return "" + (value / 1000000) + "," + (value % 1000000 / 100000) + (value % 100000 / 10000)
                + (value % 10000 / 1000) + "," + (value % 1000 / 100) + (value % 100 / 10) + (value % 10);
    }

    /**
     * A textId of -1 keeps the current message text and only restarts its display. Id 146 adds
     * rangeLevel + 4 between texts 145 and 146.
     */
    private static void showMessage(int textId, int y, int height) {
        if (textId != -1) {
            if (textId == 146) {
                message = getText(145) + (rangeLevel + 4) + getText(146);
            } else {
                message = getText(textId);
            }
            messageHeight = height;
            messageY = y;
            textRenderer.layoutText(message.getBytes(), 125, messageHeight);
        }
        messageState = 2;
    }

    private static void updateMessage() {
        if (message == null) {
            messageState = 0;
            return;
        }
        dirtyFlags |= 0x80;
        if (messageState == 2) {
            messageLine = 0;
            messageState = 3;
            messageTicks = 0;
        } else if (messageState == 1) {
            if ((buttonMask & 0x900) != 0) {
                messageLine += 4;
                messageTicks = 0;
                messageState = 3;
            }
            messageTicks++;
        } else if (messageState == 3) {
            if (messageLine < Renderer.lineBreaks[0]) {
                messageState = 1;
            } else {
                message = null;
                messageState = 4;
            }
        } else if (messageState == 4) {
            messageState = 0;
            dirtyFlags = -1;
            if (gameState == 9) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 128, 160);
                screenGraphics.fillRect(0, 0, 128, 160);
            }
            markDirty();
        }
        if (messageState == 0) {
            messageTicks = 0;
        }
    }

    private static void drawMessage() {
        if (messageState != 0 && messageState != 4 && message != null) {
            screenGraphics.setColor(-13082592);
            screenGraphics.fillRect(0, messageY, 128, messageHeight);
            screenGraphics.setColor(-8863664);
            screenGraphics.drawLine(0, messageY - 1, 128, messageY - 1);
            screenGraphics.drawLine(0, messageY + messageHeight, 128, messageY + messageHeight);
            int bob = 0;
            if (tickCounter % 4 < 2) {
                bob = -2;
            }
            drawArrow(screenGraphics, 64, messageY + messageHeight - 2 + bob, 5, true);
            if (messageState == 3 || messageState == 1) {
                textRenderer.layoutText(message.getBytes(), 118, 160);
                // Lines left on the last page push the text down
                int offset = Renderer.lineBreaks[0] - messageLine < 4 ? (4 - (Renderer.lineBreaks[0] - messageLine)) * 5 : 0;
                textRenderer.setPalette(4);
                textRenderer.drawLines(message.getBytes(), Renderer.lineBreaks, 64, messageY + 3 + offset, messageLine, 4, Graphics.TOP | Graphics.HCENTER);
            }
            return;
        }
    }

    /**
     * Row k is 2k + 1 px wide. With up set, the rows go upward from y, so the 1 px tip is at y and
     * the widest row at y - size + 1.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, boolean up) {
        graphics.setColor(-11539377);
        for (int row = 0; row < size; row++) {
            graphics.fillRect(x - row, y + (up ? -row : row), 2 * row + 1, 1);
        }
    }

    private static void handleInput() {
        if (message != null) {
            return;
        }
        if ((buttonState & 0x1092) != 0) {
            actionFlags |= 1;
        }
        if ((buttonState & 0x2248) != 0) {
            actionFlags |= 2;
        }
        if ((buttonState & 0x40e) != 0) {
            // Mirrored controls swap the left and right flags 4 and 8.
            if (mirrored) {
                actionFlags |= 8;
            } else {
                actionFlags |= 4;
            }
        }
        if ((buttonState & 0xb80) != 0) {
            if (mirrored) {
                actionFlags |= 4;
            } else {
                actionFlags |= 8;
            }
        }
        if ((buttonState & 0x80000) != 0) {
            dirtyFlags |= 1;
            if ((huntingAid & 8) != 0) {
                if (callsLeft > 0) {
                    if (spawnLock == 0) {
                        // A bomb spawns a type 2 entity with variant 0 or 1 at even odds. Because
                        // << binds looser than +, the whole x sum is scaled by 16.
                        spawnEntity(2, -1, -1, randomBelow(100) < 50 ? 1 : 0);
                        launchEntity(activeEntity);
                        spawnLock = 10;
                        ((short[]) activeEntity[10])[0] = (short) (scrollX + (4 * randomBelow(2) - 1) * 64 << 4);
                        callsLeft--;
                        dirtyFlags |= 1;
                    }
                } else {
                    showMessage(160, 57, 46);
                }
            }
            if ((huntingAid & 4) != 0 && huntMode != 11 && dogEntity != null) {
                chooseTarget(dogEntity);
            }
            markDirty();
        }
        if ((buttonState & 1) != 0 && scopeActive && huntMode != 5) {
            steadyTimer = 0;
        }
        updateWeapons();
    }

    // Draws the tile layers of one map cell, starting at the given layer
    private static void drawTileLayers(int column, int row, int x, int y, int layer) {
        for (; layer < 3; layer++) {
            byte tileLayer;
            int index;
            int tile;
            // The layer number comes from layoutLayers row levelIndex / 6 at layoutIndex * 3 +
            // layer. Row 0 has 9 entries, so layoutIndex there must stay within 0..2. Tile 255 is an
            // empty cell.
            if ((tileLayer = layoutLayers[levelIndex / 6][layoutIndex * 3 + layer]) != -1
                    && (index = row * cellW[tileLayer] + column) >= 0 && index < cellArea[tileLayer]
                    && (tile = frameData[tileLayer][index] & 0xff) != 255) {
                // Stage group 1 draws every layer with tile set 16; other groups use tile set 6 +
                // layer.
                if (levelIndex / 6 == 1) {
                    Renderer.sprites[16].drawFrame(tile, x, y, 0);
                } else {
                    Renderer.sprites[6 + layer].drawFrame(tile, x, y, 0);
                }
            }
        }
    }

    // Draws map columns into the wrapping 13-column background buffer
    private static void drawMapColumns(int first, int count) {
        int end = first + count;
        // Only columns inside the current 13-column window are drawn; the rest of the range is
        // dropped.
        if (first < bufferColumn) {
            first = bufferColumn;
        }
        if (end > bufferColumn + 13) {
            end = bufferColumn + 13;
        }
        if (first >= end) {
            return;
        }
        // Slot position inside the buffer: bufferStart 10, bufferColumn 50 and first 52 give (52 -
        // 40) % 13 * 11 = 132 px.
        int x = (first + (bufferStart - bufferColumn)) % 13 * 11;
        if (count == 1) {
            int y = 0;
            for (int row = 0; row < mapRows; row++) {
                // Map columns are taken modulo mapWidth, so the map repeats horizontally.
                drawTileLayers(first % mapWidth, row, x, y, 0);
                y += 11;
            }
        } else {
            int columnX = x;
            for (; first < end; first++) {
                // Columns after slot 12 continue at x 0, because the buffer wraps at 13 * 11 = 143
                // px.
                if (columnX >= 143) {
                    columnX -= 143;
                }
                int y = 0;
                for (int row = 0; row < mapRows; row++) {
                    drawTileLayers(first % mapWidth, row, columnX, y, 0);
                    y += 11;
                }
                columnX += 11;
            }
        }
    }

    /**
     * Rect is left, top, right, bottom in screen pixels; cells it covers are queued so the tile
     * layers above the given layer get redrawn over it.
     */
    private static void markDirtyTiles(int layer, short[] rect) {
        // Stored as layer + 1 so that 0 can mean clean; a later mark on the same cell overwrites
        // the earlier value.
        layer++;
        short left = rect[0];
        short top = rect[1];
        int width = rect[2] - left;
        int height = rect[3] - top;
        // Adding scrollX % 11 lines the rect up with the tile grid as it sits on screen.
        int x = left + scrollX % 11;
        int y = top + scrollY;
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        // Adding the offset inside the first tile plus 10 rounds the cell count up: x = 5 and
        // width 12 give 27 / 11 = 2 columns.
        int spanX = width + (x % 11 + 11 - 1);
        int spanY = height + (y % 11 + 11 - 1);
        // A rect with no area, or one that starts past the 13 by 12 grid, marks nothing.
        if (spanX > 0 && spanY > 0) {
            if (x > 143) {
                return;
            }
            if (y > 132) {
                return;
            }
            int firstColumn = x / 11;
            int firstRow = y / 11;
            int columns = spanX / 11;
            int rows = spanY / 11;
            // Counts are clipped so the marks stay inside the 13 by 12 dirtyTiles array.
            if (firstColumn + columns > 13) {
                columns = 13 - firstColumn;
            }
            if (firstRow + rows > 12) {
                rows = 12 - firstRow;
            }
            tilesDirty = true;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    dirtyTiles[firstRow + row][firstColumn + column] = (byte) layer;
                }
            }
            return;
        }
    }

    /**
     * Runs after the entities are drawn, so the redrawn layers cover them.
     */
    private static void redrawDirtyTiles() {
        if (!tilesDirty) {
            return;
        }
        int y = 0;
        int firstColumn = scrollX / 11;
        for (int row = 0; row < 12; row++) {
            int x = -(scrollX % 11);
            for (int column = 0; column < 13; column++) {
                byte layer;
                if ((layer = dirtyTiles[row][column]) > 0) {
                    // The stored value becomes the first layer to draw: a mark made for layer L
                    // redraws layers L + 1 to 2, and a mark for layer 2 stores 3, so only the cell
                    // is cleared. The extra 16 px skips the top bar.
                    drawTileLayers((firstColumn + column) % mapWidth, row, x, y - scrollY + 16, layer);
                    dirtyTiles[row][column] = 0;
                }
                x += 11;
            }
            y += 11;
        }
        tilesDirty = false;
    }

    private static void blitBackground(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(backgroundImage, x, y, 0);
    }

    /**
     * Moves the 13-column, 143 px wrapping background buffer to follow scrollX, drawing only the
     * columns that scrolled in, then copies the visible 128 px window onto the play area.
     */
    private static void scrollBackground() {
        Graphics graphics = screenGraphics;
        Renderer.setGraphics(bufferGraphics);
        cameraX = scrollX;
        boolean redrawAll;
        if (!(redrawAll = fullRedraw)) {
            int delta;
            if ((delta = cameraX - bufferScrollX) < 0) {
                int columns;
                // Rounds up when moving left: a delta of -12 needs (12 + 10) / 11 = 2 new columns
                // on the left.
                if ((columns = (-delta + 10) / 11) >= 13) {
                    redrawAll = true;
                } else {
                    bufferColumn -= columns;
                    bufferScrollX -= columns * 11;
                    if (bufferColumn < 0) {
                        bufferColumn += mapWidth;
                    }
                    bufferStart -= columns;
                    if (bufferStart < 0) {
                        bufferStart += 13;
                    }
                    drawMapColumns(bufferColumn, columns);
                }
            } else if (delta > 15) {
                int columns;
                // A delta of 23 gives (23 - 1) / 11 = 2 columns, which are drawn into the
                // rightmost slots of the window.
                if ((columns = (delta - 1) / 11) >= 13) {
                    redrawAll = true;
                } else {
                    bufferColumn += columns;
                    bufferScrollX += columns * 11;
                    if (bufferColumn >= mapWidth) {
                        bufferColumn -= mapWidth;
                    }
                    bufferStart += columns;
                    if (bufferStart >= 13) {
                        bufferStart -= 13;
                    }
                    drawMapColumns(bufferColumn + 13 - columns, columns);
                }
            }
        }
        // A jump of 13 or more columns replaces every slot, so the window restarts at slot 0 from
        // the camera's column, wrapped into 0..mapWidth-1.
        if (redrawAll) {
            bufferColumn = cameraX / 11 % mapWidth;
            if (bufferColumn < 0) {
                bufferColumn += mapWidth;
            }
            bufferScrollX = bufferColumn * 11;
            bufferStart = 0;
            drawMapColumns(bufferColumn, 13);
        }
        int bufferX = bufferStart * 11;
        int offset;
        // Offset is the camera's x inside the buffer image; for example bufferStart 3,
        // bufferScrollX 550 and cameraX 560 give 33 + 10 = 43.
        if ((offset = bufferStart * 11 - bufferScrollX + cameraX) > 143) {
            offset -= 143;
        }
        // The buffer wraps at 143 px, so it may have to be drawn in two pieces
        int singlePiece;
        // One copy is enough only when the 128 px window does not cross the 143 px wrap point;
        // otherwise the part past the wrap comes from the start of the image.
        if ((singlePiece = offset >= bufferX && offset > 15 ? 0 : 1) != 0) {
            blitBackground(graphics, 0, 16, 128, 124, 0 - offset, 16 - scrollY);
        } else {
            int firstWidth = 143 - offset;
            blitBackground(graphics, 0, 16, firstWidth, 124, 0 - offset, 16 - scrollY);
            blitBackground(graphics, 0 + firstWidth, 16, 128 - firstWidth, 124, 0 + firstWidth, 16 - scrollY);
        }
        // Renderer must draw into the frame buffer again, because entities and the HUD are drawn
        // after this.
        Renderer.setGraphics(screenGraphics);
        fullRedraw = false;
    }

    private static void drawGame() {
        scrollBackground();
        screenGraphics.setClip(0, 16, 128, 124);
        // Entities are chained through slot 4; the selected entity is drawn again on top only when
        // its slots 4 and 5 are null.
        for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
            drawEntity(node, screenGraphics);
        }
        redrawDirtyTiles();
        if (dogEntity != null && dogEntity[4] == null && dogEntity[5] == null) {
            drawEntity(dogEntity, screenGraphics);
        }
        drawHud(screenGraphics);
        if (layoutIndex != 2 && huntMode != 5 && huntMode != 18) {
            nextLaneTurn();
        }
        if (gameState == 10) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 140, 128, 20);
        } else {
            screenGraphics.setClip(0, 0, 128, 160);
            drawWorld(screenGraphics);
        }
        drawMessage();
        drawSoftKeys(screenGraphics, 12, 44);
    }

    /**
     * All moveEntity calls finish before any updateEntity call. Then the group flags are
     * rebuilt from scratch, and short slot 4 of each entity must be 0..2 to index groupActive.
     */
    private static void updateEntities() {
        updatePlayer();
        for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
            moveEntity(node);
        }
        for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
            updateEntity(node);
        }
        updateEntity(cursorEntity);
        updateHudFlags();
        aimedEntity = findNearestTarget(false);
        Object[] node = entityList;
        for (int group = 0; group < 3; group++) {
            groupActive[group] = false;
        }
        specialPresent = false;
        enemyNearby = false;
        for (; node != null; node = (Object[]) node[4]) {
            boolean visible = ((boolean[]) node[1])[1];
            if (((byte[]) node[2])[0] == 2 && visible && ((boolean[]) node[1])[0]) {
                if (isSpecialState(node) && ((short[]) node[10])[20] != 0 || ((byte[]) node[2])[7] == 8) {
                    groupActive[((short[]) node[10])[4]] = true;
                }
                // The selected entity links to an entity of its own group, unless it is already
                // linked to one with that group.
                if (dogEntity != null && ((byte[]) dogEntity[2])[7] != 3
                        && ((short[]) node[10])[4] == ((short[]) dogEntity[10])[4]
                        && (dogEntity[6] == null
                        || ((short[]) ((Object[]) dogEntity[6])[10])[4] != ((short[]) dogEntity[10])[4])) {
                    dogEntity[6] = node;
                    linkedTargetHidden = !canAct(node);
                }
            }
            if (((byte[]) node[2])[0] == 6 && visible) {
                specialPresent = true;
            }
            if (!enemyNearby && isActiveEntity(node) && canAct(node) && collidesAt(node, 10, 10)) {
                enemyNearby = true;
            }
        }
    }

    /**
     * buildSpawnRecord gets the variant as passed, which may be -1. Only the type 2 branch below
     * replaces a negative variant with a random one.
     */
    private static Object[] spawnEntity(int type, int posX, int posY, int variant) {
        short[] data;
        createEntity(data = buildSpawnRecord(type, posX, posY, variant));
        if (type == 2) {
            if (variant < 0) {
                variant = randomBelow(4);
            }
            if (huntMode == 3) {
                ((short[]) activeEntity[10])[24] = 0;
            } else {
                ((short[]) activeEntity[10])[24] = (short) (variant >= 2 ? 1 : 0);
            }
            if (variant == 0) {
                ((short[]) activeEntity[10])[12] = (short) randomRange(85, 124);
            } else if (variant == 1) {
                ((short[]) activeEntity[10])[12] = (short) randomRange(125, 184);
            } else if (variant == 2) {
                ((short[]) activeEntity[10])[12] = (short) randomRange(185, 249);
            } else if (variant == 3) {
                ((short[]) activeEntity[10])[12] = 250;
            }
            // Stage group 1 sets slot 24 to 1 after the dialog-3 and variant rules, so it wins
            // over both.
            if (levelIndex / 6 == 1) {
                ((short[]) activeEntity[10])[24] = 1;
            }
            if (((short[]) activeEntity[10])[24] == 1) {
                frameCounter++;
            } else {
                spawnCount++;
            }
            playSound(-2);
        } else if (type == 6) {
            playSound(-2);
        }
        return activeEntity;
    }

    /**
     * A request with the same id as the queued one is ignored, even with a different param; the
     * first param is kept.
     */
    private static void setQueued(int id, int param) {
        if (viewPos == id) {
            return;
        }
        viewPos = id;
        viewTick = param;
    }

    /**
     * Per-frame update. Move flags and entity slots are cleared first so that handleInput and the
     * entity passes rebuild them.
     */
    private static void tick() {
        frameCount++;
        elapsedTicks++;
        updateMessage();
        actionFlags &= ~0xf;
        loudShotFired = false;
        for (int slot = 0; slot < activeNodeCount; slot++) {
            entities[slot] = null;
        }
        if (huntMode != -1) {
            handleInput();
            updateEntities();
            if (hasMap && (buttonMask & 0x10000) != 0 && huntMode != 11) {
                changeState(9);
                // Pausing ends the tick here, so bossFight, displayValue and the menu key are
                // skipped for this tick.
                return;
            }
            bossFight = canSpawnBoss();
        }
        if (displayTarget < displayValue) {
            // Counts down by 2, so with an odd gap it ends one below the target: 13 toward 10 goes
            // 11, then 9.
            displayValue -= 2;
        }
        if ((buttonState & 0x8000) != 0) {
            pushState();
            changeState(10);
            setMenu(16, 1);
            markDirty();
        }
        updateMission();
    }

    private static void startReload() {
        reloading = true;
        reloadTimer = reloadDelays[currentWeapon];
        if (scopeActive) {
            scopeActive = false;
        }
    }

    /**
     * Runs once per tick from handleInput. It handles weapon cycling, hold-to-reload, firing on
     * key release and the step-by-step refill.
     */
    private static void updateWeapons() {
        if ((keysReleased & 0x40000) != 0 && huntMode != 11 && huntMode != 18) {
            int previous = currentWeapon;
            int tries = 0;
            int skip;
            // Cycle to the next usable weapon
            do {
                currentWeapon = (currentWeapon + 1) % 4;
                tries++;
                if (careerMode && huntMode != 0) {
                    // In limited mode only the stage's weapon list decides, with no try limit, so
                    // the list for the stage needs at least one nonzero entry or this loop never
                    // ends.
                    skip = levelConfigs[levelIndex][2 + currentWeapon] == 0 ? 1 : 0;
                } else {
                    // After four tries the index is back at the starting weapon, so having no
                    // other weapon in activeMask means no switch.
                    skip = (activeMask & 1 << currentWeapon) == 0 && tries < 4 ? 1 : 0;
                }
            } while (skip != 0);
            if (previous != currentWeapon) {
                switching = true;
                reloading = clipAmmo[currentWeapon] == 0;
                frameCount = 0;
                boolean wasCharging = scopeActive;
                // Weapon 3 charges only when it still has a round loaded; steadyTimer restarts
                // only when this mode actually changes.
                scopeActive = currentWeapon == 3 && !reloading;
                if (wasCharging != scopeActive) {
                    steadyTimer = 54;
                }
                if (reloading) {
                    startReload();
                }
                markDirty();
            }
            dirtyFlags |= 1;
        }
        // A weapon switch blocks firing for 18 ticks.
        if (switching && frameCount >= 18) {
            switching = false;
        }
        if (steadyTimer < 54) {
            steadyTimer++;
        }
        // Holding the key for 7 ticks without firing starts a reload; reloadTimer is shared with
        // the refill countdown below.
        if ((buttonState & 0x4020) != 0 && !reloading) {
            if ((buttonMask & 0x4020) != 0) {
                reloadTimer = 7;
            }
            reloadTimer--;
            if (reloadTimer <= 0) {
                startReload();
                markDirty();
            }
        }
        if ((keysReleased & 0x4020) != 0) {
            int action = cursorFrame();
            if (!switching && (!reloading || action == 0)) {
                switch (action) {
                    case -1:
                        if (getVariant() == 8 && ((byte[]) aimedEntity[2])[0] == 8) {
                            ((int[]) specialEntity[0])[0] |= 0x400;
                            if ((((int[]) specialEntity[0])[0] & 0x40) != 0) {
                                tutorialProgress = 118;
                                for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
                                    if (((byte[]) node[2])[0] == 8) {
                                        ((int[]) node[0])[0] |= 0x400;
                                        ((short[]) node[10])[13] = -1;
                                    }
                                }
                            } else {
                                tutorialProgress = 117;
                            }
                            changeState(8);
                        }
                        break;
                    case 0:
                        if (dogEntity != null) {
                            chooseTarget(dogEntity);
                            dirtyFlags |= 1;
                        }
                        break;
                    default:
                        if (clipAmmo[currentWeapon] > 0) {
                            int extraDelay = 0;
                            if (currentWeapon == 0) {
                                extraDelay = 4;
                            }
                            // Weapon 0 needs 4 extra ticks between shots.
                            if (lastFireTick + extraDelay < tickCounter) {
                                fireShot();
                            }
                            if (clipAmmo[currentWeapon] == 0) {
                                if (currentWeapon == 2) {
                                    dirtyFlags |= 8;
                                }
                                if (reserveAmmo[currentWeapon] > 0) {
                                    startReload();
                                }
                            }
                        }
                        break;
                }
            }
        }
        if (reloading) {
            // Adds one round every reloadDelays[weapon] ticks, for example every 15 ticks for
            // weapon 2, until it is full or the reserve is empty.
            if (clipAmmo[currentWeapon] < clipSizes[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
                reloadTimer--;
                if (reloadTimer <= 0) {
                    reserveAmmo[currentWeapon]--;
                    clipAmmo[currentWeapon]++;
                    reloadTimer = reloadDelays[currentWeapon];
                }
            } else {
                reloading = false;
                // When reloading ends, weapon 3 goes back into charge mode.
                scopeActive = currentWeapon == 3;
            }
        }
        if (spawnLock > 0) {
            spawnLock--;
        }
    }

    // True if the top tile layer has a tile at the given screen offset
    private static boolean isSolidAt(int dx, int dy) {
        int column = (scrollX + dx) / 11;
        int row = (scrollY + dy) / 11;
        byte layer;
        if ((layer = layoutLayers[levelIndex / 6][layoutIndex * 3 + 2]) == -1) {
            return false;
        }
        int index;
        if ((index = row * cellW[layer] + column) >= 0 && index < cellW[layer] * cellH[layer]) {
            // The byte -1 is the same as the 255 that drawTileLayers treats as empty; only the top
            // layer (layoutIndex * 3 + 2) is checked.
            if (frameData[layer][index] != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the signed shortest distance, in tiles, from the entity's x (position shifted right
     * by 4) to scrollX + offset, on a map that wraps every mapColumns tiles. With mapColumns 100,
     * target 30 and entity 40 give 10, the direct way. Target 10 and entity 90 give -20, through
     * the wrap. On a tie the wrapped way is kept.
     */
    private static int wrappedDistance(Object[] entity, int offset) {
        int targetTileX = scrollX + offset;
        int entityTileX = ((short[]) entity[10])[0] >> 4;
        int direction = 1;
        if (targetTileX > entityTileX) {
            targetTileX = ((short[]) entity[10])[0] >> 4;
            entityTileX = scrollX + offset;
            direction = 0;
        }
        int distance = mapColumns - entityTileX + targetTileX;
        if (entityTileX - targetTileX < mapColumns - entityTileX + targetTileX) {
            direction = direction == 0 ? 1 : 0;
            distance = entityTileX - targetTileX;
        }
        return distance * ((direction != 0) ? -1 : 1);
    }

    private static void nextLaneTurn() {
        if (aimedEntity == null) {
            return;
        }
        if (((boolean[]) aimedEntity[1])[1]
                || ((byte[]) aimedEntity[2])[0] == 5
                || ((byte[]) aimedEntity[2])[0] == 3) {
            return;
        }
        if (!GameCanvas.canAct(aimedEntity)) {
            return;
        }
        boolean swim = true;
        int targetTileX = scrollX + 64;
        int entityTileX = ((short[]) aimedEntity[10])[0] >> 4;
        int temp;
        if (targetTileX > entityTileX) {
            swim = false;
            temp = targetTileX;
            targetTileX = entityTileX;
            entityTileX = temp;
        }
        // This is the same shortest-way test as wrappedDistance with offset 64. swim ends up true
        // exactly when that function would return a negative value, and it picks the left edge (x
        // 2) over the right edge (x 126).
        if ((entityTileX - targetTileX) < (mapColumns - entityTileX + targetTileX)) {
            swim = !swim;
        }
        ((int[]) bulletEntity[0])[0] = 0;
        if (swim) {
            setAnimation(bulletEntity, 2);
            setPosition(bulletEntity, 2, 50);
            drawEntity(bulletEntity, screenGraphics);
        } else {
            setAnimation(bulletEntity, 3);
            setPosition(bulletEntity, 126, 50);
            drawEntity(bulletEntity, screenGraphics);
        }
    }

    private static void fireShot() {
        lastFireTick = tickCounter;
        lastFireTick = tickCounter;
        int laneCount = 0;
        // Sets the number of hits one shot may use up: 1 for lanes 0 and 3, 3 for lane 1, 2 for
        // lane 2. Each updateAction call returns what is left, and the loop below stops at zero.
        laneCount = currentWeapon == 0 || currentWeapon == 3 ? 1 : ((currentWeapon == 1) ? 3 : 2);
        int audioClip = -1;
        if (currentWeapon == 0) {
            audioClip = 4;
        } else if (currentWeapon == 1) {
            audioClip = 6;
        } else if (currentWeapon == 2) {
            audioClip = 5;
        }
        // Lane 3 passes -1.
        playSound(audioClip);

        loudShotFired = currentWeapon != 2;
        clipAmmo[currentWeapon]--;
        int firedColumn = currentWeapon;
        // The search starts at the emptied lane itself and wraps modulo 4, so each lane is checked
        // once. When no lane has ammo and is enabled in activeMask, currentWeapon stays on the
        // empty lane.
        if (clipAmmo[currentWeapon] <= 0 && reserveAmmo[currentWeapon] <= 0) {
            // switch to the next lane that still has ammo
            for (int i = currentWeapon; i < currentWeapon + 4; i++) {
                if ((clipAmmo[i % 4] <= 0 && reserveAmmo[i % 4] <= 0)
                        || (activeMask & (1 << (i % 4))) == 0) {
                    continue;
                }
                currentWeapon = i % 4;
                switching = true;
                reloading = false;
                frameCount = 0;
                final boolean previous = scopeActive;
                // blocked was just cleared, so this is true only on lane 3. steadyTimer goes back to 54
                // only when the value flips.
                scopeActive = ((currentWeapon == 3)
                        && !reloading);
                if (previous != scopeActive) {
                    steadyTimer = 54;
                }
                dirtyFlags |= 1;
                break;
            }
        }
        // currentWeapon may already name the next lane; the shot's hitbox, damage and rewardValue
        // below follow the lane that fired, and the next lane is taken back after them.
        int nextColumn = currentWeapon;
        currentWeapon = firedColumn;
        dirtyFlags |= 4;
        collectNearbyNodes(((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1], hitboxY[currentWeapon]);
        int anyActive = 0;
        for (int iColumn = 0; iColumn < activeNodeCount; iColumn++) {
            if (isActiveEntity(entities[iColumn])) {
                anyActive = 1;
            }
            laneCount = updateAction(entities[iColumn], ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1],
                    laneCount, hitboxY[currentWeapon]);
            if (laneCount <= 0) {
                break;
            }
        }
        // Counted when none of the collected nodes was active, including when none were collected.
        if (anyActive == 0) {
            missedShots++;
        }
        if (currentWeapon == 0) {
            rewardValue = 2;
        } else if (currentWeapon == 1) {
            rewardValue = 5;
        } else if (currentWeapon == 2) {
            rewardValue = 1;
        } else if (currentWeapon == 3) {
            rewardValue = 10;
        }
        currentWeapon = nextColumn;
        // Incremented once per shot, whatever was hit.
        shotsTaken++;
    }

    private static void queueEvent(boolean succeeded, int textId, int event) {
        // Only the first event is kept, and only while timeUntilAction is negative. Later calls are
        // dropped until it is set negative again.
        if (timeUntilAction < 0) {
            timeUntilAction = event;
            saveTxtPos = textId;
            allowSaving = succeeded;
        }
    }

    private static int getVariant() {
        // huntMode 11 and -1 fall back to savedHuntMode.
        return huntMode == 11 || huntMode == -1 ? savedHuntMode : huntMode;
    }

    private static boolean isOutOfAmmo() {
        for (int column = 0; column < 4; column++) {
            // Lanes outside activeMask are ignored, so an activeMask of 0 counts as all clear.
            if ((activeMask & (1 << column)) != 0 && (reserveAmmo[column] > 0 || clipAmmo[column] > 0)) {
                return false;
            }
        }
        return true;
    }

    private static boolean canSpawnBoss() {
        if (huntMode == 11) {
            return false;
        }
        // Variant 8 needs a specialEntity with bit 0x400 set.
        if (GameCanvas.getVariant() == 8
                && (GameCanvas.specialEntity == null
                        || (((int[]) GameCanvas.specialEntity[0])[0]
                                & 0x400) == 0)) {
            return false;
        }
        if (!hasMap) {
            return false;
        }
        if (stepCount > 0 && aimedEntity != null) {
            return false;
        }
        if (pendingCount > 0 && aimedEntity != null) {
            return false;
        }
        if (huntingAid == 8 && callsLeft > 0) {
            return false;
        }
        return true;
    }

    private static void updateLoading() {
        int index;
        drawSoftKeys(screenGraphics, 44, 44);
        // Each call runs one step, chosen by menuIndex. Steps 1 and 2 load one layer per call.
        if (menuIndex == 0) {
            initSounds();
            if (fontAssets[0] == null) {
                loadPack("/su", -1);
                loadFrames(0, resourceData[3], resourceData[4]);
                unloadPack();
            }
            MenuScreen.init();
            if (!MenuScreen.asi_enabled) {
                // Entries already carrying bit 17 no longer equal 286, so a later pass leaves them
                // unchanged.
                for (int i = 0; i < menuLayouts[1].length; i++) {
                    if (menuLayouts[1][i] == 286) {
                        menuLayouts[1][i] = (menuLayouts[1][i] | 1 << 17);
                    }
                }
            }
            getText(0);
            loadPack("/s2", -1);
            bonusCount2 = 10;
            flagMask = 0L;
            // Sets bits 10..15, the layers built in steps 1 (10..13) and 2 (14 and 15).
            for (int i = 10; i < 16; i++) {
                flagMask |= 1 << i;
            }
            backgroundImage = Image.createImage(143, 132);
            bufferGraphics = backgroundImage.getGraphics();
            menuIndex += 1;
            return;
        }
        if (menuIndex == 1) {
            loadLayer();
            if (++bonusCount2 == 14) {
                menuIndex++;
                return;
            }
        } else if (menuIndex == 2) {
            flagMask = flagMask | (1 << bonusCount2);
            loadLayer();
            if (++bonusCount2 == 16) {
                unloadPack();
                menuIndex++;
                activeLayer = Renderer.sprites[15];
                return;
            }
        } else if (menuIndex == 3) {
            if (Renderer.sprites[0] != null) {
                Renderer.sprites[0].release();
            }
            Renderer.sprites[0] = null;
            for (index = 0; index < pressedKeysFlags.length; index++) {
                pressedKeysFlags[index] = true;
            }
            frameCount = -1;
            bonusCount2 = 0;
            // && binds tighter, so this reads (!gameWon && savedHuntMode != 20) || savedHuntMode
            // == 0 || savedHuntMode == -1.
            if (!gameWon && savedHuntMode != 20 || savedHuntMode == 0 || savedHuntMode == -1) {
                if (screenStackTop == -1 && savedHuntMode != 0) {
                    setMenu(0, 2);
                    changeState(2);
                    cursorPos = 2;
                    return;
                }
                playSound(0);
                continueRequested = menuType == 18;
                final boolean lastFlag = GameCanvas.careerMode;
                screenStackTop = -1;
                changeState(2);
                setMenu(1, 1);
                if (savedHuntMode == 0 && !continueRequested) {
                    index = lastFlag ? 2 : 22;
                    final int state = lastFlag ? 1 : 4;
                    changeScreen(index);
                    cursorPos = state;
                    return;
                }
            } else {
                changeState(12);
                resultsPage = 0;
                gameWon = true;
                // Adds this run's total to the grand total. menuIndex is not advanced in this
                // step.
                totalShots += shotsTaken;
            }
        }
    }

    private static void drawStage() {
        drawSoftKeys(screenGraphics, 44, 44);
        if (textRenderer != null) {
            textRenderer.setPalette(4);
            textRenderer.drawString(getText(0), 64, 140, Graphics.TOP | Graphics.HCENTER);
        }
        drawProgressBar(menuIndex, 3);
    }

    private static void restartLevel() {
        reloadLevel(true);
        initLevel();
    }

    private static void reloadLevel(boolean fullReset) {
        releaseArrays();
        initStage(fullReset);
        loadGameAssets();
        resetKeyState();
    }

    private static void loadLayer() {
        int index;
        // bonusCount2 selects both the pack and the entry inside it: 2..3 use /s0, 4..9 /s1,
        // 10..15 /s2, 16..17 /s4, and 18 up /s3. For example, layer 12 is entry 2 of /s2. Below 2
        // the /s0 index would be negative.
        if (bonusCount2 >= 18) {
            // The mask is shifted so its bit 0 lines up with entry 0 of the pack, as the /s0 case
            // does with a shift of 2.
            loadPack("/s3", (int) (GameCanvas.flagMask >> 18));
            index = bonusCount2 - 18;
        } else if (bonusCount2 >= 16) {
            loadPack("/s4", 268435455);
            index = bonusCount2 - 16;
        } else if (bonusCount2 >= 10) {
            loadPack("/s2", -1);
            index = bonusCount2 - 10;
        } else if (bonusCount2 >= 4) {
            loadPack("/s1", 268435455);
            index = bonusCount2 - 4;
        } else {
            loadPack("/s0", (int) (GameCanvas.flagMask >> 2));
            index = bonusCount2 - 2;
        }
        // Only layers whose bit is set in flagMask are built, but the pack is loaded either way. 1
        // << bonusCount2 is an int shift, so the test holds only for layer numbers below 32.
        if ((GameCanvas.flagMask & 1 << bonusCount2) != 0L) {
            Renderer.sprites[bonusCount2] = new Renderer();
            Renderer.sprites[bonusCount2].load(resourceData[index], 0, bonusCount2);
            // Draws into the off-screen buffer before updating the frames, then to the screen
            // after.
            Renderer.setGraphics(bufferGraphics);
            for (int i = 0; i < Renderer.sprites[bonusCount2].palettes.length; i++) {
                Renderer.sprites[bonusCount2].update(i, 0, 0, 0);
            }
            Renderer.setGraphics(screenGraphics);
            // Layers 9 and 17 are kept as imageLoader.
            if (bonusCount2 == 9 || bonusCount2 == 17) {
                imageLoader = Renderer.sprites[bonusCount2];
            }
            releasePackEntry(index);
        }
    }

    private static int variantIndex() {
        // levelIndex / 6 is 0 or 1 here. Each table returns an index within the levels
        // loadGameAssets fills: 0..2 for variant 0, 0..5 for variant 1.
        if (GameCanvas.levelIndex / 6 == 1) {
            if (GameCanvas.huntMode == 8) {
                return 3;
            }
            if (GameCanvas.huntMode == 10) {
                return 5;
            }
            if (GameCanvas.huntMode == 7) {
                return 0;
            }
            if (GameCanvas.huntMode == 5) {
                return 2;
            }
            if (GameCanvas.huntMode == 9) {
                return 1;
            }
            return 0;
        } else {
            if (GameCanvas.huntMode == 5 || GameCanvas.huntMode == 18 || GameCanvas.huntMode == 0) {
                return 1;
            }
            if (GameCanvas.huntMode == 2) {
                return 2;
            }
            return 0;
        }
    }

    private static void updateIntro() {
        drawSoftKeys(screenGraphics, 44, 44);
        final int variantIndex = GameCanvas.levelIndex / 6;
        if (menuIndex == 0) {
            stopSound();
            inTransition = true;
            bonusCount2 = 2;
            menuIndex++;
        } else if (menuIndex == 1) {
            loadLayer();
            if (++bonusCount2 == 4) {
                unloadPack();
                menuIndex++;
            }
        } else if (menuIndex == 2) {
            menuIndex++;
            // Variant 0 goes on to load layers 4..9, ending at 10. Variant 1 loads 16..23, ending
            // at 24.
            bonusCount2 = (1 - variantIndex) * 4 + variantIndex * 16;
        } else if (menuIndex == 3) {
            loadLayer();
            if (++bonusCount2 == (1 - variantIndex) * 10 + variantIndex * 24) {
                unloadPack();
                reloadLevel(true);
                resetKeyState();
                menuIndex++;
            }
        } else if (menuIndex == 4) {
            initLevel();
        }
        // If frameCount starts at -1, the steps before step 4 take 10 calls (1+2+1+6) for variant
        // 0 and 12 calls (1+2+1+8) for variant 1. That ends at 9 and 11, the totals drawLoading
        // passes to the progress bar.
        frameCount++;
        resetKeyState();
    }

    private static void initLevel() {
        inTransition = true;
        GameCanvas.frameX = 0;
        GameCanvas.frameY = 0;
        GameCanvas.highlightY = 0;
        GameCanvas.bossPhase = 0;
        if (GameCanvas.levelIndex / 6 == 0) {
            playSound(8);
        } else {
            playSound(9);
        }
        if (GameCanvas.hasMap) {
            resumeState = 9;
        } else {
            resumeState = 7;
        }
        switch (GameCanvas.huntMode) {
            case 0: {
                GameCanvas.tutorialProgress = 47;
                setScene(0);
                // The tutorial starts in the side view, but its stage has a map: step 62 asks
                // for it (the HUD shows its icon from scene 7 on).
                GameCanvas.hasMap = true;
                break;
            }
            case 1: {
                GameCanvas.tutorialProgress = 76;
                break;
            }
            case 2: {
                GameCanvas.tutorialProgress = 85;
                break;
            }
            case 3: {
                GameCanvas.tutorialProgress = 87;
                break;
            }
            case 4: {
                changeState(9);
                GameCanvas.tutorialProgress = 102;
                break;
            }
            case 5: {
                if (GameCanvas.levelIndex / 6 == 1) {
                    GameCanvas.tutorialProgress = 109;
                    break;
                }
                GameCanvas.tutorialProgress = 108;
                break;
            }
            case 6: {
                GameCanvas.tutorialProgress = 79;
                break;
            }
            case 7: {
                GameCanvas.tutorialProgress = 112;
                break;
            }
            case 8: {
                GameCanvas.tutorialProgress = 115;
                break;
            }
            case 9: {
                GameCanvas.tutorialProgress = 125;
                break;
            }
            case 10: {
                GameCanvas.tutorialProgress = 122;
                break;
            }
            case 12: {
                GameCanvas.tutorialProgress = 131;
                break;
            }
            case 18: {
                setScene(70);
                changeState(7);
                GameCanvas.tutorialProgress = -1;
                break;
            }
            case 20: {
                changeState(9);
                GameCanvas.tutorialProgress = -1;
                break;
            }
            default: {
                GameCanvas.tutorialProgress = -1;
                break;
            }
        }
        // Runs after the switch, so it is the last state set here. It comes after the 9 or 7 set
        // for dialogs 4, 18 and 20.
        changeState(8);
    }

    private static void drawLoading() {
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
        // Step 4 only clears the screen.
        if (menuIndex == 4) {
            return;
        }
        GameCanvas.textRenderer.setPalette(0);
        GameCanvas.textRenderer.drawString(getText(0), 64, 140, Graphics.TOP | Graphics.HCENTER);
        int totalSteps = 9;
        if (GameCanvas.levelIndex / 6 == 1) {
            totalSteps += 2;
        }
        drawProgressBar(frameCount, totalSteps);
    }

    private static void drawProgressBar(final int progress, final int total) {
        GameCanvas.screenGraphics.setColor(-13082592);
        GameCanvas.screenGraphics.drawRect(10, 150, 108, 5);
        GameCanvas.screenGraphics.setColor(7913552);
        // The filled width is 104 * progress / total in integer math; for example, 3 of 9 gives 34. total must
        // not be 0, and an progress above total overruns the 108-pixel frame.
        GameCanvas.screenGraphics.fillRect(12, 152, 104 * progress / total, 2);
    }

    private static void loadGameAssets() {
        createPlayer();
        GameCanvas.playerEntity = createEntityAt(1, -1, 13, 156);
        firstRun = true;
        savedPlayerX = 16 * 64;
        savedPlayerY = 16 * 80;
        bulletEntity = createEntityAt(0, 12, 0, 0);
        ((int[]) GameCanvas.playerEntity[0])[0] |= 4;
        GameCanvas.playerEntity[10] = new short[20];
        if ((GameCanvas.huntingAid & 4) != 0) {
            if (huntMode != 5 && huntMode != 18) {
                dogEntity = createEntity(new short[] { -1, -1, 0x6c, 0xc8, 10, -1, 0, -1, -1, 0, 7, 3 });
            }
        }
        loadPack("/l", -1);
        // Each variant's map takes 20 asset slots: a header (width and height as unsigned bytes),
        // then cells, then tile flags.
        final int mapAsset = 20 * (GameCanvas.levelIndex / 6);
        GameCanvas.mapCellColumns = (GameCanvas.resourceData[mapAsset][0] & 0xFF);
        GameCanvas.mapCellRows = (GameCanvas.resourceData[mapAsset][1] & 0xFF);
        GameCanvas.mapCells = GameCanvas.resourceData[mapAsset + 1];
        GameCanvas.tileTypes = GameCanvas.resourceData[mapAsset + 2];
        int firstLevel = 3;
        int layerCount = 4;
        int assetIndex = 12;
        int levelCount = 3;
        // Variant 0 has levels at assets 3..5 and four layers as header/data pairs from asset 12.
        // Variant 1 has levels 6..11 and two layers from asset 23.
        if (GameCanvas.levelIndex / 6 == 1) {
            firstLevel = 6;
            layerCount = 2;
            assetIndex = 23;
            levelCount = 6;
        }
        GameCanvas.levelData = new byte[6][];
        for (int k = 0; k < levelCount; k++) {
            GameCanvas.levelData[k] = GameCanvas.resourceData[firstLevel + k];
        }
        GameCanvas.frameData = new byte[layerCount][];
        GameCanvas.cellW = new int[layerCount];
        GameCanvas.cellH = new int[layerCount];
        GameCanvas.cellArea = new int[layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            final byte[] layerHeader;
            // mapWidth and mapRows are not reset here, so the comparison uses values left from any
            // earlier load. When a layer exceeds either one, both are taken from that layer.
            if (((layerHeader = GameCanvas.resourceData[assetIndex++])[0] & 0xFF) > GameCanvas.mapWidth
                    || (layerHeader[1] & 0xFF) > GameCanvas.mapRows) {
                GameCanvas.mapWidth = (layerHeader[0] & 0xFF);
                GameCanvas.mapRows = (layerHeader[1] & 0xFF);
                // Cells are 11 pixels wide, and mapHeight is mapColumns × 16; a width of 20 gives
                // 220 and 3520.
                GameCanvas.mapColumns = GameCanvas.mapWidth * 11;
                GameCanvas.mapHeight = GameCanvas.mapColumns << 4;
            }
            GameCanvas.cellW[layer] = (layerHeader[0] & 0xFF);
            GameCanvas.cellH[layer] = (layerHeader[1] & 0xFF);
            GameCanvas.cellArea[layer] = GameCanvas.cellW[layer] * GameCanvas.cellH[layer];
            GameCanvas.frameData[layer] = GameCanvas.resourceData[assetIndex++];
        }
        // Gives 85, 98 and 110. Variant 1 adds 20 to each.
        coords[0] = 40 + 40 + 5;
        coords[1] = 40 + 25 + 33;
        coords[2] = 40 + 25 + 45;
        if (GameCanvas.levelIndex / 6 == 1) {
            coords[0] += 20;
            coords[1] += 20;
            coords[2] += 20;
        }
        layoutIndex = -1;
        loadLevel(variantIndex());
        GameCanvas.scopeActive = false;
        System.gc();
        if (huntMode == 2) {
            scrollX = 264;
        } else if (huntMode == 8) {
            final int[] markerColumns = new int[4];
            final int[] markerRows = new int[4];
            final int specialMarker = randomBelow(4);
            for (int i = 0; i < 4; i++) {
                int column;
                int row;
                int earlier;
                // pick cells that keep a distance of more than 3 from the ones already placed
                do {
                    // Cells stay off the outer border. A cell's pixel position is cell × 11 + 5,
                    // with y offset by 25.
                    column = 1 + randomBelow(GameCanvas.mapCellColumns - 2);
                    row = 1 + randomBelow(GameCanvas.mapCellRows - 2);
                    // The inner loop stops at the first earlier marker within 3 cells on both
                    // axes, and the cell is then drawn again.
                    for (earlier = 0; earlier < i && (Math.abs(column - markerColumns[earlier]) > 3
                            || Math.abs(row - markerRows[earlier]) > 3); earlier++) {
                    }
                } while (earlier < i);
                markerColumns[i] = column;
                markerRows[i] = row;
                createEntity(new short[] { -1, (short) i, (short) (column * 11 + 5),
                        (short) (25 + row * 11 + 5), -1, -1, 0, 0, 0, 0, 8, 0 });
                ((boolean[]) GameCanvas.activeEntity[1])[0] = false;
                ((short[]) GameCanvas.activeEntity[10])[22] = 3;
                ((short[]) GameCanvas.activeEntity[10])[13] = -1;
                // randomBelow(4) was drawn once before the loop, so exactly one of the four
                // markers gets bit 0x40.
                if (i == specialMarker) {
                    ((int[]) GameCanvas.activeEntity[0])[0]
                            = ((int[]) GameCanvas.activeEntity[0])[0] | 0x40;
                }
            }
        } else if (huntMode == 12) {
            final int flip;
            // One coin flip picks both the base (304 or 1744, in the same units as the 16 * 64
            // default) and the entity's column (mapCellColumns - 2 or 1).
            GameCanvas.savedPlayerX = (flip = ((randomBelow(100) < 50) ? 1 : 0)) != 0 ? 304 : 1744;
            GameCanvas.savedPlayerY = 1856;
            final short entityColumn = flip != 0 ? (short) (GameCanvas.mapCellColumns - 2) : 1;
            createEntity(new short[] { -1, -1, (short) (entityColumn * 11 + 5), 41, 21, -1, 0, 0, 0,
                    0, 8, 0 });
            ((boolean[]) GameCanvas.activeEntity[1])[0] = true;
            ((short[]) GameCanvas.activeEntity[10])[14] = 100;
            ((short[]) GameCanvas.activeEntity[10])[13] = 100;
            ((short[]) GameCanvas.activeEntity[10])[22] = 4;
        }
        unloadPack();
    }

    private static void loadLevel(final int levelSlot) {
        if (GameCanvas.layoutIndex == levelSlot) {
            return;
        }
        // The level is marked loaded before the null check, so a missing level is not retried
        // until layoutIndex changes. loadGameAssets sets layoutIndex to -1 to force a reload.
        GameCanvas.layoutIndex = levelSlot;
        clearSprites();
        final short[] record = new short[20];
        int offset = 0;
        final byte[] levelBytes;
        if ((levelBytes = GameCanvas.levelData[levelSlot]) == null) {
            return;
        }
        // records: a length byte followed by that many little-endian shorts
        while (offset < levelBytes.length) {
            final int recordLength;
            if ((recordLength = (levelBytes[offset++] & 0xFF)) == 0) {
                continue;
            }
            for (int i = 0; i < recordLength; i++) {
                // Values are little-endian: bytes 0x34, 0x12 give 0x1234. The buffer is reused, so
                // entries past this record's length keep the previous record's values. A record
                // longer than 20 shorts throws ArrayIndexOutOfBoundsException.
                record[i] = (short) ((levelBytes[offset++] & 0xFF) | (levelBytes[offset++] & 0xFF) << 8);
            }
            if (record[0] == 1) {
                continue;
            }
            if (GameCanvas.huntMode == 10 && record[10] == 10) {
                addEntity(record);
            } else if ((record[9] & 0x10) == 0) {
                if (record[10] == 8 && GameCanvas.specialEntity != null) {
                    // Bits 0x4C0 of the existing entity survive the update. canSpawnBoss reads
                    // 0x400, and the marker placement in loadGameAssets sets 0x40.
                    final int keptBits = ((int[]) GameCanvas.specialEntity[0])[0] & 0x4C0;
                    applyState(GameCanvas.specialEntity, record);
                    applyTiles(GameCanvas.specialEntity, record);
                    ((int[]) GameCanvas.specialEntity[0])[0] = (((int[]) GameCanvas.specialEntity[0])[0] | keptBits);
                } else {
                    createEntity(record);
                }
            }
        }
    }

    private static void clearSprites() {
        for (Object[] node = GameCanvas.entityList; node != null; node = (Object[]) node[4]) {
            // Keeps only nodes whose type is 2, 6, 7 or 8, the bits of 0x1C4.
            if ((0x1C4 & 1 << (((byte[]) node[2])[0])) == 0) {
                removeNode(node);
            }
        }
        // Cleared even when the aimed entity's node was kept above.
        aimedEntity = null;
    }

    /**
     * Per-stage fields are always reset. Score, energy, ammo, statistics and lives are reset only
     * when fullReset is set.
     */
    private static void initStage(boolean fullReset) {
        gameWon = false;
        autoMode = false;
        hasMap = false;
        killStreak = 0;
        combo = 0;
        waveIndex = 0;
        lastHitIndex = -1;
        shotCount = 0;
        killCount = 0;
        if (fullReset) {
            // Only mode 18 carries the score over into startScore.
            if (huntMode == 18) startScore = rangeStartScore;
            else startScore = 0;

            score = 0;
            maxEnergy = 100;
            playerHealth = 100;
            if (careerMode) activeMask = 0;

            // Counting down means the lowest-numbered weapon that is enabled and has reserve ends
            // up as currentWeapon.
            for (loopIndex = 3; loopIndex >= 0; --loopIndex) {
                if (careerMode) reserveAmmo[loopIndex] = levelConfigs[levelIndex][loopIndex + 2];
                else reserveAmmo[loopIndex] = columnOffsets[loopIndex];

                if (careerMode) activeMask |= 1 << loopIndex;
                if ((activeMask & (1 << loopIndex)) != 0 && reserveAmmo[loopIndex] > 0) currentWeapon = loopIndex;

                if (reserveAmmo[loopIndex] > 0) {
                    clipAmmo[loopIndex] = clipSizes[loopIndex];
                    // The first clip is taken out of the reserve. With the default tables weapon 0
                    // starts with clip 4 and reserve 76.
                    reserveAmmo[loopIndex] -= clipAmmo[loopIndex];
                } else clipAmmo[loopIndex] = 0;
            }

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                hitStats[loopIndex] = 0;
                shotStats[loopIndex] = 0;
                collected[loopIndex] = 0;
            }

            // Both start at -1 so the increment in updateGame makes the first frame tick 0.
            castTimer = elapsedTicks = -1;
            penaltyScore = 0;
            bonusPoints = 0;
            callsLeft = 3;
        }

        spawnCount = 0;
        pendingCount = 0;
        stepCount = 0;
        frameCounter = 0;
        startDelay = 45;
        playerHit = false;
        introDelay = 0;
        scrollX = 0;
        scrollXFixed = 0;
        scrollY = 0;
        // Mode 11 is swapped back to the previous mode before the switch, so the underlying mode's
        // settings apply.
        if (huntMode == 11) huntMode = savedHuntMode;

        switch (huntMode) {
            case 0:
                reserveAmmo[0] = 36;
                clipAmmo[0] = 4;
                reserveAmmo[1] = 18;
                clipAmmo[1] = 2;
                activeMask = 3;
                timerEnabled = false;
                missionTarget = 1;
                huntingAid = 4;
                break;
            case 10:
                timerEnabled = false;
                waveIndex = 0;
                startDelay = 0;
                currentWeapon = 1;
                reserveAmmo[1] = 99;
                activeMask = 2;
                break;
            case 2:
                secondaryTotal = 10;
                break;
            case 5:
                // Integer division: levelIndex 0 to 5 needs 7, and higher levels need 10.
                if (levelIndex / 6 == 0) missionTarget = 7;
                else missionTarget = 10;

                introDelay = 48;
                // After a full reset this records -1, because elapsedTicks has not yet advanced.
                markTick = elapsedTicks;
                break;
            case 6:
                missionTarget = 4;
                break;
            case 7:
                missionTarget = 5;
                break;
            case 1:case 4:
                missionTarget = 3;
                break;
            case 9:
                missionTarget = 3;
                break;
            case 3:
                startDelay = 45;
                break;
            case 18:
                startDelay = 27;
                targetsHit = 0;
                shotsFired = 0;
                targetsMissed = 0;
                roundTime = 0;
                roundBonus = 0;
                roundScore = 0;
                roundIndex = 0;
                break;
            default:
        }
    }

    /**
     * Releases slots 2–9 and 16–23. Slots 0, 1, 10–15 and 24 are kept; 14 and 15 belong to
     * clearHudSprites.
     */
    private static void releaseStageSprites() {
        for (int index = 2; index < 4; ++index) {
            if (Renderer.sprites[index] != null) Renderer.sprites[index].release();
            Renderer.sprites[index] = null;
        }

        for (int index = 4; index < 10; ++index) {
            if (Renderer.sprites[index] != null) Renderer.sprites[index].release();
            Renderer.sprites[index] = null;
        }

        for (int index = 16; index < 24; ++index) {
            if (Renderer.sprites[index] != null) Renderer.sprites[index].release();
            Renderer.sprites[index] = null;
        }

        imageLoader = null;
    }

    private static void releaseArrays() {
        spareEntities = null;
        effectObjects = null;
        caughtEntity = null;
        Object[] entity = entityList;
        Object[] next = null;

        // unlink the entity chain so each node can be collected
        while (entity != null) {
            // Clearing each next link, index 4, before moving on means no node is kept reachable
            // by a node that is still referenced.
            next = entity;
            entity = (Object[]) entity[4];
            next[4] = null;
        }

        entityList = null;
        effectObjects = null;
        spareEntities = null;
        pickupEntity = null;
        playerEntity = null;
        scriptTarget = null;
        hudEntity = null;
        specialEntity = null;
        dogEntity = null;
        cursorEntity = null;
        markerEntity = null;
        bonusEntity = null;
        targetEntity = null;
        caughtEntity = null;

        if (burrowEntities != null) {
            for (int index = 0; index < burrowEntities.length; ++index) burrowEntities[index] = null;
        }
        burrowCount = 0;

        for (int index = 0; index < entities.length; ++index) entities[index] = null;
        clearNodes();
        resourceData = (byte[][]) null;
        levelData = (byte[][]) null;
        tileXs = null;
        tileYs = null;
        tileTypes = null;
        tileLayers = (byte[][]) null;
        // Requested only after every large array reference above has been dropped.
        System.gc();
    }

    private static void clearHudSprites() {
        for (int index = 14; index < 16; ++index) {
            if (Renderer.sprites[index] != null) Renderer.sprites[index].release();
            Renderer.sprites[index] = null;
        }

        activeLayer = null;
    }

    private static void setMode(int mode, int arg) {
        huntMode = mode;
        if (careerMode) {
            huntingAid = (byte) levelConfigs[levelIndex][6];
            timerEnabled = levelConfigs[levelIndex][7] == 0;
        } else if (huntMode == 18) {
            timerEnabled = false;
            huntingAid = 2;
        } else timerEnabled = true;

        // Mode 0 always uses levelIndex 4, whatever the branch above chose.
        if (huntMode == 0) huntingAid = 4;

        // bit set of sprite slots the mode needs
        flagMask = 0L;
        flagMask |= 8192L;
        for (int i = 2; i <= 4; ++i) flagMask |= 1 << i;
        if (huntMode != 18) flagMask &= ~8L;
        // Forcing levelIndex here comes after the careerMode branch above has already read
        // levelConfigs with the old value, but before ds is computed, so mode 18 always takes the
        // first range.
        if (huntMode == 18) levelIndex = 1;
        int ds = levelIndex / 6;
        // ds selects the sprite range: 0 gives slots 4..9, 1 gives 16..23, the same ranges
        // releaseStageSprites releases. The formulas only make sense for ds of 0 or 1.
        int start = (1 - ds) * 4 + ds * 16;
        int end = (1 - ds) * 10 + ds * 24;
        for (int i = start; i < end; ++i) flagMask |= 1 << i;
        if (huntMode != 10) {
            // Bits 19 and 20 stay set only in mode 10, and bit 21 only in mode 12.
            flagMask &= ~1048576L;
            flagMask &= ~524288L;
        }
        if (huntMode != 12) flagMask &= ~2097152L;
        switch (huntMode) {
            case 10:
                flagMask &= ~4L;
                flagMask &= ~4194304L;
                flagMask &= ~8388608L;
                break;
            case 12:
                flagMask &= ~4L;
                break;
            case 18:
                flagMask &= ~4L;
                break;
            case 3:
                flagMask &= ~16L;
                flagMask &= ~32L;
                break;
            case 5:
                flagMask &= ~16L;
                flagMask &= ~32L;
                break;
        }
    }

    private static void loadResources() {
        // Resources are parsed only once, while slot 0 is still empty; the raw data is released
        // once parsing is done.
        if (Renderer.sprites[0] == null) {
            loadPack("/su", -1);

            Renderer.sprites[0] = new Renderer();
            Renderer.sprites[0].load(resourceData[0], 0, 0);

            Renderer.sprites[1] = new Renderer();
            Renderer.sprites[1].load(resourceData[1], 0, 1);

            Renderer.sprites[24] = new Renderer();
            Renderer.sprites[24].load(resourceData[2], 0, 24);

            loadFrames(0, resourceData[3], resourceData[4]);
            getText(0);

            Renderer.spriteImage = resourceData[5];
            textRenderer = new Renderer();
            // The first byte holds the row count in its high nibble and the column count in its
            // low nibble.
            textRenderer.rows = (resourceData[6][0] & 240) >> 4;

            int cols = resourceData[6][0] & 15;
            textRenderer.tiles = new short[textRenderer.rows][cols];

            // each entry packs a 4-bit-per-channel colour into two bytes
            for (int row = 0; row < textRenderer.rows; ++row) {
                for (int col = 0; col < cols; ++col) {
                    // The shift binds after the addition, so this is 1 + 2*(row*cols + col); with
                    // cols 3, row 1, col 2 it gives 11. The leading 1 skips the size byte.
                    int offset = (row * cols + col << 1) + 1;
                    int red = (resourceData[6][offset] & 15) << 4;
                    int green = resourceData[6][offset + 1] & 240;
                    int blue = (resourceData[6][offset + 1] & 15) << 4;

                    // The nibbles land as 0xF000 | a<<8 | b<<4 | c, so bytes 0x0A, 0x3C give
                    // 0xFA3C. The short cast leaves every entry negative, so readers must mask
                    // with 0xFFFF before widening.
                    textRenderer.tiles[row][col] = (short)(61440 + ((red & 240) << 4) + (green & 240) + ((blue & 240) >> 4));
                }
            }

            // The tail after the header byte and the 2-byte table holds the record count, the
            // shift, then the record data.
            int base = 1 + (textRenderer.rows * cols << 1);

            textRenderer.count = resourceData[6][base++] & 255;
            textRenderer.shift = resourceData[6][base++];
            textRenderer.data = new byte[resourceData[6].length - base];
            System.arraycopy(resourceData[6], base, textRenderer.data, 0, textRenderer.data.length);
            textRenderer.offsets = new short[textRenderer.count];

            short pos = 0;
            for (int i = 0; i < textRenderer.count; ++i) {
                textRenderer.offsets[i] = pos;
                // Each record is 2 + 2*(high nibble + low nibble) bytes, read from its second
                // byte; with nibbles 2 and 3 the next record starts 12 bytes on. Offsets are
                // shorts, so data past 32767 bytes would wrap.
                pos = (short)(pos + 1 + (((textRenderer.data[pos + 1] & 240) >> 4) + (textRenderer.data[pos + 1] & 15) << 1) + 1);
            }

            unloadPack();
        }

        // Frame 22 ends the intro; drawIntro blanks the screen on that frame.
        if (introFrame == 22) {
            unloadPack();
            changeState(3);
        }

        frameCount++;
    }

    private static void drawIntro() {
        // The screen is cleared on the first frame and on frame 10 only, so the logo is not
        // redrawn over black every frame.
        if (introFrame == 10 || frameCount == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }

        if (Renderer.sprites[0] != null) Renderer.sprites[0].drawFrame(0, 64, 80, 0);
        if (introFrame == 22) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }

        introFrame++;
        drawSoftKeys(screenGraphics, 44, 44);
    }

    private static void resetLevel() {
        steadyTimer = 54;
        // Marks the map for a full redraw in drawScene.
        clearPending = -1;
        ((short[])playerEntity[3])[0] = (short) savedPlayerX;
        ((short[])playerEntity[3])[1] = (short) savedPlayerY;
        stepCount = 0;

        for (Object[] entity = entityList; entity != null; entity = (Object[])entity[4]) resetEntity(entity);
        if (dogEntity != null) {
            setState(dogEntity, 0);
            dogEntity[6] = null;
        }
    }

    private static void arrangeObjects() {
        // The position is saved before being overwritten with the fixed 13,156 below; resetLevel
        // restores it.
        savedPlayerX = ((short[])playerEntity[3])[0];
        savedPlayerY = ((short[])playerEntity[3])[1];

        byte tileValue = getTileAt(savedPlayerX, savedPlayerY);
        Object[] entity = entityList;

        while (entity != null) {
            if (((byte[])entity[2])[0] == 8 && scaledDistance(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1]) < 3136L) {
                specialEntity = entity;
                ((boolean[])specialEntity[1])[0] = true;
                // A nearby vehicle's own tile value replaces the one under the player.
                tileValue = (byte)((short[])specialEntity[10])[22];
                if (huntMode == 12) timerEnabled = false;
                break;
            }

            entity = (Object[])entity[4];
        }

        levelArranged = true;
        if (huntMode == 0 && scene == 8) tileValue = 0;

        loadLevel(tileValue);
        // The tutorial path returns early and skips the deactivation passes and the clip refill
        // below.
        if (huntMode == 0 && tutorialProgress == 67) {
            scrollX = 128;
            scrollXFixed = scrollX << 4;
            scriptTarget = null;
            currentWeapon = 0;

            // keep only one active enemy for the tutorial
            for (entity = entityList; entity != null; entity = (Object[])entity[4]) {
                if (((byte[])entity[2])[0] == 2 && ((boolean[])entity[1])[0]) {
                    if (scriptTarget == null) scriptTarget = entity;
                    else {
                        ((boolean[])entity[1])[0] = false;
                        stepCount--;
                    }
                }
            }

            ((short[])scriptTarget[10])[0] = (short) toScreenX(-32);
            ((int[])scriptTarget[0])[0] &= -2;
            setState(scriptTarget, 14);
            ((int[])scriptTarget[0])[2] = Integer.MAX_VALUE;
            setAnimState(scriptTarget, 1);
            ((short[])scriptTarget[10])[4] = 1;
            ((short[])scriptTarget[10])[1] = (short)(coords[((short[])scriptTarget[10])[4]] << 4);
            updateAnimation(scriptTarget);
            updateEntities();
            
            ((short[])playerEntity[3])[0] = 13;
            ((short[])playerEntity[3])[1] = 156;
            scrollY = 0;
            markDirty();
            return;
        }

        // Two passes: every enemy and mine (types 2 and 6) is switched off first, then only those
        // near the player are switched back on and launched. Everything else is always active.
        for (entity = entityList; entity != null; entity = (Object[])entity[4]) {
            if (((boolean[])entity[1])[0] && (((byte[])entity[2])[0] == 2 || ((byte[])entity[2])[0] == 6)) {
                ((boolean[])entity[1])[0] = false;
            }
        }

        for (entity = entityList; entity != null; entity = (Object[])entity[4]) {
            if (((byte[])entity[2])[0] != 2 && ((byte[])entity[2])[0] != 6) {
                ((boolean[])entity[1])[0] = true;
            } else {
                long distance;
                if ((distance = scaledDistance(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1])) < 3136L) {
                    ((boolean[])entity[1])[0] = true;
                    launchEntity(entity);
                }
            }
        }

        ((short[])playerEntity[3])[0] = 13;
        ((short[])playerEntity[3])[1] = 156;
        scrollY = 0;
        if (huntMode == 8) scrollX = 0;
        else if (huntMode == 12 && specialEntity != null) scrollX = (((short[])specialEntity[10])[0] >> 4) - 64;
        scrollLocked = false;
        // refill the current weapon's clip from its reserve
        if (clipAmmo[currentWeapon] < clipSizes[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
            int amount;
            if ((amount = clipSizes[currentWeapon] - clipAmmo[currentWeapon]) > reserveAmmo[currentWeapon]) amount = reserveAmmo[currentWeapon];
            clipAmmo[currentWeapon] += amount;
            reserveAmmo[currentWeapon] -= amount;
        }

        markDirty();
    }


    private static void updateGame() {
        frameCount++;
        elapsedTicks++;

        // This button bit pushes the current state and opens the pause screen, then clears the
        // keys so the press is not handled twice.
        if ((buttonState & 32768) != 0) {
            pushState();
            changeState(10);
            setMenu(16, 1);
            resetKeyState();
        }

        int countA = 0;
        int countB = 0;
        int countC = 0;
        int spawnTotal = 10;
        int drops = 4;

        if (huntMode == 0) spawnTotal = 3;
        else if (careerMode) {
            countA = levelConfigs[levelIndex][8];
            countB = levelConfigs[levelIndex][9];
            countC = levelConfigs[levelIndex][10];
            spawnTotal = countA + countB + countC;
            drops = levelConfigs[levelIndex][11];
        }

        // Tops the combined live and reserve count back up to spawnTotal each frame. With
        // careerMode the config counts are used in order A, then B, then type 2 for the rest.
        while (spawnCount + frameCounter < spawnTotal) {
            int type = 0;
            if (careerMode) {
                if (countA > 0) {
                    type = 0;
                    --countA;
                } else if (countB > 0) {
                    type = 1;
                    --countB;
                } else {
                    type = 2;
                }
            } else {
                int roll;
                // A roll below 20 gives type 3, above 50 gives type 0, and anything else gives
                // type 1 or 2.
                if ((roll = randomBelow(100)) < 20) type = 3;
                else if (roll > 50) type = 0;
                else type = randomRange(1, 2);
            }

            // Mode 3 never spawns types above 1.
            if (huntMode == 3 && type >= 2) type = 1;

            Object[] entity = spawnEntity(2, -1, -1, type);

            // place away from the player
            do {
                ((short[])entity[3])[0] = (short) randomRange(80, 1968);
                ((short[])entity[3])[1] = (short) randomRange(480, 2080);
            } while (scaledDistance(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1]) < 3136L);

            ((boolean[])entity[1])[0] = false;
            resetEntity(entity);
        }

        // Mines exist only in the second levelIndex group (levelIndex 6 to 11).
        if (levelIndex / 6 == 1) {
            while (pendingCount < drops) {
                Object[] entity = spawnEntity(6, -1, 0, 0);
                
                do {
                    ((short[])entity[3])[0] = (short) randomRange(80, 1968);
                    ((short[])entity[3])[1] = (short) randomRange(480, 2080);
                } while (scaledDistance(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1]) < 3136L);

                ((boolean[])entity[1])[0] = false;
                resetEntity(entity);
            }
        }

        // Opening the map needs a matching button, a map on offer, and in the tutorial at least
        // progress 67. It rearranges objects and returns before any sprite is updated this frame.
        if ((buttonMask & 49184) != 0 && (mapAvailable || mapRequested) && (huntMode != 0 || tutorialProgress >= 67)) {
            scrollBounds[0] = (((short[])playerEntity[3])[0] - 224) / 5;
            scrollBounds[1] = (((short[])playerEntity[3])[1] - 224 - 400) / 5;
            scrollBounds[2] = (2048 - (((short[])playerEntity[3])[0] + 224)) / 5;
            scrollBounds[3] = (2160 - (((short[])playerEntity[3])[1] + 224)) / 5;
            scrollBounds[0] = scrollBounds[0] < 0 ? 0 : scrollBounds[0];
            scrollBounds[1] = scrollBounds[1] < 0 ? 0 : scrollBounds[1];
            // Indexes 2 and 3 become far edges (near edge plus span) and rely on 0 and 1 being
            // clamped first. A player at x 1000 gives left 155 and span 164, so right edge 319.
            scrollBounds[2] = scrollBounds[2] < 0 ? 0 : scrollBounds[0] + scrollBounds[2];
            scrollBounds[3] = scrollBounds[3] < 0 ? 0 : scrollBounds[1] + scrollBounds[3];
            transitionStep = 0;
            arrangeObjects();
            changeState(7);
            softKeysDirty = -1;
            return;
        }

        mapRequested = false;
        updateSprite(playerEntity);
        for (Object[] entity = entityList; entity != null; entity = (Object[])entity[4]) updateSprite(entity);
        updateMessage();
        updateMission();
    }

    private static void computeTime() {
        // Mode 20 has a fixed limit of 2700 ticks; the others read it from the level config.
        timeLimit = huntMode == 20 ? 2700 : levelConfigs[levelIndex][1];

        timeLeft = elapsedTicks;
        if (timeLimit > 0) timeLeft = timeLimit - elapsedTicks;
        if (timeLeft < 0) timeLeft = 0;

        // Nine ticks count as a second, so 2700 ticks show as 5:00. A limit of 0 or less shows
        // elapsed time counting up instead.
        seconds = timeLeft / 9;
        minutes = seconds / 60;
        seconds %= 60;
    }

    private static void drawScene() {
        screenGraphics.setClip(0, 0, 128, 160);

        int[] playerBox = new int[]{(((short[])playerEntity[3])[0] >> 4) - 15, (((short[])playerEntity[3])[1] >> 4) - 15, (((short[])playerEntity[3])[0] >> 4) + 15, (((short[])playerEntity[3])[1] >> 4) + 15};
        int[] viewArea = new int[]{0, 25, 128, 135};
        int x = 0;
        int y = 0;

        // redraw the tile map into the off-screen image
        if (clearPending != 0) {
            Renderer.setGraphics(bufferGraphics);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 128, 132);

            for (int row = 0; row < mapCellRows; ++row) {
                for (int col = 0; col < mapCellColumns; ++col) {
                    imageLoader.drawFrame(mapCells[row * mapCellColumns + col] & 255, x, y, 0);
                    x += 11;
                }

                y += 11;
                x = 0;
            }

            Renderer.setGraphics(screenGraphics);
            clearPending = 0;
            softKeysDirty = -1;
        }

        textRenderer.setPalette(4);
        if (softKeysDirty != 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 137, 128, 23);
            drawSeparatorLine(screenGraphics, 23, -40928, -1129114);
            drawSeparatorLine(screenGraphics, 135, -1129114, -40928);
            textRenderer.setPalette(4);
            textRenderer.drawString(getText(167), 64, 149, Graphics.VCENTER | Graphics.HCENTER);
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 23);

        // The map hint blinks, shown on 4 ticks out of every 7.
        if ((mapAvailable || mapRequested) && tickCounter % 7 < 4) {
            textRenderer.setPalette(4);
            textRenderer.drawString(getText(27), 64, 12, Graphics.VCENTER | Graphics.HCENTER);
        }

        screenGraphics.setClip(0, 25, 128, 110);
        screenGraphics.drawImage(backgroundImage, 0, 25, 0);

        if (huntMode != 0) {
            computeTime();
            Renderer.setGraphics(screenGraphics);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(5, 8, 30, 9);
            textRenderer.setPalette(4);
            // Seconds are zero-padded to two digits.
            textRenderer.drawString(minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds), 5, 12, Graphics.VCENTER | Graphics.LEFT);
        }

        // Positions are fixed point; the shift by 4 converts them to pixels.
        Renderer.sprites[11].drawFrame(21, ((short[])playerEntity[3])[0] >> 4, ((short[])playerEntity[3])[1] >> 4, 0);
        // This is cleared every frame, so whatever offers the map must set it again each frame for
        // the hint to stay.
        mapAvailable = false;

        for (Object[] entity = entityList; entity != null; entity = (Object[])entity[4]) drawOverlay(entity, screenGraphics);
        drawOverlay(playerEntity, screenGraphics);

        screenGraphics.setClip(0, 0, 128, 160);
        drawMessage();
        drawSoftKeys(screenGraphics, 12, 44);
        softKeysDirty = 0;
    }

    // Looks up the tile type under a fixed-point map position.
    private static byte getTileAt(int x, int y) {
        // Positions carry 4 fractional bits and cells are 11 pixels, so x = 352 (22 px) gives
        // column 22 / 11 = 2. Rows start 25 pixels down, and the division truncates toward zero,
        // so up to 10 pixels above that origin still lands in row 0.
        int column = (x >> 4) / 11;
        int row;
        int cell;
        // Only the flattened cell index is range-checked; anything outside 0..mapWidth*mapHeight-1
        // yields tile type 0.
        if ((cell = (row = ((y >> 4) - 25) / 11) * mapCellColumns + column) >= 0 && cell < mapCellColumns * mapCellRows) {
            int tile = mapCells[cell] & 0xffff;
            int type;
            return (byte) (type = tileTypes[tile] & 0xff);
        }
        return 0;
    }

    /**
     * Saves state, menu and cursor on a stack stored across savedStates, savedMenus and savedCursors, with
     * screenStackTop as the top index (-1 when empty). At most 8 nested saves fit.
     */
    private static void pushState() {
        screenStackTop++;
        savedStates[screenStackTop] = gameState;
        savedMenus[screenStackTop] = menuType;
        savedCursors[screenStackTop] = cursorPos;
        cursorPos = 1;
        frameCount = 0;
    }

    /**
     * The saved menu is restored only when the state after changeState is 2 or 10; other states
     * keep their own screen.
     */
    private static void popState() {
        changeState(savedStates[screenStackTop]);
        if (gameState == 2 || gameState == 10) {
            setMenu(savedMenus[screenStackTop], savedCursors[screenStackTop]);
        }
        screenStackTop--;
    }

    private static void changeScreen(int screen) {
        pushState();
        setMenu(screen, 1);
        // A nonzero clearPending makes drawCurrentView rebuild the buffered background on the next
        // frame.
        clearPending = -1;
    }

    private static void setMenu(int menuId, int cursor) {
        if (menuId == 1) {
            careerMode = false;
            // Entry 2 of menu 1 is shown only while completedLevels is between 1 and 4094.
            if (completedLevels > 0 && completedLevels < 4095) {
                menuLayouts[1][1] = 2;
            } else {
                // 131074 is 0x20000 | 2: the same entry 2 with the hidden bit set.
                menuLayouts[1][1] = 131074;
            }
        }
        // Script layout: [0] title text id, [1..length-3] entries, [length-2] command for the
        // 0x8000 key, [length-1] command for the back keys.
        currentScript = menuLayouts[menuId];
        menuType = menuId;
        cursorPos = cursor;
        actionPhase = 3;
        animOffset = currentScript[currentScript.length - 2];
        animTarget = currentScript[currentScript.length - 1];
        visibleItemCount = currentScript.length - 3;
        // Hidden entries are skipped and do not count as visible.
        for (int index = 1; index <= currentScript.length - 3; index++) {
            if ((currentScript[index] & 0x20000) != 0) {
                visibleItemCount--;
                // The loop runs in ascending order, so a run of hidden entries pushes the cursor
                // past every one of them.
                if (cursorPos == index) {
                    cursorPos++;
                }
            }
        }
        dirtyFlags = -1;
        clearPending = -1;
    }

    /**
     * Draws the title and the entry list into the buffer graphics. The title goes to the screen
     * itself.
     */
    private static void drawMenu(Graphics graphics, int anchor) {
        Renderer.setGraphics(screenGraphics);
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 160);
        // Title id 44 means no title.
        if ((currentScript[0] & 0xffff) != 44) {
            textRenderer.setPalette(3);
            textRenderer.drawString(getText(currentScript[0] & 0xffff).toUpperCase().getBytes(), 64, 7, Graphics.VCENTER | Graphics.HCENTER);
        }
        if (menuType == 1) {
            textRenderer.setPalette(0);
            textRenderer.drawString(getText(263), 64, 153, Graphics.VCENTER | Graphics.HCENTER);
        }
        Renderer.setGraphics(graphics);
        // RIGHT aligns right at x 108, LEFT aligns left at x 20, anything else centers at 64.
        // OR-ing in VCENTER adds vertical centering.
        int x = anchor == Graphics.RIGHT ? 108 : anchor == Graphics.LEFT ? 20 : 64;
        int textAnchor = anchor | Graphics.VCENTER;
        int height = visibleItemCount * 10;
        if (menuType == 5) {
            height <<= 1;
        }
        // Entries are 10 pixels apart and centered near y 80. With 4 visible entries: height 40,
        // top 80 - 20 - 5 = 55.
        int top = 80 - height / 2 - 5;
        if (menuType == 2) {
            top += 0;
        } else if (menuType == 3 || menuType == 4) {
            top -= 10;
        }
        // The buffer is blitted at y 14, so buffer coordinates are shifted up by 14. In the
        // example above, top becomes 41.
        top -= 14;
        textRenderer.setPalette(4);
        int end = currentScript.length - 2;
        int row = 1;
        for (int index = 1; index < end; index++) {
            int item;
            if (((item = currentScript[index]) & 0x20000) == 0) {
                if (item == 286) {
                    textRenderer.setPalette(5);
                    // Stored in screen coordinates (the 14 added back) for the blinking marker in
                    // drawItemDetails.
                    highlightY = 14 + top + row * 10 - 4;
                } else if (isLocked(item)) {
                    textRenderer.setPalette(6);
                } else {
                    textRenderer.setPalette(4);
                }
                int y = top + row * 10;
                if (menuType == 9) {
                    textRenderer.drawString(getOptionLabel(item & 0xffff), x, y, textAnchor);
                } else {
                    textRenderer.drawString(getText(item & 0xffff).toUpperCase(), x, y, textAnchor);
                }
                // Menu 5 gives each entry a second row holding its current value.
                if (menuType == 5) {
                    row++;
                    textRenderer.drawString(getOptionLabel(item & 0xffff), x, top + row * 10, textAnchor);
                }
                row++;
            }
        }
        Renderer.setGraphics(screenGraphics);
    }

    /**
     * Redraws the selected entry over the buffered list, along with its price or status line and
     * the credits line. This draws straight to the screen, so top has no 14-pixel shift.
     */
    private static void drawItemDetails(int anchor) {
        int x = anchor == Graphics.RIGHT ? 108 : anchor == Graphics.LEFT ? 20 : 64;
        int textAnchor = anchor | Graphics.VCENTER;
        int height = visibleItemCount * 10;
        if (menuType == 5) {
            height <<= 1;
        }
        int top = 80 - height / 2 - 5;
        if (menuType == 2) {
            top += 0;
        } else if (menuType == 3 || menuType == 4) {
            top -= 10;
        }
        int item = currentScript[cursorPos];
        int visibleCursor = cursorPos;
        // Converts the script index into a row count by ignoring hidden entries in front of the
        // cursor.
        for (int index = 1; index < cursorPos; index++) {
            if ((currentScript[index] & 0x20000) != 0) {
                visibleCursor--;
            }
        }
        if (showHighlight && menuType == 1 && highlightY > 0) {
            dirtyFlags = -1;
            // The marker shows on 5 of every 7 ticks, which makes it blink.
            if (tickCounter % 7 < 5) {
                activeLayer.drawFrame(6, 1, highlightY, 0);
            }
        }
        int y = top + visibleCursor * 10;
        if (menuType == 5) {
            // Every earlier entry in menu 5 used two rows.
            y += (visibleCursor - 1) * 10;
        }
        if (item == 209 || item == 208 || item >= 210 && item < 238) {
            int price = 0;
            String text = "";
            if (item == 209) {
                price = 30000;
            } else if (item >= 210 && item < 238) {
                // The shift binds looser than the subtraction. Items 210..213 read levelConfigs
                // rows 0 or 6, items 214..237 read rows 0..11 (216 gives row 1), and column 12 is
                // scaled by 100.
                price = (item < 214 ? levelConfigs[(item - 210 >> 1) * 6][12] : levelConfigs[item - 214 >> 1][12]) * 100;
                text = getOptionLabel(item + 1 & 0xffff);
            }
            if (!isLocked(item)) {
                textRenderer.setPalette(0);
                if (menuType == 3 || menuType == 4) {
                    // Menu 3 maps cursor rows to unlock bits 0..5 and menu 4 to bits 6 and up.
                    // Cursor 2 in menu 4 tests bit 7.
                    int bit = cursorPos - 1;
                    if (menuType == 4) {
                        bit += 6;
                    }
                    if ((completedLevels & 1 << bit) != 0) {
                        text = getText(155);
                    }
                }
            } else {
                textRenderer.setPalette(0);
                text = getOptionLabel(247) + " " + getOptionLabel(45) + formatNumber(price) + getOptionLabel(46);
            }
            textRenderer.layoutText(text.getBytes(), 122, 160);
            textRenderer.drawLines(text.getBytes(), Renderer.lineBreaks, 64, 135, 0, -1, Graphics.BOTTOM | Graphics.HCENTER);
            screenGraphics.setClip(0, 0, 128, 160);
            textRenderer.drawString(getText(185) + getText(45) + formatNumber(careerScore) + getText(46), 64, 153, Graphics.VCENTER | Graphics.HCENTER);
        }
        if ((2 <= menuType && menuType <= 4 || menuType == 5 || menuType == 6) && isLocked(item)) {
            textRenderer.setPalette(2);
        } else {
            textRenderer.setPalette(7);
        }
        if (menuType == 2) {
            Renderer.sprites[14].drawFrame(cursorPos - 1, 64, 25, 0);
        }
        if (menuType == 5) {
            textRenderer.drawString(getOptionLabel(item & 0xffff), x, y + 10, textAnchor);
            return;
        }
        if (menuType == 9) {
            textRenderer.drawString(getOptionLabel(item & 0xffff), x, y, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        textRenderer.drawString(getText(item & 0xffff).toUpperCase(), x, y, textAnchor);
    }

    // Builds a menu label, adding the current value for toggles and selectors.
    private static String getOptionLabel(int id) {
        String label = getText(id);
        if (id == 35) {
            label = label + ": " + getText(audioAvailable ? 36 : 37);
        }
        if (id == 26) {
            label = label + ": " + getText(bonusEnabled ? 36 : 37);
        }
        if (id == 207) {
            // optionValues[1] is 0 or 1, so this gives text id 210 or 212.
            int textId = 210 + (optionValues[1] << 1);
            int style = textRenderer.palette;
            // "\\2" switches the text to style 2 for locked choices, and the trailing "\\" plus
            // the current palette (style) switches back.
            label = "< " + (isLocked(textId) ? "\\2" : "") + getText(textId) + "\\" + style + " >";
        }
        if (id == 202) {
            int textId = 162 + optionValues[2];
            int style = textRenderer.palette;
            label = "< " + (isLocked(textId) ? "\\2" : "") + getText(textId) + "\\" + style + " >";
        }
        if (id == 203) {
            int textId = 162 + optionValues[3];
            int style = textRenderer.palette;
            label = "< " + (isLocked(textId) ? "\\2" : "") + getText(textId) + "\\" + style + " >";
        }
        if (id == 204) {
            label = "< " + getText(205 + optionValues[4]) + " >";
        }
        return label.toUpperCase();
    }

    private static void updateState() {
        isFlipped = (gameState == 10);
        if (isFlipped)
            stopSound();
        selectedIndex = 0;
        actionPhase++;
        handleMenuInput();
    }

    // Process menu input.
    private static void handleMenuInput() {
        if (buttonMask != 0)
            dirtyFlags = -1;
        // Up. The cursor wraps from the first entry to the last.
        if ((buttonMask & 0x404) != 0) {
            do {
                cursorPos--;
                if (cursorPos <= 0)
                    cursorPos = currentScript.length - 3;
            } while ((currentScript[cursorPos] & 0xa0000) != 0);
            actionPhase = 0;
        }
        // Move down.
        else if ((buttonMask & 0x900) != 0) {
            do {
                cursorPos++;
                if (cursorPos > currentScript.length - 3)
                    cursorPos = 1;
            } while ((currentScript[cursorPos] & 0xa0000) != 0);
            actionPhase = 0;
        }
        // Adjust options.
        else if ((buttonMask & 0x2040) != 0) {
            if (menuType == 5) {
                clearPending = -1;
                // Only menu 5 has adjustable values. The cursor is never 0 here, so the zero limit
                // at index 0 is never used as a divisor.
                optionValues[cursorPos] = (optionValues[cursorPos] + 1) % optionLimits[cursorPos];
                // Rows 2 and 3 may not hold the same value; a collision is stepped once more. With
                // row 3 at 1, moving row 2 from 0 to 1 makes it 2.
                if (optionValues[2] == optionValues[3])
                    optionValues[cursorPos] = (optionValues[cursorPos] + 1) % optionLimits[cursorPos];
            }
            actionPhase = 0;
        } else if ((buttonMask & 0x1010) != 0) {
            if (menuType == 5) {
                clearPending = -1;
                // The limit is added before the modulo so stepping down from 0 wraps to limit - 1,
                // e.g. (0 - 1 + 4) % 4 = 3.
                optionValues[cursorPos] =
                        (optionValues[cursorPos] - 1 + optionLimits[cursorPos]) % optionLimits[cursorPos];
                if (optionValues[2] == optionValues[3])
                    optionValues[cursorPos] =
                            (optionValues[cursorPos] - 1 + optionLimits[cursorPos]) % optionLimits[cursorPos];
            }
            actionPhase = 0;
        }
        if ((buttonMask & 0x8000) != 0) {
            // After a paged text screen, the page index is reset and a full redraw is forced.
            if (pageIndex == 0) {
                handleCommand(animOffset);
                return;
            }
            clearPending = -1;
            dirtyFlags = -1;
            handleCommand(animOffset);
            pageIndex = 0;
            return;
        }
        if ((buttonMask & 0x10000) != 0) {
            // Screens 11..14 are paged text. This key turns the page and runs command 38 after the
            // last page.
            if (menuType != 14 && menuType != 11 && menuType != 12 && menuType != 13) {
                handleCommand(animTarget);
                return;
            }
            clearPending = -1;
            dirtyFlags = -1;
            if (pageIndex < pageCount - 1) {
                pageIndex++;
                return;
            }
            handleCommand(38);
            return;
        }
        if ((buttonMask & 0x4020) != 0) {
            handleCommand(animTarget);
        }
    }

    private static void resetView() {
        releaseArrays();
        releaseStageSprites();
        saveProgress();
        if (gameState != 2) {
            // -1 marks a fresh screen; drawCurrentView turns it back into 0.
            frameCount = -1;
            bonusCount2 = 0;
            changeState(3);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
    }

    // Handle menu commands.
    private static void handleCommand(int command) {
        int code;
        // The low 16 bits are the command; the upper bits are display flags.
        switch ((code = command & 0xFFFF)) {
            case 2:
                careerMode = true;
                levelIndex = nextCareerLevel;
                setMode(levelConfigs[levelIndex][0], 0);
                changeState(6);
                break;
            case 3:
                if (menuType == 7) {
                    changeScreen(21);
                    return;
                }
                if (!tutorialOffered) {
                    changeScreen(24);
                    careerMode = true;
                    return;
                }
                changeScreen(2);
                return;
            case 4:
                changeScreen(24);
                cursorPos = 1;
                return;
            case 5:
                changeScreen(6);
                return;
            case 6:
                changeScreen(22);
                return;
            case 7:
                changeScreen(10);
                return;
            case 8:
                pageIndex = 0;
                firstPageText = 264;
                pageCount = 21;
                changeScreen(14);
                return;
            case 9:
                changeScreen(15);
                cursorPos = 2;
                return;
            case 10:
                resetKeyState();
                popState();
                dirtyFlags = -1;
                inTransition = true;
                return;
            case 11:
                changeScreen(19);
                cursorPos = 2;
                return;
            case 12:
                changeScreen(18);
                cursorPos = 2;
                return;
            case 20:
                if (menuType == 0) {
                    audioAvailable = true;
                    playSound(0);
                    changeState(5);
                    drawSoftKeys(screenGraphics, 44, 44);
                    return;
                }
                if (menuType == 21) {
                    rangeLevel = 1;
                    scene = 70;
                    setMode(18, 0);
                    changeState(6);
                    return;
                }
                if (menuType == 19 || menuType == 20) {
                    // Starting a level from these menus discards all saved menu states.
                    screenStackTop = -1;
                    if (autoMode || huntMode == -1)
                        setMode(savedHuntMode, 0);
                    else
                        setMode(huntMode, 0);
                    changeState(6);
                    restartLevel();
                    return;
                }
                if (menuType == 15) {
                    changeState(0);
                    return;
                }
                if (menuType == 18) {
                    savedHuntMode = -1;
                    if (huntMode == 20) {
                        resetKeyState();
                        autoMode = true;
                        gameWon = true;
                        queueUnlocks();
                        savedHuntMode = huntMode;
                        huntMode = -1;
                        stopSound();
                        dirtyFlags = -1;
                        clearPending = -1;
                        continueRequested = true;
                    } else if (huntMode == 18)
                        rangeStartScore = score;
                    drawSoftKeys(screenGraphics, 44, 44);
                    resetView();
                    return;
                }
                if (menuType == 23) {
                    resetProgress();
                    saveProgress();
                    popState();
                    return;
                }
                if (menuType == 24) {
                    tutorialOffered = true;
                    // The screen is saved only when careerMode is set, so popState can come back
                    // to it later.
                    if (careerMode)
                        pushState();
                    levelIndex = 0;
                    setMode(0, 0);
                    changeState(6);
                    return;
                }
                break;
            case 21:
                if (menuType == 0) {
                    audioAvailable = false;
                    changeState(5);
                    drawSoftKeys(screenGraphics, 44, 44);
                    return;
                }
                if (menuType == 24 && careerMode) {
                    tutorialOffered = true;
                    changeScreen(2);
                    return;
                }
                if (menuType == 20) {
                    resetView();
                    return;
                }
                popState();
                return;
            case 22:
                pushState();
                setMode(18, 0);
                changeState(6);
                return;
            case 25:
                changeScreen(17);
                return;
            case 26:
                clearPending = -1;
                bonusEnabled = !bonusEnabled;
                return;
            case 28:
                resultsPage = 3;
                changeState(12);
                return;
            case 29:
                changeScreen(9);
                return;
            case 30:
                changeScreen(23);
                cursorPos = 2;
                return;
            case 32:
                pageIndex = 0;
                // Texts from firstPageText, pageCount of them: this screen
                // shows ids 191..195.
                firstPageText = 191;
                pageCount = 5;
                changeScreen(11);
                return;
            case 33:
                pageIndex = 0;
                firstPageText = 196;
                pageCount = 4;
                changeScreen(12);
                return;
            case 34:
                pageIndex = 0;
                firstPageText = 200;
                pageCount = 2;
                changeScreen(13);
                return;
            case 35:
                clearPending = -1;
                audioAvailable = !audioAvailable;
                if (!audioAvailable)
                    stopSound();
                else
                    playSound(7);
                return;
            case 38:
                dirtyFlags = -1;
                inTransition = true;
                setPauseTimer(2);
                if (menuType == 2) {
                    changeScreen(1);
                    // The stack is cleared after the push, so the main menu becomes the bottom
                    // level.
                    screenStackTop = -1;
                    return;
                }
                popState();
                return;
            case 39:
                // The selected entry's own id is run as the command.
                handleCommand(currentScript[cursorPos]);
                return;
            case 202:
            case 203:
            case 204:
            case 207:
                int temp1 = 0;
                // optionValues[1] is 0 or 1, giving levelIndex 0 or 6.
                levelIndex = (byte) (optionValues[1] * 6);
                // The shift binds looser than the addition: 1 << (2 + value), i.e. 4 or 8.
                huntingAid = (byte) (1 << 2 + optionValues[4]);
                int depth = temp1 + optionValues[2];
                int next = temp1 + optionValues[3];
                if (levelIndex < levelCount)
                    if (depth < unlockedWeapons || next < unlockedWeapons) {
                        // A bit is set only for values under the limit. With unlockedWeapons = 4,
                        // depth 1 and next 3: mask 2 | 8 = 10.
                        activeMask = (depth < unlockedWeapons ? 1 << depth : 0)
                                | (next < unlockedWeapons ? 1 << next : 0);
                        // Equivalent to setting dirtyFlags to -1.
                        dirtyFlags |= 0xFFFFFFFF;
                        setMode(20, 0);
                        changeState(6);
                        return;
                    }
                break;
            case 208:
                for (int index = 0; index < 5; index++)
                    optionValues[index] = 0;
                // Rows 2 and 3 start different, as handleInput requires.
                optionValues[3] = 1;
                changeScreen(5);
                return;
            case 209:
                if (!isLocked(code)) {
                    if (rangeLevel == 1) {
                        pushState();
                        setMode(18, 0);
                        changeState(6);
                        return;
                    }
                    changeScreen(7);
                    return;
                }
                break;
            case 210:
            case 212:
                if (!isLocked(code)) {
                    // 210 opens screen 3 and 212 opens screen 4.
                    changeScreen(3 + (code - 210 >> 1));
                    return;
                }
                break;
            case 214:
            case 216:
            case 218:
            case 220:
            case 222:
            case 224:
            case 226:
            case 228:
            case 230:
            case 232:
            case 234:
            case 236:
                if (!isLocked(code)) {
                    careerMode = true;
                    // Even ids 214..236 pick levels 0..11.
                    levelIndex = (byte) (code - 214 >> 1);
                    setMode(levelConfigs[levelIndex][0], 0);
                    changeState(6);
                    return;
                }
                break;
            case 286:
                stopSound();
                changeState(15);
                return;
        }
    }

    private static void drawSeparatorLine(Graphics graphics, int y, int color1, int color2) {
        graphics.setColor(color1);
        graphics.drawLine(0, y, 128, y);
        graphics.setColor(color2);
        graphics.drawLine(0, y + 1, 128, y + 1);
    }

    private static void drawBackground(Graphics graphics) {
        Renderer.setGraphics(graphics);
        graphics.setColor(2380573);
        graphics.fillRect(0, 0, 128, 132);
        drawSeparatorLine(graphics, 0, 0xFFFF6020, 0xFFEEC566);
        drawSeparatorLine(graphics, 130, 0xFFEEC566, 0xFFFF6020);
        Renderer.setGraphics(screenGraphics);
    }

    private static void drawCurrentView() {
        if (frameCount == -1)
            frameCount = 0;
        // The buffer is rebuilt first, and that forces a full redraw in the same frame.
        if (clearPending != 0) {
            drawBackground(bufferGraphics);
            drawMenu(bufferGraphics, Graphics.HCENTER);
            clearPending = 0;
            dirtyFlags = -1;
        }
        if (dirtyFlags != 0) {
            drawFrame(screenGraphics);
            dirtyFlags = 0;
            // Restores the buffered 132-pixel band under the title before the selection is drawn
            // over it.
            screenGraphics.setClip(0, 14, 128, 132);
            screenGraphics.drawImage(backgroundImage, 0, 14, 0);
            if (menuType == 14 || menuType == 11 || menuType == 12 || menuType == 13) {
                // The page cycles within the pageCount pages starting at text id firstPageText.
                String text = new String(getText(firstPageText + pageIndex % pageCount));
                if (firstPageText + pageIndex % pageCount == 283)
                    text = text + "\nJohn Doe\nJane Roe\nRichard Miles";
                else if (firstPageText + pageIndex % pageCount == 284)
                    text = text + "\nMary Major\nJohn Stiles\nJane Smith";
                // The first "~" is replaced with the MIDlet-Version property from the application
                // descriptor.
                if (text.indexOf("~") != -1)
                    text = text.substring(0, text.indexOf("~")) + GloftHUNT.instance.getAppProperty("MIDlet-Version")
                            + text.substring(text.indexOf("~") + 1, text.length());
                textRenderer.layoutText(text.getBytes(), 122, 160);
                textRenderer.drawLines(text.getBytes(), Renderer.lineBreaks, 64, 80, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
                // Paged screens have no selected entry to draw.
                return;
            }
            drawItemDetails(Graphics.HCENTER);
        }
    }

    /**
     * Only depth 0 changes anything. levelCount 12 matches the twelve level entries 214..236.
     */
    private static void unlockAll(int depth) {
        if (!audioEnabled && depth != 0)
            return;
        if (depth == 0) {
            levelCount = 12;
            bonusUnlocked = 1;
            unlockedWeapons = 4;
        }
    }

    /**
     * Draws the soft-key labels along the bottom row. Id 44 means no label, and ids 39, 38, 40 and
     * 12 are drawn as frames 0..3 of icon set 24.
     */
    public static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        Renderer.setGraphics(graphics);
        int iconIndex = -1;
        int savedFont = textRenderer.palette;
        textRenderer.setPalette(0);
        // rightKey is drawn at the left edge and leftKey at the right edge.
        if (rightKey != 44) {
            if (rightKey == 39)
                iconIndex = 0;
            else if (rightKey == 38)
                iconIndex = 1;
            else if (rightKey == 40)
                iconIndex = 2;
            else if (rightKey == 12)
                iconIndex = 3;
            if (iconIndex != -1)
                Renderer.sprites[24].drawFrame(iconIndex, 6, 159, 0);
            else
                textRenderer.drawString(getText(rightKey), 2, 159, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (leftKey != 44) {
            int icon = -1;
            if (leftKey == 39)
                icon = 0;
            else if (leftKey == 38)
                icon = 1;
            else if (leftKey == 40)
                icon = 2;
            else if (leftKey == 12)
                icon = 3;
            if (icon != -1)
                Renderer.sprites[24].drawFrame(icon, 122, 159, 0);
            else
                textRenderer.drawString(getText(leftKey), 126, 159, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Restores the caller's font and the screen graphics that the other drawing methods
        // expect.
        textRenderer.setPalette(savedFont);
        Renderer.setGraphics(screenGraphics);
    }

    public static final byte SMOKE_PART_DIRCONFIGS[] = {
            0,
            -1,
            -1,
            -1,
            0,
            1,
            1,
            1
    };

    private static void drawFrame(Graphics g) {
        // the last two entries hold the soft key labels
        leftSoftKey = currentScript[currentScript.length - 2];
        rightSoftKey = currentScript[currentScript.length - 1];
        // In modes 2 to 6 with a punishment on the current stage, or in mode 5 when the configs
        // thresholds are met, soft key label 39 is shown as 44.
        if ((2 <= menuType && menuType <= 4 || menuType == 5 || menuType == 6) && isLocked(currentScript[cursorPos])
                || menuType == 5 && (0 + optionValues[2] >= unlockedWeapons && 0 + optionValues[3] >= unlockedWeapons || optionValues[1] > (levelCount - 1) / 6)) {
            if (leftSoftKey == 39) {
                leftSoftKey = 44;
            }
            if (rightSoftKey == 39) {
                rightSoftKey = 44;
            }
        }
        drawSoftKeys(g, leftSoftKey, rightSoftKey);
    }

    /**
     * setScene always ends with changeState(resumeState). Callers that call changeState afterwards
     * override that. Scene 5 sets resumeState to 7 before that call.
     */
    private static void setScene(int sceneId) {
        switch (sceneId) {
            case 0:
                isDying = false;
                // The boss is spawned only once. Re-entering scene 0 keeps the existing one.
                if (scriptTarget == null) {
                    spawnEntity(2, 2640, 1, 0);
                    toggleFlagBit(activeEntity);
                    setState(activeEntity, 1);
                    ((int[]) activeEntity[0])[2] = Integer.MAX_VALUE;
                    short s[] = (short[]) activeEntity[10];
                    s[14] = 4;
                    s[13] = 4;
                    scriptTarget = activeEntity;
                }
                frameCount = 0;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                frameCount = 0;
                break;
            case 5:
                loadLevel(2);
                resumeState = 7;
                break;
            case 11:
                isDying = false;
                setState(scriptTarget, 3);
                break;
            case 12:
                activeEntity = null;
                scriptTarget = null;
                stepCount = 0;
                break;
            case 50:
                frameCount = 0;
                break;
            case 51:
                frameCount = 0;
                break;
            default:
                break;
        }
        scene = sceneId;
        changeState(resumeState);
    }

    private static void advanceStep() {
        // Bit 0x8000 opens screen 16 over the script. pushState saves the state first, and the
        // script does not advance on this call.
        if ((buttonMask & 0x8000) != 0) {
            pushState();
            changeState(10);
            setMenu(16, 1);
            resetKeyState();
            return;
        }
        if (tutorialProgress < 0) {
            message = null;
            messageState = 4;
            changeState(resumeState);
            return;
        }
        // The && binds before the ||. A key press advances the script only when messageState is 0,
        // while messageState 4 advances it on every call.
        if (buttonMask != 0 && messageState == 0 || messageState == 4) {
            // blinkTime is raised before the switch, so each case value names the step being
            // entered, not the one just shown.
            tutorialProgress++;
            message = null;
            switch (tutorialProgress) {
                case 50:
                    setScene(0);
                    return;
                case 51:
                    setScene(1);
                    return;
                case 52:
                    setScene(2);
                    return;
                case 54:
                    setScene(3);
                    return;
                case 58:
                    setScene(4);
                    return;
                case 59:
                    setScene(5);
                    return;
                case 60:
                    setScene(6);
                    return;
                case 61:
                case 62:
                    setScene(7);
                    dirtyFlags |= 1;
                    return;
                case 64:
                    setScene(8);
                    return;
                case 67:
                    scriptHold = true;
                    scriptSkip = false;
                    setScene(8);
                    return;
                case 68:
                    setScene(9);
                    return;
                case 69:
                    dirtyFlags |= 1;
                    setScene(11);
                    return;
                case 70:
                    dirtyFlags |= 1;
                    // Step 70 skips straight to 71 and falls through to show that message.
                    tutorialProgress++;
                    break;
                case 74:
                    setScene(12);
                    return;
                case 75:
                    scriptHold = true;
                    setScene(13);
                    return;
                case 76:
                    setScene(-1);
                    queueEvent(true, 155, 9);
                    return;
                case 77:
                    setScene(60);
                    changeState(9);
                    return;
                case 82:
                    setScene(60);
                    changeState(9);
                    return;
                case 84:
                    queueEvent(false, 84, 9);
                    return;
                case 86:
                    currentWeapon = 1;
                    dirtyFlags |= 1;
                    setScene(14);
                    return;
                case 87:
                    setScene(-1);
                    return;
                case 89:
                    setScene(20);
                    changeState(9);
                    return;
                case 91:
                    setScene(21);
                    return;
                case 92:
                case 93:
                    setScene(21);
                    return;
                case 94:
                case 96:
                case 98:
                    setScene(22);
                    return;
                case 100:
                    setScene(23);
                    if (dogEntity != null) {
                        chooseTarget(dogEntity);
                    }
                    return;
                case 102:
                    setScene(24);
                    return;
                case 105:
                    setScene(30);
                    return;
                case 107:
                    setScene(-1);
                    queueEvent(true, 155, 9);
                    return;
                case 108:
                    setScene(-1);
                    queueEvent(false, 156, 9);
                    return;
                case 109:
                    setScene(-1);
                    return;
                case 112:
                    setScene(60);
                    return;
                case 113:
                    setScene(60);
                    changeState(9);
                    return;
                case 114:
                    setScene(-1);
                    queueEvent(true, 155, 9);
                    return;
                case 115:
                    setScene(-1);
                    queueEvent(false, 156, 9);
                    return;
                case 116:
                    setScene(50);
                    changeState(9);
                    return;
                case 117:
                case 118:
                    setScene(50);
                    return;
                case 120:
                    setScene(51);
                    currentWeapon = 3;
                    modeUnlocked = true;
                    dirtyFlags |= 0xd;
                    return;
                case 121:
                    setScene(-1);
                    queueEvent(true, 155, 9);
                    return;
                case 122:
                    setScene(-1);
                    queueEvent(false, 156, 9);
                    return;
                case 123:
                    setScene(60);
                    changeState(7);
                    return;
                case 124:
                    setScene(-1);
                    queueEvent(true, 155, 9);
                    return;
                case 125:
                    setScene(-1);
                    queueEvent(false, 156, 9);
                    return;
                case 127:
                    setScene(-1);
                    changeState(9);
                    return;
                case 128:
                    setScene(-1);
                    queueEvent(true, 127, 9);
                    return;
                case 129:
                case 130:
                case 131:
                    setScene(-1);
                    // Steps 129 to 131 pass their own number as the status step.
                    queueEvent(false, tutorialProgress, 9);
                    return;
                case 133:
                    setScene(-1);
                    changeState(9);
                    return;
                case 134:
                    // Setting -1 makes the next call take the blinkTime < 0 branch, which ends the
                    // script and returns to resumeState.
                    tutorialProgress = -1;
                    setScene(52);
                    return;
                case 135:
                    tutorialProgress = -1;
                    setScene(53);
                    return;
                case 138:
                    setScene(-1);
                    queueEvent(true, 155, 9);
                    return;
                case 139:
                    setScene(-1);
                    queueEvent(false, 139, 9);
                    return;
                default:
                    break;
            }
        }
        // Clearing message forces the message for the current blinkTime to load. Steps that return
        // above skip the update, the redraw and the tick count.
        if (message == null) {
            showMessage(tutorialProgress, 57, 46);
        }
        updateMessage();
        markDirty();
        frameCount++;
    }

    private static void checkCatch() {
        if ((scene == 30 || scene == 32 || scene == 33) && caughtEntity != null) {
            // A caught entity whose short[10][12] is under 130 counts as a miss. Three misses end
            // with step 107, and three hits end with step 105. Neither counter is reset here.
            if (((short[]) caughtEntity[10])[12] < 130) {
                configCount++;
                if (configCount == 3) {
                    tutorialProgress = 107;
                    setQueued(8, 9);
                }
                // caughtEntity is cleared on both paths, so each catch is counted once.
                caughtEntity = null;
                return;
            }

            combo++;
            dirtyFlags |= 0x40;
            flashTimer = 6;

            if (combo == 1) {
                resumeState = 7;
                setScene(32);
            } else if (combo == 2) {
                setScene(33);
            } else if (combo == 3) {
                tutorialProgress = 105;
                setQueued(8, 9);
            }
            caughtEntity = null;
        }
    }

    private static void checkSmallGameGoal() {
        if (collected[1] >= 10) {
            queueEvent(true, 155, 9);
        }
    }

    private static void updateSpawns() {
        if (timeUntilAction != -1) {
            return;
        }

        int failStep = -1;
        boolean instant = false;
        // If both limits are hit, failStep ends as 158 but instant stays true from this branch.
        if (collected[0] >= missionTarget) {
            failStep = 155;
            instant = true;
        }
        if (elapsedTicks >= levelConfigs[levelIndex][1]) {
            failStep = 158;
        }

        // An active timeBombReloading delays the failure, losing 2 per tick and clamped at 0. From
        // 5 it goes 3, 1, 0, and status fires on the fourth call.
        if (failStep != -1) {
            if (timeBombReloading == 0) {
                queueEvent(instant, failStep, 0);
                return;
            }
            timeBombReloading -= 2;
            if (timeBombReloading < 0) {
                timeBombReloading = 0;
            }
            return;
        }

        // This is a bounce. The speed starts at 6 and halves (6, 3, 1, 0), so textX drops by 10.
        // Then the speed goes more negative each tick, pulling textX back up until it is no longer
        // below 0.
        if (incrementSpeed > 0) {
            textX -= incrementSpeed;
            incrementSpeed >>= 1;
        } else if (textX < 0) {
            incrementSpeed--;
            textX -= incrementSpeed;
        } else if (timeForNextJump - elapsedTicks < 0) {
            textX = 0;
            // The next jump comes 45 ticks later plus randomRange(0, 5) times 9.
            timeForNextJump = elapsedTicks + 45 + randomRange(0, 5) * 9;
            incrementSpeed = 6;
        }

        // spawn bars until three of them exist
        while (spawnCount + frameCounter < 3) {
            // The side is a 50/50 pick. The last argument packs bit 1, set one time in ten, with
            // bit 0, set half the time.
            spawnEntity(2, -1, randomBelow(100) < 50 ? 0 : 1, (randomBelow(100) < 10 ? 1 : 0) << 1 | (randomBelow(100) < 50 ? 1 : 0));
            setState(activeEntity, 6);
            ((short[]) activeEntity[10])[1] = (short) (coords[((short[]) activeEntity[10])[4]] << 4);
            int r = spawnCount + frameCounter;
            // Each bar sits 64 units behind the one before. With scrollX 200 and sums 0, 1 and 2,
            // the bars land at 200, 136 and 72.
            int xpos = scrollX - r * 64;
            ((short[]) activeEntity[3])[0] = (short) xpos;
            ((short[]) activeEntity[10])[0] = (short) (((short[]) activeEntity[3])[0] << 4);
        }
    }

    private static void updateDogMission() {
        check: {
            if (scene == 20) {
                if (gameState == 9) {
                    changeState(8);
                }
            } else if (scene == 21) {
                if (((byte[]) dogEntity[2])[7] == 5) {
                    if (flushedAnimal == null) {
                        // The bat appears 20 units left of the view or 148 to its right. A
                        // negative position wraps once by mapColumns, and the modulo wraps
                        // overflow. With scrollX 10 and the left side, -10 becomes mapColumns -
                        // 10.
                        int prioSide = randomBelow(100) < 50 ? 1 : 0;
                        int dir = prioSide != 0 ? -20 : 148;
                        int mappos = dir + scrollX;
                        if (mappos < 0) {
                            mappos = mapColumns + mappos;
                        }
                        int x = mappos % mapColumns;
                        short side = ((short[]) dogEntity[10])[4];

                        spawnEntity(2, x, side, 3);

                        flushedAnimal = activeEntity;
                        setAnimState(flushedAnimal, side);
                        setState(flushedAnimal, 6);
                        // Player and bat point at each other through slot 6. Setting the player's
                        // state to 1 below stops a second spawn on the next tick.
                        dogEntity[6] = flushedAnimal;
                        paused = false;
                        flushedAnimal[6] = dogEntity;
                        ((short[]) flushedAnimal[10])[16] = 1;
                        ((short[]) flushedAnimal[10])[12] = 250;
                        ((short[]) flushedAnimal[10])[15] = 2500;
                        ((short[]) flushedAnimal[10])[24] = 1;
                        ((byte[]) flushedAnimal[2])[2] = 0;
                        ((byte[]) dogEntity[2])[7] = 1;
                        ((short[]) flushedAnimal[10])[10] = side;
                        ((short[]) flushedAnimal[10])[9] = -1;
                    }
                } else if (flushedAnimal == null && gameState == 7 && stepCount != 0 && --bonusCount2 <= 0) {
                    tutorialProgress = 92;
                    changeState(8);
                    bonusCount2 = 270;
                }

                Object[] bar = findNodeByType(2);
                if (bar != null) {
                    if (((short[]) bar[10])[24] == 1) {
                        if (((short[]) flushedAnimal[10])[13] > 0) {
                            setState(flushedAnimal, 7);
                            // Breaking out of the block skips the bat state check but still
                            // reaches the scene 24 check after it. The return for collected[0] ==
                            // 0 skips both.
                            break check;
                        }
                        tutorialProgress = 98;
                        scriptHold = false;
                        dirtyFlags |= 1;
                        setQueued(8, 9);
                        break check;
                    }
                    if (collected[0] == 0) {
                        tutorialProgress = 91;
                        changeState(8);
                        return;
                    }
                }
                if (flushedAnimal != null && ((byte[]) flushedAnimal[2])[7] == 7) {
                    if (((short[]) flushedAnimal[10])[17] > 0) {
                        ((short[]) flushedAnimal[10])[17] = 0;
                        if (((short[]) flushedAnimal[10])[13] > 50) {
                            tutorialProgress = 94;
                        } else {
                            tutorialProgress = 96;
                        }
                    } else {
                        tutorialProgress = 93;
                    }
                    setQueued(8, 18);
                }
            } else if (scene == 22) {
                if (gameState != 9 && flushedAnimal != null && canAct(flushedAnimal)) {
                    scene = 21;
                }
            } else if (scene == 23) {
                scriptHold = false;
                if (flushedAnimal == caughtEntity) {
                    tutorialProgress = 100;
                    setQueued(8, 9);
                }
            }
        }
        if (gameState == 7 && scene == 24) {
            queueEvent(true, 155, 9);
        }
    }

    private static void updateScene() {
        switch (scene) {
            case 0:
                {
                    int cpos = 0;
                    if (scriptTarget != null) {
                        cpos = wrappedDistance(scriptTarget, 0);
                    }
                    // This triggers only for a wrapped distance of 1 to 127. A missing boss gives
                    // 0 and never triggers.
                    if (cpos > 0 && cpos < 128) {
                        tutorialProgress = 50;
                        changeState(8);
                    }
                    break;
                }
            case 1:
                if (scriptTarget != null && canAct(scriptTarget)) {
                    if (((byte[]) dogEntity[2])[7] == 5) {
                        changeState(8);
                        break;
                    }
                    if (autoTarget) {
                        chooseTarget(dogEntity);
                    }
                    break;
                }
                if (scriptTarget != null && ((byte[]) scriptTarget[2])[7] == 8) {
                    scriptTarget = null;
                    tutorialProgress = 52;
                    setQueued(8, 9);
                }
                break;
            case 2:
                if (scriptTarget != null && ((byte[]) scriptTarget[2])[7] == 8) {
                    scriptTarget = null;
                    tutorialProgress = 52;
                    setQueued(8, 9);
                    break;
                }
                // jumpTime counts down each tick. It is reloaded to 27 only after it passes below
                // 0 while the boss is missing or cannot act.
                if (jumpTime < 0 && (scriptTarget == null || !canAct(scriptTarget))) {
                    jumpTime = 27;
                    break;
                }
                jumpTime--;
                break;
            case 3:
                if (counters[0] != 0) {
                    scriptTarget = null;
                    setQueued(8, 18);
                }
                break;
            case 4:
                if (currentWeapon == 1) {
                    setQueued(8, 9);
                }
                break;
            case 5:
                if (gameState == 7 && layoutIndex == 2) {
                    ((byte[]) dogEntity[2])[7] = 0;
                    setQueued(8, 27);
                    frameCount = 0;
                }
                break;
            case 6:
                if (collected[1] > 0) {
                    setQueued(8, 18);
                }
                break;
            case 7:
                if (!scriptHold) {
                    scriptHold = true;
                    changeState(8);
                    break;
                }
                if (gameState == 9) {
                    scriptHold = false;
                    changeState(8);
                }
                break;
            case 8:
                if ((frameCount & 0xf) == 15 && gameState == 9 && tutorialProgress == 64 && bossFight) {
                    changeState(8);
                }
                if (tutorialProgress == 67 && gameState == 7) {
                    scriptHold = false;
                    changeState(8);
                }
                break;
            case 9:
                if (gameState == 7) {
                    setState(scriptTarget, 6);
                    setScene(10);
                    setPauseTimer(90);
                }
                break;
            case 10:
                if (scriptTarget != null && Math.abs(((short[]) scriptTarget[3])[0] - 64) < 10) {
                    inputDelay = 0;
                    setState(scriptTarget, 14);
                    ((int[]) scriptTarget[0])[2] = Integer.MAX_VALUE;
                    isDying = true;
                    setQueued(8, 9);
                }
                break;
            case 11:
                if (scriptTarget != null) {
                    // While the boss exists, lives and beams are reset to 8 and 3 on every tick.
                    // collected[0] is cleared on every tick either way.
                    huntingAid = 8;
                    callsLeft = 3;
                    dirtyFlags |= 1;
                    dogEntity = null;
                    screenGraphics.setClip(0, 0, 128, 160);
                    drawHud(screenGraphics);
                    if (((byte[]) scriptTarget[2])[7] == 8) {
                        ((int[]) scriptTarget[0])[2] = 9;
                        tutorialProgress = 70;
                        setQueued(8, 9);
                    }
                    if (((byte[]) scriptTarget[2])[7] == 6 || ((byte[]) scriptTarget[2])[7] == 10) {
                        setState(scriptTarget, 7);
                        setQueued(8, 9);
                    }
                }
                collected[0] = 0;
                break;
            case 12:
                if (activeEntity != null && ((byte[]) activeEntity[2])[0] == 2) {
                    scriptTarget = activeEntity;
                    setQueued(8, 9);
                }
                break;
            case 13:
                if (collected[0] == missionTarget) {
                    scriptTarget = null;
                    setQueued(8, 9);
                }
                break;
            default:
                break;
        }
        // After 135 ticks outside scene 8, blinkTime is stepped back so that the increment in
        // advanceStep replays the same step. Scene 5 is re-entered instead, which reloads level 2.
        if (frameCount > 135 && scene != 8) {
            if (scene == 5) {
                setScene(5);
            } else {
                changeState(8);
            }
            tutorialProgress--;
        }
    }

    private static void updatePredatorMission() {
        if (scene == 50) {
            if (frameCount >= 135) {
                tutorialProgress = 116;
                changeState(8);
                return;
            }
        } else if (scene == 51) {
            if (scriptTarget == null) {
                // The first tick in scene 51 only spawns the type 6 entity. Checks on it start on
                // the following tick.
                scriptTarget = spawnEntity(6, -1, 0, 0);
                ((byte[]) scriptTarget[2])[2] = 1;
                return;
            }
            if (scriptTarget != null) {
                if (((byte[]) scriptTarget[2])[7] == 4) {
                    tutorialProgress = 120;
                    setQueued(8, 9);
                    return;
                }
                if (((short[]) scriptTarget[10])[17] > 0 && gameState == 7 && ((short[]) scriptTarget[10])[13] > 0) {
                    setState(scriptTarget, 3);
                    ((short[]) scriptTarget[10])[6] = 116;
                }
            }
        }
    }

    private static void updateMission() {
        // failStep is the step shown when time runs out. It is 156 unless the chosen action's case
        // below replaces it.
        int failStep = 156;
        // This countdown is idle at -1. The post-decrement fires on the call that sees 0 and
        // leaves it at -1, so a value of 3 fires on the fourth call.
        if (timeUntilAction != -1 && timeUntilAction-- == 0) {
            if (saveTxtPos > 0) {
                showMessage(saveTxtPos, 57, 46);
            }
            playSound(allowSaving ? 2 : 1);
            if (huntMode != 0) {
                queueUnlocks();
            }
            // savedHuntMode keeps its earlier value when the finished action is 11. Case 11 below
            // restores huntMode from it.
            if (huntMode != 11) {
                savedHuntMode = huntMode;
            }
            huntMode = -1;
            if (!allowSaving) {
                getText(21);
                getText(20);
            }
        }
        // While viewTick counts down, the rest of the tick is skipped. When it hits 0, the state
        // switches to viewPos once and viewPos is cleared to -1.
        if (viewTick > 0) {
            viewTick--;
            if (viewTick == 0) {
                changeState(viewPos);
                viewPos = -1;
            }
            return;
        }

        switch (huntMode) {
            // After the action ends, nothing happens until messageState is 0. Then the stage is
            // left with isBombUsed for action 0, or with gameWon when saving is allowed.
            // Otherwise the action is restored from savedHuntMode and screen 20 opens.
            case -1:
                if (messageState == 0) {
                    dirtyFlags = -1;
                    clearPending = -1;
                    stopSound();
                    if (savedHuntMode == 0) {
                        isBombUsed = true;
                        resetKeyState();
                        resetView();
                        return;
                    }
                    if (allowSaving) {
                        gameWon = allowSaving;
                        resetKeyState();
                        resetView();
                        return;
                    }
                    huntMode = savedHuntMode;
                    changeState(10);
                    changeScreen(20);
                    cursorPos = 2;
                    resetKeyState();
                    return;
                }
                return;
            case 0:
                updateScene();
                break;
            case 1:
                if (collected[0] >= 3) {
                    queueEvent(true, 77, 9);
                    return;
                }
                failStep = 78;
                break;
            case 2:
                checkSmallGameGoal();
                break;
            case 3:
                updateDogMission();
                break;
            case 4:
                checkCatch();
                break;
            case 5:
                updateSpawns();
                break;
            case 6:
                failStep = 84;
                if (collected[0] >= 4) {
                    queueEvent(true, 82, 9);
                    break;
                }
                if (isOutOfAmmo()) {
                    queueEvent(false, 83, 9);
                }
                break;
            case 7:
                failStep = 114;
                if (collected[0] >= 5) {
                    queueEvent(true, 113, 9);
                }
                break;
            case 8:
                updatePredatorMission();
                break;
            case 9:
                if (collected[2] >= 3) {
                    queueEvent(true, 127, 9);
                }
                failStep = 128;
                break;
            case 10:
                failStep = 124;
                spawnBurrowCreatures();
                break;
            case 11:
                // When the watched entity can no longer act, the earlier action resumes and
                // the crosshair's active flag is set.
                if (!canAct(trackedEntity)) {
                    huntMode = savedHuntMode;
                    ((boolean[]) cursorEntity[1])[0] = true;
                }
                frameCount++;
                break;
            case 12:
                failStep = 139;
                updateEvents();
                break;
            case 18:
                updateLevel();
                break;
            case 20:
                if (2700 - elapsedTicks <= 0 && message == null) {
                    queueEvent(true, 155, 9);
                    break;
                }
                if (isOutOfAmmo() && message == null) {
                    queueEvent(true, 157, 9);
                }
                break;
            default:
                break;
        }
        // Action 6 is left out because its case reports its own loss with step 83. The message
        // check keeps a shown message from being replaced.
        if (!allowSaving && isOutOfAmmo() && timeUntilAction < 0 && huntMode != 6 && message == null) {
            queueEvent(false, 157, 9);
            return;
        }
        // Action 5 is excluded because updateSpawns applies the same time limit and drains
        // timeBombReloading first.
        if (huntMode > 0 && huntMode < 18 && huntMode != 5 && !allowSaving
                && elapsedTicks >= levelConfigs[levelIndex][1] && message == null) {
            tutorialProgress = failStep;
            queueEvent(false, failStep, 9);
        }
    }

    private static void updateEvents() {
        // Every 270 ticks, while time remains past 27, step 133 plays and frameCount restarts.
        if (frameCount >= 270 && elapsedTicks > 27 && scene < 53 && huntMode != 11) {
            tutorialProgress = 133;
            changeState(8);
            frameCount = 0;
        }
        if (layoutIndex == 4 && scene < 53 && scene != -1 && specialEntity != null && gameState == 7) {
            tutorialProgress = 134;
            changeState(8);
            scriptHold = false;
        } else if (layoutIndex == 4 && specialEntity != null && gameState == 7) {
            elapsedTicks = 0;
            if ((frameCount & 0x1f) == 0) {
                // look for an active entity of type 6
                Object[] o;
                // The list is linked through slot 4. Slot 1 holds the active flag and byte 0 of
                // slot 2 holds the type.
                for (o = entityList; o != null && (!((boolean[]) o[1])[0] || ((byte[]) o[2])[0] != 6); o = (Object[]) o[4]) {}
                if (o == null) {
                    // A missing one is spawned 1024 behind scrollX, wrapped by mapColumns times
                    // 16. Each spawn advances the scene by one, toward the scene 56 check below.
                    int xpos = scrollX - 1024;
                    if (xpos < 0) {
                        xpos += mapColumns << 4;
                    }
                    spawnEntity(6, xpos, 0, 0);
                    scriptTarget = activeEntity;
                    scene++;
                }
            }
        }
        // The bomb entity running out of short[10][13] loses the stage with step 139.
        if (specialEntity != null && ((short[]) specialEntity[10])[13] <= 0) {
            queueEvent(false, 139, 9);
        }
        if (scene >= 56 && huntMode != -1 && scriptTarget != null && !canAct(scriptTarget)) {
            scriptTarget = null;
            tutorialProgress = 137;
            setQueued(8, 9);
        }
    }

	/**
	 * paintEnabled is both an enable flag and a re-entry guard: paint does nothing until it is
	 * set, and it stays false while a frame is being drawn.
	 */
	public final void paint(Graphics graphics)
	{
		if (!paintEnabled)
			return;
		paintEnabled = false;

		// A gameOver raised before this frame resets the frame counter (except while loading) and
		// is cleared; one raised during drawing blanks the screen below.
		if (gameOver)
		{
			if (gameState != 6)
				frameCount = 0;
			gameOver = false;
		}
		tickCounter++;

		updateKeyState();

		screenGraphics = graphics;

		Renderer.setGraphics(graphics);

		switch (gameState)
		{
		case 1:
			drawIntro();
			break;
		case 2:
		case 10:
			drawCurrentView();
			break;
		case 3:
			drawStage();
			break;
		case 5:
			drawTitleScreen();
			break;
		case 6:
			drawLoading();
			break;
		case 7:
			drawGame();
			break;
		// blinkTime 9 is set by changeState when state 8 is entered from state 9, so the dialog
		// stays on screen instead of the game frame.
		case 8:
			if (resumeState == 9)
				drawScene();
			else
				drawGame();
			break;
		case 9:
			drawScene();
			break;
		case 11:
			drawScoreScreen();
			break;
		case 12:
			renderScreen();
			break;
		case 13:
			drawEnding();
			break;
		case 14:
			drawAboutScreen();
			break;
		case 15:
			MenuScreen.paint(graphics);
			break;
		}

		if (gameOver)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}

		paintEnabled = true;
	}

	private static void drawAboutScreen()
	{
		drawSoftKeys(screenGraphics, 44, 44);

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 160);

		String s = getText(285);

		textRenderer.setPalette(4);
		textRenderer.layoutText(s.getBytes(), 124, -1);

		textRenderer.drawLines(s.getBytes(), Renderer.lineBreaks, 64, 80, 0, -1, Graphics.VCENTER | Graphics.HCENTER);

		// Hides the prompt one frame in five to make it blink.
		if ((frameCount % 5) != 0)
		{
			textRenderer.setPalette(4);
			textRenderer.drawString(getText(174), 64, 140, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private static void updateLevel()
	{
		// Level flow: 70 sets up, 71 waits for frame 27 and saves, 73 plays, 72 waits for the
		// clear message and opens the score screen, 74 waits for the intro message and goes to 70.
		if (scene == 70)
		{
			currentWeapon = 1;
			bonusActive = false;
			clipAmmo[currentWeapon] = clipSizes[currentWeapon];
			reserveAmmo[currentWeapon] = 99;
			activeMask = 2;
			spawnWait = 0;
			spawnTimer = 0;
			// rangeLevel 1..10 gives 15 clays, 11..20 gives 25, 21..30 gives 35, and anything
			// higher gives 50. For example, 12 gives 15 + 11/10*10 = 25.
			claysLeft = claysTotal = rangeLevel <= 30 ? 15 + (rangeLevel - 1) / 10 * 10 : 50;
			claysHit = 0;
			claysInFlight = 0;
			waveLimit = 0;
			waveCount = 0;
			claysNeeded = rangeLevel + 4;
			if (message == null)
				showMessage(146, 57, 46);
			scene = 71;
			dirtyFlags = -1;
			return;
		}

		if (scene == 71)
		{
			if (frameCount == 27)
			{
				// Score at level start, so the score screen can show score - rangeStartScore as this
				// level's gain.
				rangeStartScore = score;
				saveProgress();
				scene = 73;
				return;
			}
		}
		else if (scene == 74)
		{
			if (message == null)
			{
				scene = 70;
				return;
			}
		}
		else if (scene == 72)
		{
			if (message == null)
			{
				changeState(11);
				return;
			}
		}
		else if (scene == 73)
		{
			if (message != null)
				return;

			// Bonus for killing at least two monsters since the last update
			if (claysHit - lastKilled >= 2)
			{
				int bonusIndex = 0;
				score += 10;
			}
			lastKilled = claysHit;

			if (claysHit >= claysNeeded)
			{
				showMessage(155, 57, 46);
				removeNodesByType(4);
				scene = 72;
				frameCount = 0;
				if (score > bestPoints)
					bestPoints = score;
				rangeLevel++;
				saveProgress();
				return;
			}

			// The target can no longer be reached
			if (claysLeft == 0 && claysInFlight == 0 ||
				claysNeeded - claysHit > claysLeft + claysInFlight)
				queueEvent(false, 156, 9);

			if (claysInFlight == 0 && !holdWave)
			{
				waveLimit = rangeLevel < 11 ? 1 : 2;
				waveCount = 0;
				spawnWait = 0;
			}

			// spawnWait is decremented only while the wave still has room, because &&
			// short-circuits; spawns are 6 ticks apart.
			if (waveCount < waveLimit && spawnWait-- <= 0 && claysLeft > 0)
			{
				createEntity(new short[] { -1, -1, 0, 0, 3, -1, -1, 0, 0, 0, 4, 3 });
				claysLeft--;
				dirtyFlags |= 2;
				spawnWait = 6;
				claysInFlight++;
				waveCount++;
			}

			if (spawnTimer-- <= 0)
			{
				boolean fromLeft = randomBelow(100) < 50;
				// Spawns just off screen on a random side (40 pixels left, or 168 = 128 + 40 to
				// the right), wrapped to the world width and shifted into 1/16 fixed point.
				spawnEntity(5, ((fromLeft ? -40 : 168) + cameraX) % mapColumns << 4, 0, 0);
				((int[]) activeEntity[0])[0] |= 0x400;
				if (!fromLeft)
					toggleFlagBit(activeEntity);
				spawnTimer = 180;
			}
		}
	}

	private static void handleLevelIntroInput()
	{
		// 0x14020 is key 5, select or left soft key; 0x8000 is the right soft key.
		if ((buttonMask & 0x14020) != 0)
		{
			shotsTaken = 0;
			missedShots = 0;

			if ((rangeLevel - 1) % 10 == 0 && rangeLevel - 1 <= 30)
			{
				showMessage(151 + (rangeLevel - 2) / 10, 57, 46);
				changeState(7);
				scene = 74;
			}
			else
			{
				changeState(7);
				scene = 70;
			}

			dirtyFlags = -1;
			inTransition = true;
			return;
		}

		if ((buttonMask & 0x8000) != 0)
		{
			changeScreen(18);
			changeState(10);
			cursorPos = 2;
		}
	}

	private static void drawScoreScreen()
	{
		// changeState sets both flags, so the first frame of each state redraws the background and
		// everything else.
		if (clearPending != 0)
		{
			drawBackground(bufferGraphics);
			dirtyFlags = -1;
			clearPending = 0;
		}

		if (dirtyFlags == 0)
			return;
		dirtyFlags = 0;

		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 128, 160);

		screenGraphics.setClip(0, 14, 128, 132);
		screenGraphics.drawImage(backgroundImage, 0, 14, 0);
		screenGraphics.setClip(0, 0, 128, 160);

		textRenderer.setPalette(0);

		textRenderer.drawString(getText(176) + " " + (rangeLevel - 1), 64, 30, Graphics.TOP | Graphics.HCENTER);

		textRenderer.setPalette(4);

		drawLabelRowKey(45, 180, "" + shotsTaken);
		drawLabelRowKey(58, 181, "" + getPercentage() + "%");

		drawLabelRowKey(71, 175, getText(45) + formatNumber(score - rangeStartScore) + getText(46));
		drawLabelRowKey(84, 185, getText(45) + formatNumber(score) + getText(46));

		drawSoftKeys(screenGraphics, 12, 43);
	}

	private static int getPercentage()
	{
		// Percentage of shotsTaken not counted in missedShots, and 0 when there are none, which
		// avoids dividing by zero. For example, 8 total with 2 gives 75.
		if (shotsTaken != 0)
			return (shotsTaken - missedShots) * 100 / shotsTaken;
		return 0;
	}

	private static void drawLabelRow(int y, String key, String value)
	{
		final int x1 = 5;
		final int x2 = 123;

		// The label goes at the left edge and the value at the right edge.
		textRenderer.drawString(key, x1, y, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawString(value, x2, y, Graphics.TOP | Graphics.RIGHT);
	}

	private static void drawLabelRowKey(int y, int key, String value)
	{
		drawLabelRow(y, getText(key), value);
	}

	/**
	 * gameState is assigned last so the branches below can still test the state being left.
	 */
	private static void changeState(int newState)
	{
		frameCount = 0;
		resetKeyState();
		dirtyFlags = -1;
		clearPending = -1;

		if (newState == 5)
		{
			bannerText = "  " + getText(266);

			// Trailing spaces leave a gap before the scrolling banner repeats; newlines become
			// spaces and other control characters are dropped.
			for (int i = 0; i < 10; i++)
				bannerText += " ";

			String cleaned = "";
			for (int i = 0; i < bannerText.length(); i++)
			{
				if (bannerText.charAt(i) == '\n')
					cleaned += " ";
				else if (bannerText.charAt(i) >= 32)
					cleaned += bannerText.charAt(i);
			}

			bannerText = cleaned;
		}
		else if (newState == 3)
		{
			if (gameState == 1)
			{
				menuIndex = 0;
			}
			else
			{
				bonusCount2 = 14;
				menuIndex = 2;
			}
		}
		else if (newState == 6)
		{
			unloadPack();
			System.gc();
			menuIndex = 0;
		}
		else if (newState == 8)
		{
			if (gameState != 10)
				resumeState = gameState == 9 ? 9 : 7;

			// Ignores new key presses for 3 ticks after the state change.
			setPauseTimer(3);

			((int[]) cursorEntity[0])[0] |= 0x4;

			if (dogEntity != null)
				((int[]) dogEntity[0])[0] |= 0x4;

			message = null;

			if (!hasMap && huntMode != 0)
				updateEntities();
		}
		else if (newState == 7)
		{
			((int[]) cursorEntity[0])[0] &= ~0x4;

			if (dogEntity != null)
				((int[]) dogEntity[0])[0] &= ~0x4;
		}
		else if (newState == 9)
		{
			// A stage that shows its map can go back to it from the side view.
			hasMap = true;
			if (gameState != 8 &&
				gameState != 10)
				resetLevel();

			screenGraphics.setColor(0);
			screenGraphics.setClip(0, 0, 128, 160);
			screenGraphics.fillRect(0, 0, 128, 160);
		}
		else if (newState == 15)
		{
			MenuScreen.reset();
		}

		gameState = newState;
	}

	private static void handleStateInput()
	{
		switch (gameState)
		{
		case 1:
			loadResources();
			return;
		case 2:
		case 10:
			updateState();
			return;
		case 3:
			updateLoading();
			return;
		case 5:
			scrollTitle();
			return;
		case 6:
			updateIntro();
			return;
		case 7:
			tick();
			return;
		case 8:
			advanceStep();
			return;
		case 9:
			updateGame();
			return;
		case 11:
			handleLevelIntroInput();
			return;
		case 12:
			updateResults();
			return;
		case 13:
			updateEnding();
			return;
		case 14:
			updateAboutScreen();
			return;
		case 15:
		{
			// Menu input: 1 up, 2 down, 3 left, 4 right, 5 select, 6 right soft key
			int key = 0;

			// Each mask joins a digit key with its platform key: 2 or up, 8 or down, 4 or left, 6
			// or right. The right soft key is tested before select.
			if ((buttonMask & 0x404) != 0)
				key = 1;
			else if ((buttonMask & 0x900) != 0)
				key = 2;
			else if ((buttonMask & 0x1010) != 0)
				key = 3;
			else if ((buttonMask & 0x2040) != 0)
				key = 4;
			else if ((buttonMask & 0x8000) != 0)
				key = 6;
			else if ((buttonMask & 0x14020) != 0)
				key = 5;

			// A true result falls through to changeState(2); a false result keeps the menu.
			if (MenuScreen.handleKey(key))
				break;
			return;
		}
		case 16:
			if ((buttonMask & 0x4020) != 0)
			{
				if (MenuScreen.asi_enabled)
				{
					changeState(15);
					return;
				}
				break;
			}
			return;
		default:
			return;
		}

		changeState(2);
	}

	private static void updateAboutScreen()
	{
		frameCount++;
		if (buttonMask != 0)
		{
			// Set directly rather than through changeState, so frameCount and the key state are
			// not reset.
			gameState = 2;
			savedHuntMode = -1;
			handleCommand(286);
		}
	}

	public static void resetKeyState()
	{
		buttonState = 0;
		buttonMask = 0;
		keysReleased = 0;
		pendingPress = 0;
		pendingRelease = 0;
	}

	private static void setPauseTimer(int time)
	{
		inputDelay = time;
		resetKeyState();
	}

	public final void keyPressed(int key)
	{
		if (inputDelay > 0)
			return;
		// Presses are dropped while the pause timer runs; releases are still recorded.
		pendingPress |= mapKeyToMask(key);
	}

	public final void keyReleased(int key)
	{
		pendingRelease |= mapKeyToMask(key);
	}

	/**
	 * Each key maps to a distinct bit: digits '0'..'9' to bits 0..9, the Nokia arrow, select and
	 * soft keys to higher bits, and any other key to 0.
	 */
	private static int mapKeyToMask(int key)
	{
		switch (key)
		{
			case -11:
				return 2097152;

			case -10:
				return 1048576;

			case -7:
				return 32768;

			case -6:
				return 65536;

			case -5:
				return 16384;

			case -4:
				return 8192;

			case -3:
				return 4096;

			case -2:
				return 2048;

			case -1:
				return 1024;

			case 23:
				return 131072;

			case KEY_POUND:
				return 524288;

			case KEY_STAR:
				return 262144;

			case KEY_NUM0:
				return 1;

			case KEY_NUM1:
				return 2;

			case KEY_NUM2:
				return 4;

			case KEY_NUM3:
				return 8;

			case KEY_NUM4:
				return 16;

			case KEY_NUM5:
				return 32;

			case KEY_NUM6:
				return 64;

			case KEY_NUM7:
				return 128;

			case KEY_NUM8:
				return 256;

			case KEY_NUM9:
				return 512;
		}

		return 0;
	}

	private static void updateKeyState()
	{
		if (inputDelay > 0)
			--inputDelay;
		int tmp = buttonState;

		buttonState &= ~pendingRelease;
		buttonState |= pendingPress;
		// Keeps the release of a key pressed and released within one tick, so the press is seen
		// for a full tick and cleared on the next one.
		pendingRelease &= pendingPress;
		pendingPress = 0;

		// buttonMask holds keys newly down this tick and keysReleased holds keys newly up.
		buttonMask = (buttonState & ~tmp);
		keysReleased = (tmp & ~buttonState);
	}

	private static int randomRaw(int range)
	{
		// The remainder keeps the sign of nextInt, so this lies in -(range-1)..range-1; range must
		// not be 0.
		return random.nextInt() % range;
	}

	private static int absoluteValue(int val)
	{
		return val < 0 ? -val : val;
	}

	private static int randomBelow(int max)
	{
		return absoluteValue(randomRaw(max));
	}

	private static int randomRange(int min, int max)
	{
		// Inclusive on both ends: randomRange(2, 4) returns 2, 3 or 4.
		return min + randomBelow(max - min + 1);
	}

	private static int distanceSquared(int x0, int y0, int x1, int y1)
	{
		return ((x1 - x0) * (x1 - x0)) + ((y1 - y0) * (y1 - y0));
	}

	/**
	 * Each delta is divided by 16 before squaring and the sum is multiplied by 16, giving about
	 * the squared distance / 16. For example, dx 160, dy 0 gives 1600.
	 */
	private static long scaledDistance(int x0, int y0, int x1, int y1)
	{
		return (((((x1 - x0) >> 4) * ((x1 - x0) >> 4)) +
				(((y1 - y0) >> 4) * ((y1 - y0) >> 4))) << 4);
	}

	// Inserts the node into the list sorted by its sort key
	private static void insertNode(Object[] node)
	{
		if (entityList == null)
		{
			entityList = node;
			effectObjects = node;
			node[4] = null;
			node[5] = null;
		}
		else
		{
			Object[] checkNode = entityList;

			while (checkNode != null)
			{
				if (((short[]) checkNode[10])[4] >= ((short[]) node[10])[4])
					break;

				checkNode = (Object[]) checkNode[4];
			}

			if (checkNode == null)
			{
				if (effectObjects != null)
					effectObjects[4] = node;

				node[5] = effectObjects;
				node[4] = null;

				effectObjects = node;
			}
			else
			{
				if (checkNode[5] != null)
					((Object[]) checkNode[5])[4] = node;

				node[5] = (Object[]) checkNode[5];

				checkNode[5] = node;

				node[4] = checkNode;
			}

			if (checkNode == entityList)
			{
				entityList = node;
			}
		}

		activeEntity = node;
	}

	/**
	 * Leaves the removed node's own links intact and moves activeEntity to a neighbour, preferring
	 * the next node.
	 */
	private static void removeNode(Object[] node)
	{
		if (node[5] != null)
		{
			activeEntity = (Object[]) node[5];

			((Object[]) node[5])[4] = (Object[]) node[4];
		}

		if (node[4] != null)
		{
			activeEntity = (Object[]) node[4];

			((Object[]) node[4])[5] = (Object[]) node[5];
		}

		if (node == entityList)
		{
			entityList = (Object[]) node[4];
		}

		if (node == effectObjects)
		{
			effectObjects = (Object[]) node[5];
		}
	}

	private static void removeNodesByType(int entityType)
	{
		Object[] checkNode = entityList;

		while (checkNode != null)
		{
			if (((byte[]) checkNode[2])[0] == entityType)
			{
				if (checkNode[5] != null)
					((Object[]) checkNode[5])[4] = (Object[]) checkNode[4];
				else
					entityList = (Object[]) checkNode[4];

				if (checkNode[4] != null)
					((Object[]) checkNode[4])[5] = (Object[]) checkNode[5];
				else
					effectObjects = (Object[]) checkNode[5];
			}

			// The removed node still points at its successor, so iteration continues safely.
			checkNode = (Object[]) checkNode[4];
		}
		activeEntity = null;
	}

	private static void clearNodes()
	{
		if (entityList == null)
			return;

		Object[] next = (Object[]) entityList[4];

		while (next != null)
		{
			next[5] = null;
			next = (Object[]) next[4];
		}

		effectObjects = null;
		entityList = null;
		activeEntity = null;
	}

	private static void moveNode(Object[] node)
	{
		// Both removal and insertion change activeEntity, so it is restored after re-sorting.
		Object[] curActive = activeEntity;

		removeNode(node);
		insertNode(node);

		activeEntity = curActive;
	}

	private static Object[] findNodeByType(int entityType)
	{
		// Searches only the nodes gathered by the last collectNearbyNodes call.
		for (int i = 0; i < activeNodeCount; i++)
		{
			if (entities[i] != null &&
				((byte[]) entities[i][2])[0] == entityType)

				return entities[i];
		}

		return null;
	}

	private static void collectNearbyNodes(int x, int y, int mode)
	{
		activeNodeCount = 0;
		// Walks from the tail, so the highest sort keys are tested first. Flag 0x4 excludes nodes,
		// as changeState(8) does for the item and the player.
		Object[] checkNode = effectObjects;

		while (checkNode != null)
		{
			if ((((int[]) checkNode[0])[0] & 0x80) != 0 &&
				(((int[]) checkNode[0])[0] & 4) == 0 &&
				((boolean[]) checkNode[1])[0] &&
				((boolean[]) checkNode[1])[1])
			{
				Renderer gfx = (Renderer) checkNode[9];

				int frameID = ((byte[]) checkNode[2])[4];

				// A non-negative animation index makes [4] an offset into that animation's frame
				// table; otherwise [4] is the frame itself.
				if (((byte[]) checkNode[2])[3] >= 0)
					frameID = gfx.animFrameId[gfx.animFrameStart[
							((byte[]) checkNode[2])[3]] +
							((byte[]) checkNode[2])[4]] & 0xff;

				int boxID;

				if (isActiveEntity(checkNode) && canAct(checkNode))
					boxID = tileHitAt(checkNode, frameID, x, y, mode);
				else
					boxID = tileHitAt(checkNode, frameID, x, y, 0);

				if (boxID != -1)
				{
					entities[activeNodeCount] = checkNode;
					activeNodeCount++;
				}
			}

			checkNode = (Object[]) checkNode[5];
		}
	}

	private static int targetPriority(Object[] node)
	{
		if (isActiveEntity(node) && canAct(node) &&
			isTileBlocked(node, ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1], hitboxY[currentWeapon]))
			return 2;
		return 1;
	}

	private static Object[] findNearestTarget(boolean visibleOnly)
	{
		int bestDistance = -1;
		int bestPriority = -1;
		Object[] best = null;
		Object[] checkNode = entityList;

		while (checkNode != null)
		{
			if (isInteractable(checkNode) && (!visibleOnly || ((boolean[]) checkNode[1])[1]))
			{
				if (huntMode == 8 && ((short[]) checkNode[10])[13] < 0)
				{
					checkNode = (Object[]) checkNode[4];
					continue;
				}

				int distance = distanceSquared(((short[]) checkNode[3])[2], ((short[]) checkNode[3])[3],
						((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1]);
				int priority = targetPriority(checkNode);

				// A candidate replaces the best only if it is strictly closer and its priority is
				// not lower.
				if ((bestDistance == -1 || distance < bestDistance) && (bestPriority == -1 || bestPriority <= priority))
				{
					best = checkNode;
					bestDistance = distance;
					bestPriority = priority;
				}
			}

			checkNode = (Object[]) checkNode[4];
		}

		return best;
	}

	private static Object[] findNearestOnLayer(Object[] node)
	{
		int bestDistance = -1;
		Object[] best = null;

		for (Object[] checkNode = entityList; checkNode != null; checkNode = (Object[]) checkNode[4])
		{
			if (((byte[]) checkNode[2])[0] == 2 && ((byte[]) checkNode[2])[7] == 8 &&
				((short[]) checkNode[10])[4] == ((short[]) node[10])[4])
			{
				int distance = Math.abs(((short[]) checkNode[3])[0] - ((short[]) node[3])[0]);

				if (bestDistance == -1 || distance < bestDistance)
				{
					best = checkNode;
					bestDistance = distance;
				}
			}
		}

		return best;
	}

	// Loads the entries of a resource pack whose bits are set in the mask
	public static boolean loadPack(String path, int mask)
	{
		// Reference comparison, so only the same String instance counts as already loaded.
		if (path == cacheName && resourceData != null)
			return false;

		unloadPack();

		if (mask == 0)
			return false;

		cacheName = path;

		try
		{
			DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));

			// Layout: a 16-bit little-endian count, then that many 32-bit little-endian offsets.
			// Entry i spans offset i to i+1, so there are count - 1 entries; for example, offsets
			// 10, 14, 20 give entries of 4 and 6 bytes.
			cacheSize = in.read() & 0xff;
			cacheSize += (in.read() & 0xff) << 8;

			cachedWidths = new int[cacheSize];

			for (int i = 0; i < cacheSize; i++)
			{
				cachedWidths[i] = in.read() & 0xff;
				cachedWidths[i] += (in.read() & 0xff) << 8;
				cachedWidths[i] += (in.read() & 0xff) << 16;
				cachedWidths[i] += (in.read() & 0xff) << 24;
			}

			resourceData = new byte[cacheSize][];

			for (int i = 0; i < cacheSize - 1; i++)
			{
				int length = cachedWidths[i + 1] - cachedWidths[i];

				if (length > 0)
				{
					// Entries are read in order, so skipped ones must still be consumed. The shift
					// distance wraps at 32, and empty entries stay null.
					if ((mask & 1 << i) != 0)
					{
						resourceData[i] = new byte[length];
						in.readFully(resourceData[i]);
					}
					else
					{
						in.skipBytes(length);
					}
				}
			}

			in.close();
			System.gc();
			return true;
		}
		catch (Exception e)
		{
			// Any failure, including a missing resource, returns false with cacheName already set.
			return false;
		}
	}

	public static void unloadPack()
	{
		cacheName = null;
		cachedWidths = null;
		resourceData = null;
		cacheSize = 0;
		System.gc();
	}

	private static void releasePackEntry(int index)
	{
		if (index >= 0 && index < cacheSize - 1 && resourceData != null)
		{
			resourceData[index] = null;
			System.gc();
		}
	}

  /**
   * Plays sound type 0 to 9. While the current sound is still within its play time, a new one is
   * dropped unless its column-1 value is greater than the current one's. Any exception is
   * swallowed, so a sound failure never stops the game.
   */
  private static void playSound(int type)
  {
	    try {
	        if ((GameCanvas.audioAvailable) && (type >= 0) && (type < 10) && (GameCanvas.soundStreams[type] != null))
	        {
	          if ((isSoundActive()) && (GameCanvas.soundConfigs[type][1] <= GameCanvas.soundConfigs[GameCanvas.currentSound][1]))
	            return;
	          stopSound();
	          GameCanvas.currentSound = type;
	          GameCanvas.lastSoundTime = System.currentTimeMillis();
	          // The shared stream was read to its end by the last player, so it is rewound before
	          // a new player reads it.
	          GameCanvas.soundStreams[type].reset();
	          // Column 2 of the sound's config row selects the MIME type.
	          GameCanvas.currentPlayer = Manager.createPlayer(GameCanvas.soundStreams[type], GameCanvas.mimeTypes[GameCanvas.soundConfigs[type][2]]);
	          GameCanvas.currentPlayer.start();
	        }
	        return;
	    } catch (Exception e) {
	    	 
	    }
  }

  /**
   * Can be called with nothing playing. Afterwards isSoundActive reports false, unless stop or
   * deallocate throws first.
   */
  public static void stopSound()
  {
	 try {
	    if ((GameCanvas.currentSound > -1) && (GameCanvas.currentSound < 10) && (GameCanvas.currentPlayer != null))
	    {
	      GameCanvas.currentPlayer.stop();
	      GameCanvas.currentPlayer.deallocate();
	      GameCanvas.currentPlayer = null;
	    }
	    GameCanvas.currentSound = -1;
	    GameCanvas.lastSoundTime = 0L;
	    return;
	 }catch(Exception e) {
		 
	 }
  }

  /**
   * Builds one stream per sound from assets 0 to 9 of "/snd", keeping slots that are already
   * filled. unloadPack runs even when a slot fails.
   */
  private static void initSounds()
  {
    GameCanvas.currentSound = -1;
    loadPack("/snd", -1);
    try
    {
      for (int i = 0; i < 10; i++)
        if (GameCanvas.soundStreams[i] == null)
        {
          byte[] audioData = GameCanvas.resourceData[i];
          GameCanvas.soundStreams[i] = new ByteArrayInputStream(audioData);
        }
    }
    catch (Exception exception) {
    }
    unloadPack();
  }

  /**
   * Playing is judged by elapsed time against column 0 of the sound's config, in milliseconds, not
   * by the player's state.
   */
  private static boolean isSoundActive()
  {
    return (GameCanvas.audioAvailable) && (GameCanvas.currentSound >= 0) && (System.currentTimeMillis() - GameCanvas.lastSoundTime < GameCanvas.soundConfigs[GameCanvas.currentSound][0]);
  }

  /**
   * Same time test, limited to sound 0.
   */
  private static boolean isIntroPlaying()
  {
    return (GameCanvas.audioAvailable) && (GameCanvas.currentSound == 0) && (System.currentTimeMillis() - GameCanvas.lastSoundTime < GameCanvas.soundConfigs[GameCanvas.currentSound][0]);
  }

  /**
   * With offsetData, the first two bytes are a little-endian entry count, followed by that many
   * little-endian 16-bit end offsets. For example, the bytes 02 00 05 00 09 00 give the ends 5 and
   * 9.
   */
  private static void loadFrames(int index, byte[] data, byte[] offsetData)
  {
    GameCanvas.fontAssets[index] = data;
    if (offsetData != null)
    {
      int frameCount = (offsetData[0] & 0xFF) | (offsetData[1] & 0xFF) << 8;
      GameCanvas.animFrames[index] = new short[frameCount];
      int pos = 2;
      for (int i = 0; i < frameCount; i++) {
        GameCanvas.animFrames[index][i] = ((short)((offsetData[(pos++)] & 0xFF) + ((offsetData[(pos++)] & 0xFF) << 8)));
      }
    }
    else
    {
      // Without an offset table, every zero byte ends one entry
      int frameCount = 0;
      for (int i = 0; i < GameCanvas.fontAssets[index].length; i++)
        if (GameCanvas.fontAssets[index][i] == 0) frameCount++;
      GameCanvas.animFrames[index] = new short[frameCount];
      int outIdx = 0;
      // Each stored value is the index after the zero byte, which matches the layout of an offset
      // table.
      for (int i = 0; i < GameCanvas.fontAssets[index].length; i++)
        if (GameCanvas.fontAssets[index][i] == 0)
          GameCanvas.animFrames[index][(outIdx++)] = ((short)(i + 1));
    }
  }

  /**
   * Entry id runs from the previous end to its own end minus one, so the terminator byte is
   * dropped. With ends [6, 10], entry 0 is bytes 0 to 4 and entry 1 is bytes 6 to 8. An id out of
   * range gives "".
   */
  public static String getText(int id)
  {
    if ((id < 0) || (id >= GameCanvas.animFrames[0].length)) return "";
    int start = id == 0 ? 0 : GameCanvas.animFrames[0][(id - 1)] & 0xFFFF;
    int len = (GameCanvas.animFrames[0][id] & 0xFFFF) - start - 1;
    if (len == 0) return "";
    return new String(GameCanvas.fontAssets[0], start, len);
  }

  /**
   * Defaults used whenever the stored record cannot be read.
   */
  private static void resetProgress()
  {
    GameCanvas.unlockedWeapons = 1;
    GameCanvas.levelCount = 2;
    GameCanvas.completedLevels = 0;
    GameCanvas.bonusUnlocked = 0;
    GameCanvas.flagBits = 0;
    GameCanvas.nextCareerLevel = -1;
    GameCanvas.menuLayouts[1][1] |= 131072;
    GameCanvas.careerScore = 0;
    GameCanvas.tutorialOffered = false;
    GameCanvas.endingShown = false;
    GameCanvas.totalShots = (GameCanvas.shotsTaken = GameCanvas.missedShots = GameCanvas.oneShotKills = GameCanvas.killCount = GameCanvas.woundCount = GameCanvas.bonusLimit = GameCanvas.rankPoints = GameCanvas.currentRank = 0);
    GameCanvas.rangeLevel = 1;
    GameCanvas.rangeStartScore = 0;
    GameCanvas.bestPoints = 0;
    GameCanvas.shotsTaken = 0;
  }

  /**
   * Fields must be read in exactly the order saveProgress writes them. A missing store, or a
   * record shorter than expected, throws and falls back to resetProgress.
   */
  private static void loadProgress()
  {
    try
    {
      RecordStore rs = RecordStore.openRecordStore(GameCanvas.gameTitle, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      GameCanvas.careerScore = dis.readInt();
      GameCanvas.hasSavedGame = dis.readBoolean();
      GameCanvas.nextCareerLevel = dis.readByte();
      GameCanvas.levelCount = dis.readByte();
      GameCanvas.unlockedWeapons = dis.readByte();
      GameCanvas.bonusUnlocked = dis.readByte();
      GameCanvas.completedLevels = dis.readInt();
      GameCanvas.tutorialOffered = dis.readBoolean();
      GameCanvas.endingShown = dis.readBoolean();
      GameCanvas.totalShots = dis.readInt();
      GameCanvas.shotsTaken = dis.readInt();
      GameCanvas.missedShots = dis.readInt();
      GameCanvas.oneShotKills = dis.readInt();
      GameCanvas.killCount = dis.readInt();
      GameCanvas.woundCount = dis.readInt();
      GameCanvas.bonusLimit = dis.readInt();
      GameCanvas.rankPoints = dis.readInt();
      GameCanvas.rangeLevel = dis.readInt();
      GameCanvas.bestPoints = dis.readInt();
      GameCanvas.rangeStartScore = dis.readInt();
      GameCanvas.flagBits = dis.readInt();
      GameCanvas.bonusEnabled = dis.readBoolean();
    }
    catch (Exception e)
    {
      resetProgress();
    }
  }

  /**
   * Writes the fields in the order loadProgress reads them, so a field added or removed here must
   * change there too. Nothing is stored while saveEnabled is false, and failures are ignored.
   */
  public static void saveProgress()
  {
    if (!GameCanvas.saveEnabled) return;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(GameCanvas.careerScore);
      dos.writeBoolean(GameCanvas.hasSavedGame);
      dos.writeByte(GameCanvas.nextCareerLevel);
      dos.writeByte(GameCanvas.levelCount);
      dos.writeByte(GameCanvas.unlockedWeapons);
      dos.writeByte(GameCanvas.bonusUnlocked);
      dos.writeInt(GameCanvas.completedLevels);
      dos.writeBoolean(GameCanvas.tutorialOffered);
      dos.writeBoolean(GameCanvas.endingShown);
      dos.writeInt(GameCanvas.totalShots);
      dos.writeInt(GameCanvas.shotsTaken);
      dos.writeInt(GameCanvas.missedShots);
      dos.writeInt(GameCanvas.oneShotKills);
      dos.writeInt(GameCanvas.killCount);
      dos.writeInt(GameCanvas.woundCount);
      dos.writeInt(GameCanvas.bonusLimit);
      dos.writeInt(GameCanvas.rankPoints);
      dos.writeInt(GameCanvas.rangeLevel);
      dos.writeInt(GameCanvas.bestPoints);
      dos.writeInt(GameCanvas.rangeStartScore);
      dos.writeInt(GameCanvas.flagBits);
      dos.writeBoolean(GameCanvas.bonusEnabled);
      byte[] data = baos.toByteArray();
      RecordStore rs = RecordStore.openRecordStore(GameCanvas.gameTitle, true);
      // The first record added to a new store gets id 1, so later saves overwrite record 1.
      if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length); else
        rs.setRecord(1, data, 0, data.length);
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  // Queues the unlock notices earned by the combined score
  private static void queueUnlocks()
  {
    // Each event keeps an index in the upper bits and a kind in the low nibble (1, 2, 4 or 8),
    // which renderScreen reads back. Stage n unlocks once careerScore + score reaches
    // levelConfigs[n][12] * 100. Every sixth stage also queues kind 1 with n / 6, so n = 6 queues
    // 0x11 and 0x62.
    if (!GameCanvas.unlocksEnabled) return;
    GameCanvas.eventCount = 0;
    // A zero entry ends the list in renderScreen, and at most 15 entries fit.
    for (int i = 0; i < 15; i++) GameCanvas.pendingEvents[i] = 0;
    int worlds;
    for (worlds = GameCanvas.levelCount - 1 + 1; (worlds < 12) && (GameCanvas.careerScore + GameCanvas.score >= GameCanvas.levelConfigs[worlds][12] * 100); worlds++)
    {
      if (worlds % 6 == 0) GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = ((worlds / 6 << 4) + 1);
      GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = ((worlds << 4) + 2);
    }
    GameCanvas.levelCount = ((byte)worlds);

    int diffs = GameCanvas.unlockedWeapons;
    // Starting from unlockedWeapons = 1, a combined 3000 raises it to 2, 5000 to 3 and 12000 to 4. The
    // loop stops at the first threshold not reached.
    for (int i = diffs; i < 4; i++)
    {
      if (GameCanvas.careerScore + GameCanvas.score < GameCanvas.scoreThresholds[(i - 1)]) break;
      GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = ((i << 4) + 4);
      diffs = i + 1;
      GameCanvas.unlockedWeapons = ((byte)diffs);
    }
    // Queued only once, when the combined score first reaches 30000.
    if (GameCanvas.bonusUnlocked == 0 && GameCanvas.careerScore + GameCanvas.score >= 30000)
    {
      GameCanvas.pendingEvents[(GameCanvas.eventCount++)] = 8;
      GameCanvas.bonusUnlocked = 1;
    }
  }

  /**
   * Action 212 needs more than six stages. Actions 214 to 238 take two ids per stage index, so 218
   * needs levelCount of 3 or more. Actions 162 to 166 follow unlockedWeapons, and 209 follows
   * bonusUnlocked. These are the same offsets renderScreen adds to getText for unlocks.
   */
  private static boolean isLocked(int action)
  {
    if ((action == 212) && (GameCanvas.levelCount <= 6)) return true;
    if ((action >= 214) && (action <= 238) && ((action - 214 >> 1) + 1 > GameCanvas.levelCount)) return true;
    if ((action >= 162) && (action <= 166) && (action - 162 + 1 > GameCanvas.unlockedWeapons)) return true;
    if ((action == 209) && (GameCanvas.bonusUnlocked == 0)) return true;
    return false;
  }

  /**
   * resultsPage steps through the results: 0 is the score tally, 1 the unlock list, 2 an optional
   * notice and 3 the stats. Reaching 3 finishes the level. Mask 0x14020 advances steps 0 to 2, and
   * 0x8000 leaves the stats.
   */
  private static void updateResults()
  {
    if (((GameCanvas.buttonMask & 0x14020) != 0) && (GameCanvas.resultsPage >= 0) && (GameCanvas.resultsPage <= 2))
    {
      GameCanvas.dirtyFlags = -1;
      GameCanvas.frameCount = 0;
      GameCanvas.isExiting = false;
      if (GameCanvas.resultsPage == 0)
      {
        // Skipping the tally adds the remaining score and bonus points in one step, and the rank
        // rises by at most one step.
        GameCanvas.careerScore += GameCanvas.score;
        if (GameCanvas.rankPoints + GameCanvas.bonusPoints < 2147483647) GameCanvas.rankPoints += GameCanvas.bonusPoints;
        if ((GameCanvas.currentRank < 6) && (GameCanvas.rankPoints >= GameCanvas.scoreSteps[(GameCanvas.currentRank + 1)])) GameCanvas.currentRank += 1;
        GameCanvas.eventIndex = 0;
      }
      if (GameCanvas.resultsPage == 1)
        if (GameCanvas.eventCount != 0)
        {
          // Shows the unlocks three at a time and stays on this step until the index passes
          // eventCount.
          GameCanvas.eventIndex += 3;
          if (GameCanvas.eventIndex < GameCanvas.eventCount) return;
        }
      GameCanvas.resultsPage += 1;
    }
    else if (GameCanvas.resultsPage == 3)
    {
      if ((GameCanvas.buttonMask & 0x8000) != 0)
      {
        popState();
        changeState(2);
        changeScreen(22);
        GameCanvas.cursorPos = 2;
      }
      return;
    }if (GameCanvas.resultsPage == 0)
      if ((GameCanvas.frameCount > 10) && (GameCanvas.frameCount % 2 == 0))
      {
        GameCanvas.clearPending = -1;
        GameCanvas.careerScore += GameCanvas.score;
        GameCanvas.score = 0;
        if ((GameCanvas.bonusPoints > 0) && (GameCanvas.score == 0))
        {
          GameCanvas.bonusPoints -= 1;
          if (GameCanvas.rankPoints < 2147483647) GameCanvas.rankPoints += 1;
          if ((GameCanvas.currentRank < 6) && (GameCanvas.rankPoints >= GameCanvas.scoreSteps[(GameCanvas.currentRank + 1)]))
          {
            GameCanvas.rankUpFrame = GameCanvas.frameCount;
            GameCanvas.rankedUp = true;
            GameCanvas.currentRank += 1;
          }
          else
          {
            GameCanvas.rankedUp = false;
          }
        }
      }
    if ((GameCanvas.resultsPage == 1) && (GameCanvas.eventCount == 0)) GameCanvas.resultsPage += 1;
    // Step 2 shows only with careerMode, and only the first time all six completedLevels bits of the
    // current half are set: bits 0 to 5 for levelIndex 0 to 5, bits 6 to 11 for 6 to 11. flagBits
    // bit 0 or 1 records that it was shown.
    if (GameCanvas.resultsPage == 2)
    {
      if (!GameCanvas.careerMode)
        GameCanvas.resultsPage += 1;
      else {
        if (GameCanvas.levelIndex / 6 == 1)
        {
          if ((GameCanvas.completedLevels & 0xFC0) == 4032)
          {
            if ((GameCanvas.flagBits & 0x2) == 0) GameCanvas.isExiting = true;
            GameCanvas.flagBits |= 2;
          }
        }
        else if ((GameCanvas.completedLevels & 0x3F) == 63)
        {
          if ((GameCanvas.flagBits & 0x1) == 0) GameCanvas.isExiting = true;
          GameCanvas.flagBits |= 1;
        }
        if (!GameCanvas.isExiting) GameCanvas.resultsPage += 1;
      }
    }
    if (GameCanvas.resultsPage > 2)
    {
      // Action 20 leaves completedLevels unchanged. Otherwise nextCareerLevel ends as the first unlocked index
      // whose bit is clear, or the highest unlocked index when all are set.
      if (GameCanvas.savedHuntMode != 20)
      {
        GameCanvas.completedLevels |= 1 << GameCanvas.levelIndex;
        GameCanvas.nextCareerLevel = -1;
        byte i;
        for (i = 0; i < 12; i++)
          if (i < GameCanvas.levelCount)
          {
            if ((GameCanvas.completedLevels & 1 << i) == 0) break;
            GameCanvas.nextCareerLevel = i;
          }
        if (i != 12)
          GameCanvas.nextCareerLevel = i;
      }
      releaseArrays();
      releaseStageSprites();
      GameCanvas.screenStackTop = -1;
      changeState(2);
      setMenu(1, 1);
      stopSound();
      if (GameCanvas.savedHuntMode != 20)
      {
        // 4095 means all twelve bits are set. endingShown makes state 13 happen only once.
        if ((GameCanvas.completedLevels >= 4095) && (!GameCanvas.endingShown))
        {
          GameCanvas.endingShown = true;
          changeState(13);
        }
        else
        {
          changeScreen(2);
          // Moves on only to an index that is both unlocked and below 12.
          if ((GameCanvas.levelIndex + 1 < GameCanvas.levelCount) && (GameCanvas.levelIndex + 1 < 12)) GameCanvas.levelIndex += 1;
          changeScreen(3 + GameCanvas.levelIndex / 6);
          GameCanvas.cursorPos = (1 + GameCanvas.levelIndex % 6);
        }
      }
      else
      {
        if (!GameCanvas.continueRequested)
        {
          changeScreen(6);
          GameCanvas.cursorPos = 1;
        }
        else {
          playSound(0); }
        GameCanvas.continueRequested = false;
      }
      // Progress is stored after every finished level.
      saveProgress();
    }
    GameCanvas.frameCount += 1;
  }

  /**
   * Draws only when dirtyFlags is nonzero. A pending clear first repaints the buffer's background
   * and forces a full frame. The background fills the band from y 14 to 146 of the 128x160 screen.
   */
  private static void renderScreen()
  {
    if (GameCanvas.clearPending != 0)
    {
      drawBackground(GameCanvas.bufferGraphics);
      GameCanvas.dirtyFlags = -1;
      GameCanvas.clearPending = 0;
    }
    if (GameCanvas.dirtyFlags == 0)
    {
      return;
    }
    GameCanvas.dirtyFlags = 0;

    GameCanvas.screenGraphics.setColor(0);
    GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);

    GameCanvas.screenGraphics.setClip(0, 14, 128, 132);
    GameCanvas.screenGraphics.drawImage(GameCanvas.backgroundImage, 0, 14, 0);
    GameCanvas.screenGraphics.setClip(0, 0, 128, 160);

    textRenderer.setPalette(3);
    if (GameCanvas.resultsPage == 0)
    {
      textRenderer.drawString(getText(183), 64, 7, Graphics.VCENTER | Graphics.HCENTER);

      drawSoftKeys(GameCanvas.screenGraphics, 44, 43);

      textRenderer.setPalette(5);

      textRenderer.drawString(getText(184) + getText(45) + formatNumber(GameCanvas.score) + getText(46), 64, 35, Graphics.VCENTER | Graphics.HCENTER);
      textRenderer.drawString(getText(185) + getText(45) + formatNumber(GameCanvas.careerScore) + getText(46), 64, 48, Graphics.VCENTER | Graphics.HCENTER);

      textRenderer.setPalette(3);

      textRenderer.drawString(getText(187) + GameCanvas.bonusPoints + "   ", 64, 74, Graphics.VCENTER | Graphics.HCENTER);
      Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 74, 0);

      textRenderer.drawString(getText(186) + GameCanvas.rankPoints + "   ", 64, 87, Graphics.VCENTER | Graphics.HCENTER);
      Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 87, 0);

      // After a rank-up the label blinks on frame bit 1 for 30 frames, then stays in font 7.
      textRenderer.setPalette(GameCanvas.rankedUp && ((GameCanvas.frameCount - GameCanvas.rankUpFrame > 30) || ((GameCanvas.frameCount & 0x2) != 0)) ? 7 : 4);
      textRenderer.drawString(getText(GameCanvas.rankedUp ? 189 : 188) + getText(256 + GameCanvas.currentRank), 64, 113, Graphics.VCENTER | Graphics.HCENTER);

      textRenderer.setPalette(4);

      if (GameCanvas.currentRank < 6)
      {
        textRenderer.drawString(getText(190) + GameCanvas.scoreSteps[(GameCanvas.currentRank + 1)] + "   ", 64, 126, Graphics.VCENTER | Graphics.HCENTER);
        Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 126, 0);
      }
    }
    else if (GameCanvas.resultsPage == 1)
    {
      int idx = 0;
      textRenderer.drawString(getText(246), 64, 7, Graphics.VCENTER | Graphics.HCENTER);

      drawSoftKeys(GameCanvas.screenGraphics, 44, 43);

      String scrollingText = "";
      // A zero entry ends the page early, so the last page may hold fewer than three.
      for (int i = GameCanvas.eventIndex; (i < GameCanvas.eventIndex + 3) && (GameCanvas.pendingEvents[i] != 0); i++)
      {
        // The low nibble tells the kind of unlock, the rest its index
        switch (GameCanvas.pendingEvents[i] & 0xF)
        {
        case 1:
          scrollingText = scrollingText + getText(248) + "\n\\" + 5 + getText(210 + (GameCanvas.pendingEvents[i] >> 4 << 1)) + "\n\n";
          break;
        case 2:
          scrollingText = scrollingText + getText(249) + "\n\\" + 5 + getText(214 + (GameCanvas.pendingEvents[i] >> 4 << 1)) + "\n\n";
          break;
        case 4:
          scrollingText = scrollingText + getText(250) + "\n\\" + 5 + getText(162 + (GameCanvas.pendingEvents[i] >> 4)) + "\n\n";
          break;
        case 8:
          scrollingText = scrollingText + getText(252) + "\n\\" + 5 + getText(209 + (GameCanvas.pendingEvents[i] >> 4)) + "\n\n";
          break;
        default:
          break;
        }

      }

      textRenderer.layoutText(scrollingText.getBytes(), 128, 160);
      textRenderer.drawLines(scrollingText.getBytes(), Renderer.lineBreaks, 64, 90, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
    }
    else if (GameCanvas.resultsPage == 2)
    {
      textRenderer.drawString(getText(255), 64, 80, Graphics.VCENTER | Graphics.HCENTER);

      drawSoftKeys(GameCanvas.screenGraphics, 44, 43);
    }
    else if (GameCanvas.resultsPage == 3)
    {
      textRenderer.drawString(getText(28), 64, 7, Graphics.VCENTER | Graphics.HCENTER);
      textRenderer.setPalette(4);

      drawSoftKeys(GameCanvas.screenGraphics, 38, 44);

      drawLabelRowKey(18, 177, "" + GameCanvas.killCount);
      drawLabelRowKey(31, 178, "" + GameCanvas.woundCount);
      drawLabelRowKey(44, 179, "" + GameCanvas.bonusLimit);
      drawLabelRowKey(57, 180, "" + GameCanvas.totalShots);
      drawLabelRowKey(70, 182, "" + GameCanvas.oneShotKills);

      drawLabelRowKey(96, 185, getText(45) + formatNumber(GameCanvas.careerScore) + getText(46));

      drawLabelRowKey(109, 188, getText(256 + GameCanvas.currentRank));

      drawLabelRowKey(122, 44, "" + GameCanvas.rankPoints + "   ");
      Renderer.sprites[11].drawFrame(16, Renderer.textEndX - 2, 126, 0);

      drawLabelRowKey(135, 147, getText(45) + formatNumber(GameCanvas.bestPoints) + getText(46));
    }
  }

  private static void updateEnding()
  {
    if ((GameCanvas.buttonMask & 0x10000) != 0) changeState(14);
  }

  private static void drawEnding()
  {
    GameCanvas.screenGraphics.setColor(0);
    GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
    String text = getText(253) + "\n\n" + getText(254);
    textRenderer.setPalette(3);
    textRenderer.layoutText(text.getBytes(), 124, -1);
    textRenderer.drawLines(text.getBytes(), Renderer.lineBreaks, 64, 80, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
    drawSoftKeys(GameCanvas.screenGraphics, 44, 40);
  }

  /**
   * Ten or more in ammoCounts[3] ends the stage through a transition. Otherwise a round runs on
   * every 46th call, because the timer counts 45 down to 0 before it is reset. Each round makes up
   * to four spawns.
   */
  private static void spawnBurrowCreatures()
  {
    if (GameCanvas.collected[3] >= 10)
    {
      queueEvent(true, 123, 9);
      return;
    }

    if (GameCanvas.spawnTimer-- > 0) return;

    for (int i = 0; i < 4; i++)
    {
      // Pick a random entity that is not already busy, giving up after a few tries
      int count = 5;
      int enemy;
      do
      {
        enemy = randomBelow(GameCanvas.burrowCount);
        count--;
      }
      while (((((int[])GameCanvas.burrowEntities[enemy][0])[0] & 0x400) != 0) && (count > 0));

      // A pick counts only if a free entity turns up before the counter reaches zero; otherwise
      // this slot is skipped.
      if (count <= 0) enemy = -1;
      if (enemy != -1)
      {
        short enemyType = ((short[])GameCanvas.burrowEntities[enemy][10])[4];
        // The source position is shifted right by 4, so 0x50 becomes 5, and y is placed one lower.
        short[] spawnSprite = { -1, -1, (short)(((short[])GameCanvas.burrowEntities[enemy][10])[0] >> 4), (short)((((short[])GameCanvas.burrowEntities[enemy][10])[1] >> 4) + 1), 20, -1, -1, -1, 0, 0, 9, enemyType };
        createEntity(spawnSprite);
        ((short[])GameCanvas.activeEntity[10])[10] = ((short[])GameCanvas.burrowEntities[enemy][10])[10];
        // Bit 0x400 then marks the source as busy, so later picks skip it until killEntity clears
        // the bit.
        releaseEntity(enemy);
        setSpeedState(GameCanvas.activeEntity, ((short[])GameCanvas.activeEntity[10])[9], ((boolean[])GameCanvas.activeEntity[1])[2]);
        ((int[])GameCanvas.burrowEntities[enemy][0])[0] |= 1024;
      }
    }
    GameCanvas.spawnTimer = 45;
  }

  /**
   * Fills the next burrowEntities slot. When spawn[9] has bit 0x10, flag 0 is cleared so releaseEntity
   * ignores the row. Otherwise bit 4 is set, and releaseEntity clears it again.
   */
  private static void addEntity(short[] spawn)
  {
    GameCanvas.burrowEntities[GameCanvas.burrowCount] = createEntity(spawn);
    if ((spawn[9] & 0x10) != 0)
    {
      ((boolean[])GameCanvas.burrowEntities[GameCanvas.burrowCount][1])[0] = false;
    } else {
      ((int[])GameCanvas.burrowEntities[GameCanvas.burrowCount][0])[0] |= 4;
    }
    GameCanvas.burrowCount += 1;
  }

  /**
   * Only rows with flag 0 set are changed. Element 10 of column 10 chooses state 10 or 4.
   */
  private static void releaseEntity(int idx)
  {
    if (((boolean[])GameCanvas.burrowEntities[idx][1])[0])
    {
      ((int[])GameCanvas.burrowEntities[idx][0])[0] &= -5;
      setAnimation(GameCanvas.burrowEntities[idx], ((short[])GameCanvas.burrowEntities[idx][10])[10] == 0 ? 10 : 4);
      ((boolean[])GameCanvas.burrowEntities[idx][1])[2] = false;
    }
  }

  /**
   * A negative index, as findNearest returns with no match, is ignored.
   */
  private static void killEntity(int idx)
  {
    if (idx < 0) return;
    setAnimation(GameCanvas.burrowEntities[idx], ((short[])GameCanvas.burrowEntities[idx][10])[10] == 0 ? 11 : 5);
    ((boolean[])GameCanvas.burrowEntities[idx][1])[2] = false;
    ((int[])GameCanvas.burrowEntities[idx][0])[0] &= -1025;
  }

  /**
   * Returns -1 when no entity of the type lies closer than a squared distance of 16384, which is
   * 128 units. On a tie the earlier row is kept.
   */
  private static int findNearest(int x, int y, int type)
  {
    int nearest = 16384;
    int idx = -1;
    int dist;
    for (int i = 0; i < GameCanvas.burrowCount; i++)
      if (((dist = distanceSquared(x, y, ((short[])GameCanvas.burrowEntities[i][3])[0], ((short[])GameCanvas.burrowEntities[i][3])[1])) < nearest) && 
        (type == ((short[])GameCanvas.burrowEntities[i][10])[4]))
      {
        nearest = dist;
        idx = i;
      }
    return idx;
  }

    /**
     * Set by MenuScreen when it closes its pack.
     */
    public static boolean packLoaded;

    /**
     * Called by MenuScreen after it closed its pack: the texts come back from /su if they were
     * dropped.
     */
    public static void reloadResources() {
        if (fontAssets[0] == null) {
            loadPack("/su", -1);
            loadFrames(0, resourceData[3], resourceData[4]);
            unloadPack();
        }
    }
    /**
     * Forces a full repaint: every HUD part and the whole play view.
     */
    private static void markDirty() {
        dirtyFlags = -1;
        fullRedraw = true;
    }

    /**
     * The dog reaching the water stretch of layout 2 in the first region plays the event sound.
     */
    private static void triggerZoneEvent() {
        playSound(3);
    }
}
