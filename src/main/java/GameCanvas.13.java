import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static short[] coords = new short[3];
    public static int spawnPosition;
    public static int respawnTimer;
    public static int stepCount;
    public static Object[] watchedEntity;
    public static int eventValue;
    public static Object[] caughtEntity;
    public static boolean pause;
    public static int stepSize = 1;
    public static boolean redrawNeeded;
    public static int tickCounter;
    public static int bonusCount2;
    public static int itemCount;
    public static int selectedItem = -1;
    public static int menuTop;
    public static int menuSize;
    public static int scrollX;
    public static int timeBombReloading;

    public static final byte SMOKE_PART_DIRCONFIGS[] = {
            0,
            (byte) -1,
            (byte) -1,
            (byte) -1,
            0,
            1,
            1,
            1
    };

    public static int flashTimer;
    public static String message;
    public static int dialogState;
    public static int[] collected = new int[5];
    public static int[] counters = new int[5];
    public static int jumpTime;
    public static int scoreValue;
    public static int bonusValue;
    public static boolean soundEnabled;
    public static boolean allowSaving;
    public static boolean autoTarget;
    public static int scriptMode;
    public static int rowOffset;
    public static int columnOffset;
    public static int frameDelay;
    public static int animFrame;
    public static int animTimer;
    public static int fadeTimer;
    public static boolean modeUnlocked;
    public static int hudHeight = 54;
    public static int timeUntilNextAction;
    public static int scoreBonus;
    public static int timeForNextJump;
    public static int lastKey = -1;
    public static int gameState;
    public static int resumeState;
    public static int scene;
    public static int selectedAction;
    public static int actionTime = -1;
    public static int timeUntilAction;
    public static int saveTxtPos;
    public static Object[] spareEntity;
    public static Object[] bombSprite;
    public static Object[] playerEntity;
    public static Object[] batNode;
    public static Object[] bossSprite;
    public static Object[] menuEntity;
    public static int timeAttackLimit;
    public static int incrementSpeed;
    public static int textX;
    public static byte[][] tileMap = new byte[12][13];
    public static int mapRow;
    public static byte difficulty;
    public static byte lives;
    public static byte beams;
    public static String titleText;
    public static boolean scriptHold;
    public static boolean scriptSkip;
    public static int clockMode = -1;
    public static int mapColumns;
    public static boolean bossFight;
    public static int[] stages;
    public static int gameMode;
    public static int stageCursor;
    public static short soundId;
    public static int[] configs = new int[5];
    public static int levelFrame;
    public static int alterntives;
    public static boolean isBombUsed;
    public static int blinkTime;
    public static int configCount;
    public static int comboCount;
    public static boolean isDying;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int refresh;
    public static int refreshLayers;
    public static int viewTick;
    public static int viewPos;
    public static int pauseTimer;
    public static int keyStroked;
    public static Object[] entityList;
    public static Object[] activeEntity;
    public static Player musicPlayer;
    public static short[][] animTable;
    public static byte levels;
    public static byte levelMax;
    public static boolean savingRequested;

    private static void drawFrame(Graphics g) {
        // the last two entries hold the soft key labels
        levelFrame = stages[stages.length - 2];
        alterntives = stages[stages.length - 1];
        // In modes 2 to 6 with a punishment on the current stage, or in mode 5 when the configs
        // thresholds are met, soft key label 39 is shown as 44.
        if ((2 <= gameMode && gameMode <= 4 || gameMode == 5 || gameMode == 6) && isPunishmentActive(stages[stageCursor])
                || gameMode == 5 && (0 + configs[2] >= levels && 0 + configs[3] >= levels || configs[1] > (levelMax - 1) / 6)) {
            if (levelFrame == 39) {
                levelFrame = 44;
            }
            if (alterntives == 39) {
                alterntives = 44;
            }
        }
        drawSoftKeys(g, levelFrame, alterntives);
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
                if (bossSprite == null) {
                    spawnEntity(2, 2640, 1, 0);
                    toggleFlagBit(activeEntity);
                    setState(activeEntity, 1);
                    ((int[]) activeEntity[0])[2] = Integer.MAX_VALUE;
                    short s[] = (short[]) activeEntity[10];
                    s[14] = 4;
                    s[13] = 4;
                    bossSprite = activeEntity;
                }
                tickCounter = 0;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
                tickCounter = 0;
                break;
            case 5:
                loadLevel(2);
                resumeState = 7;
                break;
            case 11:
                isDying = false;
                setState(bossSprite, 3);
                break;
            case 12:
                activeEntity = null;
                bossSprite = null;
                stepCount = 0;
                break;
            case 50:
                tickCounter = 0;
                break;
            case 51:
                tickCounter = 0;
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
        if ((keyStroked & 0x8000) != 0) {
            pushState();
            changeState(10);
            loadScreen(16, 1);
            resetKeyState();
            return;
        }
        if (blinkTime < 0) {
            message = null;
            dialogState = 4;
            changeState(resumeState);
            return;
        }
        // The && binds before the ||. A key press advances the script only when dialogState is 0,
        // while dialogState 4 advances it on every call.
        if (keyStroked != 0 && dialogState == 0 || dialogState == 4) {
            // blinkTime is raised before the switch, so each case value names the step being
            // entered, not the one just shown.
            blinkTime++;
            message = null;
            switch (blinkTime) {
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
                    refresh |= 1;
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
                    refresh |= 1;
                    setScene(11);
                    return;
                case 70:
                    refresh |= 1;
                    // Step 70 skips straight to 71 and falls through to show that message.
                    blinkTime++;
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
                    status(true, 155, 9);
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
                    status(false, 84, 9);
                    return;
                case 86:
                    scriptMode = 1;
                    refresh |= 1;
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
                    if (playerEntity != null) {
                        chooseTarget(playerEntity);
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
                    status(true, 155, 9);
                    return;
                case 108:
                    setScene(-1);
                    status(false, 156, 9);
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
                    status(true, 155, 9);
                    return;
                case 115:
                    setScene(-1);
                    status(false, 156, 9);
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
                    scriptMode = 3;
                    modeUnlocked = true;
                    refresh |= 0xd;
                    return;
                case 121:
                    setScene(-1);
                    status(true, 155, 9);
                    return;
                case 122:
                    setScene(-1);
                    status(false, 156, 9);
                    return;
                case 123:
                    setScene(60);
                    changeState(7);
                    return;
                case 124:
                    setScene(-1);
                    status(true, 155, 9);
                    return;
                case 125:
                    setScene(-1);
                    status(false, 156, 9);
                    return;
                case 127:
                    setScene(-1);
                    changeState(9);
                    return;
                case 128:
                    setScene(-1);
                    status(true, 127, 9);
                    return;
                case 129:
                case 130:
                case 131:
                    setScene(-1);
                    // Steps 129 to 131 pass their own number as the status step.
                    status(false, blinkTime, 9);
                    return;
                case 133:
                    setScene(-1);
                    changeState(9);
                    return;
                case 134:
                    // Setting -1 makes the next call take the blinkTime < 0 branch, which ends the
                    // script and returns to resumeState.
                    blinkTime = -1;
                    setScene(52);
                    return;
                case 135:
                    blinkTime = -1;
                    setScene(53);
                    return;
                case 138:
                    setScene(-1);
                    status(true, 155, 9);
                    return;
                case 139:
                    setScene(-1);
                    status(false, 139, 9);
                    return;
                default:
                    break;
            }
        }
        // Clearing message forces the message for the current blinkTime to load. Steps that return
        // above skip the update, the redraw and the tick count.
        if (message == null) {
            showMessage(blinkTime, 57, 46);
        }
        updateMessage();
        markDirty();
        tickCounter++;
    }

    private static void checkCatch() {
        if ((scene == 30 || scene == 32 || scene == 33) && caughtEntity != null) {
            // A caught entity whose short[10][12] is under 130 counts as a miss. Three misses end
            // with step 107, and three hits end with step 105. Neither counter is reset here.
            if (((short[]) caughtEntity[10])[12] < 130) {
                configCount++;
                if (configCount == 3) {
                    blinkTime = 107;
                    setAnimation(8, 9);
                }
                // caughtEntity is cleared on both paths, so each catch is counted once.
                caughtEntity = null;
                return;
            }

            comboCount++;
            refresh |= 0x40;
            flashTimer = 6;

            if (comboCount == 1) {
                resumeState = 7;
                setScene(32);
            } else if (comboCount == 2) {
                setScene(33);
            } else if (comboCount == 3) {
                blinkTime = 105;
                setAnimation(8, 9);
            }
            caughtEntity = null;
        }
    }

    private static void checkRespawn() {
        if (collected[1] >= 10) {
            status(true, 155, 9);
        }
    }

    private static void updateSpawns() {
        if (timeUntilAction != -1) {
            return;
        }

        int failStep = -1;
        boolean instant = false;
        // If both limits are hit, failStep ends as 158 but instant stays true from this branch.
        if (collected[0] >= timeAttackLimit) {
            failStep = 155;
            instant = true;
        }
        if (timeUntilNextAction >= STAGE_LIMITS[difficulty][1]) {
            failStep = 158;
        }

        // An active timeBombReloading delays the failure, losing 2 per tick and clamped at 0. From
        // 5 it goes 3, 1, 0, and status fires on the fourth call.
        if (failStep != -1) {
            if (timeBombReloading == 0) {
                status(instant, failStep, 0);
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
        } else if (timeForNextJump - timeUntilNextAction < 0) {
            textX = 0;
            // The next jump comes 45 ticks later plus randomRange(0, 5) times 9.
            timeForNextJump = timeUntilNextAction + 45 + randomRange(0, 5) * 9;
            incrementSpeed = 6;
        }

        // spawn bars until three of them exist
        while (spawnPosition + respawnTimer < 3) {
            // The side is a 50/50 pick. The last argument packs bit 1, set one time in ten, with
            // bit 0, set half the time.
            spawnEntity(2, -1, randomBelow(100) < 50 ? 0 : 1, (randomBelow(100) < 10 ? 1 : 0) << 1 | (randomBelow(100) < 50 ? 1 : 0));
            setState(activeEntity, 6);
            ((short[]) activeEntity[10])[1] = (short) (coords[((short[]) activeEntity[10])[4]] << 4);
            int r = spawnPosition + respawnTimer;
            // Each bar sits 64 units behind the one before. With scrollX 200 and sums 0, 1 and 2,
            // the bars land at 200, 136 and 72.
            int xpos = scrollX - r * 64;
            ((short[]) activeEntity[3])[0] = (short) xpos;
            ((short[]) activeEntity[10])[0] = (short) (((short[]) activeEntity[3])[0] << 4);
        }
    }

    private static void updateBattle() {
        check: {
            if (scene == 20) {
                if (gameState == 9) {
                    changeState(8);
                }
            } else if (scene == 21) {
                if (((byte[]) playerEntity[2])[7] == 5) {
                    if (batNode == null) {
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
                        short side = ((short[]) playerEntity[10])[4];

                        spawnEntity(2, x, side, 3);

                        batNode = activeEntity;
                        setAnimState(batNode, side);
                        setState(batNode, 6);
                        // Player and bat point at each other through slot 6. Setting the player's
                        // state to 1 below stops a second spawn on the next tick.
                        playerEntity[6] = batNode;
                        pause = false;
                        batNode[6] = playerEntity;
                        ((short[]) batNode[10])[16] = 1;
                        ((short[]) batNode[10])[12] = 250;
                        ((short[]) batNode[10])[15] = 2500;
                        ((short[]) batNode[10])[24] = 1;
                        ((byte[]) batNode[2])[2] = 0;
                        ((byte[]) playerEntity[2])[7] = 1;
                        ((short[]) batNode[10])[10] = side;
                        ((short[]) batNode[10])[9] = -1;
                    }
                } else if (batNode == null && gameState == 7 && stepCount != 0 && --bonusCount2 <= 0) {
                    blinkTime = 92;
                    changeState(8);
                    bonusCount2 = 270;
                }

                Object[] bar = findNodeByType(2);
                if (bar != null) {
                    if (((short[]) bar[10])[24] == 1) {
                        if (((short[]) batNode[10])[13] > 0) {
                            setState(batNode, 7);
                            // Breaking out of the block skips the bat state check but still
                            // reaches the scene 24 check after it. The return for collected[0] ==
                            // 0 skips both.
                            break check;
                        }
                        blinkTime = 98;
                        scriptHold = false;
                        refresh |= 1;
                        setAnimation(8, 9);
                        break check;
                    }
                    if (collected[0] == 0) {
                        blinkTime = 91;
                        changeState(8);
                        return;
                    }
                }
                if (batNode != null && ((byte[]) batNode[2])[7] == 7) {
                    if (((short[]) batNode[10])[17] > 0) {
                        ((short[]) batNode[10])[17] = 0;
                        if (((short[]) batNode[10])[13] > 50) {
                            blinkTime = 94;
                        } else {
                            blinkTime = 96;
                        }
                    } else {
                        blinkTime = 93;
                    }
                    setAnimation(8, 18);
                }
            } else if (scene == 22) {
                if (gameState != 9 && batNode != null && canAct(batNode)) {
                    scene = 21;
                }
            } else if (scene == 23) {
                scriptHold = false;
                if (batNode == caughtEntity) {
                    blinkTime = 100;
                    setAnimation(8, 9);
                }
            }
        }
        if (gameState == 7 && scene == 24) {
            status(true, 155, 9);
        }
    }

    private static void updateScene() {
        switch (scene) {
            case 0:
                {
                    int cpos = 0;
                    if (bossSprite != null) {
                        cpos = wrappedDistance(bossSprite, 0);
                    }
                    // This triggers only for a wrapped distance of 1 to 127. A missing boss gives
                    // 0 and never triggers.
                    if (cpos > 0 && cpos < 128) {
                        blinkTime = 50;
                        changeState(8);
                    }
                    break;
                }
            case 1:
                if (bossSprite != null && canAct(bossSprite)) {
                    if (((byte[]) playerEntity[2])[7] == 5) {
                        changeState(8);
                        break;
                    }
                    if (autoTarget) {
                        chooseTarget(playerEntity);
                    }
                    break;
                }
                if (bossSprite != null && ((byte[]) bossSprite[2])[7] == 8) {
                    bossSprite = null;
                    blinkTime = 52;
                    setAnimation(8, 9);
                }
                break;
            case 2:
                if (bossSprite != null && ((byte[]) bossSprite[2])[7] == 8) {
                    bossSprite = null;
                    blinkTime = 52;
                    setAnimation(8, 9);
                    break;
                }
                // jumpTime counts down each tick. It is reloaded to 27 only after it passes below
                // 0 while the boss is missing or cannot act.
                if (jumpTime < 0 && (bossSprite == null || !canAct(bossSprite))) {
                    jumpTime = 27;
                    break;
                }
                jumpTime--;
                break;
            case 3:
                if (counters[0] != 0) {
                    bossSprite = null;
                    setAnimation(8, 18);
                }
                break;
            case 4:
                if (scriptMode == 1) {
                    setAnimation(8, 9);
                }
                break;
            case 5:
                if (gameState == 7 && clockMode == 2) {
                    ((byte[]) playerEntity[2])[7] = 0;
                    setAnimation(8, 27);
                    tickCounter = 0;
                }
                break;
            case 6:
                if (collected[1] > 0) {
                    setAnimation(8, 18);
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
                if ((tickCounter & 0xf) == 15 && gameState == 9 && blinkTime == 64 && bossFight) {
                    changeState(8);
                }
                if (blinkTime == 67 && gameState == 7) {
                    scriptHold = false;
                    changeState(8);
                }
                break;
            case 9:
                if (gameState == 7) {
                    setState(bossSprite, 6);
                    setScene(10);
                    setPauseTimer(90);
                }
                break;
            case 10:
                if (bossSprite != null && Math.abs(((short[]) bossSprite[3])[0] - 64) < 10) {
                    pauseTimer = 0;
                    setState(bossSprite, 14);
                    ((int[]) bossSprite[0])[2] = Integer.MAX_VALUE;
                    isDying = true;
                    setAnimation(8, 9);
                }
                break;
            case 11:
                if (bossSprite != null) {
                    // While the boss exists, lives and beams are reset to 8 and 3 on every tick.
                    // collected[0] is cleared on every tick either way.
                    lives = 8;
                    beams = 3;
                    refresh |= 1;
                    playerEntity = null;
                    bufferGraphics.setClip(0, 0, 128, 160);
                    drawHud(bufferGraphics);
                    if (((byte[]) bossSprite[2])[7] == 8) {
                        ((int[]) bossSprite[0])[2] = 9;
                        blinkTime = 70;
                        setAnimation(8, 9);
                    }
                    if (((byte[]) bossSprite[2])[7] == 6 || ((byte[]) bossSprite[2])[7] == 10) {
                        setState(bossSprite, 7);
                        setAnimation(8, 9);
                    }
                }
                collected[0] = 0;
                break;
            case 12:
                if (activeEntity != null && ((byte[]) activeEntity[2])[0] == 2) {
                    bossSprite = activeEntity;
                    setAnimation(8, 9);
                }
                break;
            case 13:
                if (collected[0] == timeAttackLimit) {
                    bossSprite = null;
                    setAnimation(8, 9);
                }
                break;
            default:
                break;
        }
        // After 135 ticks outside scene 8, blinkTime is stepped back so that the increment in
        // advanceStep replays the same step. Scene 5 is re-entered instead, which reloads level 2.
        if (tickCounter > 135 && scene != 8) {
            if (scene == 5) {
                setScene(5);
            } else {
                changeState(8);
            }
            blinkTime--;
        }
    }

    private static void updateShop() {
        if (scene == 50) {
            if (tickCounter >= 135) {
                blinkTime = 116;
                changeState(8);
                return;
            }
        } else if (scene == 51) {
            if (bossSprite == null) {
                // The first tick in scene 51 only spawns the type 6 entity. Checks on it start on
                // the following tick.
                bossSprite = spawnEntity(6, -1, 0, 0);
                ((byte[]) bossSprite[2])[2] = 1;
                return;
            }
            if (bossSprite != null) {
                if (((byte[]) bossSprite[2])[7] == 4) {
                    blinkTime = 120;
                    setAnimation(8, 9);
                    return;
                }
                if (((short[]) bossSprite[10])[17] > 0 && gameState == 7 && ((short[]) bossSprite[10])[13] > 0) {
                    setState(bossSprite, 3);
                    ((short[]) bossSprite[10])[6] = 116;
                }
            }
        }
    }

    private static void updateTick() {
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
            if (selectedAction != 0) {
                queueUnlocks();
            }
            // actionTime keeps its earlier value when the finished action is 11. Case 11 below
            // restores selectedAction from it.
            if (selectedAction != 11) {
                actionTime = selectedAction;
            }
            selectedAction = -1;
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

        switch (selectedAction) {
            // After the action ends, nothing happens until dialogState is 0. Then the stage is
            // left with isBombUsed for action 0, or with savingRequested when saving is allowed.
            // Otherwise the action is restored from actionTime and screen 20 opens.
            case -1:
                if (dialogState == 0) {
                    refresh = -1;
                    refreshLayers = -1;
                    stopSound();
                    if (actionTime == 0) {
                        isBombUsed = true;
                        resetKeyState();
                        leaveStage();
                        return;
                    }
                    if (allowSaving) {
                        savingRequested = allowSaving;
                        resetKeyState();
                        leaveStage();
                        return;
                    }
                    selectedAction = actionTime;
                    changeState(10);
                    changeScreen(20);
                    stageCursor = 2;
                    resetKeyState();
                    return;
                }
                return;
            case 0:
                updateScene();
                break;
            case 1:
                if (collected[0] >= 3) {
                    status(true, 77, 9);
                    return;
                }
                failStep = 78;
                break;
            case 2:
                checkRespawn();
                break;
            case 3:
                updateBattle();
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
                    status(true, 82, 9);
                    break;
                }
                if (isStageLost()) {
                    status(false, 83, 9);
                }
                break;
            case 7:
                failStep = 114;
                if (collected[0] >= 5) {
                    status(true, 113, 9);
                }
                break;
            case 8:
                updateShop();
                break;
            case 9:
                if (collected[2] >= 3) {
                    status(true, 127, 9);
                }
                failStep = 128;
                break;
            case 10:
                failStep = 124;
                updateChallenge();
                break;
            case 11:
                // When the watched entity can no longer act, the earlier action resumes and
                // menuEntity's active flag is set.
                if (!canAct(watchedEntity)) {
                    selectedAction = actionTime;
                    ((boolean[]) menuEntity[1])[0] = true;
                }
                tickCounter++;
                break;
            case 12:
                failStep = 139;
                updateEvents();
                break;
            case 18:
                updateSurvival();
                break;
            case 20:
                if (2700 - timeUntilNextAction <= 0 && message == null) {
                    status(true, 155, 9);
                    break;
                }
                if (isStageLost() && message == null) {
                    status(true, 157, 9);
                }
                break;
            default:
                break;
        }
        // Action 6 is left out because its case reports its own loss with step 83. The message
        // check keeps a shown message from being replaced.
        if (!allowSaving && isStageLost() && timeUntilAction < 0 && selectedAction != 6 && message == null) {
            status(false, 157, 9);
            return;
        }
        // Action 5 is excluded because updateSpawns applies the same time limit and drains
        // timeBombReloading first.
        if (selectedAction > 0 && selectedAction < 18 && selectedAction != 5 && !allowSaving
                && timeUntilNextAction >= STAGE_LIMITS[difficulty][1] && message == null) {
            blinkTime = failStep;
            status(false, failStep, 9);
        }
    }

    private static void updateEvents() {
        // Every 270 ticks, while time remains past 27, step 133 plays and tickCounter restarts.
        if (tickCounter >= 270 && timeUntilNextAction > 27 && scene < 53 && selectedAction != 11) {
            blinkTime = 133;
            changeState(8);
            tickCounter = 0;
        }
        if (clockMode == 4 && scene < 53 && scene != -1 && bombSprite != null && gameState == 7) {
            blinkTime = 134;
            changeState(8);
            scriptHold = false;
        } else if (clockMode == 4 && bombSprite != null && gameState == 7) {
            timeUntilNextAction = 0;
            if ((tickCounter & 0x1f) == 0) {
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
                    bossSprite = activeEntity;
                    scene++;
                }
            }
        }
        // The bomb entity running out of short[10][13] loses the stage with step 139.
        if (bombSprite != null && ((short[]) bombSprite[10])[13] <= 0) {
            status(false, 139, 9);
        }
        if (scene >= 56 && selectedAction != -1 && bossSprite != null && !canAct(bossSprite)) {
            bossSprite = null;
            blinkTime = 137;
            setAnimation(8, 9);
        }
    }
}
