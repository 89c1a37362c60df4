#!/usr/bin/env python3
"""Writes the menu data: resource 46 (ScreenFlow's screens), resource 53 (SpriteManager's sprite
groups) and blank sprite-group images. Prints the "# menu" lines (ids 300..399) of text.txt and
of the other banks (tools/translations.py).

Run from the repository root: python3 tools/make_menus.py

46: s16 screen count; per screen 13 s16 (id, title text, left soft-key text, right soft-key text,
back action, back data, left action, left data, right action, right data, timeout ms, next screen,
flags), s16 element count, then 14 s16 per element (kind, id, x, y, w, h, style, action, data,
left action, right action, next screen, item state, condition). -1 is "none" throughout.
53: s8 group count; per group s16 id, s8 frame count, s16 frame time ms.
"""
import struct
import zlib

from translations import BANKS, translate

RES = "src/main/resources/res/"
W, H = 240, 320

# ---------------------------------------------------------------- menu texts (300..399)
TEXTS = {}


def t(text):
    """The id of a menu text, given in first-use order from 300."""
    if text not in TEXTS:
        TEXTS[text] = 300 + len(TEXTS)
        assert TEXTS[text] < 400
    return TEXTS[text]


# ---------------------------------------------------------------- elements
TEXT, LABEL, SLOT, HUD, SPRITE, BOX = range(6)
LEFT, CENTRE, RIGHT, BIG = 0, 1, 2, 4


def element(kind, id, x, y, w=0, h=0, style=LEFT, action=-1, data=0, left=-1, right=-1, next=-1,
            state=0, cond=0):
    return (kind, id, x, y, w, h, style, action, data, left, right, next, state, cond)


def text(s, x, y, w=0, style=LEFT, state=0):
    return element(TEXT, t(s), x, y, w, style=style, state=state)


def text_id(tid, x, y, w=0, style=LEFT, state=0):
    """A text of another block (core, data or race)."""
    return element(TEXT, tid, x, y, w, style=style, state=state)


def label(lid, x, y, w=0, style=LEFT, state=0, data=0):
    return element(LABEL, lid, x, y, w, style=style, state=state, data=data)


def item(s, y, action=-1, data=0, x=20, w=200, style=CENTRE, **kw):
    """An item with a menu text (str), a text id of another block (int) or a label (("label", id))."""
    if isinstance(s, tuple):
        return element(LABEL, s[1], x, y, w, style=style, action=action, data=data, **kw)
    tid = t(s) if isinstance(s, str) else s
    return element(TEXT, tid, x, y, w, style=style, action=action, data=data, **kw)


def slot(kind, x, y, w, h, data=0):
    return element(SLOT, kind, x, y, w, h, data=data)


def hud(kind, x, y, state=0):
    return element(HUD, kind, x, y, state=state)


def sprite(group, x, y):
    return element(SPRITE, group, x, y)


def box(x, y, w, h):
    return element(BOX, 0, x, y, w, h)


# ---------------------------------------------------------------- screens
SCREENS = []
DIALOG = 1
REENTER = 2    # the screen's own left and right actions enter it again


def screen(id, elements, title=None, left=None, right=None, back=(-1, 0), lkey=(-1, 0), rkey=(-1, 0),
           timeout=0, next=-1, flags=0):
    def tid(s):
        if s is None:
            return -1
        return s if isinstance(s, int) else t(s)
    SCREENS.append((id, tid(title), tid(left), tid(right), back[0], back[1], lkey[0], lkey[1],
                    rkey[0], rkey[1], timeout, next, flags, elements))


# Flow action 1 is "back" (ScreenFlow pops the stack); the others are GarageScreen's (or
# GameScreen's) handleAction ids. Action 6 goes to the screen in data.
BACK = (1, 0)


def goto(screen_id):
    return (6, screen_id)


def column(entries, y=32, step=24):
    """Centred items one under the other: entries are (text, action, data) or (text, action, data, kw)."""
    out = []
    for n, entry in enumerate(entries):
        kw = entry[3] if len(entry) > 3 else {}
        out.append(item(entry[0], y + n * step, entry[1], entry[2], **kw))
    return out


def dialog(id, body, items, back=BACK):
    """A box over the screen below (dimmed by HUD part 14) with a text and its items."""
    els = [hud(14, 0, 0), box(12, 84, 216, 150)] + body
    for n, (s, action, data) in enumerate(items):
        els.append(item(s, 184 + n * 22, action, data, x=40, w=160))
    screen(id, els, left="SELECT", right="BACK", back=back, flags=DIALOG)


def message(id, body, items):
    """A box on its own (after a race), with a text and its items."""
    els = [sprite(78, 0, 0), box(12, 84, 216, 150)] + body
    for n, (s, action, data) in enumerate(items):
        els.append(item(s, 184 + n * 22, action, data, x=40, w=160))
    screen(id, els, left="SELECT")


def wrapped_label(lid):
    return label(lid, 24, 96, 192, CENTRE)


# Race details (labels from GameCanvas.getFieldText and GarageScreen.buildLabel) for the current
# race, from y: the table headers 177-180 with values 182-185, then per medal (gold, silver,
# bronze) its target and the reward of the matching place, then the laps and time limit.
def race_details(y, limit_format):
    els = []
    for n in range(4):
        els.append(label(177 + n, 8, y + 14 * n))
        els.append(label(182 + n, 232, y + 14 * n, style=RIGHT))
    y += 62
    for n, medal_text in enumerate((160, 159, 158)):
        els.append(text_id(medal_text, 8, y + 14 * n))
        els.append(label(75 + n, 160, y + 14 * n, style=RIGHT))
        els.append(label(140 + n, 232, y + 14 * n, style=RIGHT))
    els.append(label(116, 0, y + 48, W, CENTRE, data=limit_format))
    return els


def build_screens():
    # 0: first start, the language (lastSavedOption); 1: sound prompt; 2: splash; 4 and 6: loading.
    screen(0, [sprite(78, 0, 0)] + [item(("label", 119 + i), 40 + 26 * i, 43, i) for i in range(6)],
           title="LANGUAGE", left="SELECT")
    screen(1, [sprite(78, 0, 0), text("Enable sound?", 20, 100, 200, CENTRE),
               item("YES", 150, 5, 0), item("NO", 176, 5, 1)], title="SOUND", left="SELECT")
    screen(2, [sprite(4, 0, 0), sprite(44, 0, 0), text("STREET RACING", 0, 140, W, CENTRE | BIG)],
           timeout=1500, next=4)
    for loading in (4, 6):
        screen(loading, [text("LOADING", 0, 136, W, CENTRE | BIG), label(68, 0, 160, W, CENTRE)])

    # 7: main menu. The right soft key leaves through screen 40.
    screen(7, [sprite(78, 0, 0)] + column([
        ("CAREER", 58, 0),
        ("NEW GAME", 21, 0),
        ("CHALLENGES", 6, 46),
        ("RECORDS", 6, 56),
        ("OPTIONS", 6, 11),
        ("HELP", 24, 0),
        ("ABOUT", 25, 0),
        ("MORE GAMES", 6, 39, {"cond": 12}),
        ("QUIT", 37, 0),
    ]) + [text("N/A", 232, 32 + 7 * 24 + 3, style=RIGHT, state=2)],
        title="MAIN MENU", left="SELECT", right="EXIT", back=goto(40))
    dialog(24, [text("Start a new career? All progress will be lost.", 24, 96, 192, CENTRE)],
           [("YES", 22, 0), ("NO", 1, 0)])
    dialog(25, [wrapped_label(63)], [("QUICK RACE", 71, 0), ("CONTINUE", 57, 0)])
    dialog(26, [wrapped_label(63)], [("QUICK RACE", 71, 0), ("CONTINUE", 6, 9)])
    message(27, [wrapped_label(63)], [("CONTINUE", 57, 0)])
    message(30, [wrapped_label(63)], [("CONTINUE", 6, 9)])
    screen(39, [])                                      # more games: GarageScreen goes back to 7
    screen(40, [text("GOODBYE", 0, 140, W, CENTRE | BIG)])
    screen(42, [sprite(78, 0, 0)] + column([("RACE MAP", 57, 0), ("MAIN MENU", 9, 0)], y=120),
           title="WHAT NEXT?", left="SELECT")
    dialog(49, [wrapped_label(99)], [("OK", 56, 0)], back=(56, 0))
    dialog(50, [wrapped_label(100)], [("OK", 56, 0)], back=(56, 0))

    # 9: career, the root screen (back from the map lands here).
    screen(9, [sprite(78, 0, 0), text("POINTS", 8, 30), label(4, 232, 30, style=RIGHT)] + column([
        ("RACE MAP", 59, 0),
        ("TIERS", 6, 22),
        ("GARAGE", 6, 21),
        ("SPECIAL EVENTS", 73, 10),
    ], y=60), title="CAREER", left="SELECT", right="BACK", back=(9, 0))

    # 22: tiers, each open when its gate race is (canPerform 2..6), with progress and specials.
    tiers = [sprite(78, 0, 0)]
    lock_states = (1, 4, 5, 6, 19)
    for i in range(5):
        y = 30 + 46 * i
        tiers.append(item("TIER %d" % (i + 1), y, 60 + i, x=8, w=224, style=LEFT, cond=2 + i))
        tiers.append(text("LOCKED", 228, y + 3, style=RIGHT, state=lock_states[i]))
        tiers.append(text("Special events open", 16, y + 22, state=16 - i))
        tiers.append(label(197 + i, 228, y + 22, style=RIGHT, state=7 + i))
    screen(22, tiers, title="TIERS", left="SELECT", right="BACK", back=goto(9))

    # 44: race map, 45: race info.
    screen(44, [slot(3, 0, 24, 240, 208),
                label(133, 0, 236, W, CENTRE), label(72, 0, 252, W, CENTRE),
                hud(3, 8, 238), hud(4, 216, 238), hud(30, 8, 254),
                text("LOCKED", 232, 252, style=RIGHT, state=17),
                item("RACE INFO", 270, 89, x=60, w=120), sprite(5, 186, 272)],
           title="RACE MAP", left="SELECT", right="BACK", back=BACK, lkey=(85, 0), rkey=(86, 0), flags=REENTER)
    screen(45, [sprite(78, 0, 0), label(133, 0, 26, W, CENTRE | BIG), slot(4, 8, 48, 64, 40),
                hud(30, 8, 48), hud(3, 56, 74),
                label(69, 80, 48), text_id(60, 170, 48), label(138, 232, 48, style=RIGHT),
                label(71, 80, 62), label(139, 232, 62, style=RIGHT),
                label(134, 80, 76), label(73, 232, 76, style=RIGHT), label(159, 0, 90, W, CENTRE)]
           + race_details(106, 100)
           + [item("RACE", 250, 80), item("CHANGE CAR", 272, 6, 21)],
           title="RACE INFO", left="SELECT", right="BACK", back=(81, 0))

    # 21: the cars; 17: garage (3D), 28/29 buying, 35-38 results, 51 details.
    cars = [sprite(78, 0, 0)]
    for i in range(10):
        y = 28 + 24 * i
        cars.append(item(400 + i, y, 26 + i, x=8, w=224, style=LEFT))   # car names (data block)
        cars.append(text("LOCKED", 172, y + 3, style=RIGHT, state=64 + i))
        cars.append(text("TO BUY", 228, y + 3, style=RIGHT, state=54 + i))
    screen(21, cars, title="GARAGE", left="SELECT", right="BACK", back=goto(9))
    screen(17, [hud(8, 0, 0), label(115, 0, 26, W, CENTRE | BIG, state=50), label(176, 0, 48, W, CENTRE),
                hud(6, 8, 48), hud(40, 216, 48),
                text("<", 4, 90, style=LEFT | BIG, state=51), text(">", 236, 90, style=RIGHT | BIG, state=52),
                label(187, 8, 116), label(188, 232, 116, style=RIGHT),
                label(189, 8, 130), hud(41, 207, 135),
                hud(9, 8, 146), hud(10, 24, 146), hud(11, 40, 146),
                text("PRICE", 8, 164, state=75), label(5, 116, 164, style=RIGHT, state=75),
                text("POINTS", 124, 164), label(202, 232, 164, style=RIGHT),
                text("VALUE", 8, 178), label(96, 116, 178, style=RIGHT)]
           + column([
               ("BUY", 16, 0, {"state": 74}),
               ("CHOOSE", 48, 0),
               ("UPGRADES", 50, 0),
               ("DETAILS", 6, 51),
               ("RANDOM RACE", 72, 0),
           ], y=196, step=20) + [sprite(5, 186, 216)],
           title="GARAGE", left="SELECT", right="BACK", back=goto(21), lkey=(47, 0), rkey=(46, 0))
    dialog(28, [wrapped_label(64)], [("YES", 17, 0), ("NO", 1, 0)])
    dialog(29, [text("Buy this car first?", 24, 96, 192, CENTRE), label(64, 24, 126, 192, CENTRE)],
           [("YES", 18, 0), ("NO", 1, 0)])
    for result in (35, 36, 37, 38):
        dialog(result, [wrapped_label(97)], [("OK", 6, 17)], back=goto(17))
    screen(51, [hud(8, 0, 0), label(115, 0, 26, W, CENTRE | BIG), slot(1, 8, 180, 224, 110)],
           title="DETAILS", right="BACK", back=goto(17))

    # 43: upgrades of the garage's car (3D), 48: buying the next level of one.
    upgrades = [hud(8, 0, 0), label(115, 0, 26, W, CENTRE | BIG),
                text("POINTS", 8, 46), label(4, 232, 46, style=RIGHT),
                hud(9, 8, 150), hud(10, 24, 150), hud(11, 40, 150)]
    for u in range(4):
        y = 186 + 24 * u
        upgrades.append(item(560 + u, y, 54, u, x=8, w=224, style=LEFT, next=48))  # upgrade names (data)
        upgrades.append(label(80 + u, 228, y + 3, style=RIGHT))
    screen(43, upgrades, title="UPGRADES", left="SELECT", right="BACK", back=goto(17))
    dialog(48, [text("Next level costs", 24, 100, 192, CENTRE), label(84, 24, 120, 192, CENTRE)],
           [("BUY", 55, 0), ("CANCEL", 1, 0)])

    # 14: before a career race (3D), with the two extras slots; 15 picks an extra, 34 refuses.
    screen(14, [hud(8, 0, 0), label(115, 0, 26, W, CENTRE | BIG),
                hud(12, 60, 150), hud(13, 160, 150),
                text("POINTS", 8, 172), label(4, 110, 172, style=RIGHT),
                text("EXTRAS", 130, 172), label(196, 232, 172, style=RIGHT)]
           + column([("EXTRA 1", 19, 0), ("EXTRA 2", 20, 0), ("CLEAR EXTRAS", 11, 0), ("START RACE", 10, 0)],
                    y=196, step=22),
           title="PRE-RACE", left="SELECT", right="BACK", back=goto(17))
    extras = [hud(14, 0, 0), box(12, 58, 216, 136)]
    for o, name in enumerate(("GEAR TUNING", "NITRO BOOST", "ENGINE BOOST", "SHORT GEARS")):
        y = 68 + 32 * o
        extras.append(item(name, y, 12 + o, x=20, w=200, style=LEFT, cond=7 + o))
        extras.append(text("IN USE", 24, y + 16, state=20 + o))
        extras.append(label(195 - o, 216, y + 3, style=RIGHT))
    screen(15, extras, title="EXTRAS", left="SELECT", right="BACK", back=BACK, flags=DIALOG)
    dialog(34, [wrapped_label(97)], [("OK", 1, 0)])

    # 10: special events (bonus mode) of the tier cars (3D); 18-20 their race info.
    screen(10, [hud(8, 0, 0), label(115, 0, 26, W, CENTRE | BIG, state=50), hud(5, 8, 48),
                text("<", 4, 90, style=LEFT | BIG, state=51), text(">", 236, 90, style=RIGHT | BIG, state=52)]
           + column([("TIME ATTACK", 66, 0), ("TRAFFIC RUN", 67, 0), ("SPEED TRAP", 68, 0)], y=210)
           + [text("WON", 228, 213 + 24 * n, style=RIGHT, state=24 + n) for n in range(3)],
           title="SPECIAL EVENTS", left="SELECT", right="BACK", back=(74, 9), lkey=(47, 0), rkey=(46, 0))
    for info, start, limit in ((19, 65, 101), (18, 69, 102), (20, 70, 101)):
        screen(info, [sprite(78, 0, 0), label(133, 0, 26, W, CENTRE | BIG), hud(5, 8, 48),
                      label(69, 80, 48), label(71, 80, 62), label(134, 80, 76)]
               + race_details(106, limit) + [item("START", 262, start)],
               title="SPECIAL EVENT", left="SELECT", right="BACK", back=goto(10))

    # 11: options; 12: languages from the options; 41: reset confirmation.
    options = [sprite(78, 0, 0)]
    rows = [("MUSIC", 38, 39, 38, 1), ("SOUND", 40, 40, 40, 2), ("HINTS", 41, 41, 41, 3),
            ("UNITS", 42, 42, 42, 135)]
    for n, (name, action, left, right, value) in enumerate(rows):
        y = 34 + 24 * n
        options.append(item(name, y, action, x=8, w=224, style=LEFT, left=left, right=right))
        options.append(label(value, 228, y + 3, style=RIGHT))
    options += [item("LANGUAGE", 130, x=8, w=224, style=LEFT, next=12), label(168, 228, 133, style=RIGHT),
                item("QUICK RACE", 154, 71, x=8, w=224, style=LEFT),
                item("RESET GAME", 178, x=8, w=224, style=LEFT, next=41)]
    screen(11, options, title="OPTIONS", left="SELECT", right="BACK", back=goto(7))
    screen(12, [sprite(78, 0, 0)] + [item(("label", 119 + i), 40 + 26 * i, 43, i) for i in range(6)],
           title="LANGUAGE", left="SELECT", right="BACK", back=goto(11))
    dialog(41, [text("Erase all progress?", 24, 100, 192, CENTRE)], [("YES", 23, 0), ("NO", 1, 0)])

    # 13: help, 16: about; paged texts (slots 5 and 6) with page labels 66 and 67.
    for page_screen, slot_kind, page_label, title, body in (
            (13, 5, 66, "HELP", "HELP TEXT"), (16, 6, 67, "ABOUT", "ABOUT TEXT")):
        screen(page_screen, [sprite(78, 0, 0), slot(slot_kind, 12, 30, 216, 224, t(body)),
                             text("<", 12, 264, style=LEFT | BIG, state=42),
                             text(">", 228, 264, style=RIGHT | BIG, state=43),
                             label(page_label, 0, 266, W, CENTRE)],
               title=title, right="BACK", back=goto(7), lkey=(8, 0), rkey=(7, 0))

    # 46: challenges, the current one with its neighbours.
    challenges = [sprite(78, 0, 0), label(166, 0, 28, W, CENTRE | BIG), hud(33, 112, 50),
                  label(167, 12, 72, 216, CENTRE)]
    for n in range(5):
        y = 150 + 18 * n
        challenges.append(hud(35 + n, 12, y + 2))
        challenges.append(label(169 + n, 32, y))
    screen(46, challenges + column([("PREVIOUS", 92, 0), ("NEXT", 93, 0)], y=248, step=22),
           title="CHALLENGES", left="SELECT", right="BACK", back=goto(7), lkey=(90, 0), rkey=(91, 0))

    # 56-61: records, four races a page (the sixth page holds races 20-23); firing a race shows
    # its record below.
    for page in range(6):
        els = [sprite(78, 0, 0),
               text("TIER %d" % (page + 1) if page < 5 else "SPECIAL EVENTS", 0, 26, W, CENTRE)]
        for k in range(4):
            race = 4 * page + k
            y = 46 + 24 * k
            els.append(item(("label", 10 + race), y, 79, race, x=8, w=224, style=LEFT))
            els.append(label(34 + race, 228, y + 3, style=RIGHT))
        els += [label(133, 0, 150, W, CENTRE), text("MEDAL", 8, 170), label(136, 232, 170, style=RIGHT),
                text("BEST", 8, 184), label(137, 232, 184, style=RIGHT),
                text("CAREER", 8, 214), label(8, 232, 214, style=RIGHT),
                text("BEST MEDAL", 8, 228), label(58, 232, 228, style=RIGHT)]
        if page < 5:
            els += [text("TIER DONE", 8, 242, state=7 + page), label(197 + page, 232, 242, style=RIGHT, state=7 + page)]
        screen(56 + page, els, title="RECORDS", left="SELECT", right="BACK", back=goto(7),
               lkey=goto(56 + (page + 5) % 6), rkey=goto(56 + (page + 1) % 6))

    # 52-55: the race (GameScreen): loading, HUD, pause, results. Texts 270-299 are the race's.
    screen(52, [box(0, 0, W, H), label(133, 0, 130, W, CENTRE | BIG), text("LOADING", 0, 160, W, CENTRE)])
    screen(53, [label(272, 4, 4), label(274, 0, 4, W, CENTRE), label(273, 236, 4, style=RIGHT),
                label(271, 236, 262, style=RIGHT), label(270, 236, 278, style=RIGHT)],
           right="PAUSE", back=(94, 0))
    screen(54, [box(30, 100, 180, 110), item(276, 130, 95, x=40, w=160), item(277, 156, 96, x=40, w=160)],
           title=275, left="SELECT")
    screen(55, [box(0, 0, W, H), label(273, 0, 36, W, CENTRE, state=291), label(274, 0, 36, W, CENTRE, state=290),
                text("TIME", 8, 60), label(88, 232, 60, style=RIGHT),
                text("REWARD", 8, 80), label(95, 232, 80, style=RIGHT),
                text("MEDAL", 8, 100), hud(280, 222, 102),
                item(279, 250, 97)],
           title=278, left="SELECT")


# ---------------------------------------------------------------- sprite groups (53)
# GameCanvas.spriteGroups: every group id is also its image id. Group 5 (the select arrows) has
# two frames; the others are stills.
GROUPS = [78, 51, 59, 60, 61, 62, 63, 64, 65, 77, 48, 4, 5, 7, 55, 54, 44, 58, 56, 82, 74, 75, 76, 43]
FRAMES = {5: (2, 300)}
# Images of groups that tools/make_data.py does not write: blank (fully transparent).
BLANK_IMAGES = [g for g in GROUPS if g not in (48, 56, 74, 75, 76, 82)]


def transparent_png(name, width, height):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\0" + b"\0\0\0\0" * width
    data = b"\x89PNG\r\n\x1a\n"
    data += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(row * height, 9))
    data += chunk(b"IEND", b"")
    open(RES + name, "wb").write(data)


def write_groups():
    out = struct.pack(">b", len(GROUPS))
    for g in GROUPS:
        frames, time = FRAMES.get(g, (1, 0))
        out += struct.pack(">hbh", g, frames, time)
    open(RES + "53.bin", "wb").write(out)
    for g in BLANK_IMAGES:
        transparent_png("%d.png" % g, 16 * FRAMES.get(g, (1, 0))[0], 16)


def write_screens():
    out = struct.pack(">h", len(SCREENS))
    for s in SCREENS:
        out += struct.pack(">13h", *s[:13])
        out += struct.pack(">h", len(s[13]))
        for e in s[13]:
            out += struct.pack(">14h", *e)
    open(RES + "46.bin", "wb").write(out)


# Longer menu texts.
LONG_TEXTS = {
    "HELP TEXT": "Up and down move through a menu, fire or the left soft key selects, the right soft key "
                 "goes back. Left and right step through cars, races and pages. "
                 "Win races on the race map to earn points and open new tiers. Buy cars in the "
                 "garage and tune them with upgrades. Extras bought before a race last for that race. "
                 "In a race, up accelerates, down brakes, fire fires the nitro and left and right "
                 "steer. The right soft key pauses.",
    "ABOUT TEXT": "STREET RACING. Version 1.0. A Java ME racing game for MIDP 2.0 phones.",
}

if __name__ == "__main__":
    build_screens()
    write_screens()
    write_groups()
    for bank, name in enumerate(BANKS):
        print("# menu lines for %s:" % name)
        for s, i in sorted(TEXTS.items(), key=lambda kv: kv[1]):
            print("%d=%s" % (i, translate(s, bank) if bank else LONG_TEXTS.get(s, s)))
