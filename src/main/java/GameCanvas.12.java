import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game and menu state lives in static fields, and the menu methods below read and write it
 * directly.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public static int cameraX;
    public static int cameraY;
    public static int scrollSpeed;
    public static boolean paused;
    public static int lives = 1;
    public static int frameCount;
    public static int bonusCount2;
    public static int tickCount;
    public static int selectedIndex = -1;
    public static Object[] entityList;
    public static int levelTimer;
    public static Renderer textRenderer;
    public static int bulletCount;
    public static int shotTimer;
    public static int activeMask;
    public static int[] counters = new int[5];
    public static int[] counts = new int[5];
    public static int spawnTimer;
    public static int spawnDelay;
    public static int targetX;
    public static int targetY;
    public static boolean autoMode;
    public static int hitCount;
    public static boolean bonusEnabled;
    public static int missCount;
    public static int score;
    public static int credits;
    public static int cheatLevel;
    public static int comboCount;
    public static int dialogId;
    public static int currentAction = -1;
    public static int bonusTimer;
    public static Object[] effectList;
    public static int endTimer;
    public static byte[][] levelData = new byte[12][13];
    public static boolean inTransition = false;
    public static byte[][] frameSequences = {{0, 1, 2, 0, 1, -1, 3, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    public static byte difficulty;
    public static byte abilities;
    public static String statusText;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] mapCells;
    public static byte[] tileTypes;
    public static int[] currentScript;
    public static int menuType;
    public static int cursorPos;
    public static int actionPhase;
    public static byte pageIndex;
    public static byte doorType;
    public static short fadeLevel;
    public static int visibleItemCount;
    public static boolean continueRequested;
    public static int[] enemyX = new int[8];
    public static int[] enemyY = new int[8];
    public static int[] enemyDir = new int[8];
    public static int pendingLevel = -1;
    public static boolean audioEnabled = true;
    public static int[] optionValues = new int[5];
    /**
     * Wrap-around limits for optionValues, indexed by the cursor row of menu 5. Rows 2 and 3 both
     * cycle through 0..3 and are kept different from each other.
     */
    public static final int[] optionLimits = {0, 2, 4, 4, 2};
    public static boolean isFlipped;
    public static int animOffset;
    public static int animTarget;
    public static boolean doubleFire;
    public static boolean dead;
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static Image backgroundImage;
    public static int dirtyFlags;
    public static int clearPending;
    public static Renderer highlightSprite;
    public static int highlightY;
    public static int difficulty2;
    public static int ambientIndex;
    public static int buttonMask;
    public static boolean audioAvailable;
    public static short[][] dataTables;
    public static boolean showHighlight;
    public static byte difficulty3;
    public static byte levelCount;
    public static byte bonusUnlocked;
    public static int unlockFlags;
    public static byte lastLevel;
    public static boolean gameWon;
    public static int frameSkip;

    // Looks up the tile type under a fixed-point map position.
    private static byte getTileAt(int x, int y) {
        // Positions carry 4 fractional bits and cells are 11 pixels, so x = 352 (22 px) gives
        // column 22 / 11 = 2. Rows start 25 pixels down, and the division truncates toward zero,
        // so up to 10 pixels above that origin still lands in row 0.
        int column = ((x >> 4) - 0) / 11;
        int row;
        int cell;
        // Only the flattened cell index is range-checked; anything outside 0..mapWidth*mapHeight-1
        // yields tile type 0.
        if ((cell = (row = ((y >> 4) - 25) / 11) * mapWidth + column) >= 0 && cell < mapWidth * mapHeight) {
            int tile = mapCells[cell] & 0xffff;
            int type;
            return (byte) (type = tileTypes[tile] & 0xff);
        }
        return 0;
    }

    /**
     * Saves state, menu and cursor on a stack stored across enemyX, enemyY and enemyDir, with
     * pendingLevel as the top index (-1 when empty). At most 8 nested saves fit.
     */
    private static void pushState() {
        pendingLevel++;
        enemyX[pendingLevel] = cheatLevel;
        enemyY[pendingLevel] = menuType;
        enemyDir[pendingLevel] = cursorPos;
        cursorPos = 1;
        frameCount = 0;
    }

    /**
     * The saved menu is restored only when the state after changeState is 2 or 10; other states
     * keep their own screen.
     */
    private static void popState() {
        changeState(enemyX[pendingLevel]);
        if (cheatLevel == 2 || cheatLevel == 10) {
            setMenu(enemyY[pendingLevel], enemyDir[pendingLevel]);
        }
        pendingLevel--;
    }

    private static void changeScreen(int screen) {
        pushState();
        setMenu(screen, 1);
        // A nonzero clearPending makes drawCurrentView rebuild the buffered background on the next
        // frame.
        clearPending = -1;
    }

    private static void setMenu(int menuId, int cursor) {
        if (menuId == 1) {
            doubleFire = false;
            // Entry 2 of menu 1 is shown only while unlockFlags is between 1 and 4094.
            if (unlockFlags > 0 && unlockFlags < 4095) {
                animTable[1][1] = 2;
            } else {
                // 131074 is 0x20000 | 2: the same entry 2 with the hidden bit set.
                animTable[1][1] = 131074;
            }
        }
        // Script layout: [0] title text id, [1..length-3] entries, [length-2] command for the
        // 0x8000 key, [length-1] command for the back keys.
        currentScript = animTable[menuId];
        menuType = menuId;
        cursorPos = cursor;
        actionPhase = 3;
        animOffset = currentScript[currentScript.length - 2];
        animTarget = currentScript[currentScript.length - 1];
        visibleItemCount = currentScript.length - 3;
        // Hidden entries are skipped and do not count as visible.
        for (int index = 1; index <= currentScript.length - 3; index++) {
            if ((currentScript[index] & 0x20000) != 0) {
                visibleItemCount--;
                // The loop runs in ascending order, so a run of hidden entries pushes the cursor
                // past every one of them.
                if (cursorPos == index) {
                    cursorPos++;
                }
            }
        }
        dirtyFlags = -1;
        clearPending = -1;
    }

    /**
     * Draws the title and the entry list into the buffer graphics. The title goes to the screen
     * itself.
     */
    private static void drawMenu(Graphics graphics, int anchor) {
        Renderer.setGraphics(screenGraphics);
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 128, 160);
        // Title id 44 means no title.
        if ((currentScript[0] & 0xffff) != 44) {
            textRenderer.setStyle(3);
            textRenderer.drawText(getText(currentScript[0] & 0xffff).toUpperCase().getBytes(), 64, 7, 3);
        }
        if (menuType == 1) {
            textRenderer.setStyle(0);
            textRenderer.drawText(getText(263), 64, 153, 3);
        }
        Renderer.setGraphics(graphics);
        int unusedStart = 0;
        // Anchor 8 aligns right at x 108, 4 aligns left at x 20, anything else centers at 64.
        // OR-ing in 2 adds vertical centering.
        int x = anchor == 8 ? 108 : anchor == 4 ? 20 : 64;
        int textAnchor = anchor | 2;
        int height = visibleItemCount * 10;
        if (menuType == 5) {
            height <<= 1;
        }
        // Entries are 10 pixels apart and centered near y 80. With 4 visible entries: height 40,
        // top 80 - 20 - 5 = 55.
        int top = 80 - height / 2 - 5;
        if (menuType == 2) {
            top += 0;
        } else if (menuType == 3 || menuType == 4) {
            top -= 10;
        }
        // The buffer is blitted at y 14, so buffer coordinates are shifted up by 14. In the
        // example above, top becomes 41.
        top -= 14;
        textRenderer.setStyle(4);
        int unusedCount = 0;
        int end = currentScript.length - 2;
        int row = 1;
        for (int index = 1; index < end; index++) {
            int item;
            if (((item = currentScript[index]) & 0x20000) == 0) {
                if (item == 286) {
                    textRenderer.setStyle(5);
                    // Stored in screen coordinates (the 14 added back) for the blinking marker in
                    // drawItemDetails.
                    highlightY = 14 + top + row * 10 - 4;
                } else if (isLocked(item)) {
                    textRenderer.setStyle(6);
                } else {
                    textRenderer.setStyle(4);
                }
                int y = top + row * 10;
                if (menuType == 9) {
                    textRenderer.drawText(getOptionLabel(item & 0xffff), x, y, textAnchor);
                } else {
                    textRenderer.drawText(getText(item & 0xffff).toUpperCase(), x, y, textAnchor);
                }
                // Menu 5 gives each entry a second row holding its current value.
                if (menuType == 5) {
                    row++;
                    textRenderer.drawText(getOptionLabel(item & 0xffff), x, top + row * 10, textAnchor);
                }
                row++;
            }
        }
        Renderer.setGraphics(screenGraphics);
    }

    /**
     * Redraws the selected entry over the buffered list, along with its price or status line and
     * the credits line. This draws straight to the screen, so top has no 14-pixel shift.
     */
    private static void drawItemDetails(int anchor) {
        int x = anchor == 8 ? 108 : anchor == 4 ? 20 : 64;
        int textAnchor = anchor | 2;
        int height = visibleItemCount * 10;
        if (menuType == 5) {
            height <<= 1;
        }
        int top = 80 - height / 2 - 5;
        if (menuType == 2) {
            top += 0;
        } else if (menuType == 3 || menuType == 4) {
            top -= 10;
        }
        int unusedFirst = 0;
        int unusedSecond = 0;
        int item = currentScript[cursorPos];
        int visibleCursor = cursorPos;
        // Converts the script index into a row count by ignoring hidden entries in front of the
        // cursor.
        for (int index = 1; index < cursorPos; index++) {
            if ((currentScript[index] & 0x20000) != 0) {
                visibleCursor--;
            }
        }
        if (showHighlight && menuType == 1 && highlightY > 0) {
            dirtyFlags = -1;
            // The marker shows on 5 of every 7 ticks, which makes it blink.
            if (tickCount % 7 < 5) {
                highlightSprite.draw(6, 1, highlightY, 0);
            }
        }
        int y = top + visibleCursor * 10;
        if (menuType == 5) {
            // Every earlier entry in menu 5 used two rows.
            y += (visibleCursor - 1) * 10;
        }
        if (item == 209 || item == 208 || item >= 210 && item < 238) {
            int price = 0;
            String text = "";
            if (item == 209) {
                price = 30000;
            } else if (item >= 210 && item < 238) {
                // The shift binds looser than the subtraction. Items 210..213 read levelConfigs
                // rows 0 or 6, items 214..237 read rows 0..11 (216 gives row 1), and column 12 is
                // scaled by 100.
                price = (item < 214 ? levelConfigs[(item - 210 >> 1) * 6][12] : levelConfigs[item - 214 >> 1][12]) * 100;
                text = getOptionLabel(item + 1 & 0xffff);
            }
            if (!isLocked(item)) {
                textRenderer.setStyle(0);
                if (menuType == 3 || menuType == 4) {
                    // Menu 3 maps cursor rows to unlock bits 0..5 and menu 4 to bits 6 and up.
                    // Cursor 2 in menu 4 tests bit 7.
                    int bit = cursorPos - 1;
                    if (menuType == 4) {
                        bit += 6;
                    }
                    if ((unlockFlags & 1 << bit) != 0) {
                        text = getText(155);
                    }
                }
            } else {
                textRenderer.setStyle(0);
                text = new StringBuffer().append(getOptionLabel(247)).append(" ").append(getOptionLabel(45))
                        .append(formatNumber(price)).append(getOptionLabel(46)).toString();
            }
            textRenderer.drawWrappedText(text.getBytes(), 122, 160);
            textRenderer.drawTextBlock(text.getBytes(), Renderer.textColor, 64, 135, 0, -1, 33);
            screenGraphics.setClip(0, 0, 128, 160);
            textRenderer.drawText(new StringBuffer().append(getText(185)).append(getText(45))
                    .append(formatNumber(credits)).append(getText(46)).toString(), 64, 153, 3);
        }
        if ((2 <= menuType && menuType <= 4 || menuType == 5 || menuType == 6) && isLocked(item)) {
            textRenderer.setStyle(2);
        } else {
            textRenderer.setStyle(7);
        }
        if (menuType == 2) {
            Renderer.icons[14].draw(cursorPos - 1, 64, 25, 0);
        }
        if (menuType == 5) {
            textRenderer.drawText(getOptionLabel(item & 0xffff), x, y + 10, textAnchor);
            return;
        }
        if (menuType == 9) {
            textRenderer.drawText(getOptionLabel(item & 0xffff), x, y, 3);
            return;
        }
        textRenderer.drawText(getText(item & 0xffff).toUpperCase(), x, y, textAnchor);
    }

    // Builds a menu label, adding the current value for toggles and selectors.
    private static String getOptionLabel(int id) {
        String label = getText(id);
        if (id == 35) {
            label = new StringBuffer().append(label).append(": ").append(getText(audioAvailable ? 36 : 37)).toString();
        }
        if (id == 26) {
            label = new StringBuffer().append(label).append(": ").append(getText(bonusEnabled ? 36 : 37)).toString();
        }
        if (id == 207) {
            // optionValues[1] is 0 or 1, so this gives text id 210 or 212.
            int textId = 210 + (optionValues[1] << 1);
            int style = textRenderer.fontIndex;
            // "\\2" switches the text to style 2 for locked choices, and the trailing "\\" plus
            // fontIndex switches back.
            label = new StringBuffer().append("< ").append(isLocked(textId) ? "\\2" : "").append(getText(textId))
                    .append("\\").append(style).append(" >").toString();
        }
        if (id == 202) {
            int textId = 162 + optionValues[2];
            int style = textRenderer.fontIndex;
            label = new StringBuffer().append("< ").append(isLocked(textId) ? "\\2" : "").append(getText(textId))
                    .append("\\").append(style).append(" >").toString();
        }
        if (id == 203) {
            int textId = 162 + optionValues[3];
            int style = textRenderer.fontIndex;
            label = new StringBuffer().append("< ").append(isLocked(textId) ? "\\2" : "").append(getText(textId))
                    .append("\\").append(style).append(" >").toString();
        }
        if (id == 204) {
            label = new StringBuffer().append("< ").append(getText(205 + optionValues[4])).append(" >").toString();
        }
        return label.toUpperCase();
    }

    private static void updateState() {
        isFlipped = (cheatLevel == 10);
        if (isFlipped)
            stopSound();
        selectedIndex = 0;
        actionPhase++;
        handleInput();
    }

    // Process menu input.
    private static void handleInput() {
        if (buttonMask != 0)
            dirtyFlags = -1;
        // Up. The cursor wraps from the first entry to the last.
        if ((buttonMask & 0x404) != 0) {
            do {
                cursorPos--;
                if (cursorPos <= 0)
                    cursorPos = currentScript.length - 3;
            } while ((currentScript[cursorPos] & 0xa0000) != 0);
            actionPhase = 0;
        }
        // Move down.
        else if ((buttonMask & 0x900) != 0) {
            do {
                cursorPos++;
                if (cursorPos > currentScript.length - 3)
                    cursorPos = 1;
            } while ((currentScript[cursorPos] & 0xa0000) != 0);
            actionPhase = 0;
        }
        // Adjust options.
        else if ((buttonMask & 0x2040) != 0) {
            if (menuType == 5) {
                clearPending = -1;
                // Only menu 5 has adjustable values. The cursor is never 0 here, so the zero limit
                // at index 0 is never used as a divisor.
                optionValues[cursorPos] = (optionValues[cursorPos] + 1) % optionLimits[cursorPos];
                // Rows 2 and 3 may not hold the same value; a collision is stepped once more. With
                // row 3 at 1, moving row 2 from 0 to 1 makes it 2.
                if (optionValues[2] == optionValues[3])
                    optionValues[cursorPos] = (optionValues[cursorPos] + 1) % optionLimits[cursorPos];
            }
            actionPhase = 0;
        } else if ((buttonMask & 0x1010) != 0) {
            if (menuType == 5) {
                clearPending = -1;
                // The limit is added before the modulo so stepping down from 0 wraps to limit - 1,
                // e.g. (0 - 1 + 4) % 4 = 3.
                optionValues[cursorPos] =
                        (optionValues[cursorPos] - 1 + optionLimits[cursorPos]) % optionLimits[cursorPos];
                if (optionValues[2] == optionValues[3])
                    optionValues[cursorPos] =
                            (optionValues[cursorPos] - 1 + optionLimits[cursorPos]) % optionLimits[cursorPos];
            }
            actionPhase = 0;
        }
        if ((buttonMask & 0x8000) != 0) {
            // After a paged text screen, the page index is reset and a full redraw is forced.
            if (pageIndex == 0) {
                handleCommand(animOffset);
                return;
            }
            clearPending = -1;
            dirtyFlags = -1;
            handleCommand(animOffset);
            pageIndex = 0;
            return;
        }
        if ((buttonMask & 0x10000) != 0) {
            // Screens 11..14 are paged text. This key turns the page and runs command 38 after the
            // last page.
            if (menuType != 14 && menuType != 11 && menuType != 12 && menuType != 13) {
                handleCommand(animTarget);
                return;
            }
            clearPending = -1;
            dirtyFlags = -1;
            if (pageIndex < doorType - 1) {
                pageIndex++;
                return;
            }
            handleCommand(38);
            return;
        }
        if ((buttonMask & 0x4020) != 0) {
            handleCommand(animTarget);
        }
    }

    private static void resetView() {
        releaseArrays();
        clearSprites2();
        saveProgress();
        if (cheatLevel != 2) {
            // -1 marks a fresh screen; drawCurrentView turns it back into 0.
            frameCount = -1;
            bonusCount2 = 0;
            changeState(3);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
    }

    // Handle menu commands.
    private static void handleCommand(int command) {
        int code;
        // The low 16 bits are the command; the upper bits are display flags.
        switch ((code = command & 0xFFFF)) {
            case 2:
                doubleFire = true;
                difficulty = lastLevel;
                setMode(levelConfigs[difficulty][0], 0);
                changeState(6);
                break;
            case 3:
                if (menuType == 7) {
                    changeScreen(21);
                    return;
                }
                if (!dead) {
                    changeScreen(24);
                    doubleFire = true;
                    return;
                }
                changeScreen(2);
                return;
            case 4:
                changeScreen(24);
                cursorPos = 1;
                return;
            case 5:
                changeScreen(6);
                return;
            case 6:
                changeScreen(22);
                return;
            case 7:
                changeScreen(10);
                return;
            case 8:
                pageIndex = 0;
                fadeLevel = 264;
                doorType = 21;
                changeScreen(14);
                return;
            case 9:
                changeScreen(15);
                cursorPos = 2;
                return;
            case 10:
                resetKeyState();
                popState();
                dirtyFlags = -1;
                inTransition = true;
                return;
            case 11:
                changeScreen(19);
                cursorPos = 2;
                return;
            case 12:
                changeScreen(18);
                cursorPos = 2;
                return;
            case 20:
                if (menuType == 0) {
                    audioAvailable = true;
                    playSound(0);
                    changeState(5);
                    drawSoftKeys(screenGraphics, 44, 44);
                    return;
                }
                if (menuType == 21) {
                    difficulty2 = 1;
                    comboCount = 70;
                    setMode(18, 0);
                    changeState(6);
                    return;
                }
                if (menuType == 19 || menuType == 20) {
                    // Starting a level from these menus discards all saved menu states.
                    pendingLevel = -1;
                    if (autoMode || dialogId == -1)
                        setMode(currentAction, 0);
                    else
                        setMode(dialogId, 0);
                    changeState(6);
                    restartLevel();
                    return;
                }
                if (menuType == 15) {
                    changeState(0);
                    return;
                }
                if (menuType == 18) {
                    if (dialogId == 20) {
                        resetKeyState();
                        autoMode = true;
                        gameWon = true;
                        queueUnlocks();
                        currentAction = dialogId;
                        dialogId = -1;
                        stopSound();
                        dirtyFlags = -1;
                        clearPending = -1;
                        continueRequested = true;
                    } else if (dialogId == 18)
                        ambientIndex = score;
                    drawSoftKeys(screenGraphics, 44, 44);
                    resetView();
                    currentAction = -1;
                    return;
                }
                if (menuType == 23) {
                    resetProgress();
                    saveProgress();
                    popState();
                    return;
                }
                if (menuType == 24) {
                    dead = true;
                    // The screen is saved only when doubleFire is set, so popState can come back
                    // to it later.
                    if (doubleFire)
                        pushState();
                    difficulty = 0;
                    setMode(0, 0);
                    changeState(6);
                    return;
                }
                break;
            case 21:
                if (menuType == 0) {
                    audioAvailable = false;
                    changeState(5);
                    drawSoftKeys(screenGraphics, 44, 44);
                    return;
                }
                if (menuType == 24 && doubleFire) {
                    dead = true;
                    changeScreen(2);
                    return;
                }
                if (menuType == 20) {
                    resetView();
                    return;
                }
                popState();
                return;
            case 22:
                pushState();
                setMode(18, 0);
                changeState(6);
                return;
            case 25:
                changeScreen(17);
                return;
            case 26:
                clearPending = -1;
                bonusEnabled = !bonusEnabled;
                return;
            case 28:
                frameSkip = 3;
                changeState(12);
                return;
            case 29:
                changeScreen(9);
                return;
            case 30:
                changeScreen(23);
                cursorPos = 2;
                return;
            case 32:
                pageIndex = 0;
                // fadeLevel is the first text id and doorType is the page count, so this screen
                // shows ids 191..195.
                fadeLevel = 191;
                doorType = 5;
                changeScreen(11);
                return;
            case 33:
                pageIndex = 0;
                fadeLevel = 196;
                doorType = 4;
                changeScreen(12);
                return;
            case 34:
                pageIndex = 0;
                fadeLevel = 200;
                doorType = 2;
                changeScreen(13);
                return;
            case 35:
                clearPending = -1;
                audioAvailable = !audioAvailable;
                if (!audioAvailable)
                    stopSound();
                else
                    playSound(7);
                return;
            case 38:
                dirtyFlags = -1;
                inTransition = true;
                setPauseTimer(2);
                if (menuType == 2) {
                    changeScreen(1);
                    // The stack is cleared after the push, so the main menu becomes the bottom
                    // level.
                    pendingLevel = -1;
                    return;
                }
                popState();
                return;
            case 39:
                // The selected entry's own id is run as the command.
                handleCommand(currentScript[cursorPos]);
                return;
            case 202:
            case 203:
            case 204:
            case 207:
                int temp1 = 0;
                // optionValues[1] is 0 or 1, giving difficulty 0 or 6.
                difficulty = (byte) (optionValues[1] * 6);
                // The shift binds looser than the addition: 1 << (2 + value), i.e. 4 or 8.
                abilities = (byte) (1 << 2 + optionValues[4]);
                int depth = temp1 + optionValues[2];
                int next = temp1 + optionValues[3];
                if (difficulty < levelCount)
                    if (depth < difficulty3 || next < difficulty3) {
                        // (1 - v / difficulty3) is 1 below difficulty3 and 0 from there up to
                        // twice it, so a bit is set only for values under the limit. With
                        // difficulty3 = 4, depth 1 and next 3: mask 2 | 8 = 10.
                        activeMask = ((1 - depth / difficulty3) * (1 << depth))
                                | ((1 - next / difficulty3) * (1 << next));
                        // Equivalent to setting dirtyFlags to -1.
                        dirtyFlags |= 0xFFFFFFFF;
                        setMode(20, 0);
                        changeState(6);
                        return;
                    }
                break;
            case 208:
                for (int index = 0; index < 5; index++)
                    optionValues[index] = 0;
                // Rows 2 and 3 start different, as handleInput requires.
                optionValues[3] = 1;
                changeScreen(5);
                return;
            case 209:
                if (!isLocked(code)) {
                    if (difficulty2 == 1) {
                        pushState();
                        setMode(18, 0);
                        changeState(6);
                        return;
                    }
                    changeScreen(7);
                    return;
                }
                break;
            case 210:
            case 212:
                if (!isLocked(code)) {
                    // 210 opens screen 3 and 212 opens screen 4.
                    changeScreen(3 + (code - 210 >> 1));
                    return;
                }
                break;
            case 214:
            case 216:
            case 218:
            case 220:
            case 222:
            case 224:
            case 226:
            case 228:
            case 230:
            case 232:
            case 234:
            case 236:
                if (!isLocked(code)) {
                    doubleFire = true;
                    // Even ids 214..236 pick levels 0..11.
                    difficulty = (byte) (code - 214 >> 1);
                    setMode(levelConfigs[difficulty][0], 0);
                    changeState(6);
                    return;
                }
                break;
            case 286:
                stopSound();
                changeState(15);
                return;
        }
    }

    private static void drawSeparatorLine(Graphics graphics, int y, int color1, int color2) {
        graphics.setColor(color1);
        graphics.drawLine(0, y, 128, y);
        graphics.setColor(color2);
        graphics.drawLine(0, y + 1, 128, y + 1);
    }

    private static void drawBackground(Graphics graphics) {
        Renderer.setGraphics(graphics);
        graphics.setColor(2380573);
        graphics.fillRect(0, 0, 128, 132);
        drawSeparatorLine(graphics, 0, 0xFFFF6020, 0xFFEEC566);
        drawSeparatorLine(graphics, 130, 0xFFEEC566, 0xFFFF6020);
        Renderer.setGraphics(screenGraphics);
    }

    private static void drawCurrentView() {
        if (frameCount == -1)
            frameCount = 0;
        // The buffer is rebuilt first, and that forces a full redraw in the same frame.
        if (clearPending != 0) {
            drawBackground(bufferGraphics);
            drawMenu(bufferGraphics, 1);
            clearPending = 0;
            dirtyFlags = -1;
        }
        if (dirtyFlags != 0) {
            drawFrame(screenGraphics);
            dirtyFlags = 0;
            // Restores the buffered 132-pixel band under the title before the selection is drawn
            // over it.
            screenGraphics.setClip(0, 14, 128, 132);
            screenGraphics.drawImage(backgroundImage, 0, 14, 0);
            if (menuType == 14 || menuType == 11 || menuType == 12 || menuType == 13) {
                // The page cycles within the doorType pages starting at text id fadeLevel.
                String text = new String(getText(fadeLevel + pageIndex % doorType));
                if (fadeLevel + pageIndex % doorType == 283)
                    text = (new StringBuffer()).append(text).append("\nJohn Doe\nJane Roe\nRichard Miles").toString();
                else if (fadeLevel + pageIndex % doorType == 284)
                    text = (new StringBuffer()).append(text).append("\nMary Major\nJohn Stiles\nJane Smith").toString();
                // The first "~" is replaced with the MIDlet-Version property from the application
                // descriptor.
                if (text.indexOf("~") != -1)
                    text = (new StringBuffer())
                            .append(text.substring(0, text.indexOf("~")))
                            .append(((MIDlet) GloftHUNT.midlet).getAppProperty("MIDlet-Version"))
                            .append(text.substring(text.indexOf("~") + 1, text.length())).toString();
                textRenderer.drawWrappedText(text.getBytes(), 122, 160);
                textRenderer.drawTextBlock(text.getBytes(), Renderer.textColor, 64, 80, 0, -1, 3);
                // Paged screens have no selected entry to draw.
                return;
            }
            drawItemDetails(1);
        }
    }

    /**
     * Only depth 0 changes anything. levelCount 12 matches the twelve level entries 214..236.
     */
    private static void setDifficulty(int depth) {
        if (!audioEnabled && depth != 0)
            return;
        if (depth == 0) {
            levelCount = 12;
            bonusUnlocked = 1;
            difficulty3 = 4;
        }
    }

    /**
     * Draws the soft-key labels along the bottom row. Id 44 means no label, and ids 39, 38, 40 and
     * 12 are drawn as frames 0..3 of icon set 24.
     */
    public static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        int rightCode = rightKey;
        int leftCode = leftKey;
        {
            int firstKey = leftCode;
            Renderer.setGraphics(graphics);
            int iconIndex = -1;
            int unusedCount = 0;
            int savedFont = textRenderer.fontIndex;
            textRenderer.setStyle(0);
            // rightKey is drawn at the left edge and leftKey at the right edge.
            if (rightCode != 44) {
                if (rightCode == 39)
                    iconIndex = 0;
                else if (rightCode == 38)
                    iconIndex = 1;
                else if (rightCode == 40)
                    iconIndex = 2;
                else if (rightCode == 12)
                    iconIndex = 3;
                if (iconIndex != -1)
                    Renderer.icons[24].draw(iconIndex, 6, 159, 0);
                else
                    textRenderer.drawText(getText(rightCode), 2, 159, 36);
            }
            if (firstKey != 44) {
                int icon = -1;
                if (firstKey == 39)
                    icon = 0;
                else if (firstKey == 38)
                    icon = 1;
                else if (firstKey == 40)
                    icon = 2;
                else if (firstKey == 12)
                    icon = 3;
                if (icon != -1)
                    Renderer.icons[24].draw(icon, 122, 159, 0);
                else
                    textRenderer.drawText(getText(firstKey), 126, 159, 40);
            }
            // Restores the caller's font and the screen graphics that the other drawing methods
            // expect.
            textRenderer.setStyle(savedFont);
            Renderer.setGraphics(screenGraphics);

        }
    }
}
