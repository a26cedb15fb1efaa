#!/usr/bin/env python3
"""Re-reads src/main/resources/a/* the way game.GameScreen reads them and reports problems."""
import os, struct, sys

A = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'a')
def rd(n): return open(os.path.join(A, n), 'rb').read()
errors = []
def check(cond, msg):
    if not cond: errors.append(msg)

class Stream:                      # DataInputStream over a file, opened at an offset (openResource)
    def __init__(self, name, off=0):
        self.d = rd(name); check(off <= len(self.d), f"{name}: skip {off} past end {len(self.d)} (hangs)")
        self.p = off
    def take(self, n):
        check(self.p + n <= len(self.d), "read past end"); v = self.d[self.p:self.p + n]; self.p += n; return v
    def u8(self): return self.take(1)[0]
    def s8(self): return struct.unpack('>b', self.take(1))[0]
    def u16(self): return struct.unpack('>H', self.take(2))[0]
    def s16(self): return struct.unpack('>h', self.take(2))[0]
    def utf(self): return self.take(self.u16()).decode('utf-8')

# ---- i (loadMainData)
I = rd('i'); check(len(I) == 4112, f"i is {len(I)} bytes")
types = list(I[:60])
fo = list(struct.unpack('>892h', I[60:60 + 1784]))
cc = list(struct.unpack('>567i', I[1844:1844 + 2268]))
check(set(types) <= {0, 1, 3}, f"sound types {set(types)}")

# ---- keys
for k in range(44): check(0 <= fo[k] < 111, f"key fo[{k}]={fo[k]}")
check(fo[31] in fo[36:40], "fo[31] not among splash keys fo[36..39]")

# ---- p and g (loadFrameTable / loadFrameGroup / readFrame)
P = Stream('p'); pal = [[0] + [P.u16() for _ in range(P.u8() - 1)] for _ in range(P.u8())]
frames, flags = [None] * 1036, [0] * 1036
check(fo[60] == 0 and all(fo[60 + g] <= fo[61 + g] for g in range(14)) and fo[74] <= 1036, "frame group bounds")
for g in range(14):
    S = Stream('g%d' % g); idx = fo[60 + g]
    check(idx < 1036, f"group {g} starts at {idx} (frames[idx] out of range)")
    while idx < fo[61 + g]:
        w, h, pi = S.u16(), S.u16(), S.u8()
        check(pi != 255 and pi < len(pal), f"g{g} slot {idx}: palette {pi}")
        px = S.take(w * h)
        check(max(px, default=0) <= len(pal[pi]), f"g{g} slot {idx}: pixel index beyond PLTE")
        check(w * h + h + 3 * len(pal[pi]) + 150 < 11600, f"g{g} slot {idx}: {w}x{h} too big for the PNG buffer")
        frames[idx] = (g, w, h, 0); tag = S.u8(); n = tag & 15
        codes = [S.s8() for _ in range(n)]
        for c in codes:
            check(1 <= c <= 7, f"g{g} slot {idx}: transform {c}")
            ww, hh = (h, w) if c in (1, 3, 6, 7) else (w, h)
            frames[idx + 1] = (g, ww, hh, c); flags[idx] = c; idx += 1
        if n: flags[idx] = 15
        idx += 1
    check(idx == fo[61 + g], f"g{g} overfills its slot range ({idx} > {fo[61 + g]})")
    check(S.p == len(S.d), f"g{g}: {len(S.d) - S.p} bytes left over")

def find(i, t):                    # findFrameIndex
    idx = fo[75 + i]
    if t:
        while True:
            ff = flags[idx]
            if ff == 15: return idx
            idx += 1
            if ff == t: return idx
    return idx
def draws(ids, groups, what):
    for i, t in ids:
        s = find(i, t)
        ok = 0 <= s < 1036 and frames[s] is not None and frames[s][0] in groups and frames[s][3] == t
        check(ok, f"{what}: image {i} transform {t} does not resolve (slot {s}, {frames[s] if 0 <= s < 1036 else None})")
for i in range(571): check(frames[fo[75 + i]] is not None and frames[fo[75 + i]][3] == 0, f"image id {i} has no frame")
MENU_IDS = [(i, 0) for i in [4, 5, 6, 7, 71, 72, 8, 9, 11, 12, 13, 58, 65] + list(range(14, 44))] + \
    [(10, 0), (10, 4), (6, 4), (65, 1), (65, 3)]
GAME_IDS = [(i, 0) for i in [5, 6, 7, 475, 482, 534] + list(range(34, 63)) + list(range(483, 499))] + \
    [(6, 4), (61, 1), (61, 2), (61, 3), (65, 0), (491, 6), (491, 1), (491, 5), (492, 4)]
draws([(i, 0) for i in [4, 66, 67, 68, 69, 70]], {0, 1}, "intro")
draws(MENU_IDS, {0, 2}, "menus/level select")
draws(GAME_IDS, {0, 13}, "in game/pause")

# ---- l (loadStrings)
strings = [None] * 321
check(fo[59] == 321 and all(fo[44 + g] <= 320 and fo[44 + g] <= fo[45 + g] for g in range(15)), "string groups")
for g in range(15):
    S = Stream('l', cc[g])
    for i in range(fo[44 + g], fo[45 + g]): strings[i] = S.utf()
check(None not in strings, "string ids not covered")
USED = [2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 19, 27, 28, 31, 32, 38, 39, 40, 41, 42, 43, 60, 61, 62, 63, 64, 67, 69,
        311, 313, 315, 316, 317, 318, 319, 320] + list(range(50, 60))
for i in USED: check(strings[i], f"string {i} is empty")
check('%1' in strings[4] and '%1' in strings[319], "%1 missing")
for s in strings: check(not any(19 <= ord(ch) <= 28 for ch in s), "layout control char in a string")

# ---- menus (loadMenu / activateItem / prepareMainMenu)
M = fo[730:]
item = lambda k: fo[800 + 4 * k: 804 + 4 * k]
for k in range(23):
    t, p, st, tx = item(k)
    check(t in (1, 2, 3, 4, 5) and st in (0, 1, 2) and strings[tx], f"item {k}: {item(k)}")
    if t == 1: check(0 <= p <= 10, f"item {k} opens menu {p}")
for k, t in [(5, 2), (7, 2), (10, 2), (12, 2), (13, 2), (14, 2), (9, 3), (11, 3), (16, 3), (17, 3), (18, 3)]:
    check(item(k)[0] == t, f"item {k} should be type {t}")
check(item(7)[1] == 1, "item 7 must ask (param 1)")
for m in range(11):
    o = fo[789 + m]; typ, title = M[o], M[o + 1]
    check(typ in (0, 1, 2) and 0 <= o < 59, f"menu {m} block")
    if typ == 0:
        n = M[o + 2]; its = M[o + 3:o + 3 + n]; check(o + 3 + n <= 59, f"menu {m} overruns")
        for k in its: check(k == -1 or 0 <= k < 23, f"menu {m} item {k}")
        check(strings[title] or m == 0, f"menu {m} title")
    elif typ == 1: check(M[o + 2] == 1 and strings[M[o + 3]], f"menu {m} text")
o = fo[789]; n = M[o + 2]; its = list(M[o + 3:o + 3 + n])
check(3 in its and its.index(3) < n - 1 and its[-1] == -1, "menu 0: item 3 needs a following slot and a spare -1")
slot = its.index(3) + 1; its = its[:slot] + [15] + its[slot:-1]
print("main menu after prepareMainMenu:", [strings[item(k)[3]] for k in its if k >= 0])
check(fo[789 + 10] >= 0 and M[fo[789 + 10]] == 2, "menu 10 must be custom")

# ---- s (loadSounds)
check(sum(fo[646:658]) <= 60, "sound counts")
cover = []
for g in range(12):
    first, cnt = fo[658 + g], fo[646 + g]; S = Stream('s', cc[15 + first]); cover += range(first, first + cnt)
    for j in range(first, first + cnt):
        if types[j]:
            d = S.take(cc[135 + j]); check(0 <= fo[670 + j] < 40, f"sound {j} slot")
            check(d[:4] == (b"MThd" if types[j] == 1 else b"RIFF"), f"sound {j} header")
check(sorted(cover) == list(range(60)), "sound groups do not cover ids 0..59 once")

# ---- k (loadChunk) and animation records
K_SIZES = [606, 4360, 6231, 6642, 8292, 20561, 18745, 6432, 4740, 8216, 12885]
K = []
for c, n in enumerate(K_SIZES):
    d = rd('k%d' % c); check(len(d) >= 2 * n, f"k{c} shorter than {n} shorts"); K.append(struct.unpack('>%dh' % n, d[:2 * n]))
def anim(key, minframes=1):
    d = K[key >> 11]; e = key & 2047
    check(1 + e < len(d) and e < d[0], f"key {key}: no entry"); p = d[1 + e]
    fr, w, h = d[p], d[p + 3], d[p + 4]; check(fr >= minframes and w > 0 and h > 0, f"key {key}: frames {fr} size {w}x{h}")
    p += 5
    while d[p]:
        cmd = d[p]; p += 1; mask = 0
        if fr > 1: mask = d[p]; p += 1
        args = []
        for a in range(cmd & 255):
            args.append(d[p]); p += fr if mask >> a & 1 else 1
        kind = (cmd & 0x3fff) >> 8
        check(kind <= 5, f"key {key}: kind {kind}")
        if kind in (0, 2) and args[2] != -1: check(0 <= args[2] >> 3 < 571, f"key {key}: image {args[2] >> 3}")
        if kind in (1, 2, 4): check(args[0] >= 0 and args[1] >= 0 and args[0] + args[3] <= w and args[1] + args[4] <= h,
                                   f"key {key}: command outside its box {args}")
    return w, h
anim(1); anim(2, 3); anim(6)

# ---- b (levels, rooms, scripts)
def chunkb(t):
    f, off, ln = cc[195 + 3 * t:198 + 3 * t]; d = rd('b%d' % f)
    check(off + ln <= len(d), f"triple {t} past end of b{f}"); return d[off:off + ln]
b0 = rd('b0'); check(len(b0) >= 38409, "b0 too short")
lo = list(struct.unpack('22b', b0[:22])); music = list(b0[38399:38409])
for m in music: check(m < 60, "animFrames sound id")
check(len(chunkb(57)) % 4 == 0 and len(chunkb(57)) >= 4, "triple 57 int table")
CHUNK_OF_LEVEL = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9]
check(sum(lo[1::2]) <= 55, "more than 55 rooms")
for L in range(11):
    base = 1 + L + 2 * lo[2 * L] if L < 5 else 58 + (L - 5) + 2 * (lo[2 * L] - lo[10])
    ints = struct.unpack('>%di' % (len(chunkb(base)) // 4), chunkb(base)); n = ints[0]
    recs = [ints[i] for i in range(n)]
    check(all(0 <= r < len(ints) for r in recs) and recs[0] == n, f"level {L}: record table")
    check(ints[recs[0]] in (0, 1), f"level {L}: record 0 is not an object setup")
    for r in range(lo[2 * L + 1]):
        d = chunkb(base + 1 + 2 * r); sb = lambda q: struct.unpack('b', d[q:q + 1])[0]
        key = (d[0] << 8) | sb(1); w, h = d[2], d[3]; q = 4 + w * h
        if key >= 0:
            check(key >> 11 == CHUNK_OF_LEVEL[L], f"level {L} room {r}: background chunk not loaded for this level")
            check(anim(key) == (w * 28, h * 28), f"level {L} room {r}: background size")
        tiles = d[4:q]; check(any(t in range(12, 18) for t in tiles) and any(t in range(73, 88) for t in tiles),
                              f"level {L} room {r}: no floor or no door")
        px, py, act = sb(q), sb(q + 1), sb(q + 2); q += 3
        check(0 <= px < w and 0 <= py < h and tiles[py * w + px] == 0 and tiles[(py + 1) * w + px] in range(12, 18),
              f"level {L} room {r}: player start not on a floor")
        check(act < n, f"level {L} room {r}: player setup record {act}")
        for per in (4, 2, 7, 3, 3):           # gates, respawns, platforms, collectibles, items
            cnt = sb(q); q += 1 + per * cnt
        cnt = sb(q); q += 1                    # enemies
        for _ in range(cnt): nv = sb(q + 4); q += 5 + 2 * nv
        for _ in range(2): cnt = sb(q); q += 1 + cnt
        cnt = sb(q); q += 1 + 3 * cnt
        check(q + 1 == len(d), f"level {L} room {r}: map length {len(d)}, parser ends at {q + 1}")
        sc = struct.unpack('>%dh' % (len(chunkb(base + 2 + 2 * r)) // 2), chunkb(base + 2 + 2 * r))
        check(0 < sc[0] < len(sc) and sc[sc[0]] in (22, 58, 65) and sc[1] < len(sc), f"level {L} room {r}: script")

print("\n".join(errors) if errors else "OK: all checks passed")
sys.exit(1 if errors else 0)
