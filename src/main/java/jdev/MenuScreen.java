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
		gfx = gc.painter;
	}

	final void paintMenu(Graphics g) {
		drawBackdrop(g, BaseScreen.layoutId, 0);
		short[] mn;
		Object im = null;
		int _5 = 0;
		int _15 = 0;
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.layoutId, 2);
		short alentx = mn[0];
		short aytowardsp = mn[1];
		short[] suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 3);
		// Width mirrors the left edge, so the panel is centred horizontally.
		gfx.drawPanel(g, alentx, aytowardsp, GameCanvas.width - (alentx << 1),
				suavpenuh[1] - aytowardsp, 16772548, 16, 16, 0, 5, 3);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 4);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 5);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		// The label sits centred on the panel, three pixels below its top.
		GameCanvas.drawLabel("\u5c5e\u6027", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g, 5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 6);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 7);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawLabel("\u7269\u54c1", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g, 5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 8);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 9);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawLabel("\u6280\u80fd", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 10);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh =gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 11);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawLabel("\u4efb\u52a1", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 12);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 13);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawLabel("\u5730\u56fe", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 14);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 15);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawLabel("\u4fee\u884c", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 16);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 17);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		GameCanvas.drawLabel("\u7cfb\u7edf", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,5912108, 13669736, 17);
		mn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 18);
		alentx = mn[0];
		aytowardsp = mn[1];
		suavpenuh = gfx.anchor(null, gfx.layout, GameCanvas.width / 2, GameCanvas.height / 2, BaseScreen.layoutId, 19);
		gfx.drawPanel(g, alentx, aytowardsp, suavpenuh[0] - alentx,
				suavpenuh[1] - aytowardsp, 16776422, 16, 16, 0, 5, 2);
		// The last item uses a different first colour value from the others.
		GameCanvas.drawLabel("\u79d8\u7c4d", (alentx + suavpenuh[0])
				/ 2, aytowardsp + 3, g,16711680, 13669736, 17);
		
		/* cursor bobbing over the selected item */
		short[] mnn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.layoutId, (selected << 1) + 5);
		int al = (int) mnn[0] -20;
		int uz = (int) mnn[1] -15;
		if (al != -1 && uz != -1) {
			// Yields 1, 1, 2, 2, 3, 3 as ticks[0] runs 0 to 5, shifting the cursor diagonally
			// every two ticks.
			int ox = GameCore.ticks[0] / 2 % 3 + 1;
			gfx.drawSprite(g, gfx.cursor, al + ox, uz + ox, 5, 2, null);
		}
		mnn = gfx.anchor(null, gfx.layout, GameCanvas.width / 2,
				GameCanvas.height / 2, BaseScreen.layoutId, 1);
		// The corner is placed mirrored from point 1 against the right edge.
		drawCorner(g, GameCanvas.width - mnn[0], mnn[1], 3);
		// A full paint clears every pending repaint flag.
		GameCore.repaintMask = 0;
	}

	/**
	 * Key -7 closes the menu and returns before the layout reset below; every other key, handled
	 * or not, resets layoutId to 8 and requests a repaint.
	 */
	final void handleKey(int k) {
		switch (k) {
		case -7:
			GameCore.subMenuOpen = false;
			close();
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
			column = (byte) GameCanvas.moveCursor(column, 2, k, 6 - 1);
			row = (byte) GameCanvas.moveCursor(row, 4, k, 7 - 1);
			// Items are numbered row by row, two per row: column 1, row 2 gives item 5.
			selected = (byte) (column + (row << 1));
			gfx.refresh();
			break;
		case 53:
		case -6:
		case -5:
			// Sub-screens are numbered from 6, one per item, and the pending queue is emptied
			// before one opens.
			GameCore.enter(0, selected + 6, true);
			GameCore.queue.removeAllElements();
			GameCore.queue.trimToSize();
			GameCore.subMenuOpen = true;
			gfx.refresh();
			break;
		default:
			break;
		}
		BaseScreen.layoutId = 8;
		GameCore.repaintMask |= 1;
	}

}
