import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int regularSpawnCount;
    public static int variantSpawnCount;
    public static int spawnLock;
    public static int auxCounter;
    public static Object[] spareNode;
    public static int auxValue;
    public static boolean linkedTargetHidden;
    public static Random random = new Random();
    public static boolean spareFlag;
    public static boolean spareSwitch;
    public static int stateTicks;
    public static int tickCount;
    public static byte[][] layerTiles;
    public static int auxIndex = -1;
    public static int stage;
    public static int phase;
    public static int step;
    public static int level;
    public static int round;
    public static int wave;
    public static int goal;
    public static int quota;
    public static int scrollX;
    public static int scrollY;
    public static int bonusValue;
    public static int penalty;
    public static int markerX;
    public static int markerY;
    public static int flashTimer;
    public static int bombDelay;
    // Maximum loaded ammo per weapon
    public static final int[] columnCounts = {4, 2, 1, 1};
    public static String message; // Text of the message box, null when none is shown
    public static int messageY;
    public static int messageHeight;
    public static int messageState;
    public static int messageTicks;
    public static int messageLine;
    public static Renderer textRenderer;
    public static int weaponMask;
    public static int[] ammoCounts = new int[5];
    public static int cooldown;
    public static int moveFlags;
    public static boolean reloading;
    public static int reloadTimer;
    public static boolean switching;
    public static boolean enemyNearby;
    public static boolean frameFlag;
    public static boolean mirrored;
    public static int weapon;
    public static int[] loadedAmmo = new int[4];
    public static int[] reserveAmmo = new int[4];
    public static int score;
    public static boolean[] groupActive = new boolean[3];
    public static boolean specialPresent;
    public static boolean chargeMode;
    public static int chargeTimer = 54;
    public static int totalTicks;
    public static int lastFireTick = -1;
    public static int overlayMode;
    public static int screenMode;
    public static int dialogId;
    public static int currentAction = -1;
    public static int displayTarget;
    public static int displayValue;
    public static Object[] focusEntity;
    public static Object[] controlledEntity;
    public static Object[] selectedEntity;
    public static Object[] overlayEntity;
    // Tiles to redraw, stored as first layer + 1 (0 = clean)
    public static byte[][] dirtyTiles = new byte[12][13];
    public static boolean tilesDirty;
    public static int bufferColumn;
    public static int cameraX;
    public static int bufferScrollX;
    public static int bufferStart;
    public static boolean fullRedraw = false;
    // Reload delay per weapon
    public static final int[] boostDurations = {6, 8, 15, 17};
    // Tile layer per stage group and layer set, -1 = no layer
    public static byte[][] directionTable = {{0, 1, 2, 0, 1, -1, 3, 1, -1},
            {0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 0, -1, -1, 1, -1, -1}};
    public static byte stageIndex;
    public static byte abilities;
    public static byte bombCount;
    public static boolean pauseAllowed;
    public static boolean stageCleared;
    public static int layerSet = -1;
    public static int mapWidth;
    public static int mapRows;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;
    public static boolean limitedMode;
    public static int resultText;
    public static Graphics bufferGraphics;
    public static Graphics backgroundGraphics;
    public static Image backgroundImage;
    public static int dirtyFlags;
    public static int stageNumber;
    public static int bonusOffset;
    public static int queuedParam;
    public static int queuedId;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysReleased;
    public static Object[] entityList;
    public static Object[] lastSpawned;
    public static Object[][] entities = new Object[20][];
    public static int entitySlotCount;
    public static ByteArrayInputStream[] soundStreams;
    public static short[][] shortTables;

    private static void drawHud2(Graphics graphics) {
        if (dialogId != 5 && currentAction != 5) {
            graphics.setColor(2380573);
            if (dialogId == 18) {
                graphics.fillRect(106, 3, 20, 10);
            } else {
                graphics.fillRect(86, 3, 40, 10);
            }
            textRenderer.setStyle(flashTimer % 2 == 0 ? 4 : 7);
            int savePaletteId = textRenderer.style;
            // A negative score is drawn in style 0, and the saved style is put back afterwards.
            if (score < 0) {
                textRenderer.setStyle(0);
            }
            String scoreText = new StringBuffer().append(fetchText(45))
                    .append(formatNumber(dialogId == 18 ? score - bonusOffset : score))
                    .append(fetchText(46)).toString();
            textRenderer.drawText(scoreText, 126, 5, 24);
            textRenderer.setStyle(savePaletteId);
        }
    }

    // Formats a number with "," as thousands separator
    private static String formatNumber(int value) {
        // Every negative value also takes this branch, so no separators are added to it.
        if (value < 1000) {
            return new StringBuffer().append("").append(value).toString();
        }
        if (value < 1000000) {
            // Digits after a comma are padded to three: 12005 gives "12,005".
            return new StringBuffer().append("").append(value / 1000).append(",").append(value % 1000 / 100)
                    .append(value % 100 / 10).append(value % 10).toString();
        }
        return new StringBuffer().append("").append(value / 1000000).append(",").append(value % 1000000 / 100000)
                .append(value % 100000 / 10000).append(value % 10000 / 1000).append(",").append(value % 1000 / 100)
                .append(value % 100 / 10).append(value % 10).toString();
    }

    /**
     * A textId of -1 keeps the current message text and only restarts its display. Id 146 adds
     * stageNumber + 4 between texts 145 and 146.
     */
    private static void showMessage(int textId, int y, int height) {
        if (textId != -1) {
            if (textId == 146) {
                message = new StringBuffer().append(fetchText(145)).append(stageNumber + 4).append(fetchText(146)).toString();
            } else {
                message = fetchText(textId);
            }
            messageHeight = height;
            messageY = y;
            textRenderer.layoutText(message.getBytes(), 125, messageHeight);
        }
        messageState = 2;
    }

    private static void updateMessage() {
        if (message == null) {
            messageState = 0;
            return;
        }
        dirtyFlags |= 0x80;
        if (messageState == 2) {
            messageLine = 0;
            messageState = 3;
            messageTicks = 0;
        } else if (messageState == 1) {
            if ((keysPressed & 0x900) != 0) {
                messageLine += 4;
                messageTicks = 0;
                messageState = 3;
            }
            messageTicks++;
        } else if (messageState == 3) {
            if (messageLine < Renderer.lineBreaks[0]) {
                messageState = 1;
            } else {
                message = null;
                messageState = 4;
            }
        } else if (messageState == 4) {
            messageState = 0;
            dirtyFlags = -1;
            if (screenMode == 9) {
                bufferGraphics.setColor(0);
                bufferGraphics.setClip(0, 0, 128, 160);
                bufferGraphics.fillRect(0, 0, 128, 160);
            }
            markDirty();
        }
        if (messageState == 0) {
            messageTicks = 0;
        }
    }

    private static void drawMessage() {
        if (messageState != 0 && messageState != 4 && message != null) {
            bufferGraphics.setColor(-13082592);
            bufferGraphics.fillRect(0, messageY, 128, messageHeight);
            bufferGraphics.setColor(-8863664);
            bufferGraphics.drawLine(0, messageY - 1, 128, messageY - 1);
            bufferGraphics.drawLine(0, messageY + messageHeight, 128, messageY + messageHeight);
            int bob = 0;
            if (tickCount % 4 < 2) {
                bob = -2;
            }
            drawArrow(bufferGraphics, 64, messageY + messageHeight - 2 + bob, 5, true);
            if (messageState == 3 || messageState == 1) {
                textRenderer.layoutText(message.getBytes(), 118, 160);
                // Lines left on the last page push the text down
                int offset = Renderer.lineBreaks[0] - messageLine < 4 ? (4 - (Renderer.lineBreaks[0] - messageLine)) * 5 : 0;
                textRenderer.setStyle(4);
                textRenderer.drawLines(message.getBytes(), Renderer.lineBreaks, 64, messageY + 3 + offset, messageLine, 4, 17);
            }
            return;
        }
    }

    /**
     * Row k is 2k + 1 px wide. With up set, the rows go upward from y, so the 1 px tip is at y and
     * the widest row at y - size + 1.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, boolean up) {
        graphics.setColor(-11539377);
        for (int row = 0; row < size; row++) {
            graphics.fillRect(x - row, y + (up ? -row : row), 2 * row + 1, 1);
        }
    }

    private static void handleInput() {
        if (message != null) {
            return;
        }
        if ((keysHeld & 0x1092) != 0) {
            moveFlags |= 1;
        }
        if ((keysHeld & 0x2248) != 0) {
            moveFlags |= 2;
        }
        if ((keysHeld & 0x40e) != 0) {
            // Mirrored controls swap the left and right flags 4 and 8.
            if (mirrored) {
                moveFlags |= 8;
            } else {
                moveFlags |= 4;
            }
        }
        if ((keysHeld & 0xb80) != 0) {
            if (mirrored) {
                moveFlags |= 4;
            } else {
                moveFlags |= 8;
            }
        }
        if ((keysHeld & 0x80000) != 0) {
            dirtyFlags |= 1;
            if ((abilities & 8) != 0) {
                if (bombCount > 0) {
                    if (spawnLock == 0) {
                        // A bomb spawns a type 2 entity with variant 0 or 1 at even odds. Because
                        // << binds looser than +, the whole x sum is scaled by 16.
                        spawnEntity(2, -1, -1, randomInt(100) < 50 ? 1 : 0);
                        initEntity(lastSpawned);
                        bombDelay = 10;
                        ((short[]) lastSpawned[10])[0] = (short) (scrollX + (4 * randomInt(2) - 1) * 64 << 4);
                        bombCount--;
                        dirtyFlags |= 1;
                    }
                } else {
                    showMessage(160, 57, 46);
                }
            }
            if ((abilities & 4) != 0 && dialogId != 11 && selectedEntity != null) {
                activateEntity(selectedEntity);
            }
            markDirty();
        }
        if ((keysHeld & 1) != 0 && chargeMode && dialogId != 5) {
            chargeTimer = 0;
        }
        updateWeapons();
    }

    // Draws the tile layers of one map cell, starting at the given layer
    private static void drawTileLayers(int column, int row, int x, int y, int layer) {
        for (; layer < 3; layer++) {
            byte tileLayer;
            int index;
            int tile;
            // The layer number comes from directionTable row stageIndex / 6 at layerSet * 3 +
            // layer. Row 0 has 9 entries, so layerSet there must stay within 0..2. Tile 255 is an
            // empty cell.
            if ((tileLayer = directionTable[stageIndex / 6][layerSet * 3 + layer]) != -1
                    && (index = row * layerWidths[tileLayer] + column) >= 0 && index < layerSizes[tileLayer]
                    && (tile = layerTiles[tileLayer][index] & 0xff) != 255) {
                // Stage group 1 draws every layer with tile set 16; other groups use tile set 6 +
                // layer.
                if (stageIndex / 6 == 1) {
                    Renderer.tileSets[16].drawTile(tile, x, y, 0);
                } else {
                    Renderer.tileSets[6 + layer].drawTile(tile, x, y, 0);
                }
            }
        }
    }

    // Draws map columns into the wrapping 13-column background buffer
    private static void drawMapColumns(int first, int count) {
        int end = first + count;
        // Only columns inside the current 13-column window are drawn; the rest of the range is
        // dropped.
        if (first < bufferColumn) {
            first = bufferColumn;
        }
        if (end > bufferColumn + 13) {
            end = bufferColumn + 13;
        }
        if (first >= end) {
            return;
        }
        // Slot position inside the buffer: bufferStart 10, bufferColumn 50 and first 52 give (52 -
        // 40) % 13 * 11 = 132 px.
        int x = (first + (bufferStart - bufferColumn)) % 13 * 11;
        if (count == 1) {
            int y = 0;
            for (int row = 0; row < mapRows; row++) {
                // Map columns are taken modulo mapWidth, so the map repeats horizontally.
                drawTileLayers(first % mapWidth, row, x, y, 0);
                y += 11;
            }
        } else {
            int columnX = x;
            for (; first < end; first++) {
                // Columns after slot 12 continue at x 0, because the buffer wraps at 13 * 11 = 143
                // px.
                if (columnX >= 143) {
                    columnX -= 143;
                }
                int y = 0;
                for (int row = 0; row < mapRows; row++) {
                    drawTileLayers(first % mapWidth, row, columnX, y, 0);
                    y += 11;
                }
                columnX += 11;
            }
        }
    }

    /**
     * Rect is left, top, right, bottom in screen pixels; cells it covers are queued so the tile
     * layers above the given layer get redrawn over it.
     */
    private static void markDirtyTiles(int layer, short[] rect) {
        // Stored as layer + 1 so that 0 can mean clean; a later mark on the same cell overwrites
        // the earlier value.
        layer++;
        short left = rect[0];
        short top = rect[1];
        int width = rect[2] - left;
        int height = rect[3] - top;
        // Adding scrollX % 11 lines the rect up with the tile grid as it sits on screen.
        int x = left + scrollX % 11;
        int y = top + scrollY;
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        // Adding the offset inside the first tile plus 10 rounds the cell count up: x = 5 and
        // width 12 give 27 / 11 = 2 columns.
        int spanX = width + (x % 11 + 11 - 1);
        int spanY = height + (y % 11 + 11 - 1);
        // A rect with no area, or one that starts past the 13 by 12 grid, marks nothing.
        if (spanX > 0 && spanY > 0) {
            if (x > 143) {
                return;
            }
            if (y > 132) {
                return;
            }
            int firstColumn = x / 11;
            int firstRow = y / 11;
            int columns = spanX / 11;
            int rows = spanY / 11;
            // Counts are clipped so the marks stay inside the 13 by 12 dirtyTiles array.
            if (firstColumn + columns > 13) {
                columns = 13 - firstColumn;
            }
            if (firstRow + rows > 12) {
                rows = 12 - firstRow;
            }
            tilesDirty = true;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    dirtyTiles[firstRow + row][firstColumn + column] = (byte) layer;
                }
            }
            return;
        }
    }

    /**
     * Runs after the entities are drawn, so the redrawn layers cover them.
     */
    private static void redrawDirtyTiles() {
        if (!tilesDirty) {
            return;
        }
        int y = 0;
        int firstColumn = scrollX / 11;
        for (int row = 0; row < 12; row++) {
            int x = -(scrollX % 11);
            for (int column = 0; column < 13; column++) {
                byte layer;
                if ((layer = dirtyTiles[row][column]) > 0) {
                    // The stored value becomes the first layer to draw: a mark made for layer L
                    // redraws layers L + 1 to 2, and a mark for layer 2 stores 3, so only the cell
                    // is cleared. The extra 16 px skips the top bar.
                    drawTileLayers((firstColumn + column) % mapWidth, row + 0, x + 0, y - scrollY + 16, layer);
                    dirtyTiles[row][column] = 0;
                }
                x += 11;
            }
            y += 11;
        }
        tilesDirty = false;
    }

    private static void blitBackground(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int x, int y) {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(backgroundImage, x, y, 0);
    }

    /**
     * Moves the 13-column, 143 px wrapping background buffer to follow scrollX, drawing only the
     * columns that scrolled in, then copies the visible 128 px window onto the play area.
     */
    private static void scrollBackground() {
        Graphics graphics = bufferGraphics;
        Renderer.setTarget(backgroundGraphics);
        cameraX = scrollX;
        boolean redrawAll;
        if (!(redrawAll = fullRedraw)) {
            int delta;
            if ((delta = cameraX - bufferScrollX) < 0) {
                int columns;
                // Rounds up when moving left: a delta of -12 needs (12 + 10) / 11 = 2 new columns
                // on the left.
                if ((columns = (-delta + 10) / 11) >= 13) {
                    redrawAll = true;
                } else {
                    bufferColumn -= columns;
                    bufferScrollX -= columns * 11;
                    if (bufferColumn < 0) {
                        bufferColumn += mapWidth;
                    }
                    bufferStart -= columns;
                    if (bufferStart < 0) {
                        bufferStart += 13;
                    }
                    drawMapColumns(bufferColumn, columns);
                }
            } else if (delta > 15) {
                int columns;
                // A delta of 23 gives (23 - 1) / 11 = 2 columns, which are drawn into the
                // rightmost slots of the window.
                if ((columns = (delta - 1) / 11) >= 13) {
                    redrawAll = true;
                } else {
                    bufferColumn += columns;
                    bufferScrollX += columns * 11;
                    if (bufferColumn >= mapWidth) {
                        bufferColumn -= mapWidth;
                    }
                    bufferStart += columns;
                    if (bufferStart >= 13) {
                        bufferStart -= 13;
                    }
                    drawMapColumns(bufferColumn + 13 - columns, columns);
                }
            }
        }
        // A jump of 13 or more columns replaces every slot, so the window restarts at slot 0 from
        // the camera's column, wrapped into 0..mapWidth-1.
        if (redrawAll) {
            bufferColumn = cameraX / 11 % mapWidth;
            if (bufferColumn < 0) {
                bufferColumn += mapWidth;
            }
            bufferScrollX = bufferColumn * 11;
            bufferStart = 0;
            drawMapColumns(bufferColumn, 13);
        }
        int bufferX = bufferStart * 11;
        int offset;
        // Offset is the camera's x inside the buffer image; for example bufferStart 3,
        // bufferScrollX 550 and cameraX 560 give 33 + 10 = 43.
        if ((offset = bufferStart * 11 - bufferScrollX + cameraX) > 143) {
            offset -= 143;
        }
        // The buffer wraps at 143 px, so it may have to be drawn in two pieces
        int singlePiece;
        // One copy is enough only when the 128 px window does not cross the 143 px wrap point;
        // otherwise the part past the wrap comes from the start of the image.
        if ((singlePiece = offset >= bufferX && offset > 15 ? 0 : 1) != 0) {
            blitBackground(graphics, 0, 16, 128, 124, 0 - offset, 16 - scrollY);
        } else {
            int firstWidth = 143 - offset;
            blitBackground(graphics, 0, 16, firstWidth, 124, 0 - offset, 16 - scrollY);
            blitBackground(graphics, 0 + firstWidth, 16, 128 - firstWidth, 124, 0 + firstWidth, 16 - scrollY);
        }
        // Renderer must draw into the frame buffer again, because entities and the HUD are drawn
        // after this.
        Renderer.setTarget(bufferGraphics);
        fullRedraw = false;
    }

    private static void drawGame() {
        scrollBackground();
        bufferGraphics.setClip(0, 16, 128, 124);
        // Entities are chained through slot 4; the selected entity is drawn again on top only when
        // its slots 4 and 5 are null.
        for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
            drawEntity(node, bufferGraphics);
        }
        redrawDirtyTiles();
        if (selectedEntity != null && selectedEntity[4] == null && selectedEntity[5] == null) {
            drawEntity(selectedEntity, bufferGraphics);
        }
        drawHud(bufferGraphics);
        if (layerSet != 2 && dialogId != 5 && dialogId != 18) {
            drawOverlay();
        }
        if (overlayMode == 10) {
            bufferGraphics.setColor(-16777216);
            bufferGraphics.fillRect(0, 140, 128, 20);
        } else {
            bufferGraphics.setClip(0, 0, 128, 160);
            drawStatusBar(bufferGraphics);
        }
        drawMessage();
        drawSoftKeys(bufferGraphics, 12, 44);
    }

    /**
     * All preUpdateEntity calls finish before any updateEntity call. Then the group flags are
     * rebuilt from scratch, and short slot 4 of each entity must be 0..2 to index groupActive.
     */
    private static void updateEntities() {
        prepareUpdate();
        for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
            preUpdateEntity(node);
        }
        for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
            updateEntity(node);
        }
        updateEntity(overlayEntity);
        finishUpdate();
        focusEntity = findFocusEntity(false);
        Object[] node = entityList;
        for (int group = 0; group < 3; group++) {
            groupActive[group] = false;
        }
        specialPresent = false;
        enemyNearby = false;
        for (; node != null; node = (Object[]) node[4]) {
            boolean visible = ((boolean[]) node[1])[1];
            if (((byte[]) node[2])[0] == 2 && visible && ((boolean[]) node[1])[0]) {
                if (isEngaged(node) && ((short[]) node[10])[20] != 0 || ((byte[]) node[2])[7] == 8) {
                    groupActive[((short[]) node[10])[4]] = true;
                }
                // The selected entity links to an entity of its own group, unless it is already
                // linked to one with that group.
                if (selectedEntity != null && ((byte[]) selectedEntity[2])[7] != 3
                        && ((short[]) node[10])[4] == ((short[]) selectedEntity[10])[4]
                        && (selectedEntity[6] == null
                        || ((short[]) ((Object[]) selectedEntity[6])[10])[4] != ((short[]) selectedEntity[10])[4])) {
                    selectedEntity[6] = node;
                    linkedTargetHidden = !isVisible(node);
                }
            }
            if (((byte[]) node[2])[0] == 6 && visible) {
                specialPresent = true;
            }
            if (!enemyNearby && isHostile(node) && isVisible(node) && isNear(node, 10, 10)) {
                enemyNearby = true;
            }
        }
    }

    /**
     * buildEntityData gets the variant as passed, which may be -1. Only the type 2 branch below
     * replaces a negative variant with a random one.
     */
    private static Object[] spawnEntity(int type, int posX, int posY, int variant) {
        short[] data;
        createEntity(data = buildEntityData(type, posX, posY, variant));
        if (type == 2) {
            if (variant < 0) {
                variant = randomInt(4);
            }
            if (dialogId == 3) {
                ((short[]) lastSpawned[10])[24] = 0;
            } else {
                ((short[]) lastSpawned[10])[24] = (short) (variant >= 2 ? 1 : 0);
            }
            if (variant == 0) {
                ((short[]) lastSpawned[10])[12] = (short) randomRange(85, 124);
            } else if (variant == 1) {
                ((short[]) lastSpawned[10])[12] = (short) randomRange(125, 184);
            } else if (variant == 2) {
                ((short[]) lastSpawned[10])[12] = (short) randomRange(185, 249);
            } else if (variant == 3) {
                ((short[]) lastSpawned[10])[12] = 250;
            }
            // Stage group 1 sets slot 24 to 1 after the dialog-3 and variant rules, so it wins
            // over both.
            if (stageIndex / 6 == 1) {
                ((short[]) lastSpawned[10])[24] = 1;
            }
            if (((short[]) lastSpawned[10])[24] == 1) {
                variantSpawnCount++;
            } else {
                regularSpawnCount++;
            }
            onSpawned(-2);
        } else if (type == 6) {
            onSpawned(-2);
        }
        return lastSpawned;
    }

    /**
     * A request with the same id as the queued one is ignored, even with a different param; the
     * first param is kept.
     */
    private static void setQueued(int id, int param) {
        if (queuedId == id) {
            return;
        }
        queuedId = id;
        queuedParam = param;
    }

    /**
     * Per-frame update. Move flags and entity slots are cleared first so that handleInput and the
     * entity passes rebuild them.
     */
    private static void tick() {
        stateTicks++;
        totalTicks++;
        updateMessage();
        moveFlags &= ~0xf;
        frameFlag = false;
        for (int slot = 0; slot < entitySlotCount; slot++) {
            entities[slot] = null;
        }
        if (dialogId != -1) {
            handleInput();
            updateEntities();
            if (pauseAllowed && (keysPressed & 0x10000) != 0 && dialogId != 11) {
                changeState(9);
                // Pausing ends the tick here, so stageCleared, displayValue and postUpdate are
                // skipped for this tick.
                return;
            }
            stageCleared = checkStageCleared();
        }
        if (displayTarget < displayValue) {
            // Counts down by 2, so with an odd gap it ends one below the target: 13 toward 10 goes
            // 11, then 9.
            displayValue -= 2;
        }
        if ((keysHeld & 0x8000) != 0) {
            pauseGame();
            changeState(10);
            loadScreen(16, 1);
            markDirty();
        }
        postUpdate();
    }

    private static void startReload() {
        reloading = true;
        reloadTimer = boostDurations[weapon];
        if (chargeMode) {
            chargeMode = false;
        }
    }

    /**
     * Runs once per tick from handleInput. It handles weapon cycling, hold-to-reload, firing on
     * key release and the step-by-step refill.
     */
    private static void updateWeapons() {
        if ((keysReleased & 0x40000) != 0 && dialogId != 11 && dialogId != 18) {
            int previous = weapon;
            int tries = 0;
            int skip;
            // Cycle to the next usable weapon
            do {
                weapon = (weapon + 1) % 4;
                tries++;
                if (limitedMode && dialogId != 0) {
                    // In limited mode only the stage's weapon list decides, with no try limit, so
                    // the list for the stage needs at least one nonzero entry or this loop never
                    // ends.
                    skip = stageWeapons[stageIndex][2 + weapon] == 0 ? 1 : 0;
                } else {
                    // After four tries the index is back at the starting weapon, so having no
                    // other weapon in weaponMask means no switch.
                    skip = (weaponMask & 1 << weapon) == 0 && tries < 4 ? 1 : 0;
                }
            } while (skip != 0);
            if (previous != weapon) {
                switching = true;
                reloading = loadedAmmo[weapon] == 0;
                stateTicks = 0;
                boolean wasCharging = chargeMode;
                // Weapon 3 charges only when it still has a round loaded; chargeTimer restarts
                // only when this mode actually changes.
                chargeMode = weapon == 3 && !reloading;
                if (wasCharging != chargeMode) {
                    chargeTimer = 54;
                }
                if (reloading) {
                    startReload();
                }
                markDirty();
            }
            dirtyFlags |= 1;
        }
        // A weapon switch blocks firing for 18 ticks.
        if (switching && stateTicks >= 18) {
            switching = false;
        }
        if (chargeTimer < 54) {
            chargeTimer++;
        }
        // Holding the key for 7 ticks without firing starts a reload; reloadTimer is shared with
        // the refill countdown below.
        if ((keysHeld & 0x4020) != 0 && !reloading) {
            if ((keysPressed & 0x4020) != 0) {
                reloadTimer = 7;
            }
            reloadTimer--;
            if (reloadTimer <= 0) {
                startReload();
                markDirty();
            }
        }
        if ((keysReleased & 0x4020) != 0) {
            int action = targetAction();
            if (!switching && (!reloading || action == 0)) {
                switch (action) {
                    case -1:
                        if (targetType() == 8 && ((byte[]) focusEntity[2])[0] == 8) {
                            ((int[]) controlledEntity[0])[0] |= 0x400;
                            if ((((int[]) controlledEntity[0])[0] & 0x40) != 0) {
                                resultText = 118;
                                for (Object[] node = entityList; node != null; node = (Object[]) node[4]) {
                                    if (((byte[]) node[2])[0] == 8) {
                                        ((int[]) node[0])[0] |= 0x400;
                                        ((short[]) node[10])[13] = -1;
                                    }
                                }
                            } else {
                                resultText = 117;
                            }
                            changeState(8);
                        }
                        break;
                    case 0:
                        if (selectedEntity != null) {
                            activateEntity(selectedEntity);
                            dirtyFlags |= 1;
                        }
                        break;
                    default:
                        if (loadedAmmo[weapon] > 0) {
                            int extraDelay = 0;
                            if (weapon == 0) {
                                extraDelay = 4;
                            }
                            // Weapon 0 needs 4 extra ticks between shots.
                            if (lastFireTick + extraDelay < tickCount) {
                                fireWeapon();
                            }
                            if (loadedAmmo[weapon] == 0) {
                                if (weapon == 2) {
                                    dirtyFlags |= 8;
                                }
                                if (reserveAmmo[weapon] > 0) {
                                    startReload();
                                }
                            }
                        }
                        break;
                }
            }
        }
        if (reloading) {
            // Adds one round every boostDurations[weapon] ticks, for example every 15 ticks for
            // weapon 2, until it is full or the reserve is empty.
            if (loadedAmmo[weapon] < columnCounts[weapon] && reserveAmmo[weapon] > 0) {
                reloadTimer--;
                if (reloadTimer <= 0) {
                    reserveAmmo[weapon]--;
                    loadedAmmo[weapon]++;
                    reloadTimer = boostDurations[weapon];
                }
            } else {
                reloading = false;
                // When reloading ends, weapon 3 goes back into charge mode.
                chargeMode = weapon == 3;
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
    }

    // True if the top tile layer has a tile at the given screen offset
    private static boolean isSolidAt(int dx, int dy) {
        int column = (scrollX + dx) / 11;
        int row = (scrollY + dy) / 11;
        byte layer;
        if ((layer = directionTable[stageIndex / 6][layerSet * 3 + 2]) == -1) {
            return false;
        }
        int index;
        if ((index = row * layerWidths[layer] + column) >= 0 && index < layerWidths[layer] * layerHeights[layer]) {
            // The byte -1 is the same as the 255 that drawTileLayers treats as empty; only the top
            // layer (layerSet * 3 + 2) is checked.
            if (layerTiles[layer][index] != -1) {
                return true;
            }
            return false;
        }
        return false;
    }
}
