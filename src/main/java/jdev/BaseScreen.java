package jdev;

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
        short[] a = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, id1, pt1);
        short[] b = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, id2, pt2);
        return vertical ? b[1] - a[1] : b[0] - a[0];
    }

    /** Closes this screen. */
    void dismiss() {
        AppContext.screens.removeElement(this);
        AppContext.dirtyFlags = 127;
    }

    /** Rebuilds items from the player's bag (kind 2): equipment records, then items and materials. */
    void refresh(int kind) {
        GameScene p = engine.player;
        java.util.Vector all = new java.util.Vector();
        for (int i = 0; i < p.bagItems.size(); i++) {
            all.addElement(p.bagItems.elementAt(i));
        }
        for (int i = 0; i < p.itemStats.length; i++) {
            if (p.itemStats[i][2] > 0) {
                byte[] e = new byte[8];
                boolean material = i >= p.fruitIndexBase - 1;
                e[0] = (byte) (material ? i - p.fruitIndexBase : i + p.itemIndexOffset);
                e[1] = (byte) (material ? 5 : 6);
                e[2] = p.itemStats[i][2];
                e[3] = p.itemStats[i][3];
                all.addElement(e);
            }
        }
        items = new byte[all.size()][];
        all.copyInto(items);
        if (itemIndex >= items.length) {
            itemIndex = (short) (items.length > 0 ? items.length - 1 : 0);
        }
    }

    /** Resets the action menu. */
    void rebuild() {
        for (int i = 0; i < actionFlags.length; i++) {
            actionFlags[i] = 0;
        }
        options = null;
        menuCursor = 0;
        state = 0;
    }

    /** Changes the bag count of an item by delta. */
    void adjustStock(int id, int type, int delta, int sub) {
        engine.player.applyReward(id, sub, delta, false);
    }

    /** Adds (+1) or removes (-1) an equipment item's stat bonuses: columns 4-7 of its row. */
    void adjustEquip(int id, int type, int sign) {
        GameScene p = engine.player;
        for (int i = 0; i < 3; i++) {
            p.stats[7 + i] += sign * GameCanvas.readData(screen.dataTable, id, 4 + i, 0, null, false);
        }
        p.maxHp += sign * 3 * GameCanvas.readData(screen.dataTable, id, 5, 0, null, false);
        p.bonuses[0] += sign * GameCanvas.readData(screen.dataTable, id, 7, 0, null, false);
        if (p.hp > p.maxHp) {
            p.hp = p.maxHp;
        }
    }

    /** Gem sockets of an item: column 9 of its row. */
    byte socketCount(int itemId) {
        return (byte) GameCanvas.readData(screen.dataTable, itemId, 9, 0, null, false);
    }

    /** Moves a grid cursor of cols columns by a key, within 0..last. */
    int moveCursor(int cur, int rows, int cols, int last, int key) {
        int next = cur;
        if (key == -3 || key == 52) {
            next = cur % cols > 0 ? cur - 1 : cur;
        } else if (key == -4 || key == 54) {
            next = cur % cols < cols - 1 ? cur + 1 : cur;
        } else if (key == -1 || key == 50) {
            next = cur - cols;
        } else if (key == -2 || key == 56) {
            next = cur + cols;
        }
        return next < 0 || next > last ? cur : next;
    }
}
