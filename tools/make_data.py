#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (formats: ../shared/GAME.md).
The art is missing: every picture and image strip is a blank placeholder of one plain colour."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def lng(strings):
    data = [s.replace("\n", "\r").encode("ascii") for s in strings]
    head = 3 + 2 * (len(data) + 1)
    offsets = [head]
    for d in data:
        offsets.append(offsets[-1] + len(d))
    body = bytes([0]) + struct.pack("<H", len(data)) + struct.pack("<%dH" % len(offsets), *offsets) + b"".join(data)
    return struct.pack("<H", len(body) + 2) + body


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# palette indices as GameMidlet and GameCanvas use them; the rest stay black
colours = {0: 0xFFFFFF, 3: 0x0A1F44, 5: 0x0A1F44, 6: 0xFFFFFF, 8: 0x88B4E8, 9: 0xDDE6F2, 10: 0x000000,
           14: 0x1F3F7F, 15: 0xFFFFFF, 19: 0xF8F8F8, 21: 0x1F3F7F, 22: 0x88B4E8, 23: 0x0A1F44,
           24: 0xFFFFFF, 25: 0x000000, 26: 0x506070, 27: 0xFFFF00, 28: 0xFFA500, 29: 0x1F3F7F,
           30: 0x88B4E8, 31: 0x0A1F44, 32: 0x000000, 33: 0xFFFFE0, 34: 0x000000, 35: 0x000000,
           37: 0x000000, 38: 0xFFFFFF, 39: 0x909090, 41: 0xE03030, 42: 0xFFFFFF, 43: 0xFFFFFF,
           44: 0xFFFFFF, 45: 0xFFFFFF, 49: 0xE8EEF6}
write("c", struct.pack(">%di" % 51, 50, *[colours.get(i, 0) for i in range(50)]))

write("ldf", bytes([0, 1, 2]) + b"EN")

main = [""] * 66
main[0:4] = ["Hidden Gallery", "Hard", "Difficulty", "Easy"]
main[4], main[50] = "Left soft key, 5", "Select"
main[9], main[10], main[62] = "1-9", "0", "Pause"
main[22], main[28] = "2, 8", "Scroll"
main[6], main[14], main[34] = "4", "Left", "Previous picture"
main[7], main[16], main[33] = "6", "Right", "Next picture"
main[23], main[31], main[27], main[48] = "Right soft key", "Exit", "Back", "Main menu"
main[24], main[25], main[29], main[30] = "Level", "Normal", "Controls", "Reset this record?"
main[32], main[35], main[36], main[37], main[38] = "Gallery", "How to play", "Help", "Records", "About"
main[39], main[40] = "A new game replaces the saved one. Go on?", "New game"
main[42], main[44], main[47], main[49] = "No record yet.", "Select", "Loading...", "Continue"
main[56], main[61], main[63], main[64] = "Play", "New record!", "To resume press", "Time"
main[65] = "Hidden Gallery team"
write("EN.MAIN.lng", lng(main))

write("EN.GAME.lng", lng([
    "No picture reached yet. Play to uncover the pictures.",
    "Play on to reach more pictures.",
    "Wrong digit! Try again.", "Not that one. Try again.", "Oops! Try again.",
    "Game over.",
    "Hard finished: you have uncovered the whole gallery!",
    "Level complete!", "Well done, level complete!", "Great memory! Level complete.",
    "Difficulty finished! The next difficulty is unlocked.",
    "Key the digits of the lit cells in the order they lit up",
    "Cells of the picture light up one by one, each with a digit. Remember them, then key "
    "the digits 1-9 in the same order.\nA right digit uncovers its cell, a wrong one costs one "
    "of your 3 lives. Uncover the whole picture to finish the level.",
    "Hidden Gallery: each picture hides under a grid of cells. Uncover it with your memory "
    "and collect it in the gallery."]))

# nine level pictures, three a difficulty, packed and not encrypted
pages = [png(160, 160, rgb) for rgb in [(250, 220, 200), (200, 230, 250), (220, 250, 200),
                                       (250, 240, 190), (230, 210, 250), (190, 240, 230),
                                       (250, 200, 220), (210, 220, 240), (240, 230, 210)]]
write("ss", struct.pack(">h??", len(pages), True, False)
      + b"".join(struct.pack(">iii", len(p), 0, 0) + p for p in pages))

# image strips, frames side by side: (frames, frame width, frame height)
for index, (frames, width, height) in {0: (12, 8, 12), 1: (12, 10, 12), 2: (1, 12, 12), 3: (1, 12, 12),
                                       5: (8, 12, 12), 6: (1, 60, 16)}.items():
    write("misc_%02d.png" % index, png(frames * width, height, (255, 255, 255)))
