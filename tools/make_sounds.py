#!/usr/bin/env python3
"""Writes the placeholder sounds: one silent WAV (0.1 s, 8 kHz, 16-bit mono) for every
resource id in SoundIds.SOUND_RESOURCE_IDS, as src/main/resources/res/<resId>.wav.
Run from the repository root."""
import re
import wave

source = open("src/main/java/unnamed/SoundIds.java").read()
table = re.search(r"SOUND_RESOURCE_IDS\s*=\s*\{([^}]*)\}", source).group(1)
for res_id in sorted(set(int(v) for v in table.split(",") if v.strip())):
    if res_id < 0:
        continue
    out = wave.open("src/main/resources/res/%d.wav" % res_id, "wb")
    out.setnchannels(1)
    out.setsampwidth(2)
    out.setframerate(8000)
    out.writeframes(b"\0\0" * 800)
    out.close()
