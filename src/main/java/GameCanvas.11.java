import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Object[] targetEntity;
    public static short[] coords = new short[3];
    public static int enemyCount;
    public static int reserveEnemyCount;
    public static int activeEnemyCount;
    public static int mineCount;
    public static Object[] bonusEntity;
    public static int stageCounter;
    public static Object[] bulletList;
    public static int frameCount;
    public static int transitionStep;
    public static int tickCounter;
    public static byte[][] tileLayers;
    public static int layerIndex;
    public static Object[] pickupEntity;
    public static int spawnTimer;
    public static int bonusPoints;
    public static int scrollX;
    public static int scrollY;
    public static int introDelay;
    public static int scrollXFixed;
    public static boolean pauseRequested;
    public static int comboCount;
    public static final int[] columnValues = {4, 2, 1, 1};
    public static Renderer textRenderer;
    public static int loopIndex;
    public static int shotCount;
    public static int hitCount;
    public static int cursorX;
    public static int cursorY;
    public static int menuIndex;
    public static int menuOffset;
    public static int weaponMask;
    public static int[] shotStats = new int[5];
    public static int[] hitStats = new int[5];
    public static int[] killStats = new int[5];
    public static int startDelay;
    public static int bonusTimer;
    public static int killStreak;
    public static int lastKey;
    public static int score;
    public static boolean gameWon;
    public static boolean playerHit;
    public static int currentWeapon;
    public static int[] clipAmmo = new int[4];
    public static int[] reserveAmmo = new int[4];
    public static final int[] columnOffsets = {80, 36, 12, 20};
    public static int startScore;
    public static int viewRadius = 54;
    public static int elapsedTicks;
    public static int lastHitIndex;
    public static int markTick;
    public static int tutorialStep;
    public static int dialogId;
    public static int previousMode = -1;
    public static int bonusTick;
    public static int energy;
    public static int maxEnergy;
    public static Object[] hudEntity;
    public static Object[] vehicleEntity;
    public static Object[] effectObjects;
    public static Object[] cursorEntity;
    public static Object[] tutorialEnemy;
    public static Object[] playerEntity;
    public static Object[] markerEntity;
    public static int missionTarget;
    public static int introTimer;
    public static int[] scrollBounds = new int[4];
    public static boolean levelArranged = false;
    public static byte soundLevel;
    public static byte difficulty;
    public static byte lives;
    public static Renderer tileRenderer;
    public static long spriteMask;
    public static boolean timerEnabled;
    public static boolean scrollLocked;
    public static boolean mapRequested;
    public static int[] tileXs;
    public static int[] tileYs;
    public static int[] tileTypes;
    public static byte[][] levelData;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapTiles;
    public static int introFrame;
    public static int savedPlayerX = 1024;
    public static int savedPlayerY = 1280;
    public static boolean mapAvailable;
    public static int seconds;
    public static int minutes;
    public static int timeLimit;
    public static int timeLeft;
    public static short messageId;
    public static boolean doubleFire;
    public static int tutorialProgress;
    public static int bonusScore;
    public static int penaltyScore;
    public static Graphics screenGraphics;
    public static Graphics mapGraphics;
    public static Image mapImage;
    public static int softKeysDirty;
    public static int mapDirty;
    public static Renderer hudRenderer;
    public static int targetsHit;
    public static int targetsMissed;
    public static int shotsFired;
    public static int roundScore;
    public static int roundTime;
    public static int roundBonus;
    public static int roundIndex;
    public static int carriedScore;
    public static int buttonState;
    public static int buttonMask;
    public static Object[] entityList;
    public static Object[] lastEntity;
    public static Object[] spareEntities;
    public static Object[][] entityPool = new Object[20][];
    public static byte[][] resourceData;
    public static short[][] textOffsets;
    public static boolean levelComplete;
    public static Object[][] spawnGroups;
    public static int waveIndex;

    /**
     * Per-stage fields are always reset. Score, energy, ammo, statistics and lives are reset only
     * when fullReset is set.
     */
    private static void initStage(boolean fullReset) {
        gameWon = false;
        levelComplete = false;
        killStreak = 0;
        comboCount = 0;
        waveIndex = 0;
        lastHitIndex = -1;
        shotCount = 0;
        hitCount = 0;
        if (fullReset) {
            // Only mode 18 carries the score over into startScore.
            if (dialogId == 18) startScore = carriedScore;
            else startScore = 0;

            score = 0;
            maxEnergy = 100;
            energy = 100;
            if (doubleFire) weaponMask = 0;

            // Counting down means the lowest-numbered weapon that is enabled and has reserve ends
            // up as currentWeapon.
            for (loopIndex = 3; loopIndex >= 0; --loopIndex) {
                if (doubleFire) reserveAmmo[loopIndex] = levelConfigs[soundLevel][loopIndex + 2];
                else reserveAmmo[loopIndex] = columnOffsets[loopIndex];

                if (doubleFire) weaponMask |= 1 << loopIndex;
                if ((weaponMask & (1 << loopIndex)) != 0 && reserveAmmo[loopIndex] > 0) currentWeapon = loopIndex;

                if (reserveAmmo[loopIndex] > 0) {
                    clipAmmo[loopIndex] = columnValues[loopIndex];
                    // The first clip is taken out of the reserve. With the default tables weapon 0
                    // starts with clip 4 and reserve 76.
                    reserveAmmo[loopIndex] -= clipAmmo[loopIndex];
                } else clipAmmo[loopIndex] = 0;
            }

            for (loopIndex = 0; loopIndex < 5; ++loopIndex) {
                hitStats[loopIndex] = 0;
                shotStats[loopIndex] = 0;
                killStats[loopIndex] = 0;
            }

            // Both start at -1 so the increment in updateGame makes the first frame tick 0.
            bonusTick = elapsedTicks = -1;
            penaltyScore = 0;
            bonusScore = 0;
            lives = 3;
        }

        enemyCount = 0;
        mineCount = 0;
        activeEnemyCount = 0;
        reserveEnemyCount = 0;
        startDelay = 45;
        playerHit = false;
        introDelay = 0;
        scrollX = 0;
        scrollXFixed = 0;
        scrollY = 0;
        // Mode 11 is swapped back to the previous mode before the switch, so the underlying mode's
        // settings apply.
        if (dialogId == 11) dialogId = previousMode;

        switch (dialogId) {
            case 0:
                reserveAmmo[0] = 36;
                clipAmmo[0] = 4;
                reserveAmmo[1] = 18;
                clipAmmo[1] = 2;
                weaponMask = 3;
                timerEnabled = false;
                missionTarget = 1;
                difficulty = 4;
                break;
            case 10:
                timerEnabled = false;
                waveIndex = 0;
                startDelay = 0;
                currentWeapon = 1;
                reserveAmmo[1] = 99;
                weaponMask = 2;
                break;
            case 2:
                introTimer = 10;
                break;
            case 5:
                // Integer division: soundLevel 0 to 5 needs 7, and higher levels need 10.
                if (soundLevel / 6 == 0) missionTarget = 7;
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
    private static void clearSprites2() {
        for (int index = 2; index < 4; ++index) {
            if (Renderer.slots[index] != null) Renderer.slots[index].release();
            Renderer.slots[index] = null;
        }

        for (int index = 4; index < 10; ++index) {
            if (Renderer.slots[index] != null) Renderer.slots[index].release();
            Renderer.slots[index] = null;
        }

        for (int index = 16; index < 24; ++index) {
            if (Renderer.slots[index] != null) Renderer.slots[index].release();
            Renderer.slots[index] = null;
        }

        tileRenderer = null;
    }

    private static void releaseArrays() {
        spareEntities = null;
        lastEntity = null;
        bulletList = null;
        Object[] object = entityList;
        Object[] next = null;

        // unlink the entity chain so each node can be collected
        while (object != null) {
            // Clearing each next link, index 4, before moving on means no node is kept reachable
            // by a node that is still referenced.
            next = object;
            object = (Object[]) object[4];
            next[4] = null;
        }

        entityList = null;
        lastEntity = null;
        spareEntities = null;
        pickupEntity = null;
        playerEntity = null;
        tutorialEnemy = null;
        hudEntity = null;
        vehicleEntity = null;
        effectObjects = null;
        cursorEntity = null;
        markerEntity = null;
        bonusEntity = null;
        targetEntity = null;
        bulletList = null;

        if (spawnGroups != null) {
            for (int index = 0; index < spawnGroups.length; ++index) spawnGroups[index] = null;
        }

        for (int index = 0; index < entityPool.length; ++index) entityPool[index] = null;
        releaseNodes();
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
            if (Renderer.slots[index] != null) Renderer.slots[index].release();
            Renderer.slots[index] = null;
        }

        hudRenderer = null;
    }

    private static void setMode(int mode, int arg) {
        dialogId = mode;
        if (doubleFire) {
            difficulty = (byte) levelConfigs[soundLevel][6];
            timerEnabled = levelConfigs[soundLevel][7] == 0;
        } else if (dialogId == 18) {
            timerEnabled = false;
            difficulty = 2;
        } else timerEnabled = true;

        // Mode 0 always uses difficulty 4, whatever the branch above chose.
        if (dialogId == 0) difficulty = 4;

        // bit set of sprite slots the mode needs
        spriteMask = 0L;
        spriteMask |= 8192L;
        for (int i = 2; i <= 4; ++i) spriteMask |= 1 << i;
        if (dialogId != 18) spriteMask &= ~8L;
        // Forcing soundLevel here comes after the doubleFire branch above has already read
        // levelConfigs with the old value, but before ds is computed, so mode 18 always takes the
        // first range.
        if (dialogId == 18) soundLevel = 1;
        int ds = soundLevel / 6;
        // ds selects the sprite range: 0 gives slots 4..9, 1 gives 16..23, the same ranges
        // clearSprites2 releases. The formulas only make sense for ds of 0 or 1.
        int start = (1 - ds) * 4 + ds * 16;
        int end = (1 - ds) * 10 + ds * 24;
        for (int i = start; i < end; ++i) spriteMask |= 1 << i;
        if (dialogId != 10) {
            // Bits 19 and 20 stay set only in mode 10, and bit 21 only in mode 12.
            spriteMask &= ~1048576L;
            spriteMask &= ~524288L;
        }
        if (dialogId != 12) spriteMask &= ~2097152L;
        switch (dialogId) {
            case 10:
                spriteMask &= ~4L;
                spriteMask &= ~4194304L;
                spriteMask &= ~8388608L;
                break;
            case 12:
                spriteMask &= ~4L;
                break;
            case 18:
                spriteMask &= ~4L;
                break;
            case 3:
                spriteMask &= ~16L;
                spriteMask &= ~32L;
                break;
            case 5:
                spriteMask &= ~16L;
                spriteMask &= ~32L;
                break;
        }
    }

    private static void loadResources() {
        // Resources are parsed only once, while slot 0 is still empty; the raw data is released
        // once parsing is done.
        if (Renderer.slots[0] == null) {
            loadResource("/su", -1);

            Renderer.slots[0] = new Renderer();
            Renderer.slots[0].load(resourceData[0], 0, 0);

            Renderer.slots[1] = new Renderer();
            Renderer.slots[1].load(resourceData[1], 0, 1);

            Renderer.slots[24] = new Renderer();
            Renderer.slots[24].load(resourceData[2], 0, 24);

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
                    int x = (resourceData[6][offset] & 15) << 4;
                    int y = resourceData[6][offset + 1] & 240;
                    int id = (resourceData[6][offset + 1] & 15) << 4;

                    // The nibbles land as 0xF000 | a<<8 | b<<4 | c, so bytes 0x0A, 0x3C give
                    // 0xFA3C. The short cast leaves every entry negative, so readers must mask
                    // with 0xFFFF before widening.
                    textRenderer.tiles[row][col] = (short)(61440 + ((x & 240) << 4) + (y & 240) + ((id & 240) >> 4));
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

            releaseResources();
        }

        // Frame 22 ends the intro; drawIntro blanks the screen on that frame.
        if (introFrame == 22) {
            releaseResources();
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

        if (Renderer.slots[0] != null) Renderer.slots[0].draw(0, 64, 80, 0);
        if (introFrame == 22) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }

        introFrame++;
        drawSoftKeys(screenGraphics, 44, 44);
    }

    private static void resetLevel() {
        viewRadius = 54;
        // Marks the map for a full redraw in drawScene.
        mapDirty = -1;
        ((short[])playerEntity[3])[0] = (short) savedPlayerX;
        ((short[])playerEntity[3])[1] = (short) savedPlayerY;
        activeEnemyCount = 0;

        for (Object[] entity = entityList; entity != null; entity = (Object[])entity[4]) resetEntity(entity);
        if (effectObjects != null) {
            setState(effectObjects, 0);
            effectObjects[6] = null;
        }
    }

    private static void arrangeObjects() {
        // The position is saved before being overwritten with the fixed 13,156 below; resetLevel
        // restores it.
        savedPlayerX = ((short[])playerEntity[3])[0];
        savedPlayerY = ((short[])playerEntity[3])[1];

        byte tileValue = getTileType(savedPlayerX, savedPlayerY);
        Object[] object = entityList;

        while (object != null) {
            if (((byte[])object[2])[0] == 8 && scaledDistance(((short[])object[3])[0], ((short[])object[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1]) < 3136L) {
                vehicleEntity = object;
                ((boolean[])vehicleEntity[1])[0] = true;
                // A nearby vehicle's own tile value replaces the one under the player.
                tileValue = (byte)((short[])vehicleEntity[10])[22];
                if (dialogId == 12) timerEnabled = false;
                break;
            }

            object = (Object[])object[4];
        }

        levelArranged = true;
        if (dialogId == 0 && tutorialStep == 8) tileValue = 0;

        loadLevel(tileValue);
        // The tutorial path returns early and skips the deactivation passes and the clip refill
        // below.
        if (dialogId == 0 && tutorialProgress == 67) {
            scrollX = 128;
            scrollXFixed = scrollX << 4;
            tutorialEnemy = null;
            currentWeapon = 0;

            // keep only one active enemy for the tutorial
            for (object = entityList; object != null; object = (Object[])object[4]) {
                if (((byte[])object[2])[0] == 2 && ((boolean[])object[1])[0]) {
                    if (tutorialEnemy == null) tutorialEnemy = object;
                    else {
                        ((boolean[])object[1])[0] = false;
                        activeEnemyCount--;
                    }
                }
            }

            ((short[])tutorialEnemy[10])[0] = (short) toScreenX(-32);
            ((int[])tutorialEnemy[0])[0] &= -2;
            setState(tutorialEnemy, 14);
            ((int[])tutorialEnemy[0])[2] = Integer.MAX_VALUE;
            setAnimState(tutorialEnemy, 1);
            ((short[])tutorialEnemy[10])[4] = 1;
            ((short[])tutorialEnemy[10])[1] = (short)(coords[((short[])tutorialEnemy[10])[4]] << 4);
            updateAnimation(tutorialEnemy);
            updateEntities();
            
            ((short[])playerEntity[3])[0] = 13;
            ((short[])playerEntity[3])[1] = 156;
            scrollY = 0;
            updateView();
            return;
        }

        // Two passes: every enemy and mine (types 2 and 6) is switched off first, then only those
        // near the player are switched back on and launched. Everything else is always active.
        for (object = entityList; object != null; object = (Object[])object[4]) {
            if (((boolean[])object[1])[0] && (((byte[])object[2])[0] == 2 || ((byte[])object[2])[0] == 6)) {
                ((boolean[])object[1])[0] = false;
            }
        }

        for (object = entityList; object != null; object = (Object[])object[4]) {
            if (((byte[])object[2])[0] != 2 && ((byte[])object[2])[0] != 6) {
                ((boolean[])object[1])[0] = true;
            } else {
                long distance;
                if ((distance = scaledDistance(((short[])object[3])[0], ((short[])object[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1])) < 3136L) {
                    ((boolean[])object[1])[0] = true;
                    launchEntity(object);
                }
            }
        }

        ((short[])playerEntity[3])[0] = 13;
        ((short[])playerEntity[3])[1] = 156;
        scrollY = 0;
        if (dialogId == 8) scrollX = 0;
        else if (dialogId == 12 && vehicleEntity != null) scrollX = (((short[])vehicleEntity[10])[0] >> 4) - 64;
        scrollLocked = false;
        // refill the current weapon's clip from its reserve
        if (clipAmmo[currentWeapon] < columnValues[currentWeapon] && reserveAmmo[currentWeapon] > 0) {
            int amount;
            if ((amount = columnValues[currentWeapon] - clipAmmo[currentWeapon]) > reserveAmmo[currentWeapon]) amount = reserveAmmo[currentWeapon];
            clipAmmo[currentWeapon] += amount;
            reserveAmmo[currentWeapon] -= amount;
        }

        updateView();
    }


    private static void updateGame() {
        frameCount++;
        elapsedTicks++;

        // This button bit pushes the current state and opens the pause screen, then clears the
        // keys so the press is not handled twice.
        if ((buttonState & 32768) != 0) {
            pushState();
            changeState(10);
            loadScreen(16, 1);
            resetKeyState();
        }

        int countA = 0;
        int countB = 0;
        int countC = 0;
        int spawnTotal = 10;
        int drops = 4;

        if (dialogId == 0) spawnTotal = 3;
        else if (doubleFire) {
            countA = levelConfigs[soundLevel][8];
            countB = levelConfigs[soundLevel][9];
            countC = levelConfigs[soundLevel][10];
            spawnTotal = countA + countB + countC;
            drops = levelConfigs[soundLevel][11];
        }

        // Tops the combined live and reserve count back up to spawnTotal each frame. With
        // doubleFire the config counts are used in order A, then B, then type 2 for the rest.
        while (enemyCount + reserveEnemyCount < spawnTotal) {
            int type = 0;
            if (doubleFire) {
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
            if (dialogId == 3 && type >= 2) type = 1;

            Object[] entity = spawnEntity(2, -1, -1, type);

            // place away from the player
            do {
                ((short[])entity[3])[0] = (short) randomRange(80, 1968);
                ((short[])entity[3])[1] = (short) randomRange(480, 2080);
            } while (scaledDistance(((short[])entity[3])[0], ((short[])entity[3])[1], ((short[])playerEntity[3])[0], ((short[])playerEntity[3])[1]) < 3136L);

            ((boolean[])entity[1])[0] = false;
            resetEntity(entity);
        }

        // Mines exist only in the second soundLevel group (soundLevel 6 to 11).
        if (soundLevel / 6 == 1) {
            while (mineCount < drops) {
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
        if ((buttonMask & 49184) != 0 && (mapAvailable || mapRequested) && (dialogId != 0 || tutorialProgress >= 67)) {
            scrollBounds[0] = (((short[])playerEntity[3])[0] - 224 - 0) / 5;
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
        updateTick();
    }

    private static void computeTime() {
        // Mode 20 has a fixed limit of 2700 ticks; the others read it from the level config.
        timeLimit = dialogId == 20 ? 2700 : levelConfigs[soundLevel][1];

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
        if (mapDirty != 0) {
            Renderer.setTarget(mapGraphics);
            mapGraphics.setColor(0);
            mapGraphics.fillRect(0, 0, 128, 132);

            for (int row = 0; row < mapHeight; ++row) {
                for (int col = 0; col < mapWidth; ++col) {
                    tileRenderer.draw(mapTiles[row * mapWidth + col] & 255, x, y, 0);
                    x += 11;
                }

                y += 11;
                x = 0;
            }

            Renderer.setTarget(screenGraphics);
            mapDirty = 0;
            softKeysDirty = -1;
        }

        textRenderer.setStyle(4);
        if (softKeysDirty != 0) {
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 137, 128, 23);
            drawSeparatorLine(screenGraphics, 23, -40928, -1129114);
            drawSeparatorLine(screenGraphics, 135, -1129114, -40928);
            textRenderer.setStyle(4);
            textRenderer.drawText(getText(167), 64, 149, 3);
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 23);

        // The map hint blinks, shown on 4 ticks out of every 7.
        if ((mapAvailable || mapRequested) && tickCounter % 7 < 4) {
            textRenderer.setStyle(4);
            textRenderer.drawText(getText(27), 64, 12, 3);
        }

        screenGraphics.setClip(0, 25, 128, 110);
        screenGraphics.drawImage(mapImage, 0, 25, 0);

        if (dialogId != 0) {
            computeTime();
            Renderer.setTarget(screenGraphics);
            screenGraphics.setClip(0, 0, 128, 160);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(5, 8, 30, 9);
            textRenderer.setStyle(4);
            // Seconds are zero-padded to two digits.
            textRenderer.drawText(new StringBuffer().append(minutes).append(":").append(seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString()).toString(), 5, 12, 6);
        }

        // Positions are fixed point; the shift by 4 converts them to pixels.
        Renderer.slots[11].draw(21, ((short[])playerEntity[3])[0] >> 4, ((short[])playerEntity[3])[1] >> 4, 0);
        // This is cleared every frame, so whatever offers the map must set it again each frame for
        // the hint to stay.
        mapAvailable = false;

        for (Object[] entity = entityList; entity != null; entity = (Object[])entity[4]) drawOverlay(entity, screenGraphics);
        drawOverlay(playerEntity, screenGraphics);

        screenGraphics.setClip(0, 0, 128, 160);
        drawMessageBox();
        drawSoftKeys(screenGraphics, 12, 44);
        softKeysDirty = 0;
    }


}
