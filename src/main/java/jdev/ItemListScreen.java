/*
 * Shows a scrollable, word-wrapped description of one item inside a bubble panel. The item is
 * either the one fixed by game.shownQuest or, when that is -1, any item whose questData state is 1 or
 * 2, browsed with left/right keys. The constructor sizes the page and builds the first item's
 * lines with buildWrappedLines. paint draws the page starting at scrollOffset. handleKey changes
 * scrollOffset, unlockedSlot or index, rebuilds the lines, then sets mode 3 and requests a redraw;
 * selectedItem == -1 marks browse mode throughout.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends BaseScreen {

	public ItemListScreen(AppContext app) {
		super(app);
		screen = app.screen;

		// Initialize item description display
		visibleRows = (short) ((measureArea(screenId, 2, screenId, 3, true) - 8) / screen.lineHeight);

		short[] scrollBounds = screen.layoutPoint(null, screen.layout,
				GameCanvas.width / 2, GameCanvas.height / 2,
				screenId, 2);
		// The wrap width is the screen width minus the bubble's left inset on both sides, less 10
		// px; e.g. width 240 and inset 20 give 240-40-10 = 190.
		wrapWidth = (short) (GameCanvas.width - (scrollBounds[0] << 1) - 10);

		// Count unlocked items
		for (int i = 0; i < engine.questData.length; i++) {
			// Items in state 1 or 2 are browsable; handleKey uses the same test, so unlockedCount
			// matches its slot search.
			if (engine.questData[i][0] == 1 || engine.questData[i][0] == 2)
				unlockedCount++;
		}

		// Select displayed/unlocked item
		int itemIndex = selectedItem = engine.shownQuest;
		if (itemIndex != -1) {
			visibleRows = (short) ((measureArea(screenId, 2, screenId, 3, true) - 8) / screen.lineHeight);
			scrollBounds = screen.layoutPoint(null, screen.layout,
					GameCanvas.width / 2, GameCanvas.height / 2,
					screenId, 2);
			wrapWidth = (short) (GameCanvas.width - (scrollBounds[0] << 1) - 10);
			buildWrappedLines(itemIndex, wrapWidth);
		} else {
			// In browse mode the first browsable item is shown; if there is none, no lines are
			// built here.
			for (int j = 0; j < engine.questData.length; j++) {
				if (engine.questData[j][0] == 1 || engine.questData[j][0] == 2) {
					index = (short) j;
					buildWrappedLines(index, wrapWidth);
					break;
				}
			}
		}
	}

	final void paint(Graphics graphics) {
		drawBackground(graphics, screenId, 0);

		// Item description bubble
		short[] detailBounds = screen.layoutPoint(null, screen.layout,
				GameCanvas.width / 2, GameCanvas.height / 2,
				screenId, 2);
		short bubbleX = detailBounds[0];
		short bubbleY = detailBounds[1];
		short[] panelBounds = screen.layoutPoint(null, screen.layout,
				GameCanvas.width / 2, GameCanvas.height / 2,
				screenId, 3);
		// Bubble height runs from bound 2's y down to bound 3's y, which also places the down
		// arrow.
		int bubbleH = panelBounds[1] - bubbleY;
		screen.drawPanel(graphics, bubbleX, bubbleY,
				GameCanvas.width - (bubbleX << 1), bubbleH,
				0xFFEDC4, 16, 16, 0, 5, 3);

		// Draw item description text (paginated)
		int lineOffset = screen.lineHeight;
		int drawnLines = visibleRows;
		int textY = bubbleY + 4;
		if (wrappedLines != null) {
			for (int lineIdx = 0; lineIdx < drawnLines; lineIdx++) {
				// Lines scrollOffset to scrollOffset+visibleRows-1 are drawn, stopping early at
				// the end of the list.
				int lineIndex = lineIdx + scrollOffset;
				if (lineIndex >= wrappedLines.length)
					break;
				GameCanvas.drawOutlinedString(wrappedLines[lineIndex], bubbleX + 5, textY,
						graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
				textY += lineOffset;
			}
		} else {
			// Without wrapped lines, texts[98] is centred in the bubble instead.
			GameCanvas.drawOutlinedString(engine.texts[98],
					GameCanvas.width / 2
							- screen.font.stringWidth(engine.texts[98]) / 2,
					textY + bubbleH / 2 - screen.font.getHeight() / 2,
					graphics, 0x5A362C, 0xD09568, Graphics.LEFT | Graphics.TOP);
		}

		// Scroll arrows
		if (scrollOffset > 0) {
			screen.drawSprite(graphics, screen.markerSheet,
					GameCanvas.width / 2 - 4, bubbleY - 7,
					4, 2, null);
		}
		if (wrappedLines != null && scrollOffset + drawnLines < wrappedLines.length) {
			screen.drawSprite(graphics, screen.markerSheet,
					GameCanvas.width / 2 - 4, panelBounds[1],
					4, 3, null);
		}

		// Navigation arrows (item mode only)
		if (selectedItem == -1) {
			// ticks[0]/2%3+1 steps through 1..3, making the side arrows bob outward; e.g.
			// frame 7 gives 3%3+1 = 1.
			int navOffset = engine.ticks[0] / 2 % 3 + 1;
			screen.drawSprite(graphics, screen.markerSheet,
					bubbleX - navOffset,
					(panelBounds[1] + bubbleY) / 2,
					4, 0, null);
			screen.drawSprite(graphics, screen.markerSheet,
					GameCanvas.width - bubbleX + navOffset,
					(panelBounds[1] + bubbleY) / 2,
					4, 1, null);
			short[] selectorBounds = screen.layoutPoint(null, screen.layout,
					GameCanvas.width / 2, GameCanvas.height / 2,
					screenId, 1);
			// Selector style 2 is used in browse mode and style 1 when a single item is fixed.
			drawSoftKeys(graphics, GameCanvas.width - selectorBounds[0], selectorBounds[1], 2);
		} else {
			short[] selectorBounds = screen.layoutPoint(null, screen.layout,
					GameCanvas.width / 2, GameCanvas.height / 2,
					screenId, 1);
			drawSoftKeys(graphics, GameCanvas.width - selectorBounds[0], selectorBounds[1], 1);
		}
		// Clearing the dirty flags marks the frame as painted; handleKey sets bit 1 to ask for the
		// next one.
		engine.dirtyFlags = 0;
	}

	final void handleKey(int key) {
		switch (key) {
			case -7: // back / return
				// Back leaves to mode 14 and empties the screen stack only while browsing; with a
				// fixed item it just refreshes.
				if (selectedItem == -1) {
					scrollOffset = 0;
					engine.shownQuest = -1;
					engine.setMode(0, 14, true);
					engine.screens.removeAllElements();
					engine.screens.trimToSize();
					engine.subMenuOpen = true;
				}
				screen.clearKey();
				break;
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				// Mark selected item and open the next screen
				if (selectedItem != -1) {
					// The item is set to state 1 and shownQuest cleared before this screen is
					// dismissed; acceptedQuest must hold the item before GameCore2 is built. The
					// return skips the mode and dirty update at the end.
					engine.questData[selectedItem][0] = 1;
					engine.shownQuest = -1;
					dismiss();
					engine.acceptedQuest = selectedItem;
					GameCore2 nextScreen = new GameCore2(engine);
					engine.screens.addElement(nextScreen);
					return;
				}
				screen.clearKey();
				break;
			case -4:
			case -3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				// navigate between unlocked items
				if (selectedItem == -1) {
					scrollOffset = 0;
					// After stepping unlockedSlot, the scan finds the unlockedSlot-th browsable
					// item; e.g. states [0,2,1,0,1] with slot 2 select index 4.
					unlockedSlot = (byte) GameCanvas.moveSelection(unlockedSlot,
							unlockedCount, key, 1);
					byte used = 0;
					for (int i = 0; i < engine.questData.length; i++) {
						if (engine.questData[i][0] == 1 || engine.questData[i][0] == 2) {
							if (used == unlockedSlot) {
								index = (short) i;
								buildWrappedLines(index, wrapWidth);
								break;
							}
							used++;
						}
					}
				}
				screen.clearKey();
				break;
			case -2:
			case -1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				// scroll detail
				if (wrappedLines != null) {
					scrollOffset = (byte) GameCanvas.moveSelection(scrollOffset,
							wrappedLines.length - visibleRows + 1,
							key, 2);
				}
				screen.clearKey();
				break;
			default:
				break;
		}
		// Every key, handled or not, ends here with mode 3 and a redraw request.
		screenId = 3;
		engine.dirtyFlags |= 1;
	}

	private void buildWrappedLines(int itemIndex, int width) {
		Vector lines = new Vector();
		// The description is strings[10+itemIndex], split into source lines at newlines.
		descLines = GameCanvas.split(screen.strings[10 + itemIndex], '\n');
		for (int j = 0; j < descLines.length; j++) {
			// The third source line gets a progress suffix "   value/limit" when questData[i][1] is
			// nonzero. Type 1 formats [2]+fruitIndexBase and passes it through GameCanvas.cap with
			// [3]. Type 3 formats [2]. Other types use raw [4]; e.g. [4]=3 and [3]=10 give "
			// 3/10".
			if (j == 2 && engine.questData[itemIndex][1] != 0) {
				if (engine.questData[itemIndex][1] == 1) {
					descLines[j] = descLines[j]
							+ "   "
							+ GameCanvas.cap(engine
									.countItem(engine.questData[itemIndex][2]
											+ engine.player.fruitIndexBase, false, false),
									engine.questData[itemIndex][3])
							+ "/" + engine.questData[itemIndex][3];
				} else if (engine.questData[itemIndex][1] == 3) {
					descLines[j] = descLines[j]
							+ "   "
							+ engine.countItem(engine.questData[itemIndex][2],
									true, true) + "/"
							+ engine.questData[itemIndex][3];
				} else {
					descLines[j] = descLines[j] + "   "
							+ engine.questData[itemIndex][4] + "/"
							+ engine.questData[itemIndex][3];
				}
			}
			// Each source line is wrapped on its own, so hard newlines always start a new line.
			String[] wrapped = engine.screen.wrapText(descLines[j], width,
					false, 0, true);
			for (int k = 0; k < wrapped.length; k++) {
				lines.addElement(wrapped[k]);
			}
		}
		// The collected lines are copied into an array for paint, and the temporary vector is
		// emptied.
		wrappedLines = new String[lines.size()];
		for (int j = 0; j < lines.size(); j++)
			wrappedLines[j] = (String) lines.elementAt(j);
		lines.removeAllElements();
	}
}
