#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: tables, maps, scripts, sprite sets, MIDI
and the placeholder images of the play screen (the title's plain images were written one by one
with ../shared/tools/placeholder.py).

usage: python3 tools/make_data.py   (needs ../shared/tools/placeholder.py, ImageMagick, fonts-wqy-zenhei)
Formats: ../shared/notes/9-resources.md, 6-script-map.md. Each format has one helper; main() lists the files.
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
    """A Java DataInput UTF string: u16 length and the bytes (UTF-8 equals Java's form for these texts)."""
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


def pack_png(data):
    """A PNG file's bytes repacked in the packed image format (no signature, type codes, IEND)."""
    data = data[8:]
    chunks = {}
    while data:
        n, kind = struct.unpack(">I4s", data[:8])
        chunks[kind] = chunks.get(kind, b"") + data[8:8 + n]
        data = data[12 + n:]
    return packed(chunks)


def packed(chunks):
    """The packed image format from PNG chunks {type: data}: four u16 lengths (IHDR, PLTE, tRNS,
    IDAT; data length + 4, 0 = absent), then each present chunk's length, data and CRC."""
    kinds = [b"IHDR", b"PLTE", b"tRNS", b"IDAT"]
    out = struct.pack(">HHHH", *[len(chunks[k]) + 4 if k in chunks else 0 for k in kinds])
    for k in kinds:
        if k in chunks:
            out += struct.pack(">I", len(chunks[k])) + chunks[k] + struct.pack(">I", zlib.crc32(k + chunks[k]))
    return out


def write_convert(name, args):
    """Runs ImageMagick's convert with args and writes its picture as name + ".bin" (16 colours)."""
    with tempfile.TemporaryDirectory() as tmp:
        png = os.path.join(tmp, "t.png")
        subprocess.run(args + ["-colors", "16", "PNG8:" + png], check=True)
        with open(png, "rb") as f:
            write(name + ".bin", pack_png(f.read()))


def write_image(name, w, h, rects):
    """A plain image (name + ".bin"), w x h, transparent where no rectangle is; rects: [(x, y, w, h,
    rgb)], each filled solid with a 1-pixel darker border, later ones over earlier ones."""
    palette, pixels = [(0, 0, 0)], bytearray(w * h)
    for x0, y0, rw, rh, rgb in rects:
        fill = tuple(int(rgb[i:i + 2], 16) for i in (0, 2, 4))
        for colour in (tuple(c // 2 for c in fill), fill):
            palette.append(colour)
            for y in range(y0, y0 + rh):
                for x in range(x0, x0 + rw):
                    pixels[y * w + x] = len(palette) - 1
            x0, y0, rw, rh = x0 + 1, y0 + 1, rw - 2, rh - 2
    raw = b"".join(b"\0" + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    write(name + ".bin", packed({b"IHDR": struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0), b"PLTE": b"".join(bytes(c) for c in palette),
                                 b"tRNS": b"\0", b"IDAT": zlib.compress(raw, 9)}))


def write_text(name, cell_w, cell_h, cells, rgb, back=None, size=None):
    """Text in cells side by side (name + ".bin"), cell i holding cells[i] centred, drawn by ImageMagick
    (the WenQuanYi font) in the colour, on a solid plate (back) or, without one, with a black outline
    when the cells are 12 px high or more."""
    w = cell_w * len(cells)
    args = ["convert", "-size", "%dx%d" % (w, cell_h), "xc:" + ("#" + back if back else "none"), "-font",
            "WenQuanYi-Zen-Hei", "-pointsize", str(size or cell_h), "-gravity", "center"]
    for i, text in enumerate(cells):
        dx = i * cell_w + cell_w // 2 - w // 2
        outline = [] if back or cell_h < 12 else [(-1, 0, "black"), (1, 0, "black"), (0, -1, "black"), (0, 1, "black")]
        for ox, oy, colour in outline + [(0, 0, "#" + rgb)]:
            args += ["-fill", colour, "-annotate", "%+d%+d" % (dx + ox, oy), text]
    write_convert(name, args)


def write_tabs(name, cell_w, cell_h, rows, size):
    """Rows of labelled plates (name + ".bin"), cell_w x cell_h each; rows: [(words, text rgb, plate rgb)]."""
    w, h = cell_w * len(rows[0][0]), cell_h * len(rows)
    args = ["convert", "-size", "%dx%d" % (w, h), "xc:none", "-font", "WenQuanYi-Zen-Hei", "-pointsize", str(size)]
    for r, (words, rgb, back) in enumerate(rows):
        for i, word in enumerate(words):
            x, y = i * cell_w, r * cell_h
            args += ["-fill", "#" + back, "-stroke", "#000000", "-draw", "rectangle %d,%d %d,%d" % (x, y, x + cell_w - 1, y + cell_h - 1),
                     "-stroke", "none", "-fill", "#" + rgb, "-gravity", "center",
                     "-annotate", "%+d%+d" % (x + cell_w // 2 - w // 2, y + cell_h // 2 - h // 2), word, "-gravity", "northwest"]
    write_convert(name, args)


def write_button(name, w, h, rgb, word):
    """A soft-key hint (name + ".bin"): a solid w x h plate with a white word."""
    write_text(name, w, h, [word], "ffffff", rgb, 12)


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


def write_effect(name, w, h, frames, rgb, box=(0, 0, 0, 0)):
    """A one-image sprite set of one animation name + "_0": frames w x h standing on the anchor
    (dx -w/2, dy -h), each frame its own shade, all with the hit box (minX, maxX, minY, maxY)."""
    cols = min(frames, 256 // w)
    write_part_image(name, w, h, cols, (frames + cols - 1) // cols, rgb)
    write_sprite_set(name, [(0, name)], [(box, [(0, i, -w // 2, -h, -1)]) for i in range(frames)],
                     [(name + "_0", list(range(frames)))])


def write_actor(kind, w, h, rgb, anims, box=(0, 42, -12, 0)):
    """The sprite set r<kind> of an actor (art facing right, standing on its cell) and its part image: record 0
    the figure, record 1 a darker shade. anims: {set number: frames}, one character a frame: '.' stand,
    '^' a step up, 'h' hurt (darker), 'x' striking (darker, 4 px forward, with the hit box)."""
    write_part_image("r%d" % kind, w, h, 2, 1, rgb)
    layouts = [((0, 0, 0, 0), [(0, 0, -w // 2, -h, -1)]), ((0, 0, 0, 0), [(0, 0, -w // 2, -h - 2, -1)]),
               ((0, 0, 0, 0), [(0, 1, -w // 2, -h, -1)]), (box, [(0, 1, 4 - w // 2, -h, -1)])]
    write_sprite_set("r%d" % kind, [(0, "r%d" % kind)], layouts,
                     [("r%d_%d" % (kind, n), [".^hx".index(c) for c in f]) for n, f in sorted(anims.items())])


def write_table(path, entries):
    """A ResourceTable file (/game.dat, /role.dat): s8 count; per entry {UTF key, s8 n, n x UTF}.
    entries: [(key, [values])]."""
    data = struct.pack(">b", len(entries))
    for key, values in entries:
        data += utf(key) + struct.pack(">b", len(values)) + b"".join(utf(str(v)) for v in values)
    write(path, data)


def write_items(items):
    """/item.dat (ItemData): s8 count; per item the record of 4-battlegame.md, unused fields 0 or "".
    items: [(id, name, category, attackBase, defenseBase)]."""
    data = struct.pack(">b", len(items))
    for tid, name, category, attack, defense in items:
        data += (struct.pack(">h", tid) + utf(name) + struct.pack(">bbhbb", 0, category, 0, 0, 0) + utf("")
                 + struct.pack(">3h", 0, attack, defense) + struct.pack(">5h", 0, 0, 0, 0, 0)
                 + struct.pack(">3h", 0, 0, 0) + bytes(3))
    write("item.dat", data)


def write_skills(skills):
    """/skill.dat (Skill): s8 count; per skill short id, UTF name, UTF text, 12 UTF numbers of which
    the code keeps [3] MP cost, [8] damage bonus, [10] the id it upgrades to (-1 none), [11] cooldown s.
    skills: [(id, name, mp, bonus, next, cooldown)]."""
    data = struct.pack(">b", len(skills))
    for sid, name, mp, bonus, nxt, cooldown in skills:
        data += struct.pack(">h", sid) + utf(name) + utf("") + b"".join(
            utf(str(n)) for n in (0, 0, 0, mp, 0, 0, 0, 0, bonus, 0, nxt, cooldown))
    write("skill.dat", data)


def write_map(level, rows, sheets, anims, legend):
    """A map ("/" + level + ".m", TileMap.loadMap). rows: strings, one character a tile, looked up in
    legend (character -> tile byte: frame index, | 0x80 when blocked); sheets: [(frame w, frame h,
    image name, frames)]; anims: [(first frame, frame count)]. Flags are all 0 (not mirrored)."""
    data = struct.pack(">bBBbbBB", 0, len(rows[0]) - 1, len(rows) - 1, 0, 0, len(sheets), sum(s[3] for s in sheets))
    for w, h, image, frames in sheets:
        data += struct.pack(">BB", w, h) + utf(image)
    data += struct.pack(">b", len(anims)) + b"".join(struct.pack(">bb", a, n) for a, n in anims)
    for row in rows:
        data += bytes(legend[c] for c in row) + bytes(len(row))
    write("%d.m" % level, data)


# Script steps: the opcodes are the cases of Script.executeAction (actions) and Script.checkCondition
# (conditions), their arguments the rows of Script.ACTION_ARG_TYPES / CONDITION_ARG_TYPES; packed with these:
B = lambda v: struct.pack(">b", v)
I = lambda v: struct.pack(">i", v)
Z = lambda v: struct.pack(">?", v)
S = utf


def body(steps):
    """A script body: s8 type 0, u8 step count, the steps."""
    return struct.pack(">bB", 0, len(steps)) + b"".join(steps)


def act(op, *args):
    return struct.pack(">bb", 3, op) + b"".join(args)


def cond(op, *args, kind=0):
    return struct.pack(">bb", kind, op) + b"".join(args)


def nest(steps):
    """A nested block: runs when its first condition holds, else the script goes on after it."""
    return b"\x04" + body(steps)


END = b"\x05"  # the end marker: ends the script (and every block around it)


def write_scripts(level, track, headers=(), loops=(), events=()):
    """A level's scripts: "/script/track<level>.s" (u8 n; n x {s8, body}, run once at the start),
    "/script/<level>.s" (u8 h; h x {s8, body, UTF event file}; u8 n; n x {s8, body}, run every tick) and
    the event files "/script/<name>" (one body, run when its header's conditions hold on fire).
    track, loops: [[steps]]; headers: [([condition steps], event file name)]; events: [(name, [steps])]."""
    write("script/track%d.s" % level, struct.pack(">B", len(track)) + b"".join(b"\0" + body(t) for t in track))
    write("script/%d.s" % level, struct.pack(">B", len(headers)) + b"".join(b"\0" + body(h) + utf(n) for h, n in headers)
          + struct.pack(">B", len(loops)) + b"".join(b"\0" + body(l) for l in loops))
    for name, steps in events:
        write("script/" + name, body(steps))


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


# The first level (20 x 24 tiles): '#' wall, 'o' rock (both block), 'F' the animated torch (blocks,
# two tiles high), 'D' the door tile (walkable floor), '.' floor. The player starts on cell (20, 24),
# tile (10, 12), facing right, three cells left of the rock at tile (12, 12).
LEVEL1 = [
    "####################",
    "#..................#",
    "#..................#",
    "#..................#",
    "#...oo.............#",
    "#..............o...#",
    "#..................#",
    "#..................#",
    "#......#####.......#",
    "#..................#",
    "#.......F..........#",
    "#..................#",
    "#...........o......#",
    "#..................#",
    "#..................#",
    "#..o...............#",
    "#..................#",
    "#..................#",
    "#...............o..#",
    "#......o...........#",
    "#.................D#",
    "#..................#",
    "#..................#",
    "####################",
]
# The second level (the level change leads here), on the first level's tile set.
LEVEL2 = [
    "################",
    "#..............#",
    "#..............#",
    "#..o......o....#",
    "#..............#",
    "#..............#",
    "#......##......#",
    "#..............#",
    "#..............#",
    "#..............#",
    "#..o......o....#",
    "#..............#",
    "#..............#",
    "#.............D#",
    "#..............#",
    "#..............#",
    "#..............#",
    "################",
]
TILES = {".": 0x00, "#": 0x81, "D": 0x02, "o": 0x83, "F": 0x84}
# Sheet t1: 0 floor, 1 wall, 2 door, 3 rock; sheet t1a (24 x 48, drawn every frame as tall tiles):
# the torch, frames 4 and 5, shown in turn every 180 ms in place of frame 4.
SHEETS = [(24, 24, "t1", 4), (24, 48, "t1a", 2)]
ANIMS = [(4, 2)]
# The level scripts' steps (the track script runs when the level starts, and again when a save of
# the level is loaded; then the level file's loop scripts run every frame, and fire on the NPC runs an
# event script). Waiting steps (the caption, the camera slide, flash, shake, curtain, countdown) hold
# the script, and the player's keys, until they end.
LEVEL1_TRACK = [
    # The level's music (op 30: "/midi/level1.mid", looped), the area banner (op 44) names the place a save shows.
    act(30, S("level1"), B(-1)),
    act(44, S("第一关")),
    # Fight, items and summons (issue 8): one of each enemy and actor kind, around the map (cells; the
    # player starts on cell (20, 24)), the enemies out of the first view: an enemy wakes (its spawn flash
    # ends) once it is on screen, then chases the player. A spawn does nothing while its typeId is there.
    # Stats rows and sprite kinds: main() (role.dat, write_actor). The enemies stay dead (actorId 1).
    act(39, S("山贼"), B(10), B(10), B(4), B(6), B(3), Z(False), B(1), B(0)),    # Brawler, top left corner
    act(39, S("弓手"), B(11), B(7), B(34), B(4), B(2), Z(False), B(1), B(0)),     # MonsterAgent (shoots), top right corner
    act(14, S("狼人"), B(12), B(11), B(4), B(40), B(3), Z(False), B(1), B(0)),    # Monster, bottom left corner
    act(43, B(13), B(12), B(4), B(26), S("野兔")),                              # MobEntity (passive), left edge
    act(38, B(14), B(21), B(34), B(40), B(1), S("箭塔")),                        # Tower (strikes within 12 cells), bottom right corner
    act(42, B(15), B(15), B(26), B(32), S("")),                                  # RepairDrone (heals the player near it)
    act(41, B(16), B(16), B(0), B(20), B(0), B(1), Z(False), S("云")),           # PatrolSprite: a cloud drifting right
    act(40, B(17), B(19), B(34), B(16), B(2), S("营地")),                        # Barracks (immune), right edge
    act(13, S("村长"), B(30), B(17), B(24), B(18), B(1), Z(False), B(4)),         # Mover NPC, above the start
    act(49, B(0), B(1), B(26), B(26)),                                           # item drops: a diamond and a
    act(49, B(0), B(4), B(22), B(30)),                                           # red potion near the start
    # Once per new game (script variable 90 still 0; a loaded save has it set): 200 diamonds for the
    # upgrade menu and one of each summon token (resources 7 米巴, 8 莉莉, 9 地战王), so the item page
    # ('#') can summon with 1, 3, 7. Then the opening: the hero's caption (op 58, portrait head0), the
    # camera slides to the door (op 23, tile (18, 20), 8 px a frame) and back to the hero (op 22), a flash
    # (33), a shake (32), the curtain closes and opens (34), and a 3 s countdown (21) that the script
    # waits out (op 46 with slot 0 only pauses a frame, after which the countdown's key holds it).
    nest([cond(2, B(90), B(0)), act(7, I(1), I(200)), act(7, I(7), I(1)), act(7, I(8), I(1)),
          act(7, I(9), I(1)),
          act(58, B(0), B(0), S("这里就是边境的村子了。听说村外闹山贼，先去找村长问问吧。")),
          act(23, B(18), B(20), B(8)), act(22, B(0), B(8)), act(33, B(0), Z(False)), act(32, B(0)),
          act(34, B(0)), act(34, B(1)), act(21, B(0), B(3)), act(46, B(0), Z(False)), act(0, B(90), B(1))]),
]
# Fire while facing the NPC 村长 (typeId 30; condition 12) runs an event script: e2.s once his quest
# was taken (variable 31 is 1), else e1.s.
LEVEL1_HEADERS = [([cond(2, B(31), B(1)), cond(12, B(30))], "e2.s"), ([cond(12, B(30))], "e1.s")]
LEVEL1_EVENTS = [
    # His captions (portrait head1), a message box (op 28, icon1), the choice (op 9: variable 31 = 1
    # accept, 2 refuse, 0 back): accepting gives 100 diamonds and goes on to the save offer (op 57, the
    # last step); refusing ends the talk there (the end marker).
    ("e1.s", [act(58, B(30), B(1), S("勇士，你来得正好！山贼、弓手和狼人占了村外，连东南角的箭塔也落到了他们手里。")),
              act(58, B(0), B(0), S("村长请讲，我能帮上什么忙？")),
              act(28, S("村长递来一张告示：凡能打倒村外的山贼、弓手和狼人者，赏钻石一百颗。"), B(1)),
              act(9, B(31), B(0), S("接下村长的委托吗？"), S("接受#拒绝")),
              nest([cond(2, B(31), B(1)), act(58, B(30), B(1), S("太好了！这一百颗钻石你先拿去。打倒山贼、弓手和狼人，村子就得救了！")),
                    act(7, I(1), I(100))]),
              nest([cond(2, B(31), B(2)), act(58, B(30), B(1), S("唉……你再考虑考虑吧。")), END]),
              act(57)]),
    ("e2.s", [act(58, B(30), B(1), S("打倒山贼、弓手和狼人吧！小心箭塔，东南角的门通往下一关。"))]),
]
LEVEL1_LOOPS = [
    # Victory (op 45: the win effect ef9, then the stats dialog) once the quest is taken and its enemies, the
    # Brawler, MonsterAgent and Monster, are gone (condition 5); variable 21 makes it once.
    [cond(2, B(31), B(1)), cond(2, B(21), B(0)), cond(5, B(10)), cond(5, B(11)), cond(5, B(12)),
     act(0, B(21), B(1)), act(45)],
    # After the victory, the achievement 16 通关英雄 (op 46, shown with ef8, then its reward dialog), once.
    [cond(2, B(21), B(1)), cond(2, B(22), B(0)), act(0, B(22), B(1)), act(46, B(16), Z(True))],
    # The door: the player on any of the door tile's four cells (an any-of run of condition 0) goes to
    # level 2, cell (8, 4) facing down (op 24).
    [cond(0, B(0), B(36), B(40), kind=2), cond(0, B(0), B(37), B(40), kind=2), cond(0, B(0), B(36), B(41), kind=2),
     cond(0, B(0), B(37), B(41), kind=2), act(24, B(2), B(8), B(4), B(1))],
]
LEVEL2_TRACK = [act(44, S("第二关"))]  # the area banner, the place a save shows



def main():
    # The soft-key hints (GameCanvas draws ok at the bottom left, cancel at the bottom right)
    write_button("ok", 32, 16, "2e8b3e", "确定")
    write_button("cancel", 32, 16, "b03030", "返回")
    # ef45: the title screen's animation (TitleScreen draws ef45_0), four 32x32 frames
    write_effect("ef45", 32, 32, 4, "a040c0", (-16, 16, -32, 0))
    # Music: the title theme (ActionHandler.playSound("title", -1))
    write_midi("title", [(60, 1), (64, 1), (67, 1), (72, 2), (67, 1), (64, 1), (60, 2)])

    # A new game: the hero's name, start level, cell x, y, facing (3 right), a script variable and its value
    write_table("game.dat", [("mainrole", ["艾伦", 1, 20, 24, 3, 0, 0])])
    # Actor stats by id: label, kind, class, max HP, max MP, attack, defence (stored), defence,
    # two stored, kill reward, three drop items, three skills. 1-3 are the summons; the enemies' rows are
    # keyed by their kind (class: 0 Brawler, 1 MonsterAgent; stored only for the other classes).
    write_table("role.dat", [("1", ["莉莉", 1, 1, 3000, 100, 300, 50, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0]),
                             ("2", ["米巴", 2, 0, 3000, 100, 350, 50, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0]),
                             ("3", ["地战王", 3, 0, 5000, 100, 500, 80, 120, 0, 0, 0, 0, 0, 0, 0, 0, 0]),
                             ("7", ["弓手", 7, 1, 1600, 100, 250, 40, 40, 0, 0, 60, 1, 1, 4, 0, 0, 0]),
                             ("10", ["山贼", 10, 0, 2000, 100, 220, 50, 50, 0, 0, 80, 1, 4, 1, 0, 0, 0]),
                             ("11", ["狼人", 11, 0, 2500, 100, 260, 60, 60, 0, 0, 100, 1, 5, 2, 0, 0, 0]),
                             ("12", ["野兔", 12, 0, 800, 0, 0, 20, 20, 0, 0, 30, 1, 1, 3, 0, 0, 0]),
                             ("21", ["箭塔", 21, 0, 3000, 100, 200, 80, 80, 0, 0, 150, 6, 7, 8, 0, 0, 0])])
    # Items by id: name, category (0 diamond, 1 max HP, 2 max MP, 3-4 heal, 6-8 summon tokens), attack, defence
    write_items([(1, "钻石", 0, 0, 0), (2, "力量果", 1, 200, 0), (3, "精神果", 2, 0, 20), (4, "红药", 3, 800, 0),
                 (5, "蓝药", 4, 1500, 0), (6, "米巴之证", 6, 0, 0), (7, "莉莉之证", 7, 0, 0), (8, "地战王之证", 8, 0, 0)])
    # The hero's four skills (keys 1, 3, 7, 9), five levels each: id, name, MP, damage bonus, next id, cooldown s
    write_skills([(first + lvl, "%s%d级" % (name, lvl + 1), mp, bonus * (lvl + 1), first + lvl + 1 if lvl < 4 else -1, cooldown)
                  for first, name, mp, bonus, cooldown in ((40, "旋风斩", 20, 50, 3), (45, "冲击波", 30, 80, 4),
                                                           (50, "烈焰斩", 40, 100, 5), (55, "雷霆一击", 60, 200, 10))
                  for lvl in range(5)])

    # The hero r0: a blue body (record 0, record 1 when hurt) and a sword in image slot 1 (swapped for
    # /sword_<n>.bin by weapon upgrades). Art faces right; the game mirrors it for left.
    write_part_image("r0", 20, 30, 2, 1, "3070e0")
    write_part_image("r0s", 6, 22, 1, 1, "e8e8f0")
    for level, rgb in enumerate(["a0e0ff", "ffd040", "ff6040", "c060ff"], 1):
        write_image("sword_%d" % level, 6, 22, [(0, 0, 6, 22, rgb)])
    body, hurt, sword = (0, 0, -10, -30, -1), (0, 1, -10, -30, -1), (1, 0, 8, -28, -1)
    raised, swung = (1, 0, -2, -50, -1), (1, 0, 10, -20, -4)
    layouts = [((0, 0, 0, 0), [body, sword]),                                        # 0 stand
               ((0, 0, 0, 0), [(0, 0, -10, -32, -1), (1, 0, 8, -30, -1)]),          # 1 walk (a step up)
               ((0, 0, 0, 0), [hurt, sword]),                                        # 2 hurt
               ((0, 0, 0, 0), [(0, 1, -15, -20, -4)]),                               # 3 down
               ((0, 0, 0, 0), [body, raised]),                                       # 4 sword up
               ((6, 30, -12, 0), [body, swung]),                                     # 5 strike
               ((6, 30, -12, 6), [body, swung]),                                     # 6 strike that knocks back
               ((6, 42, -24, 12), [body, swung])]                                    # 7 skill strike
    frames = {0: [0], 2: [1, 0], 4: [2], 6: [3, 3], 8: [4, 5, 5], 10: [4, 5, 5], 12: [4, 5, 5], 14: [4, 6, 6],
              16: [4, 4, 4, 4, 7, 4, 4, 4, 4, 7], 18: [4] * 9 + [7] + [4] * 3, 20: [4] + [7] * 13 + [4],
              22: [4] * 9, 24: [4, 5, 5], 26: [0], 28: [0]}
    write_sprite_set("r0", [(0, "r0"), (1, "r0s")], layouts, [("r0_%d" % n, f) for n, f in sorted(frames.items())])
    write_image("0", 24, 9, [(0, 0, 24, 9, "202020")])                                # shadow
    write_image("face00", 96, 28, [(0, 0, 96, 28, "3070e0")])                         # ultimate banner
    # Effects the hero loads: ef1 hit, ef2 critical, ef12 spawn flash, ef13 dodge, ef31 spark, ef32
    # skill 0 bubble, ef33 vanish, ef34 finishing mark; skills 1 and 3: ef27, ef26 then ef10
    write_effect("ef1", 24, 24, 2, "ffe040")
    write_effect("ef2", 32, 32, 2, "ff4040")
    write_effect("ef12", 32, 40, 3, "f0f0ff")
    write_effect("ef13", 24, 24, 2, "80ffff")
    write_effect("ef31", 16, 16, 2, "ffff80")
    write_effect("ef32", 48, 36, 4, "40c0ff", (-30, 30, -24, 12))
    write_effect("ef33", 32, 40, 3, "c080ff")
    write_effect("ef34", 16, 16, 2, "ff8000")
    write_effect("ef27", 40, 24, 4, "ff80ff", (-128, 127, -24, 24))
    write_effect("ef26", 64, 48, 18, "ffa0a0", (-60, 60, -48, 24))
    write_effect("ef10", 32, 64, 3, "ffd000")

    # The other actors (write_actor; the sets each class loads: 9-resources.md), enemies in reds, oranges
    # and purples, the allies and helpers in pinks, cyans and greens, and the enemies' portraits
    # (card<kind>) for the enemy bar.
    write_actor(10, 20, 28, "d03030", {0: ".", 2: ".^", 4: "h", 6: "hh", 8: ".x."})                  # Brawler
    write_actor(7, 18, 28, "f09020", {0: ".", 2: ".^", 4: "h", 6: "hh", 8: "...."})                  # MonsterAgent
    write_actor(11, 24, 30, "9030b0", {0: ".", 2: ".^", 4: "h", 6: "hh", 8: ".x.", 10: ".x.", 12: "."})  # Monster
    write_actor(12, 20, 14, "a06830", {0: ".^", 2: "h", 4: "hh", 6: "."})                           # MobEntity
    write_actor(21, 28, 44, "904848", {0: ".", 1: ".", 2: ".^.", 3: ".^.", 4: "h", 5: "h", 6: "hhh"})   # Tower
    write_actor(19, 40, 30, "c0a070", {0: ".", 1: ".", 2: "."})                                      # Barracks
    write_actor(17, 18, 30, "e0e040", {0: ".", 2: ".^", 4: "h", 6: "h", 8: "."})                     # Mover NPC
    write_actor(15, 16, 16, "40d040", {0: ".^"})                                                     # RepairDrone
    write_actor(16, 48, 20, "f0f0f0", {0: "."})                                                      # PatrolSprite
    write_actor(1, 18, 28, "ff80c0", {0: ".", 2: ".^", 10: "....", 12: "^."})                        # 莉莉 (AiUnit)
    write_actor(2, 18, 28, "40c8c8", {0: ".", 2: ".^", 10: ".xx", 12: "^."})                         # 米巴 (Hero)
    write_actor(3, 22, 32, "60e0a0", {0: ".", 2: ".^", 10: ".xx", 12: "^."})                         # 地战王 (Hero)
    for kind, rgb in ((7, "f09020"), (10, "d03030"), (11, "9030b0"), (12, "a06830"), (21, "904848")):
        write_image("card%d" % kind, 24, 24, [(0, 0, 24, 24, rgb)])
    # Their effects: ef22 the arrow (MonsterAgent 7, 莉莉), ef35 莉莉's hit effect, ef20 the tower's strike,
    # ef8 the achievement
    write_effect("ef22", 16, 8, 2, "ffe080", (-12, 12, -12, 0))
    write_effect("ef35", 24, 24, 2, "ff60a0")
    write_effect("ef20", 24, 36, 4, "ff4080", (-12, 12, -12, 0))
    write_effect("ef8", 64, 32, 4, "ffd700")
    # Scripted play: the victory effect ef9, the caption portraits head0 (the hero) and head1 (村长),
    # the message box's icon1 (a notice), the first level's music
    write_effect("ef9", 96, 48, 6, "ffe060")
    write_image("head0", 40, 40, [(0, 0, 40, 40, "283048"), (10, 6, 20, 22, "f0c8a0"), (6, 26, 28, 14, "3070e0")])
    write_image("head1", 40, 40, [(0, 0, 40, 40, "283048"), (10, 6, 20, 22, "f0c8a0"), (6, 26, 28, 14, "e0e040")])
    write_text("icon1", 40, 40, ["告示"], "402000", "f0d890", 14)
    write_midi("level1", [(57, 1), (60, 1), (64, 2), (62, 1), (60, 1), (57, 2), (55, 1), (57, 3)])
    # The lose screen's music (BattleGame.startLoseScreen: playSound("lose", 1))
    write_midi("lose", [(64, 1), (62, 1), (60, 1), (59, 1), (57, 3)])

    # Battle images (ImageRes.loadBattleImages): digit strips (cells 0-9, then ':' '/' '#', then '%' '+' '*' 'x')
    # (injure and critical: the ten digits alone, FloatEffect cuts both at injure's width / 10)
    digits = list("0123456789/+")
    write_text("injure", 9, 12, digits[:10], "ffffff")
    write_text("critical", 9, 12, digits[:10], "ff4040")
    write_text("hp", 8, 11, digits, "40ff40")
    write_text("mp", 8, 11, digits, "40a0ff")
    write_text("num_0_0", 30, 36, digits, "ffffff", size=32)
    write_text("num_0", 30, 36, digits, "ffa020", size=32)
    write_text("keynum", 9, 11, digits, "ffff80")
    write_text("num_2", 7, 11, digits[:11] + ["x"], "ffffff", size=10)
    write_text("num_stone", 6, 7, digits[:11] + ["x"], "ffffff", "202030", 8)
    write_text("miss", 40, 16, ["闪避"], "ffffff", size=14)
    write_text("uplevel", 40, 16, ["升级"], "ffff40", size=14)
    write_text("critical_word", 30, 15, ["暴击"], "ff4040", size=13)
    write_text("hit", 48, 20, ["连击"], "ffa020", size=16)
    write_text("hit_white", 48, 20, ["连击"], "ffffff", size=16)
    write_text("no_mp", 60, 20, ["MP不足"], "40a0ff", size=14)
    # The HUD: panel with the hero's portrait, HP (red) and MP (blue) bars, the skill page (four
    # blue slots) and the item page (three green slots), slot overlays, diamond icon, corners
    write_image("ui_5", 154, 60, [(0, 0, 150, 46, "283048"), (4, 4, 30, 38, "3070e0")])
    write_image("ui_6", 105, 10, [(0, 0, 105, 6, "e03030"), (0, 6, 105, 4, "3060e0")])
    write_image("ui_13", 214, 23, [(i * 21, 0, 22, 23, "4060c0") for i in range(4)]
                + [(107 + i * 21, 0, 22, 23, "40a040") for i in range(3)])
    write_image("ui_14", 154, 23, [(i * 22, 0, 22, 23, "707070") for i in range(7)])
    write_image("ui_7", 43, 70, [(0, 0, 43, 70, "283048")])
    write_image("ui_8", 85, 31, [(0, 0, 85, 31, "583028")])
    write_image("ui_9", 16, 16, [(0, 0, 16, 16, "40e0e0")])
    write_text("ui_10", 60, 16, ["状态"], "ffffff", "283048", 12)
    for i, rgb in enumerate(["40e0e0", "e04040", "4040e0", "ff6060", "6060ff", "a0a0a0", "c08040", "e080c0", "80c040"]):
        write_image("item%d" % i, 16, 16, [(0, 0, 16, 16, rgb)])
    write_image("menu", 16, 16, [(0, 0, 16, 16, "808080")])
    write_image("screen_injure", 24, 24, [(i % 3 * 8, i // 3 * 8, 8, 8, "c02020") for i in range(9)])
    write_image("critical_effect", 82, 113, [(0, 0, 82, 113, "e04020")])
    write_image("numframe", 40, 24, [(0, 0, 40, 24, "303048")])
    # The loading board: the level plan's tiles (30 of 24 x 24) and the marks: me, goal, quest
    write("ui_15.bin", packed_image(24, 24, 10, 3, "50a050"))
    write_text("ui_16", 25, 20, ["我", "终", "任"], "ffffff", "c03030", 14)
    # The in-game menu (HomeMenu): tab icons (row 0 selected, row 1 not), the tiled background, the
    # logo (59 high: the tab row's tap boxes sit below it), the status labels and the rewards' headers
    tabs = ["状态", "升级", "地图", "成就", "系统"]
    write_tabs("system_menu", 41, 19, [(tabs, "402000", "f0c040"), (tabs, "d0d0d0", "505868")], 12)
    write_image("background", 114, 114, [(0, 0, 114, 114, "1c2438")])
    write_text("sign", 160, 59, ["菜单"], "ffffff", "603020", 24)
    write_text("ui_11", 25, 13, ["生命", "魔法", "攻击", "防御", "武器", "铠甲"], "ffffff", "305070", 11)
    write_text("ui_12", 56, 13, ["成就条件", "奖励"], "ffffff", "305070", 11)

    # The levels: tile sheets, maps, scripts
    write_image("t1", 96, 24, [(0, 0, 24, 24, "5a8a4a"), (24, 0, 24, 24, "8a8a96"), (48, 0, 24, 24, "b08040"),
                               (72, 0, 24, 24, "5a8a4a"), (76, 4, 16, 16, "505050")])
    write_image("t1a", 48, 48, [(0, 0, 24, 48, "e07020"), (24, 0, 24, 48, "f0d040")])
    write_map(1, LEVEL1, SHEETS, ANIMS, TILES)
    write_map(2, LEVEL2, SHEETS, ANIMS, TILES)
    write_scripts(1, [LEVEL1_TRACK], LEVEL1_HEADERS, LEVEL1_LOOPS, LEVEL1_EVENTS)
    write_scripts(2, [LEVEL2_TRACK])


if __name__ == "__main__":
    main()
