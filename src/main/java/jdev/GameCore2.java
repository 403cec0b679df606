package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Shown after a quest is accepted: the accepted quest (AppContext.acceptedQuest) and its target; a key closes it. */
final class GameCore2 extends BaseScreen {

    /** the quest's name, detail and objective (strings.txt 10 + the quest) */
    private final String[] text;

    GameCore2(AppContext ctx) {
        super(ctx);
        screen = AppContext.screen;
        text = GameCanvas.split(screen.strings[10 + engine.acceptedQuest], '\n');
        wrappedLines = screen.wrapText(text[1], GameCanvas.width - 40, false, 0, true);
    }

    void paint(Graphics g) {
        int top = GameCanvas.height / 2 - 40;
        screen.drawPanel(g, 10, top, GameCanvas.width - 20, 80 + wrappedLines.length * screen.lineHeight, 16772548, 16, 16, 0, 5, 3);
        GameCanvas.drawOutlinedString(engine.texts[95] + text[0], GameCanvas.width / 2, top + 6, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < wrappedLines.length; i++) {
            GameCanvas.drawOutlinedString(wrappedLines[i], 20, top + 10 + (i + 1) * screen.lineHeight, g, 0, 16777215, Graphics.TOP | Graphics.LEFT);
        }
        drawSoftKeys(g, 16, GameCanvas.height - 4, 1);
    }

    void handleKey(int key) {
        if (key == -5 || key == Canvas.KEY_NUM5 || key == -6 || key == -7) {
            dismiss();
        }
    }
}
