/*
 * Shows eight upgrades in a 4x2 grid with a scrolling description of the selected one, and lets an
 * owned upgrade be equipped. paint draws the outer panels, the description for index inside a
 * clipped box, the grid icons and a cursor at col and row. handleKey moves col and row, keeping
 * index equal to 4 * row + col. It also equips upgrades through AppContext.upgrades and
 * AppContext.applyUpgrade, or leaves the screen. In each upgrade row, column 0 is checked against
 * 0 (not owned) and 5 (no next level), and column 1 flags the slot as equipped.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen extends BaseScreen
{
    /**
     * Caches the context's shared screen for every paint call.
     */
    public UpgradeScreen(AppContext context)
    {
        super(context);
        screen = context.screen;
    }

    final void paint(Graphics g)
    {
        drawBackground(g, screenId, 0);
        short start[] = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 2);
        short outerLeft = start[0];
        short outerTop = start[1];
        short end[] = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 3);
        short outerRight = end[0];
        short outerBottom = end[1];
        // The outer panel is centred: its width is the screen width less twice its left offset.
        screen.drawPanel(g, outerLeft, outerTop, GameCanvas.width - (outerLeft << 1), end[1] - outerTop, 16772548, 16, 16, 0, 5, 3);
        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 4);
        short boxLeft = start[0];
        short boxTop = start[1];
        short box[] = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 5);
        screen.drawPanel(g, boxLeft, boxTop, GameCanvas.width - (boxLeft << 1), box[1] - boxTop, 16772548, 16, 16, 0, 5, 3);

        String text;
        // Unowned upgrades show just the name. Owned ones get a trailing full-width colon and a
        // different colour, followed by their effect text.
        if(AppContext.upgrades[index][0] == 0)
            text = AppContext.upgradeName(index);
        else
            text = (new StringBuffer(String.valueOf(AppContext.upgradeName(index)))).append("：").toString();
        // The wrap width is the screen width less twice (boxLeft + 5), because + binds tighter
        // than <<. A 240-wide screen with boxLeft 10 wraps at 240 - 30 = 210.
        String nameLines[] = screen.wrapText(text, GameCanvas.width - (boxLeft + 5 << 1), false, 0, true);
        // Clips drawing to the inner box inset by 5 pixels, so scrolling text past its edges is
        // hidden.
        g.setClip((GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5, boxTop + 5, (box[0] - boxLeft) - 10, (box[1] - boxTop) - 10);
        int boxHeight = box[1] - boxTop;
        // rowY advances one line height per line across all four sections, so they stack in order:
        // name, effect, next level, cost.
        int rowY = boxTop + 5;
        for(int line = 0; line < boxHeight && line < nameLines.length; line++)
        {
            // Each line is drawn at (box height - 10) + rowY - scrollY. At scrollY 0 the text
            // starts below the visible box and rises as scrollY grows by 2 per paint. The reset
            // comes after total lines times lineHeight plus box height minus 10: 6 lines of 12 in
            // a 60-pixel box reset past 122.
            if(AppContext.upgrades[index][0] == 0)
                GameCanvas.drawOutlinedString(nameLines[line], (GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5 + 1, (box[1] - boxTop) - 10 + rowY - scrollY, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            else
                GameCanvas.drawOutlinedString(nameLines[line], (GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5 + 1, (box[1] - boxTop) - 10 + rowY - scrollY, g, 16711680, 13669736, Graphics.TOP | Graphics.LEFT);
            rowY += screen.lineHeight;
        }

        text = "";
        // Effect text is added only for owned upgrades.
        if(AppContext.upgrades[index][0] != 0)
            text = AppContext.upgradeEffect(index);
        String effectLines[] = screen.wrapText(text, GameCanvas.width - (boxLeft + 5 << 1), false, 0, true);
        for(int line = 0; line < boxHeight && line < effectLines.length; line++)
        {
            GameCanvas.drawOutlinedString(effectLines[line], (GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5 + 1, (box[1] - boxTop) - 10 + rowY - scrollY, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            rowY += screen.lineHeight;
        }

        // At level 5 a fixed notice replaces the next-level effect.
        if(AppContext.upgrades[index][0] == 5)
            text = "已为最高级";
        else
            text = (new StringBuffer("下一级：")).append(AppContext.nextLevelEffect(index)).toString();
        String nextLines[] = screen.wrapText(text, GameCanvas.width - (boxLeft + 5 << 1), false, 0, true);
        g.setClip((GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5, boxTop + 5, (box[0] - boxLeft) - 10, (box[1] - boxTop) - 10);
        for(int line = 0; line < boxHeight && line < nextLines.length; line++)
        {
            GameCanvas.drawOutlinedString(nextLines[line], (GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5 + 1, (box[1] - boxTop) - 10 + rowY - scrollY, g, 16711680, 13669736, Graphics.TOP | Graphics.LEFT);
            rowY += screen.lineHeight;
        }

        text = "";
        // Cost and requirement, split by a newline, are shown for every level other than 5.
        if(AppContext.upgrades[index][0] != 5)
            text = (new StringBuffer("需要")).append(AppContext.upgradeCost(index)).append("\n").append(AppContext.upgradeRequirement(index)).toString();
        String costLines[] = screen.wrapText(text, GameCanvas.width - (boxLeft + 5 << 1), false, 0, true);
        for(int line = 0; line < boxHeight && line < costLines.length; line++)
        {
            GameCanvas.drawOutlinedString(costLines[line], (GameCanvas.width / 2) - ((box[0] - boxLeft) / 2) + 5 + 1, (box[1] - boxTop) - 10 + rowY - scrollY, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            rowY += screen.lineHeight;
        }

        // scroll the description upwards and restart once all lines have passed
        if((scrollY += 2) > (nameLines.length + nextLines.length + effectLines.length + costLines.length) * screen.lineHeight + box[1] - boxTop - 10)
            scrollY = 0;

        // The icon grid uses the outer panel inset by 5 pixels on each side.
        short gridLeft = (short)(outerLeft + 5);
        short gridRight = (short)(outerRight - 5);
        short gridTop = (short)(outerTop + 5);
        short gridBottom = (short)(outerBottom - 5);
        // upgrade icons in a 4x2 grid
        for(int slot = 0; slot < 8; slot++)
        {
            // Columns sit at 1/8, 3/8, 5/8 and 7/8 of the grid width, and rows at 1/4 and 3/4 of
            // its height. Slots 4 to 7 reuse columns 0 to 3 on the second row. In a 200-wide grid
            // starting at 15, slot 5 lands at x = 25 + 15 + 50 = 90.
            short iconX = (short)((gridRight - gridLeft) / 8 + gridLeft + (slot > 3 ? slot - 4 : slot) * (gridRight - gridLeft) / 4);
            short iconY = (short)((gridBottom - gridTop) / 4 + gridTop + (slot > 3 ? 1 : 0) * (gridBottom - gridTop) / 2);
            // Owned upgrades show their own frame; unowned ones show frame 8.
            if(AppContext.upgrades[slot][0] != 0)
                screen.drawSprite(g, screen.hudSprite, iconX, iconY, 10, slot, null);
            else
                screen.drawSprite(g, screen.hudSprite, iconX, iconY, 10, 8, null);
            // Equipped upgrades get an overlay frame drawn on top of their icon.
            if(AppContext.upgrades[slot][1] != 0)
                screen.drawSprite(g, screen.hudSprite, iconX, iconY, 5, 3, null);
        }

        // The cursor uses the same formula with col and row, so it lines up with the icon at
        // index.
        short cx = (short)((gridRight - gridLeft) / 8 + gridLeft + col * (gridRight - gridLeft) / 4);
        short cy = (short)((gridBottom - gridTop) / 4 + gridTop + row * (gridBottom - gridTop) / 2);
        if(cx != -1 && cy != -1)
        {
            // A wobble of 1 to 3 pixels that changes every two ticks.
            int cursorAnimOffset = AppContext.ticks[0] / 2 % 3 + 1;
            screen.drawSprite(g, screen.hudSprite, cx + cursorAnimOffset, cy + cursorAnimOffset, 5, 2, null);
        }
        short softKeys[] = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 1);
        drawSoftKeys(g, GameCanvas.width - softKeys[0], softKeys[1], 3);
        // Marks the frame as drawn; handleKey sets bit 1 again after each key.
        AppContext.dirtyFlags = 0;
    }

    final void handleKey(int key)
    {
        switch(key)
        {
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            // Only an owned upgrade can be equipped; selecting an unowned one changes nothing.
            if(AppContext.upgrades[index][0] != 0)
            {
                // If slot 7 is equipped, its effect is removed with applyUpgrade(level, -1) before
                // the flags are cleared, since this test reads slot 7's flag. hp is then kept no
                // higher than maxHp.
                if(AppContext.upgrades[7][1] == 1)
                {
                    AppContext.applyUpgrade(AppContext.upgrades[7][0], -1);
                    if(AppContext.player.hp > AppContext.player.maxHp)
                        AppContext.player.hp = AppContext.player.maxHp;
                }
                // Exactly one slot is equipped afterwards: all flags are cleared and only index is
                // set.
                for(int i = 0; i < 8; i++)
                    AppContext.upgrades[i][1] = 0;

                AppContext.upgrades[index][1] = 1;
                // Only slot 7 goes through applyUpgrade. Its effect is applied again whenever it
                // is the slot just equipped, including when it was already equipped.
                if(AppContext.upgrades[7][1] == 1)
                    AppContext.applyUpgrade(AppContext.upgrades[7][0], 1);
            }
            screen.clearKey();
            break;

        case -7:
            // The back key resets the selection and scroll. It then switches mode with setMode(0,
            // 14, true), empties AppContext.screens and marks the sub menu open.
            col = 0;
            row = 0;
            index = 0;
            scrollY = 0;
            AppContext.setMode(0, 14, true);
            AppContext.screens.removeAllElements();
            AppContext.screens.trimToSize();
            AppContext.subMenuOpen = true;
            screen.clearKey();
            break;

        case -4:
        case -3:
        case -2:
        case -1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
            // Direction keys move col over 4 columns and row over 2 rows, each through
            // moveSelection with its own last argument. index is rebuilt from both, and the
            // description restarts from the top.
            col = (byte)GameCanvas.moveSelection(col, 4, key, 5);
            row = (byte)GameCanvas.moveSelection(row, 2, key, 6);
            index = (byte)(4 * row + col);
            scrollY = 0;
            screen.clearKey();
            break;
        }
        // Set after every key, handled or not: the next paint looks up layout points for screenId
        // 5, and bit 1 of dirtyFlags requests that paint.
        screenId = 5;
        AppContext.dirtyFlags |= 1;
    }

    /**
     * Static, so the scroll position is shared by every instance and lasts between visits until a
     * move or the back key resets it.
     */
    private static short scrollY = 0;

}
