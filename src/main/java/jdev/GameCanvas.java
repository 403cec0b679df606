package jdev;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Settings;

/**
 * The game's canvas: runs the game loop, latches the keys, paints the current state (title menu,
 * map, menu screens, dialogs) and holds the loaded data: tables, texts and sprite frames. Art is a
 * placeholder: a frame is drawn as a plain box of its bounds.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static final int STATE_MAP = 1;
    static final int STATE_TITLE = 100;

    public static short width = 240;
    public static short height = 320;

    public int lineHeight;
    public Font font;
    public int frameCounter;
    public int scrollLines;
    public int scrollLine;
    public MessageBar messageBar = new MessageBar();

    public Vector markerSheet;
    public Vector hudSprite;
    public Vector layout;
    public Object bubbleTail;
    public Vector critDigits;
    public Vector digits;
    public short[][][] spriteSheets = new short[64][][];
    /** by sprite id: the sheet's kind << 4 (55-57 the enchant glows) */
    public int[] frameInfo = new int[64];

    public Vector dataTable;
    public Vector materialTable;
    public Vector skillTable;
    public Vector effectTexts;
    public Vector nameTexts;
    public String[] strings;

    public byte[] flags = new byte[16];
    public byte[] counts = new byte[16];
    public boolean modal;

    public int state;
    public int nextState;
    public Object menuBackground = "title";
    public Object menuLayer = "menu";
    public boolean soundEnabled = true;
    public int soundLevel = 1;

    AppContext world;
    MenuState title;

    // frame id -> {x1, y1, x2, y2, colour >> 12, colour & 0xfff, hit rect index}
    private short[][] frames = new short[512][];
    /** the sheets as sprites.txt loads them, by sprite id; setSprite copies one into a slot */
    private short[][][] loadedSheets = new short[64][][];
    private short[][] points = new short[512][];
    private Vector rects = new Vector();
    private Object[] layers = new Object[8];
    private int key;
    /** set when a held (latched) key is let go; GameScene then stops walking */
    private boolean released;
    /** a key let go before the loop has seen it */
    private int releasedKey;
    private volatile boolean running;
    /** set while the loop runs a step, and so while a dialog in it waits for keys */
    private volatile boolean ticking;
    private boolean musicTried;
    /** the loop's thread; null once it has stopped */
    private Thread loop;
    /** the thread that paints the canvas, the one the display sends its notices on */
    private Thread displayThread;
    private Player music;

    public GameCanvas() {
        setFullScreenMode(true);
        width = (short) getWidth();
        height = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight() + 2;
        rects.addElement(new int[]{0});
        loadSprites();
        strings = loadTexts("/strings.txt", 30);
        dataTable = loadTable("/items.txt");
        materialTable = loadTable("/materials.txt");
        skillTable = loadTable("/skills.txt");
        nameTexts = loadTable("/names.txt");
        title = new MenuState(this);
        state = STATE_TITLE;
        nextState = STATE_TITLE;
    }

    /** Runs the loop: the one still running, or a new one once it has stopped. */
    protected synchronized void showNotify() {
        running = true;
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
        if (music != null) {
            playMusic();
        }
    }

    /**
     * Stops the loop and the music: on CatMID.pauseApp and when another screen is shown. A notice
     * from the display while the canvas is still shown is passed over: MicroEmulator sends one when
     * startApp sets the canvas that is already current.
     */
    protected void hideNotify() {
        if (isShown() && Thread.currentThread() == displayThread) {
            return;
        }
        running = false;
        if (music != null) {
            try {
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    protected void sizeChanged(int w, int h) {
        width = (short) w;
        height = (short) h;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (!running) {
                    loop = null;
                    return;
                }
            }
            long start = System.currentTimeMillis();
            ticking = true;
            tick();
            ticking = false;
            render();
            long spent = System.currentTimeMillis() - start;
            sleep(spent < 60 ? 60 - spent : 5);
        }
    }

    /** One step of the current state; a key let go is cleared only after a step has seen it. */
    void tick() {
        ++frameCounter;
        int keyCode = getKey();
        boolean seen = true;
        if (state == STATE_TITLE) {
            if (keyCode != 0) {
                clearKey();
                title.handleKey(keyCode);
            }
        } else if (world != null) {
            AppContext.ticks[0]++;
            if (world.pendingMode != 0) {
                world.openPendingMode();
                seen = false;
            } else if (!AppContext.screens.isEmpty()) {
                if (keyCode != 0) {
                    clearKey();
                    ((BaseScreen) AppContext.screens.lastElement()).handleKey(keyCode);
                }
            } else if (keyCode == -6 || keyCode == -7) {
                clearKey();
                AppContext.setMode(0, 14, true);
            } else {
                boolean wasReleased = released;
                released = false;
                world.update(keyCode, wasReleased);
            }
        }
        if (seen) {
            if (releasedKey != 0 && key == releasedKey) {
                key = 0;
                released = true;
            }
            releasedKey = 0;
        }
    }

    protected void keyPressed(int keyCode) {
        key = keyCode;
        releasedKey = 0;
    }

    protected void keyReleased(int keyCode) {
        if (key == keyCode) {
            releasedKey = keyCode;
        }
    }

    /** The latched key code, 0 when none. */
    public int getKey() {
        return key;
    }

    /** Consumes the latched key press. */
    public void clearKey() {
        key = 0;
    }

    /** Paints one frame at once; callable from the loop thread, also inside blocking dialogs. */
    public void render() {
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        displayThread = Thread.currentThread();
        g.setClip(0, 0, width, height);
        g.setFont(font);
        if (state == STATE_TITLE || world == null) {
            title.paint(g);
        } else if (world.map.showing) {
            world.map.drawMap(g);
        } else {
            world.paint(g);
            if (!AppContext.screens.isEmpty()) {
                ((BaseScreen) AppContext.screens.lastElement()).paint(g);
            }
        }
        g.setClip(0, 0, width, height);
        g.setFont(font);
        // a frame painted from inside a step is one of a dialog that the step is waiting on
        if (ticking && DialogView.lines != null && world != null && !world.map.showing) {
            DialogView.getInstance(world).paint(g);
        }
    }

    /** Enters nextState. */
    public void changeState(int effect, int param) {
        clearKey();
        state = nextState;
    }

    /** Starts a new game, or a saved one when restore is set. */
    void startGame(boolean restore) {
        world = new AppContext(this);
        world.loadMap(1);
        world.player = new GameScene(world);
        world.player.resetState();
        // the two quick slots that resetState sets start with three of their potions each
        world.player.applyReward(world.player.itemIndexOffset + world.player.skillSlots[4], 6, 3, false);
        world.player.applyReward(world.player.itemIndexOffset + world.player.skillSlots[5], 6, 3, false);
        world.player.scenario = world.scenario;
        world.addActor(world.player);
        if (restore) {
            Settings.restore(world);
        }
        world.follow();
        nextState = STATE_MAP;
        changeState(0, -1);
        if (!restore) {
            // the first quest is offered at once: the quest screen opens fixed on it
            world.shownQuest = 11;
            AppContext.setMode(0, 9, true);
        }
    }

    public void loadLayer(int slot, Object res, boolean show) {
        layers[slot] = res;
    }

    public void releaseResources() {
        for (int i = 0; i < layers.length; i++) {
            layers[i] = null;
        }
    }

    public void unload(AppContext w) {
        AppContext.screens.removeAllElements();
        world = null;
    }

    /** Weapon graphic of a slot: the sheet loaded as the sprite id becomes the slot's sheet. */
    public void setSprite(int slot, int spriteId) {
        if (spriteId >= 0 && spriteId < loadedSheets.length && loadedSheets[spriteId] != null) {
            spriteSheets[slot] = loadedSheets[spriteId];
        }
    }

    /**
     * Runs the confirmed row of the system menu (strings[1]): 0 back to the game, 1 save, 2 the
     * music level of VolumeScreen.volume (3 off), 3 the help text, 4 back to the title. False keeps
     * the menu.
     */
    public boolean runSystemOption(int option, int arg) {
        switch (option) {
            case 0:
                return true;
            case 1:
                Settings.save(world);
                DialogView.getInstance(world).show(world.texts[107], null, 0);
                return false;
            case 2:
                setMusic(VolumeScreen.volume != 3, VolumeScreen.volume == 3 ? soundLevel : VolumeScreen.volume);
                return false;
            case 3:
                DialogView.getInstance(world).show(strings[2], null, 0);
                return false;
            default:
                if (DialogView.getInstance(world).confirm(world.texts[103], 0)) {
                    unload(world);
                    MenuState.selected = -1;
                    nextState = STATE_TITLE;
                    changeState(0, -1);
                    return true;
                }
                return false;
        }
    }

    void setMusic(boolean on, int level) {
        soundEnabled = on;
        soundLevel = level;
        playMusic();
    }

    /**
     * The background tune (music.mid, a blank placeholder) through MIDP's own MIDI player; it is
     * made when the player first sets the music in the system menu.
     */
    private void playMusic() {
        try {
            if (music == null && !musicTried) {
                musicTried = true;
                music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
                music.realize();
                music.setLoopCount(-1);
            }
            if (music == null) {
                return;
            }
            if (!soundEnabled) {
                music.stop();
                return;
            }
            VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel((soundLevel + 1) * 33);
            }
            music.start();
        } catch (Exception e) {
            music = null;
        }
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int cap(int value, int limit) {
        return value < limit ? value : limit;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from)) {
            parts.addElement(s.substring(from, i));
            from = i + 1;
        }
        parts.addElement(s.substring(from));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Moves an index by a key within count: mode bit 1 the left/right keys, bit 2 up/down, bit 4
     * wraps around instead of stopping at the ends.
     */
    public static int moveSelection(int value, int count, int keyCode, int mode) {
        int step = 0;
        if ((mode & 1) != 0 && (keyCode == -3 || keyCode == KEY_NUM4)) {
            step = -1;
        } else if ((mode & 1) != 0 && (keyCode == -4 || keyCode == KEY_NUM6)) {
            step = 1;
        } else if ((mode & 2) != 0 && (keyCode == -1 || keyCode == KEY_NUM2)) {
            step = -1;
        } else if ((mode & 2) != 0 && (keyCode == -2 || keyCode == KEY_NUM8)) {
            step = 1;
        }
        if (step == 0 || count <= 0) {
            return value;
        }
        value += step;
        if (value < 0) {
            value = (mode & 4) != 0 ? count - 1 : 0;
        } else if (value >= count) {
            value = (mode & 4) != 0 ? 0 : count - 1;
        }
        return value;
    }

    public int textWidth(String s) {
        return font.stringWidth(s);
    }

    /** Word-wraps text to a pixel width; '\n' always breaks. */
    public String[] wrapText(String text, int w, boolean keepTags, int unused, boolean trim) {
        Vector out = new Vector();
        String[] paragraphs = split(text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String line = paragraphs[p];
            int start = 0;
            int lineWidth = 0;
            for (int i = 0; i < line.length(); i++) {
                lineWidth += font.charWidth(line.charAt(i));
                if (lineWidth > w && i > start) {
                    out.addElement(line.substring(start, i));
                    start = i;
                    lineWidth = font.charWidth(line.charAt(i));
                }
            }
            out.addElement(line.substring(start));
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    public static void drawOutlinedString(String s, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawHeaderText(String s, int x, int y, Graphics g, int color, int color2) {
        drawOutlinedString(s, x, y, g, color, color2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a string in the small digit font: characters spaced by spacing, left to right, '$' an
     * empty cell. fontId picks the font's colour: 6 plain, 7 the combo counter, 18 a better value,
     * 19 a worse one.
     */
    public void drawLabel(Graphics g, int x, int y, String s, boolean unused, short[] clip, int fontId, int spacing) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int color = fontId == 18 ? 0x00e676 : fontId == 19 ? 0xff5252 : fontId == 7 ? 0xffd740 : 16777215;
        g.setFont(small);
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '$') {
                drawOutlinedString(String.valueOf(s.charAt(i)), x + i * spacing, y, g, color, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setFont(font);
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h, int color, int tileW, int tileH, int style, int radius, int kind) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, radius * 2, radius * 2);
        g.setColor(0x5a3a2c);
        g.drawRoundRect(x, y, w - 1, h - 1, radius * 2, radius * 2);
    }

    /** Reads a table cell: the text goes to out[0], the number (0 when not one) is returned. */
    public static int readData(Vector table, int row, int col, int unused, String[] out, boolean raw) {
        if (table == null || row < 0 || 2 * row >= table.size()) {
            return 0;
        }
        String[] cells = (String[]) table.elementAt(2 * row);
        int[] values = (int[]) table.elementAt(2 * row + 1);
        if (col >= cells.length) {
            return 0;
        }
        if (out != null) {
            out[0] = cells[col];
        }
        return values[col];
    }

    private static String readResource(String name) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                return "";
            }
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[1024];
            for (int n = in.read(b); n > 0; n = in.read(b)) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Lines "index=text"; "\n" in a text is a line break. */
    static String[] loadTexts(String name, int size) {
        String[] out = new String[size];
        for (int i = 0; i < size; i++) {
            out[i] = "";
        }
        String[] lines = split(readResource(name), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0 && lines[i].charAt(0) != '#') {
                String text = lines[i].substring(eq + 1);
                for (int j = text.indexOf("\\n"); j >= 0; j = text.indexOf("\\n")) {
                    text = text.substring(0, j) + '\n' + text.substring(j + 2);
                }
                out[Integer.parseInt(lines[i].substring(0, eq).trim())] = text;
            }
        }
        return out;
    }

    /** One row a line, cells split at '|'; each row is stored as its texts and their numbers. */
    static Vector loadTable(String name) {
        Vector table = new Vector();
        String[] lines = split(readResource(name), '\n');
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            String[] cells = split(lines[i], '|');
            int[] values = new int[cells.length];
            for (int c = 0; c < cells.length; c++) {
                values[c] = toInt(cells[c]);
            }
            table.addElement(cells);
            table.addElement(values);
        }
        return table;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * sprites.txt: "f id x1 y1 x2 y2 colour [hx1 hy1 hx2 hy2]" a frame (colour hex, "-" for none),
     * "p id x y ..." its anchor points, "s id name [kind]" starts sheet id, "a frame ..." adds an
     * animation to it.
     */
    private void loadSprites() {
        String[] lines = split(readResource("/sprites.txt"), '\n');
        Vector sheet = null;
        int sheetId = -1;
        for (int i = 0; i < lines.length; i++) {
            String[] words = split(lines[i].trim(), ' ');
            if (words[0].length() == 0 || words[0].charAt(0) == '#') {
                continue;
            }
            char c = words[0].charAt(0);
            if (c == 'f') {
                int id = toInt(words[1]);
                int colour = words[6].equals("-") ? -1 : Integer.parseInt(words[6], 16);
                int hit = 0;
                if (words.length >= 11) {
                    rects.addElement(new int[]{(toInt(words[7]) + 128) << 24 | (toInt(words[8]) + 128) << 16
                            | (toInt(words[9]) + 128) << 8 | (toInt(words[10]) + 128)});
                    hit = rects.size() - 1;
                }
                frames[id] = new short[]{(short) toInt(words[2]), (short) toInt(words[3]), (short) toInt(words[4]),
                        (short) toInt(words[5]), (short) (colour >> 12), (short) (colour & 0xfff), (short) hit};
            } else if (c == 'p') {
                short[] p = new short[words.length - 2];
                for (int j = 0; j < p.length; j++) {
                    p[j] = (short) toInt(words[j + 2]);
                }
                points[toInt(words[1])] = p;
            } else if (c == 's') {
                sheetFinished(sheetId, sheet);
                sheetId = toInt(words[1]);
                frameInfo[sheetId] = (words.length > 3 ? toInt(words[3]) : 0) << 4;
                sheet = new Vector();
                sheet.addElement(words.length > 2 ? words[2] : "");
            } else if (c == 'a') {
                short[] anim = new short[words.length - 1];
                for (int j = 0; j < anim.length; j++) {
                    anim[j] = (short) toInt(words[j + 1]);
                }
                sheet.addElement(anim);
            }
        }
        sheetFinished(sheetId, sheet);
    }

    private void sheetFinished(int id, Vector sheet) {
        if (sheet == null) {
            return;
        }
        String name = (String) sheet.elementAt(0);
        sheet.removeElementAt(0);
        short[][] anims = new short[sheet.size()][];
        sheet.copyInto(anims);
        spriteSheets[id] = anims;
        loadedSheets[id] = anims;
        if (name.equals("hud")) {
            hudSprite = sheet;
        } else if (name.equals("marker")) {
            markerSheet = sheet;
        } else if (name.equals("layout")) {
            layout = sheet;
        } else if (name.equals("digits")) {
            digits = sheet;
        } else if (name.equals("crit")) {
            critDigits = sheet;
        } else if (name.equals("tail")) {
            bubbleTail = sheet;
        }
    }

    private short[] frameOf(Object sprite, int anim, int frame) {
        short[] row;
        int index;
        if (sprite instanceof Vector) {
            Vector sheet = (Vector) sprite;
            if (anim < 0 || anim >= sheet.size()) {
                return null;
            }
            row = (short[]) sheet.elementAt(anim);
            index = frame;
        } else {
            row = (short[]) sprite;
            index = anim;
        }
        if (row == null || row.length == 0) {
            return null;
        }
        if (index < 0) {
            index = frameCounter;
        }
        int id = row[index % row.length];
        return id >= 0 && id < frames.length ? frames[id] : null;
    }

    /** Draws a frame of a sheet (anim, frame; -1 runs it by time) or of an animation row. */
    public void drawSprite(Graphics g, Object sprite, int x, int y, int anim, int frame, short[] clip) {
        short[] f = frameOf(sprite, anim, frame);
        if (f == null || f[4] < 0) {
            return;
        }
        if (clip != null) {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        } else {
            g.setClip(0, 0, width, height);
        }
        g.setColor(f[4] << 12 | f[5]);
        g.fillRect(x + f[0], y + f[1], f[2] - f[0], f[3] - f[1]);
        g.setClip(0, 0, width, height);
    }

    /** One ground tile into the wrapping map buffer. */
    public void drawTile(Graphics g, int frameId, int x, int y, short[] clip, int unused, int wrapW, int wrapH) {
        short[] f = frames[frameId];
        g.setClip(x - 8, y - 8, 16, 16);
        if (f == null || f[4] < 0) {
            g.setColor(0);
        } else {
            g.setColor(f[4] << 12 | f[5]);
        }
        g.fillRect(x - 8, y - 8, 16, 16);
    }

    /** Screen position of anchor point `point` of the first frame of animation `anim`. */
    public short[] layoutPoint(short[] out, Vector sprite, int cx, int cy, int anim, int point) {
        if (out == null) {
            out = new short[2];
        }
        out[0] = (short) cx;
        out[1] = (short) cy;
        if (sprite != null && anim >= 0 && anim < sprite.size()) {
            short[] p = points[((short[]) sprite.elementAt(anim))[0]];
            if (p != null && 2 * point + 1 < p.length) {
                out[0] += p[2 * point];
                out[1] += p[2 * point + 1];
            }
        }
        return out;
    }

    public void getFrameBounds(int x, int y, int frameId, short[] out, int flags) {
        short[] f = frames[frameId];
        for (int i = 0; i < 4; i++) {
            out[i] = (short) ((f == null ? 0 : f[i]) + (i % 2 == 0 ? x : y));
        }
    }

    /** Packed frame word: bits 13-25 the hit rectangle index; -1 when the frame is missing. */
    public int frameData(int frameId) {
        if (frameId < 0 || frameId >= frames.length || frames[frameId] == null) {
            return -1;
        }
        return 1 << 26 | frames[frameId][6] << 13;
    }

    public int rect(int index) {
        return index < rects.size() ? ((int[]) rects.elementAt(index))[0] : 0;
    }
}
