#!/usr/bin/env python3
"""Writes the game's binary data files (sprite sets, MIDI, the soft-key hints) into src/main/resources.

usage: python3 tools/make_data.py   (needs ../shared/tools/placeholder.py, ImageMagick, fonts-wqy-zenhei)
Formats: ../shared/notes/9-resources.md. Each file is written by one helper; main() lists them.
Plain images are not written here: ../shared/tools/placeholder.py writes them one by one.
"""
import os, struct, subprocess, sys, tempfile, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources")
PLACEHOLDER = os.path.join(ROOT, "..", "shared", "tools", "placeholder.py")


def write(path, data):
    path = os.path.join(RES, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def utf(s):
    """A Java DataInput UTF string: u16 length and the bytes (plain ASCII names)."""
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def packed_image(frame_w, frame_h, cols, rows, rgb):
    """The pixels of a placeholder sheet in the packed .bin image format (placeholder.py)."""
    with tempfile.TemporaryDirectory() as tmp:
        out = os.path.join(tmp, "img.bin")
        subprocess.run([sys.executable, PLACEHOLDER, out, str(frame_w), str(frame_h), str(cols), str(rows), rgb], check=True)
        with open(out, "rb") as f:
            return f.read()


def write_part_image(name, frame_w, frame_h, cols, rows, rgb):
    """A SpriteSet part image: s8 n; n x {skipped byte, u8 h, u8 w, u8 sx, u8 sy}; packed image.
    Record i is frame i of the sheet, row by row."""
    records = [(frame_h, frame_w, c * frame_w, r * frame_h) for r in range(rows) for c in range(cols)]
    data = struct.pack(">b", len(records))
    for h, w, sx, sy in records:
        data += struct.pack(">BBBBB", 0, h, w, sx, sy)
    write(name + ".bin", data + packed_image(frame_w, frame_h, cols, rows, rgb))


def write_button(name, w, h, rgb, word):
    """A soft-key hint (name + ".bin"): a solid w x h plate with a white word, drawn by ImageMagick
    (the WenQuanYi font) and repacked in the packed image format (no signature, type codes, IEND)."""
    with tempfile.TemporaryDirectory() as tmp:
        png = os.path.join(tmp, "b.png")
        subprocess.run(["convert", "-size", "%dx%d" % (w, h), "xc:#" + rgb, "-font", "WenQuanYi-Zen-Hei",
                        "-pointsize", "12", "-fill", "white", "-gravity", "center", "-annotate", "0", word,
                        "-colors", "16", "PNG8:" + png], check=True)
        with open(png, "rb") as f:
            data = f.read()[8:]
    chunks = {}
    while data:
        n, kind = struct.unpack(">I4s", data[:8])
        chunks[kind] = chunks.get(kind, b"") + data[8:8 + n]
        data = data[12 + n:]
    kinds = [b"IHDR", b"PLTE", b"tRNS", b"IDAT"]
    out = struct.pack(">HHHH", *[len(chunks[k]) + 4 if k in chunks else 0 for k in kinds])
    for k in kinds:
        if k in chunks:
            out += struct.pack(">I", len(chunks[k])) + chunks[k] + struct.pack(">I", zlib.crc32(k + chunks[k]))
    write(name + ".bin", out)


def write_sprite_set(name, parts, layouts, animations):
    """A SpriteSet file (name + ".dat").
    parts: [(slot, part image name)]; layouts: [((minX, maxX, minY, maxY), [(slot, record, dx, dy,
    transform -1..-6)])], a layout's index is its place in the list; animations: [(name, [layout index])]."""
    data = struct.pack(">b", len(parts))
    for slot, image in parts:
        data += struct.pack(">b", slot) + utf(image)
    data += struct.pack(">B", len(layouts))
    for index, (box, pieces) in enumerate(layouts):
        data += struct.pack(">Bbbbb", index, *box) + struct.pack(">B", len(pieces))
        for piece in pieces:
            data += struct.pack(">bbbbb", *piece)
    data += struct.pack(">b", len(animations))
    for anim, frames in animations:
        data += utf(anim) + struct.pack(">b", len(frames)) + bytes(frames)
    write(name + ".dat", data)


def varlen(n):
    out = [n & 0x7F]
    while n > 0x7F:
        n >>= 7
        out.insert(0, (n & 0x7F) | 0x80)
    return bytes(out)


def write_midi(name, notes, program=0, tempo_us=500000):
    """A one-track MIDI file (format 0, 480 ticks a beat) at "/midi/" + name + ".mid".
    notes: [(pitch, beats)], one after another on channel 0."""
    track = b"\x00\xff\x51\x03" + tempo_us.to_bytes(3, "big") + b"\x00" + bytes((0xC0, program))
    for pitch, beats in notes:
        track += b"\x00" + bytes((0x90, pitch, 100)) + varlen(int(beats * 480)) + bytes((0x80, pitch, 0))
    track += b"\x00\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track
    write("midi/" + name + ".mid", data)


def main():
    # The soft-key hints (GameCanvas draws ok at the bottom left, cancel at the bottom right)
    write_button("ok", 32, 16, "2e8b3e", "确定")
    write_button("cancel", 32, 16, "b03030", "返回")
    # ef45: the title screen's animation (TitleScreen draws ef45_0), four 32x32 frames
    write_part_image("ef45", 32, 32, 4, 1, "a040c0")
    write_sprite_set("ef45", [(0, "ef45")],
                     [((-16, 16, -32, 0), [(0, i, -16, -32, -1)]) for i in range(4)],
                     [("ef45_0", [0, 1, 2, 3])])
    # Music: the title theme (ActionHandler.playSound("title", -1))
    write_midi("title", [(60, 1), (64, 1), (67, 1), (72, 2), (67, 1), (64, 1), (60, 2)])


if __name__ == "__main__":
    main()
