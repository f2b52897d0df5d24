import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[] viewOrigin = new short[3];
    public static int livingCount;
    public static int entityCount;
    public static Object[] focusEntity;
    public static int roundNumber;
    public static int difficulty = 1;
    public static boolean gamePaused;
    public static int comboCounter;
    public static int spawnCooldown;
    public static int elapsedTicks;
    public static byte[][] levelData;
    public static int selectedIndex = -1;
    public static long lastTime;
    public static int scrollOffset;
    public static int cameraX;
    public static int viewWidth;
    public static int launchCount;
    public static int[] typeFinishCounts = new int[5];
    public static int[] typeLaunchCounts = new int[5];
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean retreatSignal;
    public static boolean bossActive;
    public static boolean alarmActive;
    public static int gameMode;
    public static int previousMode = -1;
    public static int effectTimer;
    public static int reserveCount;
    public static Object[] targetEntity;
    public static Object[] leaderEntity;
    public static Object[] homeEntity;
    public static boolean demoMode = false;
    public static byte modeFlags;
    public static Image backgroundImage;
    public static int dirtyFlags;
    public static Object[] entityList;
    public static final String[] configValues;

    private static void handleState(Object[] obj, int state) {
        // Leaving state 18 for any other state drops the target. Re-entering 18 keeps it here, and
        // case 18 then clears it anyway.
        if (state != ((byte[]) obj[2])[7] && ((byte[]) obj[2])[7] == 18) {
            obj[6] = null;
        }
        // Every branch falls through to resetting the tick counter obj[0][1] and storing the state
        // in obj[2][7]. A state with no case still gets both.
        switch (state) {
            case 0:
                ((short[]) obj[10])[6] = 0;
                ((short[]) obj[10])[7] = 0;
                ((int[]) obj[0])[0] |= 4;
                ((int[]) obj[0])[2] = 90;
                // Must run once per entry into state 0, or livingCount drifts.
                livingCount--;
                break;
            case 1:
                startAnimation(obj, 3, true);
                ((short[]) obj[10])[6] = 0;
                ((short[]) obj[10])[7] = 0;
                ((int[]) obj[0])[2] = randomRange(27, 90);
                break;
            case 2:
                startAnimation(obj, 0, false);
                ((short[]) obj[10])[6] = 0;
                ((int[]) obj[0])[2] = 9;
                break;
            case 3:
                startAnimation(obj, 2, true);
                ((short[]) obj[10])[6] = 17;
                ((short[]) obj[10])[7] = 0;
                ((int[]) obj[0])[2] = randomRange(36, 63);
                break;
            case 6:
                startAnimation(obj, 6, true);
                ((short[]) obj[10])[6] = (short) (randomRange(58, 80));
                ((short[]) obj[10])[7] = 0;
                ((int[]) obj[0])[2] = randomRange(27, 54);
                break;
            case 7:
                startAnimation(obj, 5, true);
                ((byte[]) obj[2])[6] = (byte) sumLengths(obj, (Renderer) obj[9], ((byte[]) obj[2])[3]);
                ((short[]) obj[10])[6] = 58;
                typeLaunchCounts[0]++;
                launchCount++;
                break;
            case 8:
                ((short[]) obj[10])[6] = 0;
                if (gameMode == 5) {
                    ((int[]) obj[0])[2] = 18;
                } else {
                    ((int[]) obj[0])[2] = 135;
                }
                // Overrides both timers above whenever modeFlags is exactly 8.
                if (modeFlags == 8) {
                    ((int[]) obj[0])[2] = 27;
                }
                // obj[0][1] still holds the ticks spent in the old state, because the reset comes
                // after the switch. Animation 7 is used only when coming from state 6 after more
                // than 3 ticks.
                if (((byte[]) obj[2])[7] == 6 && ((int[]) obj[0])[1] > 3) {
                    startAnimation(obj, 7, false);
                    break;
                }
                startAnimation(obj, 4, false);
                break;
            case 9:
                ((short[]) obj[10])[9] = 6;
                setState2(obj, ((short[]) obj[10])[9]);
                ((boolean[]) obj[1])[2] = false;
                ((byte[]) obj[2])[6] = (byte) sumLengths(obj, (Renderer) obj[9], ((byte[]) obj[2])[3]);
                // The vertical step is ((wrappedY - y) << 4) divided by obj[2][6]; subtraction
                // binds tighter than the shift. For example, wrappedY 320, y 160 and obj[2][6] 20
                // give 2560 / 20 = 128. obj[2][6] must be nonzero or the division throws.
                int wrappedY = wrapDeltaY(viewOrigin[1] << 4);
                ((short[]) obj[10])[6] = 58;
                ((short[]) obj[10])[7] = (short) ((wrappedY - ((short[]) obj[3])[1] << 4) / ((byte[]) obj[2])[6]);
                ((short[]) obj[10])[10] = 1;
                setAnimState(obj, 1);
                break;
            case 10:
                ((short[]) obj[10])[6] = 14;
                ((int[]) obj[0])[2] = 36;
                break;
            case 11:
                startAnimation(obj, 0, false);
                ((byte[]) obj[2])[4] = (byte) ((((Renderer) obj[9]).frameCounts[((byte[]) obj[2])[3]] & 0xFF) - 1);
                ((short[]) obj[10])[7] = ((short[]) obj[10])[6] = 0;
                break;
            case 12:
                ((short[]) obj[10])[7] = ((short[]) obj[10])[6] = 0;
                // Sets facing bit 0 of obj[0][0] toward the target; obj[6] must be non-null.
                if (((short[]) ((Object[]) obj[6])[3])[0] > ((short[]) obj[3])[0] && isFlagSet(obj)) {
                    ((int[]) obj[0])[0] &= 0xfffffffe;
                }
                if (((short[]) ((Object[]) obj[6])[3])[0] < ((short[]) obj[3])[0] && !isFlagSet(obj)) {
                    ((int[]) obj[0])[0] |= 1;
                }
                // Within 20 units horizontally, the looping variant is used and [6] is set to -14.
                if (Math.abs(((short[]) ((Object[]) obj[6])[3])[0] - ((short[]) obj[3])[0]) < 20) {
                    startAnimation(obj, 8, true);
                    ((byte[]) obj[2])[8] = 4;
                    ((short[]) obj[10])[6] = -14;
                } else {
                    startAnimation(obj, 8, false);
                    ((byte[]) obj[2])[8] = 0;
                }
                ((short[]) obj[10])[20] = -1;
                ((short[]) obj[10])[22] = 0;
                break;
            case 14:
                ((short[]) obj[10])[7] = ((short[]) obj[10])[6] = 0;
                startAnimation(obj, 9, false);
                break;
            case 15:
                startAnimation(obj, 6, true);
                ((short[]) obj[10])[6] = 80;
                if (((short[]) obj[3])[0] < ((short[]) ((Object[]) obj[6])[3])[0]) {
                    ((int[]) obj[0])[0] |= 1;
                } else {
                    ((int[]) obj[0])[0] &= 0xfffffffe;
                }
                break;
            case 16:
                startAnimation(obj, 10, true);
                ((short[]) obj[10])[6] = 0;
                ((int[]) obj[0])[2] = randomRange(27, 36);
                break;
            case 17:
                obj[6] = null;
                ((int[]) obj[0])[2] = 0;
                break;
            case 18:
                obj[6] = null;
                ((int[]) obj[0])[2] = randomRange(40, 80);
                ((short[]) obj[10])[19] = (short) (6 / (4 - ((short[]) obj[10])[10]) + 12);
                ((short[]) obj[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(8, 16));
                ((short[]) obj[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(8, 16));
                break;
        }
        ((int[]) obj[0])[1] = 0;
        ((byte[]) obj[2])[7] = (byte) state;
    }

    /**
     * Returns count - 1 when obj was advanced with updateEntity2, otherwise count unchanged. A
     * state-7 entity counts only when findMatchingSlot finds a slot.
     */
    private static int decrementIfDone(Object[] obj, int toXOrY, int toY, int count, int levelIndex) {
        if (((byte[]) obj[2])[7] == 7) {
            if (findMatchingSlot(obj, toXOrY, toY, levelIndex) >= 0) {
                ((short[]) obj[10])[13] = 0;
                GameCanvas.updateEntity2(obj);
                return count - 1;
            }
        } else if (isMoving(obj)) {
            GameCanvas.updateEntity2(obj);
            return count - 1;
        }
        return count;
    }

    /**
     * Any state other than 0 and 4 counts as moving.
     */
    private static boolean isMoving(Object[] obj) {
        return ((byte[]) obj[2])[7] != 0 && ((byte[]) obj[2])[7] != 4;
    }

    /**
     * Same row with its animation finished and isFull false: jump to the row's last frame. Same
     * row with the animation still running: leave it alone. Any other case: switch row. isFull is
     * stored in all three cases.
     */
    private static void setLane(Object[] obj, int row, boolean isFull) {
        if (((short[]) obj[10])[9] == row && isAnimationDone(obj) && !isFull) {
            ((byte[]) obj[2])[3] = (byte) (row + 0);
            ((byte[]) obj[2])[4] = (byte) ((((Renderer) obj[9]).frameCounts[((byte[]) obj[2])[3]] & 0xFF) - 1);
        } else if (!isAnimationDone(obj) && ((short[]) obj[10])[9] == row) {
        } else {
            ((short[]) obj[10])[9] = (short) row;
            setState2(obj, 0 + row);
        }
        ((boolean[]) obj[1])[2] = isFull;
    }

    /**
     * Returns the first list node of the given type with the same [4] and [1][1] set, lying within
     * 100 units horizontally. Returns null at once when obj's own [1][1] is false.
     */
    private static Object[] findNearby(Object[] obj, int type) {
        Object[] node = entityList;
        if (!((boolean[]) obj[1])[1]) {
            return null;
        }
        while (node != null) {
            if (((byte[]) node[2])[0] == type && ((short[]) node[10])[4] == ((short[]) obj[10])[4] && ((boolean[]) node[1])[1]) {
                if (Math.abs(((short[]) node[3])[0] - ((short[]) obj[3])[0]) < 100) {
                    return node;
                }
            }
            node = (Object[]) node[4];
        }
        return null;
    }

    // Per-tick behaviour of one entity; obj[6] holds its current target.
    private static void updateActor(Object[] obj) {
        boolean closeToTarget = false;
        boolean forcedTarget = false;
        boolean targetAhead = false;
        ((int[]) obj[0])[1] = ((int[]) obj[0])[1] + 1;
        // A type-2 target in state 17, 18 or 7 is released: its [16] marker is cleared and obj
        // goes back to state 2 through enterState.
        if ((Object[]) obj[6] != null && ((byte[]) ((Object[]) obj[6])[2])[0] == 2) {
            if (((byte[]) ((Object[]) obj[6])[2])[7] == 17 || ((byte[]) ((Object[]) obj[6])[2])[7] == 18 || ((byte[]) ((Object[]) obj[6])[2])[7] == 7) {
                ((short[]) ((Object[]) obj[6])[10])[16] = 0;
                obj[6] = null;
                enterState(obj, 2);
            }
        }
        if (((short[]) obj[10])[20] == 0 && canAct(obj)) {
            Object[] leader = leaderEntity;
            if (leader != null) {
                if ((Object[]) leader[6] == obj) {
                    if (((byte[]) leader[2])[7] == 5 && ((byte[]) leader[2])[8] == 0) {
                        GameCanvas.setState(obj, 6);
                    }
                    if (((byte[]) leader[2])[7] == 3) {
                        tryEnterRetreat(obj);
                    }
                }
                // The leader reacts only within 64 units horizontally and 10 vertically.
                if (((boolean[]) leader[1])[1] && Math.abs(((short[]) leader[3])[0] - ((short[]) obj[3])[0]) < 64 && Math.abs(((short[]) leader[3])[1] - ((short[]) obj[3])[1]) < 10) {
                    if (((byte[]) leader[2])[7] == 1) {
                        GameCanvas.setState(obj, 6);
                    } else {
                        setState(leader, 3);
                        tryEnterRetreat(obj);
                    }
                }
            }
        }
        Object[] previousTarget = (Object[]) obj[6];
        // In mode 12 the shared targetEntity is used only while it canAct. Mode 8 always replaces
        // it with the first type-8 node whose [22] is -1, and that may be null if none exists.
        if ((gameMode == 12 || gameMode == 8) && targetEntity != null) {
            if (canAct(targetEntity) || gameMode == 8) {
                forcedTarget = true;
                obj[6] = targetEntity;
                if (gameMode == 8) {
                    Object[] node = entityList;
                    while (node != null && (((byte[]) node[2])[0] != 8 || ((short[]) node[10])[22] != -1)) {
                        node = (Object[]) node[4];
                    }
                    obj[6] = node;
                }
            }
        } else if ((Object[]) obj[6] == null) {
            obj[6] = findSameRowNode(obj);
        }
        if ((Object[]) obj[6] != null) {
            // When the target changes, face it (bit 0 set when the target is to the left). Clear
            // [16] on the old target and set it on the new one. Only entities whose obj[10] has
            // more than 9 entries carry this marker.
            if (previousTarget != (Object[]) obj[6]) {
                if (((short[]) ((Object[]) obj[6])[3])[0] < ((short[]) obj[3])[0]) {
                    ((int[]) obj[0])[0] |= 1;
                } else {
                    ((int[]) obj[0])[0] &= 0xfffffffe;
                }
                if (previousTarget != null) {
                    if (((short[]) previousTarget[10]).length > 9) {
                        ((short[]) previousTarget[10])[16] = 0;
                    }
                }
                if (((short[]) ((Object[]) obj[6])[10]).length > 9) {
                    ((short[]) ((Object[]) obj[6])[10])[16] = 1;
                }
            }
            // closeToTarget means within 15 units horizontally. targetAhead means the target's [4]
            // is greater and it is within 128.
            closeToTarget = Math.abs(((short[]) ((Object[]) obj[6])[3])[0] - ((short[]) obj[3])[0]) < 15;
            targetAhead = ((short[]) ((Object[]) obj[6])[10])[4] > ((short[]) obj[10])[4] && Math.abs(((short[]) obj[3])[0] - ((short[]) ((Object[]) obj[6])[3])[0]) < 128;
        }
        switch (((byte[]) obj[2])[7]) {
            case 0: {
                if (!((boolean[]) obj[1])[1]) {
                    ((int[]) obj[0])[0] &= 0xfffffffb;
                    setState(obj, 2);
                    break;
                }
                break;
            }
            case 1: {
                ((short[]) obj[10])[6] = 0;
                setLane(obj, 5, true);
                if (((int[]) obj[0])[1] >= ((int[]) obj[0])[2]) {
                    if ((Object[]) obj[6] != null) {
                        if (((short[]) ((Object[]) obj[6])[10]).length > 9) {
                            ((short[]) ((Object[]) obj[6])[10])[16] = 0;
                        }
                        obj[6] = null;
                    }
                    // In mode 8 the entity stays in state 1 once its target is dropped.
                    if (gameMode == 8) break;
                    toggleFlagBit(obj);
                    setState(obj, 2);
                    break;
                }
                if (retreatSignal && ((boolean[]) obj[1])[1]) {
                    if (forcedTarget) break;
                    setState(obj, 6);
                    break;
                }
                break;
            }
            case 2: {
                GameCanvas.setLane(obj, ((short[]) obj[10])[9], ((boolean[]) obj[1])[2]);
                if (gameMode == 12 && targetEntity != null) {
                    // In mode 12 only a target with the same [4] and within 1000 units triggers
                    // state 8; otherwise this tick does nothing more.
                    if (((short[]) targetEntity[10])[4] != ((short[]) obj[10])[4] || !(Math.abs(((short[]) targetEntity[3])[0] - ((short[]) obj[3])[0]) < 1000)) break;
                    GameCanvas.setState(obj, 8);
                    break;
                }
                if (((int[]) obj[0])[1] >= ((int[]) obj[0])[2] || closeToTarget || targetAhead) {
                    if (!forcedTarget && !closeToTarget) {
                        if (((boolean[]) obj[1])[1]) {
                            if (randomBelow(100) < 20 || isSpawnAllowed(obj)) {
                                GameCanvas.setState(obj, 6);
                                break;
                            }
                        }
                    }
                    if (closeToTarget) {
                        GameCanvas.setState(obj, 1);
                        break;
                    }
                }
                Object[] nearby;
                // There is a 20% chance per tick to pick a nearby type-2 entity as the new target.
                if (randomBelow(100) < 20 && (nearby = findNearby(obj, 2)) != null) {
                    obj[6] = nearby;
                    GameCanvas.setState(obj, 8);
                    break;
                }
                if (!isSpawnAllowed(obj)) break;
                GameCanvas.setState(obj, 6);
                break;
            }
            case 3: {
                GameCanvas.setLane(obj, ((short[]) obj[10])[9], ((boolean[]) obj[1])[2]);
                ((short[]) obj[10])[6] = 58;
                GameCanvas.setLane(obj, 4, true);
                if (!((boolean[]) obj[1])[1]) {
                    if (gameMode != 8) {
                        GameCanvas.setState(obj, 4);
                        ((int[]) obj[0])[0] |= 4;
                    } else {
                        ((boolean[]) obj[1])[0] = false;
                    }
                }
                if (!retreatSignal || forcedTarget) break;
                tryEnterRetreat(obj);
                break;
            }
            case 4: {
                // Waits for the animation, then counts one finish for this type exactly once,
                // because [20] is cleared.
                if (((short[]) obj[10])[20] == 1 && (Renderer) obj[9] == Renderer.instances[23]) {
                    if (!isAnimationDone(obj)) break;
                    ((short[]) obj[10])[20] = 0;
                    int typeIndex = typeToIndex(((byte[]) obj[2])[0]);
                    typeFinishCounts[typeIndex] = typeFinishCounts[typeIndex] + 1;
                }
                GameCanvas.setLane(obj, ((short[]) obj[10])[9], false);
                // The entity is removed only once its timer has run out and [16] is 0, so nothing
                // still marks it as a target. gameMode goes back to previousMode unconditionally,
                // even when that is still -1.
                if (((int[]) obj[0])[1] >= ((int[]) obj[0])[2] && ((short[]) obj[10])[16] == 0) {
                    if ((modeFlags & 4) == 0) {
                        selectEntity(obj);
                    }
                    gameMode = previousMode;
                    dirtyFlags |= 1;
                    --entityCount;
                    removeNode(obj);
                    if ((Object[]) obj[6] != null) {
                        ((short[]) ((Object[]) obj[6])[10])[16] = 0;
                        obj[6] = null;
                    }
                    // previousTarget may differ from obj[6], which was set this tick, so it is
                    // released as well.
                    if (previousTarget == null) break;
                    ((short[]) previousTarget[10])[16] = 0;
                    break;
                }
                break;
            }
            case 5: {
                GameCanvas.setLane(obj, 2, true);
                if (!GameCanvas.isAnimationDone(obj)) break;
                ((short[]) obj[10])[6] = 0;
                ((short[]) obj[10])[7] = 0;
                if (((short[]) obj[10])[10] == 0) {
                    ((short[]) obj[10])[10] = 1;
                    GameCanvas.setAnimState(obj, 1);
                }
                GameCanvas.setState(obj, 7);
                break;
            }
            case 6: {
                ((short[]) obj[10])[6] = 0;
                GameCanvas.setLane(obj, 6, false);
                if (((int[]) obj[0])[1] >= ((int[]) obj[0])[2]) {
                    if (!forcedTarget && tryEnterRetreat(obj)) break;
                    GameCanvas.setState(obj, 2);
                }
                if (!retreatSignal || forcedTarget) break;
                tryEnterRetreat(obj);
                break;
            }
            case 7: {
                // With reserves left, go to row 1 once row 0's animation ends. Without reserves,
                // play sound 3 once the animation is done and effectTimer is below zero.
                if (reserveCount > 0) {
                    if (!isAnimationDone(obj) || ((byte[]) obj[2])[3] != 0) break;
                    GameCanvas.setState2(obj, 1);
                    break;
                }
                setPauseTimer(45);
                if (!isAnimationDone(obj) || effectTimer >= 0) break;
                playSound(3);
                break;
            }
            case 8: {
                if (closeToTarget) {
                    GameCanvas.setState(obj, 9);
                    break;
                }
                break;
            }
            case 9: {
                if (!isAnimationDone(obj)) break;
                // A hit resets a type-2 target's [13] and puts it into state 8. Any other target
                // loses 20 from [13]; starting from the 150 set by enterState(0), the eighth hit
                // takes it below zero (150 - 160 = -10).
                if (GameCanvas.rectsOverlap((short[]) ((Object[]) obj[6])[7], (short[]) obj[7])) {
                    if (!GameCanvas.canAct((Object[]) obj[6])) {
                        GameCanvas.setState(obj, 1);
                        break;
                    }
                    if (((byte[]) ((Object[]) obj[6])[2])[0] == 2) {
                        ((short[]) ((Object[]) obj[6])[10])[13] = 0;
                        GameCanvas.setState((Object[]) obj[6], 8);
                        break;
                    }
                    short[] targetValues = (short[]) ((Object[]) obj[6])[10];
                    targetValues[13] = (short) (targetValues[13] - 20);
                    break;
                }
                if (GameCanvas.canAct((Object[]) obj[6])) {
                    GameCanvas.setState(obj, 8);
                    break;
                }
                GameCanvas.setState(obj, 2);
                break;
            }
            case 12: {
                if (((int[]) obj[0])[1] < ((int[]) obj[0])[2]) break;
                GameCanvas.setState(obj, 5);
                break;
            }
        }
    }

    /**
     * Like handleState, this resets the tick counter first and stores the state last.
     */
    private static void enterState(Object[] obj, int state) {
        ((int[]) obj[0])[1] = 0;
        switch (state) {
            case 0: {
                ((short[]) obj[10])[17] = 0;
                ((short[]) obj[10])[20] = 0;
                ((short[]) obj[10])[1] = ((short[]) obj[10])[3];
                ((short[]) obj[10])[0] = ((short[]) obj[10])[2];
                ((short[]) obj[10])[10] = ((short[]) obj[10])[11];
                ((short[]) obj[10])[13] = 150;
                ((short[]) obj[10])[4] = ((short[]) obj[10])[5];
                break;
            }
            case 1: {
                ((int[]) obj[0])[2] = randomRange(27, 45);
                break;
            }
            case 2: {
                GameCanvas.setLane(obj, 0, true);
                ((short[]) obj[10])[6] = 22;
                ((short[]) obj[10])[7] = 0;
                ((int[]) obj[0])[2] = randomRange(36, 63);
                break;
            }
            case 4: {
                ((short[]) obj[10])[6] = 0;
                ((short[]) obj[10])[7] = 0;
                if (((byte[]) obj[2])[7] == 7) {
                    setState2(obj, 2);
                    break;
                }
                GameCanvas.setLane(obj, ((byte[]) obj[2])[7] == 5 ? 3 : 1, false);
                ((int[]) obj[0])[2] = 135;
                break;
            }
            case 5: {
                GameCanvas.setLane(obj, 2, true);
                ((byte[]) obj[2])[6] = (byte) sumLengths(obj, (Renderer) obj[9], ((byte[]) obj[2])[3]);
                int offset = 0;
                // Same vertical step formula as handleState state 9, with an offset of 0.
                int targetY = wrapDeltaY(viewOrigin[1] << 4) + offset;
                ((short[]) obj[10])[7] = (short) ((targetY - ((short[]) obj[3])[1] << 4) / ((byte[]) obj[2])[6]);
                if (((short[]) obj[10])[4] == 1) {
                    ((short[]) obj[10])[20] = 1;
                }
                break;
            }
            case 6: {
                ((int[]) obj[0])[2] = 18;
                break;
            }
            case 7: {
                // Renderer.instances[23] is what state 4 checks before counting a finish in
                // typeFinishCounts.
                obj[9] = Renderer.instances[23];
                comboCounter = 0;
                GameCanvas.setState2(obj, 0);
                ((short[]) obj[10])[6] = 0;
                ((short[]) obj[10])[7] = 0;
                ((int[]) obj[0])[0] = ((int[]) obj[0])[0] & 0xfffffffe;
                GameCanvas.setAnimState(obj, 2);
                ((short[]) obj[10])[1] = 2416;
                ((short[]) obj[3])[1] = (short) wrapDeltaY(((short[]) obj[10])[1]);
                focusEntity = obj;
                playSound(-2);
                break;
            }
            case 8: {
                ((Object[]) obj[6])[6] = obj;
                ((short[]) obj[10])[6] = 58;
                if (((short[]) ((Object[]) obj[6])[3])[0] < ((short[]) obj[3])[0]) {
                    ((int[]) obj[0])[0] |= 1;
                } else {
                    ((int[]) obj[0])[0] &= 0xfffffffe;
                }
                GameCanvas.setLane(obj, 4, true);
                ((int[]) obj[0])[2] = randomRange(18, 45);
                if (((byte[]) ((Object[]) obj[6])[2])[0] == 2) {
                    GameCanvas.setState((Object[]) obj[6], 15);
                    break;
                }
                // The target's reaction depends on its type: type 2 goes to state 15, type 7 to
                // state 6, and any other type is left unchanged.
                if (((byte[]) ((Object[]) obj[6])[2])[0] != 7) break;
                GameCanvas.setState((Object[]) obj[6], 6);
                break;
            }
            case 9: {
                ((short[]) obj[10])[6] = 0;
                GameCanvas.setLane(obj, 7, true);
                break;
            }
            case 10: {
                obj[6] = homeEntity;
                ((int[]) obj[0])[2] = 0;
                break;
            }
            case 11: {
                ((int[]) obj[0])[2] = randomRange(40, 80);
                ((short[]) obj[10])[19] = (short) 2;
                break;
            }
            case 12: {
                GameCanvas.setLane(obj, 6, true);
                ((short[]) obj[10])[7] = ((short[]) obj[10])[6] = 0;
                break;
            }
        }
        ((byte[]) obj[2])[7] = (byte) state;
    }

    /**
     * Only starts outside modes 11 and 8 and when [1][1] is set. previousMode is saved so that
     * removal in state 4 restores it. The 9-tick timer is set after setState, so it overrides
     * whatever setState chose.
     */
    private static boolean tryEnterRetreat(Object[] obj) {
        if (gameMode != 11 && ((boolean[]) obj[1])[1] && gameMode != 8) {
            previousMode = gameMode;
            gameMode = 11;
            focusEntity = obj;
            ((short[]) obj[10])[20] = 1;
            GameCanvas.setState(obj, 12);
            ((int[]) obj[0])[1] = 0;
            ((int[]) obj[0])[2] = 9;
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
     * Only a state-0 entity that hits something at (toX, toY) advances, and the count drops by
     * one. levelIndex is passed twice.
     */
    private static int advanceIfReady(Object[] obj, int toX, int toY, int count, int levelIndex) {
        if (((byte[]) obj[2])[7] == 0 && hitsEntity(obj, toX, toY, levelIndex, levelIndex)) {
            setState(obj, 2);
            updateEntity2(obj);
            return count - 1;
        }
        return count;
    }
}
