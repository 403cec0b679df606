/*
 * Draws and drives an equipment and bag screen: a header panel, a stat panel with the player
 * figure, six equipped slots, gold, and a paged grid of bag entries. Overlay views are chosen by
 * the inherited state field: 0 browsing, 1 action list, 2 scrolling description, 3 socket view, 4
 * enchant view, 5 gem picker, 6 stone picker. The inherited tab field decides whether the cursor
 * is on the equipped slots (0, using slotIndex) or on the bag grid (1, using itemIndex). handleKey
 * moves between these states and performs actions that rewrite the player's equipSlots, attrs,
 * stats, maxHp, bonuses and bag, then sets bit 0 of the engine's dirtyFlags, which paint clears
 * once it has drawn. While a bag entry of type below 8 is selected, paint calls previewEffect on
 * every frame to fill four delta fields that colour the stat readout, and every key group that
 * handleKey handles zeroes them first.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Cursor and view fields such as tab, state, items, itemIndex, slotIndex, menuCursor,
 * socketCursor, options, actionFlags, grid and itemCount are used here but declared in BaseScreen;
 * equipped ids in attrs and equipSlots are stored one higher than bag ids, so zero marks an empty
 * slot.
 */
public final class ItemPanel extends BaseScreen {
    /**
     * Holds the top visible line of the description in state 2 and the first visible row of the
     * gem or stone list in states 5 and 6; because those views share it, each path that enters one
     * of them resets it to 0 first.
     */
    private int scrollOffset;
    /**
     * Holds the wrapped description lines from the last state 2 paint; handleKey reads its length
     * to bound scrolling, and the one-element starting array keeps that length valid before any
     * description has been wrapped.
     */
    private String[] pageLines = {""};
    /**
     * The four deltas hold the change to max HP, attack, defence and crit rate that equipping the
     * selected bag entry would cause; previewEffect writes them, paint reads their sign to pick a
     * label style, and key handling zeroes them.
     */
    private int hpDelta;
    private int atkDelta;
    private int defDelta;
    private int critDelta;

    /**
     * Sets the bag grid to 7 columns (grid[0]) by 3 visible rows (grid[1]) of 20-pixel cells
     * (grid[2]), so one page holds 21 cells; the cell count comes from the player's bag slot
     * total, not from how many entries are held.
     */
    public ItemPanel(AppContext gameEngine) {
        super(gameEngine);
        screen = gameEngine.screen;
        grid[2] = 20;
        grid[1] = 3;
        grid[0] = 7;
        refresh(2);
        // itemCount fixes how many grid cells paint draws and how far the grid cursor may move;
        // cells past the end of items are drawn as empty markers.
        itemCount = engine.player.bagSlots;
    }

    /**
     * Draws in fixed layers: background, header and stat panels, equipped slots, gold, bag grid,
     * the selected name, then the overlay for the current state and the soft keys last, so each
     * overlay covers what lies beneath it. Panel corners come from screen.layoutPoint, keyed by
     * screenId and a point index.
     */
    final void paint(Graphics graphics) {
        drawBackground(graphics, screenId, 0);
        // -1 means no cursor position has been found yet; the same pair is filled first by the
        // equipped-slot loop and then by the grid loop, and each blinking cursor is drawn only
        // when its own tab is active.
        int cursorX = -1;
        int cursorY = -1;
        short[] headerPos;
        // Points 2 and 3 give the header panel's top-left corner and bottom edge.
        short headerX = (headerPos = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 2))[0];
        short headerY = headerPos[1];
        short[] headerEnd = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 3);
        // The width is the screen width minus twice the left x, so the panel sits centred with
        // equal margins on both sides.
        this.screen.drawPanel(graphics, headerX, headerY, GameCanvas.width - (headerX << 1), headerEnd[1] - headerY, 16772548,
                16, 16, 0, 5, 3);
        short[] statPos;
        short statX = (statPos = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 6))[0];
        short statY = statPos[1];
        short[] statEnd = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 7);
        // Points 6 and 7 bound the stat panel; the four stat icons and labels are placed at fixed
        // offsets right of point 7's x.
        this.screen.drawPanel(graphics, statX, statY, statEnd[0] - statX, statEnd[1] - statY, 16776422, 16, 16, 0, 5, 2);
        // The preview is recomputed on every frame while a bag entry of type below 8 is selected;
        // on the equipped-slot tab nothing recomputes the deltas, so they stay at the zero left by
        // the last key.
        if (tab == 1 && items != null && itemIndex < items.length && items[itemIndex][3] < 8) {
            previewEffect(items[itemIndex]);
        }
        this.screen.drawSprite(graphics, this.screen.hudSprite, statEnd[0] + 23, statY, 6, 16, null);
        // HP is clamped here because removing gems in setSlot and applyEffect can lower maxHp
        // below the current HP.
        if (this.engine.player.hp > this.engine.player.maxHp) {
            this.engine.player.hp = this.engine.player.maxHp;
        }
        // Each stat row picks a label style by the sign of its delta (18 when the preview raises
        // it, 19 when it lowers it, 6 when unchanged), and only the changed variants append the
        // extra suffix characters.
        if (hpDelta > 0) {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 2,
                    new StringBuffer().append(this.engine.player.maxHp + hpDelta).append("$@").toString(), false, null,
                    18, 5);
        } else if (hpDelta < 0) {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 2,
                    new StringBuffer().append(this.engine.player.maxHp + hpDelta).append("$@").toString(), false, null,
                    19, 5);
        } else {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 2,
                    new StringBuffer().append(this.engine.player.maxHp).toString(), false, null, 6, 5);
        }
        this.screen.drawSprite(graphics, this.screen.hudSprite, statEnd[0] + 22, statY + 15, 6, 17, null);
        // Attack shown is stats[21] plus half of stats[7] under integer division, plus the preview
        // delta; for example 30 and 11 give 30 + 5 = 35.
        if (atkDelta > 0) {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 16,
                    new StringBuffer().append(this.engine.player.stats[21] + this.engine.player.stats[7] / 2 + atkDelta)
                            .append("$@").toString(), false, null, 18, 5);
        } else if (atkDelta < 0) {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 16,
                    new StringBuffer().append(this.engine.player.stats[21] + this.engine.player.stats[7] / 2 + atkDelta)
                            .append("$@").toString(), false, null, 19, 5);
        } else {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 16,
                    new StringBuffer().append(this.engine.player.stats[21] + this.engine.player.stats[7] / 2).toString(),
                    false, null, 6, 5);
        }
        this.screen.drawSprite(graphics, this.screen.hudSprite, statEnd[0] + 22, statY + 30, 6, 18, null);
        // Defence shown is stats[12] plus half of stats[8] plus stats[9]; previewEffect builds
        // defDelta from the same three terms, so the previewed figure lines up with this sum.
        if (defDelta > 0) {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 31,
                    new StringBuffer().append(this.engine.player.stats[12] + this.engine.player.stats[8] / 2
                            + this.engine.player.stats[9] + defDelta).append("$@").toString(), false, null, 18, 5);
        } else if (defDelta < 0) {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 31,
                    new StringBuffer().append(this.engine.player.stats[12] + this.engine.player.stats[8] / 2
                            + this.engine.player.stats[9] + defDelta).append("$@").toString(), false, null, 19, 5);
        } else {
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 31,
                    new StringBuffer().append(this.engine.player.stats[12] + this.engine.player.stats[8] / 2
                            + this.engine.player.stats[9]).toString(), false, null, 6, 5);
        }
        this.screen.drawSprite(graphics, this.screen.hudSprite, statEnd[0] + 22, statY + 45, 6, 19, null);
        // every third enchant level of the weapon adds a bonus
        int enchantBonus = 0;
        // Worked values: level 3 gives (1 + 1) * 5 = 10, level 6 gives 15 and level 9 gives 20,
        // while levels 1, 2, 4 or 5 give 0.
        if (this.engine.player.equipSlots[0][4] % 3 == 0 && this.engine.player.equipSlots[0][4] > 0) {
            enchantBonus = (this.engine.player.equipSlots[0][4] / 3 + 1) * 5;
        }
        // Crit rate is critChance plus stats[8] / 20 plus bonuses[0] plus the enchant bonus; when
        // a preview changes it, a padding string sized by the digit count is drawn first in style
        // 6 and the value is then drawn over it in the delta's style.
        if (critDelta > 0) {
            short critRate;
            // The sum is cast to short and its digit count chooses the padding: 123 gives 123 /
            // 100 = 1 and the longest string, 23 gives 23 / 10 = 2 and the middle one, and 7 gives
            // the shortest.
            if ((critRate = (short) (this.engine.player.critChance + this.engine.player.stats[8] / 20
                    + this.engine.player.bonuses[0] + enchantBonus + critDelta)) / 100 > 0) {
                this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46, "$$$%", false, null, 6, 5);
            } else if (critRate / 10 > 0) {
                this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46, "$$%", false, null, 6, 5);
            } else {
                this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46, "$%", false, null, 6, 5);
            }
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46,
                    new StringBuffer(String.valueOf(critRate)).append("$$@").toString(), false, null, 18, 5);
        } else if (critDelta < 0) {
            // Same layout as the raising branch, with style 19 for the lowered value.
            short critRate;
            if ((critRate = (short) (this.engine.player.critChance + this.engine.player.stats[8] / 20
                    + this.engine.player.bonuses[0] + enchantBonus + critDelta)) / 100 > 0) {
                this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46, "$$$%", false, null, 6, 5);
            } else if (critRate / 10 > 0) {
                this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46, "$$%", false, null, 6, 5);
            } else {
                this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46, "$%", false, null, 6, 5);
            }
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46,
                    new StringBuffer(String.valueOf(critRate)).append("$$@").toString(), false, null, 19, 5);
        } else {
            // With no preview the plain sum is drawn with a trailing percent sign in style 6.
            this.engine.screen.drawLabel(graphics, statEnd[0] + 35, statY + 46,
                    new StringBuffer(String.valueOf(this.engine.player.critChance + this.engine.player.stats[8] / 20
                            + this.engine.player.bonuses[0] + enchantBonus)).append("%").toString(), false, null, 6, 5);
        }
        // The player's first animation is drawn centred in the stat panel, 10 pixels above its
        // bottom edge, stepping one frame every second tick and clipped to the engine's view
        // bounds.
        this.screen.drawSprite(graphics, this.engine.player.animations[0], statEnd[0] - (statEnd[0] - statX) / 2,
                statEnd[1] - 10, this.engine.ticks[0] / 2, -1, this.engine.viewBounds);
        // An enchanted weapon adds a glow layer over the figure, clipped to the stat panel inset
        // by 2 pixels sideways and 3 vertically; the clip array holds left, top, right and bottom
        // coordinates rather than a width and height.
        if (this.engine.player.equipSlots[0][4] > 0) {
            short[] clip = {(short) (statX + 2), (short) (statY + 3), (short) (statEnd[0] - 2), (short) (statEnd[1] - 3)};
            int glowLevel;
            // The glow tier cycles 1, 2, 3 with the enchant level, and a remainder of 0 maps to 3:
            // level 4 gives 1 and level 6 gives 3.
            if ((glowLevel = this.engine.player.equipSlots[0][4] % 3) == 0) {
                glowLevel = 3;
            }
            int frameIndex = 0;
            // Searches frame group 1 for the frame whose frameInfo bits 4 to 9 equal tier + 54
            // (55, 56 or 57); if none matches, frameIndex stays 0 and the group's first frame is
            // used.
            for (int n = 0; n < this.engine.frameGroups[1].length; n++) {
                short frameId = this.engine.frameGroups[1][n];
                if ((this.engine.screen.frameInfo[frameId] >> 4 & 0x3f) == glowLevel + 55 - 1) {
                    frameIndex = n;
                    break;
                }
            }
            // The glow uses the first image of the chosen sheet at the same position and tick step
            // as the figure, so it stays in step with the animation drawn above.
            this.engine.screen.drawSprite(graphics,
                    this.engine.screen.spriteSheets[this.engine.frameGroups[1][frameIndex]][0],
                    statEnd[0] - (statEnd[0] - statX) / 2, statEnd[1] - 10, this.engine.ticks[0] / 2, -1, clip);
        }
        // The six equipped slots sit at layout points 8 to 13; each draws a marker and, when its
        // attrs entry from index 14 up is non-zero, an icon offset 7 pixels up and left.
        for (int slot = 0; slot < 6; slot++) {
            short[] slotPos = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                    screenId, slot + 8);
            this.screen.drawSprite(graphics, this.screen.markerSheet, slotPos[0], slotPos[1], 4, 4, null);
            if (slot == slotIndex) {
                cursorX = slotPos[0];
                cursorY = slotPos[1];
            }
            if (this.engine.player.attrs[slot + 14] > 0) {
                // Slot 0 holding a type 1 item uses icon frame 0; every other occupied slot,
                // including slot 0 with another type, uses frame slot + 1.
                if (slot == 0 && this.engine.player.equipSlots[0][3] == 1) {
                    this.screen.drawSprite(graphics, this.screen.hudSprite, slotPos[0] - 7, slotPos[1] - 7, 9, slot, null);
                } else {
                    this.screen.drawSprite(graphics, this.screen.hudSprite, slotPos[0] - 7, slotPos[1] - 7, 9, slot + 1,
                            null);
                }
            }
        }
        if (cursorX != -1 && cursorY != -1 && tab == 0) {
            // Alternates marker frames 11 and 12 every 4 ticks; ticks 0 to 3 give 11 and ticks 4
            // to 7 give 12.
            int blink = this.engine.ticks[0] / 4 % 2;
            this.screen.drawSprite(graphics, this.screen.markerSheet, cursorX, cursorY, blink + 11, -1, null);
        }
        // Gold goes at layout point 14, with the coin icon first and the amount 18 pixels to its
        // right.
        short[] moneyPos = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 14);
        this.screen.drawSprite(graphics, this.screen.hudSprite, moneyPos[0], moneyPos[1], 9, 20, null);
        this.engine.screen.drawLabel(graphics, moneyPos[0] + 18, moneyPos[1] + 2,
                new StringBuffer(String.valueOf(this.engine.player.gold)).toString(), false, null, 6, 6);
        short[] gridPos;
        short gridX = (gridPos = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 4))[0];
        short gridY = gridPos[1];
        short[] gridEnd = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 5);
        this.screen.drawPanel(graphics, gridX, gridY, GameCanvas.width - (gridX << 1), gridEnd[1] - gridY, 16772548, 16, 16,
                0, 5, 3);
        byte cellSize = grid[2];
        byte columns = grid[0];
        // Horizontal padding centres the column pitch inside the panel, allowing 16 pixels for the
        // last cell; a 180-pixel span with 20-pixel cells and 7 columns gives (180 - 120 - 16) / 2
        // = 22.
        int padX = (gridEnd[0] - gridX - cellSize * (columns - 1) - 16) / 2;
        int padY = (gridEnd[1] - gridY - cellSize * (grid[1] - 1) - 16) / 2;
        // Ceiling division of itemCount by the column count: 30 slots over 7 columns give 4 + (2 +
        // 6) / 7 = 5 rows, while an exact multiple such as 28 gives 4 + 6 / 7 = 4.
        int rowCount = this.itemCount / columns + (this.itemCount % columns + (columns - 1)) / columns;
        int visibleRows = rowCount;
        // Only grid[1] rows fit, so a bag of 5 rows is shown 3 rows at a time and the page size
        // becomes visibleRows * columns.
        if (rowCount > grid[1]) {
            visibleRows = grid[1];
        }
        // First index of the page holding the cursor: with 21 cells per page, itemIndex 25 gives
        // 25 / 21 * 21 = 21, so the second page starts at cell 21.
        int pageStart = itemIndex / (visibleRows * columns) * (visibleRows * columns);
        // rowY starts 12 pixels above the padded top and grows by one cell height per finished
        // row.
        int rowY = gridY + padY - 12;
        int index = 0;
        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < columns; col++) {
                index = row * columns + col + pageStart;
                int cellX = gridX + col * cellSize + padX;
                // Stops the row at the last cell; the check after the inner loop then ends the
                // outer loop as well, so a partial last row draws only the cells that exist.
                if (index >= this.itemCount) {
                    break;
                }
                this.screen.drawSprite(graphics, this.screen.markerSheet, cellX + 8, rowY + 8, 4, 4, null);
                // Cells beyond the entries actually held keep only their marker; an entry draws
                // its icon (frame type - 1) and its count, which moves 5 pixels left once it
                // reaches two digits.
                if (items != null && index < items.length) {
                    this.screen.drawSprite(graphics, this.screen.hudSprite, cellX + 1, rowY + 1, 9, items[index][3] - 1,
                            null);
                    if (items[index][2] > 9) {
                        this.engine.screen.drawLabel(graphics, cellX + 6, rowY + 7,
                                new StringBuffer().append(items[index][2]).toString(), false, null, 6, 5);
                    } else {
                        this.engine.screen.drawLabel(graphics, cellX + 11, rowY + 7,
                                new StringBuffer().append(items[index][2]).toString(), false, null, 6, 5);
                    }
                }
                // Captures the grid cursor, overriding the slot cursor captured above.
                if (index == itemIndex) {
                    cursorX = cellX + 8;
                    cursorY = rowY + 8;
                }
            }
            if (index >= this.itemCount) {
                break;
            }
            // rowY advances only after a full row, so a 3-row page of 20-pixel cells spans 60
            // pixels.
            rowY += cellSize;
        }
        if (cursorX != -1 && cursorY != -1 && tab == 1) {
            int blink = this.engine.ticks[0] / 4 % 2;
            this.screen.drawSprite(graphics, this.screen.markerSheet, cursorX, cursorY, blink + 11, -1, null);
        }
        // The up arrow shows on any page after the first and the down arrow on any page before the
        // one holding cell itemCount - 1; with 30 cells and 21 per page the last page starts at 29
        // / 21 * 21 = 21, so itemIndex 5 shows the down arrow and itemIndex 25 the up arrow.
        if (itemIndex >= visibleRows * columns) {
            this.screen.drawSprite(graphics, this.screen.markerSheet, gridEnd[0] - 11, gridY + 13, 4, 2, null);
        }
        if (itemIndex < (this.itemCount - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.screen.drawSprite(graphics, this.screen.markerSheet, gridEnd[0] - 11, gridY + 54, 4, 3, null);
        }
        // The name line follows whichever cursor is active; for an empty slot or a cell past the
        // entries getItemName returns its initial value unchanged.
        String itemName = getItemName(tab == 1 ? itemIndex : slotIndex);
        // Quality comes from column 15 of dataTable; it stays 0 for an empty slot and for bag
        // types 13 and above, which are described by another table.
        int quality = 0;
        Vector table;
        int dataRow;
        if (tab == 0) {
            if (this.engine.player.attrs[14 + slotIndex] > 0) {
                table = this.screen.dataTable;
                dataRow = this.engine.player.attrs[14 + slotIndex] - 1;
                quality = GameCanvas.readData(table, dataRow, 15, 0, null, false);
            }
        } else if (tab == 1 && items != null && itemIndex < items.length && items[itemIndex][3] < 13) {
            table = this.screen.dataTable;
            // Types below 8 index dataTable by the bag id alone, while types 8 to 12 add
            // itemIndexOffset to reach their rows.
            dataRow = items[itemIndex][3] < 8 ? items[itemIndex][0]
                    : items[itemIndex][0] + this.engine.player.itemIndexOffset;
            quality = GameCanvas.readData(table, dataRow, 15, 0, null, false);
        }
        // Quality picks the name colour: 0 and 1 share one colour, and any value above 6 leaves
        // the graphics colour as it was.
        switch (quality) {
            case 0:
            case 1:
                graphics.setColor(7829367);
                break;
            case 2:
                graphics.setColor(444697);
                break;
            case 3:
                graphics.setColor(1312457);
                break;
            case 4:
                graphics.setColor(12648664);
                break;
            case 5:
                graphics.setColor(16339479);
                break;
            case 6:
                graphics.setColor(16711680);
                break;
            default:
                break;
        }
        graphics.drawString(itemName, GameCanvas.width / 2, gridEnd[1] - 25, Graphics.TOP | Graphics.HCENTER);
        // Action list: the box is 24 pixels per option plus one extra row, so 4 options give 120
        // pixels, centred vertically, and option n's label sits 5 + 24n pixels below the box top.
        if (state == 1) {
            short boxHeight = (short) (24 * (options.length + 1));
            this.screen.drawPanel(graphics, GameCanvas.width / 2 - 36 - 5, GameCanvas.height / 2 - boxHeight / 2, 82, boxHeight,
                    16772548, 16, 16, 0, 5, 3);
            drawSoftKeys(graphics, GameCanvas.width / 2 - 36, GameCanvas.height / 2 + boxHeight / 2, 3);
            for (int n = 0; n < options.length; n++) {
                // options holds action codes rather than positions, so optionLabels is indexed by
                // the code that buildActions recorded.
                GameCanvas.drawOutlinedString(optionLabels[options[n]], GameCanvas.width / 2,
                        GameCanvas.height / 2 - boxHeight / 2 + 5 + n * 24, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                if (n == menuCursor) {
                    // The pointer bounces by 1, 2 or 3 pixels, advancing every second tick; the
                    // same formula drives every pointer in these overlays.
                    int bounce = this.engine.ticks[0] / 2 % 3 + 1;
                    this.screen.drawSprite(graphics, this.screen.hudSprite, GameCanvas.width / 2 + 6 + bounce,
                            GameCanvas.height / 2 - boxHeight / 2 + 5 + n * 24 + bounce + 10, 5, 2, null);
                }
            }
        }
        // Detail view: the text is rebuilt and rewrapped on every frame from the name, the
        // description and extra lines for the enchantment and the sockets.
        if (state == 2) {
            this.screen.drawPanel(graphics, GameCanvas.width / 2 - 56 - 5, GameCanvas.height / 2 - 60, 122, 120, 16772548, 16,
                    16, 0, 5, 3);
            String extra = "";
            // The enchant line applies to the equipped weapon slot (slot 0) or to bag entries of
            // type 1 or 2, the same cases in which buildActions offers the enchant action.
            if (tab == 0 && slotIndex == 0 || tab == 1 && (items[itemIndex][3] == 1 || items[itemIndex][3] == 2)) {
                String[] enchantName = {""};
                if ((tab == 0 ? this.engine.player.equipSlots[0][4] : items[itemIndex][4]) > 0) {
                    // Enchant names live at row level + itemIndexOffset + 23 of dataTable, column
                    // 13; a level of 0 uses the fixed fallback text instead.
                    GameCanvas.readData(this.screen.dataTable, (tab == 0 ? this.engine.player.equipSlots[0][4]
                            : items[itemIndex][4]) + this.engine.player.itemIndexOffset + 24 - 1, 13, 0, enchantName, false);
                } else {
                    enchantName[0] = "\u65e0";
                }
                // Each extra part begins with a newline character and is appended after the
                // description.
                extra = new StringBuffer(String.valueOf(extra)).append("\n\u9644\u9b54\uff1a").append(enchantName[0])
                        .toString();
            }
            byte sockets;
            // Socket lines appear for any equipped slot with sockets, but for bag entries only
            // when the type is below 8; the socket count is looked up by item id, so the equipped
            // attrs value is lowered by one first.
            if ((sockets = socketCount(tab == 1 ? items[itemIndex][0]
                    : this.engine.player.attrs[14 + slotIndex] - 1)) > 0 && tab == 0
                    || sockets > 0 && tab == 1 && items[itemIndex][3] < 8) {
                for (int n = 0; n < sockets; n++) {
                    String[] gemName = {""};
                    // Each socket's gem id is read from byte 5 + n of the entry; gem rows sit at
                    // id + itemIndexOffset + 5, and an empty socket shows the fallback text.
                    if ((tab == 0 ? this.engine.player.equipSlots[slotIndex][n + 5] : items[itemIndex][n + 5]) > 0) {
                        GameCanvas.readData(this.screen.dataTable, (tab == 0 ? this.engine.player.equipSlots[slotIndex][n + 5]
                                : items[itemIndex][n + 5]) + this.engine.player.itemIndexOffset + 6 - 1, 13, 0, gemName,
                                false);
                    } else {
                        gemName[0] = "\u65e0";
                    }
                    extra = new StringBuffer(String.valueOf(extra)).append("\n\u5b54").append(n + 1).append("\uff1a")
                            .append(gemName[0]).toString();
                }
            }
            StringBuffer buffer = new StringBuffer(String.valueOf(getItemName(tab == 1 ? itemIndex
                    : slotIndex))).append("\uff1a\n");
            // The description source depends on the entry: equipped slots and bag types below 8
            // read column 13 of dataTable by item id, types 8 to 12 read the row from byte 1 plus
            // itemIndexOffset, and types 13 and above read column 5 of materialTable at byte 1
            // minus fruitIndexBase.
            short descIndex = tab == 1 ? itemIndex : slotIndex;
            String[] description = {""};
            if (tab == 0) {
                if (this.engine.player.attrs[descIndex + 14] > 0) {
                    GameCanvas.readData(this.screen.dataTable, this.engine.player.attrs[descIndex + 14] - 1, 13, 0,
                            description, false);
                }
            } else if (tab == 1 && this.items != null && descIndex < this.items.length) {
                if (this.items[descIndex][3] >= 13) {
                    GameCanvas.readData(this.screen.materialTable,
                            this.items[descIndex][1] - this.engine.player.fruitIndexBase, 5, 0, description, false);
                } else if (this.items[descIndex][3] >= 8) {
                    GameCanvas.readData(this.screen.dataTable, this.items[descIndex][1] + this.engine.player.itemIndexOffset,
                            13, 0, description, false);
                } else {
                    GameCanvas.readData(this.screen.dataTable, this.items[descIndex][0], 13, 0, description, false);
                }
            }
            // Wrapped at 102 pixels and kept in pageLines, so handleKey bounds scrolling by the
            // same line count that is drawn here.
            pageLines = this.screen.wrapText(buffer.append(description[0]).append(extra).toString(), 102, false, 0,
                    true);
            DialogView.getInstance(this.engine).drawBody(graphics, GameCanvas.width / 2 - 56 + 5,
                    GameCanvas.height / 2 - 60 + 5, 122, 115, pageLines, this.scrollOffset, null, 5912108, 13669736, false);
            // About 110 pixels of text fit: with a line height of 14 that is 7 lines, and the down
            // arrow shows while scrollOffset + 7 is below the line count.
            int visibleLines = 110 / this.screen.lineHeight;
            if (this.scrollOffset > 0) {
                this.screen.drawSprite(graphics, this.screen.markerSheet, GameCanvas.width / 2 - 10,
                        GameCanvas.height / 2 + 60 - 15, 4, 2, null);
            }
            if (this.scrollOffset + visibleLines < pageLines.length) {
                this.screen.drawSprite(graphics, this.screen.markerSheet, GameCanvas.width / 2 + 2,
                        GameCanvas.height / 2 + 60 - 15, 4, 3, null);
            }
            drawSoftKeys(graphics, GameCanvas.width / 2 - 56, GameCanvas.height / 2 + 60, 2);
        }
        // Socket view: the socket count again comes from the item id, lowered by one for equipped
        // slots.
        if (state == 3) {
            byte sockets = socketCount(tab == 1 ? items[itemIndex][0]
                    : this.engine.player.attrs[14 + slotIndex] - 1);
            this.screen.drawPanel(graphics, GameCanvas.width / 2 - 42 - 5, GameCanvas.height / 2 - 36, 94, 72, 16772548, 16, 16,
                    0, 5, 3);
            short socketY = (short) (GameCanvas.height / 2 - 36 + 8 + 10);
            for (int n = 0; n < sockets; n++) {
                short socketX;
                // Sockets are centred in the box: relative to the box centre, three sit at -28, 0
                // and +28, two at -14 and +14, and one at 0.
                if (sockets == 3) {
                    socketX = (short) (GameCanvas.width / 2 - 42 + 14 + n * 28);
                } else if (sockets == 2) {
                    socketX = (short) (GameCanvas.width / 2 - 42 + 28 + n * 28);
                } else {
                    socketX = (short) (GameCanvas.width / 2 - 42 + 42);
                }
                this.screen.drawSprite(graphics, this.screen.hudSprite, socketX, socketY, 8, 17, null);
                // A filled socket gets a gem icon drawn 7 pixels up and left of the socket frame.
                if ((tab == 0 ? this.engine.player.equipSlots[slotIndex][n + 5] : items[itemIndex][n + 5]) > 0) {
                    this.screen.drawSprite(graphics, this.screen.hudSprite, socketX - 7, socketY - 7, 9, 9, null);
                }
                // The caption names the gem in the socket under socketCursor, not socket n, so
                // every pass of the loop draws the same text at the same spot.
                if ((tab == 0 ? this.engine.player.equipSlots[slotIndex][5 + socketCursor]
                        : items[itemIndex][5 + socketCursor]) > 0) {
                    String[] gemName = {""};
                    GameCanvas.readData(this.screen.dataTable, (tab == 0
                            ? this.engine.player.equipSlots[slotIndex][5 + socketCursor]
                            : items[itemIndex][5 + socketCursor]) + this.engine.player.itemIndexOffset + 6 - 1, 13, 0,
                            gemName, false);
                    GameCanvas.drawOutlinedString(gemName[0], GameCanvas.width / 2, socketY + 15, graphics, 5912108, 13669736,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    GameCanvas.drawOutlinedString("\u65e0", GameCanvas.width / 2, socketY + 15, graphics, 5912108, 13669736,
                            Graphics.TOP | Graphics.HCENTER);
                }
                if (n == socketCursor) {
                    int bounce = this.engine.ticks[0] / 2 % 3 + 1;
                    this.screen.drawSprite(graphics, this.screen.hudSprite, socketX + bounce, socketY + bounce, 5, 2,
                            null);
                }
            }
            drawSoftKeys(graphics, GameCanvas.width / 2 - 42, GameCanvas.height / 2 + 36, 3);
        }
        // Enchant view: one centred socket shows whether the weapon, or the selected bag entry,
        // carries an enchantment, naming it from the same rows the detail view uses.
        if (state == 4) {
            this.screen.drawPanel(graphics, GameCanvas.width / 2 - 42 - 5, GameCanvas.height / 2 - 36, 94, 72, 16772548, 16, 16,
                    0, 5, 3);
            short enchantX = (short) (GameCanvas.width / 2 - 42 + 42);
            short enchantY = (short) (GameCanvas.height / 2 - 36 + 8 + 10);
            this.screen.drawSprite(graphics, this.screen.hudSprite, enchantX, enchantY, 8, 17, null);
            if ((tab == 0 ? this.engine.player.equipSlots[0][4] : items[itemIndex][4]) > 0) {
                this.screen.drawSprite(graphics, this.screen.hudSprite, enchantX - 7, enchantY - 7, 9, 10, null);
                String[] enchantName = {""};
                GameCanvas.readData(this.screen.dataTable, (tab == 0 ? this.engine.player.equipSlots[0][4]
                        : items[itemIndex][4]) + this.engine.player.itemIndexOffset + 24 - 1, 13, 0, enchantName, false);
                GameCanvas.drawOutlinedString(enchantName[0], GameCanvas.width / 2, enchantY + 15, graphics, 5912108,
                        13669736, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.drawOutlinedString("\u65e0", GameCanvas.width / 2, enchantY + 15, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
            }
            int bounce = this.engine.ticks[0] / 2 % 3 + 1;
            this.screen.drawSprite(graphics, this.screen.hudSprite, enchantX + bounce, enchantY + bounce, 5, 2, null);
            drawSoftKeys(graphics, GameCanvas.width / 2 - 42, GameCanvas.height / 2 + 36, 3);
        }
        // Gem picker: up to four rows (n from 0 to 3) of name and count from gemList, starting at
        // scrollOffset and spaced 24 pixels apart; the row that matches menuCursor also shows its
        // description near the box bottom and a pointer.
        if (state == 5) {
            this.screen.drawPanel(graphics, GameCanvas.width / 2 - 64 - 5, GameCanvas.height / 2 - 72, 138, 144, 16772548, 16,
                    16, 0, 5, 3);
            if (this.engine.player.gemCount != 0) {
                for (int n = 0; n < this.engine.player.gemCount; n++) {
                    if (n <= 3) {
                        short lineX = (short) (GameCanvas.width / 2);
                        short lineY = (short) (GameCanvas.height / 2 - 72 + 8 + n * 24);
                        String[] entryName = {""};
                        // gemList rows hold the gem's item id, its stack count and its index in
                        // items, as filled by handleKey; names come from column 0 of row id +
                        // itemIndexOffset.
                        GameCanvas.readData(this.screen.dataTable, this.engine.player.gemList[n + this.scrollOffset][0]
                                + this.engine.player.itemIndexOffset, 0, 0, entryName, false);
                        GameCanvas.drawOutlinedString(new StringBuffer(String.valueOf(entryName[0])).append("   ")
                                .append(this.engine.player.gemList[n + this.scrollOffset][1]).toString(), lineX, lineY,
                                graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                        // n + scrollOffset turns a visible row back into a gemList index before it
                        // is compared with menuCursor.
                        if (n + this.scrollOffset == menuCursor) {
                            String[] entryText = {""};
                            GameCanvas.readData(this.screen.dataTable, this.engine.player.gemList[n + this.scrollOffset][0]
                                    + this.engine.player.itemIndexOffset, 13, 0, entryText, false);
                            GameCanvas.drawOutlinedString(entryText[0], GameCanvas.width / 2, GameCanvas.height / 2 + 72 - 35,
                                    graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                            int bounce = this.engine.ticks[0] / 2 % 3 + 1;
                            this.screen.drawSprite(graphics, this.screen.hudSprite, GameCanvas.width / 2 - 5 + bounce,
                                    lineY + 10 + bounce, 5, 2, null);
                        }
                    }
                }
                // Scroll arrows appear only when there are more than four gems to list.
                if (this.engine.player.gemCount > 4) {
                    if (menuCursor > 0) {
                        this.screen.drawSprite(graphics, this.screen.markerSheet, GameCanvas.width / 2 - 10,
                                GameCanvas.height / 2 + 72 - 15, 4, 2, null);
                    }
                    if (this.scrollOffset + menuCursor < this.engine.player.gemCount) {
                        this.screen.drawSprite(graphics, this.screen.markerSheet, GameCanvas.width / 2 + 2,
                                GameCanvas.height / 2 + 72 - 15, 4, 3, null);
                    }
                }
                drawSoftKeys(graphics, GameCanvas.width / 2 - 64, GameCanvas.height / 2 + 72, 3);
            } else {
                // With no gems the box shows a fixed message and uses soft-key variant 2 instead
                // of 3.
                GameCanvas.drawOutlinedString("\u6ca1\u6709\u6750\u6599", GameCanvas.width / 2,
                        GameCanvas.height / 2 - this.screen.font.getHeight() / 2, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(graphics, GameCanvas.width / 2 - 64, GameCanvas.height / 2 + 72, 2);
            }
        }
        // Stone picker: the same layout and rules as the gem picker, fed by stoneList and
        // stoneCount.
        if (state == 6) {
            this.screen.drawPanel(graphics, GameCanvas.width / 2 - 64 - 5, GameCanvas.height / 2 - 72, 138, 144, 16772548, 16,
                    16, 0, 5, 3);
            if (this.engine.player.stoneCount != 0) {
                for (int n = 0; n < this.engine.player.stoneCount; n++) {
                    if (n <= 3) {
                        short lineX = (short) (GameCanvas.width / 2);
                        short lineY = (short) (GameCanvas.height / 2 - 72 + 8 + n * 24);
                        String[] entryName = {""};
                        GameCanvas.readData(this.screen.dataTable, this.engine.player.stoneList[n + this.scrollOffset][0]
                                + this.engine.player.itemIndexOffset, 0, 0, entryName, false);
                        GameCanvas.drawOutlinedString(new StringBuffer(String.valueOf(entryName[0])).append("   ")
                                .append(this.engine.player.stoneList[n + this.scrollOffset][1]).toString(), lineX,
                                lineY, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                        if (n + this.scrollOffset == menuCursor) {
                            String[] entryText = {""};
                            GameCanvas.readData(this.screen.dataTable, this.engine.player.stoneList[n + this.scrollOffset][0]
                                    + this.engine.player.itemIndexOffset, 13, 0, entryText, false);
                            GameCanvas.drawOutlinedString(entryText[0], GameCanvas.width / 2, GameCanvas.height / 2 + 72 - 35,
                                    graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                            int bounce = this.engine.ticks[0] / 2 % 3 + 1;
                            this.screen.drawSprite(graphics, this.screen.hudSprite, GameCanvas.width / 2 - 5 + bounce,
                                    lineY + 10 + bounce, 5, 2, null);
                        }
                    }
                }
                if (this.engine.player.stoneCount > 4) {
                    if (menuCursor > 0) {
                        this.screen.drawSprite(graphics, this.screen.markerSheet, GameCanvas.width / 2 - 10,
                                GameCanvas.height / 2 + 72 - 15, 4, 2, null);
                    }
                    if (this.scrollOffset + menuCursor < this.engine.player.stoneCount) {
                        this.screen.drawSprite(graphics, this.screen.markerSheet, GameCanvas.width / 2 + 2,
                                GameCanvas.height / 2 + 72 - 15, 4, 3, null);
                    }
                }
                drawSoftKeys(graphics, GameCanvas.width / 2 - 64, GameCanvas.height / 2 + 72, 3);
            } else {
                GameCanvas.drawOutlinedString("\u6ca1\u6709\u6750\u6599", GameCanvas.width / 2,
                        GameCanvas.height / 2 - this.screen.font.getHeight() / 2, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(graphics, GameCanvas.width / 2 - 64, GameCanvas.height / 2 + 72, 2);
            }
        }
        // Soft keys are drawn last at layout point 1, with x mirrored from the right edge.
        short[] softKeyPos = this.screen.layoutPoint(null, this.screen.layout, GameCanvas.width / 2, GameCanvas.height / 2,
                screenId, 1);
        drawSoftKeys(graphics, GameCanvas.width - softKeyPos[0], softKeyPos[1], 3);
        // Clearing dirtyFlags marks the frame as drawn; handleKey sets bit 0 again after every
        // key.
        this.engine.dirtyFlags = 0;
    }

    /**
     * Keys fall into three groups: -7 steps back one view; -6, -5 and 5 confirm; the codes -1 to
     * -4 and the digits 2, 4, 6 and 8 move a cursor. The code pairs -1 with 2 for leaving the
     * grid's top row, and -2 with 8 for leaving the lower slots.
     */
    final void handleKey(int key) {
        switch (key) {
            case -7:
                // Every handled key clears the preview, so the next paint either recomputes it for
                // a bag entry or shows the plain stats.
                critDelta = 0;
                defDelta = 0;
                atkDelta = 0;
                hpDelta = 0;
                switch (state) {
                    // Backing out of the browse view closes the screen: both cursors reset, the
                    // engine mode is set, the engine's screen stack is emptied and trimmed, and
                    // subMenuOpen is raised.
                    case 0:
                        {
                            itemIndex = 0;
                            slotIndex = 0;
                            this.engine.setMode(0, 14, true);
                            this.engine.screens.removeAllElements();
                            this.engine.screens.trimToSize();
                            this.engine.subMenuOpen = true;
                            break;
                        }
                    // Closing the action list resets menuCursor and calls rebuild before returning
                    // to browsing.
                    case 1:
                        this.menuCursor = 0;
                        rebuild();
                        state = 0;
                        break;
                    case 2:
                        state = 0;
                        break;
                    // The socket cursor is reset so the next socket view starts at the first
                    // socket.
                    case 3:
                        socketCursor = 0;
                        state = 0;
                        break;
                    case 4:
                        state = 0;
                        break;
                    // The pickers return to the view that opened them: gems to the socket view,
                    // stones to the enchant view.
                    case 5:
                        this.menuCursor = 0;
                        state = 3;
                        break;
                    case 6:
                        this.menuCursor = 0;
                        state = 4;
                        break;
                    default:
                        break;
                }
                screen.clearKey();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                critDelta = 0;
                defDelta = 0;
                atkDelta = 0;
                hpDelta = 0;
                // From browsing, confirm opens the action list only for an occupied slot or a cell
                // that holds an entry; an empty cell leaves state at 0.
                if (state == 0) {
                    if (tab == 0 && this.engine.player.attrs[14 + slotIndex] > 0) {
                        buildActions(slotIndex);
                        state = 1;
                    }
                    if (tab == 1 && items != null && itemIndex < items.length) {
                        buildActions(itemIndex);
                        state = 1;
                    }
                } else if (state == 1) {
                    // options[menuCursor] is an actionFlags index: 0 equips, 2 uses one, 3 stores
                    // the id in skillSlots 4 or 5, 4 opens the enchant view, 5 the socket view, 6
                    // the detail view, and 7 discards.
                    switch (options[this.menuCursor]) {
                        case 0:
                            {
                                // Shows texts[102] followed by the entry's name from column 0
                                // before the equipment changes.
                                String[] name = {""};
                                GameCanvas.readData(this.engine.screen.dataTable, this.items[this.itemIndex][0], 0, 0,
                                        name, false);
                                DialogView.getInstance(this.engine)
                                        .show(new StringBuffer(String.valueOf(this.engine.texts[102]))
                                                .append(name[0]).toString(), null, 2);
                                // Types below 3 go to slot 0. The old item's adjustEquip(-1) and
                                // the unequip both read equipSlots[0] before the equip overwrites
                                // it, and the final adjustEquip(+1) then reads the new id from the
                                // same slot.
                                if (this.items[this.itemIndex][3] < 3) {
                                    this.adjustEquip(this.engine.player.equipSlots[0][0] - 1,
                                            this.items[this.itemIndex][3], -1);
                                    this.screen.setSprite(9, this.items[this.itemIndex][0] + 9);
                                    this.applyEffect(this.engine.player.equipSlots[0], 1, 0);
                                    this.applyEffect(this.items[this.itemIndex], 0, 0);
                                    this.adjustEquip(this.engine.player.equipSlots[0][0] - 1,
                                            this.engine.player.equipSlots[0][3], 1);
                                } else {
                                    // Other types map to slot type - 2 (type 3 to slot 1, type 7
                                    // to slot 5), whose attrs entry is attrs[type + 12]; that slot
                                    // is unequipped while it still holds the old item and only
                                    // then overwritten.
                                    this.adjustEquip(this.engine.player.equipSlots[this.items[this.itemIndex][3] - 2][0]
                                            - 1, this.items[this.itemIndex][3], -1);
                                    this.applyEffect(this.engine.player.equipSlots[this.items[this.itemIndex][3] - 2],
                                            1, this.items[this.itemIndex][3] - 2);
                                    // The entry is copied before applyEffect, which calls
                                    // adjustStock and refresh(2), so the closing adjustEquip uses
                                    // the values as selected rather than whatever items[itemIndex]
                                    // holds afterwards.
                                    byte[] selected = new byte[4];
                                    selected[0] = this.items[this.itemIndex][0];
                                    selected[1] = this.items[this.itemIndex][1];
                                    selected[2] = this.items[this.itemIndex][2];
                                    selected[3] = this.items[this.itemIndex][3];
                                    this.applyEffect(this.items[this.itemIndex], 0, this.items[this.itemIndex][3] - 2);
                                    this.adjustEquip(selected[0], selected[3], 1);
                                }
                                this.state = 0;
                                this.menuCursor = 0;
                                this.rebuild();
                                break;
                            }
                        case 2:
                            // Using a consumable takes one from its stack; when
                            // items[itemIndex][2] reads 1 or less after adjustStock, any of
                            // skillSlots 4 and 5 holding this id is cleared to -1.
                            this.engine.player.useConsumable(this.items[this.itemIndex][0]);
                            this.adjustStock(this.items[this.itemIndex][0], this.items[this.itemIndex][3], -1,
                                    this.items[this.itemIndex][1]);
                            if (this.items[this.itemIndex][2] <= 1) {
                                if (this.items[this.itemIndex][0] == this.engine.player.skillSlots[4]) {
                                    this.engine.player.skillSlots[4] = -1;
                                }
                                if (this.items[this.itemIndex][0] == this.engine.player.skillSlots[5]) {
                                    this.engine.player.skillSlots[5] = -1;
                                }
                            }
                            this.refresh(2);
                            this.state = 0;
                            this.menuCursor = 0;
                            this.rebuild();
                            break;
                        case 3:
                            // Ids below 3 go into skillSlots[4] and all others into skillSlots[5];
                            // nothing else changes.
                            if (this.items[this.itemIndex][0] < 3) {
                                this.engine.player.skillSlots[4] = this.items[this.itemIndex][0];
                            } else {
                                this.engine.player.skillSlots[5] = this.items[this.itemIndex][0];
                            }
                            this.state = 0;
                            this.menuCursor = 0;
                            this.rebuild();
                            break;
                        case 4:
                            this.state = 4;
                            this.menuCursor = 0;
                            this.rebuild();
                            break;
                        case 5:
                            this.state = 3;
                            this.menuCursor = 0;
                            this.rebuild();
                            break;
                        case 6:
                            // The description starts at its first line each time the detail view
                            // opens.
                            this.scrollOffset = 0;
                            this.state = 2;
                            this.menuCursor = 0;
                            this.rebuild();
                            break;
                        case 7:
                            // Entry id 7 cannot be discarded until questData[11][0] is 3;
                            // texts[110] is shown instead and the action list stays open.
                            if (this.items[this.itemIndex][0] == 7 && this.engine.questData[11][0] != 3) {
                                DialogView.getInstance(this.engine).show(this.engine.texts[110], null, 2);
                                break;
                            }
                            // After confirmation the whole stack goes (its count negated), skill
                            // slots holding the id are cleared and the view returns to browsing; a
                            // declined confirm leaves the action list open.
                            if (DialogView.getInstance(this.engine).confirm(this.engine.texts[91], 0)) {
                                this.adjustStock(this.items[this.itemIndex][0], this.items[this.itemIndex][3],
                                        -this.items[this.itemIndex][2], this.items[this.itemIndex][1]);
                                if (this.items[this.itemIndex][0] == this.engine.player.skillSlots[4]) {
                                    this.engine.player.skillSlots[4] = -1;
                                }
                                if (this.items[this.itemIndex][0] == this.engine.player.skillSlots[5]) {
                                    this.engine.player.skillSlots[5] = -1;
                                }
                                this.refresh(2);
                                this.state = 0;
                                this.menuCursor = 0;
                                this.rebuild();
                            }
                            break;
                        default:
                            break;
                    }
                } else if (state == 3) {
                    this.scrollOffset = 0;
                    // Confirm in the socket view collects every bag entry of type 10 into a fresh
                    // gemList of [id, count, bag index]; the picker opens even when there are
                    // none, and paint then shows the empty message.
                    this.engine.player.gemCount = countGems();
                    if (this.engine.player.gemCount > 0) {
                        this.engine.player.gemList = new byte[this.engine.player.gemCount][3];
                        byte count = 0;
                        for (int n = 0; n < items.length; n++) {
                            if (items[n][3] == 10) {
                                this.engine.player.gemList[count][0] = items[n][0];
                                this.engine.player.gemList[count][1] = items[n][2];
                                this.engine.player.gemList[count][2] = (byte) n;
                                count++;
                            }
                        }
                    }
                    state = 5;
                } else if (state == 4) {
                    this.scrollOffset = 0;
                    // The same collection for type 11 entries into stoneList, before the stone
                    // picker opens.
                    this.engine.player.stoneCount = countStones();
                    if (this.engine.player.stoneCount > 0) {
                        this.engine.player.stoneList = new byte[this.engine.player.stoneCount][3];
                        byte count = 0;
                        for (int n = 0; n < items.length; n++) {
                            if (items[n][3] == 11) {
                                this.engine.player.stoneList[count][0] = items[n][0];
                                this.engine.player.stoneList[count][1] = items[n][2];
                                this.engine.player.stoneList[count][2] = (byte) n;
                                count++;
                            }
                        }
                    }
                    state = 6;
                } else if (state == 5) {
                    if (this.engine.player.gemCount > 0) {
                        // The gem id written into the socket is column 2 of the chosen gem's row;
                        // setSlot reads menuCursor to find the bag entry to consume, so menuCursor
                        // is reset only after it returns.
                        setSlot(itemIndex, GameCanvas.readData(screen.dataTable,
                                this.engine.player.gemList[this.menuCursor][0] + this.engine.player.itemIndexOffset, 2, 0,
                                null, false));
                        this.menuCursor = 0;
                        state = 3;
                    }
                } else if (state == 6 && this.engine.player.stoneCount > 0) {
                    // Likewise for stones: column 2 of the chosen stone's row becomes the enchant
                    // level, and menuCursor is reset after setEnchant has used it.
                    setEnchant(itemIndex, GameCanvas.readData(screen.dataTable,
                            this.engine.player.stoneList[this.menuCursor][0] + this.engine.player.itemIndexOffset, 2, 0, null,
                            false));
                    this.menuCursor = 0;
                    state = 4;
                }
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
                critDelta = 0;
                defDelta = 0;
                atkDelta = 0;
                hpDelta = 0;
                if (state == 0) {
                    switch (tab) {
                        case 0:
                            // From the lower slots (4 and 5), a down move jumps to the first grid
                            // cell; otherwise the slots move as a grid passed as 3 rows, 2 columns
                            // and last index 5, in the same argument order as the bag grid call
                            // below.
                            if (slotIndex >= 4 && (key == -2 || key == Canvas.KEY_NUM8)) {
                                tab = 1;
                                slotIndex = 0;
                                itemIndex = 0;
                                break;
                            }
                            slotIndex = (short) moveCursor(slotIndex, 3, 2, 5, key);
                            break;
                        case 1:
                            {
                                // From the grid's top row, an up move jumps back to slot 4.
                                if (itemIndex < grid[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
                                    tab = 0;
                                    slotIndex = 4;
                                    itemIndex = 0;
                                    break;
                                }
                                // Rows use the same ceiling division as paint, and the last
                                // reachable index is itemCount - 1, so the cursor can rest on
                                // cells past the entries held.
                                int rows = this.itemCount / grid[0] + (this.itemCount % grid[0] + (grid[0] - 1)) / grid[0];
                                itemIndex = (short) moveCursor(itemIndex, rows, grid[0], this.itemCount - 1, key);
                                break;
                            }
                        default:
                            break;
                    }
                } else if (state == 1) {
                    // In the action list the cursor moves within options.length.
                    this.menuCursor = (byte) GameCanvas.moveSelection(this.menuCursor, options.length, key, 2);
                } else if (state == 2) {
                    // The description scrolls only when it has more lines than fit; 10 lines with
                    // 7 visible pass a range of 10 - 7 + 1 = 4.
                    int visibleLines = 110 / screen.lineHeight;
                    if (pageLines.length > visibleLines) {
                        this.scrollOffset = GameCanvas.moveSelection(this.scrollOffset, pageLines.length - visibleLines + 1,
                                key, 2);
                    }
                } else if (state == 3) {
                    // socketCursor moves within the socket count of the item in view.
                    byte sockets = socketCount(tab == 1 ? items[itemIndex][0]
                            : this.engine.player.attrs[14 + slotIndex] - 1);
                    socketCursor = (byte) GameCanvas.moveSelection(socketCursor, sockets, key, 1);
                } else if (state == 5) {
                    if (this.engine.player.gemCount > 0) {
                        this.menuCursor = (byte) GameCanvas.moveSelection(this.menuCursor, this.engine.player.gemCount,
                                key, 2);
                        // Keeps the cursor inside the four visible rows: cursor 5 sets
                        // scrollOffset 2, so rows 2 to 5 show with the cursor on the last; cursors
                        // 0 to 2 leave scrollOffset as it was.
                        if (this.menuCursor > 2) {
                            this.scrollOffset = (short) (this.menuCursor - 3);
                        }
                    }
                } else if (state == 6 && this.engine.player.stoneCount > 0) {
                    this.menuCursor = (byte) GameCanvas.moveSelection(this.menuCursor, this.engine.player.stoneCount, key,
                            2);
                    if (this.menuCursor > 2) {
                        this.scrollOffset = (short) (this.menuCursor - 3);
                    }
                }
                screen.clearKey();
                break;
            default:
                break;
        }
        // Any key, handled or not, sets screenId to 1 and requests a repaint.
        screenId = 1;
        this.engine.dirtyFlags |= 1;
    }

    // Computes the stat changes shown while an item is selected, compared with what is equipped now.
    private void previewEffect(byte[] item) {
        // Works in two halves, the selected item and the equipped counterpart, summing each into
        // HP, attack, defence, str, vit, agi and crit, then turns the differences into the four
        // displayed deltas. For armour the counterpart is attrs[12 + type]; for other types it is
        // attrs[12 + max(type, 2)].
        critDelta = 0;
        defDelta = 0;
        atkDelta = 0;
        hpDelta = 0;
        short curHp = 0;
        short curAtk = 0;
        short curDef = 0;
        short curStr = 0;
        short curVit = 0;
        short curAgi = 0;
        short curCrit = 0;
        short newHp = 0;
        short newAtk = 0;
        short newStr = 0;
        short newVit = 0;
        short newAgi = 0;
        short newCrit = 0;
        int newSetBonus = 0;
        short newDef;
        // Types 3 to 6 take the armour path with set bonuses; types below 3 and type 7 take the
        // attack path with enchant crit.
        if (item[3] > 2 && item[3] < 7) {
            // armour pieces: a full matching set grants a set bonus
            switch (item[3]) {
                // Each case tests the three armour slots other than the one the item would fill
                // (type 3 skips attrs[15], type 4 skips attrs[16], and so on), and the item's own
                // id is raised by one to compare like with like against the stored attrs values.
                case 3:
                    if (this.engine.armourSetOf((short) (item[0] + 1)) > 0
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[16])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[17])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[18])) {
                        newSetBonus = 25;
                    }
                    break;
                case 4:
                    if (this.engine.armourSetOf((short) (item[0] + 1)) > 0
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[15])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[17])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[18])) {
                        newSetBonus = 25;
                    }
                    break;
                case 5:
                    if (this.engine.armourSetOf((short) (item[0] + 1)) > 0
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[15])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[16])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[18])) {
                        newSetBonus = 25;
                    }
                    break;
                case 6:
                    if (this.engine.armourSetOf((short) (item[0] + 1)) > 0
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[15])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[16])
                            && this.engine.armourSetOf((short) (item[0] + 1)) == this.engine.armourSetOf(this.engine.player.attrs[17])) {
                        newSetBonus = 25;
                    }
                    break;
                default:
                    break;
            }
            // Column 2 is a bit mask of the stats the row carries, and each set bit takes the next
            // column from 3 on, so the values are packed: mask 0b10101 reads bit 0 from column 3
            // as HP, bit 2 from column 4 as str and bit 4 from column 5 as agi. A set bit 1 still
            // uses up a column but adds nothing.
            byte statMask = (byte) GameCanvas.readData(this.engine.screen.dataTable, item[0], 2, 0, null, false);
            newDef = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], 7, 0, null, false);
            byte column = 0;
            if (statMask > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((statMask >> bit & 1) == 1) {
                        short value = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], column + 3, 0, null,
                                false);
                        switch (bit) {
                            case 0:
                                newHp += value;
                                break;
                            case 2:
                                newStr += value;
                                break;
                            case 3:
                                newVit += value;
                                break;
                            case 4:
                                newAgi += value;
                                // Each point of agi also counts as 3 HP, matching how gem agi
                                // changes maxHp in applyEffect and setSlot.
                                newHp += value * 3;
                                break;
                            default:
                                break;
                        }
                        column++;
                    }
                }
            }
            // With a completed set, each piece's set mask (column 8) is walked like the stat mask,
            // reading from column 9 on, and bit 0 adds crit; for the piece the item replaces, the
            // item's own row is read instead of attrs.
            for (int piece = 1; piece < 5; piece++) {
                if (newSetBonus > 0) {
                    byte setMask;
                    if (item[3] - 2 == piece) {
                        setMask = (byte) GameCanvas.readData(this.engine.screen.dataTable, item[0], 8, 0, null, false);
                    } else {
                        setMask = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                                this.engine.player.attrs[piece + 14] - 1, 8, 0, null, false);
                    }
                    if (setMask > 0 && newSetBonus > 0) {
                        byte setColumn = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if ((setMask >> bit & 1) == 1) {
                                short value;
                                if (item[3] - 2 == piece) {
                                    value = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], setColumn + 9,
                                            0, null, false);
                                } else {
                                    value = (short) GameCanvas.readData(this.engine.screen.dataTable,
                                            this.engine.player.attrs[piece + 14] - 1, setColumn + 9, 0, null, false);
                                }
                                if (bit == 0) {
                                    newCrit += value;
                                }
                                setColumn++;
                            }
                        }
                    }
                }
            }
            // The current set counts only when attrs[15] is occupied and all four armour slots
            // share the same set above 0.
            int curSetBonus = 0;
            if (this.engine.player.attrs[15] != 0 && this.engine.armourSetOf(this.engine.player.attrs[15]) > 0
                    && this.engine.armourSetOf(this.engine.player.attrs[15]) == this.engine.armourSetOf(this.engine.player.attrs[16])
                    && this.engine.armourSetOf(this.engine.player.attrs[15]) == this.engine.armourSetOf(this.engine.player.attrs[17])
                    && this.engine.armourSetOf(this.engine.player.attrs[15]) == this.engine.armourSetOf(this.engine.player.attrs[18])) {
                curSetBonus = 25;
            }
            // The equipped counterpart is attrs[12 + type] - 1, the same slot the equip action
            // would replace.
            byte curStatMask = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                    this.engine.player.attrs[12 + item[3]] - 1, 2, 0, null, false);
            curDef = (short) GameCanvas.readData(this.engine.screen.dataTable, this.engine.player.attrs[12 + item[3]] - 1,
                    7, 0, null, false);
            byte curColumn = 0;
            if (curStatMask > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((curStatMask >> bit & 1) == 1) {
                        short value = (short) GameCanvas.readData(this.engine.screen.dataTable,
                                this.engine.player.attrs[12 + item[3]] - 1, curColumn + 3, 0, null, false);
                        switch (bit) {
                            case 0:
                                curHp += value;
                                break;
                            case 2:
                                curStr += value;
                                break;
                            case 3:
                                curVit += value;
                                break;
                            case 4:
                                curAgi += value;
                                curHp += value * 3;
                                break;
                            default:
                                break;
                        }
                        curColumn++;
                    }
                }
            }
            for (int piece = 1; piece < 5; piece++) {
                byte setMask;
                if (curSetBonus > 0 && (setMask = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                        this.engine.player.attrs[piece + 14] - 1, 8, 0, null, false)) > 0 && curSetBonus > 0) {
                    byte setColumn = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((setMask >> bit & 1) == 1) {
                            short value = (short) GameCanvas.readData(this.engine.screen.dataTable,
                                    this.engine.player.attrs[piece + 14] - 1, setColumn + 9, 0, null, false);
                            if (bit == 0) {
                                curCrit += value;
                            }
                            setColumn++;
                        }
                    }
                }
            }
        } else {
            // Non-armour rows add attack from column 6 and carry a second mask in column 8 whose
            // bit 0 is crit, read from column 9 on.
            newAtk = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], 6, 0, null, false);
            newDef = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], 7, 0, null, false);
            byte statMask = (byte) GameCanvas.readData(this.engine.screen.dataTable, item[0], 2, 0, null, false);
            byte column = 0;
            if (statMask > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((statMask >> bit & 1) == 1) {
                        short value = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], column + 3, 0, null,
                                false);
                        switch (bit) {
                            case 0:
                                newHp += value;
                                break;
                            case 2:
                                newStr += value;
                                break;
                            case 3:
                                newVit += value;
                                break;
                            case 4:
                                newAgi += value;
                                newHp += value * 3;
                                break;
                            default:
                                break;
                        }
                        column++;
                    }
                }
            }
            byte extraMask;
            if ((extraMask = (byte) GameCanvas.readData(this.engine.screen.dataTable, item[0], 8, 0, null, false)) > 0) {
                byte extraColumn = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if ((extraMask >> bit & 1) == 1) {
                        short value = (short) GameCanvas.readData(this.engine.screen.dataTable, item[0], extraColumn + 9, 0,
                                null, false);
                        if (bit == 0) {
                            newCrit += value;
                        }
                        extraColumn++;
                    }
                }
            }
            int newEnchantBonus = 0;
            // Enchant crit follows the rule paint uses, but is skipped for type 7: level 3 adds
            // 10.
            if (item[4] % 3 == 0 && item[4] > 0 && item[3] != 7) {
                newEnchantBonus = (item[4] / 3 + 1) * 5;
            }
            newCrit += newEnchantBonus;
            // Types 0 and 1 compare against attrs[14], the weapon slot; an empty slot gives -1 and
            // leaves every current value at 0 apart from the weapon enchant bonus below, so the
            // preview shows the item's full stats.
            if (this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1 >= 0) {
                curAtk = (short) GameCanvas.readData(this.engine.screen.dataTable,
                        this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1, 6, 0, null, false);
                curDef = (short) GameCanvas.readData(this.engine.screen.dataTable,
                        this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1, 7, 0, null, false);
                byte curStatMask = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                        this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1, 2, 0, null, false);
                byte curColumn = 0;
                if (curStatMask > 0) {
                    for (int bit = 0; bit < 5; bit++) {
                        if ((curStatMask >> bit & 1) == 1) {
                            short value = (short) GameCanvas.readData(this.engine.screen.dataTable,
                                    this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1,
                                    curColumn + 3, 0, null, false);
                            switch (bit) {
                                case 0:
                                    curHp += value;
                                    break;
                                case 2:
                                    curStr += value;
                                    break;
                                case 3:
                                    curVit += value;
                                    break;
                                case 4:
                                    curAgi += value;
                                    curHp += value * 3;
                                    break;
                                default:
                                    break;
                            }
                            curColumn++;
                        }
                    }
                }
                byte curExtraMask;
                if ((curExtraMask = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                        this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1, 8, 0, null,
                        false)) > 0) {
                    byte curExtraColumn = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((curExtraMask >> bit & 1) == 1) {
                            short value = (short) GameCanvas.readData(this.engine.screen.dataTable,
                                    this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1,
                                    curExtraColumn + 9, 0, null, false);
                            if (bit == 0) {
                                curCrit += value;
                            }
                            curExtraColumn++;
                        }
                    }
                }
            }
            // The current enchant bonus reads the weapon slot's level whatever the item type,
            // except type 7.
            int curEnchantBonus = 0;
            if (this.engine.player.equipSlots[0][4] % 3 == 0 && this.engine.player.equipSlots[0][4] > 0 && item[3] != 7) {
                curEnchantBonus = (this.engine.player.equipSlots[0][4] / 3 + 1) * 5;
            }
            curCrit += curEnchantBonus;
        }
        // gems socketed in the item that is equipped now
        byte currentSockets;
        // The socket owner is derived from the type in the same way: max(type, 2), then minus 2 as
        // the equipSlots index, so types 0 to 2 compare against slot 0.
        if (this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)] - 1 >= 0
                && (currentSockets = socketCount(this.engine.player.attrs[12 + (item[3] > 1 ? item[3] : 2)]
                        - 1)) > 0) {
            for (int socket = 0; socket < currentSockets; socket++) {
                byte gem;
                // Bytes 5 onward of the equipped slot hold gem ids; columns 3 to 6 of each gem row
                // give str, vit, agi (plus 3 HP per point) and crit, and zero values are skipped.
                if ((gem = this.engine.player.equipSlots[(item[3] > 1 ? item[3] : 2) - 2][socket + 5]) > 0) {
                    for (int stat = 0; stat < 4; stat++) {
                        byte value;
                        if ((value = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                                gem + this.engine.player.itemIndexOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                            switch (stat) {
                                case 0:
                                    curStr += value;
                                    break;
                                case 1:
                                    curVit += value;
                                    break;
                                case 2:
                                    curAgi += value;
                                    curHp += value * 3;
                                    break;
                                case 3:
                                    curCrit += value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // gems socketed in the selected item
        byte newSockets;
        // The selected bag entry carries its own gem ids in bytes 5 onward, read with the same
        // column mapping.
        if ((newSockets = socketCount(item[0])) > 0) {
            for (int socket = 0; socket < newSockets; socket++) {
                byte gem;
                if ((gem = item[socket + 5]) > 0) {
                    for (int stat = 0; stat < 4; stat++) {
                        byte value;
                        if ((value = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                                gem + this.engine.player.itemIndexOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                            switch (stat) {
                                case 0:
                                    newStr += value;
                                    break;
                                case 1:
                                    newVit += value;
                                    break;
                                case 2:
                                    newAgi += value;
                                    newHp += value * 3;
                                    break;
                                case 3:
                                    newCrit += value;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // The deltas repeat the integer division of the displayed formulas, so rounding shows:
        // with stats[7] = 11 and 2 more str, attack changes by 13 / 2 - 11 / 2 = 1 on top of the
        // weapon difference. Defence also adds the agi difference whole, and crit adds the change
        // in stats[8] / 20.
        hpDelta = newHp - curHp;
        atkDelta = newAtk - curAtk + (this.engine.player.stats[7] + newStr - curStr) / 2 - this.engine.player.stats[7] / 2;
        defDelta = newDef - curDef + (this.engine.player.stats[8] + newVit - curVit) / 2 - this.engine.player.stats[8] / 2
                + newAgi - curAgi;
        critDelta = newCrit - curCrit + (this.engine.player.stats[8] + newVit - curVit) / 20
                - this.engine.player.stats[8] / 20;
    }

    // mode 0 equips the item into the slot, mode 1 puts the slot's item back into the bag
    private void applyEffect(byte[] item, int mode, int slot) {
        // Only socketed gem stats change here; the equip action pairs these calls with adjustEquip
        // for the rest.
        switch (mode) {
            case 0:
                {
                    // Equipping stores the id plus one in both equipSlots[slot][0] and attrs[slot
                    // + 14], so zero still means empty, and copies bytes 1 to 7 as they are,
                    // including the count and the gem ids.
                    this.engine.player.equipSlots[slot][0] = (byte) (item[0] + 1);
                    this.engine.player.equipSlots[slot][1] = item[1];
                    this.engine.player.equipSlots[slot][2] = item[2];
                    this.engine.player.equipSlots[slot][3] = item[3];
                    this.engine.player.equipSlots[slot][4] = item[4];
                    this.engine.player.equipSlots[slot][5] = item[5];
                    this.engine.player.equipSlots[slot][6] = item[6];
                    this.engine.player.equipSlots[slot][7] = item[7];
                    this.engine.player.attrs[slot + 14] = (byte) (item[0] + 1);
                    byte sockets;
                    // For each filled socket, gem stats 0 to 2 add to stats[7] to stats[9] (stat 2
                    // also adds 3 maxHp per point) and stat 3 adds to bonuses[0].
                    if ((sockets = socketCount(item[0])) > 0) {
                        for (int socket = 0; socket < sockets; socket++) {
                            byte gem;
                            if ((gem = this.engine.player.equipSlots[slot][socket + 5]) > 0) {
                                for (int stat = 0; stat < 4; stat++) {
                                    byte value;
                                    if ((value = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                                            gem + this.engine.player.itemIndexOffset + 6 - 1, stat + 3, 0, null, false)) != 0) {
                                        if (stat < 3) {
                                            this.engine.player.stats[stat + 7] += value;
                                            if (stat == 2) {
                                                this.engine.player.maxHp += value * 3;
                                            }
                                        } else {
                                            this.engine.player.bonuses[0] += value;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The entry's whole count is taken from the bag stock, and refresh(2) is
                    // called before returning.
                    adjustStock(item[0], item[3], -item[2], item[1]);
                    refresh(2);
                    return;
                }
            case 1:
                {
                    // Unequipping builds a bag entry with the id lowered back by one and a count
                    // of 1.
                    byte[] unequipped = new byte[8];
                    unequipped[0] = (byte) (item[0] - 1);
                    unequipped[1] = item[1];
                    unequipped[2] = 1;
                    unequipped[3] = item[3];
                    unequipped[4] = item[4];
                    unequipped[5] = item[5];
                    unequipped[6] = item[6];
                    unequipped[7] = item[7];
                    // An empty slot (stored id 0) gives -1, so nothing is added to the bag and no
                    // gem stats are removed.
                    if (unequipped[0] >= 0) {
                        this.engine.player.bagItems.addElement(unequipped);
                        // The new entry is appended to bagItems and passed to map.updateItem with
                        // its id, type and count.
                        this.engine.map.updateItem(unequipped[0], unequipped[3], unequipped[2], true);
                        byte sockets;
                        // Gem stats come off by the reverse of the equip rule; socketCount takes
                        // the bag id, hence item[0] - 1.
                        if ((sockets = socketCount(item[0] - 1)) > 0) {
                            for (int socket = 0; socket < sockets; socket++) {
                                byte gem;
                                if ((gem = this.engine.player.equipSlots[slot][socket + 5]) > 0) {
                                    for (int stat = 0; stat < 4; stat++) {
                                        byte value;
                                        if ((value = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                                                gem + this.engine.player.itemIndexOffset + 6 - 1, stat + 3, 0, null,
                                                false)) != 0) {
                                            if (stat < 3) {
                                                this.engine.player.stats[stat + 7] -= value;
                                                if (stat == 2) {
                                                    this.engine.player.maxHp -= value * 3;
                                                }
                                            } else {
                                                this.engine.player.bonuses[0] -= value;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Looks up column 0 in the same table and row the detail view uses for the entry: the equipped
     * attrs value minus one, the bag id for types below 8, byte 1 plus itemIndexOffset for types 8
     * to 12, and materialTable for 13 and above. The one-element array is passed to readData and
     * its first element is returned.
     */
    private String getItemName(int index) {
        String[] name = {""};
        if (tab == 0) {
            if (engine.player.attrs[index + 14] > 0) {
                GameCanvas.readData(screen.dataTable, engine.player.attrs[index + 14] - 1, 0, 0, name, false);
            }
        } else if (tab == 1 && items != null && index < items.length) {
            if (items[index][3] >= 13) {
                GameCanvas.readData(screen.materialTable, items[index][1] - engine.player.fruitIndexBase, 0, 0, name, false);
            } else if (items[index][3] >= 8) {
                GameCanvas.readData(screen.dataTable, items[index][1] + engine.player.itemIndexOffset, 0, 0, name, false);
            } else {
                GameCanvas.readData(screen.dataTable, items[index][0], 0, 0, name, false);
            }
        }
        return name[0];
    }

    /**
     * Marks the available actions in actionFlags by index, then compacts the marked indices in
     * ascending order into a new options array; for example, flags 0, 4, 5, 6 and 7 become options
     * {0, 4, 5, 6, 7}.
     */
    private void buildActions(int index) {
        byte count = 0;
        if (tab == 0) {
            // For an equipped slot this sets the detail flag, the socket flag when its item has
            // sockets, and the enchant flag for slot 0 only; it sets neither the equip nor the
            // discard flag.
            if (this.engine.player.attrs[index + 14] > 0) {
                actionFlags[6] = 1;
                if (socketCount(this.engine.player.attrs[index + 14] - 1) > 0) {
                    actionFlags[5] = 1;
                }
                if (index == 0) {
                    actionFlags[4] = 1;
                }
            }
        } else if (tab == 1 && items != null && index < items.length) {
            actionFlags[6] = 1;
            // Bag types below 8 get equip, plus sockets and enchant where they apply; types 8 and
            // 9 get use and the skill-slot action; types 10 and above get only detail and discard,
            // which every bag entry receives.
            if (items[index][3] < 10) {
                if (items[index][3] >= 8) {
                    actionFlags[2] = 1;
                    actionFlags[3] = 1;
                } else {
                    actionFlags[0] = 1;
                    if (socketCount(items[index][0]) > 0) {
                        actionFlags[5] = 1;
                    }
                    if (items[index][3] == 1 || items[index][3] == 2) {
                        actionFlags[4] = 1;
                    }
                }
            }
            actionFlags[7] = 1;
        }
        // Two passes: the first counts the marked flags to size options, the second fills it.
        for (int n = 0; n < actionFlags.length; n++) {
            if (actionFlags[n] == 1) {
                count++;
            }
        }
        options = new byte[count];
        byte next = 0;
        for (int n = 0; n < actionFlags.length; n++) {
            if (actionFlags[n] == 1) {
                options[next] = (byte) n;
                next++;
            }
        }
    }

    /**
     * Counts the bag entries of type 11; a null items array counts as zero.
     */
    private byte countStones() {
        if (items == null) {
            return 0;
        }
        byte count = 0;
        for (int n = 0; n < items.length; n++) {
            if (items[n][3] == 11) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the bag entries of type 10; a null items array counts as zero.
     */
    private byte countGems() {
        if (items == null) {
            return 0;
        }
        byte count = 0;
        for (int n = 0; n < items.length; n++) {
            if (items[n][3] == 10) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the enchant level to the weapon slot (tab 0) or to the selected bag entry (tab 1),
     * then consumes one stone from the bag entry that stoneList[menuCursor] points to, so
     * menuCursor must still be on the chosen stone. No stat is stored for the level; paint and
     * previewEffect derive its crit bonus from it.
     */
    private void setEnchant(int index, int enchant) {
        if (tab == 0) {
            engine.player.equipSlots[0][4] = (byte) enchant;
        } else if (tab == 1) {
            items[index][4] = (byte) enchant;
            // The bagItems element at the same position as items[index] gets the same level.
            for (int n = 0; n < engine.player.bagItems.size(); n++) {
                if (index == n) {
                    ((byte[]) engine.player.bagItems.elementAt(n))[4] = (byte) enchant;
                }
            }
        }
        // The stone's position in items comes from byte 2 of its stoneList row, recorded when the
        // picker opened.
        adjustStock(items[engine.player.stoneList[menuCursor][2]][0], items[engine.player.stoneList[menuCursor][2]][3], -1,
                items[engine.player.stoneList[menuCursor][2]][1]);
        refresh(2);
    }

    /**
     * Puts gemId into socket socketCursor of the equipped slot under slotIndex (tab 0) or of the
     * selected bag entry (tab 1), then consumes one gem from the bag entry that
     * gemList[menuCursor] points to.
     */
    private void setSlot(int index, int gemId) {
        if (tab == 0) {
            // Only an equipped item changes stats: a filled socket's old gem is taken off first
            // with the applyEffect column mapping, and stat 2 also removes 3 maxHp per point,
            // which is why paint clamps hp.
            if (this.engine.player.equipSlots[slotIndex][5 + socketCursor] > 0) {
                for (int stat = 0; stat < 4; stat++) {
                    byte value;
                    if ((value = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                            this.engine.player.equipSlots[slotIndex][5 + socketCursor] + this.engine.player.itemIndexOffset + 6
                                    - 1, stat + 3, 0, null, false)) != 0) {
                        if (stat < 3) {
                            this.engine.player.stats[stat + 7] -= value;
                            if (stat == 2) {
                                this.engine.player.maxHp -= value * 3;
                            }
                        } else {
                            this.engine.player.bonuses[0] -= value;
                        }
                    }
                }
            }
            // The new gem's stats are added after its id is stored, read back from the slot.
            this.engine.player.equipSlots[slotIndex][5 + socketCursor] = (byte) gemId;
            for (int stat = 0; stat < 4; stat++) {
                byte value;
                if ((value = (byte) GameCanvas.readData(this.engine.screen.dataTable,
                        this.engine.player.equipSlots[slotIndex][5 + socketCursor] + this.engine.player.itemIndexOffset + 6 - 1,
                        stat + 3, 0, null, false)) != 0) {
                    if (stat < 3) {
                        this.engine.player.stats[stat + 7] += value;
                        if (stat == 2) {
                            this.engine.player.maxHp += value * 3;
                        }
                    } else {
                        this.engine.player.bonuses[0] += value;
                    }
                }
            }
        } else if (tab == 1) {
            // A bag entry is not worn, so only its bytes change, in items and in the bagItems
            // element at the same position.
            items[index][5 + socketCursor] = (byte) gemId;
            for (int n = 0; n < this.engine.player.bagItems.size(); n++) {
                if (index == n) {
                    ((byte[]) this.engine.player.bagItems.elementAt(n))[5 + socketCursor] = (byte) gemId;
                }
            }
        }
        // The consumed gem is found by the bag index saved in gemList when the picker opened.
        adjustStock(items[this.engine.player.gemList[menuCursor][2]][0], items[this.engine.player.gemList[menuCursor][2]][3],
                -1, items[this.engine.player.gemList[menuCursor][2]][1]);
        refresh(2);
    }
}
