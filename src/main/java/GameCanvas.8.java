import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int screenState;
    public static int subState;
    public static int menuCursor;
    public static Object[] trackedEntity;
    public static int menuTop;
    public static int levelNumber = 1;
    public static boolean menuTransition;
    public static boolean noFrameDelay;
    public static int loaded;
    public static int pauseTimer;
    public static int elapsedTicks;
    public static int loadStep;
    public static int selectedItem = -1;
    public static long frameTime;
    public static Object[] player;
    public static int playerX;
    public static int playerY;
    public static int cursorX;
    public static int hudCounter;
    public static int swayX;
    public static int swayY;
    public static int velocityX;
    public static int velocityY;
    public static int scrollX;
    public static int scrollSpeed;
    public static int scrollXFixed;
    public static boolean targetInSight;
    public static int targetDistance;
    public static final byte[] dirX = {-1, -1, 0, 1, 1, 1, 0, -1};
    public static final byte[] dirY = {0, -1, -1, -1, 0, 1, 1, 1};
    public static int lastActions;
    public static int flashTimer;
    public static int bottomBarTimer;
    public static final int[] layers = {4, 2, 1, 1};
    public static String statusText;
    public static Use menuUtils;
    public static int[] goalCounts = new int[5];
    public static int[] goalTotals = new int[5];
    public static int levelTimer;
    public static int driftY;
    public static int actionFlags;
    public static boolean boostArmed;
    public static boolean cursorHidden;
    public static int controlGroup;
    public static int[] clipRounds = new int[4];
    public static int[] spareAmmo = new int[4];
    public static int score;
    public static int lastCoinCount;
    public static int ammo;
    public static int lastAmmo;
    public static boolean[] optionFlags = new boolean[3];
    public static int animFrame;
    public static boolean dead;
    public static int baseY = 54;
    public static int clockTicks;
    public static int castTimer;
    public static int lastFireTick = -1;
    public static int gameState;
    public static int levelIndex;
    public static int comboCount;
    public static int dialogId;
    public static int subMode = -1;
    public static int progressPercent;
    public static int resultCode;
    public static Object[] boatSprite;
    public static Object[] bombSprite;
    public static Object[] bossSprite;
    public static int targetTotal;
    public static int secondaryTotal;
    public static byte[][] tileGrid = new byte[12][13];
    public static boolean introTriggered = false;
    public static final int[] hitboxY = {2, 9, 1, 3};
    public static byte weaponLevel;
    public static byte abilities;
    public static byte bombCount;
    public static String packedTitle;
    public static boolean hudIconVisible;
    public static boolean iconBlinking;
    public static int game_mode = -1;
    public static int tileWidth;
    public static int seconds;
    public static int minutes;
    public static int timeTotal;
    public static int timeElapsed;
    public static int keyIndex;
    public static final boolean[] pressedKeysFlags = new boolean[1];
    public static final int[] allKeys = {262144, 2, 8, 512, 128};
    public static boolean potionTaste;
    public static int combo;
    public static boolean firstRun = true;
    public static Graphics screenGraphics;
    public static boolean imagesReady;
    public static int hudDirty;
    public static int leftCount;
    public static int leftTotal;
    public static int rightCount;
    public static int rightTotal;
    public static int pressedKeys;
    public static short[][] animFrames;

    public final void run() {
        setState(1);
        loadProgress();
        Use.snowflakes = new Use[25];
        loaded = 0;

        while (gameState != 0) {
            Thread.yield();
            // While menuTransition is set the loop only yields; no input, painting or key tracking
            // runs.
            if (menuTransition) {
                continue;
            }
            long frameStart = System.currentTimeMillis();
            imagesReady = false;
            handleStateInput();
            imagesReady = true;
            // serviceRepaints blocks until paint finishes, so each frame is drawn before the key
            // sequence below is checked.
            this.repaint();
            this.serviceRepaints();
            // follow the key sequence in allKeys; completing it calls setDifficulty
            if (pressedKeys != 0) {
                // Each frame with keys down must contain the next mask in allKeys. A non-matching
                // press restarts from the first entry, and frames with no keys keep the progress.
                // The fifth match calls setDifficulty and restarts.
                int sequenceLength = allKeys.length / 1;
                boolean mismatch = true;

                for (int pad = 0; pad < 1; ++pad) {
                    if (pressedKeysFlags[pad]) {
                        if ((pressedKeys & allKeys[pad * sequenceLength + keyIndex]) != 0) {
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
                            setDifficulty(pad);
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
            if (GloftHUNT.exitRequest != null) {
                gameState = 0;
            }
        }

        // Progress is saved before destroyApp on every exit from the loop.
        saveProgress();
        GloftHUNT.instance.destroyApp(true);
    }

    private static void scrollTitle() {
        ++loaded;
        if (pressedKeys != 0) {
            Use.snowflakes[1].show();
            packedTitle = null;
            setState(2);
            changeScreen(1);
        } else if (elapsedTicks % 2 == 0) {
            char firstChar = packedTitle.charAt(0);
            // Rotates one character left every other tick. drawTitleScreen shows the first 26
            // characters, so the title must be at least that long.
            packedTitle = packedTitle.substring(1, packedTitle.length()) + firstChar;
        }

    }

    private static void drawTitleScreen() {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 160);
        Use.drawBase(screenGraphics);
        Use.snowflakes[1].drawSprite(0, 64, 60, 0);
        menuUtils.setFontStyle(4);
        // The prompt is hidden one frame in five.
        if (loaded % 5 != 0) {
            menuUtils.drawText(getText(174), 64, 140, 3);
        }

        menuUtils.drawText(packedTitle.substring(0, 26), 2, 4, 20);
    }

    private static void createPlayer() {
        player = createEntityAt(0, 13, 64, 110);
        ((int[]) player[0])[0] |= 4;
        playerX = ((short[]) player[3])[0];
        playerY = ((short[]) player[3])[1];
        targetDistance = -1;
    }

    private static void updateTarget() {
        Object[] target;
        if ((target = boatSprite) != null && isActiveEntity(target)
                && hitsEntity(target, ((short[]) player[3])[0], ((short[]) player[3])[1], hitboxY[controlGroup])) {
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
        if ((((int[]) player[0])[0] & 4) != 0) {
            return;
        }
        updateTarget();
        ((short[]) player[3])[0] = (short) playerX;
        ((short[]) player[3])[1] = (short) playerY;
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
        if (dialogId == 18) {
            width = 352;
        }

        if (dialogId == 5) {
            width = 176;
        }

        // near the screen edge the view scrolls instead of the cursor moving
        if (velocityX < 0 && ((short[]) player[3])[0] < width >> 4
                || velocityX > 0 && ((short[]) player[3])[0] > 128 - (width >> 4)) {
            if (dialogId != 5) {
                scrollX += velocityX / 2;
                // Adding tileWidth once keeps the wrap correct only while the step is no larger
                // than tileWidth.
                if (scrollX < 0) {
                    scrollX = tileWidth + scrollX;
                }

                scrollX %= tileWidth;
            }
        } else {
            ((short[]) player[3])[0] += velocityX;
        }

        // Vertical motion applies only while inside 10..120, so a position can overshoot by up to
        // one velocity step.
        if (velocityY < 0 && ((short[]) player[3])[1] > 10 || velocityY > 0 && ((short[]) player[3])[1] < 120) {
            ((short[]) player[3])[1] += velocityY;
        }

        playerX = ((short[]) player[3])[0];
        playerY = ((short[]) player[3])[1];
        if (baseY < 54) {
            // This uses the same term as the bar in drawWorld. baseY 27 gives limit 0 and no new
            // sway; 0 or 54 give 100%. baseY 40 gives 14*75/27 = 38, limit 37, a 49% chance per
            // frame.
            int limit = 75 - (27 - Math.abs(27 - baseY)) * 75 / 27;
            if (randomBelow(100) < limit * 100 / 75) {
                ++animFrame;
                // animFrame >> 1 holds each of the 8 directions for two advances.
                swayX = dirX[(animFrame >> 1) % 8];
                swayY = dirY[(animFrame >> 1) % 8];
            }

            ((short[]) player[3])[0] += swayX;
            ((short[]) player[3])[1] += swayY;
        } else {
            ++animFrame;
            ((short[]) player[3])[0] += dirX[(animFrame >> 1) % 8];
            ((short[]) player[3])[1] += dirY[(animFrame >> 1) % 8] - driftY;
        }

        // Stored times 16; drawWorld shifts back by 4.
        cursorX = ((short[]) player[3])[0] << 4;
        hudCounter = ((short[]) player[3])[1] << 4;
        if (dialogId == 5) {
            scrollX += scrollSpeed >> 4;
            if (scrollX < 0) {
                scrollX += tileWidth;
            }

            scrollX %= tileWidth;
            scrollXFixed = scrollX << 4;
        }

        if (dialogId == 11 && trackedEntity != null) {
            int myOld;
            if ((myOld = (((short[]) trackedEntity[10])[0] >> 4) - 64) < 0) {
                myOld = tileWidth + myOld;
            }

            // Precedence makes this (scrollX + myOld) >> 1, moving halfway toward the target each
            // frame: 100 toward 140 gives 120.
            scrollX = scrollX + myOld >> 1;
            scrollXFixed = scrollX << 4;
        }

        if (dialogId == 18) {
            scrollX = 0;
        }

        // firstRun is static and cleared here, so this jump happens once per run of the program.
        if (dialogId == 0 && comboCount == 5 && firstRun) {
            firstRun = false;
            scrollX = 296;
            scrollXFixed = 0;
            introTriggered = true;
        }

        updateEntity(player);
    }

    private static int baseCursorFrame() {
        if (controlGroup == 0) {
            return 9;
        } else if (controlGroup == 1) {
            return 10;
        } else if (controlGroup == 3) {
            return 12;
        } else if (controlGroup == 2) {
            return 11;
        } else {
            return -1;
        }
    }

    private static int cursorFrame() {
        Object[] target = boatSprite;
        int frame = baseCursorFrame();
        if (target != null && !isTileSolid(((short[]) player[3])[0], ((short[]) player[3])[1])
                && hitsEntity(target, ((short[]) player[3])[0], ((short[]) player[3])[1], hitboxY[controlGroup])) {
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
                                || !pointInRect(((short[]) player[3])[0], ((short[]) player[3])[1],
                                ((byte[][]) target[8])[part])); ++part) {
                        }

                        if (part < ((byte[]) target[2])[1]) {
                            ++frame;
                        }
                    }
                }
            } else if (((byte[]) target[2])[0] == 8 && (((int[]) bombSprite[0])[0] & 1024) == 0) {
                frame = -1;
            }
        } else if (dialogId == 11 && trackedEntity != null
                && hitsEntity(trackedEntity, ((short[]) player[3])[0], ((short[]) player[3])[1], hitboxY[controlGroup])) {
            frame += 4 + frame - 9;
        }

        if (boostArmed && frame != 0) {
            frame = 4;
        }

        // For 8 ticks after a shot the -2 state overrides every other choice.
        if (lastFireTick + 8 > elapsedTicks) {
            frame = -2;
        }

        if (frame == 0 && bossSprite == null) {
            return baseCursorFrame();
        }

        return frame;
    }

    private static void drawPlayerIcon(Graphics graphics, int x, int y) {
        int frame;
        // Zero or negative frames are entity states (-frame); positive ones are sprites on sheet
        // 13, drawn 16 px lower.
        if ((frame = cursorFrame()) <= 0) {
            ((int[]) player[0])[0] = 0;
            setState2(player, -frame);
            drawEntity(player, graphics);
        } else {
            Use.snowflakes[13].drawSprite(frame, x + 0, y + 16, 0);
        }

    }

    private static void drawWorld(Graphics g) {
        if (cursorHidden) {
            return;
        }
        if (dead) {
            g.setColor(-16777216);
            int x = (cursorX >> 4) + 0;
            // Y sits 16 below the stored position, matching drawPlayerIcon. The four rects black
            // out everything except a 64x64 window around it.
            int y = (hudCounter >> 4) + 16;
            g.fillRect(0, 0, x - 32, 160);
            g.fillRect(x + 32, 0, 128 - x + 32, 160);
            g.fillRect(x - 32, 0, 64, y - 32);
            g.fillRect(x - 32, y + 32, 64, 160 - y - 32);
            Use.drawBase(g);
            Use.snowflakes[11].drawSprite(20, x, y, 0);
            if (baseY < 54) {
                g.setColor(-16776961);
                g.fillRect(27, 20, 75, 6);
                g.setColor(-1);
                // The fill is 0 at baseY 0 or 54 and 75 at baseY 27.
                g.fillRect(27, 20, (27 - Math.abs(27 - baseY)) * 75 / 27, 6);
            } else {
                menuUtils.setFontStyle(4);
                menuUtils.layoutBytes(getText(161).getBytes(), 124, -1);
                menuUtils.drawBytes(getText(161).getBytes(), Use.textStyle, 64, 18, 0, -1, 17);
            }
        }
        drawPlayerIcon(g, ((short[]) player[3])[0], ((short[]) player[3])[1]);
        if (targetDistance >= 0) {
            int style = menuUtils.savedStyle;
            if (dialogId == 4) {
                if (targetDistance < 130) {
                    menuUtils.setFontStyle(7);
                } else {
                    menuUtils.setFontStyle(0);
                }
            }

            menuUtils.drawText(targetDistance + " " + getText(173).toUpperCase(), ((short[]) player[3])[0] + 10,
                    ((short[]) player[3])[1], 6);
            menuUtils.setFontStyle(style);
        }

        if (boatSprite != null && targetInSight && ((short[]) boatSprite[10])[13] > 0
                && ((byte[]) boatSprite[2])[0] != 9 && ((byte[]) boatSprite[2])[0] != 5
                && ((byte[]) boatSprite[2])[0] != 3) {
            drawHealthBar(g, boatSprite, 17);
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
        if (boostArmed) {
            hudDirty |= 4;
        }

        if (iconBlinking) {
            hudDirty |= 128;
        }

        if (score != lastCoinCount || ammo != lastAmmo) {
            // Six frames of flashing; drawHud alternates the counter font style on flashTimer
            // parity.
            flashTimer = 6;
            hudDirty |= 32;
            lastCoinCount = score;
            lastAmmo = ammo;
        }

        // The timer refreshes at most once every 9 clock ticks, and never in dialogs 0 and 18.
        if (clockTicks >= castTimer + 9 && dialogId != 18 && dialogId != 0) {
            hudDirty |= 16;
            castTimer = clockTicks;
        }

        if (flashTimer > 0) {
            --flashTimer;
        }

        if (bottomBarTimer > 0) {
            hudDirty |= 1;
            --bottomBarTimer;
        }

    }

    private static void drawHud(Graphics g) {
        menuUtils.setFontStyle(4);
        menuUtils.charSpacing = -1;
        if ((hudDirty & 1) != 0) {
            hudDirty |= 12;
            g.setColor(2380573);
            g.fillRect(0, 140, 128, 20);
            g.setColor(1587987);
            g.drawRect(0, 140, 127, 19);
            // 140 is 128, 8 and 4, so a full bottom-bar repaint also redraws the icon, weapon
            // sprite and ammo sections below.
            hudDirty |= 140;
            if ((dialogId != 0 || comboCount >= 7) && hudIconVisible && dialogId != 11 && gameState != 8) {
                Use.snowflakes[11].drawSprite(17, 2, 156, 0);
            }

            if ((abilities & 8) != 0) {
                Use.snowflakes[11].drawSprite(19, 128, 159, 0);
                if (bottomBarTimer % 2 == 0) {
                    menuUtils.drawText(bombCount + "", 115, 150, 2);
                }
            } else if ((abilities & 4) != 0 && bossSprite != null && ((byte[]) bossSprite[2])[7] == 0) {
                Use.snowflakes[11].drawSprite(18, 128, 159, 0);
            }
        }

        if ((hudDirty & 128) != 0) {
            hudDirty &= ~128;
            if (hudIconVisible && gameState != 8) {
                if (iconBlinking && (loaded & 4) != 0) {
                    g.setColor(2380573);
                    g.fillRect(2, 144, 12, 12);
                } else {
                    Use.snowflakes[11].drawSprite(17, 2, 156, 0);
                }
            }
        }

        if ((hudDirty & 8) != 0) {
            short[] bounds = new short[4];
            Use.snowflakes[11].getBounds(bounds, 4 + controlGroup, 64, 80, 0);
            g.setColor(2380573);
            g.fillRect(52 - (bounds[2] - bounds[0] >> 1), 158 - (bounds[3] - bounds[1]), bounds[2] - bounds[0],
                    bounds[3] - bounds[1] - 1);
            Use.snowflakes[11].drawSprite(4 + controlGroup, 52, 158, 0);
            hudDirty &= ~8;
        }

        if ((hudDirty & 4) != 0) {
            if (boostArmed || (hudDirty & 1) != 0) {
                g.setColor(1587987);
                g.drawRect(90, 145, 16, 10);
                g.setColor(7705740);
                g.fillRect(91, 146, 15, 9);
                menuUtils.drawText(spareAmmo[controlGroup] + "", 98, 147, 17);
            }

            // layers gives each group's round count (4, 2, 1, 1). Loaded rounds use frame
            // 12+group, empty ones 8+group.
            for (int round = 0; round < layers[controlGroup]; ++round) {
                if (round < clipRounds[controlGroup]) {
                    Use.snowflakes[11].drawSprite(12 + controlGroup, 50 + round * 5, 155, 0);
                } else {
                    Use.snowflakes[11].drawSprite(8 + controlGroup, 50 + round * 5, 155, 0);
                }
            }

            hudDirty &= ~4;
        }

        if ((hudDirty & 2) != 0) {
            // Assigning instead of or-ing drops every pending bit, including 1, 4, 8 and 128, so
            // the bottom-bar sections must be handled above this. The top bar then requests the
            // score, and also the counters and timer (112) outside dialogs 0 and 18.
            hudDirty = 32;
            if (dialogId != 0 && dialogId != 18) {
                hudDirty = 112;
            }

            g.setColor(2380573);
            g.fillRect(0, 0, 128, 16);
            if (dialogId == 5) {
                g.setColor(0);
                g.drawRect(38, 4, 40, 5);
                g.setColor(16711680);
                g.fillRect(39, 5, 39, 4);
                menuUtils.drawText(getText(172), 2, 3, 20);
            }

            g.setColor(1587987);
            g.drawRect(0, 0, 127, 15);
            if (dialogId == 18) {
                menuUtils.drawText(getText(149) + " " + leftCount + "/" + leftTotal, 2, 4, 20);
                menuUtils.drawText(getText(150) + " " + rightCount + "/" + rightTotal, 48, 4, 20);
            }
        }

        counters: {
            if ((hudDirty & 64) != 0) {
                if (dialogId != 5) {
                    g.setColor(2380573);
                    g.fillRect(44, 1, 40, 13);
                } else {
                    g.setColor(2380573);
                    g.fillRect(83, 1, 56, 13);
                }

                menuUtils.setFontStyle(flashTimer % 2 == 0 ? 4 : 7);
                switch (dialogId) {
                    case 1:
                    case 6:
                    case 7:
                        menuUtils.drawText("" + goalCounts[0] + "/" + targetTotal, 59, 13, 33);
                        Use.snowflakes[11].drawSprite(0, Use.offsetX + 8, 13, 0);
                        break counters;
                    case 2:
                        // The shown count never exceeds secondaryTotal.
                        menuUtils.drawText("" + (goalCounts[1] > secondaryTotal ? secondaryTotal : goalCounts[1]) + "/"
                                + secondaryTotal, 59, 13, 33);
                        Use.snowflakes[11].drawSprite(3, Use.offsetX + 8, 11, 0);
                        break counters;
                    case 4:
                        menuUtils.drawText("" + combo + "/" + targetTotal, 59, 13, 33);
                        Use.snowflakes[11].drawSprite(0, Use.offsetX + 8, 13, 0);
                        break counters;
                    case 5:
                        menuUtils.drawText("" + goalCounts[0] + "/" + targetTotal, 93, 13, 33);
                        Use.snowflakes[11].drawSprite(0, Use.offsetX + 12, 13, 0);
                        break counters;
                    // Cases 9 and 11 (only with subMode 9) fall through to the goalCounts[2]
                    // counter below; all others leave the labelled block.
                    case 9:
                        break;
                    case 10:
                        menuUtils.drawText("" + goalCounts[3] + "/" + 10, 59, 13, 33);
                        break counters;
                    case 11:
                        if (subMode != 9) {
                            break counters;
                        }
                        break;
                    default:
                        break counters;
                }
                menuUtils.drawText("" + goalCounts[2] + "/" + targetTotal, 64, 13, 33);
                Use.snowflakes[11].drawSprite(2, 44, 13, 0);
            }
        }

        if ((hudDirty & 16) != 0) {
            drawTimer(g);
        }

        if ((hudDirty & 32) != 0) {
            drawScore(g);
        }

        // The progress bar shows only for a tracked entity whose byte [7] is 7.
        if (dialogId == 11 && trackedEntity != null && ((byte[]) trackedEntity[2])[7] == 7) {
            screenGraphics.setColor(-16777216);
            screenGraphics.drawRect(4, 30, 10, 60);
            screenGraphics.setColor(-16711936);
            // The bar is 60 px tall and fills upward from y 90: 50% gives 30 px starting at y 61.
            screenGraphics.fillRect(5, 91 - progressPercent * 60 / 100, 9, progressPercent * 60 / 100 - 1);
        }

        // Flags survive while flashTimer is still counting, so flashing sections are redrawn every
        // frame until it reaches 0.
        if (flashTimer == 0) {
            hudDirty = 0;
        }

        menuUtils.setFontStyle(4);
        menuUtils.charSpacing = 0;
    }

    private static void drawTimer(Graphics g) {
        menuUtils.setFontStyle(4);
        computeTime();
        if (potionTaste && dialogId != 5 || dialogId == 20) {
            g.setColor(2380573);
            g.fillRect(2, 3, 20, 10);
            if (game_mode == 4 && !hudIconVisible) {
                return;
            }
            // Minutes are right-aligned and seconds left-aligned at x 13, so the colon sits
            // between them. Seconds under 10 get a leading zero.
            menuUtils.drawText("" + minutes, 13, 5, 24);
            menuUtils.drawText(":" + (seconds < 10 ? "0" + seconds : "" + seconds), 13, 5, 20);
            return;
        }
        g.setColor(2380573);
        // The remaining time shrinks from the left toward x 78: a third elapsed gives filled 13
        // and a 26 px bar at x 52.
        int filled = 39 * timeElapsed / timeTotal;
        g.fillRect(39 + filled, 5, 39 - filled, 4);
    }
}
