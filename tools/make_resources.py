#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: blank images, frame packs,
sounds and dialog texts. Run from the project root: python3 tools/make_resources.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(w, h, rgba):
    """A PNG of one flat colour; rgba is (r, g, b, a)."""
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pack(chunks):
    """The layout GameScreen.readChunks reads: count, one unused int, cumulative end offsets."""
    ends, end = [], 0
    for c in chunks:
        end += len(c)
        ends.append(end)
    return struct.pack('>%di' % (len(chunks) + 2), len(chunks), 0, *ends) + b''.join(chunks)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def grey(i):
    return (96 + i * 37 % 128, 96 + i * 53 % 128, 96 + i * 71 % 128, 255)


def images():
    write('MSPLogo.png', png(120, 60, (40, 80, 160, 255)))
    write('SPLogo1.png', png(120, 60, (160, 80, 40, 255)))
    write('SPLogo2.png', png(40, 20, (200, 160, 40, 255)))
    write('CPLogo.png', png(120, 50, (40, 140, 80, 255)))
    write('title.png', png(176, 176, (120, 60, 40, 255)))
    write('menu.png', png(120, 80, (230, 210, 160, 255)))
    write('cover.png', png(120, 84, (150, 110, 60, 255)))


# Actor sheets: 16 x 32 cells, a column per direction and a row per walk frame, except the
# flyer (0: 32 x 32, a column per walk frame), 1, 2, 23, 24, 31, 32 (32 x 32), 3, 4 (16 x 48)
# and the mice 19, 20 (16 x 16).
ACTOR_SIZES = {0: (64, 32), 1: (128, 64), 2: (128, 64), 3: (64, 96), 4: (64, 96), 19: (64, 32),
               20: (64, 32), 23: (128, 64), 24: (128, 64), 31: (128, 64), 32: (128, 64)}


def packs():
    actors = []
    for i in range(34):
        w, h = ACTOR_SIZES.get(i, (64, 64))
        colour = (40, 60, 200, 255) if 5 <= i <= 10 else (200, 40 + i * 6, 40, 255)
        actors.append(png(w, h, colour))
    write('actor.msr', pack(actors))
    write('item.msr', pack([png(16, 16, (110 + i % 7 * 20, 70, 30, 255)) for i in range(222)]))
    write('ground.msr', pack([png(16, 16, (60 + i % 7 * 8, 150 + i % 5 * 10, 70, 255)) for i in range(38)]))
    write('covering.msr', pack([png(16, 16, (30, 110, 30, 128)) for i in range(104)]))
    write('effigy.msr', pack([png(32, 36, grey(i)) for i in range(17)]))
    # uiImages: 0 blast, 1 paper (3 cells of 16 x 32), 2 lost, 3 drop, 4 key pad cells (3 of
    # 4 x 4), 5 won, 6 dialog corner, 7 save panel, 8 load panel, 9 key pad
    ui = [(80, 50), (48, 32), (100, 40), (16, 16), (12, 4), (100, 40), (18, 12), (100, 20),
          (100, 20), (90, 90)]
    write('effect.msr', pack([png(w, h, grey(i + 20)) for i, (w, h) in enumerate(ui)]))
    write('groundeffect.msr', pack([png(16, 16, (40, 120 + i * 6, 200 - i * 6, 255)) for i in range(20)]))


def midi():
    # format 0, one track: a single quiet note, then ten minutes' rest (delta 0x87 0x83 0x20 is
    # 115104 ticks). The host loops a player by starting it again from its end-of-track event,
    # which can come just after a stop and so start the music again; a long track keeps that rare.
    track = bytes([0, 0x90, 60, 40, 96, 0x80, 60, 0, 0x87, 0x83, 0x20, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav():
    samples = b'\x80' * 800
    return (b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data'
            + struct.pack('<I', len(samples)) + samples)


# Pages per dialog stage: the length of its frameTable row, but stage 1, whose last awaited page
# is 24.
PAGES = [18, 25, 10, 8, 5, 20, 11, 3, 2, 2, 7, 2, 14, 25, 19, 2, 13, 11, 7, 8]


def texts():
    for stage, count in enumerate(PAGES):
        with open(os.path.join(OUT, 'dialog%d.txt' % stage), 'w', encoding='utf-8') as f:
            f.write(''.join('剧情%d 第%d页\n' % (stage, page) for page in range(count)))


def cell(ground=1, item=0, covering=0, event=0):
    """The packing GameScreen.loadGameData and GameScene.paintMap read."""
    return event * 10 ** 8 + covering * 10 ** 5 + item * 100 + ground


# '.' floor, '#' wall, 'S' save point, '0' an empty cell (no layer at all); other characters
# come from each map's legend: exits (event = the scene they lead to), markers and specials.
CELLS = {'.': cell(), '#': cell(item=1), 'S': cell(event=68), '0': 0,
         'P': cell(covering=99), 'Q': cell(covering=100), 'Z': cell(item=229)}


def exits(**names):
    return {k: cell(event=v) for k, v in names.items()}


def room(cols, rows, *marks):
    """A walled room; marks are (col, row, char) written over it."""
    grid = [['#'] * cols] + [['#'] + ['.'] * (cols - 2) + ['#'] for _ in range(rows - 2)] + [['#'] * cols]
    for c, r, ch in marks:
        grid[r][c] = ch
    return [''.join(r) for r in grid]


def lanes(rows):
    """Scenes 14 and 24: the five lanes run up columns 4 to 10."""
    return ['####.......##'] * rows


MAPS = {
    0: (room(16, 8, (2, 2, 'A'), (0, 6, '.')), {'A': cell(item=230)}),
    1: (room(10, 13, (8, 0, 'b'), (2, 2, 'S'), (3, 5, '#'), (4, 5, '#'), (5, 5, '#')), exits(b=2)),
    2: (room(17, 21, (9, 20, 'a'), (16, 9, 'c'), (8, 0, 'f'), (3, 3, 'S'), (5, 12, '#'), (6, 12, '#'),
             (11, 6, '#'), (12, 6, '#')), exits(a=1, c=3, f=6)),
    3: (room(30, 13, (0, 8, 'b'), (29, 10, 'd'), (20, 12, 'v'), (5, 3, 'S'), (10, 5, '#'), (11, 5, '#'),
             (24, 4, '#')), exits(b=2, d=4, v=22)),
    4: (room(20, 21, (10, 20, 'c'), (13, 2, 'A'), (15, 2, 'B'), (17, 2, 'C'), (15, 18, '#'), (16, 18, '#')),
        dict(exits(c=3), A=cell(item=238), B=cell(item=240), C=cell(item=241))),
    5: (['.' * 11 if r in (0, 8, 14) else 'L' * 11 for r in range(20)], {'L': cell(ground=30)}),
    6: (room(16, 21, (8, 20, 'b'), (15, 10, 'g'), (8, 0, 'o'), (3, 4, 'S'), (4, 14, '#'), (5, 14, '#')),
        exits(b=2, g=7, o=15)),
    7: (room(9, 24, (0, 2, 'f'), (1, 2, '.'), (2, 2, 'E'), (1, 1, '#'), (2, 1, '#'), (1, 3, '#'), (2, 3, '#'),
             (8, 9, 'z'), (5, 23, 'h'), (3, 5, 'S')), dict(exits(f=6, h=8, z=27), E=cell(event=51))),
    8: (room(10, 9, (9, 3, 'i'), (3, 8, 'g')), exits(g=7, i=9)),
    9: (room(11, 7, (10, 4, 'l'), (0, 5, 'j'), (5, 6, 'h'), (2, 2, 'S')), exits(h=8, j=10, l=12)),
    10: (room(12, 8, *[(c, r, '0') for r in range(1, 7) for c in range(1, 11) if (c, r) != (5, 3)]
              + [(6, 7, 'i')]), exits(i=9)),
    11: (room(12, 8, *[(c, r, '0') for r in range(1, 7) for c in range(1, 11) if (c, r) != (4, 2)]
              + [(6, 7, 'i')]), exits(i=9)),
    12: (room(10, 18, (9, 1, 'i'), *[m for r in range(4, 17, 2) for m in ((4, r, 'B'), (7, r, 'T'), (8, r, '#'))]),
         dict(exits(i=9), B=cell(item=61), T=cell(ground=29))),
    13: (room(10, 16, (9, 1, 'i'), *[m for r in range(4, 15, 2) for m in ((4, r, 'B'), (7, r, 'T'), (8, r, '#'))]),
         dict(exits(i=9), B=cell(item=61), T=cell(ground=29))),
    14: (lanes(50), {}),
    15: (room(15, 20, (11, 19, 'f'), (14, 6, 'p'), (2, 2, 'Z'), (2, 16, 'P'), (3, 16, 'Q'), (4, 12, 'S'),
              (6, 4, '#'), (7, 4, '#')), exits(f=6, p=16)),
    16: ([''.join('W' if c in (0, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 15) else 'R' for c in range(16))
          for _ in range(21)], {}),
    17: (room(14, 18, (4, 0, 'r'), (0, 6, 't'), (7, 17, 'o'), (10, 10, 'S'), (3, 12, '#'), (4, 12, '#')),
         exits(r=18, t=20, o=15)),
    18: (room(12, 21, (7, 20, 'q'), (11, 13, 's'), (2, 2, 'Z'), (2, 17, 'P'), (3, 17, 'Q'), (3, 8, 'S')),
         exits(q=17, s=19)),
    19: (room(16, 27, (14, 26, 'r'), *[(c, 3, chr(0x100 + 79 + c - 1)) for c in range(1, 15)]
              + [(c, 5, chr(0x100 + 93 + c - 1)) for c in range(1, 8)]),
         dict(exits(r=18), **{chr(0x100 + e): cell(event=e) for e in range(79, 100)})),
    20: (room(17, 9, (16, 7, 'q'), (5, 0, 'u'), (10, 3, 'S')), exits(q=17, u=21)),
    21: (room(10, 21, (8, 20, 't'), (7, 9, 'E'), (1, 1, 'P'), (2, 1, 'Q')), dict(exits(t=20), E=cell(event=55))),
    22: (room(9, 11, (4, 10, 'c'), (5, 3, 'M')), dict(exits(c=3), M=cell(item=235))),
    23: ([''.join('.' if 2 <= c <= 12 and 6 <= r <= 13 else '#' for c in range(15)) for r in range(16)], {}),
    24: (lanes(50), {}),
    25: (room(14, 10), {}),
    26: (room(24, 12, (2, 4, 'Y'), (21, 6, 'E'), *[(c + dc, r + dr, '#') for c, r in ((8, 3), (15, 8))
                                                    for dc in (-1, 0, 1) for dr in (-1, 0, 1)],
              (8, 3, 'X'), (15, 8, 'X')),
         dict(Y=cell(item=228), E=cell(event=56), X=cell(item=237))),
    27: (room(7, 10, (1, 1, 'K'), (4, 9, 'g')), dict(exits(g=7), K=cell(item=232))),
}
MAPS[16][1].update(W=cell(ground=3), R=cell(ground=2))
MAPS[16][0][1] = 'Z' + MAPS[16][0][1][1:]
MAPS[16][0][19] = 'PQ' + MAPS[16][0][19][2:]


def scene_maps():
    """"<scene>.map": column count, row count, then one long a cell, row by row."""
    for scene, (rows, legend) in MAPS.items():
        cells = dict(CELLS, **legend)
        data = struct.pack('>ii', len(rows[0]), len(rows))
        for row in rows:
            assert len(row) == len(rows[0]), scene
            data += b''.join(struct.pack('>q', cells[ch]) for ch in row)
        write('%d.map' % scene, data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    packs()
    write('sound.osr', pack([midi()] * 5 + [wav()] * 2))
    texts()
    scene_maps()
