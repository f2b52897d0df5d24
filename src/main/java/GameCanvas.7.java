import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Each entity is an Object[] read by slot: [0] int[] (bit 1 of [0] mirrors facing, [1] a tick
 * counter, [2] its limit), [1] boolean[] ([0] alive), [2] byte[] ([0] type, [3] animation, [4]
 * frame, [7] state, [8] sub-step), [3] short[] position and centre, [6] the target entity or null,
 * [7] short[4] bounds, [9] its Renderer, [10] short[] motion and row fields.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Row coordinates indexed by row 0..2; updateState picks a row by comparing y with coords[0]
     * and coords[1] only.
     */
    public static short[] coords = new short[3];
    public static int stepCount;
    public static int pendingCount;
    public static int lives2;
    public static boolean paused;
    public static int level = 1;
    public static GameCanvas instance;
    public static boolean soundOn;
    public static boolean gameOver;
    public static int frameCount;
    public static int tickCounter;
    public static int levelIndex;
    /**
     * -1 means no sound to resume; showNotify replays only when this is above 0.
     */
    public static int selectedIndex = -1;
    public static int lives3;
    public static int mode;
    public static int cursorX;
    public static int cursorY2;
    public static int minX;
    public static int ammo;
    public static boolean hasCollided;
    public static final int[] columnCounts = {4, 2, 1, 1};
    public static String message;
    public static int actionFlags;
    public static boolean gameOver2;
    public static boolean hasTarget;
    public static boolean cheatMode;
    public static int cheatLevel;
    public static int dialogId;
    public static Object[] boatSprite;
    public static Object[] dragObject;
    public static boolean inTransition = false;
    public static byte difficulty;
    public static boolean allowRetry;
    public static int clockMode = -1;
    public static byte[][] levelData;
    public static int menuType;
    public static int cursorPos;
    public static Image backgroundImage;
    public static int dirtyFlags;
    public static int clearPending;
    public static int currentSound;
    public static Object[][] cacheRows;
    public static int entityCount;

    /**
     * Fills slot 7 with the entity's bounding box and slot 3 [2..3] with its centre; without a
     * Renderer every field becomes -1.
     */
    private static short[] computeBounds(Object[] objectArray) {
        if ((Renderer)objectArray[9] != null) {
            if (((byte[])objectArray[2])[5] >= 0) {
                // Start outside any box so the first point expand records replaces each limit.
                Renderer.minX = 102400;
                Renderer.minY = 102400;
                Renderer.maxX = -102400;
                Renderer.maxY = -102400;
                // Renderer records bounds only while recording is 1, so it is reset straight after
                // the one expand call.
                Renderer.recording = 1;
                ((Renderer)objectArray[9]).expand(((byte[])objectArray[2])[3], ((byte[])objectArray[2])[4], ((short[])objectArray[3])[0], ((short[])objectArray[3])[1], ((int[])objectArray[0])[0]);
                Renderer.recording = 0;
                ((short[])objectArray[7])[0] = (short)Renderer.minX;
                ((short[])objectArray[7])[1] = (short)Renderer.minY;
                ((short[])objectArray[7])[2] = (short)Renderer.maxX;
                ((short[])objectArray[7])[3] = (short)Renderer.maxY;
            } else if (((byte[])objectArray[2])[4] >= 0) {
                ((Renderer)objectArray[9]).expandInto((short[])objectArray[7], ((byte[])objectArray[2])[4], ((short[])objectArray[3])[0], ((short[])objectArray[3])[1], ((int[])objectArray[0])[0]);
            }
            // centre of the bounding box
            ((short[])objectArray[3])[2] = (short)(((short[])objectArray[7])[0] + ((short[])objectArray[7])[2] >> 1);
            ((short[])objectArray[3])[3] = (short)(((short[])objectArray[7])[1] + ((short[])objectArray[7])[3] >> 1);
        } else {
            ((short[])objectArray[3])[2] = -1;
            ((short[])objectArray[3])[3] = -1;
            ((short[])objectArray[7])[0] = -1;
            ((short[])objectArray[7])[1] = -1;
            ((short[])objectArray[7])[2] = -1;
            ((short[])objectArray[7])[3] = -1;
        }
        // Returns the array held in slot 7 itself, so later calls overwrite what a caller kept.
        return (short[])objectArray[7];
    }

    /**
     * Offset by facing field [10][10]: 0 adds 4, 1 adds none, and states 8 and 9 never get an
     * offset. Any other value also adds none.
     */
    private static void requestState(Object[] objectArray, int n, boolean bl) {
        int n2 = 0;
        short s = ((short[])objectArray[10])[10];
        if (n != 8 && n != 9) {
            if (s == 0) {
                n2 = 4;
            } else if (s == 1) {
                n2 = 0;
            }
        }
        // Re-requesting the finished current state without forcing holds its last frame;
        // tileLengths is read unsigned, so a length of 200 gives frame 199.
        if (((short[])objectArray[10])[9] == n && GameCanvas.isAnimationDone(objectArray) && !bl) {
            ((byte[])objectArray[2])[3] = (byte)(n + n2);
            ((byte[])objectArray[2])[4] = (byte)((((Renderer)objectArray[9]).tileLengths[((byte[])objectArray[2])[3]] & 0xFF) - 1);
            return;
        }
        // A forced request for the same state is ignored while its animation runs.
        if (GameCanvas.isAnimationDone(objectArray) || ((short[])objectArray[10])[9] != n) {
            ((short[])objectArray[10])[9] = (short)n;
            GameCanvas.setState2(objectArray, n2 + n);
            ((boolean[])objectArray[1])[2] = bl;
        }
    }

    private static void updateState(Object[] objectArray) {
        // Drops a target with bit 4 set or no longer alive before any state reads slot 6.
        if ((Object[])objectArray[6] != null && ((((int[])((Object[])objectArray[6])[0])[0] & 4) != 0 || !((boolean[])((Object[])objectArray[6])[1])[0])) {
            objectArray[6] = null;
        }
        switch (((byte[])objectArray[2])[7]) {
            case 0:
                return;
            // Falls through into state 1, so state 3 walks to row 1 with the same movement code.
            case 3:
                level = 1;
            case 1: {
                if ((Object[])objectArray[6] != null && ((byte[])objectArray[2])[7] == 1) {
                    level = ((short[])((Object[])objectArray[6])[10])[4];
                }
                int n = 0;
                // Row is how many of coords[0] and coords[1] lie above y, giving 0, 1 or 2.
                for (int i = 0; i <= 1; ++i) {
                    if (((short[])objectArray[3])[1] > coords[i]) {
                        n = i + 1;
                    }
                }
                if (n != ((short[])objectArray[10])[4]) {
                    GameCanvas.setAnimState(objectArray, n);
                }
                GameCanvas.requestState(objectArray, ((short[])objectArray[10])[9], true);
                if (((byte[])objectArray[2])[7] == 3 && ((short[])objectArray[3])[0] < 128 && ((short[])objectArray[10])[4] == level) {
                    ((int[])objectArray[0])[1]--;
                }
                if (((int[])objectArray[0])[1] <= 0) {
                    GameCanvas.updateAnimation(objectArray);
                    if (((short[])objectArray[10])[4] == level) {
                        // [10][0] is kept shifted left by 4, so 4224..7392 is 264..462 unshifted.
                        if (difficulty / 6 == 0 && clockMode == 2 && 4224 <= ((short[])objectArray[10])[0]
                                && ((short[])objectArray[10])[0] <= 7392 && ((byte[])objectArray[2])[7] == 1) {
                            GameCanvas.triggerZoneEvent();
                        }
                        ((short[])objectArray[10])[7] = 0;
                        ((short[])objectArray[10])[6] = 0;
                        if (((byte[])objectArray[2])[7] == 1) {
                            GameCanvas.setState(objectArray, (Object[])objectArray[6] == null ? 2 : 4);
                            return;
                        }
                        if (((byte[])objectArray[2])[7] == 3) {
                            if (((short[])objectArray[3])[0] >= 0 && ((short[])objectArray[3])[0] <= 133) {
                                GameCanvas.requestState(objectArray, 2, true);
                                ((short[])objectArray[10])[6] = 346;
                                return;
                            }
                            GameCanvas.setState(objectArray, 0);
                            return;
                        }
                        break;
                    }
                    // Moves one row towards level per plan, never jumping two.
                    int n2 = n < level ? 1 : -1;
                    int n3 = coords[n + n2] << 4;
                    // Horizontal run is 88/107 of the vertical drop: [10][1]=3200 to a row at 1600
                    // is 100 unshifted, so x changes by 8800/107 = 82, minus in state 1.
                    int n4 = ((short[])objectArray[3])[0] + (((byte[])objectArray[2])[7] == 1 ? -1 : 1) * (Math.abs(((short[])objectArray[10])[1] - n3 >> 4) * 88 / 107);
                    ((int[])objectArray[0])[1] = 6;
                    ((short[])objectArray[10])[6] = (short)((n4 - ((short[])objectArray[3])[0] << 4) * (3 - n) / ((int[])objectArray[0])[1]);
                    ((short[])objectArray[10])[7] = (short)((n3 - ((short[])objectArray[10])[1]) / ((int[])objectArray[0])[1]);
                    // Speed is stored as a magnitude; bit 1 of [0][0] carries the sign.
                    if (((short[])objectArray[10])[6] < 0) {
                        ((short[])objectArray[10])[6] = (short)(-((short[])objectArray[10])[6]);
                        ((int[])objectArray[0])[0] |= 1;
                        return;
                    }
                    ((int[])objectArray[0])[0] &= ~1;
                    return;
                }
                ((int[])objectArray[0])[1]--;
                return;
            }
            case 2: {
                GameCanvas.requestState(objectArray, ((short[])objectArray[10])[9], true);
                if ((Object[])objectArray[6] != null) {
                    GameCanvas.setState(objectArray, 1);
                    return;
                }
                // Post-decrement fires when the old value is 0, so the 45 set on entering state 2
                // gives up on the 46th tick.
                if (((int[])objectArray[0])[2]-- == 0) {
                    GameCanvas.setState(objectArray, 3);
                    return;
                }
                int n = ((short[])objectArray[10])[0] < 4224 ? 1 : 0;
                // Outside 4224..7392 on this clock mode, x in 4065..4223 with the flag clear or
                // 7393..7551 with it set flips at once instead of waiting for the countdown.
                if (((int[])objectArray[0])[1]-- != 0 && (difficulty / 6 != 0 || clockMode != 2
                        || 4224 <= ((short[])objectArray[10])[0] && ((short[])objectArray[10])[0] <= 7392 || (((short[])objectArray[10])[0]
                        <= 4064 || n == 0 || GameCanvas.isFlagSet(objectArray)) && (((short[])objectArray[10])[0] >= 7552 || n != 0 || !GameCanvas.isFlagSet(objectArray)))) {
                    break;
                }
                ((int[])objectArray[0])[1] = GameCanvas.randomRange(9, 18);
                GameCanvas.toggleFlagBit(objectArray);
                return;
            }
            case 4:
                if ((Object[])objectArray[6] != null && ((boolean[])((Object[])objectArray[6])[1])[0]) {
                    // Only when the target has chosen this entity too does it wait until [0][1]
                    // passes [0][2].
                    if ((Object[])((Object[])objectArray[6])[6] == objectArray && ((int[])objectArray[0])[1]++ < ((int[])objectArray[0])[2]) {
                        break;
                    }
                    int n;
                    // Stops 50 units on this entity's side of an active target: target at 200,
                    // self at 300 aims at 250.
                    if (GameCanvas.canAct((Object[])objectArray[6])) {
                        n = ((short[])((Object[])objectArray[6])[3])[0]
                                + 50 * (((short[])((Object[])objectArray[6])[3])[0] < ((short[])objectArray[3])[0] ? 1 : -1);
                    } else {
                        n = ((short[])((Object[])objectArray[6])[3])[0];
                    }
                    int n2 = n - ((short[])objectArray[3])[0];
                    if (GameCanvas.isFlagSet(objectArray) && n2 > 0 || !GameCanvas.isFlagSet(objectArray) && n2 < 0) {
                        GameCanvas.toggleFlagBit(objectArray);
                    }
                    if (Math.abs(n2) < 10) {
                        if (GameCanvas.canAct((Object[])objectArray[6])) {
                            if (((byte[])((Object[])objectArray[6])[2])[0] == 6) {
                                GameCanvas.setState(objectArray, 5);
                                return;
                            }
                            if (((byte[])((Object[])objectArray[6])[2])[0] == 2) {
                                GameCanvas.setState(objectArray, 5);
                                return;
                            }
                            if (((byte[])((Object[])objectArray[6])[2])[0] == 3) {
                                GameCanvas.setState(objectArray, 3);
                                return;
                            }
                            break;
                        }
                        // A target that can't act is selected only when its [10][13] has run out
                        // and paused is set.
                        if (((short[])((Object[])objectArray[6])[10])[13] <= 0 && paused) {
                            GameCanvas.selectEntity((Object[])objectArray[6]);
                            GameCanvas.setState(objectArray, 3);
                            return;
                        }
                        GameCanvas.setState(objectArray, 3);
                        return;
                    }
                    break;
                }
                GameCanvas.setState(objectArray, 2);
                return;
            case 5:
                if ((Object[])objectArray[6] != null && GameCanvas.canAct((Object[])objectArray[6]) && ((byte[])((Object[])objectArray[6])[2])[7] != 8) {
                    if (((short[])((Object[])objectArray[6])[10])[4] != ((short[])objectArray[10])[4]) {
                        GameCanvas.setState(objectArray, 1);
                        return;
                    }
                    // Sub-step 0 stands and counts ticks; sub-step 1 walks back towards the
                    // target.
                    if (((byte[])objectArray[2])[8] == 0) {
                        ((int[])objectArray[0])[1]++;
                        ((short[])objectArray[10])[6] = 0;
                        GameCanvas.requestState(objectArray, 3, true);
                        // Holds while the dragged object in state 12 is still counting.
                        if (dialogId == 3 && dragObject != null && ((byte[])dragObject[2])[7] == 12 && ((byte[])dragObject[2])[8] == 1
                                && ((int[])dragObject[0])[1] < ((int[])dragObject[0])[2]) {
                            return;
                        }
                        if (GameCanvas.isAnimationDone(objectArray)) {
                            if (((byte[])((Object[])objectArray[6])[2])[0] == 2) {
                                if (((short[])((Object[])objectArray[6])[10])[24] != 1) {
                                    if (((int[])objectArray[0])[1] < ((int[])objectArray[0])[2]) {
                                        return;
                                    }
                                    ((byte[])objectArray[2])[8] = 1;
                                    ((short[])objectArray[10])[6] = 198;
                                    return;
                                }
                                break;
                            }
                            if (((byte[])((Object[])objectArray[6])[2])[0] == 6) {
                                GameCanvas.setState(objectArray, 3);
                                return;
                            }
                        }
                        break;
                    }
                    if (((byte[])objectArray[2])[8] == 1) {
                        GameCanvas.requestState(objectArray, 2, true);
                        short s = ((short[])((Object[])objectArray[6])[3])[0];
                        int n = ((short[])objectArray[3])[0] - s;
                        // Within 50 units it returns to sub-step 0 with a fresh 9-tick limit.
                        if (Math.abs(n) < 50) {
                            ((byte[])objectArray[2])[8] = 0;
                            ((int[])objectArray[0])[1] = 0;
                            ((int[])objectArray[0])[2] = 9;
                        }
                        if (GameCanvas.isFlagSet(objectArray) && n < 0 || !GameCanvas.isFlagSet(objectArray) && n > 0) {
                            GameCanvas.toggleFlagBit(objectArray);
                            return;
                        }
                    }
                    break;
                }
                GameCanvas.setState(objectArray, 3);
                return;
            case 6:
                if (((byte[])((Object[])objectArray[6])[2])[7] != 8) {
                    objectArray[6] = null;
                    GameCanvas.toggleFlagBit(objectArray);
                    GameCanvas.setState(objectArray, 4);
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
    private static void chooseTarget(Object[] objectArray) {
        if (((byte[])objectArray[2])[7] == 0) {
            if (dragObject != null && ((boolean[])dragObject[1])[1] && dialogId == 3) {
                objectArray[6] = dragObject;
                ((short[])((Object[])objectArray[6])[10])[16] = 1;
            } else if (boatSprite != null && (((byte[])boatSprite[2])[0] == 2 || ((byte[])boatSprite[2])[0] == 6)) {
                objectArray[6] = boatSprite;
                ((short[])((Object[])objectArray[6])[10])[16] = 1;
            } else {
                objectArray[6] = null;
            }
            GameCanvas.setState(objectArray, 1);
            return;
        }
        if (((byte[])objectArray[2])[7] != 3) {
            if (((byte[])objectArray[2])[7] == 1) {
                return;
            }
            if ((Object[])objectArray[6] != null) {
                ((short[])((Object[])objectArray[6])[10])[16] = 0;
                objectArray[6] = null;
            }
            GameCanvas.setState(objectArray, 3);
        }
    }

    /**
     * [2][7] is written last, so every branch still sees the previous state (state 1 checks for
     * 0). States 1 and 3 set [0][1] to -1 so the first tick plans a move at once.
     */
    private static void changeState(Object[] objectArray, int n) {
        ((int[])objectArray[0])[1] = 0;
        // State 0 sets [10][10] to 1, so requestState adds no offset.
        if (n == 0) {
            ((short[])objectArray[10])[4] = 1;
            ((short[])objectArray[10])[11] = 1;
            ((short[])objectArray[10])[10] = 1;
            ((short[])objectArray[10])[7] = 0;
            ((short[])objectArray[10])[6] = 0;
            ((short[])objectArray[10])[0] = ((short[])objectArray[10])[2];
            ((short[])objectArray[10])[1] = ((short[])objectArray[10])[3];
            ((short[])objectArray[3])[0] = 108;
            ((short[])objectArray[3])[1] = 200;
            objectArray[6] = null;
            dirtyFlags |= 1;
        } else if (n == 1) {
            if (((byte[])objectArray[2])[7] == 0) {
                ((int[])objectArray[0])[0] |= 1;
                ((short[])objectArray[3])[1] = coords[1];
                ((short[])objectArray[10])[0] = (short)(cursorY2 + 128 << 4);
                ((short[])objectArray[10])[1] = (short)GameCanvas.toScreenY(((short[])objectArray[3])[1]);
            }
            if ((Object[])objectArray[6] != null && ((boolean[])((Object[])objectArray[6])[1])[0]) {
                if (GameCanvas.canAct((Object[])objectArray[6])) {
                    paused = false;
                } else {
                    paused = true;
                }
                if (((short[])((Object[])objectArray[6])[10])[4] < ((short[])objectArray[10])[4]) {
                    GameCanvas.requestState(objectArray, 9, true);
                } else {
                    GameCanvas.requestState(objectArray, 8, true);
                }
            } else {
                paused = true;
                GameCanvas.requestState(objectArray, 9, true);
                level = 0;
                if (difficulty / 6 == 0 && clockMode == 2 && ((short[])objectArray[10])[0] >= 4224 && ((short[])objectArray[10])[0] <= 7392) {
                    level = 1;
                }
                objectArray[6] = null;
            }
            ((int[])objectArray[0])[1] = -1;
        } else if (n == 3) {
            GameCanvas.requestState(objectArray, 8, true);
            level = 1;
            ((int[])objectArray[0])[1] = -1;
        } else if (n == 2) {
            GameCanvas.requestState(objectArray, 1, true);
            ((short[])objectArray[10])[6] = 44;
            ((int[])objectArray[0])[2] = 45;
            ((int[])objectArray[0])[1] = GameCanvas.randomRange(9, 18);
        } else if (n == 6) {
            // States 6 and 5 read the target directly and need slot 6 non-null.
            if (GameCanvas.isFlagSet((Object[])objectArray[6])) {
                ((int[])objectArray[0])[0] |= 1;
            } else {
                ((int[])objectArray[0])[0] &= ~1;
            }
            GameCanvas.setAnimState(objectArray, ((short[])((Object[])objectArray[6])[10])[4]);
            GameCanvas.updateAnimation(objectArray);
            ((short[])objectArray[10])[1] = (short)(coords[((short[])objectArray[10])[4]] << 4);
            ((short[])objectArray[10])[6] = 198;
            ((short[])objectArray[10])[7] = 0;
            GameCanvas.requestState(objectArray, 2, true);
        } else if (n == 4) {
            GameCanvas.requestState(objectArray, 2, true);
            ((short[])objectArray[10])[6] = 198;
            ((int[])objectArray[0])[2] = 0;
        } else if (n == 5) {
            int n2 = ((short[])((Object[])objectArray[6])[3])[0] - ((short[])objectArray[3])[0];
            if (GameCanvas.isFlagSet(objectArray) && n2 > 0 || !GameCanvas.isFlagSet(objectArray) && n2 < 0) {
                GameCanvas.toggleFlagBit(objectArray);
            }
            ((int[])objectArray[0])[2] = 9;
            ((byte[])objectArray[2])[8] = 0;
        }
        ((byte[])objectArray[2])[7] = (byte)n;
    }

    /**
     * Returns n reduced by one only when the entity was in state 2 and has been moved to state 1.
     */
    private static int consumeTurn(Object[] objectArray, int n) {
        if (GameCanvas.isCrashing(objectArray)) {
            GameCanvas.setState(objectArray, 1);
            GameCanvas.updateEntity2(objectArray);
            return n - 1;
        }
        return n;
    }

    /**
     * True only in state 2.
     */
    private static boolean isCrashing(Object[] objectArray) {
        if (((byte[])objectArray[2])[7] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Like requestState but the offset for facing 0 is 6, and a change in the forced flag alone
     * restarts the animation.
     */
    private static void setSpeedState(Object[] objectArray, int n, boolean bl) {
        int n2 = 0;
        short s = ((short[])objectArray[10])[10];
        if (s == 0) {
            n2 = 6;
        } else if (s == 1) {
            n2 = 0;
        }
        if (((short[])objectArray[10])[9] == n && GameCanvas.isAnimationDone(objectArray) && !bl) {
            ((byte[])objectArray[2])[3] = (byte)(n + n2);
            ((byte[])objectArray[2])[4] = (byte)((((Renderer)objectArray[9]).tileLengths[((byte[])objectArray[2])[3]] & 0xFF) - 1);
            return;
        }
        if (GameCanvas.isAnimationDone(objectArray) || ((short[])objectArray[10])[9] != n || ((boolean[])objectArray[1])[2] != bl) {
            ((short[])objectArray[10])[9] = (short)n;
            GameCanvas.setState2(objectArray, n2 + n);
            ((boolean[])objectArray[1])[2] = bl;
        }
    }

    /**
     * [0][1] counts up here; states 1 and 2 end only once their animation is done and it reaches
     * [0][2].
     */
    private static void updateTick(Object[] objectArray) {
        ((int[])objectArray[0])[1]++;
        if (cheatMode && GameCanvas.isCrashing(objectArray)) {
            GameCanvas.setState(objectArray, 3);
            return;
        }
        if (((byte[])objectArray[2])[7] == 0) {
            if (GameCanvas.isAnimationDone(objectArray) && (Object[])objectArray[6] == null) {
                GameCanvas.setState(objectArray, 2);
                return;
            }
        } else if (((byte[])objectArray[2])[7] == 2) {
            if (GameCanvas.isAnimationDone(objectArray) && ((int[])objectArray[0])[1] >= ((int[])objectArray[0])[2]) {
                GameCanvas.setState(objectArray, 3);
                return;
            }
        } else if (((byte[])objectArray[2])[7] == 3) {
            if (GameCanvas.isAnimationDone(objectArray)) {
                if ((Object[])objectArray[6] != null) {
                    // Identity search over the first entityCount rows; a target not found kills
                    // nothing.
                    for (int i = 0; i < entityCount; i++) {
                        if (cacheRows[i] == (Object[])objectArray[6]) {
                            GameCanvas.killEntity(i);
                            break;
                        }
                    }
                } else {
                    GameCanvas.killEntity(GameCanvas.findNearest(((short[])objectArray[3])[0], ((short[])objectArray[3])[1], ((short[])objectArray[10])[4]));
                }
                GameCanvas.removeNode(objectArray);
                return;
            }
        } else if (((byte[])objectArray[2])[7] == 1 && GameCanvas.isAnimationDone(objectArray) && ((int[])objectArray[0])[1] >= ((int[])objectArray[0])[2]) {
            GameCanvas.removeNode(objectArray);
        }
    }

    /**
     * [0][1] is zeroed and [2][7] stored only after the branch, so each branch's calls still see
     * the old mode.
     */
    private static void applyMode(Object[] objectArray, int n) {
        if (n == 0) {
            GameCanvas.setSpeedState(objectArray, 2, false);
            if (GameCanvas.randomBelow(100) < 50) {
                GameCanvas.toggleFlagBit(objectArray);
            }
        } else if (n == 2) {
            // Waits a random 0..27 ticks, counted by updateTick against [0][2].
            GameCanvas.setSpeedState(objectArray, 0, true);
            ((int[])objectArray[0])[2] = GameCanvas.randomRange(0, 27);
        } else if (n == 3) {
            if ((Object[])objectArray[6] != null) {
                for (int i = 0; i < entityCount; i++) {
                    if (cacheRows[i] == (Object[])objectArray[6]) {
                        GameCanvas.releaseEntity(i);
                        break;
                    }
                }
            }
            GameCanvas.setSpeedState(objectArray, 3, false);
        } else if (n == 1) {
            ((short[])objectArray[10])[6] = 0;
            if ((Object[])objectArray[6] != null && ((byte[])((Object[])objectArray[6])[2])[0] == 10) {
                for (int i = 0; i < entityCount; i++) {
                    if (cacheRows[i] == (Object[])objectArray[6]) {
                        GameCanvas.killEntity(i);
                        break;
                    }
                }
            } else {
                GameCanvas.killEntity(GameCanvas.findNearest(((short[])objectArray[3])[0], ((short[])objectArray[3])[1], ((short[])objectArray[10])[4]));
            }
            GameCanvas.setSpeedState(objectArray, 1, false);
            ((short[])objectArray[10])[6] = 0;
            ((int[])objectArray[0])[2] = 9;
        }
        ((int[])objectArray[0])[1] = 0;
        ((byte[])objectArray[2])[7] = (byte)n;
    }

    /**
     * Registers itself as the single instance and takes the display at once.
     */
    public GameCanvas() {
        instance = this;
        gameOver = true;
        Display.getDisplay(GloftHUNT.midlet).setCurrent(this);
    }

    public final void show() {
        gameOver = true;
        Display.getDisplay(GloftHUNT.midlet).setCurrent(this);
    }

    /**
     * soundOn is set before anything else so a second hide does not pause twice.
     */
    public static void pauseGame() {
        soundOn = true;
        gameOver = true;
        // Remembers the playing intro sound so showNotify can replay it; 10 only needs to be above
        // 0.
        if (selectedIndex <= 0 && GameCanvas.isIntroPlaying()) {
            selectedIndex = 10;
            levelIndex = currentSound;
        }
        GameCanvas.stopSound();
        // In game states 7, 8 and 9 the current state is pushed and screen 16 loaded before keys
        // are reset.
        if (cheatLevel == 7 || cheatLevel == 8 || cheatLevel == 9) {
            GameCanvas.pushState();
            GameCanvas.setGameState(10);
            GameCanvas.loadScreen(16, 1);
        }
        GameCanvas.resetKeyState();
    }

    /**
     * In MIDP a null setCurrent asks to move the application to the background.
     */
    public static void releaseDisplay() {
        Display.getDisplay(GloftHUNT.midlet).setCurrent(null);
    }

    /**
     * Pauses once per hide; showNotify clears the guard.
     */
    public final void hideNotify() {
        if (soundOn) {
            return;
        }
        soundOn = true;
        GameCanvas.pauseGame();
    }

    /**
     * Acts only after a matching hide, and replays the remembered sound once.
     */
    public final void showNotify() {
        if (!soundOn) {
            return;
        }
        soundOn = false;
        if (selectedIndex > 0) {
            GameCanvas.playSound(levelIndex);
            selectedIndex = -1;
        }
        if (menuType == 0 || menuType == 18 || menuType == 19 || menuType == 20 || menuType == 23 || cheatLevel == 24 || menuType == 15) {
            cursorPos = 2;
        }
        if (menuType == 16) {
            cursorPos = 1;
        }
        // -1 sets every bit, so everything is marked to redraw.
        clearPending = -1;
        dirtyFlags = -1;
    }
}
