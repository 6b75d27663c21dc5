"""Actor motion: /bin/motion.bin, read by Actor.setAnim.

Layout (DataInputStream): s16 nTemplate, per template (index = template id of tables.py) s16
nAction, per action s16 velX, velY, accX, accY, in 1/256 px per frame, x for facing right (Actor
mirrors it), gravity as accY. A template without actions (nAction 0) keeps its speeds on setAnim.

The player's actions are the rows of PlayerMachine.ANIMS plus the combos 18..26 and the death 40.
"""
from gen import Out
import tables
import ui

G = 192  # Actor.GRAVITY
STAND = (0, 0, 0, G)
FLOAT = (0, 0, 0, 0)


def player():
    m = [STAND] * ui.ACTIONS
    m[0] = m[12] = (-512, 0, 0, G)       # hurt, hurt in the air: knocked back
    m[2] = (768, 0, 0, G)                # walk, 3 px a frame
    m[6] = (0, -2304, 0, G)              # rise
    m[8] = (768, -2304, 0, G)            # forward jump
    m[10] = (768, -2048, 0, G)           # side (double) jump
    m[11] = (0, -2048, 0, G)             # double jump
    m[27] = (384, 0, 0, G)               # crawl
    for a in (43, 44, 45):               # flight: loop, shoot, tired
        m[a] = FLOAT
    m[41] = (0, -512, 0, 0)              # take-off: 2 px a frame up, off the ground tiles
    return m


def bullet():
    m = [FLOAT] * ui.ACTIONS
    m[0] = (1536, 0, 0, 0)               # skill 7 shot
    m[1] = (2048, 0, 0, 0)               # flight shot
    return m


def boss(code):
    m = [STAND] * ui.ACTIONS
    if code == 5:                        # projectile (action 1: its end)
        m[0] = (1536, 0, 0, 0)
        m[1] = FLOAT
    elif code == 100:                    # BossEnemy.animIndexTable: 6 alert (9: back off), 7 approach, 19 retreat
        m[6], m[7], m[19] = (512, 0, 0, G), (1024, 0, 0, G), (-768, 0, 0, G)
    elif code == 105:                    # chaser: 1 runs
        m[1] = (1024, 0, 0, G)
    elif code == 301:                    # walkIndex 6, chaseIndex 8
        m[6], m[8] = (512, 0, 0, G), (1024, 0, 0, G)
    elif code in (101, 801):             # move themselves
        m = [FLOAT] * ui.ACTIONS
    return m


def build(res):
    motion = [[] for _ in tables.TEMPLATES]
    motion[tables.TPL["player"]] = player()
    motion[tables.TPL["bullet"]] = bullet()
    for code in tables.BOSS:
        motion[tables.TPL[code]] = boss(code)
    out = Out().short(len(motion))
    for actions in motion:
        out.short(len(actions))
        for a in actions:
            for v in a:
                out.short(v)
    out.save("/bin/motion.bin")
