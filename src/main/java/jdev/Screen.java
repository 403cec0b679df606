package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map: the player (GameScene) and the monsters. attrs holds its byte state (0-1
 * cell, 5 level, 6 frame, 7 animation row, 9 facing, 10 action, 11 next facing, 12 combo, 13
 * side), stats its numbers (0-1 pixel position, 4/6 energy and its maximum, 7-9 strength,
 * vitality, agility, 10-11 damage roll, 13 last damage taken, 20 energy).
 */
public class Screen {

    public AppContext platform;
    public byte[] attrs = new byte[48];
    public short[] stats = new short[22];
    public byte[][] skills = new byte[19][5];
    public short[] bonuses = new short[14];
    public int hp;
    public int maxHp;
    public short[][] animations;
    public int kindBits;
    public Vector damagePopups = new Vector();
    public short buffTicks;
    public short guardTicks;
    public short boostTicks;
    public short invincibleTicks;
    public short critChance;
    public short width = 12;
    public short height = 8;
    public boolean struck;
    public boolean active = true;
    public short nameId;

    public Screen(AppContext ctx) {
        platform = ctx;
        kindBits = 12 << 16 | 8 << 24;
        attrs[31] = 2;
        attrs[32] = 2;
        attrs[21] = 2;
        attrs[22] = 2;
    }

    /** A monster of the given kind placed at a cell. */
    void spawn(int col, int row, int kind) {
        attrs[13] = (byte) (10 + platform.actors.size());
        nameId = (short) kind;
        // the monster's class (monsters.txt), which the upgrades against wolves and 妖 test
        kindBits |= GameCanvas.readData(levelTable(), kind - 1, 9, 0, null, false) << 4;
        animations = platform.screen.spriteSheets[40 + kind];
        place(col, row);
        setLevel(kind, 0, false);
        skills[0] = new byte[]{0, 1, 1, (byte) GameCanvas.readData(levelTable(), kind - 1, 8, 0, null, false), 1};
        setAction(0, 0, 0);
    }

    void place(int col, int row) {
        short[] pos = platform.locate(col, row, null);
        stats[0] = pos[0];
        stats[1] = pos[1];
        attrs[0] = (byte) col;
        attrs[1] = (byte) row;
        if (platform.map.finder != null && !(this instanceof GameScene)) {
            platform.map.finder.setBlocked(col, row);
        }
    }

    /** (Re)initialises the actor for the current map: the player starts at the map's start cell. */
    void switchMap(boolean first) {
        animations = platform.screen.spriteSheets[7];
        place(platform.map.start[0], platform.map.start[1]);
        setAction(0, 0, 0);
    }

    private static Vector playerLevels;
    private static Vector monsterLevels;

    /** The player's levels.txt or the monsters' monsters.txt, each read once. */
    private Vector levelTable() {
        if (playerLevels == null) {
            playerLevels = GameCanvas.loadTable("/levels.txt");
            monsterLevels = GameCanvas.loadTable("/monsters.txt");
        }
        return this == platform.player ? playerLevels : monsterLevels;
    }

    /**
     * The level's values from levels.txt; mode 0 a reset to full, mode 1 a level-up, which adds the
     * difference to the previous level's row, so that spent points and equipment bonuses stay.
     */
    void setLevel(int level, int mode, boolean announce) {
        Vector table = levelTable();
        int row = level - 1;
        int kept = mode == 1 ? 1 : 0;
        attrs[5] = (byte) level;
        maxHp = maxHp * kept + levelGain(table, row, 1, mode);
        stats[6] = (short) (stats[6] * kept + levelGain(table, row, 2, mode));
        for (int i = 0; i < 5; i++) {
            stats[7 + i] = (short) (stats[7 + i] * kept + levelGain(table, row, 3 + i, mode));
        }
        if (mode == 0) {
            for (int i = 0; this == platform.player && i < skills.length; i++) {
                skills[i][1] = (byte) GameCanvas.readData(platform.screen.skillTable, i, 4, 0, null, false);
                skills[i][2] = (byte) GameCanvas.readData(platform.screen.skillTable, i, 1, 0, null, false);
                skills[i][3] = (byte) GameCanvas.readData(platform.screen.skillTable, i, 2, 0, null, false);
                skills[i][4] = skills[i][2];
            }
            stats[20] = 100;
        }
        hp = maxHp;
        stats[4] = stats[6];
    }

    /** A cell of a level's row; in a level-up (mode 1) less the previous level's. */
    private static int levelGain(Vector table, int row, int col, int mode) {
        return GameCanvas.readData(table, row, col, 0, null, false) - (mode == 1 ? GameCanvas.readData(table, row - 1, col, 0, null, false) : 0);
    }

    void setAction(int facing, int nextFacing, int action) {
        attrs[9] = (byte) facing;
        attrs[11] = (byte) nextFacing;
        attrs[10] = (byte) action;
        attrs[6] = 0;
        if (action == 11) {
            attrs[22] = (byte) (attrs[32] * 2);
        } else if (action == 1 || action == 0) {
            attrs[22] = attrs[32];
        }
        if (animations != null) {
            attrs[7] = (byte) (((action == 11 || action == 48 ? 1 : action) * 4 + facing) % animations.length);
        }
    }

    boolean isDead(boolean any) {
        return hp <= 0;
    }

    /** Whether the hit box meets rect {x1, y1, x2, y2}. */
    boolean overlaps(short[] rect) {
        int w = kindBits >> 16 & 0xff;
        int h = kindBits >>> 24;
        int x1 = stats[0] - w / 2;
        int y1 = stats[1] - h / 2;
        return x1 < rect[2] && rect[0] < x1 + w && y1 < rect[3] && rect[1] < y1 + h;
    }

    /** out[4]: the facing that turns this actor toward the pixel position (x, y). */
    void facing(byte[] out, int x, int y) {
        int dx = x - stats[0];
        int dy = y - stats[1];
        if (Math.abs(dx) > Math.abs(dy)) {
            out[4] = (byte) (dx > 0 ? 1 : 3);
        } else {
            out[4] = (byte) (dy > 0 ? 0 : 2);
        }
    }

    boolean tryMove() {
        short[] pos = platform.nextPosition(stats[0], stats[1], attrs[22], attrs[9]);
        Screen hit = platform.findCollision(pos[0], pos[1], kindBits >> 16 & 0xff, kindBits >>> 24, this, true, null, 3);
        if (hit == null) {
            PathFinder finder = platform.map.finder;
            finder.clearBlocked(attrs[0], attrs[1]);
            stats[0] = pos[0];
            stats[1] = pos[1];
            short[] cell = platform.toTile(stats[0], stats[1], null, true);
            attrs[0] = (byte) cell[0];
            attrs[1] = (byte) cell[1];
            finder.setBlocked(attrs[0], attrs[1]);
            AppContext.dirtyFlags |= 2;
        }
        return hit != null;
    }

    /** A monster's choice each tick: walk the path toward the player, attack when next to it. */
    void think() {
        GameScene player = AppContext.player;
        if (isDead(true) || attrs[10] == 8 || attrs[10] == 3 || player.isDead(true)) {
            return;
        }
        int dx = player.stats[0] - stats[0];
        int dy = player.stats[1] - stats[1];
        if (Math.abs(dx) + Math.abs(dy) > 112) {
            if (attrs[10] != 0) {
                setAction(attrs[9], attrs[9], 0);
            }
            return;
        }
        // a monster with a missile (effect 23) attacks from farther away
        if (Math.abs(dx) + Math.abs(dy) <= (skills[0][3] == 23 ? 64 : 18)) {
            byte[] toward = new byte[5];
            facing(toward, player.stats[0], player.stats[1]);
            if (AppContext.ticks[0] % 25 == 0) {
                setAction(toward[4], toward[4], 3);
                platform.map.castSkill(this, skills[0], toward[4]);
            }
            return;
        }
        if (stats[0] % 16 == 8 && stats[1] % 16 == 8) {
            PathFinder finder = platform.map.finder;
            finder.clearBlocked(attrs[0], attrs[1]);
            finder.clearBlocked(player.attrs[0], player.attrs[1]);
            finder.findPath(attrs[0], attrs[1], player.attrs[0], player.attrs[1], AppContext.directionOffsets);
            finder.setBlocked(attrs[0], attrs[1]);
            if (finder.path.isEmpty()) {
                setAction(attrs[9], attrs[9], 0);
                return;
            }
            byte[] next = (byte[]) finder.path.elementAt(0);
            int dir = next[0] > attrs[0] ? 1 : next[0] < attrs[0] ? 3 : next[1] > attrs[1] ? 0 : 2;
            if (dir != attrs[9] || attrs[10] != 1) {
                setAction(dir, dir, 1);
            }
        }
    }

    /** One tick: the animation, the movement of walking and running, and the timers. */
    void step() {
        if (invincibleTicks > 0) {
            invincibleTicks--;
        }
        if (buffTicks > 0) {
            buffTicks--;
        }
        if (guardTicks > 0) {
            guardTicks--;
        }
        if (boostTicks > 0) {
            boostTicks--;
        }
        // the combo counter stays on the HUD for comboTicks ticks after the last hit
        if (this == platform.player && platform.player.comboTicks > 0 && --platform.player.comboTicks == 0) {
            platform.player.comboCount = 0;
        }
        for (int i = damagePopups.size() - 1; i >= 0; i--) {
            short[] popup = (short[]) damagePopups.elementAt(i);
            if (popup.length == 3) {
                // a new popup gets its age as a fourth number
                popup = new short[]{popup[0], popup[1], popup[2], 0};
                damagePopups.setElementAt(popup, i);
            }
            if (++popup[3] > 30) {
                damagePopups.removeElementAt(i);
            }
        }
        if (animations == null) {
            return;
        }
        int action = attrs[10];
        if (action == 1 || action == 11) {
            if (tryMove() && this != platform.player) {
                setAction(attrs[9], attrs[9], 0);
            }
        }
        if (++attrs[6] >= animations[attrs[7]].length) {
            if (action == 8 && isDead(true)) {
                attrs[6] = (byte) (animations[attrs[7]].length - 1);
                return;
            }
            attrs[6] = 0;
            if (action == 3) {
                // The player's combo goes on when 5 was pressed in the window of this strike.
                if (this != platform.player) {
                    setAction(attrs[9], attrs[11], 0);
                } else if (platform.player.turnPending || attrs[12] == 0) {
                    platform.player.turnPending = false;
                    setAction(attrs[9], attrs[11], 0);
                }
            } else if (action == 8 || action == 48) {
                setAction(attrs[9], attrs[11], 0);
            }
        }
        if (action == 3 && attrs[6] == 2 && this == platform.player) {
            // the strike: the melee effect in front, and the window for the next combo press
            platform.map.castSkill(this, skills[17 + attrs[12] % 2], attrs[9]);
            platform.player.turnPending = true;
        }
    }

    /** A dead monster whose death animation has ended leaves the map. */
    boolean removable() {
        return isDead(true) && attrs[10] == 8 && attrs[6] >= animations[attrs[7]].length - 1;
    }

    private int screenX() {
        return stats[0] + platform.viewInfo[6];
    }

    private int screenY() {
        return stats[1] + platform.viewInfo[7];
    }

    void drawBody(Graphics g, short[] clip) {
        if (animations == null || (invincibleTicks > 0 && invincibleTicks % 2 == 1)) {
            return;
        }
        platform.screen.drawSprite(g, animations[attrs[7]], screenX(), screenY(), attrs[6], -1, clip);
    }

    /** The weapon: the facing's row of sheet 9, the slot of the equipped weapon's sheet. */
    void drawWeapon(Graphics g) {
        short[][] weapon = platform.screen.spriteSheets[9];
        if (animations == null || attrs[14] == 0 || weapon == null) {
            return;
        }
        platform.screen.drawSprite(g, weapon[attrs[9] % weapon.length], screenX(), screenY(), 0, -1, null);
    }

    /** Above the body: the hp bar of a monster that has been hit. */
    void drawOverlay(Graphics g, short[] clip) {
        if (this == platform.player || hp >= maxHp || maxHp <= 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(screenX() - 10, screenY() - 24, 20, 3);
        g.setColor(0xff0000);
        g.fillRect(screenX() - 10, screenY() - 24, 20 * hp / maxHp, 3);
    }

    /** The damage popups, rising as they age. */
    void drawEffects(Graphics g) {
        for (int i = 0; i < damagePopups.size(); i++) {
            short[] popup = (short[]) damagePopups.elementAt(i);
            GameCanvas.drawOutlinedString(String.valueOf(popup[0]), screenX(), screenY() - 26 - (popup.length > 3 ? popup[3] : 0),
                    g, popup[2] > 10 ? 0xffff00 : 0xffffff, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    void drawShadow(Graphics g) {
        g.setColor(0x303030);
        g.fillArc(screenX() - 7, screenY() - 3, 14, 6, 0, 360);
    }
}
