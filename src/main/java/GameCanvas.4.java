import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[] coords = new short[3];
    public static int spawnCount;
    public static int frameCounter;
    public static int stepCount;
    public static Object[] bulletList;
    public static int gameState = 1;
    public static Random rng = new Random();
    public static boolean musicRefused;
    public static int statusBar;
    public static int screenHeight;
    public static int levelTimer;
    public static int streakTimer;
    public static int cursorY2;
    public static int hudAnimTick;
    public static boolean mapLoaded;
    public static boolean playerLanded;
    public static boolean playerInvincible;
    public static boolean showPopup;
    public static boolean cheatMode;
    public static boolean bossSpawned;
    public static int comboCount;
    public static int dialogFrame;
    public static Object[] bossSprite;
    public static Object[] dragOwner;
    public static boolean statusDirty = false;
    public static byte abilities;
    public static int mapColumns;
    public static Image backgroundImage;

    // Per-frame state machine update for a single entity record.
    private static void updateAi(Object[] entity) {
        // [10][4] is rederived from [10][10] at the start of every update. Later writes in this
        // pass only last until the next call.
        if (((short[]) entity[10])[10] == 0)
            ((short[]) entity[10])[4] = 0;
        else
            ((short[]) entity[10])[4] = 1;
        if (dialogFrame == 3 && dragOwner != null && ((short[]) entity[10])[24] == 0
                && needsTarget(entity) && !isMovingState(entity)) {
            // An owner that is moving or cannot act sends this entity to state 6 and ends the
            // update.
            if (isMovingState(dragOwner) || !canAct(dragOwner)) {
                setState(entity, 6);
                ((short[]) entity[10])[23] = 0;
                return;
            }
            if (((byte[]) entity[2])[7] != 1) {
                // A dead zone of 40 on either side of the owner leaves the state unchanged. At
                // most one of the two tests can hold.
                if (((short[]) entity[3])[0] - ((short[]) dragOwner[3])[0] > 40) {
                    setState(entity, 1);
                }
                if (((short[]) entity[3])[0] - ((short[]) dragOwner[3])[0] < -40) {
                    setState(entity, 3);
                }
            }
            // When the owner enters state 12, this entity enters state 14 and the update ends.
            if (((byte[]) entity[2])[7] != 14 && ((byte[]) dragOwner[2])[7] == 12) {
                setState(entity, 14);
                return;
            }
        }
        // The order of checks sets the priority: cheatMode, then bossSpawned, then entry to state
        // 2.
        if (((boolean[]) entity[1])[1] && needsTarget(entity) && !isMovingState(entity)) {
            if (cheatMode) {
                setState(entity, 11);
                return;
            }
            if (bossSpawned && ((byte[]) entity[2])[7] != 15) {
                setState(entity, 6);
                return;
            }
            if (((byte[]) entity[2])[7] != 2 && isSpawnAllowed(entity) && (dialogFrame != 3
                    || ((short[]) entity[10])[24] == 0)) {
                setState(entity, 2);
                return;
            }
        }
        if (dialogFrame == 5 && !((boolean[]) entity[1])[1] && ((short[]) entity[3])[0] > 128) {
            short[] created = createEntity(2, -1, randomBelow(100) < 50 ? 0 : 1, -1);
            ((short[]) entity[10])[5] = ((short[]) entity[10])[4] = created[11];
            int newX;
            // A single addition of mapColumns wraps a negative pick. For example, cursorY2 of 10
            // can give -20, stored as mapColumns - 20. This holds only while cursorY2 - 42 is not
            // below -mapColumns.
            if ((newX = randomRange(cursorY2 - 42, cursorY2)) < 0) {
                newX += mapColumns;
            }
            ((short[]) entity[3])[0] = (short) newX;
            ((short[]) entity[10])[0] = (short) (((short[]) entity[3])[0] << 4);
            setState(entity, 6);
        }
        if (bossSprite != null) {
            // Skipped while the boss is in state 0 or this entity is in state 12.
            if (((byte[]) bossSprite[2])[7] != 0 && ((byte[]) entity[2])[7] != 12) {
                if (Math.abs(((short[]) bossSprite[3])[0] - ((short[]) entity[3])[0]) < 64) {
                    if (needsTarget(entity) && (Object[]) bossSprite[6] == entity
                            && ((byte[]) bossSprite[2])[7] == 5
                            && ((byte[]) bossSprite[2])[8] == 0) {
                        ((int[]) entity[0])[0] = ((int[]) entity[0])[0] & ~0x0000001;
                        ((int[]) entity[0])[0] = ((int[]) entity[0])[0] | (((int[]) bossSprite[0])[0] & 0x0000001);
                        if (((short[]) entity[10])[24] == 1) {
                            entity[6] = bossSprite;
                            setState(entity, 12);
                            return;
                        }
                        // Entities already in state 7, or in state 6 aimed at the boss, are not
                        // restarted. Others get a fresh limit of 63 to 126 ticks.
                        if ((((byte[]) entity[2])[7] != 6 || (Object[]) entity[6] != bossSprite)
                                && ((byte[]) entity[2])[7] != 7) {
                            setState(entity, 6);
                            ((short[]) entity[10])[6] = 58;
                            ((int[]) entity[0])[2] = randomRange(63, 126);
                            ((short[]) entity[10])[23] = 0;
                            entity[6] = bossSprite;
                            return;
                        }
                    }
                    // Applies only when the boss targets something else and is within 64 across
                    // and 10 down.
                    if ((Object[]) bossSprite[6] != entity && ((boolean[]) bossSprite[1])[1]
                            && ((byte[]) entity[2])[7] != 8 && ((byte[]) entity[2])[7] != 6
                            && ((byte[]) entity[2])[7] != 7
                            && Math.abs(((short[]) bossSprite[3])[0] - ((short[]) entity[3])[0]) < 64
                            && Math.abs(((short[]) bossSprite[3])[1] - ((short[]) entity[3])[1]) < 10) {
                        if (((short[]) entity[10])[24] == 1) {
                            setState(entity, 2);
                        } else {
                            setState(entity, 6);
                            ((short[]) entity[10])[23] = (short) (dialogFrame == 0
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
        if ((Object[]) entity[6] != null) {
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
                        if (dialogFrame == 5) {
                            setState(entity, 6);
                        } else {
                            setState(entity, 3);
                        }
                        return;
                    }
                }
                break;
            case 1:
                setAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (dialogFrame == 0 && comboCount <= 2) {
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
                        int animTable = ((Renderer) entity[9]).frameCounts[((byte[]) entity[2])[3]] & 0xff;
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
                setAnimation(entity, ((short[]) entity[10])[9], false);
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) {
                    if (dialogFrame != 0 && randomBelow(100) < 20) {
                        setState(entity, 11);
                        return;
                    }
                    setAnimation(entity, 1, false);
                }
                if (((short[]) entity[10])[9] == 1) {
                    if (isAnimationDone(entity)) {
                        setState(entity, 3);
                        return;
                    }
                }
                break;
            case 3:
                setAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (linkPartner(entity) && ((short[]) entity[10])[24] == 1) {
                    setState(entity, 12);
                    return;
                }
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || near != 0) {
                    int threshold;
                    if (dialogFrame == 3 && ((short[]) entity[10])[24] == 1) {
                        threshold = 70;
                    } else {
                        threshold = 20;
                    }
                    // The chance of state 2 is 70% in dialogFrame 3 with [10][24] set, and 20%
                    // otherwise. It is never taken when near.
                    if (near == 0 && randomBelow(100) < threshold && ((boolean[]) entity[1])[1]) {
                        setState(entity, 2);
                        return;
                    }
                    if (near == 0) {
                        // When not near, 40% go to state 1. Of the rest, 20% go to state 9 only
                        // when [10][4] is 0 and dialogFrame is not 3, and the others restart state
                        // 3. Near always leads to state 1.
                        if (randomBelow(100) >= 40) {
                            if (((short[]) entity[10])[4] == 0 && randomBelow(100) < 20
                                    && dialogFrame != 3) {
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
                if (dialogFrame != 5) {
                    if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || near != 0) {
                        if (((short[]) entity[10])[23] == 1 || dialogFrame == 0) {
                            setState(entity, 3);
                            if (dialogFrame != 0) {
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
                setAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                if (isAnimationDone(entity)) {
                    // Only dialogFrame 5 returns the frame or spawn count; stepCount always drops.
                    if (dialogFrame == 5) {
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
                setAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
                // [10][6] is cleared once the counter passes 2*[10][6]/17. With 58 that is 116/17
                // = 6, so after tick 6.
                if (((int[]) entity[0])[1] > (2 * ((short[]) entity[10])[6]) / 17) {
                    ((short[]) entity[10])[6] = 0;
                }
                // In dialogFrame 0 with abilities exactly 4, only the entity held in bulletList
                // can finish here. Every other entity stays in state 8.
                if (dialogFrame == 0 && abilities == 4 && bulletList != entity) break;
                // Removal also fires when the counter is negative. Either way [10][16] must be 0.
                if ((((int[]) entity[0])[1] < 0 || ((int[]) entity[0])[1] >= ((int[]) entity[0])[2]) && ((short[]) entity[10])[16] == 0) {
                    if (((short[]) entity[10])[24] == 1) {
                        frameCounter--;
                    } else {
                        spawnCount--;
                    }
                    stepCount--;
                    // Any abilities value with bit 2 set skips selectEntity, unlike the exact test
                    // above.
                    if ((abilities & 4) == 0)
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
                setAnimation(entity, 2, true);
                if (((int[]) entity[0])[1] >= ((int[]) entity[0])[2] || !((boolean[]) entity[1])[1] || near != 0) {
                    setState(entity, 7);
                    return;
                }
                break;
            case 11:
                setAnimation(entity, ((short[]) entity[10])[9], ((boolean[]) entity[1])[2]);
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
                        setAnimation(entity, 8, true);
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
                    if ((Object[]) entity[6] == bossSprite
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
                        if ((Object[]) entity[6] == bossSprite) {
                            ((int[]) entity[0])[1] = 0;
                            ((short[]) entity[10])[6] = 0;
                            ((int[]) entity[0])[2] = 18;
                            ((byte[]) entity[2])[8] = 5;
                            // Animation 2 is held on its last frame (count - 1) for the 18-tick
                            // hold of sub-step 5.
                            setAnimation(entity, 2, false);
                            ((byte[]) entity[2])[4] = (byte) (
                                    (((Renderer) entity[9]).frameCounts[((byte[]) entity[2])[3]] & 0xff) - 1);
                            if (randomBelow(100) < 50) {
                                toggleFlagBit(bossSprite);
                            }
                            setState(bossSprite, 4);
                            ((int[]) bossSprite[0])[2] = randomRange(9, 27);
                        } else {
                            if (isFlagSet(entity)) {
                                setAnimation(entity, 8, true);
                                ((byte[]) entity[2])[4]++;
                            } else {
                                setAnimation(entity, 8, true);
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
                        setAnimation(entity, 8, false);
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
                            setAnimation(entity, 8, false);
                        }
                        ((int[]) entity[0])[1] = 0;
                        return;
                    }
                    if (((byte[]) entity[2])[3] != 9 || isAnimationDone(entity)) {
                        // 2% and then 75% gives about 1.5 ticks in 100 where both partners enter
                        // sub-step 4, with [10][6] at -14 and counters reset.
                        if (randomBelow(100) < 2) {
                            if (randomBelow(100) < 75) {
                                setAnimation(entity, 8, true);
                                setAnimation((Object[]) entity[6], 8, true);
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
                            setAnimation(entity, 9, false);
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
                            Object[] entity123 = entity, entity12 = (Object[]) entity[6];
                            if (randomBelow(100) < 50) {
                                entity123 = (Object[]) entity[6];
                                entity12 = entity;
                            }
                            // A coin flip picks which partner gets -22 and one frame ahead, and
                            // which gets +22.
                            setAnimation(entity123, 8, true);
                            ((byte[]) entity123[2])[4]++;
                            ((short[]) entity123[10])[6] = -22;
                            setAnimation(entity12, 8, true);
                            ((short[]) entity12[10])[6] = 22;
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
                setAnimation(entity, 6, true);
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
}
