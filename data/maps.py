"""Maps: /bin/map.bin (read by Level.load) and the tile-set art /img/tiles0.png.

Layout of /bin/map.bin (DataInputStream, see Level.load):
  byte mapCount; per map (map number = scene id):
    int byteLength (of the rest of this map)
    byte layerCount (3: back, front, object)
    short widthInTiles, short heightInTiles
    w*h bytes back layer, w*h bytes front layer (tile index, -1 none), w*h bytes object layer
      (collision code: 0 open, 10 solid, 13 deadly, 17 one-way platform)
    short n + 2n bytes backTiles (frame-table index, transform), short n + 2n bytes backFrames
      (tile-set index, frame), the same two tables for the front layer
    byte setCount, setCount shorts: tile-set ids (id N is the image tiles<N>, 16x16 frames in a row)

Both scenes are 32 tiles (512 px) high with the ground surface at y = 448 px (row 28), walls in the
first and last column, a one-way platform (surface y = 384), a solid platform (surface y = 336) and
a pit whose floor (y = 480) is deadly. Scene 0 is 64 tiles (1024 px) wide, scene 1 48 (768 px).
"""
from gen import Out, png

T = 16
OPEN, SOLID, DEADLY, ONEWAY = 0, 10, 13, 17
# Frames of tile set 0
SKY, EARTH, GRASS, STONE, PLANK, SPIKES, WALL, NIGHT = range(8)
COLORS = [0x6080C0, 0x805020, 0x40A040, 0x808080, 0xC09050, 0xC02020, 0x404040, 0x302050]


def tile_strip(name, colors):
    """A row of 16x16 tiles, one colour each with a darker edge, as /img/<name>.png."""
    rows = []
    for y in range(T):
        row = bytearray()
        for c in colors:
            for x in range(T):
                edge = x in (0, T - 1) or y in (0, T - 1)
                k = 0.7 if edge else 1.0
                row += bytes([int(((c >> s) & 255) * k) for s in (16, 8, 0)])
        rows.append(bytes(row))
    png(name, T * len(colors), T, rows=rows)


def scene(width, sky, oneway, platform, pit):
    """Object codes plus back and front tile indices for one map."""
    h = 32
    code = [[OPEN] * width for _ in range(h)]
    for y in range(28, h):
        for x in range(width):
            code[y][x] = SOLID
    for y in range(h):
        code[y][0] = code[y][width - 1] = SOLID
    for x in range(*oneway):
        code[24][x] = ONEWAY
    for x in range(*platform):
        code[21][x] = SOLID
    for x in range(*pit):
        code[28][x] = code[29][x] = OPEN
        code[30][x] = code[31][x] = DEADLY
    back = [[sky] * width for _ in range(h)]
    front = [[-1] * width for _ in range(h)]
    for y in range(h):
        for x in range(width):
            c = code[y][x]
            if x in (0, width - 1):
                back[y][x] = WALL
            elif c == SOLID:
                back[y][x] = GRASS if y == 28 else (STONE if y == 21 else EARTH)
            elif c == DEADLY:
                back[y][x] = SPIKES
            elif c == ONEWAY:
                front[y][x] = PLANK
    return width, h, code, back, front


def tables():
    """Tile index t -> frame entry t, untransformed; frame entry f -> frame f of tile set 0."""
    tiles = [(t, 0) for t in range(8)]
    return tiles, [(0, f) for f in range(8)], tiles


def write_map(out, width, h, code, back, front):
    body = Out().byte(3).short(width).short(h)
    for layer in (back, front, code):
        for row in layer:
            for v in row:
                body.byte(v)
    back_tiles, frames, front_tiles = tables()
    for table in (back_tiles, frames, front_tiles, frames):
        body.short(len(table))
        for a, b in table:
            body.ubyte(a).ubyte(b)
    body.byte(1).short(0)
    out.int(len(body.b))
    out.b += body.b


def build(res):
    tile_strip("tiles0", COLORS)
    out = Out().byte(2)
    write_map(out, *scene(64, SKY, (10, 18), (22, 28), (40, 44)))
    write_map(out, *scene(48, NIGHT, (6, 14), (18, 24), (30, 34)))
    out.save("/bin/map.bin")
