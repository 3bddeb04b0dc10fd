#!/usr/bin/env python3
"""Makes the resource archives the game reads from their readable sources.

    python3 res/mkres.py      (from the project folder)

res/tbl.txt -> src/main/resources/tbl   tables and member templates
res/v.txt   -> src/main/resources/v     (and the other image banks: one source file per bank:
               res/fx.txt, res/c.txt, res/ms.txt, res/bg.txt)

A table's rows follow one another from row 0; a row that starts with "@N" is row N, the rows skipped
before it are all zero (a sparse table indexed by item id). Words that are not numbers are labels.

An archive is: u16 entry count, count + 1 u32 offsets (big-endian), then the entries.
Inside the entries every number is little-endian, as the game's stream readers read it.

An image bank's source (res/v.txt): per image "image A B W H COLOUR...", then its rows:
  frame X Y W H DX DY      a frame: the W x H part at (X, Y) of the image, drawn at the point plus (DX, DY)
  frames N X Y W H DX DY   N such frames
  anim                     starts the next animation (0, 1, ...), made of the steps below it
  step FRAME TICKS         the frame for TICKS ticks
  layer N COLOUR TICKS     the screen's full-screen layer N (GameScreen3.paintLayer) in palette COLOUR
  anims N FRAME TICKS      N animations more, each the one frame for TICKS ticks
Entry A: u16 frame count, 6 s16 per frame; u16 animation count, then per animation u16 step count and
3 s16 per step (frame or colour, ticks, layer: 0 for a frame). Entry B: a blank W x H image.
"""
import os, struct, sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def numbers(words):
    out = []
    for w in words:
        try:
            out.append(int(w, 0))
        except ValueError:
            pass
    return out


def archive(entries):
    count = max(entries) + 1 if entries else 0
    body, offsets = b"", []
    for i in range(count):
        offsets.append(len(body))
        body += entries.get(i, b"")
    offsets.append(len(body))
    return struct.pack(">H", count) + b"".join(struct.pack(">I", o) for o in offsets) + body


def sections(path):
    """Yields (header words, data lines) per section; '#' starts a comment."""
    head, rows = None, []
    for line in open(path, encoding="utf-8"):
        words = line.split("#", 1)[0].split()
        if not words:
            continue
        if words[0] in ("block", "table", "raw", "image"):
            if head:
                yield head, rows
            head, rows = words, []
        else:
            rows.append(words)
    if head:
        yield head, rows


def tables(path):
    entries = {}
    for head, rows in sections(path):
        n = int(head[1])
        if head[0] == "block":
            values = [v for row in rows for v in numbers(row)]
            entries[n] = b"".join(struct.pack("<h", v) for v in values)
        elif head[0] == "raw":
            entries[n] = bytes(v & 0xFF for row in rows for v in numbers(row))
        else:
            types = [int(t) for t in head[2:]]
            cells = []
            for row in rows:
                if row[0].startswith("@"):
                    at = int(row[0][1:])
                    assert at >= len(cells), (n, row)
                    cells += [[0] * len(types) for _ in range(at - len(cells))]
                    row = row[1:]
                cells.append(numbers(row))
            data = struct.pack("<HH", len(types), len(cells)) + bytes(types)
            for row in cells:
                assert len(row) == len(types), (n, row)
                for t, v in zip(types, row):
                    data += struct.pack("<b" if t < 2 else "<h" if t == 2 else "<H", v)
            entries[n] = data
    return entries


def images(path):
    """image A B W H COLOUR...: entry A the frames and animations, entry B a blank W x H image, one palette per colour."""
    entries = {}
    for head, rows in sections(path):
        a, b, w, h = (int(v) for v in head[1:5])
        colours = [int(c, 16) for c in head[5:]]
        frames, anims = [], []
        for row in rows:
            if row[0] == "frame":
                frames.append(numbers(row))
            elif row[0] == "frames":
                count, *frame = numbers(row)
                frames += [frame] * count
            elif row[0] == "anim":
                anims.append([])
            elif row[0] == "step":
                anims[-1].append(numbers(row) + [0])
            elif row[0] == "anims":
                count, frame, ticks = numbers(row)
                anims += [[[frame, ticks, 0]] for _ in range(count)]
            elif row[0] == "layer":
                layer, colour, ticks = numbers(row)
                anims[-1].append([colour, ticks, layer])
        entries[a] = (struct.pack("<H", len(frames)) + b"".join(struct.pack("<6h", *f) for f in frames)
                      + struct.pack("<H", len(anims))
                      + b"".join(struct.pack("<H", len(s)) + b"".join(struct.pack("<3h", *t) for t in s) for s in anims))
        runs = [255] * (w * h // 256) + ([w * h % 256 - 1] if w * h % 256 else [])
        entries[b] = (bytes([32, len(colours), 1, 1]) + b"".join(struct.pack("<I", c) for c in colours)
                      + struct.pack("<HHH", w, h, len(runs)) + bytes(runs))
    return entries


if __name__ == "__main__":
    for name in sorted(os.listdir(HERE)):
        base, ext = os.path.splitext(name)
        if ext == ".txt":
            make = tables if base == "tbl" else images
            with open(os.path.join(OUT, base), "wb") as out:
                out.write(archive(make(os.path.join(HERE, name))))
            print("made", base, file=sys.stderr)
