/*
 * Shows a single, shared modal dialog over the game screen and reports what the user chose.
 * runDialog lays the text out into lines and sizes the panel for the dialog type, plays that
 * type's opening animation, then blocks in a key-polling loop until a key produces a result code.
 * Each loop pass refreshes the screen, and paint, drawText and drawItems draw from the layout
 * fields that runDialog and wrapText have just written. Results are 1 for confirm, 2 for back and
 * 4 for dismiss; when choices are shown, the selected index is added in bits 8 and up. All
 * per-dialog state is cleared before runDialog returns.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class MenuDialog
{
	
	private jdev.Screen screen;
	private jdev.GameCanvas game;
	
	/**
	 * Wrapped lines of the current dialog, written by runDialog and set to null when it returns or
	 * on reset.
	 */
	public static String[] lines;
	/**
	 * Static so the paint methods see the layout type while runDialog is blocked in its loops; the
	 * switches handle values 0 to 6.
	 */
	private static byte dialogType;
	private String[] choices;
	private short textWidth; 
	private short textHeight; 
	private short panelHeight; 
	private short textTop; 
	/**
	 * Bit 1 enables confirm, bit 2 back and bit 4 dismiss; when none of the low three bits is set,
	 * every handled key dismisses with 4. Bit 8 only forces a full repaint on exit.
	 */
	private byte buttonFlags; 
	private byte selected; 
	private short[] icon;
	/**
	 * Caption drawn over the panel by drawText; an empty string means none. Types 2 and 6 fill it
	 * from game.texts[97] when empty, and every run resets it to "".
	 */
	public String hint; 
	/**
	 * Index of the last line revealed by wrapText; drawText shows the window of lines that ends
	 * here.
	 */
	private int currentLine; 
	private short shownChars; 
	/**
	 * Copy of lines with unclosed colour markers carried onto the next line; it stays null until
	 * wrapText runs, and paint draws text for types 1, 2 and 6 only when it is set.
	 */
	private String[] shownLines;
	/**
	 * Percentage from 20 to 100 that paint uses to scale the panel while it opens.
	 */
	private byte openProgress; 
	/**
	 * When 1, the portrait is drawn at the left edge and the hint at the right; any other value
	 * swaps the sides.
	 */
	public byte rightAligned = 0;
	private static MenuDialog instance;
	/**
	 * Pixel scroll of the type 4 text. paint advances it and runDialog resets it to 0.
	 */
	private static short scrollOffset;
	
	private MenuDialog(jdev.GameCanvas gameCanvas)
	{
		this.hint = "";
		this.currentLine = 0;
		this.shownChars = 0;
		this.shownLines = null;
		this.game = gameCanvas;
		this.screen = this.game.screen;
	}

	/**
	 * Only the canvas passed on the first call is kept; later arguments are ignored.
	 */
	public static MenuDialog getInstance(jdev.GameCanvas gameCanvas) {
		if (MenuDialog.instance == null) {
			MenuDialog.instance = new MenuDialog(gameCanvas);
		}
		return MenuDialog.instance;
	}

	
	public final void reset() {
		this.icon = null;
		this.choices = null;
		MenuDialog.lines = null;
		this.shownLines = null;
	}
	
	/**
	 * Buttons 8 set none of the low three flags, so any handled key dismisses with 4. Type 1
	 * leaves allowQuickExit unchanged, so the -7 key can still request a quick exit.
	 */
	final void showItems(String text, short[] icons, int type) {
		if (type != 1) {
			this.game.allowQuickExit = false;
		}
		this.runDialog(text, 8, 0, null, icons, type);
	}
	
	/**
	 * Buttons 11 are 8|2|1: confirm gives 1 and back gives 2, so this returns true only when
	 * confirmed.
	 */
	final boolean showConfirm(String text, int type) {
		this.game.allowQuickExit = false;
		return this.runDialog(text, 11, 0, null, null, type) == 1;
	}
	
	/**
	 * The low byte is the result code and the index sits above it. Example: confirming the third
	 * option returns 1 | 2<<8 = 513, giving 2; pressing back gives 2 in the low byte, giving -1.
	 */
	final int showChoice(String text, final String[] options) {
		this.game.allowQuickExit = false;
		final int runDialog = this.runDialog(text, 11, 0, options, null, 0);
		if ((0xFF & runDialog) != 0x1) {
			return -1;
		}
		return runDialog >> 8;
	}
	
	/**
	 * Runs the dialog and handles user interaction until the dialog is confirmed, selected, or canceled.
	 *
	 * @param text The text content for the dialog.
	 * @param buttons An integer representing the buttons to be displayed in the dialog.
	 * @param unused An unused parameter.
	 * @param items An array of items to be displayed in the dialog.
	 * @param icons An array of icons for the dialog items.
	 * @param type The type of the dialog.
	 * @return An integer indicating the user's selection in the dialog.
	 */
	private int runDialog(String text, int buttons, int unused, String[] items, short[] icons, int type) {
		// Stored statically before any drawing, because the animation loops below refresh the
		// screen and paint reads the type.
		MenuDialog.dialogType = (byte) type;
		this.textWidth = (short) (jdev.Screen.width - 16);
		this.icon = icons;
		this.buttonFlags = (byte) buttons;
		int result = 0;

		// Picks the side margin, the wrapping and the heights for each type. Example for type 0
		// with lineHeight 16 and 3 lines: panelHeight is 51 and textHeight is max(48, 51) = 51.
		switch (type) {
			case 0:
			case 5:
				this.textWidth = (short) (jdev.Screen.width - 28);
				MenuDialog.lines = this.screen.splitLines(text, this.textWidth, true, 0, true);
				this.panelHeight = (short) (MenuDialog.lines.length * this.screen.lineHeight + 3);
				this.textHeight = (short) jdev.Screen.max(MenuDialog.lines.length * this.screen.lineHeight, this.panelHeight);
				break;
			case 1:
				// Type 1 reserves a four-line panel, and textHeight is at least that tall.
				this.panelHeight = (short) (this.screen.lineHeight << 2);
				this.textWidth = (short) (jdev.Screen.width - 36);
				MenuDialog.lines = this.screen.splitLines(text, this.textWidth, true, 0, true);
				this.textHeight = (short) jdev.Screen.max(MenuDialog.lines.length * this.screen.lineHeight, this.panelHeight);
				break;
			case 2:
				this.panelHeight = (short) (this.screen.lineHeight * 3);
				this.textWidth = (short) (jdev.Screen.width - 32);
				MenuDialog.lines = this.screen.splitLines(text, this.textWidth, true, 0, true);
				// Types 2 and 6 add one line for the hint row, and the panel is made exactly as
				// tall as the text.
				this.textHeight = (short) (MenuDialog.lines.length * this.screen.lineHeight + this.screen.lineHeight);
				this.panelHeight = this.textHeight;
				this.icon = (short[]) this.screen.sprites.elementAt(1);

				if(this.hint.equals(""))
					this.hint = this.game.texts[97];
				break;
			case 3:
				this.textWidth = (short) (jdev.Screen.width - 16);
				MenuDialog.lines = this.screen.splitLines(text, this.textWidth, true, 0, true);
				this.textHeight = (short) (MenuDialog.lines.length * this.screen.lineHeight);
				break;
			case 4:
				this.textWidth = (short) (jdev.Screen.width - 24);
				MenuDialog.lines = this.screen.splitLines(text, this.textWidth, true, 0, true);
				this.textHeight = (short) (MenuDialog.lines.length * this.screen.lineHeight);
				break;
			case 6:
				this.panelHeight = (short) (this.screen.lineHeight * 3);
				this.textWidth = (short) (jdev.Screen.width - 32);
				// Type 6 splits the text at the character 'a' instead of wrapping it to the width.
				MenuDialog.lines = jdev.Screen.split(text, 'a');
				this.textHeight = (short) (MenuDialog.lines.length * this.screen.lineHeight + this.screen.lineHeight);
				this.panelHeight = this.textHeight;
				this.icon = (short[]) this.screen.sprites.elementAt(1);

				if(this.hint.equals(""))
					this.hint = this.game.texts[97];
				break;
		}

		// Half a line of extra space for the soft-key labels whenever any button flag is set.
		if ((this.buttonFlags & 7) != 0) {
			this.textHeight += this.screen.lineHeight / 2;
		}

		// Each choice adds one line to both heights.
		if (items != null) {
			this.choices = items;
			this.textHeight += items.length * this.screen.lineHeight;
			this.panelHeight += items.length * this.screen.lineHeight;
		}

		// Text taller than the screen less 24 px is clamped, and the overflow becomes scroll
		// steps. Example: height 208, lineHeight 16, textHeight 232 gives scrollMax
		// (232-208+24)/16 = 3 and textHeight 184; button flags add 2 more.
		if (this.textHeight > jdev.Screen.height - 24) {
			this.screen.scrollMax = (this.textHeight - jdev.Screen.height + 24) / this.screen.lineHeight;
			this.textHeight = (short) (jdev.Screen.height - 24);
			if ((this.buttonFlags & 7) != 0) {
				this.screen.scrollMax += 2;
			}
		} else {
			this.screen.scrollMax = 0;
		}

		this.screen.scrollPos = 0;
		this.selected = 0;
		// By default the text sits 4 px above the screen bottom; the cases below move it for types
		// 1, 2, 3 and 6.
		this.textTop = (short) (jdev.Screen.height - this.textHeight - 4);

		// Opening phase for each type; every case blocks and refreshes the screen itself.
		switch (type) {
			case 1:
				this.textTop = (short) (jdev.Screen.height - this.panelHeight - 5);
				this.openProgress = 20;
				// Four refreshes 10 ms apart grow openProgress from 40 to 100.
				while (this.openProgress < 100) {
					this.openProgress += 20;
					this.screen.refresh();
					jdev.Screen.sleep(10);
				}
				// wrapText reveals the lines and waits for a key between pages before the main
				// loop starts.
				this.wrapText(MenuDialog.lines, this.panelHeight, this.textWidth, this.textTop, type);
				break;
			case 2:
			case 6:
				// Types 2 and 6 are centred vertically on the screen.
				this.textTop = (short) (jdev.Screen.height / 2 - this.textHeight / 2);
				this.openProgress = 20;
				while (this.openProgress < 100) {
					this.openProgress += 20;
					this.screen.refresh();
					jdev.Screen.sleep(10);
				}

				this.wrapText(MenuDialog.lines, this.textHeight, this.textWidth, this.textTop, type);
				break;
			case 3:
				this.textTop = (short) (jdev.Screen.height - jdev.Screen.height / 4);
				// The banner slides out to half a line and back; paint shows the text only once
				// slide is back at 0.
				while (this.screen.banner.slide < this.screen.lineHeight / 2) {
					this.screen.banner.slide++;
					this.screen.refresh();
					jdev.Screen.sleep(10);
				}
				while (this.screen.banner.slide > 0) {
					this.screen.banner.slide--;
					this.screen.refresh();
					jdev.Screen.sleep(10);
				}
				this.screen.banner.slide = 0;
				break;
			case 4:
				// the offset is advanced while painting
				while (MenuDialog.scrollOffset < MenuDialog.lines.length * this.screen.lineHeight + jdev.Screen.height) {
					// Pressing -7 skips the scroll with result 2. Otherwise the loop ends once
					// paint has moved scrollOffset past every line, and the result is 1 after an
					// 800 ms pause.
					if (this.screen.getKey() == -7) {
						result = 2;
						break;
					}
					this.screen.refresh();
				}
				MenuDialog.scrollOffset = 0;
				if (result == 0) {
					jdev.Screen.sleep(800);
					result = 1;
				}
				break;
			case 5:
				// Type 5 stays up for five seconds of repeated refreshes and then returns 1
				// without waiting for a key.
				this.game.dialogStartTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - this.game.dialogStartTime < 5000L) {
					if (System.currentTimeMillis() - this.game.dialogStartTime < 1000L) {
						System.currentTimeMillis();
					} else if (System.currentTimeMillis() - this.game.dialogStartTime > 2000L) {
						System.currentTimeMillis();
					}
					this.screen.refresh();
					jdev.Screen.sleep(20);
				}
				result = 1;
				break;
		}

		// A pending -7 is kept so that the loop below closes the dialog at once; for example, when
		// wrapText returned early on -7, that key ends the dialog too.
		if (this.screen.getKey() != -7) {
			this.screen.clearKey();
		}
		// Type 4 already has its result, and every other type polls here until a key yields a
		// non-zero result.
		while (result == 0 && type != 4) {
			int key = this.screen.getKey();
			if (key != 0) {
				if (items != null) {
					// With choices, keys move the selection among the choices, and the key is
					// consumed here.
					this.selected = (byte) jdev.Screen.moveSelection(this.selected, items.length, key, 6);
					this.screen.clearKey();
					if (this.screen.scrollMax > 0) {
						// Example: 5 items and scrollMax 3; selecting index 4 leaves remaining 1
						// and gives scrollPos 2, while index 0 gives max(0, -2) = 0.
						int remaining = items.length - this.selected;
						// keeps the selected item in view: the last item scrolls to the end, scrollMax - 1
						this.screen.scrollPos = jdev.Screen.max(0, this.screen.scrollMax - remaining);
					}
				} else if (this.screen.scrollMax > 0) {
					// Without choices, keys scroll the text through the scrollMax range instead.
					this.screen.scrollPos = jdev.Screen.moveSelection(this.screen.scrollPos, this.screen.scrollMax, key, 2);
				}
				// Keys -8 and -7 act as back, and -6, -5 and 53 as confirm. When only the confirm
				// flag is set, a back key leaves result 0 and the loop goes on.
				switch (key) {
					case -8:
						if ((this.buttonFlags & 7) == 0) {
							result = 4;
						}
						if ((this.buttonFlags & 2) == 2) {
							result = 2;
						} else if ((this.buttonFlags & 4) == 4) {
							result = 4;
						}
						break;
					case -7:
						// A quick exit ends with 1 whatever the flags are and tells the game
						// through quickExitRequested.
						if (this.game.allowQuickExit) {
							this.game.quickExitRequested = true;
							result = 1;
							break;
						}
						if ((this.buttonFlags & 7) == 0) {
							result = 4;
						}
						if ((this.buttonFlags & 2) == 2) {
							result = 2;
						} else if ((this.buttonFlags & 4) == 4) {
							result = 4;
						}
						break;
					case -6:
					case -5:
					case 53:
						if ((this.buttonFlags & 7) == 0) {
							result = 4;
						}
						if ((this.buttonFlags & 1) == 1) {
							result = 1;
						}
						// When both flags are set, the dismiss flag overrides confirm.
						if ((this.buttonFlags & 4) == 4) {
							result = 4;
						}
						break;
				}
			}
			// Each pass keeps the game ticking behind the dialog: it marks a repaint, advances the
			// tick counter and the animation frame, waits 50 ms and applies pending updates.
			this.game.repaintFlags |= 0x1;
			this.game.ticks[0]++;
			this.screen.refresh();
			jdev.Screen.sleep(50);
			this.screen.animFrame++;
			if (this.game.pendingUpdates > 0) {
				this.game.processUpdates();
			}
		}
		// The selection is packed into bits 8 and up only when choices were shown, and then all
		// per-dialog state is released.
		this.screen.clearKey();
		this.icon = null;
		if (this.choices != null) {
			result |= this.selected << 8;
		}
		MenuDialog.lines = null;
		this.shownLines = null;
		this.hint = "";
		this.choices = null;
		// Flag 8 sets every repaint bit (127) and refreshes once before returning.
		if ((buttons & 0x8) != 0x0) {
			this.game.repaintFlags = 127;
			this.screen.refresh();
		}
		return result;
	}
	
	/**
	 * Copies the lines, carries open colour markers across line breaks, then reveals the lines one
	 * page at a time. A -7 key while it waits returns early, leaving currentLine at the last line
	 * reached.
	 */
	private void wrapText(final String[] source, final int height, final int width, final int top, final int mode) {
		this.currentLine = 0;
		this.shownChars = 0;
		this.shownLines = null;
		this.screen.clearKey();
		this.textHeight = (short)height;
		this.textWidth = (short)width;
		this.textTop = (short)top;
		this.shownLines = new String[source.length];
		this.shownLines[0] = "";
		for (int i = 0; i < source.length; ++i) {
			this.shownLines[i] = source[i];
		}
		// carry an unclosed colour marker over to the next line
		for (int j = 0; j < source.length; ++j) {
			boolean open = false;
			int colorPos = 0;
			// Tracks the last '&' that no later '*' closes. Example: "x&1ab" has an open marker,
			// so the next line is prefixed with "&1".
			for (int k = 0; k < this.shownLines[j].length(); ++k) {
				if (this.shownLines[j].charAt(k) == '&') {
					open = true;
					colorPos = k + 1;
				}
				if (open && this.shownLines[j].charAt(k) == '*') {
					open = false;
				}
			}
			if (open && j + 1 < source.length) {
				this.shownLines[j + 1] = "&" + this.shownLines[j].charAt(colorPos) + this.shownLines[j + 1];
			}
		}
		for (int l = 0; l < source.length; ++l) {
			if (l % (this.panelHeight / this.screen.lineHeight - 1) == 0 && l > 0 && mode != 6) {
				// The screen keeps animating until one of the confirm keys or -7 is held.
				while (this.screen.getKey() != -6 && this.screen.getKey() != -7 && this.screen.getKey() != -5 && this.screen.getKey() != 53) {
					++this.screen.animFrame;
					++this.game.ticks[0];
					this.game.repaintFlags |= 0x1;
					this.screen.refresh();
					jdev.Screen.sleep(50);
				}
				// The -7 key is left uncleared so that runDialog sees it and closes the dialog.
				if (this.screen.getKey() == -7) {
					return;
				}
				this.screen.clearKey();
			}
			this.currentLine = l;
			switch (mode) {
				case 1:
				case 2:
				case 6: {
					++this.screen.animFrame;
					// Counts the revealed characters, plus one per line.
					this.shownChars += (short)(this.shownLines[l].length() + 1);
					break;
				}
			}
		}
		this.screen.clearKey();
	}
	/**
	 * Draws the hint and portrait for the type, then up to maxLines lines ending at currentLine.
	 * Each character is drawn one by one so that colour markers can change the pen colour
	 * mid-line.
	 */
	private void drawText(final Graphics graphics, final int x, final int top, final short[] icons, int maxLines, int flags) {
		int lineY = top;
		int first = 0;
		byte color = 0;
		switch (MenuDialog.dialogType) {
			case 1: {
				if (icons != null) {
					if (this.rightAligned == 1) {
						this.screen.drawSprite(graphics, icons, 0, jdev.Screen.height - this.panelHeight - 5, this.game.ticks[0] / 2, -1, null);
					} else {
						this.screen.drawSprite(graphics, icons, jdev.Screen.width, jdev.Screen.height - this.panelHeight - 5, this.game.ticks[0] / 2, -1, null);
					}
				}
				if (!this.hint.equals("")) {
					if (this.rightAligned == 1) {
						this.screen.drawSprite(graphics, this.screen.hintSprite, jdev.Screen.width, lineY - 4, 2, -1, null);
						graphics.setColor(0);
						jdev.Screen.drawOutlinedString(this.hint, jdev.Screen.width - 40, lineY - 23, graphics, 5912108, 13669736, 17);
						break;
					}
					this.screen.drawSprite(graphics, this.screen.hintSprite, 0, lineY - 4, 3, -1, null);
					graphics.setColor(0);
					jdev.Screen.drawOutlinedString(this.hint, 40, lineY - 23, graphics, 5912108, 13669736, 17);
					break;
				}
				break;
			}
			case 2:
			case 6: {
				if (icons != null && !this.hint.equals("")) {
					this.screen.drawSprite(graphics, icons, jdev.Screen.width / 2 - this.screen.font.stringWidth(this.hint) / 2 - 10, lineY + 3, 9, -1, null);
					graphics.setColor(0);
					graphics.drawString(this.hint, jdev.Screen.width / 2 - this.screen.font.stringWidth(this.hint) / 2, lineY + 0, 0);
					lineY += this.screen.lineHeight;
					break;
				}
				break;
			}
		}
		graphics.setClip(x, top, jdev.Screen.width, this.textHeight);
		maxLines = ((this.shownLines.length > maxLines) ? maxLines : this.shownLines.length);
		first = this.currentLine - maxLines + 1;
		if (first < 0) {
			first = 0;
		}
		for (int j = 0; j < maxLines; ++j) {
			final int index = (j + first) % this.shownLines.length;
			if (this.shownLines[index] == null) {
				break;
			}
			int offsetX = 0;
			// '&' followed by a digit selects a colour, '*' resets it
			for (int k = 0; k < this.shownLines[index].length(); ++k) {
				if (this.shownLines[index].charAt(k) == '&') {
					// The single digit after '&' becomes the colour; 1 and 2 map to the two fixed
					// RGB values below and every other value to black.
					color = (byte)Integer.parseInt(this.shownLines[index].substring(k + 1, k + 2));
				}
				else if (this.shownLines[index].charAt(k) == '*' && this.shownLines[index].charAt(k - 1) != 'b') {
					color = 0;
				}
				else if (k <= 0 || this.shownLines[index].charAt(k - 1) != '&') {
					// At the start of any line but the last, an active colour is written back into
					// the stored line as a marker, so later paints restate it; on this pass that
					// first character is not drawn.
					if (k == 0 && index != this.shownLines.length - 1 && color != 0) {
						this.shownLines[index] = "&" + color + this.shownLines[index];
					}
					else {
						switch (color) {
							case 1: {
								graphics.setColor(16711680);
								break;
							}
							case 2: {
								graphics.setColor(3016663);
								break;
							}
							default: {
								graphics.setColor(0);
								break;
							}
						}
						// Types 2 and 6 centre each line using the width of the whole stored line,
						// markers included; the other types draw left-aligned and 2 px lower. A
						// 'b' is never drawn.
						if (MenuDialog.dialogType == 2 || MenuDialog.dialogType == 6) {
							if (this.shownLines[index].charAt(k) == 'b') {
								continue;
							}
							graphics.drawString(String.valueOf(this.shownLines[index].charAt(k)), x + 1 + offsetX + this.textWidth / 2 - this.screen.measureText(this.shownLines[index]) / 2, lineY, 0);
						}
						else {
							if (this.shownLines[index].charAt(k) == 'b') {
								continue;
							}
							graphics.drawString(String.valueOf(this.shownLines[index].charAt(k)), x + 1 + offsetX, lineY + 2, 0);
						}
						// Moves the pen right by the width of the character just drawn.
						offsetX += this.screen.font.stringWidth(new StringBuffer().append(this.shownLines[index].charAt(k)).toString());
					}
				}
			}
			lineY += this.screen.lineHeight;
		}
		graphics.setClip(0, 0, jdev.Screen.width, jdev.Screen.height);
	}
	
	/**
	 * Draws the optional icon offset by its sprite bounds, then the visible lines, indented by the
	 * icon width. Lines that start with '#' are drawn highlighted without the '#' and take 2 extra
	 * pixels. Scroll arrows follow when showArrows is set.
	 */
	final void drawItems(Graphics g, int x, int y, int width, int height, String[] texts, int firstLine, short[] icons, int color, int outlineColor, boolean showArrows) {
		int indent = 0;
		if(icons != null) {
			short[] sprite = new short[4];
			this.screen.getSpriteBounds(0, 0, icons[0], sprite, -1);
			this.screen.drawSprite(g, icons, x - sprite[0], y - sprite[1], this.screen.animFrame, -1, null);
			indent += sprite[2] - sprite[0];
		}
		g.setClip(x, y, width, height);
		y++;
		// As many whole lines as fit in the height, starting at firstLine and stopping at the end
		// of texts.
		int visible = height / this.screen.lineHeight;
		for(int k = 0; k < visible && k + firstLine < texts.length; k++) {
			if(texts[k + firstLine].length() > 0 && texts[k + firstLine].charAt(0) == 35) {
				y++;
				jdev.Screen.drawHighlightedString(texts[k + firstLine].substring(1), indent + x + 1, y, g, 4024306, 13619151);
				y++;
			}
			else
				jdev.Screen.drawOutlinedString(texts[k + firstLine], x + indent + 1, y, g, color, outlineColor, 20);
			y += this.screen.lineHeight;
		}
		g.setClip(0, 0, jdev.Screen.width, jdev.Screen.height);
		// The up arrow shows when scrolled past the start, and the down arrow while scrollPos + 1
		// is below scrollMax.
		if(this.screen.scrollPos > 0 && showArrows)
			this.screen.drawSprite(g, this.screen.sprites, jdev.Screen.width / 2 - 5, jdev.Screen.height - 19, 4, 2, null);
		if(this.screen.scrollPos + 1 < this.screen.scrollMax && showArrows)
			this.screen.drawSprite(g, this.screen.sprites, jdev.Screen.width / 2 + 4, jdev.Screen.height - 19, 4, 3, null);
	}
	
	/**
	 * Draws the dialog for the current type, then the choices with a pointer on the selection, the
	 * bobbing continue arrow and the soft-key labels.
	 */
	final void paint(final Graphics graphics) {
		final int left = (jdev.Screen.width - this.textWidth) / 2;
		int top = this.textTop;
		int bottom = this.textTop + this.textHeight;
		int right = 0x0 | jdev.Screen.width - 2;
		int spare = 0;
		switch (MenuDialog.dialogType) {
			case 0: {
				// Type 0 draws a panel 25 px taller than panelHeight across the bottom and the
				// text from scrollPos; top then moves below the text so the choices follow it.
				this.screen.drawPanel(graphics, 0, jdev.Screen.height - this.panelHeight - 25, jdev.Screen.width, this.panelHeight + 25, 1248525, 16, 16, 1, 5, 0);
				this.drawItems(graphics, left, top - 5, this.textWidth, this.textHeight, MenuDialog.lines, this.screen.scrollPos, this.icon, 5912108, 13669736, true);
				top += MenuDialog.lines.length * this.screen.lineHeight - 5;
				break;
			}
			case 1:
			case 2:
			case 6: {
				// the panel grows from the centre while the dialog opens
				this.screen.drawPanel(graphics, 0 + (jdev.Screen.width - 10) / 2 - ((jdev.Screen.width - 10) / 2) * this.openProgress / 100, top + (this.panelHeight / 2 - this.panelHeight / 2 * this.openProgress / 100), jdev.Screen.width * this.openProgress / 100, (this.panelHeight + 5) * this.openProgress / 100, 1248525, 16, 16, 1, 5, 0);
				// Text appears only after opening has finished and wrapText has built shownLines;
				// type 1 shows three lines at a time, types 2 and 6 every line.
				if (this.openProgress >= 100 && this.shownLines != null) {
					if (MenuDialog.dialogType != 2 && MenuDialog.dialogType != 6) {
						this.drawText(graphics, left, top + 4, this.icon, 3, 0);
					}
					else {
						final int count = MenuDialog.lines.length;
						this.drawText(graphics, left, top + 5, this.icon, count, 0);
					}
				}
				// Pulls the continue arrow inside the panel's edge.
				right -= 5;
				bottom += 2;
				break;
			}
			case 3: {
				// The banner spans the width of the first line plus 8 px on each side.
				this.screen.banner.draw(graphics, jdev.Screen.width / 2 - this.screen.font.stringWidth(MenuDialog.lines[0]) / 2 - 8, jdev.Screen.height - jdev.Screen.height / 4, jdev.Screen.width / 2 + this.screen.font.stringWidth(MenuDialog.lines[0]) / 2 + 8);
				if (this.screen.banner.slide == 0) {
					graphics.setColor(16777215);
					graphics.drawString(MenuDialog.lines[0], jdev.Screen.width / 2 - this.screen.font.stringWidth(MenuDialog.lines[0]) / 2, jdev.Screen.height - jdev.Screen.height / 4, 0);
					break;
				}
				break;
			}
			case 4: {
				graphics.setColor(0);
				// Type 4 clears the screen to black and draws up to 30 lines rising from height -
				// 100. Each paint adds 2 px and sleeps 20 ms, which sets the scroll speed and ends
				// runDialog's type 4 loop.
				graphics.fillRect(0, 0, jdev.Screen.width, jdev.Screen.height);
				int lineY = jdev.Screen.height - 100;
				for (int j = 0; j < 30 && j < MenuDialog.lines.length; ++j) {
					jdev.Screen.drawOutlinedString(MenuDialog.lines[j], 12, lineY - MenuDialog.scrollOffset, graphics, 16777215, 0, 20);
					lineY += this.screen.lineHeight;
				}
				MenuDialog.scrollOffset += 2;
				jdev.Screen.sleep(20);
				BaseScene.drawSoftKeys(graphics, "", "跳过", 5, jdev.Screen.height, 16777215);
				break;
			}
			case 5: {
				graphics.setColor(16777215);
				for (int l = 0; l < MenuDialog.lines.length; ++l) {
					// Lines are centred horizontally, 20 px apart, with the block shifted up by 10
					// px per line around a fixed anchor.
					graphics.drawString(MenuDialog.lines[l], jdev.Screen.width / 2 - this.screen.font.stringWidth(MenuDialog.lines[l]) / 2, jdev.Screen.height - (jdev.Screen.height - 180) / 4 - MenuDialog.lines.length * 10 + l * 20, 0);
				}
				// With a negative bottom, the choices loop below draws nothing for type 5.
				bottom = -20;
				break;
			}
		}
		// Choices are centred in the text area and clipped to it, and drawing stops once top
		// reaches bottom.
		graphics.setClip(left, top, this.textWidth, this.textHeight);
		if (this.choices != null) {
			final int centerX = left + this.textWidth / 2;
			for (int index = 0; index < this.choices.length && top < bottom; top += this.screen.lineHeight, ++index) {
				final int halfWidth = this.screen.font.stringWidth(this.choices[index]) / 2;
				jdev.Screen.drawOutlinedString(this.choices[index], centerX - halfWidth, top, graphics, 5912108, 13669736, 20);
				if (index == this.selected) {
					this.screen.drawSprite(graphics, this.screen.sprites, centerX - halfWidth - 12, top + this.screen.lineHeight / 2, 4, 1, null);
				}
			}
		}
		graphics.setClip(0, 0, jdev.Screen.width, jdev.Screen.height);
		// With no button flags, types 0, 1, 2 and 6 show an arrow that bobs 1 to 3 px with the
		// tick counter; type 1 also shows a skip label.
		if ((this.buttonFlags & 0x7) == 0x0 && (MenuDialog.dialogType < 3 || MenuDialog.dialogType == 6)) {
			final int bob = this.game.ticks[0] / 2 % 3 + 1;
			if (MenuDialog.dialogType == 1) {
				this.screen.drawSprite(graphics, this.screen.sprites, 15, bottom - 1 - 15 + bob, 10, 0, null);
				this.screen.drawSprite(graphics, this.screen.sprites, 15, bottom - 1 - 14 + bob, 10, 1, null);
				BaseScene.drawSoftKeys(graphics, "", "跳过", (jdev.Screen.width - this.textWidth) / 2, jdev.Screen.height - 2, 0);
			}
			else {
				this.screen.drawSprite(graphics, this.screen.sprites, right - 12, bottom - 1 - 11 + bob, 10, 0, null);
				this.screen.drawSprite(graphics, this.screen.sprites, right - 12, bottom - 1 - 10 + bob, 10, 1, null);
			}
		}
		// Back and confirm labels follow the button flags on every type except 3.
		if ((this.buttonFlags & 0x2) == 0x2 && MenuDialog.dialogType != 3) {
			BaseScene.drawSoftKeys(graphics, "", "返回", (jdev.Screen.width - this.textWidth) / 2, top + this.screen.lineHeight - 2, 3676431);
		}
		if ((this.buttonFlags & 0x1) == 0x1 && MenuDialog.dialogType != 3) {
			BaseScene.drawSoftKeys(graphics, "确定", "", (jdev.Screen.width - this.textWidth) / 2, top + this.screen.lineHeight - 2, 3676431);
		}
	}
	
	static {
		// Both statics start at 0 before the first dialog.
		MenuDialog.dialogType = 0;
		MenuDialog.scrollOffset = 0;
	}
}
