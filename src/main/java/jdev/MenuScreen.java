/*
 * Draws a two-column menu of eight labelled panels with a bobbing cursor and moves the selection
 * from key presses. Every panel corner comes from GameCanvas.layoutPoint on layout
 * BaseScreen.screenId: points 2 and 3 bound the backdrop panel, and pairs (4,5) through (18,19)
 * give the top-left and bottom-right of each item panel. handleKey updates col, row and selected,
 * which paint reads to place the cursor, and opens the chosen screen on confirm.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
	public MenuScreen(AppContext context) {
		super(context);
		screen = context.screen;
	}

	final void paint(Graphics g) {
		drawBackground(g, BaseScreen.screenId, 0);
		short[] start;
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.screenId, 2);
		short left = start[0];
		short top = start[1];
		short[] end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 3);
		// Width mirrors the left edge, so the panel is centred horizontally.
		screen.drawPanel(g, left, top, GameCanvas.width - (left << 1),
				end[1] - top, 16772548, 16, 16, 0, 5, 3);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 4);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 5);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		// The label sits centred on the panel, three pixels below its top.
		GameCanvas.drawOutlinedString("\u5c5e\u6027", (left + end[0])
				/ 2, top + 3, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 6);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 7);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u7269\u54c1", (left + end[0])
				/ 2, top + 3, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 8);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 9);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u6280\u80fd", (left + end[0])
				/ 2, top + 3, g,5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 10);
		left = start[0];
		top = start[1];
		end =screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 11);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u4efb\u52a1", (left + end[0])
				/ 2, top + 3, g,5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 12);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 13);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u5730\u56fe", (left + end[0])
				/ 2, top + 3, g,5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 14);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 15);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u4fee\u884c", (left + end[0])
				/ 2, top + 3, g,5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 16);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 17);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u7cfb\u7edf", (left + end[0])
				/ 2, top + 3, g,5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
		start = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 18);
		left = start[0];
		top = start[1];
		end = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 19);
		screen.drawPanel(g, left, top, end[0] - left,
				end[1] - top, 16776422, 16, 16, 0, 5, 2);
		// The last item uses a different first colour value from the others.
		GameCanvas.drawOutlinedString("\u79d8\u7c4d", (left + end[0])
				/ 2, top + 3, g,16711680, 13669736, Graphics.TOP | Graphics.HCENTER);
		
		/* cursor bobbing over the selected item */
		short[] point = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.screenId, (selected << 1) + 5);
		int cursorX = point[0] -20;
		int cursorY = point[1] -15;
		if (cursorX != -1 && cursorY != -1) {
			// Yields 1, 1, 2, 2, 3, 3 as ticks[0] runs 0 to 5, shifting the cursor diagonally
			// every two ticks.
			int animOffset = AppContext.ticks[0] / 2 % 3 + 1;
			screen.drawSprite(g, screen.hudSprite, cursorX + animOffset, cursorY + animOffset, 5, 2, null);
		}
		point = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.screenId, 1);
		// The corner is placed mirrored from point 1 against the right edge.
		drawSoftKeys(g, GameCanvas.width - point[0], point[1], 3);
		// A full paint clears every pending repaint flag.
		AppContext.dirtyFlags = 0;
	}

	/**
	 * Key -7 closes the menu and returns before the layout reset below; every other key, handled
	 * or not, resets screenId to 8 and requests a repaint.
	 */
	final void handleKey(int key) {
		switch (key) {
		case -7:
			AppContext.subMenuOpen = false;
			dismiss();
			return;
		case -1:
		case -2:
		case -3:
		case -4:
		case Canvas.KEY_NUM8:
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM4:
		case Canvas.KEY_NUM2:
			// The digit keys 2, 4, 6 and 8 move the cursor like the arrow codes.
			col = (byte) GameCanvas.moveSelection(col, 2, key, 5);
			row = (byte) GameCanvas.moveSelection(row, 4, key, 6);
			// Items are numbered row by row, two per row: column 1, row 2 gives item 5.
			selected = (byte) (col + (row << 1));
			screen.clearKey();
			break;
		case Canvas.KEY_NUM5:
		case -6:
		case -5:
			// Sub-screens are numbered from 6, one per item, and the pending queue is emptied
			// before one opens.
			AppContext.setMode(0, selected + 6, true);
			AppContext.screens.removeAllElements();
			AppContext.screens.trimToSize();
			AppContext.subMenuOpen = true;
			screen.clearKey();
			break;
		default:
			break;
		}
		BaseScreen.screenId = 8;
		AppContext.dirtyFlags |= 1;
	}

}
