"""Game tables: /bin/data.bin, /bin/text.bin (ActionScript.loadData, loadText), /bin/item.bin
(GameData.load), and per scene /bin/a<scene>.bin (ActionScript.loadScene: actor records and
cutscenes) and /bin/e<scene>.bin (Sound.loadScene: texts, scripts, actor programs).
The Java loaders' Javadoc gives each layout; `shorts` is an s16 count and that many s16, `table`
an s16 row count and that many `shorts`.

Actor record words: 0 template, 1 animation id (amn.bin, see ui.py), 2 flags (2 dormant, 4 always
active, 8 drawn, 16 kept across scenes), 3 action, 4-6 unused, 7 facing, 8-9 x,y px (feet),
10-13 region left,top,right,bottom px, 14 param count, 15.. params (param k = property 16399+k).

Scripts (Sound.execute lists the commands) and actor programs (Actor.updateEvent): each command
is one byte[] {op, s16 args...}; jumps are command indexes (labels here) and an IF_* jumps when
its condition is false. Cutscene tracks: keyframes {u16 step, u8 op, s16 args...} in step order,
ops as in actor programs.
"""
from gen import Out
import ui

# ---- templates: (class code, type flags); type flag 1 = the player's attacks hurt it, 8 = reset
# and mirrored on spawn, 32 = solid for BossEnemy collisions
ENEMYAI = [3, 7, 8, 9, 204, 213, 300, 701, 705, 721, 722, 726, 727, 1000, 2001, 2003]
BOSS = [5, 100, 101, 102, 105, 107, 301, 801, 999, 2002]
TEMPLATES = [(1, 0), (2, 8), (2, 0), (4, 0), (106, 0), (998, 0), (60, 0), (61, 0), (62, 0)]
TEMPLATES += [(c, 1 if c == 9 else 0) for c in ENEMYAI]
TEMPLATES += [(c, 8 if c in (5, 101) else (1 | 32 if c in (100, 107, 301, 801) else 0)) for c in BOSS]
TPL = {"player": 0, "bullet": 1, "spark": 2, 4: 3, 106: 4, 998: 5, 60: 6, 61: 7, 62: 8}
TPL.update({c: 9 + i for i, c in enumerate(ENEMYAI)})
TPL.update({c: 9 + len(ENEMYAI) + i for i, c in enumerate(BOSS)})

# record flags
DORMANT, ALWAYS, DRAWN, KEEP = 2, 4, 8, 16
GROUND = 448  # maps.py: ground surface of both scenes
NONE = -32768

# script opcodes (Sound.execute) and actor-program / cutscene opcodes (Actor.updateEvent)
END, DIALOG, CHOICE, IF_CHOICE, CAMERA, CUTSCENE, QUEST_BOARD, MENU, CREDITS, ENDING = range(10)
SCENE, MESSAGE, TIMER, STOP_TIMER = range(10, 14)
SET_VAR, IF_VAR, GOTO, SET_QUEST, IF_QUEST, IF_COUNT, WAIT, ACTOR_EVENT = 14, 16, 17, 18, 19, 20, 21, 22
SAVE = 26
P_END, P_POS, P_ACTION, P_FACE, P_WALK, P_WAIT = range(6)
# IF_VAR tests
EQ, NE, LT, GE = range(4)


def shorts(out, values):
    out.short(len(values))
    for v in values:
        out.short(v)


def table(out, rows):
    out.short(len(rows))
    for row in rows:
        shorts(out, row)


def anim_of(template):
    code = TEMPLATES[template][0]
    if template == 0:
        return ui.ANIM_OF["player"]
    if code in (4, 106, 998):
        return ui.ANIM_OF["npc"]
    if code in (60, 61, 62):
        return ui.ANIM_OF["companion"]
    if code in ENEMYAI:
        return ui.ANIM_OF["enemyai"]
    if code in BOSS:
        return ui.ANIM_OF["boss"]
    return ui.ANIM_OF["actor"]


def rec(tpl, x, y=GROUND, flags=DRAWN, params=(), region=None, facing=1, action=0):
    """One actor record; the region defaults to a 32x48 box standing on (x, y)."""
    t = TPL[tpl]
    l, top, r, b = region or (x - 16, y - 48, x + 16, y)
    return [t, anim_of(t), flags, action, 0, 0, 0, facing, x, y, l, top, r, b, len(params)] + list(params)


def boss100_params():
    p = [0] * 40
    p[5], p[11] = 100, 1
    p[13:21] = [20, 30, 40, 60, 70, 80, 100, 100]   # never action 6: updateByState has no state 6
    p[22], p[23], p[25] = 20, 30, 40
    p[27:31] = [30, 20, 60, 30]
    p[31:36] = [40, 41, 42, 43, 44]   # range actions of the enemy animation: target, variants, projectile
    p[36], p[37], p[38], p[39] = 1, -1, 0, -1   # counter 1, no spawn, no stop, no bonus
    return p


def boss301_params(projectile):
    p = [0] * 40
    p[11], p[31], p[37], p[39] = 2, 40, projectile, -1
    return p


def assemble(lines):
    """Script commands (tuples) with labels (strings) between them; a string argument is the
    command index of its label."""
    labels, cmds = {}, []
    for line in lines:
        if isinstance(line, str):
            labels[line] = len(cmds)
        else:
            cmds.append(line)
    return [tuple(labels[a] if isinstance(a, str) else a for a in c) for c in cmds]


def signed(text, *marks):
    """A dialog text with its sign triples: marks are (word, kind, arg) tags put on the first
    character of word (kind 0 line break, 1 talk action arg, 2 style arg, 3 back to style 0)."""
    signs = []
    for word, kind, arg in marks:
        signs += [text.index(word), kind, arg]
    return text, signs


# scene 0 texts (Sound.texts) and choice sets (ActionScript, text.bin)
GREETING = "勇士，你好！这里是黎明镇。镇外的原野上出现了凶恶的首领，村民们都不敢出门了。"
T_GREET, T_AUTO, T_JOIN, T_BOSS, T_VISIT, T_SAVED, T_TIMER, T_CREDITS, T_BYE, T_STOPPED, T_WINGS = range(11)
TEXTS0 = [
    signed(GREETING, ("勇士", 1, 2), ("黎明镇", 2, 1), ("。镇", 3, 0), ("首领", 2, 2), ("，村", 3, 0), ("这里", 0, 0)),
    ("（村长看了看你。）", []),
    ("伙伴加入了！", []),
    ("首领已被击败。去任务板提交任务吧！", []),
    ("谢谢你来看我！任务完成了。", []),
    ("游戏已保存。", []),
    ("十秒之后，这里就要塌了！", []),
    ("故事就讲到这里。", []),
    ("再见，勇士！", []),
    ("好险！我把倒计时停住了。", []),
    ("送你一对天使之翼，按#键就能飞。", []),
]
CHOICES = [
    ("要帮助我吗？", ["好的", "不了"]),
    ("你想做什么？", ["任务", "商店", "兑换", "伙伴", "剧情", "存档", "倒计时", "片尾", "结局", "翅膀", "离开"]),
]
(C_QUEST, C_SHOP, C_EXCHANGE, C_PARTNER, C_STORY, C_SAVE, C_TIMER, C_CREDITS,
 C_ENDING, C_WINGS, C_LEAVE) = range(11)
NPC, CONTROLLER, TRIGGER = 3, 4, 22   # scene 0 records


def npc_script():
    """Script 0, the village head (record 3): a talk, then a menu of everything a script opens.
    Var 13 is 1 while his countdown runs (talking to him then stops it); var 11 = 6 asks for the
    key hint "right" after the next door."""
    talk = (DIALOG, 0, NPC, 0, 0)    # mode 0, the speaker, portrait left, portrait action 0
    return assemble([
        (IF_VAR, 13, EQ, 1, "greet"), (STOP_TIMER,), (SET_VAR, 13, 0), talk + (T_STOPPED,), (END,),
        "greet", (IF_VAR, 11, EQ, 0, "talk"), (SET_VAR, 11, 6),
        "talk", talk + (T_GREET,), (DIALOG, 2, -1, 0, -1, T_AUTO), (CHOICE, 0), (IF_CHOICE, 0, 0, "bye"),
        "menu", (CHOICE, 1),
        (IF_CHOICE, 1, C_QUEST, "shop"),
        (IF_QUEST, 0, 1, "visit"), (IF_COUNT, 1, 1, "visit"), (SET_QUEST, 0, 99), talk + (T_BOSS,),
        "visit", (IF_QUEST, 1, 1, "board"), (SET_QUEST, 1, 99), talk + (T_VISIT,),
        "board", (QUEST_BOARD, 1), (GOTO, "menu"),
        "shop", (IF_CHOICE, 1, C_SHOP, "exchange"), (MENU, 5, 0), (GOTO, "menu"),
        "exchange", (IF_CHOICE, 1, C_EXCHANGE, "partner"), (MENU, 5, 2), (GOTO, "menu"),
        "partner", (IF_CHOICE, 1, C_PARTNER, "story"), (IF_VAR, 56, LT, 1, "choose"),
        (SET_VAR, 56, 1), (SET_VAR, 57, 1), (SET_VAR, 8, 2), (MESSAGE, T_JOIN),
        "choose", (MENU, 13, 0), (GOTO, "menu"),
        "story", (IF_CHOICE, 1, C_STORY, "save"), (CAMERA, 880, 350, 2560), (WAIT, 20), (CUTSCENE, 0, CONTROLLER),
        (ACTOR_EVENT, NPC, 0, 1), (GOTO, "menu"),
        "save", (IF_CHOICE, 1, C_SAVE, "timer"), (SAVE,), (MESSAGE, T_SAVED), (GOTO, "menu"),
        "timer", (IF_CHOICE, 1, C_TIMER, "credits"), (TIMER, 10000), (SET_VAR, 13, 1), talk + (T_TIMER,), (END,),
        "credits", (IF_CHOICE, 1, C_CREDITS, "ending"), (DIALOG, 1, -1, 0, -1, T_CREDITS), (CREDITS,),
        "ending", (IF_CHOICE, 1, C_ENDING, "wings"), (ENDING,),
        # the angel wings (treasure 3, var 8) and flight: var 7 = 1 takes off in play
        "wings", (IF_CHOICE, 1, C_WINGS, "bye"), (SET_VAR, 8, 3), (MESSAGE, T_WINGS), (SET_VAR, 7, 1), (END,),
        "bye", talk + (T_BYE,), (END,),
    ])


def scene0():
    """The town, 1024 px wide: the player, the NPCs, the companions and every EnemyAi object."""
    recs = [
        rec("player", 48, flags=ALWAYS | DRAWN, params=(1, 2), region=(36, 400, 60, GROUND)),
        rec("bullet", 0, flags=DORMANT | DRAWN),
        rec("spark", 0, flags=DORMANT | DRAWN),
        rec(4, 120, flags=ALWAYS | DRAWN, params=(0,), facing=-1),  # 3 talk NPC: script 0
        rec(106, 120, flags=DORMANT | ALWAYS, params=(0,)),          # 4 controller of cutscene 0: letterbox
        rec(998, 980, params=(1, 100, GROUND, 1)),                 # 5 door to scene 1 at (100, 448), facing right
        rec(60, 96, flags=ALWAYS),                                 # 6-8 companions (shown once chosen)
        rec(61, 104, flags=ALWAYS),
        rec(62, 112, flags=ALWAYS),
        rec(721, 200, params=(1,)),                                # 9 chest: bag item 0
        rec(8, 240, params=(10,)),                                 # 10 souls: 10
        rec(7, 280, params=(0, 5)),                                # 11 pickup: gear 5
        rec(722, 320, params=(0,)),                                # 12 soul (+50 HP)
        rec(2001, 400),                                            # 13 shrine
        rec(204, 460, region=(440, 380, 500, GROUND)),             # 14 region drop
        rec(726, 520),                                             # 15 scroll swap
        rec(213, 600, 440, params=(1, 1, 30, 2, 0), region=(560, 380, 760, 460)),  # 16 moving platform over the pit
        rec(727, 720, region=(660, 380, 780, GROUND)),             # 17 region marker
        rec(300, 820, 400),                                        # 18 falling platform
        rec(701, 860),                                             # 19 follower
        rec(705, 900),                                             # 20 lane watcher
        rec(1000, 940),                                            # 21 plays once
        # 22 cutscene 1 when walked into, once (kept across scenes: it marks its record gone)
        rec(106, 860, flags=ALWAYS | KEEP, params=(0,), region=(840, 400, 880, GROUND)),
    ]
    cuts = [
        # 0 (the NPC's story): the controller leads the camera right, the NPC walks after it
        (80, [CONTROLLER, NPC], [
            [(0, P_POS, 120, GROUND), (0, P_WALK, 300, 3)],
            [(0, P_FACE, 1), (5, P_WALK, 280, 3), (70, P_ACTION, 1)],
        ]),
        # 1 (skippable): the player stops, the camera goes to the door and back
        (70, [TRIGGER, 0], [
            [(0, P_WALK, 960, 4), (35, P_WALK, 860, 4)],
            [(0, P_FACE, 1)],
        ]),
    ]
    scripts = [npc_script()]
    events = [[(P_FACE, -1), (P_WALK, 120, 2), (P_WAIT, 10), (P_ACTION, 0), (P_END,)]]
    return recs, cuts, TEXTS0, scripts, events


# scene 1: the riser under the arena and the man by the arena's wall whose script raises it
RISER, GUIDE = 16, 21
T_RISE = 0


def scene1():
    """The field, 768 px wide: every BossEnemy class, the guard, the chain lock and the riser."""
    arena = (528, 128, 767, 511)
    boss301 = boss301_params(11)
    boss301[39] = 15                   # its strike leaves hazard 15
    flier = [0] * 40
    flier[11], flier[39] = 1, 17       # type 1; its shot, record 17
    recs = [
        rec("player", 40, flags=ALWAYS | DRAWN, params=(1, 2), region=(28, 400, 52, GROUND)),
        rec("bullet", 0, flags=DORMANT | DRAWN),
        rec("spark", 0, flags=DORMANT | DRAWN),
        rec(998, 12, params=(0, 940, GROUND, -1)),                # 3 door back to scene 0, at the left wall
        rec(9, 160),                                               # 4 breakable guard
        rec(100, 680, params=boss100_params(), facing=-1),        # 5 boss
        rec(3, 640, params=(1, -1, 5, 0, 0, 0, 0), region=arena), # 6 camera lock while boss 5 lives
        rec(102, 250, params=(20,)),                               # 7 trap
        rec(2002, 300, params=(20,)),                              # 8 toggled trap
        rec(105, 420, params=(30,)),                               # 9 chaser
        rec(107, 200, params=(101,)),                              # 10 switch hazard
        rec(5, 0, flags=DORMANT | DRAWN, params=(0, -1)),          # 11 projectile: boss 13's volleys, boss 14's rings
        # 12 flier: boss 14's minion, kept while x 360..520 is in view
        rec(101, 0, flags=DORMANT | DRAWN, params=flier, region=(360, 128, 520, 511)),
        rec(301, 280, params=boss301),                             # 13 boss
        rec(801, 500, params=(3, 200, 0, 800, 500, 200, 12, 12, 12, 12, 12, 11)),  # 14 mover boss: minion 12
        rec(999, 0, flags=DORMANT | DRAWN),                        # 15 hazard: boss 13's strike, the riser's waves
        # 16 riser below the arena's ground (woken by script 0): waves of record 15
        rec(2003, 648, 560, flags=DORMANT | DRAWN, params=(15,), region=(528, 400, 767, 511)),
        rec(101, 0, flags=DORMANT | DRAWN, action=6),              # 17 the flier's shot (action 6 flies straight)
        rec(60, 40, flags=ALWAYS),                                 # 18-20 companions
        rec(61, 40, flags=ALWAYS),
        rec(62, 40, flags=ALWAYS),
        rec(4, 736, params=(0,), facing=-1),                       # 21 talk NPC by the arena's wall: script 0
    ]
    texts = [("小心，地面要升起来了！", [])]
    # Script 0, the man: once a visit (a scene change clears variable 12) the riser wakes and
    # rises while variable 12 > 0, 40 frames with the player held (event 1); then it stays (-1)
    script = assemble([
        (DIALOG, 0, GUIDE, 0, 0, T_RISE), (IF_VAR, 12, EQ, 0, "end"),
        (SET_VAR, 12, 1), (ACTOR_EVENT, RISER, 0, 0), (ACTOR_EVENT, GUIDE, 1, 1), (SET_VAR, 12, -1),
        "end", (END,),
    ])
    events = [[(P_END,)], [(P_WAIT, 40), (P_END,)]]
    return recs, [], texts, [script], events


def program(out, cmds):
    out.short(len(cmds))
    for cmd in cmds:
        body = Out().ubyte(cmd[0])
        for a in cmd[1:]:
            body.short(a)
        out.short(len(body.b))
        out.b += body.b


def write_scene(n, scene):
    recs, cuts, texts, scripts, events = scene
    out = Out().short(0)  # scene flags: no parallax background
    out.short(len(recs))
    for r in recs:
        shorts(out, r)
    out.short(len(cuts))
    for length, actors, tracks in cuts:
        out.short(length)
        shorts(out, actors)
        for track in tracks:
            body = Out()
            for step, op, *args in track:
                body.short(step).ubyte(op)
                for a in args:
                    body.short(a)
            out.short(len(body.b))
            out.b += body.b
    out.save("/bin/a%d.bin" % n)

    out = Out().short(len(texts))
    for text, signs in texts:
        out.utf(text)
        shorts(out, signs)
    for programs in (scripts, events):
        out.short(len(programs))
        for p in programs:
            program(out, p)
    out.save("/bin/e%d.bin" % n)


def data():
    out = Out().short(ui.AMN_ANIMATIONS).short(ui.AMN_IMAGES)
    out.short(len(TEMPLATES))
    for code, flags in TEMPLATES:
        out.short(code).short(flags)
    out.short(ui.PORTRAIT).short(ui.ICON)
    table(out, [(0, 0), (3, 0), (2, 1)])     # sign styles {colour, font}
    shorts(out, [2 if i == 12 else 0 for i in range(64)])  # var types: 12 clears per scene
    out.save("/bin/data.bin")


QUESTS = [
    # kind, title, description, accept, complete, rewards (type, value) x 2, item id/count, gear id/count
    (0, "讨伐首领", "击败原野深处的首领。", "首领就在原野的尽头。", "你击败了首领！", 14, 500, 35, 100, 0, 3, NONE, NONE),
    (1, "问候村长", "接受任务后，再和村长谈一谈。", "去和村长谈谈吧。", "村长很高兴。", 4, 5, 14, 200, 1, 2, 1, 1),
]


def text():
    out = Out().short(len(CHOICES))
    for prompt, options in CHOICES:
        out.utf(prompt)
        shorts(out, [])
        out.short(len(options))
        for o in options:
            out.utf(o)
    out.short(len(QUESTS))
    for kind, title, desc, accept, complete, *nums in QUESTS:
        out.byte(1).short(kind).utf(title).utf(desc).utf(accept).utf(complete)
        for v in nums:
            out.short(v)
    out.short(1)
    out.short(2)
    shorts(out, [0, 1, 0])
    out.save("/bin/text.bin")


def stats(**kw):
    index = {"hp": 0, "maxhp": 1, "mp": 2, "maxmp": 3, "atk": 4, "defence": 5, "crit": 6}
    s = [0] * 12
    for k, v in kw.items():
        s[index[k]] = v
    return s


# gear: id -> (name, icon, price, category, stats); ids 0-4 swords, 5-9 staffs, 10-14 armour,
# 15-19 rings (the rows no one sells repeat the first of their group)
GEAR = {0: ("木剑", 0, 100, 0, stats(atk=10)), 1: ("铁剑", 1, 300, 0, stats(atk=20)),
        2: ("钢剑", 1, 500, 0, stats(atk=30)), 3: ("灵魂之剑", 1, 1000, 0, stats(atk=45)),
        5: ("法杖", 2, 500, 0, stats(atk=25)), 10: ("布甲", 3, 200, 1, stats(defence=5)),
        15: ("戒指", 4, 800, 4, stats(crit=20))}
BAG = [("小红药", 20, stats(hp=200), "恢复200点生命"), ("大红药", 50, stats(hp=500), "恢复500点生命"),
       ("小蓝药", 20, stats(mp=30), "恢复30点魔法"), ("大蓝药", 50, stats(mp=60), "恢复60点魔法"),
       ("魂", 5, stats(), "可以兑换金钱"), ("攻击之石", 100, stats(), "打造武器的材料"),
       ("防御之石", 100, stats(), "打造防具的材料")]


def items():
    out = Out().short(20)
    for i in range(20):
        name, icon, price, category, st = GEAR.get(i) or GEAR[i - i % 5]
        shorts(out, [icon, price, 0, category])
        shorts(out, st)
        out.short(1).utf(name)
    out.short(len(BAG))
    for i, (name, price, st, desc) in enumerate(BAG):
        shorts(out, [5 + i, price, 0, 4])
        shorts(out, st)
        out.short(2).utf(name).utf(desc)
    # skills: ids 0-9 the first quick slot's skill at levels 1-10, ids 10-19 the second's
    out.short(20)
    for i in range(20):
        level = i % 10 + 1
        name, desc = [("死亡之锥", "召唤死亡之锥攻击敌人"), ("暗黑能量", "从暗黑空间获得能量，攻击敌人")][i // 10]
        shorts(out, [20 + i // 10, 0, -1 if level == 10 else i + 1, 0, 0, 0, 3])
        shorts(out, stats(atk=40 + 10 * level))
        out.short(2).utf("%s %d级" % (name, level)).utf(desc)
    shops = range(ui.SCENES)
    table(out, [[0, 1, 5, 10, 15] for _ in shops])   # gear for sale
    table(out, [[0, 1, 2, 3] for _ in shops])        # bag items for sale
    table(out, [[0, 4, 5, 6] for _ in shops])        # bag items taken in exchange
    table(out, [[0, 10]])                           # starting gear: wooden sword, cloth armour
    table(out, [[0, 0, 0, 0, 0, 10], [0, 0, 0, 0, 0, 10]])  # starting skills: [3] and [5]
    out.save("/bin/item.bin")


def build(res):
    assert ui.SCENES == 2
    data()
    text()
    items()
    write_scene(0, scene0())
    write_scene(1, scene1())
