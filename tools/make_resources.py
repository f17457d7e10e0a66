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
    """The layout GameScreen.readSoundChunks reads: count, one unused int, cumulative end offsets."""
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
    write('item.msr', pack([png(16, 16, (110 + i % 5 * 10, 70, 30, 255)) for i in range(222)]))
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
    # format 0, one track: a single quiet note
    track = bytes([0, 0x90, 60, 40, 96, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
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


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    images()
    packs()
    write('sound.osr', pack([midi()] * 5 + [wav()] * 2))
    texts()
