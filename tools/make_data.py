#!/usr/bin/env python3
"""Writes the game data tables and the blank placeholder art into src/main/resources/res/:
cars 8.bin, races 45.bin, paths 80.bin, tracks 93.bin, items 72.bin, upgrades 94.bin,
the overlay texture 6.bin (a BMP), the images <id>.png and the models <id>.mdl.
The names of the tables go in the "# data" block (ids 400..599) of text.txt and of the other
banks (tools/translations.py).
Run from the repository root.

Units: world positions and sizes are 16.16 metres; speeds are km/h (gear speeds are
stored as whole km/h and shifted left 12 bits on load; top speeds are stored shifted);
race distances are 16.16 km; times are milliseconds; factors are 16.16 (65536 = 1.0).
"""
import struct
import zlib
import math

from translations import BANKS, translate

RES = "src/main/resources/res/"
ONE = 65536


def fx(value):
    """16.16 fixed point."""
    return int(round(value * ONE))


class Out:
    """Big-endian writer matching java.io.DataInputStream."""

    def __init__(self):
        self.data = bytearray()

    def s8(self, v):
        self.data += struct.pack(">b", v)

    def u8(self, v):
        self.data += struct.pack(">B", v)

    def s16(self, v):
        self.data += struct.pack(">h", v)

    def s32(self, v):
        self.data += struct.pack(">i", v)

    def save(self, name):
        open(RES + name, "wb").write(self.data)


# ---------------------------------------------------------------- models
# Car parts share the model family 4 (id >> 8); ModelTables.MODEL_KEYS[4] is the wheel.
DETAIL_MODEL = 4 << 8 | 2     # 1026, detail part shown in bonus mode
SHADOW_MODEL = 4 << 8 | 13    # 1037
WHEEL_MODEL = 4 << 8 | 14     # 1038
SPOILER_MODEL = 4 << 8 | 15   # 1039
BODY_MODEL = 4 << 8 | 16      # 1040 + car
RIG_MODEL = 3                 # customised-car rig: groups 12 (body bone) and 13 (shadow)

# ---------------------------------------------------------------- cars (8)
# Textures: body 100 + car, bonus-mode livery 110 + car.
CAR_SOUND = 5
CARS = [
    # name, price, cost factor, top km/h, accel m/s2, handling, braking m/s2, grip, mass t,
    # nitro tank s, unlock race, special (tier car), spoiler
    ("KESTREL S", 10000, 1.00, 190, 4.2, 1.10, 8.0, 1.30, 1.15, 3.0, -1, 1, False),
    ("RAPIER GT", 6000, 1.15, 205, 4.8, 1.25, 8.5, 1.60, 1.20, 3.5, 3, 1, True),
    ("VOLTARA RS", 10000, 1.30, 220, 5.4, 1.35, 9.0, 1.90, 1.25, 4.0, 7, 1, True),
    ("MARAUDER V8", 15000, 1.50, 240, 6.2, 1.40, 9.5, 2.20, 1.45, 4.5, 11, 1, False),
    ("NIGHTSHADE X", 21000, 1.75, 265, 7.0, 1.60, 10.5, 2.70, 1.30, 5.5, 15, 1, True),
    ("CINDER 2000", 8000, 1.10, 200, 4.5, 1.20, 8.5, 1.45, 1.10, 3.0, 1, 0, False),
    ("HALCYON TS", 12000, 1.25, 215, 5.1, 1.30, 9.0, 1.75, 1.20, 3.5, 5, 0, True),
    ("TEMPEST R", 17000, 1.40, 230, 5.8, 1.45, 9.5, 2.05, 1.35, 4.0, 9, 0, False),
    ("ORCA SUPER", 23000, 1.60, 250, 6.5, 1.50, 10.0, 2.40, 1.40, 5.0, 13, 0, True),
    ("ZENITH RR", 30000, 2.00, 275, 7.4, 1.70, 11.0, 2.90, 1.25, 6.0, 19, 0, True),
]
CAR_NAME = 400
GEAR_SPLIT = [0.32, 0.50, 0.68, 0.84, 1.0]
GEAR_RATIO = [3.3, 2.1, 1.5, 1.15, 0.92]


def write_cars():
    out = Out()
    n = len(CARS)
    out.u8(n)
    for i, (name, price, factor, top, accel, handling, braking, grip, mass, nitro,
            unlock, special, spoiler) in enumerate(CARS):
        out.s16(i)                                        # id
        out.s16(CAR_NAME + i)                             # name
        out.s16(BODY_MODEL + i)                           # body model
        out.s16(WHEEL_MODEL)                              # wheel model
        out.s16(SPOILER_MODEL if spoiler else -1)         # spoiler model
        out.s16(CAR_SOUND)                                # engine sound
        out.s16(100 + i)                                  # body texture
        out.s16(110 + i)                                  # bonus-mode texture
        out.s32(price)
        out.s32(fx(factor))
        out.s32(1)                                        # flags: bit 0 = garage car
        for v in (-0.9, -2.2, 0.9, 2.2):                  # box x0, z0, x1, z1
            out.s32(fx(v))
        out.s32(fx(0.65))                                 # body height above the ground
        for x, y, z in ((0.78, -0.33, 1.35),              # front wheel
                        (0.78, -0.33, -1.30),             # rear wheel
                        (0.60, 0.10, 2.10),               # head light
                        (0.65, 0.15, -2.10),              # brake light
                        (0.00, 0.50, -1.90),              # spoiler
                        (0.40, -0.35, -2.15)):            # exhaust
            out.s32(fx(x))
            out.s32(fx(y))
            out.s32(fx(z))
        out.s32(top << 12)
        for v in (accel, handling, braking, grip, mass, nitro):
            out.s32(fx(v))
        out.s16(unlock)
        out.s8(special)
        out.s16((i + n - 1) % n)                          # previous car in the list
        out.s16((i + 1) % n)                              # next car in the list
        out.s8(len(GEAR_SPLIT))
        for split, ratio in zip(GEAR_SPLIT, GEAR_RATIO):
            out.s32(fx(ratio))
            out.s32(int(round(top * split)))              # gear top speed, km/h
        # Shop options 0..3: gear speeds, boost, top speed and acceleration, gear ratios.
        out.s8(4)
        for cost, gain in ((400, 1.05), (600, 1.15), (800, 1.08), (500, 1.06)):
            out.s32(int(cost * factor))
            out.s32(fx(gain))
    out.save("8.bin")


# ---------------------------------------------------------------- tracks (93) and paths (80)
TRACK_NAME = 520
TRACKS = [
    # name, type (0..3), picture, weather, road width m, lanes, size x m, size z m
    ("HARBOUR DISTRICT", 0, 74, 0, 14, 2, 420, 260),
    ("DOWNTOWN", 1, 75, 0, 16, 3, 340, 340),
    ("HILLSIDE", 2, 76, 1, 12, 2, 480, 220),
    ("INDUSTRIAL ZONE", 3, 76, 0, 18, 4, 380, 300),
]
PATH_POINTS = 24
CHECKPOINT_EVERY = 6


def track_points(t):
    """A closed loop: an ellipse with a wobble of its own per track, and gentle hills."""
    _, _, _, _, _, _, sx, sz = TRACKS[t]
    points = []
    for k in range(PATH_POINTS):
        a = 2 * math.pi * k / PATH_POINTS
        wobble = 1 + 0.15 * math.sin((t + 2) * a)
        x = sx * wobble * math.cos(a)
        z = sz * wobble * math.sin(a)
        y = 4 * math.sin(2 * a + t) if t == 2 else 0
        points.append((x, y, z))
    return points


def loop_length(points):
    total = 0
    for k in range(len(points)):
        x0, y0, z0 = points[k]
        x1, y1, z1 = points[(k + 1) % len(points)]
        total += math.sqrt((x1 - x0) ** 2 + (y1 - y0) ** 2 + (z1 - z0) ** 2)
    return total


def write_tracks():
    out = Out()
    out.s8(len(TRACKS))
    for t, (name, kind, picture, weather, width, lanes, sx, sz) in enumerate(TRACKS):
        out.s8(kind)
        out.s16(TRACK_NAME + t)
        out.s16(picture)
        out.s32(0)
        out.s16(1)                                        # music (sound id)
        out.s8(weather)
        out.s32(0)
    out.save("93.bin")


def write_paths():
    """One path per track. Header: road width, loop length (both m), lanes, track.
    Point flags: 1 start line, 2 checkpoint, 0 plain."""
    out = Out()
    out.s8(len(TRACKS))
    for t, track in enumerate(TRACKS):
        points = track_points(t)
        out.s32(fx(track[4]))
        out.s32(fx(loop_length(points)))
        out.s32(track[5])
        out.s32(t)
        out.s8(len(points))
        for k, (x, y, z) in enumerate(points):
            out.s32(fx(x))
            out.s32(fx(y))
            out.s32(fx(z))
            out.s8(1 if k == 0 else (2 if k % CHECKPOINT_EVERY == 0 else 0))
    out.save("80.bin")


# ---------------------------------------------------------------- races (45)
# Modes: 0 sprint, 1 circuit, 2 knockout, 3 duel (place decides the medal);
# 4 speed trap (targets: km/h), 5 time trial (targets: 16.16 s); 6 and 7 are the special
# (bonus) modes: 6 time attack (targets: 16.16 s), 7 cars passed in a time limit (targets: 16.16).
# Targets are listed for medals 1, 2, 3 (3 is gold).
RACE_NAME = 450
MAP_X = [40, 100, 150, 200]
MAP_Y = [290, 225, 160, 95, 30]
# Map races, per tier t: (mode, track, laps, night, weather)
MAP_RACES = [
    [(0, 0, 1, 0, 0), (1, 0, 2, 0, 0), (3, 1, 1, 0, 0), (1, 1, 2, 1, 0)],
    [(2, 1, 3, 0, 0), (5, 0, 1, 0, 0), (7, 2, 1, 0, 0), (1, 2, 2, 1, 1)],
    [(0, 2, 1, 1, 0), (3, 3, 1, 0, 0), (2, 3, 3, 0, 0), (1, 0, 3, 1, 0)],
    [(5, 1, 1, 0, 1), (0, 3, 1, 1, 0), (6, 1, 1, 0, 0), (2, 2, 3, 0, 0)],
    [(1, 3, 3, 1, 0), (3, 2, 1, 1, 1), (0, 0, 1, 1, 0), (1, 1, 3, 1, 0)],
]
MAP_NAMES = [
    "DOCKSIDE DASH", "PIER LOOP", "CRANE YARD DUEL", "HARBOUR LIGHTS",
    "MAIN STREET KNOCKOUT", "WATERFRONT CLOCK", "AVENUE RUSH", "RAINY HEIGHTS",
    "MIDNIGHT CLIMB", "FOUNDRY DUEL", "SMOKESTACK KNOCKOUT", "SEAWALL NIGHTS",
    "WET TUNNEL CLOCK", "REFINERY RUN", "PLAZA ATTACK", "SUMMIT KNOCKOUT",
    "STEEL CIRCUIT", "RIDGE DUEL", "LAST FERRY", "CITY CROWN",
]
# Tier specials: races 20 + 3t (speed trap), 21 + 3t (time attack), 22 + 3t (pass count).
SPECIAL_NAMES = ["SPEED TRAP", "TIME ATTACK", "TRAFFIC RUN"]
TIER_OPEN_POINTS = [0, 1000, 2000, 3000, 4000]
QUICK_RACE = 35


def race_opponents(tier, count):
    """Tier cars and the other cars nearest in strength; always at least two distinct cars."""
    pool = [tier, 5 + tier, (tier + 1) % 5, 5 + (tier + 1) % 5]
    return pool[:max(count, 2)]


def base_race(tier, mode, track, laps, night, weather):
    points = track_points(track)
    km = loop_length(points) * laps / 1000.0
    scale = tier + 1
    # Cop and traffic levels: 0 none, else the race drives traffic at 30 km/h a level and cops at
    # up to 90 km/h and 40 more a level; their densities are cars per 100 m of the lap.
    r = {
        "group": tier, "sub": 0, "order": 0, "mode": mode, "track": track,
        "name": 0, "icon": mode, "variant": 0, "direction": 0, "night": night,
        "laps": laps, "distance": fx(km),
        "rewards": (300 * scale, 600 * scale, 1000 * scale),
        "skill": fx(0.6 + 0.08 * tier), "speed": fx(0.88 + 0.04 * tier), "catchup": fx(0.25 - 0.04 * tier),
        "category": tier, "cops": min(tier, 3), "traffic": 1 + tier // 2, "damage": min(tier, 2),
        "weather": weather, "targets": (0, 0, 0), "map": (0, 0), "limit": 0,
        "traffic_density": fx(0.2 + 0.1 * tier), "cop_density": fx(0.05 * tier),
        "checkpoints": PATH_POINTS // CHECKPOINT_EVERY, "segments": PATH_POINTS,
        "prereq": (-1, -1), "cost": 0, "bonus": 200 * scale,
    }
    opponents = {0: 3, 1: 3, 2: 3, 3: 1, 4: 0, 5: 0, 6: 0, 7: 4}[mode]
    r["opponent_count"] = opponents
    r["grid"] = 0 if mode == 3 else opponents           # duels start on pole, the rest last
    r["opponents"] = race_opponents(tier, opponents)
    seconds = km / (90 + 10 * tier) * 3600                # at 90..130 km/h on average
    r["limit"] = 60000 * (int(seconds * 2) // 60 + 1)    # whole minutes, twice the average time
    if mode == 4:
        r["targets"] = tuple(fx(140 + 15 * tier + 15 * m) for m in range(3))
        r["limit"] = 60000
    elif mode in (5, 6):
        r["targets"] = tuple(fx(int(seconds * f)) for f in (1.3, 1.15, 1.0))
    elif mode == 7:
        r["targets"] = tuple(fx(n + tier // 2) for n in (3, 5, 7))
        r["limit"] = 120000
    return r


def all_races():
    races = []
    for tier in range(5):
        for k, (mode, track, laps, night, weather) in enumerate(MAP_RACES[tier]):
            i = 4 * tier + k
            r = base_race(tier, mode, track, laps, night, weather)
            r["order"] = k
            r["direction"] = i % 2
            r["map"] = (MAP_X[k if tier % 2 == 0 else 3 - k], MAP_Y[tier])
            # The tier opens with its first race after the last race of the tier before;
            # races 1 and 2 follow the first, and the last race needs both.
            if k == 0:
                r["prereq"] = (i - 1, -1) if tier > 0 else (-1, -1)
                r["cost"] = TIER_OPEN_POINTS[tier]
            elif k == 3:
                r["prereq"] = (i - 2, i - 1)
            else:
                r["prereq"] = (4 * tier, -1)
            races.append(r)
    for tier in range(5):
        for k, mode in enumerate((4, 6, 7)):
            r = base_race(tier, mode, (tier + k) % len(TRACKS), 1, 0, 0)
            r["sub"] = 1
            r["order"] = k
            r["prereq"] = (4 * tier, -1)
            r["map"] = races[4 * tier]["map"]             # shown at the race that opens them
            r["rewards"] = tuple(v * 3 // 2 for v in r["rewards"])
            races.append(r)
    r = base_race(0, 1, 0, 2, 0, 0)
    r["sub"] = 2
    races.append(r)
    names = MAP_NAMES + ["%s %d" % (SPECIAL_NAMES[i % 3], i // 3 + 1) for i in range(15)] + ["QUICK RACE"]
    n = len(races)
    for i, r in enumerate(races):
        r["name"] = RACE_NAME + i
        r["label"] = names[i]
        # Map neighbours (stored 1-based): previous and next race on the map.
        if i < 20:
            r["neighbours"] = ((i + 19) % 20 + 1, (i + 1) % 20 + 1)
        else:
            r["neighbours"] = (i + 1, i + 1)
    assert n == QUICK_RACE + 1
    return races


def write_races(races):
    out = Out()
    out.s8(len(races))
    for r in races:
        out.s8(r["group"])
        out.s8(r["sub"])
        out.s8(r["order"])
        out.s8(r["mode"])
        out.s16(r["track"])
        out.s16(r["name"])
        out.s8(r["icon"])
        out.s8(r["opponent_count"])
        out.s8(r["variant"])
        out.s8(r["direction"])
        out.s8(r["night"])
        out.s8(r["laps"])
        out.s32(r["distance"])
        third, second, first = r["rewards"]
        out.s32(third)
        out.s32(second)
        out.s32(first)
        out.s32(r["skill"])
        out.s32(r["speed"])
        out.s32(r["catchup"])
        out.s8(r["category"])
        out.s8(r["grid"])
        out.s8(r["cops"])
        out.s8(r["traffic"])
        out.s8(r["damage"])
        out.s8(r["weather"])
        for v in r["targets"]:
            out.s32(v)
        out.s32(r["map"][0])                              # map x (pixels on image 56)
        out.s32(r["map"][1])                              # map y
        out.s32(r["limit"])
        out.s32(r["traffic_density"])
        out.s32(r["cop_density"])
        out.s32(r["neighbours"][0])
        out.s32(r["neighbours"][1])
        out.s32(r["checkpoints"])
        out.s32(r["segments"])
        out.s16(1)                                        # music (sound id)
        out.s16(r["prereq"][0])
        out.s16(r["prereq"][1])
        out.s32(r["cost"])
        out.s32(r["bonus"])
        out.s8(0)
        out.s8(len(r["opponents"]))
        for car in r["opponents"]:
            out.s16(car)
        out.s8(0)                                         # no extra data
    out.save("45.bin")


# ---------------------------------------------------------------- upgrades (94) and items (72)
# Upgrade 0 raises gear speeds, 1 gear ratios, 2 top speed and acceleration, 3 tyre grip
# (CarTables.TIRE_GRIP by level) and boost. Four levels each.
UPGRADES = [
    ("ENGINE TUNE", "Higher speed in every gear.", [1500, 3000, 5000, 8000], [1.03, 1.06, 1.09, 1.12]),
    ("GEARBOX", "Shorter gears for quicker pulls.", [1200, 2500, 4000, 6500], [1.04, 1.08, 1.12, 1.16]),
    ("TURBO", "More top speed and acceleration.", [2000, 4000, 6500, 10000], [1.05, 1.10, 1.15, 1.20]),
    ("TYRES", "More grip and a stronger boost.", [1000, 2000, 3500, 5500], [1.10, 1.20, 1.30, 1.40]),
]
ITEM_NAME = 560
ITEM_DESCRIPTION = 570


def write_upgrades():
    out = Out()
    out.s8(len(UPGRADES))
    for u, (_, _, costs, factors) in enumerate(UPGRADES):
        out.s16(u)
        out.s8(len(costs))
        for cost, factor in zip(costs, factors):
            out.s32(cost)
            out.s32(fx(factor))
    out.save("94.bin")


def write_items():
    """One item per upgrade: its name, description, level count and first-level price."""
    out = Out()
    out.s8(len(UPGRADES))
    for u, (_, _, costs, _) in enumerate(UPGRADES):
        out.s16(u)
        out.s16(ITEM_NAME + u)
        out.s16(83)
        out.s8(len(costs))
        out.s16(ITEM_DESCRIPTION + u)
        out.s32(costs[0])
    out.save("72.bin")


# ---------------------------------------------------------------- placeholder art
def png(name, width, height, rgb):
    """A plain one-colour RGB PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff)
    row = b"\0" + bytes(rgb) * width
    data = b"\x89PNG\r\n\x1a\n"
    data += chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(row * height, 9))
    data += chunk(b"IEND", b"")
    open(RES + name, "wb").write(data)


def bmp(name, width, height):
    """An uncompressed 8-bit BMP with a one-entry (grey) palette, all pixels index 0."""
    stride = (width + 3) & ~3
    pixels = b"\0" * (stride * height)
    palette = bytes((128, 128, 128, 0))
    offset = 14 + 40 + len(palette)
    data = b"BM" + struct.pack("<IHHI", offset + len(pixels), 0, 0, offset)
    data += struct.pack("<IiiHHIIiiII", 40, width, height, 1, 8, 0, len(pixels), 2835, 2835, 1, 1)
    open(RES + name, "wb").write(data + palette + pixels)


def mdl(model_id, node):
    """node: ("group", user id, [children]) or ("mesh", user id, appearance count)."""
    out = Out()

    def write(n):
        kind, user, rest = n
        out.s8(0 if kind == "group" else 1)
        out.s32(user)
        if kind == "group":
            out.s8(len(rest))
            for child in rest:
                write(child)
        else:
            out.s8(rest)
    write(node)
    out.save("%d.mdl" % model_id)


def write_art():
    png("56.png", 240, 320, (32, 40, 48))                 # race map
    for picture in (74, 75, 76):                           # race pictures
        png("%d.png" % picture, 64, 40, (48, 48, 64))
    png("82.png", 1, 1, (0, 0, 0))
    png("83.png", 8, 8, (128, 128, 128))                   # shared texture
    for car in range(len(CARS)):
        png("%d.png" % (100 + car), 8, 8, (160, 40 + 20 * car, 40))
        png("%d.png" % (110 + car), 8, 8, (40, 40 + 20 * car, 160))
    for group in (49, 48, 81, 57, 42, 66):                 # GameCanvas.IMAGE_GROUPS
        png("%d.png" % group, 8, 8, (0, 0, 0))
    bmp("6.bin", 16, 16)                                   # overlay texture
    mdl(RIG_MODEL, ("group", RIG_MODEL, [("group", 12, []), ("group", 13, [])]))
    for model in [DETAIL_MODEL, SHADOW_MODEL, WHEEL_MODEL, SPOILER_MODEL] + [BODY_MODEL + i for i in range(len(CARS))]:
        mdl(model, ("mesh", model, 1))


def text_lines(races, bank):
    lines = []
    for i, car in enumerate(CARS):
        lines.append("%d=%s" % (CAR_NAME + i, car[0]))
    for r in races:
        lines.append("%d=%s" % (r["name"], translate(r["label"], bank)))
    for t, track in enumerate(TRACKS):
        lines.append("%d=%s" % (TRACK_NAME + t, translate(track[0], bank)))
    for u, (name, description, _, _) in enumerate(UPGRADES):
        lines.append("%d=%s" % (ITEM_NAME + u, translate(name, bank)))
    for u, (name, description, _, _) in enumerate(UPGRADES):
        lines.append("%d=%s" % (ITEM_DESCRIPTION + u, translate(description, bank)))
    return lines


if __name__ == "__main__":
    races = all_races()
    write_cars()
    write_tracks()
    write_paths()
    write_races(races)
    write_upgrades()
    write_items()
    write_art()
    for bank, name in enumerate(BANKS):
        print("# data lines for %s:" % name)
        print("\n".join(text_lines(races, bank)))
