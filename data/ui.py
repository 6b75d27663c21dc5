"""Menus and sprites: /bin/layout.bin, the animation packs /bin/uires.bin and /bin/amn.bin, and the
placeholder PNGs (/img/<name>.png) of every image the code loads by name.

/bin/layout.bin (UiLayout): s16 offsetX, s16 offsetY, s8 screenCount, per screen s8 n and n
components {s16 x, s16 y, s16 w, s16 h, s16 action of the menu atlas (-1 none), s8 frame, s8 anchor}.

A pack (ResourceLoader): s16 imageCount, imageCount x UTF image name; s8 sceneCount, per scene
s8 n, n x s16 animation id; s16 animationCount, per animation s16 id and the animation
(AnimationData): s16 frameCount, per frame {s8 image, s16 x, s16 y, s16 w, s16 h, s16 offsetX,
s16 offsetY, s8 ticks, 4 x s16 body box, 4 x s16 attack box (all 0: none)}; s8 actionCount, per
action s8 n, n x s16 frame.

The ids of amn.bin that the other data names (ActionScript's animationCount, imageCount,
portraitAnim, iconAnim, and word 1 of each actor record) are the constants below.
"""
from gen import Out, png

# amn.bin: animation ids (one image each, the same index)
PLAYER, PLAYER2, SHOT, NPC, PARTNER, OBJECT, ENEMY, EFFECT, PORTRAIT, ICON = range(10)
AMN_ANIMATIONS = 10
AMN_IMAGES = 10
# animation of each actor class (word 1 of the records): the player, a plain Actor, NpcActor,
# EnemyActor (companions), EnemyAi, BossEnemy
ANIM_OF = {"player": PLAYER, "actor": SHOT, "npc": NPC, "companion": PARTNER, "enemyai": OBJECT, "boss": ENEMY}
ACTIONS = 48   # actions of every actor animation
ICONS = 32     # item icon actions (GameItem.getIconId)
PORTRAITS = 14  # portrait actions; frame 0 of action a is frame a + 1, the name image name_<a+1>
SCENES = 2

NONE = (0, 0, 0, 0)
TOP_LEFT, TOP_CENTRE = 20, 17


def frame(image, w, h, ox, oy, ticks=2, body=NONE, attack=NONE):
    return (image, 0, 0, w, h, ox, oy, ticks, body, attack)


def write_animation(out, frames, actions):
    out.short(len(frames))
    for image, x, y, w, h, ox, oy, ticks, body, attack in frames:
        out.byte(image).short(x).short(y).short(w).short(h).short(ox).short(oy).byte(ticks)
        for v in body + attack:
            out.short(v)
    out.byte(len(actions))
    for action in actions:
        out.byte(len(action))
        for f in action:
            out.short(f)


def write_pack(path, images, scenes, animations):
    """images: [(name, w, h, colour)]; animations: [(id, frames, actions)]."""
    for name, w, h, colour in images:
        png(name, w, h, colour)
    out = Out().short(len(images))
    for name, _, _, _ in images:
        out.utf(name)
    out.byte(len(scenes))
    for ids in scenes:
        out.byte(len(ids))
        for i in ids:
            out.short(i)
    out.short(len(animations))
    for anim_id, frames, actions in animations:
        out.short(anim_id)
        write_animation(out, frames, actions)
    out.save(path)


def actor(image, w, h, frames_per_action, body, attack_from, attack, actions=ACTIONS, attack_to=None):
    """An actor animation: frames_per_action frames of w x h standing on the origin (bottom
    centre); frames attack_from..attack_to (one frame unless given: a shot is spawned on each
    frame that starts with an attack box) carry the attack box."""
    last = attack_from if attack_to is None else attack_to
    frames = [frame(image, w, h, -w // 2, -h, 2, body, attack if attack_from <= i <= last else NONE)
              for i in range(frames_per_action)]
    return frames, [list(range(frames_per_action))] * actions


def amn():
    images = [("a_player0", 24, 48, 0x3060E0), ("a_player1", 24, 48, 0x8030C0), ("a_shot", 16, 16, 0xFFE040),
              ("a_npc", 24, 40, 0x40B060), ("a_partner", 24, 40, 0x40C0C0), ("a_object", 32, 32, 0xB08040),
              ("a_enemy", 32, 48, 0xC03030), ("a_effect", 32, 32, 0xFFFFA0), ("a_portrait", 48, 64, 0xE0B090),
              ("a_icon", 20, 20, 0x60E060)]
    hit = (4, -40, 40, -8)
    anims = [
        # the player's body reaches 2 px below the feet, so it still meets the platform it rides
        (PLAYER,) + actor(PLAYER, 24, 48, 4, (-10, -46, 10, 2), 2, hit),
        (PLAYER2,) + actor(PLAYER2, 24, 48, 4, (-10, -46, 10, 2), 2, hit),
        (SHOT,) + actor(SHOT, 16, 16, 4, (-6, -14, 6, 0), 0, (-8, -16, 8, 0), attack_to=3),
        (NPC,) + actor(NPC, 24, 40, 4, (-10, -38, 10, 0), 4, NONE),
        (PARTNER,) + actor(PARTNER, 24, 40, 4, (-10, -38, 10, 0), 2, (4, -34, 36, -6)),
        # seven frames: EnemyAi steers some actions by frame number 0..6
        (OBJECT,) + actor(OBJECT, 32, 32, 7, (-14, -30, 14, 0), 7, NONE),
        (ENEMY,) + actor(ENEMY, 32, 48, 4, (-14, -46, 14, 0), 2, (0, -40, 40, -8)),
        (EFFECT, [frame(EFFECT, 32, 32, -16, -32) for _ in range(3)], [[0, 1, 2]] * 16),
        (PORTRAIT, [frame(PORTRAIT, 48, 64, -24, -64, 1) for _ in range(PORTRAITS + 1)],
         [[a + 1] for a in range(PORTRAITS)]),
        (ICON, [frame(ICON, 20, 20, -10, -10, 1)], [[0]] * ICONS),
    ]
    assert len(images) == AMN_IMAGES and len(anims) == AMN_ANIMATIONS
    write_pack("/bin/amn.bin", images, [list(range(AMN_ANIMATIONS))] * SCENES, anims)


# uires.bin: the menu atlas's actions (size and colour; five frames of the one image, but for
# actions 10, 12 and 13 below)
ATLAS = {1: (32, 32, 0xFFE040), 3: (200, 50, 0x806020), 4: (8, 16, 0xFFFFFF), 5: (220, 280, 0x5A3A20),
         8: (220, 280, 0x1C2850), 10: (36, 36, 0xFFE040), 11: (28, 28, 0x60E060), 12: (60, 26, 0x908850),
         13: (90, 26, 0x908850), 14: (200, 100, 0x302020), 15: (240, 100, 0x4A3020), 16: (240, 100, 0x4A3020),
         17: (80, 24, 0x802020), 18: (140, 140, 0x1C2850), 19: (150, 80, 0x0D4854), 20: (200, 16, 0x505050),
         21: (120, 28, 0x806020), 22: (220, 280, 0x1C2850), 24: (220, 280, 0x5A3A20)}
ATLAS_ACTIONS = 25
MENU_ITEMS = 7
# the sizes of UiLayout.animations and UiLayout.images
UI_ANIMATIONS = 7
UI_IMAGES = 31


def uires():
    images = []
    atlas_frames, atlas_actions = [], []
    for a in range(ATLAS_ACTIONS):
        if a in ATLAS:
            w, h, colour = ATLAS[a]
            images.append(("ui%d" % a, w, h, colour))
            atlas_frames.append(frame(len(images) - 1, w, h, -w // 2, -h // 2, 1))
        else:
            atlas_frames.append(frame(0, 8, 8, -4, -4, 1))
        atlas_actions.append([a] * 5)
    # 10: frame 0 a bar under the highlighted treasure (drawn over its icon), the others the tile
    # cursor behind an icon; 12, 13: the item popup's action rows, frame k lit at the k-th of three
    # (equip, break down, close) or two (equip or use, close) places
    w, h, _ = ATLAS[10]
    atlas_frames.append(frame(atlas_frames[10][0], w, 4, -w // 2, h // 2))
    atlas_actions[10][0] = len(atlas_frames) - 1
    for a, n in ((12, 3), (13, 2)):
        w, h, _ = ATLAS[a]
        atlas_actions[a] = []
        for k in range(n):
            atlas_frames.append(frame(atlas_frames[a][0], w, h, 200 * k // n + (200 // n - w) // 2 - 100, -h // 2, 1))
            atlas_actions[a].append(len(atlas_frames) - 1)
    slot = len(images)
    images.append(("ui_slot", 60, 50, 0xD08040))
    status = len(images)
    images.append(("ui_status", 104, 40, 0x803030))
    menu = len(images)
    for i in range(MENU_ITEMS):
        images.append(("ui_menu%d" % i, 140, 28, [0xC04040, 0x40A040, 0x4060C0, 0xC0A040, 0x40A0A0, 0xA040A0, 0x808080][i]))
    loading = len(images)
    images.append(("ui_loading", 16, 16, 0xFFC000))
    hint = len(images)
    images.append(("ui_hint", 120, 30, 0x305070))
    partner = len(images)
    images.append(("ui_partner", 32, 48, 0x40C0C0))

    slot_frames = [frame(slot, 32, 32, -16, -16, 1)] * 3 + [frame(slot, 40, 6, -20, -3, 1)] * 2 + [frame(slot, 60, 50, -30, -25, 1)] * 3
    # a square growing from 4 to 16 px: the spinner
    loading_frames = [frame(loading, s, s, -s // 2, -s // 2) for s in (4, 8, 12, 16)]
    anims = [
        (0, atlas_frames, atlas_actions),
        (1, slot_frames, [[0, 1, 2], [3, 4], [5, 6, 7]]),
        (2, [frame(status, 60, 40, -30, -20, 1)] * 2 + [frame(status, 104, 24, -52, -12, 1)] * 2, [[0, 1], [2, 3]]),
        # the main menu: one action per item, a bar below the middle of the screen
        (3, [frame(menu + i, 140, 28, -70, 90, 3) for i in range(MENU_ITEMS)], [[i] * 4 for i in range(MENU_ITEMS)]),
        (4, loading_frames, [[0, 1, 2, 3]] * 3),
        (5, [frame(hint, 120, 30, -60, -15, 1)] * 29, [list(range(29))]),
        (6, [frame(partner, 32, 48, -16, -24, 3)] * 4, [[0, 1, 2, 3]] * 9),
    ]
    assert len(images) == UI_IMAGES and len(anims) == UI_ANIMATIONS
    write_pack("/bin/uires.bin", images, [], anims)


def layout():
    """The screens and their components: {comp: (x, y, w, h, action, frame, anchor)}."""
    panel = (10, 20, 220, 280)
    screens = [dict() for _ in range(14)]
    # 0 status and treasures: numbers, the treasure description, four treasure icons, the hint
    s = screens[0]
    s[0] = panel + (-1, 0, TOP_LEFT)
    for c, y in ((2, 60), (3, 84), (4, 104), (5, 124), (6, 144), (7, 164)):
        s[c] = (110, y, 60, 16, -1, 0, TOP_LEFT)
    s[8] = (20, 232, 200, 50, -1, 0, TOP_CENTRE)
    for i in range(4):
        s[13 + i] = (30 + 50 * i, 190, 30, 30, 10, 0, TOP_LEFT)
    s[17] = (20, 284, 200, 16, -1, 0, TOP_LEFT)
    # 1 inventory: 15 equipment tiles (4 a row), 10 backpack tiles and their counts
    s = screens[1]
    s[0] = panel + (22, 0, TOP_LEFT)
    for k in range(15):
        s[1 + k] = (30 + 48 * (k % 4), 50 + 40 * (k // 4), 36, 36, 10, 1, TOP_LEFT)
    for j in range(10):
        x, y = 22 + 40 * (j % 5), 220 + 40 * (j // 5)
        s[16 + j] = (x, y, 32, 32, 10, 1, TOP_LEFT)
        s[26 + j] = (x, y + 26, 32, 12, -1, 0, TOP_LEFT)
    # 2 forge: the item, the panel behind the text, the text
    s = screens[2]
    s[0] = panel + (-1, 0, TOP_LEFT)
    s[2] = (108, 100, 24, 24, -1, 0, TOP_LEFT)
    s[3] = (50, 140, 140, 100, -1, 0, TOP_LEFT)
    s[5] = (55, 145, 130, 80, -1, 0, TOP_CENTRE)
    # 3 skills: points, bars, levels, the description, current/needed, the first skill's highlight;
    # the second skill (cursor 1, up) on the upper row, the first (cursor 0, down) on the lower
    s = screens[3]
    s[2] = (150, 50, 40, 16, -1, 0, TOP_LEFT)
    s[3] = (60, 114, 120, 8, -1, 0, TOP_LEFT)
    s[4] = (60, 194, 120, 8, -1, 0, TOP_LEFT)
    s[5] = (30, 84, 30, 16, -1, 0, TOP_LEFT)
    s[6] = (30, 164, 30, 16, -1, 0, TOP_LEFT)
    s[7] = (20, 236, 200, 50, -1, 0, TOP_CENTRE)
    s[8] = (90, 84, 90, 16, -1, 0, TOP_LEFT)
    s[9] = (90, 164, 90, 16, -1, 0, TOP_LEFT)
    s[10] = (20, 154, 200, 50, 3, 1, TOP_LEFT)
    # 4 quest: title, text
    s = screens[4]
    s[3] = (20, 60, 200, 20, -1, 0, TOP_LEFT)
    s[4] = (20, 90, 200, 150, -1, 0, TOP_LEFT)
    # 5 shop: three rows of name, icon, price; the scroll track; the gold
    s = screens[5]
    s[0] = panel + (24, 0, TOP_LEFT)
    for r in range(3):
        y = 80 + 50 * r
        s[2 + r] = (60, y, 120, 20, -1, 0, TOP_LEFT)
        s[6 + r] = (24, y - 4, 28, 28, 1, 1, TOP_LEFT)
        s[9 + r] = (180, y, 40, 20, -1, 0, TOP_LEFT)
    s[12] = (216, 70, 10, 150, -1, 0, TOP_LEFT)
    s[13] = (150, 40, 60, 16, -1, 0, TOP_LEFT)
    # 6 pause menu: the panel and four items
    s = screens[6]
    s[0] = (50, 90, 140, 140, 18, 0, TOP_LEFT)
    for i in range(4):
        s[1 + i] = (60, 100 + 32 * i, 120, 28, 21, 0, TOP_CENTRE)
    # 7 dialog: boxes with and without portrait, name plate, text rects, portrait; the plain box
    # (choices, narration) sits mid-screen, where GameWorld puts a choice's prompt and options
    s = screens[7]
    s[1] = (0, 220, 240, 100, 15, 0, TOP_LEFT)
    s[2] = (0, 135, 240, 100, 16, 0, TOP_LEFT)
    s[3] = (10, 196, 80, 24, 17, 0, TOP_LEFT)
    s[4] = (84, 232, 148, 80, -1, 0, TOP_LEFT)
    s[5] = (10, 147, 220, 80, -1, 0, TOP_LEFT)
    s[6] = (0, 220, 80, 100, -1, 0, TOP_LEFT)
    # 8, 9 item popups: the action row, the name; 10 the forge result box
    screens[8] = {1: (20, 150, 200, 30, 12, 0, TOP_LEFT), 2: (20, 100, 200, 20, -1, 0, TOP_LEFT)}
    screens[9] = {1: (20, 150, 200, 30, 13, 0, TOP_LEFT), 2: (20, 100, 200, 40, -1, 0, TOP_LEFT)}
    screens[10] = {1: (20, 110, 200, 100, 14, 0, TOP_LEFT)}
    # 11 HUD: status frame, level, MP bar, bar art, HP bar
    screens[11] = {1: (0, 0, 60, 40, -1, 0, TOP_LEFT), 2: (0, 42, 30, 12, -1, 0, TOP_LEFT),
                   3: (62, 22, 100, 6, -1, 0, TOP_LEFT), 4: (60, 8, 104, 24, -1, 0, TOP_LEFT),
                   5: (62, 12, 100, 6, -1, 0, TOP_LEFT)}
    # 13 companions: top panel, column highlights, animations, tiles, icons, selection marks
    s = screens[13]
    s[1] = (20, 40, 200, 60, -1, 0, TOP_LEFT)
    for i in range(3):
        x = 20 + 67 * i
        s[2 + i] = (x, 104, 66, 170, -1, 0, TOP_LEFT)
        s[5 + 2 * i] = (x, 120, 66, 60, -1, 0, TOP_LEFT)
        s[11 + i] = (x + 10, 190, 46, 46, -1, 0, TOP_LEFT)
        s[14 + i] = (x + 10, 190, 46, 46, -1, 0, TOP_LEFT)
        s[17 + i] = (x + 10, 240, 46, 10, -1, 0, TOP_LEFT)

    out = Out().short(0).short(0).byte(len(screens))
    for s in screens:
        n = max(s) + 1 if s else 0
        out.byte(n)
        for c in range(n):
            x, y, w, h, action, fr, anchor = s.get(c, (0, 0, 0, 0, -1, 0, TOP_LEFT))
            out.short(x).short(y).short(w).short(h).short(action).byte(fr).byte(anchor)
    out.save("/bin/layout.bin")


def build(res):
    layout()
    amn()
    uires()
    png("fengmian", 240, 320, 0x283848)
    png("zhujiemian", 240, 60, 0x404040)
    # digit strips: num1 12 cells (gold), num2 11 (':' last), num3 10 and a 5 px separator
    for i, (w, h) in enumerate([(96, 12), (88, 12), (85, 10), (80, 10), (80, 10), (80, 10), (80, 10)]):
        png("num%d" % (i + 1), w, h, 0xF0F0F0)
    for i in range(1, 15):
        png("name_%d" % i, 60, 20, 0xE0C080)
    png("border", 8, 8, 0xFAD61A)
    png("okbutton", 36, 20, 0x40A040)
    png("nobutton", 36, 20, 0xA04040)
