#!/usr/bin/env python3
"""Writes blank placeholder resource packs for the game into src/main/resources/.

Every pack that GameCanvas.loadPack opens (getResourceAsStream("/su") -> file "su", no
extension) is written: /su, /snd, /s0../s4, /l, /igp. The art is plain one-colour blocks,
the texts are "T<id>" and the sounds are silent MIDI files. Standard library only.

Pack container (GameCanvas.loadPack): u16 LE N, N x u32 LE offsets; entry i is
off[i+1] - off[i] bytes, entries follow the header in order; an empty entry stays null.

Usage: python3 tools/make_packs.py [output dir]
"""
import colorsys
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'src', 'main', 'resources')

VITAL, NORMAL = 255, 254   # module flags: hit zone 255 - flag; zone 0 doubles damage (computeDecay)
EMPTY = 255                # empty cell of a tile layer


def pack(entries):
    """The container loadPack reads: u16 N = entries + 1, N u32 offsets, then the data."""
    n = len(entries) + 1
    offs, pos = [], 2 + 4 * n
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    return struct.pack('<H%dI' % n, n, *offs) + b''.join(entries)


_hue = [0]


def colour():
    """Next colour of a golden-ratio hue walk: distinct, opaque, fairly bright."""
    _hue[0] += 1
    h = (_hue[0] * 0.618034) % 1.0
    r, g, b = colorsys.hsv_to_rgb(h, 0.55 + 0.4 * ((_hue[0] * 7) % 3) / 2, 0.95)
    return int(r * 255), int(g * 255), int(b * 255)


# ------------------------------------------------------------------ sprites (Renderer.load)

def sprite(modules, frames, anims=(), palettes=1):
    """modules: (w, h, flags); frames: [(module, dx, dy)]; anims: [(frame, time)].
    Visible modules get one opaque colour per palette; hit-zone modules are transparent."""
    b = bytearray([len(modules)])
    for w, h, f in modules:
        b += bytes((w, h, f))
    b.append(len(frames))
    for fr in frames:
        b.append(len(fr))
        for m, dx, dy in fr:
            b += struct.pack('<Bbb', m, dx, dy)
    b.append(len(anims))
    for an in anims:
        b.append(len(an))
        for f, t in an:
            b += bytes((f, t))
    b.append(palettes)
    for _ in range(palettes):
        for w, h, f in modules:
            b += bytes((0, 0, 0, 0)) if f else bytes((255,) + colour())
    return bytes(b)


def block(w, h, dx, dy, nframes=1, nanims=0):
    """One module; every frame shows it at (dx, dy) from the drawing point."""
    anims = [[(a % nframes, 2), ((a + 1) % nframes, 2)] for a in range(nanims)]
    return sprite([(w, h, 0)], [[(0, dx, dy)]] * nframes, anims)


def tiles(n, size=11):
    """Tile set / overview-map tiles: frame i = module i at the cell's top-left (0, 0)."""
    return sprite([(size, size, 0)] * n, [[(i, 0, 0)] for i in range(n)])


def entity(w, h, zones=True, nframes=4, nanims=24):
    """Entity sprite anchored at the bottom centre. Frames alternate a 1-px bob. With zones,
    every frame has the body, then a small vital zone (flag 255 -> zone 0, listed first so
    findMatchingSlot prefers it), then a normal zone over the body (flag 254 -> zone 1)."""
    vw, vh = max(3, w // 5), max(3, h // 3)
    mods = [(w, h, 0)] + ([(vw, vh, VITAL), (w - 2, h - 2, NORMAL)] if zones else [])
    frames = []
    for k in range(nframes):
        top = -h - (k & 1)
        fr = [(0, -(w // 2), top)]
        if zones:
            fr += [(1, w // 2 - vw - 1, top + 1), (2, -(w // 2) + 1, top + 1)]
        frames.append(fr)
    # anim a: two frames, times 1..4 (the sums, used as divisors, stay small and nonzero)
    anims = [[(a % nframes, 1 + a % 4), ((a + 1) % nframes, 1 + (a + 1) % 4)]
             for a in range(nanims)]
    return sprite(mods, frames, anims, palettes=2)


def hud():
    """Slot 11: frames 0-21 (ammo marks 8-15 drawn 5 px apart, 17 at the bottom-left corner,
    18/19 at the bottom-right corner (128, 159), 21 the player on the overview map)."""
    mods = [(6, 6, 0), (8, 8, 0), (4, 6, 0)]
    frames = []
    for f in range(22):
        if 8 <= f <= 15:
            frames.append([(2, 0, -6)])
        elif f == 17:
            frames.append([(0, 0, -7)])
        elif f in (18, 19):
            frames.append([(1, -9, -9)])
        else:
            frames.append([(0, -3, -3)])
    return sprite(mods, frames)


def cursor():
    """Slot 13: frames 0-20 (4 while switching, 9-12 base, 13-20 on a target; even 14-20 = in
    a vital zone, other colour); animations 0-2 for the entity-drawn states."""
    frames = [[(1 if f >= 14 and f % 2 == 0 else 0, -3, -3)] for f in range(21)]
    anims = [[(2 * a, 2), (2 * a + 1, 2)] for a in range(3)]
    return sprite([(7, 7, 0), (7, 7, 0)], frames, anims)


# ------------------------------------------------------------------ /su

N_TEXTS = 305                       # ids 0..304 (MenuScreen reads up to 301 + 3)
TEXTS = {266: 'T266 title text',   # title banner: "  " + text + 10 spaces, substring(0, 26)
         264: 'T264 v~'}            # About page: the first "~" becomes MIDlet-Version


def texts():
    data, ends = bytearray(), []
    for i in range(N_TEXTS):
        data += TEXTS.get(i, 'T%d' % i).encode('ascii') + b'\0'   # 1-byte terminator
        ends.append(len(data))                                     # end just past it
    return bytes(data), struct.pack('<%dH' % (N_TEXTS + 1), N_TEXTS, *ends)


# style colours (textRenderer.tiles[style][0] = 0xF000 | (b0 & 15) << 8 | b1), one per style
STYLES = [0xFFF, 0xFF4, 0x888, 0x4FF, 0x8F8, 0xF84, 0xF8F, 0xFC4, 0x88F, 0xF44]


def font():
    """Layout of loadResources: byte 0 = rows << 4 | cols; rows x cols pairs (b0, b1); u8 count,
    s8 shift; records of 2 + 2 * (H + L) bytes (byte 0 advance, byte 1 nibbles H, L)."""
    b = bytearray([len(STYLES) << 4 | 1])
    for c in STYLES:
        b += bytes((c >> 8, c & 0xFF))
    b += bytes((95, 32))                          # records for codes 32..126
    for code in range(32, 127):
        b += bytes((4 if code == 32 else 6, 0))  # advance; no art bytes
    return bytes(b)


def su():
    t, ends = texts()
    return [block(48, 24, -24, -12),               # e0 slot 0 logo, frame 0 at (64, 80)
            block(96, 20, -48, -10),               # e1 slot 1 title, frame 0 at (64, 60)
            block(8, 5, -4, -6, nframes=4),        # e2 slot 24 soft keys at (6, 159), (122, 159)
            t, ends,                               # e3 text bytes, e4 end-offset table
            bytes(4),                              # e5 Renderer.spriteImage (unread)
            font()]                                # e6 font


# ------------------------------------------------------------------ /snd

def midi(ticks):
    """Format 0, one track, 96 ticks/quarter: tempo 500000 us, end of track after `ticks`."""
    def vlq(v):
        out = [v & 0x7F]
        while v > 0x7F:
            v >>= 7
            out.insert(0, 0x80 | (v & 0x7F))
        return bytes(out)
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + vlq(ticks) + b'\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)


# ------------------------------------------------------------------ /l

MAP_W, MAP_H = 12, 10          # overview map: 12 x 10 cells of 11 px (the 128 x 110 view)
LAYER_W, LAYER_H = 48, 12      # scene layers: 48 x 11 = 528 px > scrollX 264/296 + 128, and
                               # holds the variant-0 clock-mode-2 range 264..462 without a wrap
CELL_TYPES = {0: [0, 1, 2, 0, 1, 2],   # variant 0: layoutLayers row 0 has 3 sets -> types 0-2
              1: [0, 1, 2, 3, 4, 5]}   # variant 1: 6 sets -> types 0-5


def overview_cells():
    """Cell values 0-5 in 3x3-cell blocks, so every value (and every tile type) occurs."""
    return bytes(((c // 3) + 2 * (r // 3)) % 6 for r in range(MAP_H) for c in range(MAP_W))


def layer(kind, shift=0):
    """A 48 x 12 tile layer, row-major, 255 = empty.
    ground: rows 0-4 tile 0, rows 5-7 tile 1, rows 8-11 tiles 2/3 in 4-column stripes.
    middle: a 3-tile-high object (tiles 0-2) every 6th column.
    cover:  mostly empty; a 3x2 cover patch (tiles 0/1) every 12th column at rows 9-11."""
    cells = []
    for r in range(LAYER_H):
        for c in range(LAYER_W):
            cs = (c + shift) % LAYER_W
            if kind == 'ground':
                t = 0 if r < 5 else 1 if r < 8 else 2 + (cs // 4) % 2
            elif kind == 'middle':
                t = (cs // 6) % 3 if cs % 6 == 2 and 6 <= r <= 8 else EMPTY
            else:
                t = (r + cs) % 2 if cs % 12 in (7, 8) and r >= 9 else EMPTY
            cells.append(t)
    return bytes((LAYER_W, LAYER_H)), bytes(cells)


def record(*v):
    """Level-script record: u8 n, then n s16 LE values (loadLevel)."""
    return bytes([len(v)]) + struct.pack('<%dh' % len(v), *v)


# [0] kind, [1], [2] x, [3] y, [4] sprite slot, [5] anim, [6] static frame, [7] anim,
# [8] start frame, [9] flags, [10] entity type, [11] lane
def level_birds():
    """Variant 0 level 2 (mode 2: win at 10 kills of type 3/5; type 3 only comes from
    scripts): three type-3 entities on slot 4 inside the 308..418 px range updateBehavior uses."""
    return b''.join(record(-1, 0, x, 40, 4, -1, -1, 0, 0, 0, 3, 1) for x in (330, 360, 390))


def level_holes():
    """Variant 1 level 5 (mode 10): spawnBurrowCreatures does randomBelow(burrowCount), which throws
    with no type-10 rows, so three type-10 entities (slot 19) fill burrowEntities, one per lane."""
    return b''.join(record(-1, 0, x, y, 19, -1, -1, 4, 0, 0, 10, lane)
                    for lane, (x, y) in enumerate(((30, 85), (64, 98), (98, 110))))


def level_spot():
    """Variant 1 level 3, the side view of mode 8's markers (their [10][22]) and that mode's
    first level: the type-8 spot the hunter inspects with 5 (cursorFrame -1; type 8 is a target
    only in mode 8, and the markers themselves are skipped). loadLevel creates it while no
    vehicle is chosen, at x 300 of the 528-px panorama: beyond the 132-px overview map, where
    the hunter never comes near it. Slot 18, which region 2 loads in mode 8 (slot 21, the
    vehicle's, only in mode 12)."""
    return record(-1, 0, 300, 100, 18, -1, 0, -1, 0, 0, 8, 1)


def l_pack():
    e = [b''] * 27
    for v in (0, 1):
        b = 20 * v
        e[b] = bytes((MAP_W, MAP_H))
        e[b + 1] = overview_cells()
        e[b + 2] = bytes(CELL_TYPES[v])
    e[5] = level_birds()            # e3-e5 variant 0 levels, e6-e11 variant 1: others empty
    e[9] = level_spot()
    e[11] = level_holes()
    # variant 0: layers 0-3 as (header, data) at e12..e19; drawn through layoutLayers
    # {0,1,2 | 0,1,- | 3,1,-}: layer 0/3 with tile set 6, 1 with 7, 2 (the solid top) with 8
    e[12], e[13] = layer('ground')
    e[14], e[15] = layer('middle')
    e[16], e[17] = layer('cover')
    e[18], e[19] = layer('ground', shift=2)
    # variant 1: layers 0-1 at e23..e26, both drawn with tile set 16 (sets 0-4 and 5)
    e[23], e[24] = layer('ground', shift=1)
    e[25], e[26] = layer('ground', shift=3)
    return e


# ------------------------------------------------------------------ /s0 - /s4 (slots 2-23)

def s_packs():
    return {
        's0': [entity(20, 12),              # slot 2  type-2 animal, anims up to 21
               entity(16, 8)],              # slot 3  type 4 (mode 18), hit-tested
        's1': [entity(10, 6),               # slot 4  type 3 (script birds), hit-tested
               entity(14, 10),              # slot 5  type 5, hit-tested
               tiles(4),                    # slot 6  tile set, layer position 0: ids 0-3
               tiles(3),                    # slot 7  tile set, layer position 1: ids 0-2
               tiles(2),                    # slot 8  tile set, top (cover) layer: ids 0-1
               tiles(6)],                   # slot 9  overview tiles, cell values 0-5
        's2': [entity(16, 16),              # slot 10 type 7, static frame 0, anims <= 9
               hud(),                       # slot 11 HUD frames 0-21
               block(5, 5, 0, -6, nframes=5, nanims=5),  # slot 12 effects 0-2, anims 1-4
               cursor(),                    # slot 13 cursor
               block(40, 24, -20, 0, nframes=4),         # slot 14 menu pictures 0-1
               block(5, 7, 0, 0, nframes=8)],            # slot 15 menu marker, frame 6
        's4': [tiles(4),                    # slot 16 tile set of variant 1: ids 0-3
               tiles(6)],                   # slot 17 overview tiles, cell values 0-5
        's3': [entity(12, 12),               # slot 18 mode 8's spot (level_spot), hit-tested
               entity(12, 8, zones=False),   # slot 19 type 10 (mode 10 script rows)
               entity(14, 12),               # slot 20 type 9, anims up to 11, hit-tested
               entity(24, 14, zones=False),  # slot 21 type-8 vehicle, static frame 0
               entity(24, 16),               # slot 22 type 6, lanes up to 7, palette 1
               entity(24, 16)],              # slot 23 type 6 after state 7, hit-tested
    }


# ------------------------------------------------------------------ /igp

def png(w, h):
    """A w x h RGB PNG of one colour."""
    def chunk(kind, data):
        return (struct.pack('>I', len(data)) + kind + data
                + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF))
    row = b'\0' + bytes(colour()) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def igp():
    """MenuScreen.loadAssets reads e0 (loading bar, also the default panel icon), e1-e3 panel
    icons, e4-e6 / e7-e9 small icons of the two groups, e10 panel 5, e13 the fourth small icon.
    e11 and e12 are never read and stay empty."""
    e = [png(32, 16)] + [png(24, 24) for _ in range(3)] + [png(16, 16) for _ in range(6)]
    return e + [png(24, 24), b'', b'', png(16, 16)]


# ------------------------------------------------------------------ main

def main():
    packs = {'su': su(), 'snd': [midi(96 * (i + 1)) for i in range(10)], 'l': l_pack(),
             'igp': igp()}
    packs.update(s_packs())
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(packs):
        data = pack(packs[name])
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-4s %6d bytes  entries: %s' % (name, len(data),
                                                ' '.join(str(len(x)) for x in packs[name])))


if __name__ == '__main__':
    main()
