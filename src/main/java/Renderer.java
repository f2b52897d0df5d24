import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Renderer: the game's sprite, image, bitmap-font and tile class. One instance is either a
 * sprite (modules, frames, animations, palettes; entities, HUD, tile sets, logos) or the font
 * (textRenderer), whose fields are set by GameCanvas.loadResources. Missing art is drawn as
 * plain one-colour blocks.
 *
 * Sprite data read by load(d, off, slot), starting at d[off] (u8 = unsigned byte, s8 = signed):
 *   u8 M                       module count
 *   M x { u8 width, u8 height, u8 flags }
 *                              flags: 0 = plain module, else a hit zone numbered 255 - flags;
 *                              while an entity is drawn each hit-zone module is reported to
 *                              GameCanvas.drawColored
 *   u8 F                       frame count (frame = tile id for tile sets)
 *   F x { u8 n, n x { u8 module id, s8 dx, s8 dy } }
 *                              dx, dy: module top-left relative to the point the frame is
 *                              drawn at (a frame drawn at a centre point uses negative offsets;
 *                              a tile drawn at a cell's top-left uses 0, 0)
 *   u8 A                       animation count
 *   A x { u8 n, n x { u8 frame id, u8 time } }
 *                              time: ticks the frame is shown, 1 or more
 *   u8 P                       palette count
 *   P x M x { u8 a, u8 r, u8 g, u8 b }
 *                              one ARGB colour per module per palette; alpha 0 makes the module
 *                              invisible (e.g. a pure hit zone)
 * Bytes after the palettes are ignored; the slot argument is not used.
 * Frame flags: bit 0 mirrors x (a module at dx of width w goes to -dx-w); other bits ignored.
 * update(p, ...) builds one image per visible module for palette p (drawing builds a palette not
 * built yet); with altColors set, the palette after the current one is drawn instead. With
 * recording == 1 drawing only widens minX, minY, maxX, maxY. While GameCanvas.currentSprite is set (recording 0), every
 * hit-zone module drawn is passed to GameCanvas.drawColored at the entity's position plus the
 * module's offset (entity space), at most as many as the entity's [8] table has rows.
 *
 * Font (fields set by GameCanvas.loadResources from /su entry 6):
 *   tiles[style][0]            ARGB4444 colour of text style `style` (other columns unused)
 *   record i = data[offsets[i]..]: the glyph of character code i + shift, i < count
 *     byte 0                   advance in pixels; the glyph is one block (advance - 1) x 8
 *     byte 1                   nibbles H, L: 2 * (H + L) art bytes follow (skipped here)
 *   Codes outside the records advance 6 (space 4). Space and control codes draw no block.
 *   Line height 10 + m_line; blocks start m_offset below the line top (the game uses 0 and
 *   1, MenuScreen -1 and 0).
 *   lineBreaks: [0] line count, then for line i [1 + 2i] its first byte, [2 + 2i] its end.
 *   layoutText keeps every line (h is not a limit): the message box pages through them.
 *   In text, byte 10 breaks the line and '\' + digit switches the style until the end of the
 *   call (the style set by setPalette is restored afterwards).
 */
public class Renderer {
    public static Renderer[] sprites = new Renderer[25];
    public static int minX, minY, maxX, maxY;
    public static int recording;
    public static boolean altColors;
    public static byte[] spriteImage;
    public static short[] lineBreaks = new short[1];
    public static int textEndX, textWidth, textHeight;

    private static Graphics gfx;
    private static short[] scratch = new short[9];

    private static final int SCREEN_W = 128;
    private static final int LINE_H = 10;
    private static final int GLYPH_H = 8;

    // modules
    public byte[] moduleWidth, moduleHeight, moduleFlags;
    // frames
    public byte[] frameModuleCount, frameModuleId;
    public short[] frameModuleStart;
    private byte[] frameModuleX, frameModuleY;
    // animations
    public byte[] animFrameCount, animFrameId, animFrameTime;
    public short[] animFrameStart;
    // palettes
    public int[][] palettes = new int[0][];
    public int palette;
    private Image[][] images = new Image[0][];

    // text
    public int charSpacing;
    public int m_line;
    public int m_offset = 1;
    public int rows;
    public short[][] tiles;
    public int count;
    public int shift;
    public byte[] data;
    public short[] offsets;

    public Renderer() {
        moduleWidth = moduleHeight = moduleFlags = new byte[0];
        frameModuleCount = frameModuleId = frameModuleX = frameModuleY = new byte[0];
        frameModuleStart = new short[0];
        animFrameCount = animFrameId = animFrameTime = new byte[0];
        animFrameStart = new short[0];
    }

    // ---------------------------------------------------------------- sprite data

    public void load(byte[] d, int off, int slot) {
        if (d == null || off >= d.length) {
            return;
        }
        int p = off;
        int nm = d[p++] & 0xFF;
        moduleWidth = new byte[nm];
        moduleHeight = new byte[nm];
        moduleFlags = new byte[nm];
        for (int i = 0; i < nm; i++) {
            moduleWidth[i] = d[p++];
            moduleHeight[i] = d[p++];
            moduleFlags[i] = d[p++];
        }

        int nf = d[p++] & 0xFF;
        int total = 0;
        for (int i = 0, q = p; i < nf; i++) {
            int entries = d[q] & 0xFF;
            total += entries;
            q += 1 + 3 * entries;
        }
        frameModuleCount = new byte[nf];
        frameModuleStart = new short[nf];
        frameModuleId = new byte[total];
        frameModuleX = new byte[total];
        frameModuleY = new byte[total];
        for (int i = 0, k = 0; i < nf; i++) {
            int entries = d[p++] & 0xFF;
            frameModuleCount[i] = (byte) entries;
            frameModuleStart[i] = (short) k;
            for (int j = 0; j < entries; j++, k++) {
                frameModuleId[k] = d[p++];
                frameModuleX[k] = d[p++];
                frameModuleY[k] = d[p++];
            }
        }

        int na = d[p++] & 0xFF;
        total = 0;
        for (int i = 0, q = p; i < na; i++) {
            int entries = d[q] & 0xFF;
            total += entries;
            q += 1 + 2 * entries;
        }
        animFrameCount = new byte[na];
        animFrameStart = new short[na];
        animFrameId = new byte[total];
        animFrameTime = new byte[total];
        for (int i = 0, k = 0; i < na; i++) {
            int entries = d[p++] & 0xFF;
            animFrameCount[i] = (byte) entries;
            animFrameStart[i] = (short) k;
            for (int j = 0; j < entries; j++, k++) {
                animFrameId[k] = d[p++];
                animFrameTime[k] = d[p++];
            }
        }

        int np = d[p++] & 0xFF;
        palettes = new int[np][nm];
        for (int i = 0; i < np; i++) {
            for (int m = 0; m < nm; m++, p += 4) {
                palettes[i][m] = (d[p] & 0xFF) << 24 | (d[p + 1] & 0xFF) << 16
                        | (d[p + 2] & 0xFF) << 8 | (d[p + 3] & 0xFF);
            }
        }
        images = new Image[np][];
        palette = 0;
    }

    /** Builds the module images of palette p (a, b, c are unused). */
    public void update(int p, int a, int b, int c) {
        if (p < 0 || p >= palettes.length) {
            return;
        }
        Image[] im = new Image[moduleWidth.length];
        for (int m = 0; m < im.length; m++) {
            int w = moduleWidth[m] & 0xFF;
            int h = moduleHeight[m] & 0xFF;
            int col = palettes[p][m];
            if (w > 0 && h > 0 && (col >>> 24) != 0) {
                int[] px = new int[w * h];
                for (int i = 0; i < px.length; i++) {
                    px[i] = col;
                }
                im[m] = Image.createRGBImage(px, w, h, true);
            }
        }
        images[p] = im;
    }

    public void release() {
        images = new Image[palettes.length][];
    }

    public void setPalette(int p) {
        palette = p;
    }

    /** Sets the Graphics every Renderer draws into; the clip is left as it is. */
    public static void setGraphics(Graphics g) {
        gfx = g;
    }

    // ---------------------------------------------------------------- drawing

    public int getFrame(int anim, int af) {
        if (anim < 0 || anim >= animFrameCount.length || af < 0
                || af >= (animFrameCount[anim] & 0xFF)) {
            return -1;
        }
        return animFrameId[animFrameStart[anim] + af] & 0xFF;
    }

    public void drawAnimFrame(int anim, int af, int x, int y, int flags) {
        drawFrame(getFrame(anim, af), x, y, flags);
    }

    /** As drawAnimFrame; with recording == 1 it only widens minX, minY, maxX, maxY. */
    public void expand(int anim, int af, int x, int y, int flags) {
        drawAnimFrame(anim, af, x, y, flags);
    }

    public void drawFrame(int f, int x, int y, int flags) {
        if (f < 0 || f >= frameModuleCount.length) {
            return;
        }
        int moduleCount = frameModuleCount[f] & 0xFF;
        int s = frameModuleStart[f];
        Image[] im = null;
        Object[] cs = null;
        if (recording == 0) {
            im = pickImages();
            cs = GameCanvas.currentSprite;
        }
        for (int k = s; k < s + moduleCount; k++) {
            int m = frameModuleId[k] & 0xFF;
            int w = moduleWidth[m] & 0xFF;
            int h = moduleHeight[m] & 0xFF;
            int left = (flags & 1) != 0 ? x - frameModuleX[k] - w : x + frameModuleX[k];
            int top = y + frameModuleY[k];
            if (recording == 1) {
                if (left < minX) minX = left;
                if (top < minY) minY = top;
                if (left + w > maxX) maxX = left + w;
                if (top + h > maxY) maxY = top + h;
                continue;
            }
            if (gfx != null && im != null && im[m] != null) {
                gfx.drawImage(im[m], left, top, Graphics.TOP | Graphics.LEFT);
            }
            if (cs != null && moduleFlags[m] != 0) {
                reportZone(cs, m, left - x, top - y, x, y);
            }
        }
    }

    // Hands a hit-zone module to GameCanvas in entity space: the entity's own position plus the
    // module's offset from the drawing point (drawSprite draws 16 px below the position).
    private void reportZone(Object[] cs, int m, int dx, int dy, int x, int y) {
        byte[][] rowsOut = (byte[][]) cs[8];
        if (rowsOut == null || ((byte[]) cs[2])[1] >= rowsOut.length) {
            return;
        }
        if (cs[3] instanceof short[]) {
            x = ((short[]) cs[3])[0];
            y = ((short[]) cs[3])[1];
        }
        GameCanvas.drawColored(cs, this, x + dx, y + dy, m);
    }

    private Image[] pickImages() {
        int paletteCount = images.length;
        if (paletteCount == 0) {
            return null;
        }
        int p = palette < 0 || palette >= paletteCount ? 0 : palette;
        if (altColors && paletteCount > 1) {
            p = (p + 1) % paletteCount;
        }
        // Images not built yet (or released) are built on first use.
        if (images[p] == null) {
            update(p, 0, 0, 0);
        }
        return images[p];
    }

    /** Rectangle (left, top, right, bottom) of the i-th module of frame f drawn at x, y. */
    public void getModuleBounds(short[] r, int frame, int i, int x, int y, int flags) {
        r[0] = r[2] = (short) x;
        r[1] = r[3] = (short) y;
        if (frame < 0 || frame >= frameModuleCount.length || i < 0
                || i >= (frameModuleCount[frame] & 0xFF)) {
            return;
        }
        int k = frameModuleStart[frame] + i;
        int m = frameModuleId[k] & 0xFF;
        int w = moduleWidth[m] & 0xFF;
        int left = (flags & 1) != 0 ? x - frameModuleX[k] - w : x + frameModuleX[k];
        int top = y + frameModuleY[k];
        r[0] = (short) left;
        r[1] = (short) top;
        r[2] = (short) (left + w);
        r[3] = (short) (top + (moduleHeight[m] & 0xFF));
    }

    /** Rectangle (left, top, right, bottom) of frame f drawn at x, y. */
    public void getFrameBounds(short[] r, int frame, int x, int y, int flags) {
        int sx = minX, sy = minY, ex = maxX, ey = maxY, rec = recording;
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = Integer.MIN_VALUE;
        recording = 1;
        drawFrame(frame, x, y, flags);
        recording = rec;
        if (minX > maxX) {
            r[0] = r[2] = (short) x;
            r[1] = r[3] = (short) y;
        } else {
            r[0] = (short) minX;
            r[1] = (short) minY;
            r[2] = (short) maxX;
            r[3] = (short) maxY;
        }
        minX = sx;
        minY = sy;
        maxX = ex;
        maxY = ey;
    }

    // ---------------------------------------------------------------- text

    public void drawString(String s, int x, int y, int anchor) {
        drawString(s.getBytes(), x, y, anchor);
    }

    public void drawString(byte[] t, int x, int y, int anchor) {
        scratch = layout(t, 0, scratch);
        drawLines(t, scratch, x, y, 0, -1, anchor);
    }

    /** Wraps t to width w into lineBreaks: [0] line count, then start and end of each line. */
    public void layoutText(byte[] t, int w, int h) {
        lineBreaks = layout(t, w, lineBreaks);
    }

    /** Wraps s to the room left on the 128-px screen at x, then draws it. */
    public void drawWrappedString(String s, int x, int y, int anchor) {
        int w;
        if ((anchor & Graphics.HCENTER) != 0) {
            w = 2 * Math.min(x, SCREEN_W - x) - 4;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            w = x - 2;
        } else {
            w = SCREEN_W - x - 2;
        }
        byte[] t = s.getBytes();
        scratch = layout(t, w < 8 ? 8 : w, scratch);
        drawLines(t, scratch, x, y, 0, -1, anchor);
    }

    public void measureText(byte[] t) {
        scratch = layout(t, 0, scratch);
        int wmax = 0;
        for (int i = 0; i < scratch[0]; i++) {
            int w = walk(t, scratch[1 + 2 * i], scratch[2 + 2 * i], 0, 0, 0);
            if (w > wmax) wmax = w;
        }
        textWidth = wmax;
        textHeight = scratch[0] * (LINE_H + m_line);
    }

    /** Draws n lines (-1: all) of t from line first, as laid out in br; anchor is for the block. */
    public void drawLines(byte[] t, short[] br, int x, int y, int first, int n, int anchor) {
        textEndX = x;
        if (first < 0) first = 0;
        int last = n < 0 ? br[0] : Math.min(br[0], first + n);
        if (last <= first) {
            return;
        }
        int lh = LINE_H + m_line;
        int h = (last - first) * lh;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        int saved = palette;
        int savedColor = gfx != null ? gfx.getColor() : 0;
        walk(t, 0, br[1 + 2 * first], 0, 0, 2);
        if (gfx != null) gfx.setColor(styleColor(palette));
        for (int i = first; i < last; i++, y += lh) {
            int s = br[1 + 2 * i];
            int e = br[2 + 2 * i];
            int w = walk(t, s, e, 0, 0, 0);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= w;
            }
            walk(t, s, e, lx, y, 1);
            textEndX = lx + w;
        }
        palette = saved;
        if (gfx != null) gfx.setColor(savedColor);
    }

    // Walks t[s..e): mode 0 measures, 1 draws glyph blocks at (x, top), 2 only applies style
    // escapes. Returns the width.
    private int walk(byte[] t, int s, int e, int x, int top, int mode) {
        int w = 0;
        for (int i = s; i < e; i++) {
            int c = t[i] & 0xFF;
            if (c == '\\' && i + 1 < e && t[i + 1] >= '0' && t[i + 1] <= '9') {
                i++;
                if (mode != 0) {
                    palette = t[i] - '0';
                    if (mode == 1 && gfx != null) gfx.setColor(styleColor(palette));
                }
                continue;
            }
            if (c == 10 || c == 13) {
                continue;
            }
            if (mode == 2) {
                continue;
            }
            int a = advance(c);
            if (mode == 1 && gfx != null && c > 32 && a > 1) {
                gfx.fillRect(x + w, top + m_offset, a - 1, GLYPH_H);
            }
            w += a + charSpacing;
        }
        return w;
    }

    private int advance(int c) {
        int i = c - shift;
        if (data != null && offsets != null && i >= 0 && i < count && i < offsets.length) {
            return data[offsets[i]] & 0xFF;
        }
        return c == ' ' ? 4 : 6;
    }

    private int styleColor(int s) {
        if (tiles == null || tiles.length == 0 || tiles[0].length == 0) {
            return 0xFFFFFF;
        }
        if (s < 0 || s >= tiles.length) {
            s = 0;
        }
        int c = tiles[s][0] & 0xFFFF;
        return ((c >> 8) & 15) * 0x110000 | ((c >> 4) & 15) * 0x1100 | (c & 15) * 0x11;
    }

    // Splits t at byte 10 and, when w > 0, wraps each part to w pixels, breaking after the last
    // space that fits (or inside a word too long for a line). Fills br as lineBreaks.
    private short[] layout(byte[] t, int w, short[] br) {
        int lineCount = 0;
        int len = t.length;
        int s = 0;
        while (len > 0 && s <= len) {
            int e = s;
            while (e < len && t[e] != 10) e++;
            int ls = s;
            while (true) {
                int i = ls, space = -1, width = 0;
                while (i < e) {
                    int c = t[i] & 0xFF;
                    if (c == '\\' && i + 1 < e && t[i + 1] >= '0' && t[i + 1] <= '9') {
                        i += 2;
                        continue;
                    }
                    int gw = c == 13 ? 0 : advance(c) + charSpacing;
                    if (w > 0 && width + gw > w && i > ls) break;
                    if (c == ' ') space = i;
                    width += gw;
                    i++;
                }
                int le = i >= e ? e : (space > ls ? space : i);
                if (br.length < 3 + 2 * lineCount) {
                    short[] nb = new short[br.length * 2 + 2];
                    System.arraycopy(br, 0, nb, 0, br.length);
                    br = nb;
                }
                br[1 + 2 * lineCount] = (short) ls;
                br[2 + 2 * lineCount] = (short) le;
                lineCount++;
                if (le >= e) break;
                ls = le;
                while (ls < e && t[ls] == ' ') ls++;
                if (ls >= e) break;
            }
            s = e + 1;
        }
        br[0] = (short) lineCount;
        return br;
    }
}
