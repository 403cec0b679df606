/*
 * Presents a five-row option menu in a panel. Row 2 shows and changes the music volume held in the
 * static volume field, where 0..2 are levels and 3 is off. The constructor derives volume from
 * core.soundEnabled and soundLevel and sizes the rows. paint scrolls so the selected row stays
 * visible. handleKey moves the selection, steps volume on row 2, checks confirm through
 * core.runSystemOption, and on back returns to mode 14.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class VolumeScreen extends BaseScreen {
	/**
	 * Static, so every instance shares it; each constructor overwrites it from the core's sound
	 * settings.
	 */
	public static short volume = 0;

	public VolumeScreen(AppContext app) {
		super(app);
		screen = app.screen;
		// Disabled sound maps to 3 whatever the level; a level outside 0..2 leaves the previous
		// value.
		if (screen.soundEnabled) {
			if (screen.soundLevel == 0) {
				volume = 0;
			} else if (screen.soundLevel == 1) {
				volume = 1;
			} else if (screen.soundLevel == 2) {
				volume = 2;
			}
		} else {
			volume = 3;
		}
		int viewH = measureArea(screenId, 2, screenId, 3, true) - 8;
		// index holds the option count, 5, and is reused by paint's modulo and scroll checks.
		index = 5;
		// grid[2] is the row pitch, at least 26 px, and grid[1] the rows that fit, at most 5; e.g.
		// viewH 100 gives 100/5 = 20, raised to 26, then 100/26 = 3 rows.
		grid[2] = (byte) (viewH / index);
		if (grid[2] < 26)
			grid[2] = 26;
		grid[1] = (byte) (viewH / grid[2]);
		if (grid[1] > index)
			grid[1] = (byte) index;
	}

	final void paint(Graphics graphics) {
		drawBackground(graphics, screenId, 0);

		// Panel bubble
		short[] panelBounds = screen.layoutPoint(null, screen.layout,
				GameCanvas.width / 2, GameCanvas.height / 2,
				screenId, 2);
		short bubbleX = panelBounds[0];
		short bubbleY = panelBounds[1];
		short[] bottomBounds = screen.layoutPoint(null, screen.layout,
				GameCanvas.width / 2, GameCanvas.height / 2,
				screenId, 3);
		int bubbleH = bottomBounds[1] - bubbleY;
		screen.drawPanel(graphics, bubbleX, bubbleY,
				GameCanvas.width - (bubbleX << 1),
				bubbleH,
				0xFFEDC4, 16, 16, 0, 5, 3);

		// Draw options
		int visibleRows = grid[1];
		int cursorX = -1;
		int cursorY = -1;
		int drawnLines = visibleRows;
		if (visibleRows > grid[1])
			drawnLines = visibleRows;
		int scrollOffset;
		// The offset keeps the selected row on the last visible line; e.g. selected 4 with 3 rows
		// gives offset 2, showing rows 2..4.
		if ((scrollOffset = selected - drawnLines + 1) < 0)
			scrollOffset = 0;
		int textY = bubbleY + 8;
		byte rowHeight = grid[2];
		for (int i = 0; i < drawnLines; i++) {
			int optIndex = (i + scrollOffset) % index;
			screen.drawSprite(graphics, screen.layout,
					GameCanvas.width / 2, textY, 9,
					-1, null);

			// Row 2 shows a fixed label for the current volume value, with left/right arrows
			// placed from the width of a reference string.
			if (optIndex == 2) {
				String text;
				if (volume == 0) {
					text = "\u97f3\u4e50    \u5c0f";
					GameCanvas.drawOutlinedString(text,
							GameCanvas.width / 2 - screen.font.stringWidth(text) / 2,
							textY + 3, graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
				} else if (volume == 1) {
					text = "\u97f3\u4e50    \u4e2d";
					GameCanvas.drawOutlinedString(text,
							GameCanvas.width / 2 - screen.font.stringWidth(text) / 2,
							textY + 3, graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
				} else if (volume == 2) {
					text = "\u97f3\u4e50    \u5927";
					GameCanvas.drawOutlinedString(text,
							GameCanvas.width / 2 - screen.font.stringWidth(text) / 2,
							textY + 3, graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
				} else {
					text = "\u97f3\u4e50    \u5173";
					GameCanvas.drawOutlinedString(text,
							GameCanvas.width / 2 - screen.font.stringWidth(text) / 2,
							textY + 3, graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
				}
				screen.drawSprite(graphics, screen.markerSheet,
						GameCanvas.width / 2
								+ screen.font.stringWidth("\u97f3\u4e50\u5173") / 2
								- 10,
						textY + 10 + 3, 4, 0, null);
				screen.drawSprite(graphics, screen.markerSheet,
						GameCanvas.width / 2
								+ screen.font.stringWidth("\u97f3\u4e50\u5173") / 2
								+ 9,
						textY + 10 + 3, 4, 1, null);
			} else {
				// Other rows take their text from strings[1], split at newlines and indexed by
				// option number.
				String[] lines = GameCanvas
						.split(screen.strings[1], '\n');
				GameCanvas.drawOutlinedString(
						lines[optIndex],
						GameCanvas.width / 2 - screen.font.stringWidth(lines[optIndex]) / 2,
						textY + 3, graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
			}

			// The cursor position is recorded during the loop and drawn afterwards with a 1..3 px
			// bobbing offset.
			if (optIndex == selected) {
				cursorX = GameCanvas.width / 2 + 30 + 10;
				cursorY = textY + 10 + 2;
			}
			textY += rowHeight;
		}

		// Draw animated cursor next to selected option
		if (cursorX != -1 && cursorY != -1) {
			int animOffset = this.engine.ticks[0] / 2 % 3 + 1;
			screen.drawSprite(graphics, screen.hudSprite, cursorX + animOffset,
					cursorY + animOffset, 5, 2, null);
		}

		// Scroll arrows
		if (scrollOffset > 0) {
			screen.drawSprite(graphics, screen.markerSheet,
					GameCanvas.width / 2 - 4, bubbleY,
					1, 6, null);
		}
		// The down arrow shows while options remain past the page.
		if (scrollOffset + drawnLines < index) {
			screen.drawSprite(graphics, screen.markerSheet,
					GameCanvas.width / 2 - 4, bottomBounds[1],
					1, 5, null);
		}

		// Draw selector
		short[] selectorBounds = screen.layoutPoint(null, screen.layout,
				GameCanvas.width / 2, GameCanvas.height / 2,
				screenId, 1);
		drawSoftKeys(graphics, GameCanvas.width - selectorBounds[0], selectorBounds[1], 3);
		engine.dirtyFlags = 0;
	}

	final void handleKey(int key) {
		switch (key) {
			case -4:
			case -3:
			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8:
				// move selection; on the music row also change the volume
				selected = (byte) GameCanvas.moveSelection(selected, 5, key,
						6);
				if (selected == 2) {
					volume = (byte) GameCanvas.moveSelection(volume, 4, key,
							5);
				}
				screen.clearKey();
				break;
			case -7: // back
				engine.setMode(0, 14, true);
				engine.screens.removeAllElements();
				engine.screens.trimToSize();
				engine.subMenuOpen = true;
				screen.clearKey();
				break;
			case -6: // confirm
			case -5: // confirm
			case Canvas.KEY_NUM5: // confirm
				screen.clearKey();
				// If runSystemOption rejects the selected option the screen stays; otherwise it is
				// dismissed, and the return skips the mode update.
				if (!screen.runSystemOption(selected, 0)) {
					screen.clearKey();
				} else {
					dismiss();
					return;
				}
				break;
			default:
				break;
		}
		// Keys end with mode 6 and redraw bit 1 set.
		screenId = 6;
		engine.dirtyFlags |= 1;
	}
}
