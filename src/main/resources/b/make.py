#!/usr/bin/env python3
"""Writes the placeholder game data of game2 (read as /b/... by game2.GameScreen) into this folder.

Files: i (master tables), l (strings), p (palette), g0..g6 (image groups), s (sounds),
b0 (tile table, ship trail, demo captions), b1 (map), b2 (script), b3 (entity stream), b4 (stages).
Everything is big-endian, as DataInputStream reads it. Run: python3 make.py
"""
import os, struct, math

OUT = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------- strings (/b/l, 284 ids)
# Groups: 0 = ids 0..280 (always loaded), 1 = 281 (title), 2 = 282 (menus), 3 = 283 (game).
# All shown texts live in group 0, so no screen can meet a cleared group.
S = {
    0: "Star Hopper", 1: "Version 1.0",
    2: "Yes", 3: "No",                       # softkeys of confirmation pages
    4: "%1?",                                # confirmation: %1 = label of the item asked about
    5: "Select", 6: "Back", 7: "Change", 8: "Exit", 9: "Resume",
    10: "On", 11: "Off",                     # "Sound : On"; also left softkey of the volume slider
    12: "Play", 13: "Options", 14: "Help", 15: "About", 16: "More games",
    17: "Enable sound", 18: "Continue", 19: "Loading",
    20: "Quit", 21: "Sound", 22: "Vibration", 23: "Volume", 24: "Reset progress",
    # direction captions (keys of the 3x3 pad): 3 left, 4 right, 1 up, 6 down, 0 up-left,
    # 2 up-right, 5 down-left, 7 down-right, 8 centre -> drawn with the digit sprites
    25: "4", 26: "6", 27: "2", 28: "8", 29: "1", 30: "3", 31: "7", 32: "9", 33: "5",
    34: "OK", 35: "Medals",
    36: "Meadow", 37: "Gentle hills", 38: "Canyon", 39: "Rocky passes", 40: "Glacier", 41: "Frozen peaks",
    42: "Tutorial", 43: "First steps", 44: "Green valley", 45: "Windy field", 46: "Old mill", 47: "Sunset",
    48: "Red rocks", 49: "Dry river", 50: "Eagle nest", 51: "Deep gorge", 52: "High mesa", 53: "Canyon extra",
    54: "Ice gate", 55: "Snow field", 56: "Crystal cave", 57: "Blizzard", 58: "Summit", 59: "Glacier extra",
    60: "Continue", 61: "Next", 62: "Start", 63: "Main menu", 64: "Stars",
    65: "KEYS: 2 4 6 8 AIM, 5 LAUNCH, LEFT SOFT KEY LOOK AROUND.",
    66: "Steer your ship from star to star. Aim with the arrow keys, set the power and launch. "
        "Collect every crystal before the time runs out to earn stars.\n\n"
        "AIMING: 4 and 6 turn the heading, 2 and 8 set the power. Press the left soft key to look "
        "around the stage before you launch, and again to come back to your ship.\n\n"
        "FLIGHT: your ship bounces off walls and blocks. Hard hits slow it down, so plan your "
        "path. Use the boost while you fly to reach far places; the meter shows what is left.\n\n"
        "SCORE: every item you collect counts. Collect them all for a bonus. Boost you did not "
        "use and time that is left are added too. A good score earns one or two stars.\n\n"
        "STARS: stars open new stages and new worlds. Earn two stars in every mission to win "
        "the silver medal, and a new record in each as well (the tutorial needs only its stars) "
        "for the gold. Finish every mission to see the bonus ending.",
    67: "Star Hopper. Version 1.0. A phone game for MIDP 2.0.",
    68: "Find more games on our web site.",
    69: "Pause", 70: "Choose world", 71: "Choose stage", 72: "Your rank", 73: "Gold medal",
    74: "Silver medal", 75: "Bronze medal", 76: "Bonus ending", 77: "Progress was reset.", 78: "Best",
    79: "Rank: Beginner", 80: "Rank: Cadet", 81: "Rank: Pilot", 82: "Rank: Navigator",
    83: "Rank: Captain", 84: "Rank: Commander", 85: "Rank: Ace", 86: "Rank: Star master",
    87: "Choose mission",
    95: "Gold medal: earn two stars and set a new record in every mission (the tutorial needs only "
        "its stars) to win it.",
    96: "Silver medal: earn two stars in every mission to win it.",
    97: "Bronze medal: finish every mission to unlock the bonus ending.",
    98: "You won the gold medal! Well done.",
    99: "You won the silver medal! Well done.",
    131: "The canyon: hit the walls hard to charge your boost, then steer it with 2, 4, 6 or 8 in flight.",
    132: "The glacier: ice is slippery and water holds you up. Mind the time!",
    140: "Welcome, pilot! Turn with 4 and 6, set the power with 2 and 8, then press 5 to launch. "
         "Catch the crystal up there.",
    141: "Retry", 142: "Quit", 143: "You crashed!", 144: "Time is up!",
    145: "Try again?", 146: "Start this stage again?", 147: "Aim", 148: "Look", 149: "Menu",
    133: "Well done! Now come to rest anywhere to finish the stage.",
    150: "Skip", 151: "Retry", 152: "Done",
    153: "Set heading and power", 154: "Look around",
    155: "Score", 156: "Best", 157: "New record!", 158: "Stage", 159: "Complete",
    160: "All collected!", 161: "Time bonus", 162: "Boost bonus",
    163: "Flowers", 164: "Crystals", 165: "Snowflakes", 166: "New stage", 167: "unlocked!",
    168: "Game design", 169: "Anonymous", 170: "Graphics", 171: "Placeholder boxes",
    172: "Music", 173: "Tiny MIDI", 174: "Thank you", 175: "for playing!",
    281: "Title", 282: "Menu", 283: "Game",
}
STR_GROUPS = [0, 281, 282, 283, 284]
strings = [S.get(k, "-") for k in range(284)]

# ---------------------------------------------------------------- menus and items
# item = [type, param, state, label]; types: 1 submenu, 2 special, 3 command, 4 on/off, 5 slider
# special/command numbers are the item numbers themselves (handleSpecialAction/handleCommand(item))
IT = {
    0: [1, 6, 0, 12],    # Play -> rank screen 6 (select there = item 16 -> world screen 7)
    1: [1, 1, 0, 13],    # Options -> menu 1
    2: [1, 3, 0, 14],    # Help -> menu 3
    3: [1, 12, 0, 35],   # Medals -> menu 12
    4: [1, 4, 0, 15],    # About -> menu 4 ("More games" item 14 is inserted after this one)
    5: [2, 1, 0, 8],     # Exit (asks "Exit?")
    6: [4, 0, 0, 21],    # Sound on/off (option 0)
    7: [2, 1, 0, 17],    # start-up prompt "Enable sound?"
    8: [4, 1, 0, 22],    # Vibration on/off (option 1)
    9: [2, 0, 0, 18],    # Continue (in-game)
    10: [3, 1, 0, 20],   # Quit the level (asks "Quit?")
    11: [2, 0, 0, 6],    # Back
    12: [2, 0, 0, 2],    # Yes
    13: [2, 0, 0, 3],    # No
    14: [2, 0, 0, 16],   # More games (opens X-Mrg-GMG-URL)
    15: [3, 0, 0, 61],   # command 15 (unused by the menus)
    16: [1, 7, 0, 60],   # rank screen -> world screen 7
    17: [5, 0, 0, 23],   # Volume slider
    21: [3, 0, 0, 62],   # Start the chosen mission (slot board)
    30: [3, 1, 0, 24],   # Reset progress (asks "Reset progress?")
    32: [3, 0, 0, 73], 33: [3, 0, 0, 74], 34: [3, 0, 0, 76],   # medal pages / bonus ending
}
for s in range(6):
    IT[22 + s] = [3, 0, 0, 42 + s]             # stage rows (state rewritten per world)
for k in (18, 19, 20, 28, 29, 31):
    IT[k] = [2, 0, 2, 6]                       # spare, hidden
# menu = [type, title, ...]: list/custom rows: count + items (-1 = free); text page: textType 1 + text id
MENUS = [
    [0, 63, 7, 0, 1, 3, 2, 4, 5, -1],          # 0 main (the -1 slot takes "More games")
    [0, 13, 4, 6, 8, 17, 30],                  # 1 options (item 30 hidden in game)
    [0, 69, 4, 9, 1, 2, 10],                   # 2 pause
    [1, 14, 1, 66],                            # 3 help (+ text 65)
    [1, 15, 1, 67],                            # 4 about
    [1, 16, 1, 68],                            # 5 more games page (select opens the URL)
    [2, 72],                                   # 6 rank screen
    [2, 70],                                   # 7 world screen
    [5, 71, 6, 22, 23, 24, 25, 26, 27],        # 8 stages of world 0
    [5, 71, 5, 22, 23, 24, 25, 26],            # 9 stages of world 1
    [5, 71, 5, 22, 23, 24, 25, 26],            # 10 stages of world 2
    [2, 87],                                   # 11 slot board
    [0, 35, 3, 32, 33, 34],                    # 12 medals
    [1, 14, 1, 66], [1, 15, 1, 67],            # 13, 14 spare pages
    [1, 24, 1, 77],                            # 15 "progress was reset"
    [1, 15, 1, 67],                            # 16 spare page
    [2, 73], [2, 74], [2, 76], [2, 73], [2, 74], [2, 75],   # 17..22 medal pages, 19 bonus ending
]

# ---------------------------------------------------------------- keys (index = keyCode + 50)
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK = 49, 48, 47, 46, 45, 44, 43
K2, K4, K5, K6, K8 = 100, 102, 103, 104, 106
KEYS = [UP, K2, DOWN, K8, LEFT, K4, RIGHT, K6, FIRE, K5, LSK,   # 0-10 game directions, fire/OK
        FIRE, K5, UP, K2, DOWN, K8, FIRE, K5, LSK,              # 11-12 launch, 13-16 menu, 17-19 select
        RSK, RSK, FIRE, K5, LSK, RSK, RIGHT, K6, LEFT, K4]      # 20-21 quit, 22-25 title, 26-29 +/-

# ---------------------------------------------------------------- images
# Every image id (0..786) has its own image; these ids also get transformed variants (54 slots).
VARIANTS = {10: [1, 2, 3], 11: [1, 2, 3], 12: [1, 2, 3], 25: [4], 427: [4], 459: [1, 2, 3],
            460: [1, 2, 3], 463: [4], 465: [1, 3, 5], 466: [1, 2, 3], 569: [4], 570: [4],
            688: [4], 689: [1, 2, 3]}
for i in range(14, 22):
    VARIANTS[i] = [1, 2, 3]                    # ship headings
# id ranges of the groups: 0 common (always loaded), 1 title, 2 menus, 3 game (all common here),
# 4/5/6 tilesets of worlds 2/1/0 (tile sprite ids are shifted by 471/583/690)
GROUP_IDS = [[i for i in range(471) if not 422 <= i <= 426], list(range(422, 427)), [], [],
             list(range(471, 583)), list(range(583, 690)), list(range(690, 787))]
CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?'\"-+*/%()&#="
GLYPH3, GLYPH4 = 46, 46 + len(CHARS) - 1     # first glyph image id of fonts 3 and 4 (space has none)
FONT_BOX = {3: (7, 9, 8, 11), 4: (8, 10, 9, 12)}   # glyph w, h, advance, line height
BOX = {5: (4, 4), 6: (4, 4), 7: (4, 4), 8: (4, 4), 9: (20, 12), 10: (6, 6), 11: (6, 6), 12: (6, 6),
       25: (6, 10), 36: (12, 12), 37: (13, 12), 38: (14, 14), 45: (12, 12),
       422: (120, 80), 423: (120, 80), 424: (120, 80), 425: (100, 30), 426: (100, 30),
       427: (10, 14), 430: (160, 50), 445: (12, 12), 459: (8, 8), 460: (8, 8), 461: (20, 20),
       462: (6, 10), 463: (6, 10), 464: (6, 10), 465: (14, 14), 466: (14, 14)}
for i in range(13, 22): BOX[i] = (20, 20)      # ship
for i in range(22, 25): BOX[i] = (16, 16)      # HUD icons
for i in range(26, 36): BOX[i] = (9, 12)       # digits 0-9 (also slot icons 27..31)
for i in range(39, 45): BOX[i] = (20, 20)      # stars 0..2, badges
for i in range(441, 445): BOX[i] = (54, 54)    # world icons, locked icon
for i in range(447, 459): BOX[i] = (40, 40)    # character portraits (3 x 4 mouth frames)
for i in range(GLYPH3, GLYPH4): BOX[i] = FONT_BOX[3][:2]
for i in range(GLYPH4, GLYPH4 + len(CHARS) - 1): BOX[i] = FONT_BOX[4][:2]
for i in list(range(566, 576)) + list(range(684, 690)): BOX[i] = (32, 32)   # backdrop pieces

def box_size(i):
    return BOX.get(i, (22, 22) if i >= 467 else (8, 8) if 154 <= i < 422 else (16, 16))

def color_of(i):                               # palette index of the fill
    if GLYPH3 <= i < GLYPH4 + len(CHARS): return 2 if i < GLYPH4 else 7
    if i >= 471: return 4 + (i % 6)
    return 3 + (i % 8)

# palette 0, RGB565; index 0 is transparent
PALETTE = [0, 0x0000, 0xFFFF, 0x8410, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0xFD20, 0x07FF, 0xF81F, 0xA145]

def image(i):
    w, h = box_size(i)
    c = color_of(i)
    px = bytes(1 if (x in (0, w - 1) or y in (0, h - 1)) and w > 4 and h > 4 else c
               for y in range(h) for x in range(w))      # filled box with a dark 1-pixel edge
    v = VARIANTS.get(i, [])
    return struct.pack(">HHB", w, h, 0) + px + bytes([len(v)] + v)

slots, id_slot, group_start, gfiles = 0, {}, [], []
for ids in GROUP_IDS:
    group_start.append(slots)
    data = b""
    for i in ids:
        id_slot[i] = slots
        slots += 1 + len(VARIANTS.get(i, []))
        data += image(i)
    gfiles.append(data)
group_start.append(slots)
assert slots == 841 and len(id_slot) == 787, (slots, len(id_slot))

# ---------------------------------------------------------------- sounds (/b/s): types 1 MIDI, 3 WAV
def varlen(n):
    out = [n & 0x7F]
    while n > 127:
        n >>= 7
        out.insert(0, (n & 0x7F) | 0x80)
    return bytes(out)

def midi(notes, program=0):                    # format 0, 96 ticks a quarter (120 bpm)
    ev = b"\x00\xc0" + bytes([program])
    for pitch, ticks in notes:
        ev += b"\x00\x90" + bytes([pitch, 100]) + varlen(ticks) + b"\x80" + bytes([pitch, 64])
    ev += b"\x00\xff\x2f\x00"
    data = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev
    return data, sum(t for _, t in notes) * 500 // 96

def wav(tones, rate=8000):                     # 8-bit mono PCM square waves
    pcm = b""
    for freq, ms in tones:
        n = rate * ms // 1000
        pcm += bytes(200 if (k * 2 * freq // rate) % 2 else 56 for k in range(n))
    hdr = b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack(
        "<IHHIIHH", 16, 1, 1, rate, rate, 1, 8) + b"data" + struct.pack("<I", len(pcm))
    return hdr + pcm, len(pcm) * 1000 // rate

C, D, E, F, G, A, B, C2 = 60, 62, 64, 65, 67, 69, 71, 72
SOUNDS = [  # 0 title/menu music, 1 rank screen, 2-5 fail, 6-8 level done, 9 new record
    (1, midi([(C, 48), (E, 48), (G, 48), (C2, 96), (G, 48), (A, 48), (F, 48), (G, 144)], 80)),
    (1, midi([(E, 48), (G, 48), (C2, 96), (B, 48), (C2, 144)], 0)),
    (3, wav([(330, 120), (220, 200)])), (3, wav([(300, 100), (200, 220)])),
    (3, wav([(262, 120), (196, 220)])), (3, wav([(240, 150), (160, 200)])),
    (1, midi([(C, 24), (E, 24), (G, 24), (C2, 72)], 56)), (1, midi([(D, 24), (F, 24), (A, 24), (D + 12, 72)], 56)),
    (1, midi([(E, 24), (G, 24), (B, 24), (E + 12, 72)], 56)),
    (1, midi([(C2, 24), (G, 24), (C2, 24), (E + 12, 24), (G + 12, 96)], 11)),
]
BANKS = [[0], [1], list(range(2, 10))]         # 0 start-up/title, 1 menus, 2 game

# ---------------------------------------------------------------- level data
# Maps: '#' rock, '=' sticky, '>' boost pad, '-' ice, '/' '\' slopes, 'o' boulder, '~' water,
# '*' crystal (entity type 1), 'F' flag (type 3, shown once every crystal is in), 'S' the ship's start,
# 'P' pad (type 2, a rock): with the boost on, the ship ends a stage at rest with charge left only on a pad;
# each stage but the tutorial has one, under its flag (First steps and the big map: under a crystal on the floor).
TILE = {'#': 1, '=': 2, '>': 5, '-': 6, '/': 7, '\\': 8, 'o': 9}
ENTITY = {'*': (1, 3), 'F': (3, 4), 'P': (2, 1)}
def big_map():                                 # stage 3 of world 0 (36 x 49), also flown over by the bonus ending
    rows = ["#" * 36]
    for y in range(1, 48):
        r = ["#"] + ["."] * 34 + ["#"]
        if y % 8 == 0:                         # a ledge every 8 rows, the way down on alternate sides
            r[1:35] = "#" * 27 + "." * 7 if y % 16 else "." * 7 + "=" * 27
        if y % 8 == 5:
            r[4 + y % 27] = "*"
        rows.append("".join(r))
    rows[7] = "#.S" + rows[7][3:]
    return rows + ["#" * 22 + "P" + "#" * 13]
MAPS = [  # world 0: stages 0..5, world 1: 6..10, world 2: 11..15
    ["##############", "#............#", "#............#", "#............#", "#............#",
     "#.........*..#", "#............#", "#............#", "#............#", "#.S..........#",
     "##############"],
    ["##############", "#............#", "#............#", "#............#", "#............#",
     "#.........*..#", "#............#", "#............#", "#.S..........#", "####.........#",
     "#............#", "#............#", "#............#", "#............#", "#............#",
     "#...........F#", "#............#", "#............#", "#...*........#", "#===P=---....#",
     "##############"],
    ["################", "#..............#", "#.....*....*...#", "#..............#", "#....####......#",
     "#..............#", "#..........*...#", "#.S...........F#", "#####/...\\####P#", "################"],
    big_map(),
    ["############", "#..........#", "#...*..*...#", "#..........#", "#.o......o.#", "#..........#",
     "#....*.....#", "#.S.......F#", "#===----==P#", "############"],
    ["##################", "#................#", "#..*..........*..#", "#................#", "#......####......#",
     "#.......**.......#", "#................#", "#.S...........F..#", "###\\............/#", "##############P###"],
    ["##############", "#............#", "#.......*....#", "#............#", "#....>>......#", "#............#",
     "#.S.....*...F#", "###-------##P#", "##############"],
    ["############", "#....*.....#", "#..........#", "#.....#....#", "#.....#..*.#", "#.....#....#",
     "#.S...#...F#", "###>>>####P#", "############"],
    ["################", "#..............#", "#..*.......*...#", "#......o.......#", "#..............#",
     "#.....>>>>.....#", "#..........*...#", "#.S..........F.#", "#-----/..\\---P-#", "################"],
    ["##############", "#.....*......#", "#............#", "#...####.....#", "#............#",
     "#.......*....#", "#..####......#", "#.S........*F#", "#>>>>-------P#", "##############"],
    ["##################", "#................#", "#.*...........*..#", "#................#", "#.....o....o.....#",
     "#................#", "#..*....>>....*..#", "#.S............F.#", "##-----\\..../--P-#", "##################"],
    ["##############", "#............#", "#......*.....#", "#............#", "#............#",
     "#.S.........F#", "####~~~~~~##P#", "####~~*~~~####", "##############"],
    ["############", "#...*......#", "#..........#", "#...----...#", "#..........#", "#.......*..#",
     "#.S......F.#", "#---~~~~-P-#", "############"],
    ["################", "#..............#", "#..*......*....#", "#.....----.....#", "#..............#",
     "#..*...o....*..#", "#.S..........F.#", "#---~~~~~~~~-P-#", "################"],
    ["##############", "#....*.......#", "#..--------..#", "#..........*.#", "#..--------..#",
     "#....*.......#", "#.S.......F..#", "#~~~~~~~~~P~~#", "##############"],
    ["##################", "#................#", "#..*....**....*..#", "#.......oo.......#", "#................#",
     "#...----....----.#", "#..*..........*..#", "#.S............F.#", "#---~~~~~~~~~~-P-#", "##################"],
]
NEED = [[0, 0, 2, 4, 6, 8], [10, 13, 16, 19, 22], [26, 30, 34, 38, 42]]   # stars that open each stage

def level(rows):                               # map shorts (cells, no animation groups, w, h) and entity stream
    w, h = len(rows[0]), len(rows)
    cells, ents, start = [], [], None
    for y, r in enumerate(rows):
        assert len(r) == w, r
        for x, c in enumerate(r):
            if c == 'S': start = (16 * x, 16 * y)
            if c in ENTITY: ents.append((y * w + x, ENTITY[c]))
            cells.append(0x8000 if c == '~' else TILE.get(c, 0))
    stream, prev = struct.pack(">hhh", start[0], start[1], len(ents)), -1
    for pos, (typ, tile) in ents:
        gap = pos - prev - 1; prev = pos
        stream += (bytes([gap]) if gap < 128 else struct.pack(">H", 0x8000 | gap)) + bytes([typ, tile])
    return struct.pack(">%dH" % (len(cells) + 2), *(cells + [w, h])), stream

R0, SCORE, ITEMS = 0x2000000, 0x4000006E, 0x40000070   # register 0, score, items collected
NEEDED, MASK, TIME = 0x1000000C, 0x1000000E, 0x10000013   # game values: items needed, control mask, seconds
def script(items, secs, msg, touch=0):        # ints: labels, start block, per-tick block
    s = [-4] + ([1, 0x4000000, 17, touch, -6] if touch else []) + [   # entity 0 touched: the guide speaks
         2, 0x8000001, 16, -1, -6,             # touching a crystal collects it
         3, -11, ITEMS, NEEDED, 10, -9, 19, 10, -7, -6,   # at rest: the stage is done once all are in, else aim again
         -3, 1, NEEDED, items, 6, 0x8000003, 8, 0x8000003]   # start: crystals needed, the flags hidden
    s += [1, TIME, secs] if secs else [1, MASK, 15]          # a time limit; the tutorial has none and no boost
    if msg: s += [17, msg]                     # the guide speaks
    return s + [-6, -5, -11, ITEMS, NEEDED, -11, R0, 0,      # every tick: once all are in (the first time),
                1, R0, 1, 3, SCORE, 500, SCORE, 5, 0x8000003, 7, 0x8000003, -7, -7, -6]   # +500 and the flags show

def levels():                                  # b1 maps, b2 scripts, b3 entity streams, b4 stages; data entries
    b1 = b2 = b3 = b""; entries, streams, table = [], [], []
    for g, rows in enumerate(MAPS):            # data entry g = map of stage g, stream entry g its entities
        m, st = level(rows)
        entries.append([1, len(b1), len(m)]); streams.append(len(b3)); b1 += m; b3 += st
    for w in range(3):
        for s in range(6):
            if s == 5 and w:
                table += [0] * 18; continue
            g = 6 * w - (w > 1) + s if w else s
            crystals = sum(r.count('*') for r in MAPS[g])
            row = [g, 1 if g == 0 else 3, NEED[w][s]]
            for k in range(5):                 # slot k: less time, a higher par (slots past the count unused)
                sc = script(crystals, 0, 140, 133) if g == 0 else script(crystals, 90 - 20 * k, 130 + w if s == 0 else 0)
                row += [len(entries) if k < row[1] else row[3], g, 1000 * (s + 1) + 500 * k]
                if k < row[1]:
                    entries.append([2, len(b2), 4 * len(sc)]); b2 += struct.pack(">%di" % len(sc), *sc)
            table += row
    return b1, b2, b3, struct.pack(">324i", *table), entries, streams

def b0_table():
    tf = [0, 1, 100, 0]                        # tile 0: empty
    # (surface << 8) | shape: 2 sticky, 5 boost pad, 6 ice; 3 crystal, 4 flag, 45 water mark: no shape;
    # 7, 8 slopes (shapes 3, 4), 9 boulder (round, 10); the rest solid blocks
    feel = {2: 0x101, 3: 0, 4: 0, 5: 0x201, 6: 0x301, 7: 3, 8: 4, 9: 10, 45: 0}
    for t in range(1, 142):                    # first image id relative to the tileset; crystals sparkle (2 frames)
        tf += [(t - 1) % 90, 2 if t == 3 else 1, 300, feel.get(t, 1)]
    orbit = [16, 16, 0, 0, 0, 360, 0, 0, 0, 16, 16, 0, 360, 0, 0, 180, 0, 0]
    caps = [[168, 169], [170, 171], [172, 173], [174, 175]] + [[-1, -1]] * 32
    data = struct.pack(">568h", *tf) + struct.pack(">90i", *(orbit * 5)) + struct.pack(">64i", *([16] * 64))
    data += b"\0" * (5316 - len(data))
    return data + struct.pack(">72i", *sum(caps, []))

# ---------------------------------------------------------------- write everything
def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)

def main():
    l = b""; str_off = []
    for g in range(4):
        str_off.append(len(l))
        for k in range(STR_GROUPS[g], STR_GROUPS[g + 1]):
            u = strings[k].encode("utf-8")
            l += struct.pack(">H", len(u)) + u
    s_data = b""; s_off = []; s_len = []; s_ms = []
    for typ, (data, ms) in SOUNDS:
        s_off.append(len(s_data)); s_len.append(len(data)); s_ms.append(ms); s_data += data
    b1, b2, b3, b4, entries, streams = levels()

    # bytes: glyph widths / x / y offsets (font 3 at 0, font 4 at n), line heights, sound types
    n = len(CHARS)
    by = [0] * 1356
    for f, base in ((3, 0), (4, n)):
        for c in range(n):
            by[base + c] = FONT_BOX[f][2] if c else FONT_BOX[f][2] // 2
    by[1344], by[1345] = FONT_BOX[3][3], FONT_BOX[4][3]
    for k, (typ, _) in enumerate(SOUNDS): by[1346 + k] = typ
    # shorts
    sh = [0] * 2176
    sh[0:30] = KEYS
    sh[30:39] = [0, n, 2 * n] * 3
    sh[39:42] = [0, n, 2 * n]
    for c in range(n):
        sh[42 + c] = sh[42 + n + c] = ord(CHARS[c])
    sh[490:495] = STR_GROUPS
    sh[495:503] = group_start
    for i in range(787): sh[503 + i] = id_slot[i]
    sh[1290:1293] = [len(b) for b in BANKS]
    sh[1293:1296] = [b[0] for b in BANKS]
    sh[1296:1306] = list(range(10))
    sh[1306:1460] = [3] * 154                  # every stream entry: /b/b3
    pos = 0
    for m, desc in enumerate(MENUS):
        sh[1562 + m] = pos
        sh[1460 + pos:1460 + pos + len(desc)] = desc
        pos += len(desc)
    assert pos <= 102
    for k in range(35):
        sh[1585 + 4 * k:1589 + 4 * k] = IT.get(k, [2, 0, 2, 6])
    sh[1725:1728] = [0, n, 2 * n]
    for c in range(1, n):                      # glyph image id + 1 (space: none)
        sh[1728 + c] = GLYPH3 + c - 1 + 1
        sh[1728 + n + c] = GLYPH4 + c - 1 + 1
    # ints
    it = [0] * 650
    it[0:4] = str_off
    it[4:14], it[14:24], it[24:34] = s_off, s_ms, s_len
    it[34:34 + len(streams)] = streams         # entity streams in b3
    assert len(entries) <= 154
    for e, entry in enumerate(entries + [entries[0]] * (154 - len(entries))):   # maps (b1), scripts (b2)
        it[188 + 3 * e:191 + 3 * e] = entry
    i_data = bytes(b & 0xFF for b in by) + struct.pack(">2176h", *sh) + struct.pack(">650i", *it)
    assert len(i_data) == 8308

    write("i", i_data); write("l", l); write("s", s_data)
    write("p", bytes([1, len(PALETTE)]) + struct.pack(">%dH" % (len(PALETTE) - 1), *PALETTE[1:]))
    for g, data in enumerate(gfiles): write("g%d" % g, data)
    write("b0", b0_table()); write("b1", b1); write("b2", b2); write("b3", b3); write("b4", b4)

if __name__ == "__main__":
    main()
