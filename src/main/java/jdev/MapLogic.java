package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The rules of the map: skills cast by actors, the bag's capacity, the drops, kills and the map view. */
public final class MapLogic {

    /** [0] = {cellX, cellY} offset of the current map */
    public short[][] origin = new short[2][2];
    /** dropped items, short[5] {id, x, y, type, count} */
    public Vector drops = new Vector();
    /** the player's start cell */
    short[] start = new short[2];
    PathFinder finder;
    /** set while the map view is open */
    boolean showing;

    private final AppContext world;

    MapLogic(AppContext world) {
        this.world = world;
    }

    /** Casts a skill row {.., level, cooldown, effect, charge} from caster facing dir; true if cast. */
    public boolean castSkill(Screen caster, byte[] skill, int dir) {
        int kind = world.areaType(2, 0, false);
        if (kind == 0 || kind == 6 || kind == 7 || skill[3] == 0 || skill[4] < skill[2]) {
            return false;
        }
        int row = 0;
        while (row < caster.skills.length && caster.skills[row] != skill) {
            row++;
        }
        world.effects.spawn(caster.stats[0] + AppContext.directionOffsets[dir][0] * 12,
                caster.stats[1] + AppContext.directionOffsets[dir][1] * 12, dir, skill[3], row, caster);
        return true;
    }

    /** Bag slots in use: records plus item and material rows held. */
    int slotsUsed() {
        GameScene p = AppContext.player;
        int n = p.bagItems.size();
        for (int i = 0; i < p.itemStats.length; i++) {
            if (p.itemStats[i][2] > 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Registers a change of delta to bag entry index (an itemStats row, or an item id for type 1);
     * false when it needs a new slot and the bag (player.bagSlots slots) is full.
     */
    public boolean updateItem(int index, int type, int delta, boolean flag) {
        GameScene p = AppContext.player;
        boolean newSlot = type == 1 || index < 0 || index >= p.itemStats.length || p.itemStats[index][2] <= 0;
        return delta <= 0 || !newSlot || slotsUsed() < p.bagSlots;
    }

    /** Picks up a drop the player stands on; a full bag leaves it on the map. */
    void update() {
        GameScene p = AppContext.player;
        for (int i = drops.size() - 1; i >= 0; i--) {
            short[] drop = (short[]) drops.elementAt(i);
            if (Math.abs(drop[1] - p.stats[0]) < 12 && Math.abs(drop[2] - p.stats[1]) < 12
                    && p.applyReward(drop[0], drop[3], drop[4], true)) {
                drops.removeElementAt(i);
            }
        }
        if (world.noticeId == 9) {
            world.noticeId = 0;
            for (int q = 0; q < world.questData.length; q++) {
                if (world.questData[q][0] == 2) {
                    p.selectGift(q);
                }
            }
            DialogView.getInstance(world).show(world.texts[108], null, 3);
        }
    }

    /**
     * A killed monster gives experience and leaves a drop: gold, an item, a piece of equipment, or
     * a material of its quality that goes straight to the bag (GameScene.pickRandomMatch).
     */
    void killed(Screen s) {
        GameScene p = AppContext.player;
        finder.clearBlocked(s.attrs[0], s.attrs[1]);
        p.addExp(s.attrs[5] * 30, false);
        short[] drop = {0, s.stats[0], s.stats[1], 4, 1};
        switch (world.random(5)) {
            case 0:
                // gold: applyReward takes the amount in place of the id
                drop[0] = (short) (20 * s.attrs[5]);
                break;
            case 1:
            case 4:
                p.searchKey = (short) (10 * s.attrs[5]);
                p.pickRandomMatch();
                return;
            case 2:
                // any stacked item of items.txt: potions, gems, enchant stones, 聚灵石 (127)
                drop[0] = (short) (p.itemIndexOffset + world.random(AppContext.screen.dataTable.size() / 2 - p.itemIndexOffset));
                drop[3] = 6;
                break;
            default:
                drop[0] = (short) world.random(7);
                drop[3] = 1;
        }
        drops.addElement(drop);
    }

    void drawDrops(Graphics g) {
        for (int i = 0; i < drops.size(); i++) {
            short[] drop = (short[]) drops.elementAt(i);
            g.setColor(drop[3] == 4 ? 0xffd700 : drop[3] == 5 ? 0x40e040 : 0x40a0ff);
            g.fillRect(drop[1] + world.viewInfo[6] - 4, drop[2] + world.viewInfo[7] - 4, 8, 8);
        }
    }

    /** The map view: the whole tile map with the player's place, closed by any key. */
    public void openMap(int dir) {
        showing = true;
        AppContext.screen.clearKey();
        while (AppContext.screen.getKey() == 0) {
            AppContext.screen.render();
            GameCanvas.sleep(50);
        }
        AppContext.screen.clearKey();
        showing = false;
        AppContext.dirtyFlags = 127;
    }

    void drawMap(Graphics g) {
        int[][] m = world.tileMap;
        int cell = Math.min((GameCanvas.width - 20) / m[0].length, (GameCanvas.height - 40) / m.length);
        int x0 = (GameCanvas.width - cell * m[0].length) / 2;
        int y0 = (GameCanvas.height - cell * m.length) / 2;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        for (int r = 0; r < m.length; r++) {
            for (int c = 0; c < m[0].length; c++) {
                g.setColor(world.blocked((c << 4) + 8, (r << 4) + 8) ? 0x505050 : 0x2e7d32);
                g.fillRect(x0 + c * cell, y0 + r * cell, cell, cell);
            }
        }
        GameScene p = AppContext.player;
        g.setColor(0xff0000);
        g.fillRect(x0 + p.attrs[0] * cell - 1, y0 + p.attrs[1] * cell - 1, cell + 2, cell + 2);
    }
}
