import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, and each entity is an Object[] read by fixed slots: [0] int flags and
 * counters, [1] booleans with [0] as the live flag, [2] bytes with type at [0] and state at [7],
 * [3] short position, [7] short bounding box, [9] Renderer, [10] short data.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public static short[] coords = new short[3];

    public static int frameCount;

    public static int lives;

    public static int stepCount;

    public static boolean gameOver;

    public static int levelIndex;

    public static int lives2;

    public static Object[] bulletList;

    public static int level = 1;

    public static GameCanvas instance;

    public static boolean soundOn;

    public static boolean finished;

    public static int spawnCount;

    public static int frameCounter;

    public static int tickCounter;

    public static int cooldown;

    public static int selectedIndex = -1;

    public static int minX;

    public static int ammo;

    public static boolean allowRetry;

    public static int pendingCount;

    public static int flashTimer;

    public static String message;

    public static int bonusCount;

    public static int hitCount;

    public static int bonusTimer;

    public static int[] ammoCounts = new int[5];

    public static int[] directions = new int[5];

    public static int bonusPoints;

    public static boolean selectPressed;

    public static boolean blocked;

    public static boolean hasBoss;

    public static boolean cheatMode;

    public static boolean bossSpawned;

    public static int activeColumn;

    public static int score;

    public static int coinCount;

    public static boolean[] buttonHeld = new boolean[3];

    public static boolean autoMode;

    public static boolean bonusEnabled;

    public static int dialogId;

    public static Object[] dragObject;

    public static Object[] playerEntity;

    public static boolean hasCollided;

    public static byte difficulty;

    public static boolean paused;

    public static int baseX = 1024;

    public static int baseY = 1280;

    public static Image backgroundImage;

    public static int dirtyFlags;

    public static int difficulty2;

    public static int bonusTimer2;

    public static int activeEnemies;

    /**
     * Twenty entity slots are allocated up front.
     */
    public static Object[][] entities = new Object[20][];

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
        if (activeColumn == 0) {
            amount = 50;
        } else if (activeColumn == 1) {
            amount = 25;
        } else if (activeColumn == 2) {
            amount = 50;
        } else if (activeColumn == 3) {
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

    private static void updateEntity2(Object[] entity) {
        int amount = computeDecay(entity);
        // && binds tighter than ||, so this is (dialog 3 and type 2) or (dialog 8 and type 6). The
        // override ignores the column; data[14] == 30 gives 11.
        if (dialogId == 3 && ((byte[]) entity[2])[0] == 2 || dialogId == 8 && ((byte[]) entity[2])[0] == 6) {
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
                ++ammoCounts[0];
                ++hitCount;
                dirtyFlags |= 64;
                flashTimer = 6;
                bonusPoints += 5;
            } else {
                // data[17] is raised only after these checks, so 0 here means this is the first
                // hit that did not kill.
                if (((short[]) entity[10])[17] == 0) {
                    ++directions[0];
                    ++bonusTimer;
                    setState(entity, 10);
                }

                if (dialogId != 5) {
                    toggleFlagBit(entity);
                }
            }
        } else if (((byte[]) entity[2])[0] == 6) {
            if (((short[]) entity[10])[13] <= 0) {
                setState(entity, 4);
                ++ammoCounts[2];
                ++hitCount;
                bonusPoints += 10;
                dirtyFlags |= 64;
                flashTimer = 6;
            } else if (((short[]) entity[10])[17] == 0) {
                ++directions[2];
                ++bonusTimer;
                tryEnterRetreat(entity);
            }

            if (dialogId == 8) {
                setPauseTimer(10);
            }
        } else if (((byte[]) entity[2])[0] == 9) {
            ++bonusPoints;
            ++ammoCounts[3];
            ((short[]) entity[10])[13] = 0;
            ++hitCount;
            dirtyFlags |= 64;
            flashTimer = 6;
        } else if (((byte[]) entity[2])[0] == 3 || ((byte[]) entity[2])[0] == 5) {
            ((short[]) entity[10])[13] = 0;
            ++ammoCounts[1];
            ++hitCount;
            ++bonusPoints;
            if (dialogId == 2) {
                dirtyFlags |= 64;
                flashTimer = 6;
            }

            if (dialogId == 18) {
                int bonus = difficulty2 * 5;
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
            if (dialogId == 3 && ((byte[]) entity[2])[0] == 2 && ((short[]) entity[10])[24] == 0 || dialogId == 4 && ((short[]) entity[10])[12] < 130) {
                reward = 0;
            }

            score += reward;
            // After the increment, data[17] == 1 means the entity died on its first hit.
            if (((byte[]) entity[2])[0] == 2 && ((short[]) entity[10])[17] == 1 && reward > 0) {
                ++bonusCount;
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
                if (dialogId == 18) {
                    return false;
                }
            } else if (((byte[]) entity[2])[0] != 2 || dialogId != 5) {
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
            return ((byte[]) entity[2])[0] == 8 ? dialogId == 8 : false;
        }
    }

    private static int updateAction(Object[] entity, int x, int y, int value, int radius) {
        // data[4] == 2 ignores solid tiles, and every other value is stopped by them with a result
        // of 0.
        if (((short[]) entity[10])[4] != 2 && isTileSolid(x, y)) {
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
                ++bonusTimer2;
                dirtyFlags |= 2;
                score += 10;
                --activeEnemies;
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
            changeState(entity, newState);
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
                        --lives2;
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
                    ((int[]) entity[0])[2] = dialogId != 0 ? 50 : 1;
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
            int tileCount = ((Renderer) entity[9]).tileCounts[frame] & 255;
            short[] area = new short[]{(short)(x - radius), (short)(y - radius), (short)(x + radius), (short)(y + radius)};
            short[] tileBounds = new short[4];

            // Scans from the last tile to the first so the later-drawn tile wins.
            for (int tile = tileCount - 1; tile >= 0; --tile) {
                ((Renderer) entity[9]).computeBounds(tileBounds, frame, tile, ((short[]) entity[3])[0], ((short[]) entity[3])[1], ((int[]) entity[0])[0]);
                int tileId = ((Renderer) entity[9]).tileIds[((Renderer) entity[9]).tileStarts[frame] + tile] & 255;
                if (rectsOverlap(area, tileBounds) && ((Renderer) entity[9]).tileFlags[tileId] != 0) {
                    // A flag value of 255 returns 0, which still counts as a hit and is different
                    // from -1.
                    return 255 - (((Renderer) entity[9]).tileFlags[tileId] & 255);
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
                frame = ((Renderer) entity[9]).refIds[((Renderer) entity[9]).refStarts[((byte[]) entity[2])[3]] + ((byte[]) entity[2])[4]] & 255;
            }

            int hit = tileHitAt(entity, frame, x, y, radius);
            return hit != -1;
        }
    }

    private static int toScreenX(int value) {
        // The offset is added after scaling by 16, so it is already in fixed-point units.
        return (value << 4) + ammo;
    }

    private static int toScreenY(int value) {
        // The addition happens before the shift, so value 10 with minX 2 gives (12) << 4 = 192.
        return value + minX << 4;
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
        ((short[]) entity[10])[10] = (short)(((short[]) entity[10])[4] - 0);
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
            switchState(entity, pendingState, true);
        } else if (((byte[]) entity[2])[0] == 6) {
            setLane(entity, pendingState, true);
        }

    }

    private static boolean isSpawnAllowed(Object[] entity) {
        // data[4] indexes buttonHeld, so it must stay within 0..2.
        return buttonHeld[((short[]) entity[10])[4]] || cheatMode;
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
     * This matches the ammoCounts indices used in updateEntity2: 2 to 0, 3 and 5 to 1, 6 to 2, 9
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

    private static void moveEntity2(Object[] entity) {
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
            --activeEnemies;
        }

        ((short[]) entity[10])[10] -= 2;
        ((boolean[]) entity[1])[1] = true;
        ((short[]) entity[3])[2] = ((short[]) entity[3])[0];
        ((short[]) entity[3])[3] = ((short[]) entity[3])[1];
        ((short[]) entity[7])[0] = (short)(((short[]) entity[10])[0] - ((short[]) entity[10])[10] / 2 >> 4);
        ((short[]) entity[7])[1] = (short)(((short[]) entity[10])[1] - ((short[]) entity[10])[10] / 4 >> 4);
        ((short[]) entity[7])[2] = (short)(((short[]) entity[7])[0] + (((short[]) entity[10])[10] / 2 >> 4));
        ((short[]) entity[7])[3] = (short)(((short[]) entity[7])[1] + (((short[]) entity[10])[10] / 4 >> 4));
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
            updateSprite(entity);
            if (((short[]) entity[10])[13] <= 0) {
                removeNode(entity);
            } else {
                if (((boolean[]) entity[1])[0]) {
                    int offset;
                    if (dialogId == 3 && dragObject == entity) {
                        // In dialog 3 the drag object always takes the larger of the two offsets.
                        offset = 224;
                    } else {
                        offset = (1 + randomBelow(2)) * 112;
                    }

                    ((short[]) entity[3])[0] = (short)(baseX + offset);
                    ((short[]) entity[3])[1] = (short)(baseY + offset);
                    setState(entity, 17);
                } else if (((byte[]) entity[2])[7] == 7) {
                    int offset = 0;
                    ((short[]) entity[3])[0] = (short)(baseX + 168 * (randomBelow(100) < 50 ? 1 : -1));
                    ((short[]) entity[3])[1] = (short)(baseY + 168 * (randomBelow(100) < 50 ? 1 : -1));
                    // State 7 entities reattach to the player, start 168 from base on each axis,
                    // and are advanced three steps at once.
                    entity[6] = playerEntity;
                    setState(entity, 18);
                    advanceEntity(entity);
                    advanceEntity(entity);
                    advanceEntity(entity);
                } else {
                    setState(entity, 17);
                }

                ((short[]) entity[10])[10] = (short)((((short[]) entity[10])[12] - 65) / 60);
                ((short[]) entity[10])[10] = ((short[]) entity[10])[10] < 0 ? (short) 0 : ((short[]) entity[10])[10];
            }
        } else if (((byte[]) entity[2])[0] == 6) {
            if (((short[]) entity[10])[13] <= 0) {
                removeNode(entity);
            } else {
                if (((boolean[]) entity[1])[0] || dialogId == 8) {
                    int offset = (1 + randomBelow(2)) * 112;
                    ((short[]) entity[3])[0] = (short)(baseX + offset * (randomBelow(100) < 50 ? 1 : -1));
                    ((short[]) entity[3])[1] = (short)(baseY + offset * (randomBelow(100) < 50 ? 1 : -1));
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
            if (dragObject != entity || dialogId != 3) {
                ((short[]) entity[10])[0] = (short)(604 - (((short[]) entity[3])[0] - ((short[]) playerEntity[3])[0]) << 4);
            }

            ((short[]) entity[10])[1] = (short)(coords[lane] << 4);
            ((short[]) entity[10])[10] = (short)(lane - 0);
            ((short[]) entity[10])[9] = -1;
            if (dragObject != entity || dialogId != 3) {
                entity[6] = null;
            }

            if (((byte[]) entity[2])[0] == 2) {
                if (dragObject == entity && dialogId == 3) {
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

}
