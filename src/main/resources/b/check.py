#!/usr/bin/env python3
"""Re-reads the /b/ files the way game2.GameScreen does and reports inconsistencies."""
import os, struct, sys

D = os.path.dirname(os.path.abspath(__file__))
rd = lambda n: open(os.path.join(D, n), "rb").read()
errors = []
def err(msg): errors.append(msg)

# /b/i: 1356 bytes, 2176 shorts, 650 ints (loadResources)
i = rd("i")
assert len(i) == 8308, len(i)
by = struct.unpack(">1356b", i[:1356])
sh = list(struct.unpack(">2176h", i[1356:1356 + 4352]))
it = struct.unpack(">650i", i[5708:])

# strings (loadStrings: readUTF from resIntTable[g] for ids [490+g]..[491+g]-1)
l = rd("l")
texts = [None] * 284
grp = sh[490:495]
if grp[0] != 0 or grp[4] != 284: err("string groups %s" % grp)
for g in range(4):
    if grp[g + 1] - grp[g] < 1: err("string group %d empty" % g)
    p = it[g]
    for k in range(grp[g], grp[g + 1]):
        n = struct.unpack(">H", l[p:p + 2])[0]
        texts[k] = l[p + 2:p + 2 + n].decode("utf-8"); p += 2 + n
if None in texts: err("missing strings")
if "%1" not in texts[4]: err("string 4 has no %1")

# palettes (loadPalettes)
p = rd("p"); pal = []; q = 1
for _ in range(p[0]):
    size = p[q]; pal.append(size); q += 1 + 2 * (size - 1)
if q != len(p): err("p length")

# image groups (loadImageGroup/readImage): fill slots [495+g]..[496+g]-1 exactly
gs = sh[495:503]
if gs[0] != 0 or gs[7] != 841: err("image groups %s" % gs)
loaded = [None] * 841; ref = [0] * 841; size_of = {}
for g in range(7):
    data = rd("g%d" % g); q = 0; idx = gs[g]
    while idx < gs[g + 1]:
        if q + 5 > len(data): err("g%d too short (readFully would hang)" % g); break
        w, h, pi = struct.unpack(">HHB", data[q:q + 5]); q += 5
        size = (w * 4 if pi == 255 else w) * h
        if pi != 255 and pi >= len(pal): err("g%d slot %d: palette %d" % (g, idx, pi))
        if size + h + 200 > 17431 or w == 0 or h == 0: err("g%d slot %d: size %dx%d" % (g, idx, w, h))
        if pi != 255 and max(data[q:q + size]) >= pal[pi]: err("g%d slot %d: colour index" % (g, idx))
        q += size
        loaded[idx] = g; size_of[idx] = (w, h)
        n = data[q] & 15; trs = list(data[q + 1:q + 1 + n]); q += 1 + n
        for t in trs:
            if not 1 <= t <= 7: err("bad transform %d" % t)
            ref[idx] = t; idx += 1; loaded[idx] = g
            size_of[idx] = (h, w) if t in (1, 3, 6, 7) else (w, h)
        if n: ref[idx] = 15
        idx += 1
    if idx != gs[g + 1] or q != len(data): err("g%d: slots %d..%d, bytes %d/%d" % (g, idx, gs[g + 1], q, len(data)))
if None in loaded: err("unfilled image slots")

def find_image(iid, tr):
    index = sh[503 + iid]
    if tr:
        while True:
            cur = ref[index]
            if cur == 15: return index, False
            index += 1
            if cur == tr: return index, True
    return index, True

GROUP_OF = lambda iid: loaded[sh[503 + iid]]
for iid in range(787):
    if not 0 <= sh[503 + iid] < 841: err("id %d slot out of range" % iid)
# ids drawn with transforms (drawCell calls with tr != 0)
for iid, trs in {10: [1, 2, 3], 11: [1, 2, 3], 12: [1, 2, 3], 25: [4], 427: [4], 459: [1, 2, 3],
                 460: [1, 2, 3], 463: [4], 465: [1, 3, 5], 466: [1, 2, 3], 569: [4], 570: [4],
                 688: [4], 689: [1, 2, 3], **{s: [1, 2, 3] for s in range(14, 22)}}.items():
    for t in trs:
        k, ok = find_image(iid, t)
        if not ok or loaded[k] != GROUP_OF(iid): err("id %d transform %d not found" % (iid, t))
# fixed ids the code draws in menus/title/game must be in an always-loaded or matching group
for iid in list(range(5, 46)) + [9, 422, 423, 424, 425, 426, 427, 428, 429, 430] + list(range(432, 469)):
    g = GROUP_OF(iid)
    if g not in (0, 1) or (g == 1 and not 422 <= iid <= 426): err("id %d in group %d" % (iid, g))
for lo, hi, g in ((471, 583, 4), (583, 690, 5), (690, 787, 6)):
    for iid in range(lo, hi):
        if GROUP_OF(iid) != g: err("tileset id %d in group %d" % (iid, GROUP_OF(iid)))

# bitmap fonts 3 and 4 (getCharWidth, drawString, getFontHeight)
for f in (3, 4):
    if by[1344 + f - 3] <= 0: err("font %d line height" % f)
    a, b = sh[39 + f - 3], sh[40 + f - 3]
    chars = [chr(c) for c in sh[42 + a:42 + b]]
    if chars[0] != " ": err("font %d: index 0 should be the space" % f)
    used = set("".join(texts).upper()) - {"\n", "\u0013"}
    for ch in sorted(used):
        if ch not in chars: err("font %d: no glyph for %r" % (f, ch)); continue
        c = chars.index(ch)
        if by[sh[30 + f - 3] + c] <= 0: err("font %d %r: width" % (f, ch))
        gid = sh[1728 + sh[1725 + f - 3] + c]
        if ch != " " and gid <= 0: err("font %d %r: no image" % (f, ch))
        if gid > 0 and GROUP_OF(gid - 1) != 0: err("font %d %r: glyph not in group 0" % (f, ch))

# sounds (loadSounds): banks contiguous, data in /b/s
s = rd("s")
first = 0
for b in range(3):
    cnt, fst = sh[1290 + b], sh[1293 + b]
    if fst != first: err("sound bank %d not contiguous" % b)
    first += cnt
    for k in range(fst, fst + cnt):
        typ, off, ln, ms = by[1346 + k], it[4 + k], it[24 + k], it[14 + k]
        if off + ln > len(s) or (k + 1 < 10 and it[4 + k + 1] != off + ln): err("sound %d bounds" % k)
        head = s[off:off + 4]
        if (typ == 1 and head != b"MThd") or (typ == 3 and head != b"RIFF") or typ not in (0, 1, 3): err("sound %d type" % k)
        if not 0 <= sh[1296 + k] < 10: err("sound %d slot" % k)
if first != 10: err("sound count %d" % first)

# data files
def size(n):
    try: return len(rd("b%d" % n))
    except OSError: return -1
if size(0) < 5604: err("b0 too short")
if size(4) != 1296: err("b4 length")
for e in range(154):
    f, off, ln = it[188 + 3 * e:191 + 3 * e]
    if size(f) < off + ln or ln <= 0: err("data entry %d outside b%d" % (e, f))
    if size(sh[1306 + e]) < it[34 + e] + 6: err("stream entry %d outside b%d" % (e, sh[1306 + e]))
def entry(e):
    f, off, ln = it[188 + 3 * e:191 + 3 * e]
    return rd("b%d" % f)[off:off + ln]
tf = struct.unpack(">568h", rd("b0")[:1136])
orb = struct.unpack(">90i", rd("b0")[568:928])
for r in range(5):
    if orb[r * 18 + 5] == 0 or orb[r * 18 + 12] == 0: err("orbit %d divisor 0" % r)
caps = struct.unpack(">72i", rd("b0")[5316:5604])
for c in caps:
    if c != -1 and not 0 <= c < 284: err("caption id %d" % c)
for t in range(142):
    if (tf[4 * t + 1] & 255) > 1 and tf[4 * t + 2] == 0: err("tile %d: delay 0" % t)
    for shift, (lo, hi) in ((690, (690, 787)), (583, (583, 690)), (471, (471, 583))):
        if t not in (0, 47, 48) and tf[4 * t] >= 0 and not lo <= tf[4 * t] + shift + 5 < hi: err("tile %d id off tileset %d" % (t, shift))
bd = struct.unpack(">324i", rd("b4"))
for w in range(3):
    for st in range(6 if w == 0 else 5):
        r = bd[w * 108 + st * 18:w * 108 + st * 18 + 18]
        m = struct.unpack(">%dh" % (len(entry(r[0])) // 2), entry(r[0]))
        mw, mh = m[-2], m[-1]
        if mw <= 0 or mh <= 0 or mw * mh + 2 > len(m): err("w%d s%d: map" % (w, st))
        if not 1 <= r[1] <= 5: err("w%d s%d: slots" % (w, st))
        for sl in range(r[1]):
            sc = struct.unpack(">%di" % (len(entry(r[3 + 3 * sl])) // 4), entry(r[3 + 3 * sl]))
            for op in (-3, -4, -5, -6):
                if op not in sc: err("w%d s%d: script lacks %d" % (w, st, op))
            e = r[4 + 3 * sl]
            es = rd("b%d" % sh[1306 + e])[it[34 + e]:]
            x, y, cnt = struct.unpack(">hhh", es[:6]); pos, q = -1, 6
            if not (0 < x < mw * 16 and 0 < y < mh * 16): err("w%d s%d: start outside map" % (w, st))
            for _ in range(cnt):
                b = struct.unpack("b", es[q:q + 1])[0]; q += 1
                if b < 0: b = ((b & 127) << 8) + es[q]; q += 1
                pos += b + 1; q += 2
                if pos >= mw * mh: err("w%d s%d: entity outside map" % (w, st))
            if q > len(es): err("w%d s%d: entity stream short" % (w, st))
if bd[2] != 0: err("stage 0 of world 0 must need 0 stars")
m3 = struct.unpack(">%dh" % (len(entry(3)) // 2), entry(3))
if m3[-1] * m3[-2] + 2 > len(m3): err("demo map (entry 3)")

# menus and items (loadMenuLevel, activateMenuItem, insertMenuItemAfter)
M = lambda m: 1460 + sh[1562 + m]
for m in range(23):
    b = M(m); typ, title = sh[b], sh[b + 1]
    if not 0 <= title < 284 or texts[title] == "-": err("menu %d title" % m)
    if typ in (0, 5):
        for k in sh[b + 3:b + 3 + sh[b + 2]]:
            if k != -1 and not 0 <= k < 35: err("menu %d item %d" % (m, k))
    elif typ == 1:
        if sh[b + 2] == 1 and texts[sh[b + 3]] == "-": err("menu %d text" % m)
    elif typ != 2: err("menu %d type %d" % (m, typ))
    if b + 2 > 1561: err("menu %d beyond 1561" % m)
expect = {6: 2, 7: 2, 8: 5, 9: 5, 10: 5, 11: 2, 17: 2, 18: 2, 19: 2, 20: 2, 21: 2, 22: 2, 0: 0, 2: 0, 3: 1}
for m, t in expect.items():
    if sh[M(m)] != t: err("menu %d should be type %d" % (m, t))
main = sh[M(0) + 3:M(0) + 3 + sh[M(0) + 2]]
if 4 not in main or main[-1] != -1 or main.count(-1) != 1: err("main menu: item 4 and one trailing -1")
if 9 not in sh[M(2) + 3:M(2) + 3 + sh[M(2) + 2]] or 10 not in sh[M(2) + 3:M(2) + 3 + sh[M(2) + 2]]: err("pause menu")
for k in range(35):
    typ, par, st, lab = sh[1585 + 4 * k:1589 + 4 * k]
    if not 0 <= lab < 284: err("item %d label" % k)
    if typ == 1 and not 0 <= par < 23: err("item %d submenu" % k)
for k, t in {5: 2, 7: 2, 9: 2, 10: 3, 11: 2, 12: 2, 13: 2, 14: 2, 21: 3, 30: 3, 32: 3, 33: 3, 34: 3}.items():
    if sh[1585 + 4 * k] != t: err("item %d type" % k)
for k in range(22, 28):
    if sh[1585 + 4 * k] != 3: err("stage item %d" % k)
for k in (5, 7, 30):
    if sh[1586 + 4 * k] != 1: err("item %d should ask" % k)
if sh[17] not in sh[22:26]: err("title keys lack key [17]")
for k in range(30):
    if not 0 <= sh[k] < 111: err("key %d" % k)

print("\n".join(errors) if errors else "OK: all checks passed")
sys.exit(1 if errors else 0)
