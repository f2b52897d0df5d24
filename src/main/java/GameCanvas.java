import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    public static int entityCount;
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
    public static byte[][] levelData;
    public static int selectedItem;
    public static int selectedIndex = -1;
    public static long lastFrameTime;
    public static Object[] playerEntity;
    public static int lives3;
    public static int mode;
    public static int cursorX;
    public static int cursorY;
    public static int scrollSpeed;
    public static int targetX;
    public static int targetY;
    public static int worldWidth;
    public static int cursorY2;
    public static int minX;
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
    public static final int[] speedSteps = {4, 2, 1, 1};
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
    public static int bonusTimer;
    public static int combo;
    public static int comboTimer;
    public static int kills;
    public static int shots;
    public static int hits;
    public static int[] catchCounts = new int[5];
    public static int[] catchWeights = new int[5];
    public static int[] catchSizes = new int[5];
    public static int[] catchPoints = new int[5];
    public static int fuel;
    public static int ammo;
    public static int bombs;
    public static int lives;
    public static int level;
    public static int stageValue;
    public static int coins;
    public static boolean dead;
    public static boolean hasCollided;
    public static boolean hasTarget;
    public static int targetIndex;
    public static boolean blocked;
    public static boolean boostArmed;
    public static boolean bossSpawned;
    public static boolean isFalling;
    public static int bossPhase;
    public static int[] slotX = new int[4];
    public static int[] slotY = new int[4];
    public static final int[] panelRect = {80, 36, 12, 20};
    public static int currentAction;
    public static int actionTimer;
    public static int dropTimer;
    public static int enemyX;
    public static int enemyY;
    public static boolean[] unlockedItems = new boolean[3];
    public static boolean isFlipped;
    public static int enemyDir;
    public static boolean forceShow;
    public static int baseY2 = 54;
    public static int bounce;
    public static int flashTimer;
    public static int blinkTime;
    public static int pendingLevel = -1;
    public static int pendingAction = -1;
    public static int lastKey;
    public static int keyMask;
    public static int heldKeys;
    public static int dialogId;
    public static int dialogChoice = -1;
    public static int dialogStep;
    public static int dialogTimer;
    public static int menuIndex;
    public static int menuTop;
    public static Object[] anglerSprite;
    public static Object[] boatSprite;
    public static Object[] bombSprite;
    public static Object[] bossSprite;
    public static Object[] dragObject;
    public static Object[] bossObject;
    public static Object[] effectObjects2;
    public static int spawnTimer;
    public static int spawnInterval;
    public static int activeEnemies;
    public static int enemyCount;
    public static int[] enemyTypes = new int[4];
    public static byte[][] mapCells = new byte[12][13];
    public static boolean inTransition;
    public static int transitionTimer;
    public static int loadProgress;
    public static int loadTotal;
    public static int introTimer;
    public static boolean isExiting = false;
    public static final int[] specialTiles = {6, 8, 15, 17};
    public static final int[] specialValues = {2, 9, 1, 3};
    public static byte[][] animSequences = {{0, 1, 2, 0, 1, -1, 3, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    public static byte difficulty;
    public static byte abilities;
    public static byte weather;
    public static Renderer activeLayer;
    public static String bannerText;
    public static int bannerTimer;
    public static long startTime;
    public static boolean showHelp;
    public static boolean showMap;
    public static boolean soundOn;
    public static int hoverIndex = -1;
    public static int frameX;
    public static int frameY;
    public static int[] tileIndices;
    public static int[] tileOffsets;
    public static int[] tileWidths;
    public static byte[][] tileMap;
    public static int mapColumns;
    public static int mapHeight;
    public static int mapRows;
    public static int tileSize;
    public static byte[] layerData;
    public static byte[] layerFlags;
    public static int layerCount;
    public static int worldOffsetX = 1024;
    public static int worldOffsetY = 1280;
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
    public static byte menuType;
    public static byte menuMode;
    public static short menuFlags;
    public static int pageIndex;
    public static boolean menuVisible;
    public static int[] particleX = new int[8];
    public static int[] particleY = new int[8];
    public static int[] particleLife = new int[8];
    public static int lastSoundId = -1;
    public static int soundDelay;
    public static boolean isVibrating = true;
    public static final boolean[] hasBeenDrawn = new boolean[1];
    public static final int[] keyMasks = {262144, 2, 8, 512, 128};
    public static boolean firstRun = true;
    public static int[] itemCounts = new int[5];
    public static final int[] itemCosts = {0, 2, 4, 4, 2};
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
    public static boolean levelComplete;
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
    public static int hitCount;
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
    public static final int[][] soundInfo;
    public static int currentSound;
    public static long soundStartTime;
    public static byte[][] recordData;
    public static short[][] recordScores;
    public static String gameName;
    public static boolean soundEnabled;
    public static byte difficulty3;
    public static byte levelCount;
    public static byte levelCount2;
    public static int bonusCount2;
    public static int[] stepBuffer;
    public static int dataCursor;
    public static byte lastError;
    public static boolean eventPending;
    public static int eventInterval;
    public static int eventCount;
    public static boolean quitRequested;
    public static int scoreIndex;
    public static int[] scoreSteps;
    public static Object[][] entities2;
    public static int entityTotal2;

    static {
        int[] rowOffsets = {338, 23, 68, 113, 158, 203, 248, 293, 338};
        audioAvailable = false;
        soundStreams = new ByteArrayInputStream[10];
        mimeTypes = new String[]{"audio/midi", "audio/wav"};
        soundInfo = new int[][]{{44000, 10, 0}, {5000, 10, 0}, {6000, 10, 0}, {5000, 10, 0}, {1000, 8, 0}, {1000, 8, 0},
                {1000, 8, 0}, {1000, 8, 0}, {5000, 8, 0}, {6000, 8, 0}};
        currentSound = -1;
        recordData = new byte[5][];
        recordScores = new short[5][];
        gameName = "HuntingTour";
        soundEnabled = true;
        difficulty3 = 1;
        levelCount = 2;
        stepBuffer = new int[15];
        lastError = -1;
        scoreSteps = new int[]{0, 10, 50, 100, 250, 500, 1000};
        entities2 = new Object[20][];
        int[] delays = {10, 15, 25, 40, 50, 75, 100};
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
            entity[9] = Renderer.labels[state[4]];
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
        if ((short[]) entity[10] != null) {
            ((short[]) entity[10])[5] = ((short[]) entity[10])[4] = state[11];
            ((short[]) entity[10])[2] = ((short[]) entity[10])[0] = (short) (state[2] << 4);
            ((short[]) entity[10])[3] = ((short[]) entity[10])[1] = (short) ((state[3] - 0) << 4);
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
        // Integer division: difficulty 0 to 5 gives 0, and 6 to 11 gives 1.
        int step = (int) difficulty / (int) 6;
        switch (((byte[]) entity[2])[0]) {
            case 2: {
                entity[10] = new short[26];
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 100;
                tiles[14] = (short) 100;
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
                    ((short[]) entity[10])[11] = (short) 0;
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
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0x19;
                tiles[14] = (short) 0x19;
                ((short[]) entity[10])[15] = (short) 0xfa;
                ((int[]) entity[0])[0] |= 0x80;
                setState(entity, 3);
                ((int[]) entity[0])[1] = ((int[]) entity[0])[2];
                break;
            }
            case 4: {
                ((int[]) entity[0])[0] |= 0x80;
                entity[10] = new short[20];
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0;
                tiles[14] = (short) 0;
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
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0x19;
                tiles[14] = (short) 0x19;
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
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 150;
                tiles[14] = (short) 150;
                short[] tiles2 = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 150;
                tiles2[14] = (short) 150;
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
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 100;
                tiles[14] = (short) 100;
                ((short[]) entity[10])[4] = (short) 3;
                short[] tiles2 = (short[]) entity[10];
                ((short[]) entity[10])[11] = (short) 1;
                tiles2[10] = (short) 1;
                break;
            }
            case 8:
                entity[10] = new short[23];
                ((short[]) entity[10])[20] = state[2];
                ((short[]) entity[10])[21] = state[3];
                // The original position is kept in slots 20 and 21. Unless dialogId is 8, the
                // record is moved to the origin before applyTiles reads it.
                if (dialogId != 8) {
                    state[3] = (short) 0;
                    state[2] = (short) 0;
                }
                ((short[]) entity[10])[22] = (short) -1;
                break;
            case 9: {
                entity[10] = new short[20];
                short[] tiles = (short[]) entity[10];
                ((short[]) entity[10])[13] = (short) 0x19;
                tiles[14] = (short) 0x19;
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
            entity[9] = Renderer.labels[imageIndex];
        }
        ((byte[]) entity[2])[2] = -1;
        ((short[]) entity[3])[0] = (short) x;
        ((short[]) entity[3])[1] = (short) y;
        ((boolean[]) entity[1])[1] = true;
        ((byte[]) entity[2])[5] = -1;
        ((byte[]) entity[2])[3] = -1;
        ((byte[]) entity[2])[4] = (byte) 0;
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
            updateState(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 9) {
            updateTick(entity);
            return;
        }
        if (((byte[]) entity[2])[0] == 2) {
            updateAttack(entity);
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
            moveEntity2(entity);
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
        // half a width of cursorY2. For example, with mapColumns 256, cursorY2 10 and x >> 4 of
        // 250, delta 240 exceeds 128 and becomes -16. Only one correction is made, so x must be
        // within one width.
        if ((delta = (x >> 4) - cursorY2) > mapColumns >> 1) {
            delta -= mapColumns;
        } else if (delta < -mapColumns >> 1) {
            delta += mapColumns;
        }
        return delta;
    }

    private static int wrapDeltaY(int y) {
        // Rows are not wrapped; the result is relative to minX.
        return (y >> 4) - minX;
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
        return hitsEntity(entity, lives3, mode, x, y);
    }

}
