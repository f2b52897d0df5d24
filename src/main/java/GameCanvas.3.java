import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[] coords = new short[3];
    public static Object[] bulletList;
    public static Object[][] entities = new Object[20][];
    public static byte[][] tables;
    public static boolean specialLevel;
    public static int[] counters = new int[5];
    public static boolean wasB4Pressed;
    public static int frameCounter;
    public static int spawnCount;
    public static int pendingCount;
    public static int friendCount;
    public static int stepCount;
    public static int coinCount;
    public static int lives3;
    public static int lives2;
    public static int ammo;
    public static Random random = new Random();
    public static int buttonState;
    public static Image backgroundImage;
    public static int mode;
    public static int hitCounter;
    public static boolean gameOver;
    public static boolean wasHit = false;
    public static int tickCounter;
    public static int cursorY2;
    public static int levelId;
    public static Object[] playerEntity;
    public static int dialogId;
    public static boolean isFadeOut;
    public static boolean blocked;
    public static int selectedIndex = -1;
    public static Object[] entityList;

    private static void updateSprite(Object[] arr) {
        // Type 1 is forced active every tick. Other types run only while arr[1][0] is set.
        if (((byte[]) arr[2])[0] == 1) {
            ((boolean[]) arr[1])[0] = true;
        }
        if (!((boolean[]) arr[1])[0]) {
            return;
        }

        ((int[]) arr[0])[1]++;

        if (((byte[]) arr[2])[0] == 1) {
            // When both directions of an axis are held, the first mask wins. Speed changes by 8
            // per tick up to ±32 and drops straight to 0 on release.
            if ((buttonState & 0x1092) != 0) {
                ((short[]) arr[10])[6] -= 8;
                if (((short[]) arr[10])[6] < -32) {
                    ((short[]) arr[10])[6] = -32;
                }
            } else if ((buttonState & 0x2248) != 0) {
                ((short[]) arr[10])[6] += 8;
                if (((short[]) arr[10])[6] > 32) {
                    ((short[]) arr[10])[6] = 32;
                }
            } else {
                ((short[]) arr[10])[6] = 0;
            }
            if ((buttonState & 1038) != 0) {
                ((short[]) arr[10])[7] -= 8;
                if (((short[]) arr[10])[7] < -32) {
                    ((short[]) arr[10])[7] = -32;
                }
            } else if ((buttonState & 2944) != 0) {
                ((short[]) arr[10])[7] += 8;
                if (((short[]) arr[10])[7] > 32) {
                    ((short[]) arr[10])[7] = 32;
                }
            } else {
                ((short[]) arr[10])[7] = 0;
            }
        } else if (((byte[]) arr[2])[0] == 2) {
            if (((byte[]) arr[2])[7] == 17) {
                // arr[0][2] is the tick when the next wander step is due. Each step picks a new
                // direction and sets a deadline 40 to 80 ticks ahead.
                if (((int[]) arr[0])[1] >= ((int[]) arr[0])[2]) {
                    ((int[]) arr[0])[2] = randomRange(40, 80) + ((int[]) arr[0])[1];

                    ((short[]) arr[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
                    ((short[]) arr[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));

                    ((short[]) arr[10])[19] = (short) (6 / (4 - ((short[]) arr[10])[10]));
                }

                if (scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 400L) {
                    arr[6] = playerEntity;
                    setState(arr, 18);
                }
                // State 17 records the position every 27 ticks; state 18 records it every 9.
                if (((int[]) arr[0])[1] % 27 == 0) {
                    recordHistory(arr);
                }
            } else if (((byte[]) arr[2])[7] == 18) {
                if (((int[]) arr[0])[1] >= ((int[]) arr[0])[2]) {
                    setState(arr, 17);
                }

                if (((int[]) arr[0])[1] % 9 == 0) {
                    recordHistory(arr);
                }
            }

            if (((short[]) arr[3])[0] < 80) {
                ((short[]) arr[3])[0] = 80;
            }
            if (((short[]) arr[3])[0] > 1968) {
                ((short[]) arr[3])[0] = 1968;
            }
            if (((short[]) arr[3])[1] < 480) {
                ((short[]) arr[3])[1] = 480;
            }
            if (((short[]) arr[3])[1] > 2080) {
                ((short[]) arr[3])[1] = 2080;
            }
        } else if (((byte[]) arr[2])[0] == 6) {
            if (((byte[]) arr[2])[7] == 10) {
                // periodically retarget to the nearest entity of type 2 or the player
                if ((((int[]) arr[0])[1] & 0x1f) == 0) {
                    // Starts from the distance to the current target, so arr[6] must already be
                    // set. A candidate replaces it only when strictly closer, and the player is
                    // tested last.
                    long l10 = scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) ((Object[]) arr[6])[3])[0], ((short[]) ((Object[]) arr[6])[3])[1]);

                    for (Object[] arr3 = entityList; arr3 != null; arr3 = (Object[]) arr3[4]) {
                        long l5_1;
                        if (((byte[]) arr3[2])[0] == 2 && (l5_1 = scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) arr3[3])[0], ((short[]) arr3[3])[1])) < l10) {
                            l10 = l5_1;
                            arr[6] = arr3;
                        }
                    }

                    Object[] arr4 = playerEntity;
                    long l9;
                    if ((l9 = scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) arr4[3])[0], ((short[]) arr4[3])[1])) < l10) {
                        arr[6] = arr4;
                    }
                }

                if (scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) ((Object[]) arr[6])[3])[0], ((short[]) ((Object[]) arr[6])[3])[1]) < 900L) {
                    if (((byte[]) ((Object[]) arr[6])[2])[0] == 2) {
                        ((Object[]) arr[6])[6] = arr;
                        setState((Object[]) arr[6], 18);
                    }

                    setState(arr, 11);

                } else if (((int[]) arr[0])[1] >= ((int[]) arr[0])[2]) {
                    ((int[]) arr[0])[2] = randomRange(40, 80) + ((int[]) arr[0])[1];
                    ((short[]) arr[10])[19] = 1;
                }
            } else if (((byte[]) arr[2])[7] == 11) {

                if (dialogId != 8 && scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) ((Object[]) arr[6])[3])[0], ((short[]) ((Object[]) arr[6])[3])[1]) < 256L) {
                    if (((byte[]) ((Object[]) arr[6])[2])[0] == 1) {
                        ((short[]) arr[10])[20] = 1;
                        // A caught player ends the update here: the early return skips movement
                        // and clamping.
                        arrangeObjects();
                        changeState(7);
                        return;

                    } else if (((byte[]) ((Object[]) arr[6])[2])[0] == 2) {
                        // Decrements whichever counter the caught entity belongs to, chosen by its
                        // arr[10][24], before it is unlinked.
                        if (((short[]) ((Object[]) arr[6])[10])[24] == 1) {
                            frameCounter--;
                        } else {
                            spawnCount--;
                        }

                        removeNode((Object[]) arr[6]);
                        setState(arr, 10);
                    }

                }


                if (((int[]) arr[0])[1] >= ((int[]) arr[0])[2]) {
                    setState(arr, 10);
                }
            }


            if (((short[]) arr[3])[0] < 80) {
                ((short[]) arr[3])[0] = 80;
            }
            if (((short[]) arr[3])[0] > 1968) {
                ((short[]) arr[3])[0] = 1968;
            }
            if (((short[]) arr[3])[1] < 480) {
                ((short[]) arr[3])[1] = 480;
            }
            if (((short[]) arr[3])[1] > 2080) {
                ((short[]) arr[3])[1] = 2080;
            }
        } else if (((byte[]) arr[2])[0] == 8) {
            if (scaledDistance(((short[]) arr[3])[0], ((short[]) arr[3])[1], ((short[]) playerEntity[3])[0], ((short[]) playerEntity[3])[1]) < 3136L) {
                isFadeOut = true;
            }
            // Type 8 only checks its distance to the player and never moves. Types other than 1,
            // 2, 6 and 8 also return without moving.
            return;
        } else return;


        ((short[]) arr[3])[0] += ((short[]) arr[10])[6];
        ((short[]) arr[3])[1] += ((short[]) arr[10])[7];

        // The player's range is narrower than the 80..1968 and 480..2080 used for types 2 and 6.
        if (((byte[]) arr[2])[0] == 1) {
            ((short[]) arr[3])[0] = (short) Math.max(240, ((short[]) arr[3])[0]);
            ((short[]) arr[3])[0] = (short) Math.min(((short[]) arr[3])[0], 1808);
            ((short[]) arr[3])[1] = (short) Math.max(640, ((short[]) arr[3])[1]);
            ((short[]) arr[3])[1] = (short) Math.min(((short[]) arr[3])[1], 1920);
        }

        // The position was already clamped before the move. Clamping again here and re-rolling
        // that axis's velocity keeps the entity from sticking at the edge. The new sign is random
        // and can still point outward; the earlier clamp pulls it back next tick.
        if (((byte[]) arr[2])[0] == 2 || ((byte[]) arr[2])[0] == 6) {
            if (((short[]) arr[3])[0] < 80) {
                ((short[]) arr[3])[0] = 80;
                ((short[]) arr[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
            if (((short[]) arr[3])[0] > 1968) {
                ((short[]) arr[3])[0] = 1968;
                ((short[]) arr[10])[6] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
            if (((short[]) arr[3])[1] < 480) {
                ((short[]) arr[3])[1] = 480;
                ((short[]) arr[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
            if (((short[]) arr[3])[1] > 2080) {
                ((short[]) arr[3])[1] = 2080;
                ((short[]) arr[10])[7] = (short) ((randomBelow(10) >= 5 ? 1 : -1) * randomRange(2, 4));
            }
        }
    }

    private static void resetHistory(Object[] arr) {
        if (((short[]) arr[11]) == null) {
            // Both history arrays are allocated only here, so recordHistory must not run before
            // the first reset.
            arr[11] = new short[30];
            arr[12] = new short[30];
        }

        // -1 marks an unused slot, and the write index goes back to 0.
        for (int i2 = 0; i2 < 30; ++i2) {
            ((short[]) arr[11])[i2] = (short) -1;
            ((short[]) arr[12])[i2] = (short) -1;
        }

        ((byte[]) arr[2])[9] = 0;
    }

    // stores the current position into a 30-entry ring buffer
    private static void recordHistory(Object[] arr) {
        ((short[]) arr[11])[((byte[]) arr[2])[9]] = (short) (((short[]) arr[3])[0] >> 4);
        ((short[]) arr[12])[((byte[]) arr[2])[9]] = (short) (((short[]) arr[3])[1] >> 4);

        // Coordinates are stored divided by 16 (x 1968 becomes 123). The index wraps after slot
        // 29.
        if (++((byte[]) arr[2])[9] >= 30) ((byte[]) arr[2])[9] = 0;
    }

    public static void drawColored(Object[] arr, Renderer p, int n, int n2, int n3) {
        // Colour bytes are read unsigned, and the last component is inverted: alpha 0 gives 255,
        // alpha 255 gives 0.
        addQuad(arr, n, n2, p.red[n3] & 0xFF, p.green[n3] & 0xFF, 255 - (p.alpha[n3] & 0xFF));
    }

    /**
     * Appends one row to arr[8] at the count held in arr[2][1]: x, y, x+w, y+h and a value, each
     * narrowed to a signed byte. Nothing checks bounds, so arr[8] needs a row for every quad
     * added. A sum such as 100+100 is stored as -56.
     */
    private static void addQuad(Object[] arr, int n, int n2, int n3, int n4, int n5) {
        ((byte[][]) arr[8])[((byte[]) arr[2])[1]][0] = (byte) n;
        ((byte[][]) arr[8])[((byte[]) arr[2])[1]][1] = (byte) n2;
        ((byte[][]) arr[8])[((byte[]) arr[2])[1]][2] = (byte) (n + n3);
        ((byte[][]) arr[8])[((byte[]) arr[2])[1]][3] = (byte) (n2 + n4);
        ((byte[][]) arr[8])[((byte[]) arr[2])[1]][4] = (byte) n5;
        ++((byte[]) arr[2])[1];
    }


    private static short[] createEntity(int n, int n2, int n3, int n4) {
        int n5 = -1;
        int n6 = -1;
        int n7;
        // -1 picks side 0 or 1, each for 50 of the 100 possible values.
        if (n3 == -1) {
            n3 = ((randomBelow(100) < 50) ? 0 : 1);
        }

        if (n3 == 0) {
            n7 = ((n == 5) ? 25 : (coords[0] + 0));
        } else {
            n7 = coords[1] + 0;
        }

        if (n2 == -1) {
            // With randomBelow(2) giving 0 or 1, the factor 4*r-1 is -1 or 3, for an offset of -64
            // or +192 from cursorY2.
            n2 = cursorY2 + (4 * randomBelow(2) - 1) * 64;
        }

        // Only types 2, 5 and 6 set slots 4 and 7. Type 2 on side 0 gets 13 instead of 2, and
        // other types keep -1.
        if (n == 2) {
            n6 = 2;
            n5 = 2;
            if (n3 == 0) {
                n5 += 11;
            }
        } else if (n == 6) {
            n6 = 22;
            n5 = 0;
        } else if (n == 5) {
            n6 = 5;
            n5 = 0;
        }

        return new short[]{(short) -1, (short) -1, (short) n2, (short) n7, (short) n6, (short) -1, (short) -1, (short) n5, (short) 0, (short) 0, (short) n, (short) n3, (short) 0};
    }

    private static int sumPartValues(Object[] arr, Renderer p, int n) {
        int sum = 0;
        for (int i = 0; i < (p.partCount[n] & 0xFF); i++) {
            sum += ((Renderer) arr[9]).partValues[((Renderer) arr[9]).partStart[n] + i];
        }
        return sum;
    }

    private static void selectEntity(Object[] arr) {
        GameCanvas.bulletList = arr;

        ++counters[typeToIndex(((byte[]) arr[2])[0])];

        // Adds this entity's arr[10][12] to coinCount, then clears arr[10][16] and the deadline in
        // arr[0][2].
        coinCount += ((short[]) arr[10])[12];
        ((short[]) arr[10])[16] = 0;
        ((int[]) arr[0])[2] = 0;
    }

    private static int findMatchingSlot(Object[] arr, int n, int n2, int n3) {
        int n4 = 0;

        // The first overlapping quad in insertion order wins.
        for (n4 = 0; n4 < ((byte[]) arr[2])[1]; ++n4) {
            if (overlapsBounds(((byte[][]) arr[8])[n4], n, n2, n3)) {
                break;
            }
        }

        if (n4 < ((byte[]) arr[2])[1]) {
            // The value comes back as a signed byte, so anything stored above 127 reads as
            // negative, and updateTarget treats a negative result as no match.
            return ((byte[][]) arr[8])[n4][4];
        }

        return -1;
    }

    private static int updateTarget(Object[] arr, int n, int n2, int n3, int n4) {
        ((short[]) arr[10])[18] = (short) findMatchingSlot(arr, n, n2, n4);

        // arr[10][18] keeps the result even when no hit is applied. n3 drops by one per hit.
        if (needsTarget(arr) && ((byte[]) arr[2])[7] != 7) {
            if (((short[]) arr[10])[18] >= 0) {
                applyHit(arr);
                --n3;
            }
        }

        return n3;
    }

    private static boolean needsTarget(Object[] arr) {
        return ((byte[]) arr[2])[7] != 8 && ((byte[]) arr[2])[7] != 0 && ((byte[]) arr[2])[7] != 7;
    }

    private static boolean isMovingState(Object[] arr) {
        return ((byte[]) arr[2])[7] == 11 || ((byte[]) arr[2])[7] == 6 || ((byte[]) arr[2])[7] == 7 || ((byte[]) arr[2])[7] == 10;
    }

    private static boolean isSpecialState(Object[] arr) {
        return ((byte[]) arr[2])[7] == 6 || ((byte[]) arr[2])[7] == 7;
    }

    private static void setState(Object[] arr, int n, boolean b) {
        int n2 = 0;

        // Animation indices are offset by 11 when arr[10][10] is 0. Any other value uses no
        // offset.
        if (((short[]) arr[10])[10] == 0) {
            n2 = 11;
        } else if (((short[]) arr[10])[10] == 1) {
            n2 = 0;
        }

        // Same animation already finished and b false: hold its last frame (partCount - 1) instead
        // of replaying it.
        if (((short[]) arr[10])[9] == n && isAnimationDone(arr) && !b) {
            ((byte[]) arr[2])[3] = (byte) (n + n2);
            ((byte[]) arr[2])[4] = (byte) ((((Renderer) arr[9]).partCount[((byte[]) arr[2])[3]] & 0xFF) - 1);
        } else {
            // Same animation still running with the same flag: return without restarting, so
            // calling this every tick does not reset the frame.
            if (!isAnimationDone(arr) && ((short[]) arr[10])[9] == n && ((boolean[]) arr[1])[2] == b) {
                return;
            }

            ((short[]) arr[10])[9] = (short) n;

            playAnimation(arr, n2 + n);

            ((boolean[]) arr[1])[2] = b;
        }
    }

    private static boolean linkPartner(Object[] arr) {
        Object[] arr2 = entityList;

        if (!((boolean[]) arr[1])[1]) {
            return false;
        }

        if (((short[]) arr[10])[24] == 0) {
            return false;
        }

        // search the following entries with the same value in slot 4 for a free partner
        for (; arr2 != null && ((short[]) arr2[10])[4] == ((short[]) arr[10])[4]; arr2 = (Object[]) arr2[4]) {
            // A partner must be type 2, within 100 on x, flagged in arr2[1][1], with arr2[10][24]
            // == 1, and both sides must still be unpaired. Only the partner's state is changed.
            if (arr2 != arr && ((byte[]) arr2[2])[0] == 2 && (Object[]) arr[6] == null && ((boolean[]) arr2[1])[1]
                    && (Object[]) arr2[6] == null && Math.abs(((short[]) arr2[3])[0] - ((short[]) arr[3])[0]) < 100
                    && ((short[]) arr2[10])[24] == 1) {
                // The link goes both ways, so each side reaches the other through slot 6.
                arr[6] = arr2;
                arr2[6] = arr;

                setState(arr2, 12);
                return true;
            }
        }

        return false;
    }
}
