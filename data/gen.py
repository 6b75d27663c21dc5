#!/usr/bin/env python3
"""Makes the game's data files under src/main/resources (not part of the build).

Every file is written the way a Java DataInputStream reads it (big-endian; strings as
writeUTF). Placeholder art is blank one-colour PNGs. Run: python3 data/gen.py
Each area of the data has its own module beside this one (a `build(res)` function).
"""
import importlib
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """DataOutputStream in Python."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack(">b", v)
        return self

    def ubyte(self, v):
        self.b += struct.pack(">B", v & 0xFF)
        return self

    def short(self, v):
        self.b += struct.pack(">h", v)
        return self

    def int(self, v):
        self.b += struct.pack(">i", v)
        return self

    def utf(self, s):
        data = s.encode("utf-8")  # the game's texts hold no NUL or supplementary characters
        self.b += struct.pack(">H", len(data)) + data
        return self

    def save(self, name):
        path = os.path.join(RES, name.lstrip("/"))
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(self.b)


def png(name, w, h, rgb=0x808080, rows=None):
    """Writes a blank w x h PNG of one colour as /img/<name>.png (or of the given RGB rows)."""
    if rows is None:
        rows = [bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w] * h
    raw = b"".join(b"\0" + row for row in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    path = os.path.join(RES, "img", name + ".png")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(path, notes):
    """A one-track MIDI file (placeholder music): each note a quarter at 480 ticks."""
    track = bytearray()
    for n in notes:
        track += bytes([0, 0x90, n, 80]) + bytes([0x83, 0x60, 0x80, n, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    out = Out()
    out.b += b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track
    out.save(path)


def config(path="/bin/80.bin", intro=0):
    """/bin/80.bin, as GameWorld.loadConfig reads it: byte N, N config bytes (splash sp, splash cp,
    Intro portal), byte L, L about lines."""
    about = ["版本 1.0", "一款横版动作角色扮演游戏", "方向键移动，5键攻击"]
    out = Out().byte(3).byte(1).byte(1).byte(intro).byte(len(about))
    for line in about:
        out.utf(line)
    out.save(path)


def main():
    config()
    png("sp", 240, 320, 0x202060)
    png("cp", 240, 320, 0x206020)
    png("music1", 200, 100, 0x303030)
    png("music2", 100, 12, 0x40C040)
    png("music3", 24, 24, 0xC04040)
    png("ok", 36, 20, 0x40A040)
    png("back", 36, 20, 0xA04040)
    for i in range(8):  # SoftKeys.load("/bin/so", 8): tracks /bin/so0.mid .. /bin/so7.mid
        midi("/bin/so%d.mid" % i, [60 + i, 64 + i, 67 + i, 72 + i])
    here = os.path.dirname(os.path.abspath(__file__))
    for name in sorted(os.listdir(here)):
        if name.endswith(".py") and name != "gen.py":
            importlib.import_module(name[:-3]).build(RES)


if __name__ == "__main__":
    main()
