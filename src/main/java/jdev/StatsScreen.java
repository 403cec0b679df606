/*
 * Shows the player's attributes on a stats screen and lets unspent stat points be put into one of
 * three stats. paint lays out every panel from numbered layout points of the shared screen and
 * fills them from AppContext.player and AppContext.upgrades. When paint finishes it clears
 * AppContext.dirtyFlags. handleKey reacts to select, back and direction keys by changing the
 * player's stats or the inherited row, then sets bit 1 of dirtyFlags so the next paint redraws.
 * The row chosen in handleKey is what paint uses to place the cursor.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends BaseScreen
{
    /**
     * Caches the context's shared screen, whose layout points, sprites and drawing helpers every
     * paint call uses.
     */
    public StatsScreen(AppContext context)
    {
        super(context);
        screen = context.screen;
    }

    final void paint(Graphics g)
    {
        drawBackground(g, screenId, 0);
        short start[];
        short end[];
        short left;
        short top;

        // outer panels
        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 2);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 3);
        // Layout points 2 and 3 give the panel's top-left and bottom. The width is the screen
        // width less twice the left offset, so the panel is centred: a 240-wide screen with left 8
        // gives a 224-wide panel.
        screen.drawPanel(g, left, top, GameCanvas.width - (left << 1), end[1] - top, 16772548, 16, 16, 0, 5, 3);
        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 4);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 5);
        screen.drawPanel(g, left, top, GameCanvas.width - (left << 1), end[1] - top, 16772548, 16, 16, 0, 5, 3);

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 6);
        screen.drawSprite(g, screen.hudSprite, start[0] + 5, start[1] + 3, 17, 0, null);
        // Each info row uses a different frame of sprite set 17, with its value text 37 pixels to
        // the right.
        drawText(g, start[0] + 37, start[1] + 5, (new StringBuffer()).append(AppContext.player.attrs[5]).toString());

        // currently equipped upgrade icon, or the empty icon when none is equipped
        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 7);
        screen.drawSprite(g, screen.hudSprite, start[0] + 5, start[1] + 3, 17, 1, null);
        // found records whether any slot has column 1 equal to 1. If several do, each draws over
        // the same spot and the highest slot ends up visible.
        int found = 0;
        for(int slot = 0; slot < 8; slot++)
        {
            if(AppContext.upgrades[slot][1] == 1)
            {
                screen.drawSprite(g, screen.hudSprite, start[0] + 48, start[1] + 10, 10, slot, null);
                found = 1;
            }
            // This test runs on the last pass, so the empty icon (frame 8) is drawn only when no
            // slot was found equipped.
            if(slot == 7 && found == 0)
            {
                screen.drawSprite(g, screen.hudSprite, start[0] + 48, start[1] + 10, 10, 8, null);
            }
        }

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 8);
        screen.drawSprite(g, screen.hudSprite, start[0] + 5, start[1] + 3, 17, 2, null);
        // paint itself clamps hp down to maxHp, so the stored value changes here and not just the
        // displayed text.
        if(AppContext.player.hp > AppContext.player.maxHp)
            AppContext.player.hp = AppContext.player.maxHp;
        drawText(g, start[0] + 37, start[1] + 5, (new StringBuffer()).append(AppContext.player.hp).append("/").append(AppContext.player.maxHp).toString());

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 9);
        screen.drawSprite(g, screen.hudSprite, start[0] + 5, start[1] + 3, 17, 3, null);
        // The denominator of the stats[20] readout depends on the screen's flags[0]: 100 when it
        // is 0, otherwise 200.
        if(AppContext.screen.flags[0] == 0)
            drawText(g, start[0] + 37, start[1] + 5, (new StringBuffer()).append(AppContext.player.stats[20]).append("/100").toString());
        else
            drawText(g, start[0] + 37, start[1] + 5, (new StringBuffer()).append(AppContext.player.stats[20]).append("/200").toString());

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 10);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 11);
        // Each stat row's panel spans from its even layout point to the next odd one. Unlike the
        // outer panels, its width comes from both points.
        screen.drawPanel(g, left, top, end[0] - left, end[1] - top, 16776422, 16, 16, 0, 5, 2);
        screen.drawSprite(g, screen.hudSprite, left + 5, top + 3, 17, 4, null);
        drawText(g, left + 37, top + 5, (new StringBuffer()).append(GameCanvas.cap(AppContext.player.stats[7], 255)).toString());
        // The marker (frame 12 of set 6) appears only while points remain and the stat is below
        // 255. These are the same limits handleKey checks before spending a point.
        if(AppContext.player.statPoints > 0 && AppContext.player.stats[7] < 255)
            screen.drawSprite(g, screen.hudSprite, left + 55, top + 5, 6, 12, null);

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 12);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 13);
        screen.drawPanel(g, left, top, end[0] - left, end[1] - top, 16776422, 16, 16, 0, 5, 2);
        screen.drawSprite(g, screen.hudSprite, left + 5, top + 3, 17, 5, null);
        drawText(g, left + 37, top + 5, (new StringBuffer()).append(GameCanvas.cap(AppContext.player.stats[8], 255)).toString());
        if(AppContext.player.statPoints > 0 && AppContext.player.stats[8] < 255)
            screen.drawSprite(g, screen.hudSprite, left + 55, top + 5, 6, 12, null);

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 14);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 15);
        screen.drawPanel(g, left, top, end[0] - left, end[1] - top, 16776422, 16, 16, 0, 5, 2);
        screen.drawSprite(g, screen.hudSprite, left + 5, top + 3, 17, 6, null);
        drawText(g, left + 37, top + 5, (new StringBuffer()).append(GameCanvas.cap(AppContext.player.stats[9], 255)).toString());
        if(AppContext.player.statPoints > 0 && AppContext.player.stats[9] < 255)
            screen.drawSprite(g, screen.hudSprite, left + 55, top + 5, 6, 12, null);
        // unspent stat points below the last stat panel
        screen.drawSprite(g, screen.hudSprite, left + 5, end[1] + 3, 17, 7, null);
        drawText(g, left + 47, end[1] + 5, (new StringBuffer()).append(AppContext.player.statPoints).toString());

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 16);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 17);
        screen.drawPanel(g, left, top, end[0] - left, end[1] - top, 16776422, 16, 16, 0, 5, 2);
        screen.drawSprite(g, screen.hudSprite, left + 5, top + 3, 17, 8, null);
        // Derived value: stats[21] plus half of stats[7], using integer division. stats[21] = 10
        // and stats[7] = 9 show 14.
        drawText(g, left + 37, top + 5, (new StringBuffer()).append(AppContext.player.stats[21] + (AppContext.player.stats[7] / 2)).toString());

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 18);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 19);
        screen.drawPanel(g, left, top, end[0] - left, end[1] - top, 16776422, 16, 16, 0, 5, 2);
        screen.drawSprite(g, screen.hudSprite, left + 5, top + 3, 17, 9, null);
        // Sum of stats[12], half of stats[8] and all of stats[9]. Values of 5, 7 and 3 show 5 + 3
        // + 3 = 11.
        drawText(g, left + 37, top + 5, (new StringBuffer()).append(AppContext.player.stats[12] + (AppContext.player.stats[8] / 2) + AppContext.player.stats[9]).toString());

        start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 20);
        left = start[0];
        top = start[1];
        end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 21);
        screen.drawPanel(g, left, top, end[0] - left, end[1] - top, 16776422, 16, 16, 0, 5, 2);
        screen.drawSprite(g, screen.hudSprite, left + 5, top + 3, 17, 10, null);
        int bonus = 0;
        // Bonus applies only when equipSlots[0][4] is a positive multiple of 3: 3 gives 10, 6 gives
        // 15, 9 gives 20.
        if(AppContext.player.equipSlots[0][4] % 3 == 0 && AppContext.player.equipSlots[0][4] > 0)
            bonus = ((AppContext.player.equipSlots[0][4] / 3) + 1) * 5;
        // Shown as a percentage: critChance plus stats[8] / 20 plus bonuses[0] plus the bonus
        // above. With 5, 45, 2 and an equipSlots[0][4] of 3, the text is 5 + 2 + 2 + 10 = 19%.
        drawText(g, left + 37, top + 5, (new StringBuffer(String.valueOf(AppContext.player.critChance + (AppContext.player.stats[8] / 20) + AppContext.player.bonuses[0] + bonus))).append("%").toString());

        // Each stat row's panel ends at layout point 11, 13 or 15, that is (row * 2) + 11; the
        // cursor sits 12 pixels up and left of that corner, as the menu's does at its panel's end.
        short cursor[] = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, (row << 1) + 11);
        int cursorX = cursor[0] - 12;
        int cursorY = cursor[1] - 12;
        // The cursor is skipped when either coordinate, after subtracting 12, is exactly -1.
        if(cursorX != -1 && cursorY != -1)
        {
            // A wobble of 1 to 3 pixels that changes every two ticks: ticks[0] = 4 gives 4 / 2 % 3
            // + 1 = 3.
            int cursorAnimOffset = AppContext.ticks[0] / 2 % 3 + 1;
            screen.drawSprite(g, screen.hudSprite, cursorX + cursorAnimOffset, cursorY + cursorAnimOffset, 5, 2, null);
        }
        short softKeys[] = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, screenId, 1);
        // Soft keys are placed using layout point 1's x measured back from the right edge.
        drawSoftKeys(g, GameCanvas.width - softKeys[0], softKeys[1], 3);
        // Clearing the flags marks the frame as drawn; handleKey sets bit 1 again after each key.
        AppContext.dirtyFlags = 0;
    }

    /**
     * All text on this screen goes through the shared label drawer with the same fixed style
     * arguments, so every value looks alike.
     */
    private void drawText(Graphics g, int x, int y, String text)
    {
        AppContext.screen.drawLabel(g, x, y, text, false, null, 6, 5);
    }

    final void handleKey(int key)
    {
        switch(key)
        {
        // Select keys spend one stat point on the stat of the highlighted row, but only while
        // points remain.
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if(AppContext.player.statPoints > 0)
            {
                switch(row)
                {
                // A row outside 0 to 2 spends nothing.
                default:
                    break;

                case 0:
                    // Each stat stops at 255, the same limit paint uses for its display and
                    // marker. At 255 the point is kept.
                    if(AppContext.player.stats[7] < 255)
                    {
                        AppContext.player.stats[7]++;
                        AppContext.player.statPoints--;
                    }
                    break;

                case 1:
                    if(AppContext.player.stats[8] < 255)
                    {
                        AppContext.player.stats[8]++;
                        AppContext.player.statPoints--;
                    }
                    break;

                case 2:
                    if(AppContext.player.stats[9] < 255)
                    {
                        AppContext.player.stats[9]++;
                        AppContext.player.statPoints--;
                        // Raising stats[9] also raises maxHp by 3, while hp is left as it is.
                        AppContext.player.maxHp += 3;
                    }
                    break;
                }
            }
            screen.clearKey();
            break;

        // The back key switches mode with setMode(0, 14, true), empties and shrinks
        // AppContext.screens, and marks the sub menu open.
        case -7:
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
            // Moves the highlighted row among the three stat rows; moveSelection decides how the
            // row behaves at either end.
            row = (byte)GameCanvas.moveSelection(row, 3, key, 2);
            screen.clearKey();
            break;
        }
        // Runs after every key, handled or not. It resets screenId to 0 for the next paint's
        // layout lookups and requests a redraw.
        screenId = 0;
        AppContext.dirtyFlags |= 1;
    }
}
