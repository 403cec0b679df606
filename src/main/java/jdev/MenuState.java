package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The title menu: new game, continue (only with a save) and exit. */
final class MenuState {

    /** the cursor; -1 puts it back on the first row */
    static byte selected = -1;

    private final GameCanvas canvas;

    MenuState(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * The rows shown: 0 new game, 1 continue, 2 exit; continue only while there is a save. A cursor
     * outside them goes back to the first row.
     */
    int[] rows() {
        int[] rows = CatMID.hasSave ? new int[]{0, 1, 2} : new int[]{0, 2};
        if (selected < 0 || selected >= rows.length) {
            selected = 0;
        }
        return rows;
    }

    void handleKey(int key) {
        int[] rows = rows();
        selected = (byte) GameCanvas.moveSelection(selected, rows.length, key, 6);
        if (key == -5 || key == Canvas.KEY_NUM5 || key == -6) {
            switch (rows[selected]) {
                case 0:
                    canvas.startGame(false);
                    break;
                case 1:
                    canvas.startGame(true);
                    break;
                default:
                    CatMID.exit();
                    break;
            }
        }
    }

    void paint(Graphics g) {
        int[] rows = rows();
        String[] labels = GameCanvas.split(canvas.strings[0], '\n');
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        g.setColor(0x1a1030);
        g.fillRect(0, 0, w, h);
        int top = h / 2 - 10;
        canvas.drawPanel(g, w / 2 - 60, top, 120, rows.length * canvas.lineHeight + 16, 16772548, 16, 16, 0, 5, 3);
        for (int i = 0; i < rows.length; i++) {
            int y = top + 8 + i * canvas.lineHeight;
            GameCanvas.drawOutlinedString(labels[rows[i]], w / 2, y, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
            if (i == selected) {
                canvas.drawSprite(g, canvas.hudSprite, w / 2 - 45 + canvas.frameCounter / 2 % 3, y + canvas.lineHeight / 2, 5, 2, null);
            }
        }
    }
}
