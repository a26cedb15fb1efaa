#!/usr/bin/env python3
"""Writes the data files of game.MainMidlet (jar folder /a/) into this script's folder.

Run:  python3 make.py      (stdlib only; all values are readable tables below)
Formats (big-endian) follow the reading code in src/main/java/game.
"""
import os, struct

OUT = os.path.dirname(os.path.abspath(__file__))
def be(fmt, *v): return struct.pack('>' + fmt, *v)
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)

# ---------------------------------------------------------------- strings (l)
# 321 ids in 15 groups. Group 0 (menus, level select, shared) is loaded at start; groups 3..13 are the
# per-level groups (loadStageLayers); group 14 is loaded by startLevel (in-game texts, ids 311..320).
GROUP_STARTS = [0, 110, 120] + [130 + 15 * k for k in range(11)] + [295, 321]  # 15 starts + end
LEVELS = ["Green Meadow", "Windmill Hill", "Misty Woods", "Old Quarry", "Sunny Beach",
          "Coral Caves", "Frozen Lake", "Snowy Peaks", "Dusty Canyon", "Sky Castle"]
S = {
    2: "Yes", 3: "No", 4: "%1?",                 # confirm: %1 = the item's own text (replacePlaceholder)
    5: "Select", 6: "Back", 7: "Change", 8: "Exit", 9: "Resume", 10: "On", 11: "Off",
    12: "Options", 13: "Paused", 14: "About", 15: "Help", 16: "More games", 17: "Bonus stages",
    18: "Locked", 19: "Please wait",           # drawLoading adds the dots itself
    20: "Play", 21: "Options", 22: "Help", 23: "About", 24: "Bonus stages", 25: "Exit", 26: "Sound",
    27: "OK", 28: "All goals of this level reached!", 29: "Enable sound", 30: "Vibration",
    31: "Bonus levels", 32: "Select level", 33: "Reset progress", 34: "Resume", 35: "Quit level",
    36: "Back", 37: "Yes", 38: "Back", 39: "No lives left!", 40: "A new level is open!",
    41: "Level completed!", 42: "This level is still locked. Finish the level before it first.",
    43: "Complete every level to open a bonus stage. Find the bonus stages in the main menu.",
    44: "No", 45: "More games", 46: "Restart room", 47: "Restart from first room",
    48: "Exit to level select", 49: "Volume",
    60: "Goal 1", 61: "Goal 2", 62: "Goal 3", 63: "Goal 4", 64: "Stage",
    65: "Bonus stage 1", 66: "Bonus stage 2", 67: "Skip", 68: "Bonus stage 3", 69: "Version 1.0.0",
    70: "Bonus stage 1 is locked.\n\nOpen all ten levels and clear rooms 1, 2 and 3 of the last level to open it.",
    71: "Bonus stage 2 is locked.\n\nComplete every level to open it.",
    72: "Bonus stage 3 is locked.\n\nComplete every level again in time attack to open it.",
    73: "Help the little hero through ten levels full of rooms, doors, ladders and switches.\n\n"
        "Left/Right or 4/6: walk\nUp or 2: jump, climb up\nDown or 8: climb down\n"
        "Fire or 5: use a door, push or pick up\nRight soft key: pause menu\n\n"
        "Each level has a hall with four doors. Clear the rooms behind doors 1, 2 and 3 to open the next level. "
        "The number at door 4 counts the coins still missing in those rooms: collect them all and clear room 4 "
        "to complete the level.",
    74: "Puzzle Rooms\n\nA game in ten levels and three bonus stages.\n\n"
        "Placeholder graphics and sounds; game data rebuilt from the reading code.",
    75: "Find more games on our web site. Press Select to open it, or Back to return.",
}
for i, n in enumerate(LEVELS): S[50 + i] = n
S.update({300: "Press 5 to talk", 301: "Hello! A key lies over there. Shall I show you?",
          302: "No, thanks", 303: "Yes, please", 311: "Not tried yet", 313: "Reach the exit door",
          315: "Room cleared!", 316: "Well done!", 317: "New best time!", 318: "No time set yet",
          319: "Find %1 to open the last door.", 320: "all the coins"})
STRINGS = [S.get(i, "") for i in range(321)]

def make_l():
    data, offs = b"", []
    for g in range(15):
        offs.append(len(data))
        for i in range(GROUP_STARTS[g], GROUP_STARTS[g + 1]):
            u = STRINGS[i].encode('utf-8'); data += be('H', len(u)) + u
    return data, offs

# ---------------------------------------------------------------- menus (fo[730..891])
# item id: (type, param, state, text id)  type 1 submenu(param=menu) 2 command 3 action 4 toggle 5 slider
# param 1 on types 2/3 = ask strings[4] first. Fixed ids: 5 exit, 7 splash sound, 9 reset, 10 resume,
# 12 back, 13 yes, 14 no, 15 more games; 11/16/17/18 pause actions (handleStateCommand).
ITEMS = {0: (1, 10, 0, 20),  1: (1, 1, 0, 21),  2: (1, 4, 0, 22),  3: (1, 3, 0, 23),  4: (1, 6, 0, 24),
         5: (2, 1, 0, 25),   6: (4, 0, 0, 26),  7: (2, 1, 0, 29),  8: (4, 1, 0, 30),  9: (3, 1, 0, 33),
         10: (2, 0, 0, 34),  11: (3, 1, 0, 35), 12: (2, 0, 0, 36), 13: (2, 0, 0, 37), 14: (2, 0, 0, 44),
         15: (1, 5, 0, 45),  16: (3, 1, 0, 46), 17: (3, 1, 0, 47), 18: (3, 0, 0, 48), 19: (5, 0, 0, 49),
         20: (3, 0, 0, 65),  21: (3, 0, 0, 66), 22: (3, 0, 0, 68)}
LIST, TEXT, CUSTOM = 0, 1, 2
MENUS = [  # (type, title, items | text id)
    (LIST, 12, [0, 4, 1, 2, 3, 5, -1]),   # 0 main; prepareMainMenu puts 15 after item 3 (last -1 is the spare)
    (LIST, 12, [19, 8, 9]),               # 1 options (the volume row's left soft key turns sound on/off)
    (LIST, 13, [10, 16, 17, 18, 11, 1, 9]),  # 2 pause (9 hidden in game by startLevel)
    (TEXT, 14, 74),                       # 3 about (+ "\n\n" + strings[69])
    (TEXT, 15, 73),                       # 4 help
    (TEXT, 16, 75),                       # 5 more games (Select opens X-Mrg-GMG-URL)
    (LIST, 17, [20, 21, 22]),             # 6 bonus list
    (TEXT, 18, 70), (TEXT, 18, 71), (TEXT, 18, 72),  # 7..9 bonus locked
    (CUSTOM, 32, None),                   # 10 level carousel
]
def menu_table():
    blocks, offs = [], []
    for typ, title, body in MENUS:
        offs.append(len(blocks))
        blocks += [typ, title] + ([len(body)] + body if typ == LIST else [1, body] if typ == TEXT else [])
    assert len(blocks) <= 59, len(blocks)
    blocks += [0] * (59 - len(blocks))
    return blocks + offs + [v for k in range(23) for v in ITEMS[k]]

# ---------------------------------------------------------------- keys (fo[0..43]) = MIDP keyCode + 50
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK, K2, K4, K5, K6, K8 = 49, 48, 47, 46, 45, 44, 43, 100, 102, 103, 104, 106
KEYS = [UP, K2, DOWN, K8, LEFT, K4, RIGHT, K6,      # dialog up/down, level select left/right
        UP, K2, UP, K2, DOWN, K8, DOWN, K8, LEFT, K4, LEFT, K4, RIGHT, K6, RIGHT, K6,  # game directions
        FIRE, K5, LSK,                              # 24..26 game / level select fire
        UP, K2, DOWN, K8, FIRE, K5, LSK, 0, 0,       # 27..33 menu up/down/select, 34/35 unused
        FIRE, K5, LSK, RSK,                         # 36..39 splash skip (fo[31] must be here)
        RIGHT, K6, LEFT, K4]                        # 40..43 option +1 / -1

# ---------------------------------------------------------------- palette (p) and images (g0..g13)
PAL = [0x000000, 0xFFFFFF, 0x909090, 0x505050, 0xE03030, 0x801818, 0xF8E040, 0xF09020, 0x40C040,
       0x206020, 0x4070F0, 0x203880, 0xA06830, 0x603818, 0x40E0E0, 0xA040C0, 0xF090B0, 0xA0D0F8]
BLACK, WHITE, GREY, DGREY, RED, DRED, YELLOW, ORANGE, GREEN, DGREEN, BLUE, DBLUE, BROWN, DBROWN, \
    CYAN, PURPLE, PINK, LBLUE = range(1, 19)
def rgb565(c): return ((c >> 19 & 31) << 11) | ((c >> 10 & 63) << 5) | (c >> 3 & 31)

# id: (w, h, fill, border, transform copies); ids not listed get DEFAULT_* sizes below
IMG = {4: (64, 56, ORANGE, DBROWN, []), 5: (120, 40, YELLOW, DRED, []),          # logo pieces
       6: (20, 42, BROWN, DBROWN, [4]), 7: (20, 42, BROWN, BROWN, []),           # box frame edge / middle
       8: (40, 40, LBLUE, BLUE, []), 9: (40, 40, PINK, PURPLE, []),              # level select backdrops
       10: (14, 42, BROWN, DBROWN, [4]), 11: (10, 100, DBROWN, BLACK, []),       # bridge end cap, post
       12: (60, 20, GREY, DGREY, []), 13: (60, 20, GREEN, DGREEN, []),           # pedestal locked/open
       58: (18, 18, YELLOW, ORANGE, []), 59: (20, 20, YELLOW, ORANGE, []), 60: (22, 22, YELLOW, ORANGE, []),
       61: (15, 15, YELLOW, ORANGE, [1, 2, 3]), 62: (18, 18, WHITE, BLUE, []),  # coin, clock
       65: (16, 24, RED, DRED, [1, 3]),                                          # arrow
       66: (40, 48, GREEN, DGREEN, []), 67: (40, 48, PURPLE, BLACK, []), 68: (48, 64, BLUE, DBLUE, []),
       69: (64, 56, ORANGE, RED, []), 70: (64, 56, ORANGE, YELLOW, []),          # intro actors
       71: (100, 56, CYAN, DBLUE, []), 72: (60, 50, PINK, PURPLE, []),          # menu logo pieces
       475: (65, 76, LBLUE, DBLUE, []), 482: (18, 18, RED, DRED, []), 491: (16, 16, WHITE, GREY, [6, 1, 5]),
       492: (16, 16, WHITE, GREY, [4]), 534: (20, 20, GREY, BLACK, [])}
for lv in range(10):                                                            # level icons locked/open
    IMG[14 + 2 * lv] = (48, 44, GREY, DGREY, []); IMG[15 + 2 * lv] = (48, 44, GREEN + lv % 2 * 2, BLACK, [])
for d in range(12):                                                             # 0-9 / : normal, highlighted
    IMG[34 + d] = (11, 15, WHITE, DGREY, []); IMG[46 + d] = (11, 15, YELLOW, ORANGE, [])
for i in list(range(476, 500)):
    IMG.setdefault(i, (16, 16, CYAN, DBLUE, []))

# frame groups: g0 always loaded, g1 splash, g2 menus, g3..g12 per level (ids 73..474), g13 in game
GROUPS = [[0, 1, 2, 3, 4, 5, 6, 7] + list(range(34, 63)) + [65], list(range(66, 71)),
          list(range(8, 34)) + [63, 64, 71, 72]]
GROUPS += [list(range(73 + 41 * k, min(73 + 41 * (k + 1), 475))) for k in range(10)] + [list(range(475, 571))]
assert sorted(sum(GROUPS, [])) == list(range(571))

def image(i):
    w, h, fill, border, copies = IMG.get(i, (16, 16, GREY, DGREY, []) if i >= 475 else (8, 8, GREY, DGREY, []))
    px = bytes(border if x in (0, w - 1) or y in (0, h - 1) else fill for y in range(h) for x in range(w))
    return w, h, px, copies

def make_frames():
    fo_groups, first_slot, files, slot = [], [0] * 571, [], 0
    for ids in GROUPS:
        fo_groups.append(slot); data = b""
        for i in ids:
            w, h, px, copies = image(i)
            assert w * h + h + 3 * len(PAL) + 200 < 11600
            first_slot[i] = slot; slot += 1 + len(copies)
            data += be('HHB', w, h, 0) + px + bytes([len(copies)] + copies)
        files.append(data)
    fo_groups.append(slot)
    assert slot <= 1036
    return fo_groups, first_slot, files

# ---------------------------------------------------------------- sounds (s): 60 ids in 12 groups
def wav(freq, ms, rate=8000):
    n = rate * ms // 1000
    pcm = bytes(int(128 + 100 * (1 - k / n) * (1 if (k * freq * 2 // rate) % 2 else -1)) for k in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)          # PCM, mono, 8-bit
    return b"RIFF" + struct.pack('<I', 36 + n) + b"WAVEfmt " + struct.pack('<I', 16) + fmt + \
        b"data" + struct.pack('<I', n) + pcm

def vlq(n): return bytes([0x80 | n >> 7, n & 127]) if n >= 128 else bytes([n])
def midi(notes, tick=96):
    ev = bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 0])   # tempo 120 bpm, piano
    for note, length in notes:                                   # note on, then note off after length
        ev += bytes([0, 0x90, note, 96]) + vlq(length) + bytes([0x80, note, 0])
    ev += bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + be('IHHH', 6, 0, 1, tick) + b"MTrk" + be('I', len(ev)) + ev

TUNE = [(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (69, 48), (65, 48), (67, 144)]
# sound id: (type, player slot, length ms, bytes); type 1 = audio/midi, 3 = audio/x-wav, 0 = none.
# Every sound has a slot of its own. A MIDI sound keeps MIDI sounds of lower priority out for its length.
SOUNDS = {0: (1, 0, 2750, midi(TUNE)),        # intro tune (splash)
          1: (3, 1, 50, wav(1200, 50)),       # click
          2: (3, 2, 200, wav(880, 200)),      # unlock jingle (level select)
          **{3 + n: (3, 3 + n, 60, wav(300 + 100 * n, 60)) for n in range(8)},   # script sound 256 + n
          11: (1, 11, 1000, midi([(67, 48), (64, 48), (60, 96)])),               # room failed
          17: (3, 12, 60, wav(660, 60)),      # dialog opens
          18: (3, 13, 60, wav(520, 60)),      # dialog closes
          21: (1, 14, 1000, midi([(72, 48), (76, 48), (79, 96)])),               # room cleared jingle
          22: (3, 15, 100, wav(990, 100)),    # result: next prompt
          23: (3, 16, 100, wav(1100, 100)),   # result: time record prompt
          24: (1, 17, 2750, midi([(note - 5, length) for note, length in TUNE])),  # music of rooms 1..4
          **{41 + k: (3, 18 + k, 60, wav(400 + 50 * k, 60)) for k in range(8)},  # an enemy spots the player
          **{49 + L: (1, 26 + L, 2750, midi([(note + 1 + L, length) for note, length in TUNE]))
             for L in range(10)}}             # level L's hall music (b0 animFrames point here)
# (first id, count): group 0 is loaded from the start on; group 1 + L with level L (group 1 also for the
# splash, group 2 for the menus); group 11 with the bonus level, which plays no music
SOUND_GROUPS = [(0, 49)] + [(49 + L, 1) for L in range(10)] + [(59, 0)]

def make_s():
    data, offs = b"", [0] * 60
    for first, count in SOUND_GROUPS:
        for sid in range(first, first + count):
            offs[sid] = len(data)
            if sid in SOUNDS: data += SOUNDS[sid][3]
    return data, offs

# ---------------------------------------------------------------- animation chunks (k0..k10)
K_SIZES = [606, 4360, 6231, 6642, 8292, 20561, 18745, 6432, 4740, 8216, 12885]
IMAGE, RECT, TILED, NESTED, ARC, LINE = range(6)
def rec(w, h, cmds, ox=0, oy=0, frames=1):
    """cmds: (kind, args, mask); args with mask bit set are lists of one value per frame."""
    out = [frames, ox, oy, w, h]
    for kind, args, mask in cmds:
        out.append(kind << 8 | len(args))
        if frames > 1: out.append(mask)
        for a in args: out += a if isinstance(a, list) else [a]
    return out + [0]
def chunk_offsets(entries, default):
    n = max(entries) + 1                      # entry table, then records; missing entries share `default`
    table, pos = [n] + [1 + n] * n, 1 + n + len(default)
    for e, r in sorted(entries.items()):
        table[1 + e] = pos; pos += len(r)
    return table[1:]
def chunk(entries, size, default):
    table = [max(entries) + 1] + chunk_offsets(entries, default)
    data = table + list(default) + sum((r for e, r in sorted(entries.items())), [])
    assert len(data) <= size, (len(data), size)
    return b"".join(be('h', v if v < 32768 else v - 65536) for v in data + [0] * (size - len(data)))

c = lambda name: rgb565(PAL[name - 1])
BOX = rec(8, 8, [(RECT, [0, 0, c(GREY), 8, 8], 0)], 4, 8)
def figure(body, head): return rec(20, 24, [(RECT, [2, 8, c(body), 16, 16], 0), (ARC, [4, 0, c(head), 12, 12], 0),
                                            (RECT, [12, 3, c(BLACK), 2, 3], 0)], 10, 24)
def blob(col, w, h, arc=False): return rec(w, h, [(ARC if arc else RECT, [0, 0, c(col), w, h], 0)], w // 2, h)
# chunk 0 animations (key = entry); 100.. are the room things. 100 is also the animation time (ms) in the records
PLAYER_ANIM, ENEMY_ANIM, NPC_ANIM, GATE_ANIM, KEY_ANIM, CRATE_ANIM, ITEM_ANIM, ROCK_ANIM = range(100, 108)
K0 = {0: BOX,
      1: rec(240, 110, [(RECT, [0, 0, c(LBLUE), 240, 110], 0), (ARC, [20, 20, c(WHITE), 60, 24], 0),
                        (ARC, [140, 40, c(WHITE), 70, 26], 0), (ARC, [0, 70, c(GREEN), 130, 40], 0),
                        (ARC, [110, 80, c(DGREEN), 130, 30], 0)]),                 # sky strip (menus, intro)
      2: rec(16, 16, [(ARC, [0, 0, [c(YELLOW), c(WHITE), c(ORANGE)], 16, 16], 4)], 8, 8, 3),  # sparkle
      6: rec(12, 12, [(ARC, [0, 0, [c(WHITE), c(LBLUE), c(BLUE)], 12, 12], 4)], 6, 12, 3),   # splash
      PLAYER_ANIM: figure(RED, PINK), ENEMY_ANIM: figure(PURPLE, DRED), NPC_ANIM: figure(GREEN, PINK),
      GATE_ANIM: rec(28, 56, [(RECT, [4, 0, [c(GREY), c(DBROWN), c(BLACK)], 20, [6, 56, 56]], 4 | 16)], 0, 8, 3),
      KEY_ANIM: blob(YELLOW, 14, 14, True), CRATE_ANIM: blob(BROWN, 24, 24), ITEM_ANIM: blob(PURPLE, 16, 16),
      ROCK_ANIM: blob(DGREY, 20, 20, True)}

# ---------------------------------------------------------------- rooms and levels (b0)
# Room map characters -> tile codes (the three scans of loadLevel): '.' empty, '#' block, '=' one-way ledge,
# 'H' ladder, 'T' ladder top (solid), '^' hazard, 'o' crate (trap group 0, push/carry), '*' target,
# 'W' switchable wall 0, 'S' trigger tile 0, 'B' obstacle group 0, digits: door n (73+n).
CODES = {'.': 0, '#': 12, '=': 18, 'H': 30, 'T': 34, '^': 24, 'o': 36, '*': 42, 'W': 43, 'S': 103, 'B': 88}
HUB = ["############"] + ["#..........#"] * 9 + ["#0.1.2.3.4.#", "############"]  # a free tile between doors
# room 1: carry and throw the crate, fire, jump the block, climb over the column, the switch opens the wall,
# the key opens the gate, a target, door 1 leads past the last column to an enemy that chases the player
def rows_with(w, h, marks):
    rows = [list("#" + "." * (w - 2) + "#") for _ in range(h)]
    rows[0] = rows[-1] = list("#" * w)
    for x, y, ch in marks: rows[y][x] = ch
    return ["".join(r) for r in rows]
PLAY = rows_with(32, 12, [(1, 10, '0'), (2, 10, 'o'), (7, 10, '#'), (10, 6, 'T'), (14, 10, 'S'), (16, 9, 'W'),
                          (16, 10, 'W'), (22, 10, '*'), (24, 10, '1')] + [(10, y, 'H') for y in range(7, 11)] +
                 [(11, y, '#') for y in range(6, 11)] + [(25, y, '#') for y in range(1, 11)])
# room 2: a friend talks (choices), the camera looks at the far side; the key and the rock there are events
TALK = ["#" * 20] + ["#" + "." * 18 + "#"] * 9 + ["#0.............B.*.#", "#" * 20]
# rooms 3 and 4: a target near the start (room 3 adds an enemy), a hazard further on
GOAL = ["#" * 12] + ["#" + "." * 10 + "#"] * 9 + ["#0....*..^.#", "#" * 12]
ROOMS = {  # room: (rows, start, gates (x,y,len,rec), respawns, platforms (x,y,w,x2,y2,period,rec),
           #        collectibles (x,y,rec), items (x,y,rec), enemies (x,y,rec,moveType,points), wall records)
    0: (HUB, (10, 10), [], [(1, 9), (2, 9), (4, 9), (6, 9), (8, 9)], [], [], [], [], []),
    1: (PLAY, (4, 10), [(20, 9, 2, 7)], [(1, 10), (26, 10)], [(2, 3, 2, 6, 3, 20, -1)], [(18, 10, 8)], [],
        [(30, 10, 5, 6, [])], [11]),
    2: (TALK, (2, 10), [], [(1, 10)], [], [(12, 10, 8)], [(16, 10, 10)], [(4, 10, 6, 1, [])], []),
    3: (GOAL, (2, 10), [], [(1, 10)], [], [], [], [(9, 10, 5, 6, [])], []),
    4: (GOAL, (2, 10), [], [(1, 10)], [], [], [], [], []),
}
WALL_WORD = []  # filled by make_b: word index of the wall picture in the level chunks (record 11)

def room_map(room, bg_key):
    rows, start, gates, respawns, platforms, collect, items, enemies, walls = ROOMS[room]
    codes = [CODES[ch] if ch in CODES else 73 + int(ch) for r in rows for ch in r]
    flat = lambda lists: bytes(v & 255 for t in lists for v in t)
    out = be('hBB', bg_key, len(rows[0]), len(rows)) + bytes(codes) + bytes([start[0], start[1], 0])
    for lst in (gates, respawns, platforms, collect, items):
        out += bytes([len(lst)]) + flat(lst)
    out += bytes([len(enemies)]) + b"".join(flat([(x, y, r, m, len(pts))] + pts) for x, y, r, m, pts in enemies)
    out += bytes([1, 12, 1, 13])             # obstacle group 0 and crate group 0 setup records
    out += bytes([len(walls)]) + flat((x, y, r) for r, (x, y) in zip(walls, wall_cells(rows)))
    return out + bytes([9])                  # target setup record
def wall_cells(rows): return [(x, y) for y, r in enumerate(rows) for x, ch in enumerate(r) if ch == 'W'][:1]
def room_bg(rows):
    w, h = len(rows[0]), len(rows)
    cmds = [(RECT, [0, 0, c(LBLUE), w * 28, h * 28], 0)]
    wall = [(x, y) for y, r in enumerate(rows) for x, ch in enumerate(r) if ch == 'W']
    if wall:                                 # one picture for wall 0: command word 11 of the record
        cmds.append((RECT, [wall[0][0] * 28, wall[0][1] * 28, c(DGREY), 28, 28 * len(wall)], 0))
    colour = {'#': BROWN, '=': BROWN, 'H': DBROWN, 'T': DBROWN, '^': RED, 'S': ORANGE}
    for y, r in enumerate(rows):
        for x, ch in enumerate(r):
            if ch in colour: cmds.append((RECT, [x * 28, y * 28, c(colour[ch]), 28, 4 if ch in '=T' else 28], 0))
            elif ch.isdigit(): cmds.append((RECT, [x * 28 + 4, y * 28 + 2, c(DBROWN), 20, 26], 0))
    return rec(w * 28, h * 28, cmds)
CHUNK_OF_LEVEL = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9]      # loadStageLayers: level -> k<n>
ROOMS_PER_LEVEL = 5                                       # 10 levels + bonus level 10 = 55 rooms
LEVEL_CHUNK = {0: BOX, **{1 + r: room_bg(ROOMS[r][0]) for r in ROOMS}}  # k1..k10: entry 1 + r = room r

def asm(*code):
    """Script shorts; 'name:' marks a place, '@name' is a jump offset to it (relative to the operand itself),
    '#name' its address (a pc for hooks and trigger tiles). Native call n is op 512 + n."""
    marks, pos = {}, 0
    for v in code:
        if isinstance(v, str) and v.endswith(':'): marks[v[:-1]] = pos
        else: pos += 1
    out = []
    for v in code:
        if isinstance(v, str) and v.endswith(':'): continue
        out.append(marks[v[1:]] - len(out) if str(v)[0] == '@' else marks[v[1:]] if str(v)[0] == '#' else v)
    return b"".join(be('h', v) for v in out)
PUSH, G_LOAD, L_LOAD, G_STORE, JMP, JZ, G_ONE, RET = 1, 2, 3, 4, 6, 7, 57, 58
WAIT, HOOK, AI, WALL, TRIGGER, PAN, PAN_BACK, CHOICES = 514, 519, 528, 525, 530, 540, 541, 567
SHUT, CONTROLS, SAY, MARK, UNMARK = 523, 537, 558, 560, 562
SCRIPTS = {  # [start pc, intro pc (-1 none)] + code
    1: asm(2, -1, G_ONE, 8,                                   # the player may fire here
           PUSH, 0, PUSH, '#switch', TRIGGER,                 # trigger tile 0 runs `switch`
           PUSH, 4, PUSH, '#arrived', HOOK,                   # hook 4: arrived through a door
           PUSH, 8, PUSH, '#fired', HOOK, RET,                # hook 8: the player fired
           'fired:', PUSH, 14, PUSH, 10, MARK, RET,           # an arrow over the switch tile
           'switch:', UNMARK, PUSH, 0, PUSH, 0, WALL, RET,    # the arrow goes, wall 0 off
           'arrived:', PUSH, 0, SHUT, RET),                   # gate 0 shuts behind the player
    2: asm(2, -1, PUSH, 0x200, PUSH, 301, PUSH, 302, PUSH, 303, PUSH, -1, CHOICES,  # the friend asks
           G_LOAD, 10, JZ, '@stay',
           PUSH, 0, CONTROLS, PUSH, 16, PUSH, 5, PAN,         # choice 2: the player waits while the camera
           PUSH, 800, WAIT, PAN_BACK, PUSH, 1, CONTROLS,      # looks over there, then back
           'stay:', PUSH, 0, PUSH, '#key', HOOK, RET,         # hook 0: a key was taken
           'key:', PUSH, 0x200, PUSH, 316, SAY, RET),         # the friend says "Well done!"
}
SCRIPT = asm(2, -1, RET)                                  # other rooms: nothing to run

# level records (bulletSpeed): kind 0 player, 1 enemy, 7 target, 8 gate, 9 collectible, 10 goal, 2..6 the rest
ANIMS = [v for a in [PLAYER_ANIM] * 9 for v in (a, 100)]
DIALOG = [0xD0A476, 0x6F4A26, 0x000000, 0, 0, -1]       # speaker box fill, border, text colour, .., voice
#              hurts melee speed shooter climb jump alert behind sight cooldown
ENEMY = [1, 7, 9, 15000, 22400, 20000, 30000] + [v for a in [ENEMY_ANIM] * 9 for v in (a, 100)] + DIALOG + \
        [1, 0, 12, -1, 1, 1, 0, 1, 20, 10]
FRIEND = ENEMY[:7] + [v for a in [NPC_ANIM] * 9 for v in (a, 100)] + DIALOG + [0, 0, 10, -1, 0, 0, 0, 1, 20, 10]
def level_ints():
    recs = [[0, 7, 9] + ANIMS + DIALOG] + [[10, g, 0, 300, 1] for g in range(1, 5)]  # goal: -, time s, count
    recs += [ENEMY, FRIEND, [8, GATE_ANIM], [9, KEY_ANIM], [7, 0], [3, ITEM_ANIM], [4, WALL_WORD[0]],
             [6, ROCK_ANIM], [5, CRATE_ANIM]]                                    # records 5..13
    offs, pos = [], len(recs)
    for r in recs: offs.append(pos); pos += len(r)
    return b"".join(be('i', v) for v in offs + sum(recs, []))

def make_b():
    WALL_WORD.append(chunk_offsets(LEVEL_CHUNK, BOX)[2] + 11)
    lo = [v for L in range(11) for v in (ROOMS_PER_LEVEL * L, ROOMS_PER_LEVEL)]
    blobs = {}
    for L in range(11):
        base = 1 + L + 2 * lo[2 * L] if L < 5 else 58 + (L - 5) + 2 * (lo[2 * L] - lo[10])
        blobs[base] = level_ints()
        for r in range(ROOMS_PER_LEVEL):
            blobs[base + 1 + 2 * r] = room_map(r, CHUNK_OF_LEVEL[L] << 11 | 1 + r)
            blobs[base + 2 + 2 * r] = SCRIPTS.get(r, SCRIPT)
    blobs[0] = bytes(16)
    blobs[56] = bytes(16)
    blobs[57] = b"".join(be('i', v) for v in [7, 9] + ANIMS + DIALOG)   # default player setup (initGame)
    assert sorted(blobs) == list(range(124))
    b0, b1, triples = bytearray(bytes(lo)), bytearray(), []
    for t in range(124):
        d = blobs[t]
        if len(b0) + len(d) <= 38399: triples += [0, len(b0), len(d)]; b0 += d
        else: triples += [1, len(b1), len(d)]; b1 += d
    b0 += bytes(38399 - len(b0)) + bytes(range(49, 59))   # animFrames: music sound id per level
    return bytes(b0), bytes(b1), triples

# ---------------------------------------------------------------- main index (i) and output
def main():
    l_data, l_offs = make_l()
    s_data, s_offs = make_s()
    fo_groups, first_slot, gfiles = make_frames()
    b0, b1, triples = make_b()
    types = [SOUNDS[i][0] if i in SOUNDS else 0 for i in range(60)]
    fo = KEYS + GROUP_STARTS + fo_groups + first_slot
    fo += [n for _, n in SOUND_GROUPS] + [f for f, _ in SOUND_GROUPS]
    fo += [SOUNDS[i][1] if i in SOUNDS else i % 40 for i in range(60)] + menu_table()
    assert len(fo) == 892, len(fo)
    cc = l_offs + [s_offs[i] if i in SOUNDS else len(s_data) for i in range(60)]
    cc += [SOUNDS[i][2] if i in SOUNDS else 0 for i in range(60)]
    cc += [len(SOUNDS[i][3]) if i in SOUNDS else 0 for i in range(60)] + triples
    assert len(cc) == 567, len(cc)
    write('i', bytes(types) + b"".join(be('h', v) for v in fo) + b"".join(be('i', v) for v in cc))
    write('p', bytes([1, len(PAL) + 1]) + b"".join(be('H', rgb565(v)) for v in PAL))
    for g, d in enumerate(gfiles): write('g%d' % g, d)
    write('l', l_data); write('s', s_data); write('b0', b0)
    if b1: write('b1', b1)
    for k, size in enumerate(K_SIZES):
        entries = K0 if k == 0 else LEVEL_CHUNK
        write('k%d' % k, chunk(entries, size, BOX))

if __name__ == '__main__':
    main()
