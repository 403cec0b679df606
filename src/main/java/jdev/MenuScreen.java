/*
 * Draws a two-column menu of eight labelled panels with a bobbing cursor and moves the selection
 * from key presses. Every panel corner comes from gfx.anchor on layout BaseScreen.layoutId: points
 * 2 and 3 bound the backdrop panel, and pairs (4,5) through (18,19) give the top-left and
 * bottom-right of each item panel. handleKey updates column, row and selected, which paintMenu
 * reads to place the cursor, and opens the chosen screen on confirm.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends BaseScreen {
	public MenuScreen(AppContext gc) {
		super(gc);
		screen = gc.screen;
	}

	final void paint(Graphics g) {
		drawBackground(g, BaseScreen.screenId, 0);
		short[] mn;
		Object im = null;
		int _5 = 0;
		int _15 = 0;
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.screenId, 2);
		short alentx = mn[0];
		short aytowardsp = mn[1];
		short[] suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 3);
		// Width mirrors the left edge, so the panel is centred horizontally.
		screen.drawPanel(g, alentx, aytowardsp, GameCanvas.width - (alentx << 1),
				suavpenuh[1] - aytowardsp, 16772548, 16, 16, 0, 5, 3);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 4);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 5);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		// The label sits centred on the panel, three pixels below its top.
		GameCanvas.drawOutlinedString("\u5c5e\u6027", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g, 5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 6);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 7);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u7269\u54c1", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g, 5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 8);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 9);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u6280\u80fd", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 10);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh =screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 11);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u4efb\u52a1", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 12);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 13);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u5730\u56fe", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 14);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 15);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u4fee\u884c", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 16);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 17);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawOutlinedString("\u7cfb\u7edf", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 18);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.screenId, 19);
		screen.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		// The last item uses a different first colour value from the others.
		GameCanvas.drawOutlinedString("\u79d8\u7c4d", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,16711680, 13669736, 17);
		
		/* cursor bobbing over the selected item */
		short[] mnn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.screenId, (selected << 1) + 5);
		int al = (int) mnn[0] -20;
		int uz = (int) mnn[1] -15;
		if (al != -1 && uz != -1) {
			// Yields 1, 1, 2, 2, 3, 3 as ticks[0] runs 0 to 5, shifting the cursor diagonally
			// every two ticks.
			int ox = AppContext.ticks[0] / 2 % 3 + 1;
			screen.drawSprite(g, screen.hudSprite, al + ox, uz + ox, 5, 2, null);
		}
		mnn = screen.layoutPoint(null, screen.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.screenId, 1);
		// The corner is placed mirrored from point 1 against the right edge.
		drawSoftKeys(g, GameCanvas.width - mnn[0], mnn[1], 3);
		// A full paint clears every pending repaint flag.
		AppContext.dirtyFlags = 0;
	}

	/**
	 * Key -7 closes the menu and returns before the layout reset below; every other key, handled
	 * or not, resets layoutId to 8 and requests a repaint.
	 */
	final void handleKey(int k) {
		switch (k) {
		case -7:
			AppContext.subMenuOpen = false;
			dismiss();
			return;
		case -1:
		case -2:
		case -3:
		case -4:
		case 56:
		case 54:
		case 52:
		case 50:
			// 50, 52, 54 and 56 are the digit keys 2, 4, 6 and 8, moving the cursor like the arrow
			// codes.
			col = (byte) GameCanvas.moveSelection(col, 2, k, 6 - 1);
			row = (byte) GameCanvas.moveSelection(row, 4, k, 7 - 1);
			// Items are numbered row by row, two per row: column 1, row 2 gives item 5.
			selected = (byte) (col + (row << 1));
			screen.refresh();
			break;
		case 53:
		case -6:
		case -5:
			// Sub-screens are numbered from 6, one per item, and the pending queue is emptied
			// before one opens.
			AppContext.setMode(0, selected + 6, true);
			AppContext.screens.removeAllElements();
			AppContext.screens.trimToSize();
			AppContext.subMenuOpen = true;
			screen.refresh();
			break;
		default:
			break;
		}
		BaseScreen.screenId = 8;
		AppContext.dirtyFlags |= 1;
	}

}
