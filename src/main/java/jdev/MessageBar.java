package jdev;

import javax.microedition.lcdui.Graphics;

/** The banner behind the one-line messages of dialog mode 3; offset bobs it while it opens. */
public final class MessageBar {
    public int offset;

    public void draw(Graphics g, int left, int y, int right) {
        g.setColor(0x202020);
        g.fillRoundRect(left, y - 2 - offset, right - left, AppContext.screen.lineHeight + 2, 8, 8);
    }
}
