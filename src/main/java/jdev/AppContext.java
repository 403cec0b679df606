package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The world of one game session: the map and its geometry, the actors, the player, the effects,
 * the menu screens and the shared counters that every part of the game reads.
 */
public final class AppContext {

    public static GameCanvas screen;
    public static GameScene player;
    public static int dirtyFlags;
    public static int[] ticks = new int[4];
    public static byte[][] upgrades = new byte[8][2];
    public static boolean autoRun;
    public static boolean mapBlocked;
    public static Vector screens = new Vector();
    public static boolean subMenuOpen;
    /** unit step {dx, dy} of the facings 0 down, 1 right, 2 up, 3 left */
    public static final byte[][] directionOffsets = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    public String[] texts;
    public int sceneId = -1;
    public short[][] questData = new short[20][5];
    public int itemsUsed;
    public int noticeId;
    public boolean frozen;
    public boolean paused;
    public boolean skipAllowed;
    public boolean skipDialog;
    public Object session;
    public long timerStart;
    public int pendingTaskCount;
    public short shownQuest = -1;
    public short acceptedQuest = -1;
    public boolean bossInfoShown;

    public MapLogic map;
    public ParticleSystem effects;
    public MapRenderer mapRenderer;
    public Vector actors = new Vector();

    public int[][] tileMap;
    public int[] mapParams = {0, 0, 8, 0, 0, 0, 16, 0, 16, 0, 16, 16};
    public int[] layerMasks = {0xff, 0xff};
    public short[] groundTiles;
    public short[][] frameGroups;
    public int[] viewInfo = new int[8];
    public short[] viewBounds;
    public int cameraX;
    public int cameraY;
    public int[] lookAhead = {16, 16};

    /** the story stage of the loaded map, handed to the player */
    short scenario;
    /** the menu mode asked for by setMode, opened by the loop after the current key */
    int pendingMode;
    private static AppContext current;
    private final Random rnd = new Random();

    public AppContext(GameCanvas canvas) {
        screen = canvas;
        current = this;
        texts = GameCanvas.loadTexts("/texts.txt", 120);
        dirtyFlags = 127;
        screens.removeAllElements();
        subMenuOpen = false;
        mapBlocked = false;
        upgrades = new byte[8][2];
        viewBounds = new short[]{0, 0, GameCanvas.width, GameCanvas.height};
        map = new MapLogic(this);
        effects = new ParticleSystem(this);
        frameGroups = new short[][]{{4}, {13, 14, 15}};
        Vector quests = GameCanvas.loadTable("/quests.txt");
        for (int i = 0; i < questData.length; i++) {
            for (int c = 1; c < 4; c++) {
                questData[i][c] = (short) GameCanvas.readData(quests, i, c - 1, 0, null, false);
            }
        }
        upgradeTable = GameCanvas.loadTable("/upgrades.txt");
        for (int i = 0; i < upgrades.length; i++) {
            upgrades[i][0] = (byte) GameCanvas.readData(upgradeTable, i, 3, 0, null, false);
        }
    }

    /**
     * Reads /mapN.txt: "scenario=n" the story stage the map belongs to, then one character a cell:
     * '#' wall, ',' grass, 'T' tree, 'P' the start, 'm' a monster.
     */
    void loadMap(int id) {
        String[] rows = GameCanvas.split(readMap(id), '\n');
        Vector lines = new Vector();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].startsWith("scenario=")) {
                scenario = (short) GameCanvas.toInt(rows[i].substring(9));
            } else if (rows[i].length() > 0 && rows[i].charAt(0) != ';') {
                lines.addElement(rows[i]);
            }
        }
        sceneId = id;
        tileMap = new int[lines.size()][((String) lines.elementAt(0)).length()];
        groundTiles = new short[]{1, 0, 2, 1, 3, 0, 1, 1};
        actors.removeAllElements();
        for (int r = 0; r < tileMap.length; r++) {
            String line = (String) lines.elementAt(r);
            for (int c = 0; c < tileMap[0].length; c++) {
                char ch = c < line.length() ? line.charAt(c) : '#';
                tileMap[r][c] = ch == '#' ? 2 : ch == ',' ? 3 : ch == 'T' ? 4 | 1 << 8 : 1;
                if (ch == 'P') {
                    map.start[0] = (short) c;
                    map.start[1] = (short) r;
                } else if (ch == 'm') {
                    Screen monster = new Screen(this);
                    monster.spawn(c, r, Math.min(3, 1 + (r + c) / 16));
                    addActor(monster);
                }
            }
        }
        map.finder = new PathFinder(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, directionOffsets,
                tileMap[0].length, tileMap.length);
        map.finder.updateBlocked(tileMap);
        mapRenderer = new MapRenderer(this);
        mapRenderer.reset();
    }

    private static String readMap(int id) {
        try {
            java.io.InputStream in = AppContext.class.getResourceAsStream("/map" + id + ".txt");
            StringBuffer sb = new StringBuffer();
            for (int b = in.read(); b >= 0; b = in.read()) {
                sb.append((char) b);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            return "#";
        }
    }

    void addActor(Screen s) {
        actors.addElement(s);
        sortByDepth(actors);
    }

    /**
     * Sorts actors or particles by their cell, attrs[0..1] or state[0..1] {column, row}, into
     * MapRenderer's depth order: rows down, and within a row columns right to left.
     */
    static void sortByDepth(Vector v) {
        for (int i = 1; i < v.size(); i++) {
            Object o = v.elementAt(i);
            byte[] cell = cellOf(o);
            int j = i - 1;
            while (j >= 0 && before(cell, cellOf(v.elementAt(j)))) {
                j--;
            }
            if (j != i - 1) {
                v.removeElementAt(i);
                v.insertElementAt(o, j + 1);
            }
        }
    }

    private static byte[] cellOf(Object o) {
        return o instanceof Screen ? ((Screen) o).attrs : ((Particle) o).state;
    }

    private static boolean before(byte[] a, byte[] b) {
        return a[1] < b[1] || (a[1] == b[1] && a[0] > b[0]);
    }

    /** Centres the camera on the player at once. */
    void follow() {
        moveCamera(player.stats[0], player.stats[1], true, true);
    }

    public void moveCamera(int x, int y, boolean snap, boolean clampToMap) {
        int w = tileMap[0].length << 4;
        int h = tileMap.length << 4;
        if (clampToMap) {
            x = Math.max(viewBounds[2] / 2, Math.min(x, w - viewBounds[2] / 2));
            y = Math.max(viewBounds[3] / 2, Math.min(y, h - viewBounds[3] / 2));
        }
        cameraX = x;
        cameraY = y;
        viewInfo[6] = viewBounds[2] / 2 - x;
        viewInfo[7] = viewBounds[3] / 2 - y;
        updateView(0, 0, viewInfo);
    }

    /** Visible tile range into view[2..5]; view[0..1] the world pixel centre of cell (col, row). */
    public void updateView(int col, int row, int[] view) {
        view[2] = Math.max(0, -view[6] >> 4);
        view[3] = Math.max(0, -view[7] >> 4);
        view[4] = Math.min(tileMap[0].length - 1, (viewBounds[2] - view[6]) >> 4);
        view[5] = Math.min(tileMap.length - 1, (viewBounds[3] - view[7]) >> 4);
        view[0] = (col << 4) + 8;
        view[1] = (row << 4) + 8;
    }

    public short[] nextPosition(int x, int y, int step, int dir) {
        return new short[]{(short) (x + directionOffsets[dir][0] * step), (short) (y + directionOffsets[dir][1] * step)};
    }

    public short[] toTile(int x, int y, short[] out, boolean clamp) {
        if (out == null) {
            out = new short[2];
        }
        out[0] = (short) (x >> 4);
        out[1] = (short) (y >> 4);
        return out;
    }

    public short[] locate(int cellX, int cellY, short[] out) {
        if (out == null) {
            out = new short[2];
        }
        out[0] = (short) ((cellX << 4) + 8);
        out[1] = (short) ((cellY << 4) + 8);
        return out;
    }

    boolean blocked(int x, int y) {
        int c = x >> 4;
        int r = y >> 4;
        if (x < 0 || y < 0 || r >= tileMap.length || c >= tileMap[0].length) {
            return true;
        }
        int tile = (tileMap[r][c] >> mapParams[1] & layerMasks[0]) << 1;
        return tile < 2 || (groundTiles[tile - 1] & 0xf) != 0;
    }

    /**
     * The actor that a w x h box centred at (x, y) meets, self excluded; self when the box meets a
     * blocked cell; null when free.
     */
    public Screen findCollision(int x, int y, int w, int h, Screen self, boolean walls, Particle src, int mode) {
        int x1 = x - w / 2;
        int y1 = y - h / 2;
        if (walls && src == null && (blocked(x1, y1) || blocked(x1 + w - 1, y1) || blocked(x1, y1 + h - 1)
                || blocked(x1 + w - 1, y1 + h - 1))) {
            return self;
        }
        short[] box = {(short) x1, (short) y1, (short) (x1 + w), (short) (y1 + h)};
        for (int i = 0; i < actors.size(); i++) {
            Screen s = (Screen) actors.elementAt(i);
            if (s != self && s.active && !s.isDead(true) && s.overlaps(box)
                    && (src == null || src.state[12] != (s.attrs[13] == 1 ? 1 : 0))) {
                return s;
            }
        }
        if (src != null && walls && blocked(x, y)) {
            return self;
        }
        return null;
    }

    /** Area type of the current map at the player: 0, 6 and 7 allow no fighting. */
    public int areaType(int what, int arg, boolean flag) {
        return sceneId < 0 ? 0 : 1;
    }

    public static short[] chase(int fromX, int fromY, int toX, int toY, int x, int y, int speed) {
        int dx = toX - x;
        int dy = toY - y;
        int d = Math.abs(dx) + Math.abs(dy);
        if (d <= speed) {
            return new short[]{(short) toX, (short) toY};
        }
        return new short[]{(short) (x + dx * speed / d), (short) (y + dy * speed / d)};
    }

    public int random(int n) {
        return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
    }

    /** How many of an item the player holds: bag records by id (byBag), else the itemStats row. */
    public int countItem(int id, boolean byBag, boolean equipped) {
        if (!byBag) {
            return id >= 0 && id < player.itemStats.length ? player.itemStats[id][2] : 0;
        }
        int n = 0;
        for (int i = 0; i < player.bagItems.size(); i++) {
            if (((byte[]) player.bagItems.elementAt(i))[0] == id) {
                n++;
            }
        }
        if (equipped) {
            for (int i = 0; i < 6; i++) {
                if (player.attrs[14 + i] == id + 1) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Armour-set id of an equipment id + 1; 0 for none. */
    public int armourSetOf(int equipId) {
        return equipId <= 0 ? 0 : GameCanvas.readData(screen.dataTable, equipId - 1, 8, 0, null, false);
    }

    /** Redraws the HUD after gold, potions and other changes the panel shows. */
    public void refreshPanel(int id, boolean redraw) {
        dirtyFlags |= 1;
    }

    /**
     * A paid purchase: the player confirms the offer, then the billing service is asked. Paid, the
     * counter counterIndex (when not -1) goes up and true is returned.
     */
    public boolean charge(int id, String code, int count, int counterIndex) {
        String[] offer = {""};
        GameCanvas.readData(GameCanvas.loadTable("/offers.txt"), id, 1, 0, offer, false);
        if (!DialogView.getInstance(this).confirm(offer[0], 0)) {
            return false;
        }
        if (!Billing.service.pay(id, code.trim(), count)) {
            DialogView.getInstance(this).show(texts[109], null, 0);
            return false;
        }
        if (counterIndex >= 0) {
            screen.counts[counterIndex]++;
        }
        return true;
    }

    private static Vector upgradeTable;

    private static String upgradeText(int i, int col) {
        String[] out = {""};
        GameCanvas.readData(upgradeTable, i, col, 0, out, false);
        return out[0];
    }

    public static String upgradeName(int i) {
        return upgradeText(i, 0);
    }

    /** The effect text at a level: level x step + offset, and the unit (upgrades.txt). */
    private static String effectAt(int i, int level) {
        return upgradeText(i, 1) + " " + (level * GameCanvas.readData(upgradeTable, i, 4, 0, null, false)
                + GameCanvas.readData(upgradeTable, i, 5, 0, null, false)) + upgradeText(i, 6);
    }

    public static String upgradeEffect(int i) {
        return effectAt(i, upgrades[i][0]);
    }

    public static String nextLevelEffect(int i) {
        return effectAt(i, upgrades[i][0] + 1);
    }

    public static String upgradeCost(int i) {
        return String.valueOf((upgrades[i][0] + 1) * 500);
    }

    public static String upgradeRequirement(int i) {
        return upgradeText(i, 2);
    }

    /** Adds (+1) or removes (-1) upgrade 7's stat effect: maxHp by level * 20. */
    public static void applyUpgrade(int level, int sign) {
        player.maxHp += sign * level * 20;
    }

    /** Asks the loop to open menu mode `mode`: 14 the in-game menu, 6 + i its panel i. */
    public static void setMode(int effect, int mode, boolean show) {
        if (current != null) {
            current.pendingMode = mode;
        }
    }

    void openPendingMode() {
        int mode = pendingMode;
        pendingMode = 0;
        BaseScreen s = null;
        switch (mode) {
            case 6:
                BaseScreen.screenId = 0;
                s = new StatsScreen(this);
                break;
            case 7:
                BaseScreen.screenId = 1;
                s = new ItemPanel(this);
                break;
            case 9:
                BaseScreen.screenId = 3;
                s = new ItemListScreen(this);
                break;
            case 11:
                BaseScreen.screenId = 5;
                s = new UpgradeScreen(this);
                break;
            case 12:
                BaseScreen.screenId = 6;
                s = new VolumeScreen(this);
                break;
            case 10:
                // the map panel takes key 0's way: the map opens once bought, else it is offered;
                // then the menu again
                player.update(48, false);
                // falls through
            default:
                // 14 the menu; 8 and 13 have no screen and reopen it
                s = new MenuScreen(this);
                BaseScreen.screenId = 8;
                break;
        }
        screens.addElement(s);
        dirtyFlags = 127;
    }

    /** Runs the queued background tasks: none is ever queued, so pendingTaskCount stays 0. */
    public void runPendingTasks() {
    }

    /** One tick of the map: the player's key, every actor, the effects, the drops and the camera. */
    void update(int key, boolean released) {
        player.update(key, released);
        if (player == null) {
            return;
        }
        for (int i = actors.size() - 1; i >= 0; i--) {
            Screen s = (Screen) actors.elementAt(i);
            if (s != player) {
                s.think();
            }
            s.step();
            if (s != player && s.removable()) {
                actors.removeElementAt(i);
                map.killed(s);
            }
        }
        sortByDepth(actors);
        effects.update();
        map.update();
        mapRenderer.followTarget(player);
        if (player.hp <= 0 && !paused && player.attrs[6] >= player.animations[player.attrs[7]].length - 1) {
            player.restartGame();
        }
    }

    void paint(Graphics g) {
        if (tileMap == null || player == null) {
            return;
        }
        mapRenderer.applyShake(g);
        if (!mapRenderer.drawWhiteFlash(g) && !mapRenderer.drawBlackout(g)) {
            mapRenderer.render(g);
            map.drawDrops(g);
            mapRenderer.renderEntities(g);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        mapRenderer.drawLetterbox(g);
        player.paint(g);
        dirtyFlags = 0;
    }

    private static int[] saveBuf;
    private static int savePos;

    private static void put(int v) {
        if (savePos == saveBuf.length) {
            int[] b = new int[saveBuf.length * 2];
            System.arraycopy(saveBuf, 0, b, 0, savePos);
            saveBuf = b;
        }
        saveBuf[savePos++] = v;
    }

    private static int take() {
        return saveBuf[savePos++];
    }

    /** Copies a byte[], short[] or int[] into the save (save) or back from it. */
    private static void field(Object a, boolean save) {
        int n = a instanceof byte[] ? ((byte[]) a).length : a instanceof short[] ? ((short[]) a).length : ((int[]) a).length;
        for (int i = 0; i < n; i++) {
            if (a instanceof byte[]) {
                if (save) put(((byte[]) a)[i]); else ((byte[]) a)[i] = (byte) take();
            } else if (a instanceof short[]) {
                if (save) put(((short[]) a)[i]); else ((short[]) a)[i] = (short) take();
            } else {
                if (save) put(((int[]) a)[i]); else ((int[]) a)[i] = take();
            }
        }
    }

    /** The player's and the world's state as numbers, read back by restoreState in the same order. */
    private void state(boolean save) {
        GameScene p = player;
        Object[] parts = {p.attrs, p.stats, p.bonuses, p.expBar, p.skillSlots, p.itemOwned, screen.flags, screen.counts};
        for (int i = 0; i < parts.length; i++) {
            field(parts[i], save);
        }
        Object[][] tables = {p.skills, p.itemStats, p.equipSlots, questData, upgrades};
        for (int t = 0; t < tables.length; t++) {
            for (int i = 0; i < tables[t].length; i++) {
                field(tables[t][i], save);
            }
        }
        int[] numbers = {p.hp, p.maxHp, p.gold, p.statPoints, p.scenario, sceneId, p.bagItems.size()};
        field(numbers, save);
        p.hp = numbers[0];
        p.maxHp = numbers[1];
        p.gold = numbers[2];
        p.statPoints = (short) numbers[3];
        p.scenario = (short) numbers[4];
        sceneId = numbers[5];
        if (!save) {
            p.bagItems.removeAllElements();
        }
        for (int i = 0; i < numbers[6]; i++) {
            byte[] e = save ? (byte[]) p.bagItems.elementAt(i) : new byte[8];
            field(e, save);
            if (!save) {
                p.bagItems.addElement(e);
            }
        }
    }

    public int[] saveState() {
        saveBuf = new int[256];
        savePos = 0;
        state(true);
        int[] out = new int[savePos];
        System.arraycopy(saveBuf, 0, out, 0, savePos);
        return out;
    }

    public void restoreState(int[] saved) {
        saveBuf = saved;
        savePos = 0;
        state(false);
        short x = player.stats[0];
        short y = player.stats[1];
        player.place(player.attrs[0], player.attrs[1]);
        player.stats[0] = x;
        player.stats[1] = y;
        player.setAction(player.attrs[9], player.attrs[9], 0);
        // the equipped weapon's sheet into its slot, as ItemPanel does when it is equipped
        if (player.attrs[14] > 0) {
            screen.setSprite(9, player.attrs[14] - 1 + 9);
        }
    }
}
