package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen on top of the map: the canvas paints the top one of AppContext.screens and hands
 * it the keys. The cursor fields are the ones the screens share.
 */
public abstract class BaseScreen {

    /** layout id of the current menu screen: the animation of the layout sprite it reads */
    public static byte screenId;

    GameCanvas screen;
    AppContext engine;
    byte selected;
    byte row;
    byte col;
    short index;
    byte[] grid = new byte[3];
    int itemCount;
    byte tab;
    byte[][] items;
    short itemIndex;
    short slotIndex;
    byte state;
    byte[] options;
    String[] optionLabels = {"\u88c5\u5907", "", "\u4f7f\u7528", "\u5feb\u6377", "\u5f3a\u5316", "\u9576\u5d4c", "\u8be6\u7ec6", "\u4e22\u5f03"};
    byte menuCursor;
    byte socketCursor;
    byte[] actionFlags = new byte[8];
    short visibleRows;
    short wrapWidth;
    byte unlockedCount;
    byte unlockedSlot;
    short selectedItem = -1;
    byte scrollOffset;
    String[] wrappedLines;
    String[] descLines;

    public BaseScreen(AppContext ctx) {
        engine = ctx;
    }

    abstract void paint(Graphics g);

    abstract void handleKey(int key);

    /** The backdrop of a layout: the whole screen in the menu colour. */
    void drawBackground(Graphics g, int id, int n) {
        g.setColor(0x3c2a1e);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /** Soft-key labels at the bottom corners: mask 1 confirm (left), 2 back (right). */
    void drawSoftKeys(Graphics g, int x, int y, int mask) {
        drawSoftKeys(g, (mask & 1) != 0 ? "\u786e\u5b9a" : "", (mask & 2) != 0 ? "\u8fd4\u56de" : "", x, y, 16777215);
    }

    static void drawSoftKeys(Graphics g, String left, String right, int x, int y, int color) {
        GameCanvas.drawOutlinedString(left, x, y, g, color, 0, Graphics.BOTTOM | Graphics.LEFT);
        GameCanvas.drawOutlinedString(right, GameCanvas.width - x, y, g, color, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Distance between two layout anchor points, vertical or horizontal. */
    int measureArea(int id1, int pt1, int id2, int pt2, boolean vertical) {
        short[] start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, id1, pt1);
        short[] end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, id2, pt2);
        return vertical ? end[1] - start[1] : end[0] - start[0];
    }

    /** Closes this screen. */
    void dismiss() {
        AppContext.screens.removeElement(this);
        AppContext.dirtyFlags = 127;
    }

    /**
     * Rebuilds items from the player's bag (kind 2): the bag's records themselves first, then one
     * row {i, i, count, category} for each itemStats row i that holds something.
     */
    void refresh(int kind) {
        GameScene player = engine.player;
        Vector all = new Vector();
        for (int i = 0; i < player.bagItems.size(); i++) {
            all.addElement(player.bagItems.elementAt(i));
        }
        for (int i = 0; i < player.itemStats.length; i++) {
            if (player.itemStats[i][2] > 0) {
                all.addElement(new byte[]{(byte) i, (byte) i, player.itemStats[i][2], player.itemStats[i][3], 0, 0, 0, 0});
            }
        }
        items = new byte[all.size()][];
        all.copyInto(items);
    }

    /** Clears the action flags; the action list is built again from them. */
    void rebuild() {
        for (int i = 0; i < actionFlags.length; i++) {
            actionFlags[i] = 0;
        }
    }

    /**
     * Changes the bag count of an item by delta: materials (category 13 and up, itemStats row
     * sub) and stacked items (8 to 12) through applyReward; an equipment record is taken out of the
     * bag, the selected one when it is that item.
     */
    void adjustStock(int id, int type, int delta, int sub) {
        GameScene player = engine.player;
        if (type >= 13) {
            player.applyReward(sub - player.fruitIndexBase, 5, delta, false);
        } else if (type >= 8) {
            player.applyReward(id + player.itemIndexOffset, 6, delta, false);
        } else if (delta < 0) {
            byte[] chosen = tab == 1 && items != null && itemIndex < items.length && items[itemIndex][0] == id
                    && items[itemIndex][3] == type ? items[itemIndex] : null;
            if (chosen == null || !player.bagItems.removeElement(chosen)) {
                for (int i = 0; i < player.bagItems.size(); i++) {
                    byte[] record = (byte[]) player.bagItems.elementAt(i);
                    if (record[0] == id && record[1] == sub) {
                        player.bagItems.removeElementAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds (+1) or removes (-1) an equipment item's bonuses: attack (column 6) to stats[21],
     * defence (7) to stats[12], the stats its column 2 mask names (values from column 3 on: bit 0
     * hp, 2 strength, 3 vitality, 4 agility with 3 hp a point) and its crit; armour gives crit only
     * as a full set of four.
     */
    void adjustEquip(int id, int type, int sign) {
        if (id < 0) {
            return;
        }
        GameScene player = engine.player;
        Vector table = screen.dataTable;
        player.stats[21] += sign * GameCanvas.readData(table, id, 6, 0, null, false);
        player.stats[12] += sign * GameCanvas.readData(table, id, 7, 0, null, false);
        int mask = GameCanvas.readData(table, id, 2, 0, null, false);
        int col = 3;
        for (int bit = 0; bit < 5; bit++) {
            if ((mask >> bit & 1) == 0) {
                continue;
            }
            int amount = sign * GameCanvas.readData(table, id, col++, 0, null, false);
            if (bit == 0) {
                player.maxHp += amount;
            } else if (bit >= 2) {
                player.stats[5 + bit] += amount;
                if (bit == 4) {
                    player.maxHp += 3 * amount;
                }
            }
        }
        if (type < 3 || type > 6) {
            player.bonuses[0] += sign * extraCrit(id);
        } else if (fullSet()) {
            for (int slot = 15; slot <= 18; slot++) {
                player.bonuses[0] += sign * extraCrit(player.attrs[slot] - 1);
            }
        }
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        }
    }

    /** Crit of an item: column 9 when bit 0 of its column 8 mask is set. */
    private int extraCrit(int itemId) {
        Vector table = screen.dataTable;
        return (GameCanvas.readData(table, itemId, 8, 0, null, false) & 1) != 0 ? GameCanvas.readData(table, itemId, 9, 0, null, false) : 0;
    }

    private boolean fullSet() {
        byte[] attrs = engine.player.attrs;
        int set = engine.armourSetOf(attrs[15]);
        return set > 0 && set == engine.armourSetOf(attrs[16]) && set == engine.armourSetOf(attrs[17]) && set == engine.armourSetOf(attrs[18]);
    }

    /** Gem sockets of an item: column 14 of its row, at most 3. */
    byte socketCount(int itemId) {
        int sockets = GameCanvas.readData(screen.dataTable, itemId, 14, 0, null, false);
        return (byte) (sockets < 0 ? 0 : sockets > 3 ? 3 : sockets);
    }

    /** Moves a grid cursor of cols columns by a key, within 0..last. */
    int moveCursor(int cur, int rows, int cols, int last, int key) {
        int next = cur;
        if (key == -3 || key == Canvas.KEY_NUM4) {
            next = cur % cols > 0 ? cur - 1 : cur;
        } else if (key == -4 || key == Canvas.KEY_NUM6) {
            next = cur % cols < cols - 1 ? cur + 1 : cur;
        } else if (key == -1 || key == Canvas.KEY_NUM2) {
            next = cur - cols;
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
            next = cur + cols;
        }
        return next < 0 || next > last ? cur : next;
    }
}
