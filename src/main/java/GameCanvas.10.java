import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[] coins = new short[3];
    public static int screenState;
    public static int stepCount;
    public static int pendingCount;
    public static int keyState;
    public static int speedFactor = 1;
    public static GameCanvas instance;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int frameCount;
    public static int bonusCount2;
    public static int tickCounter;
    public static byte[][] frameData;
    public static int lastKey;
    public static int selection = -1;
    public static Object[] cursorEntity;
    public static int scrollX;
    public static int offsetX;
    public static int offsetY;
    /**
     * Eight directions in the order left, up-left, up, up-right, right, down-right, down,
     * down-left, with y growing downward. Index + 4 mod 8 gives the opposite direction.
     */
    public static final byte[] dirX = { -1, -1, 0, 1, 1, 1, 0, -1 };
    public static final byte[] dirY = { 0, -1, -1, -1, 0, 1, 1, 1 };
    public static int markerX;
    public static int markerY;
    public static int levelTimer;
    public static int bonusTimer;
    public static int comboCount;
    public static int hitCount;
    public static int spawnTimer;
    public static int waveCount;
    public static Renderer textRenderer;
    public static int score;
    public static int enemiesGrandTotal;
    public static int enemiesTotal;
    public static int delayTime;
    public static int activeMask;
    public static int[] ammoCounts = new int[5];
    public static int[] directions = new int[5];
    public static int rewardValue;
    public static boolean queuedFlag;
    public static boolean blocked;
    public static boolean boostArmed;
    public static boolean cheatMode;
    public static int activeColumn;
    public static int[] ammoSlots = new int[4];
    public static int[] columnValues = new int[4];
    public static boolean dead2;
    public static int baseY2 = 54;
    public static int hoverSlot = -1;
    public static int lastHoverSlot = -1;
    public static int blinkTime;
    public static int dialogId;
    public static int currentAction = -1;
    public static int queuedEvent;
    public static int queuedArg;
    public static Object[] boatSprite;
    public static Object[] specialEntity;
    public static Object[] bossSprite;
    public static Object[] playerEntity;
    public static Object[] bulletEntity;
    public static byte[][] tileGrid = new byte[12][13];
    public static int frameX;
    public static int frameY;
    public static int highlightY;
    public static int bossPhase;
    public static boolean inTransition = false;
    /**
     * Indexed by activeColumn. The value is passed with the cursor position to collectNearbyNodes
     * and updateAction.
     */
    public static final int[] hitboxY = { 2, 9, 1, 3 };
    public static byte difficulty;
    public static byte abilities;
    public static byte bombCount;
    public static Renderer imageLoader;
    public static int menuIndex;
    public static long flagMask;
    public static boolean allowRetry;
    public static int clockMode = -1;
    public static int mapWidth;
    public static int mapRows;
    public static int[] cellW;
    public static int[] cellH;
    public static int[] cellArea;
    public static byte[][] levelData;
    public static int mapColumns;
    public static int mapHeight;
    public static int mapWidth2;
    public static int mapHeight2;
    public static byte[] mapCells;
    public static byte[] tileFlags;
    public static int baseX = 16 * 64;
    public static int baseY = 16 * 80;
    public static int menuType;
    public static int cursorPos;
    public static short fadeLevel;
    public static boolean continueRequested;
    public static int pendingLevel = -1;
    public static final boolean[] hasBeenDrawn = new boolean[1];
    public static boolean lastFlag;
    public static int bgmTrack;
    public static boolean firstRun = true;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage;
    public static int dirtyFlags;
    public static Renderer activeLayer;
    public static Object[] entityList;
    public static Object[] activeEntity;
    public static Object[][] entities = new Object[20][];
    public static int activeNodeCount;
    public static byte[][] assets;
    public static byte[][] fontAssets;
    public static short[][] animFrames;
    public static boolean gameWon;
    public static int endTimer;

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
        if (boatSprite == null) {
            return;
        }
        if (((boolean[]) boatSprite[1])[1]
                || ((byte[]) boatSprite[2])[0] == 5
                || ((byte[]) boatSprite[2])[0] == 3) {
            return;
        }
        if (!GameCanvas.canAct(boatSprite)) {
            return;
        }
        boolean swim = true;
        int targetTileX = scrollX + 64;
        int entityTileX = ((short[]) boatSprite[10])[0] >> 4;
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
            changeState(bulletEntity, 2);
            setPosition(bulletEntity, 2, 50);
            drawEntity(bulletEntity, screenGraphics);
        } else {
            changeState(bulletEntity, 3);
            setPosition(bulletEntity, 126, 50);
            drawEntity(bulletEntity, screenGraphics);
        }
    }

    private static void fireShot() {
        hoverSlot = tickCounter;
        lastHoverSlot = tickCounter;
        int laneCount = 0;
        // Sets the number of hits one shot may use up: 1 for lanes 0 and 3, 3 for lane 1, 2 for
        // lane 2. Each updateAction call returns what is left, and the loop below stops at zero.
        laneCount = activeColumn == 0 || activeColumn == 3 ? 1 : ((activeColumn == 1) ? 3 : 2);
        int audioClip = -1;
        if (activeColumn == 0) {
            audioClip = 4;
        } else if (activeColumn == 1) {
            audioClip = 6;
        } else if (activeColumn == 2) {
            audioClip = 5;
        }
        // Lane 3 passes -1.
        playSound(audioClip);

        cheatMode = activeColumn != 2;
        ammoSlots[activeColumn]--;
        // The search starts at the emptied lane itself and wraps modulo 4, so each lane is checked
        // once. When no lane has ammo and is enabled in activeMask, activeColumn stays on the
        // empty lane.
        if (ammoSlots[activeColumn] <= 0 && columnValues[activeColumn] <= 0) {
            // switch to the next lane that still has ammo
            for (int i = activeColumn; i < activeColumn + 4; i++) {
                if ((ammoSlots[i % 4] <= 0 && columnValues[i % 4] <= 0)
                        || (activeMask & (1 << (i % 4))) == 0) {
                    continue;
                }
                activeColumn = i % 4;
                boostArmed = true;
                blocked = false;
                frameCount = 0;
                final boolean previous = dead2;
                // blocked was just cleared, so this is true only on lane 3. baseY2 goes back to 54
                // only when the value flips.
                dead2 = ((activeColumn == 3)
                        && !blocked);
                if (previous != dead2) {
                    baseY2 = 54;
                }
                dirtyFlags |= 1;
                break;
            }
        }
        // From here on, activeColumn may already name the next lane. The hitbox size and
        // rewardValue below follow that lane, not the one that fired.
        dirtyFlags |= 4;
        collectNearbyNodes(((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1], hitboxY[activeColumn]);
        int n4 = 0;
        for (int iColumn = 0; iColumn < activeNodeCount; iColumn++) {
            if (isActiveEntity(entities[iColumn])) {
                n4 = 1;
            }
            laneCount = updateAction(entities[iColumn], ((short[]) cursorEntity[3])[0], ((short[]) cursorEntity[3])[1],
                    laneCount, hitboxY[activeColumn]);
            if (laneCount <= 0) {
                break;
            }
        }
        // Counted when none of the collected nodes was active, including when none were collected.
        if (n4 == 0) {
            delayTime++;
        }
        if (activeColumn == 0) {
            rewardValue = 2;
        } else if (activeColumn == 1) {
            rewardValue = 5;
        } else if (activeColumn == 2) {
            rewardValue = 1;
        } else if (activeColumn == 3) {
            rewardValue = 10;
        }
        // Incremented once per shot, whatever was hit.
        enemiesTotal++;
    }

    private static void queueEvent(boolean flag, int arg, int event) {
        // Only the first event is kept, and only while queuedEvent is negative. Later calls are
        // dropped until it is set negative again. The field starts at 0, so nothing is accepted
        // before that happens.
        if (queuedEvent < 0) {
            queuedEvent = event;
            queuedArg = arg;
            queuedFlag = flag;
        }
    }

    private static int getVariant() {
        // dialogId 11 and -1 fall back to currentAction.
        return dialogId == 11 || dialogId == -1 ? currentAction : dialogId;
    }

    private static boolean allLanesClear() {
        for (int column = 0; column < 4; column++) {
            // Lanes outside activeMask are ignored, so an activeMask of 0 counts as all clear.
            if ((activeMask & (1 << column)) != 0 && (columnValues[column] > 0 || ammoSlots[column] > 0)) {
                return false;
            }
        }
        return true;
    }

    private static boolean canSpawnBoss() {
        if (dialogId == 11) {
            return false;
        }
        // Variant 8 needs a specialEntity with bit 0x400 set.
        if (GameCanvas.getVariant() == 8
                && (GameCanvas.specialEntity == null
                        || (((int[]) GameCanvas.specialEntity[0])[0]
                                & 0x400) == 0)) {
            return false;
        }
        if (!allowRetry) {
            return false;
        }
        if (stepCount > 0 && boatSprite != null) {
            return false;
        }
        if (pendingCount > 0 && boatSprite != null) {
            return false;
        }
        if (abilities == 8 && bombCount > 0) {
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
                loadResource("/su", -1);
                loadFrames(0, assets[3], assets[4]);
                releaseResources();
            }
            MenuScreen.init();
            if (!MenuScreen.enabled) {
                // Entries already carrying bit 17 no longer equal 286, so a later pass leaves them
                // unchanged.
                for (int i = 0; i < animTable[1].length; i++) {
                    if (animTable[1][i] == 286) {
                        animTable[1][i] = (animTable[1][i] | 1 << 17);
                    }
                }
            }
            getText(0);
            loadResource("/s2", -1);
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
                releaseResources();
                menuIndex++;
                activeLayer = Renderer.layers[15];
                return;
            }
        } else if (menuIndex == 3) {
            if (Renderer.layers[0] != null) {
                Renderer.layers[0].release();
            }
            Renderer.layers[0] = null;
            for (index = 0; index < hasBeenDrawn.length; index++) {
                hasBeenDrawn[index] = true;
            }
            frameCount = -1;
            bonusCount2 = 0;
            // && binds tighter, so this reads (!gameWon && currentAction != 20) || currentAction
            // == 0 || currentAction == -1.
            if (!gameWon && currentAction != 20 || currentAction == 0 || currentAction == -1) {
                if (pendingLevel == -1 && currentAction != 0) {
                    loadScreen(0, 2);
                    setGameState(2);
                    cursorPos = 2;
                    return;
                }
                playSound(0);
                continueRequested = menuType == 18;
                final boolean lastFlag = GameCanvas.lastFlag;
                pendingLevel = -1;
                setGameState(2);
                loadScreen(1, 1);
                if (currentAction == 0 && !continueRequested) {
                    index = lastFlag ? 2 : 22;
                    final int state = lastFlag ? 1 : 4;
                    changeScreen(index);
                    cursorPos = state;
                    return;
                }
            } else {
                setGameState(12);
                endTimer = 0;
                gameWon = true;
                // Adds this run's total to the grand total. menuIndex is not advanced in this
                // step.
                enemiesGrandTotal += enemiesTotal;
            }
        }
    }

    private static void drawStage() {
        drawSoftKeys(screenGraphics, 44, 44);
        if (textRenderer != null) {
            textRenderer.setStyle(4);
            textRenderer.drawText(getText(0), 64, 140, 17);
        }
        drawProgressBar(menuIndex, 3);
    }

    private static void restartLevel() {
        reloadLevel(true);
        initLevel();
    }

    private static void reloadLevel(boolean b) {
        releaseArrays();
        initStage(b);
        loadGameAssets();
        resetKeyState();
    }

    private static void loadLayer() {
        int index;
        int n = 0;
        // bonusCount2 selects both the pack and the entry inside it: 2..3 use /s0, 4..9 /s1,
        // 10..15 /s2, 16..17 /s4, and 18 up /s3. For example, layer 12 is entry 2 of /s2. Below 2
        // the /s0 index would be negative.
        if (bonusCount2 >= 18) {
            // The mask is shifted so its bit 0 lines up with entry 0 of the pack, as the /s0 case
            // does with a shift of 2.
            loadResource("/s3", (int) (GameCanvas.flagMask >> 18));
            index = bonusCount2 - 18;
        } else if (bonusCount2 >= 16) {
            loadResource("/s4", 268435455);
            index = bonusCount2 - 16;
        } else if (bonusCount2 >= 10) {
            loadResource("/s2", -1);
            index = bonusCount2 - 10;
        } else if (bonusCount2 >= 4) {
            loadResource("/s1", 268435455);
            index = bonusCount2 - 4;
        } else {
            loadResource("/s0", (int) (GameCanvas.flagMask >> 2));
            index = bonusCount2 - 2;
        }
        // Only layers whose bit is set in flagMask are built, but the pack is loaded either way. 1
        // << bonusCount2 is an int shift, so the test holds only for layer numbers below 32.
        if ((GameCanvas.flagMask & 1 << bonusCount2) != 0L) {
            Renderer.layers[bonusCount2] = new Renderer();
            Renderer.layers[bonusCount2].load(assets[index], 0, bonusCount2);
            // Draws into the off-screen buffer before updating the frames, then to the screen
            // after.
            Renderer.drawAll(bufferGraphics);
            for (int i = 0; i < Renderer.layers[bonusCount2].frames.length; i++) {
                Renderer.layers[bonusCount2].update(i, 0, 0, 0);
            }
            Renderer.drawAll(screenGraphics);
            // Layers 9 and 17 are kept as imageLoader.
            if (bonusCount2 == 9 || bonusCount2 == 17) {
                imageLoader = Renderer.layers[bonusCount2];
            }
            releaseChunk(index);
        }
    }

    private static int variantIndex() {
        // difficulty / 6 is 0 or 1 here. Each table returns an index within the levels
        // loadGameAssets fills: 0..2 for variant 0, 0..5 for variant 1.
        if (GameCanvas.difficulty / 6 == 1) {
            if (GameCanvas.dialogId == 8) {
                return 3;
            }
            if (GameCanvas.dialogId == 10) {
                return 5;
            }
            if (GameCanvas.dialogId == 7) {
                return 0;
            }
            if (GameCanvas.dialogId == 5) {
                return 2;
            }
            if (GameCanvas.dialogId == 9) {
                return 1;
            }
            return 0;
        } else {
            if (GameCanvas.dialogId == 5 || GameCanvas.dialogId == 18 || GameCanvas.dialogId == 0) {
                return 1;
            }
            if (GameCanvas.dialogId == 2) {
                return 2;
            }
            return 0;
        }
    }

    private static void updateIntro() {
        drawSoftKeys(screenGraphics, 44, 44);
        final int variantIndex = GameCanvas.difficulty / 6;
        if (menuIndex == 0) {
            stopSound();
            inTransition = true;
            bonusCount2 = 2;
            menuIndex++;
        } else if (menuIndex == 1) {
            loadLayer();
            if (++bonusCount2 == 4) {
                releaseResources();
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
                releaseResources();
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
        if (GameCanvas.difficulty / 6 == 0) {
            playSound(8);
        } else {
            playSound(9);
        }
        if (GameCanvas.allowRetry) {
            blinkTime = 9;
        } else {
            blinkTime = 7;
        }
        switch (GameCanvas.dialogId) {
            case 0: {
                GameCanvas.bgmTrack = 47;
                setScene(0);
                break;
            }
            case 1: {
                GameCanvas.bgmTrack = 76;
                break;
            }
            case 2: {
                GameCanvas.bgmTrack = 85;
                break;
            }
            case 3: {
                GameCanvas.bgmTrack = 87;
                break;
            }
            case 4: {
                setGameState(9);
                GameCanvas.bgmTrack = 102;
                break;
            }
            case 5: {
                if (GameCanvas.difficulty / 6 == 1) {
                    GameCanvas.bgmTrack = 109;
                    break;
                }
                GameCanvas.bgmTrack = 108;
                break;
            }
            case 6: {
                GameCanvas.bgmTrack = 79;
                break;
            }
            case 7: {
                GameCanvas.bgmTrack = 112;
                break;
            }
            case 8: {
                GameCanvas.bgmTrack = 115;
                break;
            }
            case 9: {
                GameCanvas.bgmTrack = 125;
                break;
            }
            case 10: {
                GameCanvas.bgmTrack = 122;
                break;
            }
            case 12: {
                GameCanvas.bgmTrack = 131;
                break;
            }
            case 18: {
                setScene(70);
                setGameState(7);
                GameCanvas.bgmTrack = -1;
                break;
            }
            case 20: {
                setGameState(9);
                GameCanvas.bgmTrack = -1;
                break;
            }
            default: {
                GameCanvas.bgmTrack = -1;
                break;
            }
        }
        // Runs after the switch, so it is the last state set here. It comes after the 9 or 7 set
        // for dialogs 4, 18 and 20.
        setGameState(8);
    }

    private static void drawLoading() {
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, 128, 160);
        // Step 4 only clears the screen.
        if (menuIndex == 4) {
            return;
        }
        GameCanvas.textRenderer.setStyle(0);
        GameCanvas.textRenderer.drawText(getText(0), 64, 140, 17);
        int n = 9;
        if (GameCanvas.difficulty / 6 == 1) {
            n += 2;
        }
        drawProgressBar(frameCount, n);
    }

    private static void drawProgressBar(final int n, final int n2) {
        GameCanvas.screenGraphics.setColor(-13082592);
        GameCanvas.screenGraphics.drawRect(10, 150, 108, 5);
        GameCanvas.screenGraphics.setColor(7913552);
        // The filled width is 104 * n / n2 in integer math; for example, 3 of 9 gives 34. n2 must
        // not be 0, and an n above n2 overruns the 108-pixel frame.
        GameCanvas.screenGraphics.fillRect(12, 152, 104 * n / n2, 2);
    }

    private static void loadGameAssets() {
        resetEntities();
        GameCanvas.playerEntity = createEntityAt(1, -1, 13, 156);
        firstRun = true;
        baseX = 16 * 64;
        baseY = 16 * 80;
        bulletEntity = createEntityAt(0, 12, 0, 0);
        ((int[]) GameCanvas.playerEntity[0])[0] |= 4;
        GameCanvas.playerEntity[10] = new short[20];
        if ((GameCanvas.abilities & 4) != 0) {
            if (dialogId != 5 && dialogId != 18) {
                bossSprite = createEntity(new short[] { -1, -1, 0x6c, 0xc8, 10, -1, 0, -1, -1, 0, 7, 3 });
            }
        }
        loadResource("/l", -1);
        // Each variant's map takes 20 asset slots: a header (width and height as unsigned bytes),
        // then cells, then tile flags.
        final int n2 = 20 * (GameCanvas.difficulty / 6);
        GameCanvas.mapWidth2 = (GameCanvas.assets[n2][0] & 0xFF);
        GameCanvas.mapHeight2 = (GameCanvas.assets[n2][1] & 0xFF);
        GameCanvas.mapCells = GameCanvas.assets[n2 + 1];
        GameCanvas.tileFlags = GameCanvas.assets[n2 + 2];
        int firstLevel = 3;
        int layerCount = 4;
        int assetIndex = 12;
        int levelCount = 3;
        // Variant 0 has levels at assets 3..5 and four layers as header/data pairs from asset 12.
        // Variant 1 has levels 6..11 and two layers from asset 23.
        if (GameCanvas.difficulty / 6 == 1) {
            firstLevel = 6;
            layerCount = 2;
            assetIndex = 23;
            levelCount = 6;
        }
        GameCanvas.levelData = new byte[6][];
        for (int k = 0; k < levelCount; k++) {
            GameCanvas.levelData[k] = GameCanvas.assets[firstLevel + k];
        }
        GameCanvas.frameData = new byte[layerCount][];
        GameCanvas.cellW = new int[layerCount];
        GameCanvas.cellH = new int[layerCount];
        GameCanvas.cellArea = new int[layerCount];
        for (int l = 0; l < layerCount; l++) {
            final byte[] array2;
            // mapWidth and mapRows are not reset here, so the comparison uses values left from any
            // earlier load. When a layer exceeds either one, both are taken from that layer.
            if (((array2 = GameCanvas.assets[assetIndex++])[0] & 0xFF) > GameCanvas.mapWidth
                    || (array2[1] & 0xFF) > GameCanvas.mapRows) {
                GameCanvas.mapWidth = (array2[0] & 0xFF);
                GameCanvas.mapRows = (array2[1] & 0xFF);
                // Cells are 11 pixels wide, and mapHeight is mapColumns × 16; a width of 20 gives
                // 220 and 3520.
                GameCanvas.mapColumns = GameCanvas.mapWidth * 11;
                GameCanvas.mapHeight = GameCanvas.mapColumns << 4;
            }
            GameCanvas.cellW[l] = (array2[0] & 0xFF);
            GameCanvas.cellH[l] = (array2[1] & 0xFF);
            GameCanvas.cellArea[l] = GameCanvas.cellW[l] * GameCanvas.cellH[l];
            final byte[] array3 = GameCanvas.assets[assetIndex++];
            GameCanvas.frameData[l] = array3;
        }
        // Gives 85, 98 and 110. Variant 1 adds 20 to each.
        coins[0] = 40 + 40 + 5;
        coins[1] = 40 + 25 + 33;
        coins[2] = 40 + 25 + 45;
        if (GameCanvas.difficulty / 6 == 1) {
            final short[] coins = GameCanvas.coins;
            final int n9 = 0;
            coins[n9] += 20;
            final short[] coins2 = GameCanvas.coins;
            final int n10 = 1;
            coins2[n10] += 20;
            final short[] coins3 = GameCanvas.coins;
            final int n11 = 2;
            coins3[n11] += 20;
        }
        clockMode = -1;
        loadLevel(variantIndex());
        GameCanvas.dead2 = false;
        System.gc();
        if (dialogId == 2) {
            scrollX = 264;
        } else if (dialogId == 8) {
            final int[] array4 = new int[4];
            final int[] array5 = new int[4];
            final int randomBelow = randomBelow(4);
            for (int i = 0; i < 4; i++) {
                int n12;
                int n13;
                int n14;
                // pick cells that keep a distance of more than 3 from the ones already placed
                do {
                    // Cells stay off the outer border. A cell's pixel position is cell × 11 + 5,
                    // with y offset by 25.
                    n12 = 1 + randomBelow(GameCanvas.mapWidth2 - 2);
                    n13 = 1 + randomBelow(GameCanvas.mapHeight2 - 2);
                    // The inner loop stops at the first earlier marker within 3 cells on both
                    // axes, and the cell is then drawn again.
                    for (n14 = 0; n14 < i && (Math.abs(n12 - array4[n14]) > 3
                            || Math.abs(n13 - array5[n14]) > 3); n14++) {
                    }
                } while (n14 < i);
                array4[i] = n12;
                array5[i] = n13;
                createEntity(new short[] { -1, (short) i, (short) (0 + n12 * 11 + 5),
                        (short) (25 + n13 * 11 + 5), -1, -1, 0, 0, 0, 0, 8, 0 });
                ((boolean[]) GameCanvas.activeEntity[1])[0] = false;
                ((short[]) GameCanvas.activeEntity[10])[22] = 3;
                ((short[]) GameCanvas.activeEntity[10])[13] = -1;
                // randomBelow(4) was drawn once before the loop, so exactly one of the four
                // markers gets bit 0x40.
                if (i == randomBelow) {
                    ((int[]) GameCanvas.activeEntity[0])[0]
                            = ((int[]) GameCanvas.activeEntity[0])[0] | 0x40;
                }
            }
        } else if (dialogId == 12) {
            final int n15;
            // One coin flip picks both the base (304 or 1744, in the same units as the 16 * 64
            // default) and the entity's column (mapWidth2 - 2 or 1).
            GameCanvas.baseX = (n15 = ((randomBelow(100) < 50) ? 1 : 0)) != 0 ? 304 : 1744;
            GameCanvas.baseY = 1856;
            final short n16 = n15 != 0 ? (short) (GameCanvas.mapWidth2 - 2) : 1;
            createEntity(new short[] { -1, -1, (short) (0 + n16 * 11 + 5), 41, 21, -1, 0, 0, 0,
                    0, 8, 0 });
            ((boolean[]) GameCanvas.activeEntity[1])[0] = true;
            final short[] array6 = (short[]) GameCanvas.activeEntity[10];
            final int n17 = 14;
            final int n18 = 100;
            array6[n17] = (short) n18;
            array6[13] = (short) n18;
            ((short[]) GameCanvas.activeEntity[10])[22] = 4;
        }
        releaseResources();
    }

    private static void loadLevel(final int n) {
        if (GameCanvas.clockMode == n) {
            return;
        }
        // The level is marked loaded before the null check, so a missing level is not retried
        // until clockMode changes. loadGameAssets sets clockMode to -1 to force a reload.
        GameCanvas.clockMode = n;
        clearSprites();
        final short[] array = new short[20];
        int n2 = 0;
        final byte[] array2;
        if ((array2 = GameCanvas.levelData[n]) == null) {
            return;
        }
        // records: a length byte followed by that many little-endian shorts
        while (n2 < array2.length) {
            final int n3;
            if ((n3 = (array2[n2++] & 0xFF)) == 0) {
                continue;
            }
            for (int i = 0; i < n3; i++) {
                // Values are little-endian: bytes 0x34, 0x12 give 0x1234. The buffer is reused, so
                // entries past this record's length keep the previous record's values. A record
                // longer than 20 shorts throws ArrayIndexOutOfBoundsException.
                array[i] = (short) ((array2[n2++] & 0xFF) | (array2[n2++] & 0xFF) << 8);
            }
            if (array[0] == 1) {
                continue;
            }
            if (GameCanvas.dialogId == 10 && array[10] == 10) {
                addEntity(array);
            } else if ((array[9] & 0x10) == 0) {
                if (array[10] == 8 && GameCanvas.specialEntity != null) {
                    // Bits 0x4C0 of the existing entity survive the update. canSpawnBoss reads
                    // 0x400, and the marker placement in loadGameAssets sets 0x40.
                    final int n4 = ((int[]) GameCanvas.specialEntity[0])[0] & 0x4C0;
                    applyState(GameCanvas.specialEntity, array);
                    applyTiles(GameCanvas.specialEntity, array);
                    ((int[]) GameCanvas.specialEntity[0])[0] = (((int[]) GameCanvas.specialEntity[0])[0] | n4);
                } else {
                    createEntity(array);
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
        // Cleared even when the boat's node was kept above.
        boatSprite = null;
    }

}
