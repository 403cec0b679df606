/*
 * Shows modal dialogs and draws them. Callers go through show, confirm or choose, and each of
 * these enters run. run wraps the text into the static lines array and sizes the box for one of
 * seven modes (0 to 6). It then plays an opening animation and, unless the mode has already
 * produced a result, blocks in a loop that renders, sleeps and polls keys until a result code is
 * set. paint and drawRevealedText draw each frame from the fields that run and revealLines leave
 * behind. The result comes back as a key code in the low byte, with the chosen item index in the
 * bits above it.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DialogView {
    private GameCanvas renderer;
    private AppContext context;
    /**
     * Text of the current dialog after wrapping or splitting. It is static, so every caller shares
     * it, and it is set to null when a dialog ends or release is called.
     */
    public static String[] lines = null;
    /**
     * Layout mode 0 to 6 chosen by the last run. It selects the branch taken in run, paint and
     * drawRevealedText.
     */
    private static byte mode = 0;
    private String[] items = null;
    private short width;
    private short height;
    private short contentHeight;
    private short top;
    /**
     * Low bits of bubbleType. With 0x1, keys -6, -5 and 5 return 1; with 0x2, keys -7 and -8
     * return 2; with 0x4, all of those keys return 4. When none of the three bits is set, any of
     * those keys returns 4.
     */
    private byte flags;
    /**
     * Index of the highlighted item. When items are shown it is packed into bits 8 and up of run's
     * result.
     */
    private byte selected;
    private short[] icon = null;
    public String title = "";
    /**
     * Index of the last revealed line; drawRevealedText draws the window of lines that ends at it.
     */
    private int currentLine = 0;
    private short textLength = 0;
    private String[] wrappedLines = null;
    /**
     * Opening animation percentage. run raises it from 20 to 100 in steps of 20, and paint scales
     * the panel by it.
     */
    private byte animProgress;
    /**
     * When set to 1, mode 1 puts the icon at the left and the title at the right; any other value
     * mirrors them.
     */
    public byte side;
    private static DialogView instance;
    /**
     * Vertical scroll in pixels for mode 4. paint adds 2 on each frame, and run resets it to 0.
     */
    private static short scrollOffset = 0;

    private DialogView(AppContext game) {
        this.context = game;
        this.renderer = game.screen;
    }

    /**
     * Creates the single instance on the first call; later calls return that instance and ignore
     * their argument.
     */
    public static DialogView getInstance(AppContext game) {
        if (instance == null) {
            instance = new DialogView(game);
        }
        return instance;
    }

    /**
     * Drops the arrays kept between dialogs, including the shared static lines.
     */
    public final void release() {
        this.icon = null;
        this.items = null;
        lines = null;
        this.wrappedLines = null;
    }

    /**
     * Plain message with flags 8, so any handled key closes it with result 4, and the screen is
     * fully redrawn afterwards. Outside mode 1 skipping is switched off; in mode 1 the current
     * skipAllowed is kept, so key -7 may set skipDialog.
     */
    final void show(String text, short[] icon, int mode) {
        if (mode != 1) {
            this.context.skipAllowed = false;
        }
        this.run(text, 8, 0, null, icon, mode);
    }

    /**
     * Uses flags 11 (0x8, 0x2 and 0x1). Keys -6, -5 or 5 give result 1 and so return true, while
     * keys -7 or -8 give 2 and so return false.
     */
    final boolean confirm(String title, int mode) {
        this.context.skipAllowed = false;
        if (this.run(title, 11, 0, null, null, mode) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same flags as confirm, with the items listed under the text. A result of 0x201, for
     * example, has low byte 1 and returns item 2; any other low byte returns -1.
     */
    final int choose(String title, String[] items) {
        this.context.skipAllowed = false;
        int result;
        if (((result = this.run(title, 11, 0, items, null, 0)) & 0xFF) != 1) {
            return -1;
        }
        return result >> 8;
    }

    /**
     * Returns 1, 2 or 4 from the key that closed the dialog. It also returns 1 after a skip, a
     * finished mode 4 scroll or the five-second mode 5 timer, and 2 when mode 4 is cut short. When
     * items are given, the selected item is shifted into bits 8 and up. bubbleType becomes flags;
     * state is not read.
     */
    private int run(String bubbleContent, int bubbleType, int state, String[] items, short[] icon, int mode) {
        int result = 0;
        // Stored in a static field, so paint and drawRevealedText always follow the mode of the last
        // dialog run on any instance.
        DialogView.mode = (byte) mode;
        this.width = (short) (GameCanvas.width - 16);
        this.icon = icon;
        this.flags = (byte) bubbleType;
        switch (mode) {
            case 0:
            case 5: {
                this.width = (short) (GameCanvas.width - 28);
                lines = this.renderer.wrapText(bubbleContent, this.width, true, 0, true);
                // The mode 0 content height is the text height plus 3 pixels, so the max below
                // always takes contentHeight.
                this.contentHeight = (short) (lines.length * this.renderer.lineHeight + 3);
                this.height = (short) GameCanvas.max(lines.length * this.renderer.lineHeight, this.contentHeight);
                break;
            }
            case 1: {
                // Mode 1 reserves four text lines, the window height revealLines pages by.
                this.contentHeight = (short) (this.renderer.lineHeight << 2);
                this.width = (short) (GameCanvas.width - 36);
                lines = this.renderer.wrapText(bubbleContent, this.width, true, 0, true);
                this.height = (short) GameCanvas.max(lines.length * this.renderer.lineHeight, this.contentHeight);
                break;
            }
            case 2: {
                this.contentHeight = (short) (this.renderer.lineHeight * 3);
                this.width = (short) (GameCanvas.width - 32);
                lines = this.renderer.wrapText(bubbleContent, this.width, true, 0, true);
                // One extra line of height leaves room for the title row that drawRevealedText draws
                // first.
                this.height = (short) (lines.length * this.renderer.lineHeight + this.renderer.lineHeight);
                this.contentHeight = this.height;
                // Modes 2 and 6 replace any icon passed by the caller with element 1 of
                // markerSheet.
                this.icon = (short[]) this.renderer.markerSheet.elementAt(1);
                // An empty title falls back to texts[97]. run resets title to empty on exit, so a
                // title set by a caller lasts for one dialog.
                if (this.title.equals("")) {
                    this.title = this.context.texts[97];
                    break;
                }
                break;
            }
            case 3: {
                this.width = (short) (GameCanvas.width - 16);
                lines = this.renderer.wrapText(bubbleContent, this.width, true, 0, true);
                this.height = (short) (lines.length * this.renderer.lineHeight);
                break;
            }
            case 4: {
                this.width = (short) (GameCanvas.width - 24);
                lines = this.renderer.wrapText(bubbleContent, this.width, true, 0, true);
                this.height = (short) (lines.length * this.renderer.lineHeight);
                break;
            }
            case 6: {
                this.contentHeight = (short) (this.renderer.lineHeight * 3);
                this.width = (short) (GameCanvas.width - 32);
                // Mode 6 does not wrap; the text is split on the character 'a'.
                lines = GameCanvas.split(bubbleContent, 'a');
                this.height = (short) (lines.length * this.renderer.lineHeight + this.renderer.lineHeight);
                this.contentHeight = this.height;
                this.icon = (short[]) this.renderer.markerSheet.elementAt(1);
                if (this.title.equals("")) {
                    this.title = this.context.texts[97];
                    break;
                }
                break;
            }
        }
        // Setting any of the three key-flag bits adds half a line of height.
        if ((this.flags & 0x7) != 0x0) {
            this.height += this.renderer.lineHeight / 2;
        }
        // Each item adds one line to both heights; paint lists the items below the text.
        if (items != null) {
            this.items = items;
            this.height += items.length * this.renderer.lineHeight;
            this.contentHeight += items.length * this.renderer.lineHeight;
        }
        // A box taller than the screen minus 24 is clamped, and the excess becomes scroll lines.
        // With screen height 208, lineHeight 16 and height 250, the excess is 66, which gives 4
        // scroll lines, plus 2 when a key-flag bit is set.
        if (this.height > GameCanvas.height - 24) {
            this.renderer.scrollLines = (this.height - GameCanvas.height + 24) / this.renderer.lineHeight;
            this.height = (short) (GameCanvas.height - 24);
            if ((this.flags & 0x7) != 0x0) {
                this.renderer.scrollLines += 2;
            }
        }
        else {
            this.renderer.scrollLines = 0;
        }
        // Each dialog starts unscrolled, with the first item selected.
        this.renderer.scrollLine = 0;
        this.selected = 0;
        // By default the box sits 4 pixels above the bottom edge; modes 1, 2, 3 and 6 override
        // this below.
        this.top = (short) (GameCanvas.height - this.height - 4);
        switch (mode) {
            case 1: {
                this.top = (short) (GameCanvas.height - this.contentHeight - 5);
                // The opening animation renders four frames at 40, 60, 80 and 100 percent before
                // the text is paged in.
                this.animProgress = 20;
                while (this.animProgress < 100) {
                    this.animProgress += 20;
                    this.renderer.render();
                    GameCanvas.sleep(10);
                }
                this.revealLines(lines, this.contentHeight, this.width, this.top, mode);
                break;
            }
            case 4: {
                // Mode 4 skips the key loop below. It renders until scrollOffset has moved the
                // whole text past the screen, or ends early with result 2 on key -7.
                while (DialogView.scrollOffset < lines.length * this.renderer.lineHeight + GameCanvas.height) {
                    if (this.renderer.getKey() == -7) {
                        result = 2;
                        break;
                    }
                    this.renderer.render();
                }
                // Reset so the next scrolling dialog starts from the bottom again, also after a
                // skip.
                DialogView.scrollOffset = 0;
                // A scroll that finishes holds for 800 ms before returning 1.
                if (result == 0) {
                    GameCanvas.sleep(800);
                    result = 1;
                }
                break;
            }
            case 5: {
                // Mode 5 renders for five seconds, ignoring keys, and then returns 1, so the key
                // loop is skipped.
                this.context.timerStart = System.currentTimeMillis();
                while (System.currentTimeMillis() - this.context.timerStart < 5000L) {
                    if (System.currentTimeMillis() - this.context.timerStart < 1000L) {
                        System.currentTimeMillis();
                    }
                    else if (System.currentTimeMillis() - this.context.timerStart > 2000L) {
                        System.currentTimeMillis();
                    }
                    this.renderer.render();
                    GameCanvas.sleep(20);
                }
                result = 1;
                break;
            }
            case 6:
            case 2: {
                // Modes 2 and 6 centre the box vertically, and their whole text height is passed
                // to revealLines as the page height.
                this.top = (short) (GameCanvas.height / 2 - this.height / 2);
                this.animProgress = 20;
                while (this.animProgress < 100) {
                    this.animProgress += 20;
                    this.renderer.render();
                    GameCanvas.sleep(10);
                }
                this.revealLines(lines, this.height, this.width, this.top, mode);
                break;
            }
            case 3: {
                this.top = (short) (GameCanvas.height - GameCanvas.height / 4);
                // Mode 3 offsets the message bar by up to half a line and back again, one pixel
                // per 10 ms, and then waits in the key loop.
                while (this.renderer.messageBar.offset < this.renderer.lineHeight / 2) {
                    ++this.renderer.messageBar.offset;
                    this.renderer.render();
                    GameCanvas.sleep(10);
                }
                while (this.renderer.messageBar.offset > 0) {
                    --this.renderer.messageBar.offset;
                    this.renderer.render();
                    GameCanvas.sleep(10);
                }
                this.renderer.messageBar.offset = 0;
                break;
            }
        }
        // A key still held from before is cleared so it cannot close the dialog at once. Key -7 is
        // kept because revealLines returns on it without clearing it, and the loop below must see
        // that skip.
        if (this.renderer.getKey() != -7) {
            this.renderer.clearKey();
        }
        // Each pass handles at most one key. It then sets bit 0 of dirtyFlags, advances the tick
        // and frame counters, renders, sleeps 50 ms and runs any pending tasks.
        while (result == 0 && mode != 4) {
            int key;
            if ((key = this.renderer.getKey()) != 0) {
                // With items, the key moves the selection; otherwise it scrolls the text if the
                // text overflowed. The switch below still acts on the key that was read here.
                if (items != null) {
                    this.selected = (byte) GameCanvas.moveSelection(this.selected, items.length, key, 6);
                    this.renderer.clearKey();
                }
                else if (this.renderer.scrollLines > 0) {
                    this.renderer.scrollLine = GameCanvas.moveSelection(this.renderer.scrollLine, this.renderer.scrollLines, key, 2);
                }
                switch (key) {
                    // With skipAllowed set, key -7 closes any dialog with 1 and sets skipDialog.
                    // Otherwise it gives 4 when no key-flag bit is set, 2 with 0x2, or 4 with 0x4;
                    // with only 0x1 set it does nothing.
                    case -7: {
                        if (this.context.skipAllowed) {
                            this.context.skipDialog = true;
                            result = 1;
                            break;
                        }
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                    // Bit 0x4 overrides 0x1: flags 5 close with 4, flags 1 close with 1, and flags
                    // 2 alone ignore these keys.
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x1) == 0x1) {
                            result = 1;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                    // Key -8 follows the same rules as key -7, without the skip.
                    case -8: {
                        if ((this.flags & 0x7) == 0x0) {
                            result = 4;
                        }
                        if ((this.flags & 0x2) == 0x2) {
                            result = 2;
                            break;
                        }
                        if ((this.flags & 0x4) == 0x4) {
                            result = 4;
                            break;
                        }
                        break;
                    }
                }
            }
            this.context.dirtyFlags |= 1;
            ++this.context.ticks[0];
            this.renderer.render();
            GameCanvas.sleep(50);
            ++this.renderer.frameCounter;
            if (this.context.pendingTaskCount > 0) {
                this.context.runPendingTasks();
            }
        }
        this.renderer.clearKey();
        this.icon = null;
        if (this.items != null) {
            // the chosen item is returned in the bits above the key result
            result |= this.selected << 8;
        }
        lines = null;
        this.wrappedLines = null;
        this.title = "";
        this.items = null;
        // Bit 0x8 of bubbleType sets dirtyFlags to 127 and renders once, after the dialog's fields
        // have been cleared.
        if ((bubbleType & 0x8) != 0x0) {
            this.context.dirtyFlags = 127;
            this.renderer.render();
        }
        return result;
    }

    /**
     * Copies the text into wrappedLines, carries open colour tags across line breaks, and then
     * advances currentLine one line at a time. It pauses after each full page until key -6, -5, 5
     * or -7 is pressed. Only the pause loops render, so each page appears whole. Key -7 ends the
     * reveal early and is left set for run's key loop.
     */
    private void revealLines(final String[] lines, final int height, final int width, final int top, final int mode) {
        this.currentLine = 0;
        this.textLength = 0;
        this.wrappedLines = null;
        this.renderer.clearKey();
        this.height = (short) height;
        this.width = (short) width;
        this.top = (short) top;
        this.wrappedLines = new String[lines.length];
        this.wrappedLines[0] = "";
        for (int i = 0; i < lines.length; ++i) {
            this.wrappedLines[i] = lines[i];
        }
        // a colour tag left open at the end of a line is carried over to the next line
        for (int j = 0; j < lines.length; ++j) {
            int tagOpen = 0;
            int digitIndex = 0;
            for (int k = 0; k < this.wrappedLines[j].length(); ++k) {
                if (this.wrappedLines[j].charAt(k) == '&') {
                    tagOpen = 1;
                    digitIndex = k + 1;
                }
                if (tagOpen != 0 && this.wrappedLines[j].charAt(k) == '*') {
                    tagOpen = 0;
                }
            }
            // When a line's last '&' has no later '*', its digit is passed on to the next line:
            // after "x&2y" the following line "z" becomes "&2z".
            if (tagOpen != 0 && j + 1 < lines.length) {
                this.wrappedLines[j + 1] = "&" + this.wrappedLines[j].charAt(digitIndex) + this.wrappedLines[j + 1];
            }
        }
        for (int l = 0; l < lines.length; ++l) {
            if (l % (this.contentHeight / this.renderer.lineHeight - 1) == 0 && l > 0 && mode != 6) {
                while (this.renderer.getKey() != -6 && this.renderer.getKey() != -7 && this.renderer.getKey() != -5 && this.renderer.getKey() != Canvas.KEY_NUM5) {
                    ++this.renderer.frameCounter;
                    ++this.context.ticks[0];
                    this.context.dirtyFlags |= 1;
                    this.renderer.render();
                    GameCanvas.sleep(50);
                }
                // On key -7, currentLine stays on the last line of the page already shown.
                if (this.renderer.getKey() == -7) {
                    return;
                }
                this.renderer.clearKey();
            }
            this.currentLine = l;
            switch (mode) {
                case 1:
                case 2:
                case 6: {
                    ++this.renderer.frameCounter;
                    this.textLength += (short) (this.wrappedLines[l].length() + 1);
                    break;
                }
            }
        }
        this.renderer.clearKey();
    }

    /**
     * Draws the revealed window of wrappedLines inside the box, reading colour tags one character
     * at a time. Modes 2 and 6 centre each line and draw a title row first; mode 1 draws the icon
     * and title beside the box. The last parameter is not read.
     */
    private void drawRevealedText(final Graphics graphics, int x, final int y, final short[] icon, final int maxLines, final int unused) {
        int lineY = y;
        switch (DialogView.mode) {
            case 1: {
                if (icon != null) {
                    // With side 1 the icon is at the left edge and the title near the right edge;
                    // any other value mirrors both.
                    if (this.side == 1) {
                        this.renderer.drawSprite(graphics, icon, 0, GameCanvas.height - this.contentHeight - 5, this.context.ticks[0] / 2, -1, null);
                    }
                    else {
                        this.renderer.drawSprite(graphics, icon, GameCanvas.width, GameCanvas.height - this.contentHeight - 5, this.context.ticks[0] / 2, -1, null);
                    }
                }
                if (!this.title.equals("")) {
                    if (this.side == 1) {
                        this.renderer.drawSprite(graphics, this.renderer.bubbleTail, GameCanvas.width, lineY - 4, 2, -1, null);
                        graphics.setColor(0);
                        GameCanvas.drawOutlinedString(this.title, GameCanvas.width - 40, lineY - 23, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    this.renderer.drawSprite(graphics, this.renderer.bubbleTail, 0, lineY - 4, 3, -1, null);
                    graphics.setColor(0);
                    GameCanvas.drawOutlinedString(this.title, 40, lineY - 23, graphics, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                else {
                    break;
                }
            }
            case 6:
            case 2: {
                // The title row needs both an icon and a title; the icon sits 10 pixels to the
                // left of the centred title.
                if (icon != null && !this.title.equals("")) {
                    this.renderer.drawSprite(graphics, icon, GameCanvas.width / 2 - this.renderer.font.stringWidth(this.title) / 2 - 10, lineY + 3, 9, -1, null);
                    graphics.setColor(0);
                    graphics.drawString(this.title, GameCanvas.width / 2 - this.renderer.font.stringWidth(this.title) / 2, lineY, 0);
                    lineY += this.renderer.lineHeight;
                    break;
                }
                break;
            }
        }
        // Text is clipped to the box from y downward, and the full-screen clip is restored at the
        // end.
        graphics.setClip(x, y, GameCanvas.width, this.height);
        int length;
        if ((length = this.wrappedLines.length) > maxLines) {
            length = maxLines;
        }
        int firstLine;
        if ((firstLine = this.currentLine - length + 1) < 0) {
            firstLine = 0;
        }
        // "&n" switches to colour n, "*" switches back; 'b' characters are not drawn
        byte colorCode = 0;
        for (int i = 0; i < length; ++i) {
            final int lineIndex = (i + firstLine) % this.wrappedLines.length;
            if (this.wrappedLines[lineIndex] == null) {
                break;
            }
            int charX = 0;
            for (int charIndex = 0; charIndex < this.wrappedLines[lineIndex].length(); ++charIndex) {
                if (this.wrappedLines[lineIndex].charAt(charIndex) == '&') {
                    // Only one character after '&' is parsed, and it is then skipped by the last
                    // branch because it follows '&'. Codes other than 1 and 2 draw like 0.
                    colorCode = (byte)Integer.parseInt(this.wrappedLines[lineIndex].substring(charIndex + 1, charIndex + 2));
                }
                else if (this.wrappedLines[lineIndex].charAt(charIndex) == '*' && this.wrappedLines[lineIndex].charAt(charIndex - 1) != 'b') {
                    colorCode = 0;
                }
                else if (charIndex <= 0 || this.wrappedLines[lineIndex].charAt(charIndex - 1) != '&') {
                    // At the start of any line but the last, a colour still active from the line
                    // above is written into the stored line as an "&n" prefix. That first
                    // character is not drawn in this pass.
                    if (charIndex == 0 && lineIndex != this.wrappedLines.length - 1 && colorCode != 0) {
                        this.wrappedLines[lineIndex] = "&" + colorCode + this.wrappedLines[lineIndex];
                    }
                    else {
                        switch (colorCode) {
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
                        // In modes 2 and 6 each character is shifted so the line is centred in the
                        // box width; other modes draw from the box's left edge plus 1.
                        if (DialogView.mode != 2 && DialogView.mode != 6) {
                            if (this.wrappedLines[lineIndex].charAt(charIndex) == 'b') {
                                continue;
                            }
                            graphics.drawString(String.valueOf(this.wrappedLines[lineIndex].charAt(charIndex)), x + 1 + charX, lineY + 2, 0);
                        }
                        else {
                            if (this.wrappedLines[lineIndex].charAt(charIndex) == 'b') {
                                continue;
                            }
                            graphics.drawString(String.valueOf(this.wrappedLines[lineIndex].charAt(charIndex)), x + 1 + charX + this.width / 2 - this.renderer.textWidth(this.wrappedLines[lineIndex]) / 2, lineY, 0);
                        }
                        // Only drawn characters move the pen on, by their own width; tag
                        // characters and 'b' take no space.
                        charX += this.renderer.font.stringWidth(new StringBuffer().append(this.wrappedLines[lineIndex].charAt(charIndex)).toString());
                    }
                }
            }
            lineY += this.renderer.lineHeight;
        }
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Draws an optional sprite with the text shifted right by its frame width, then the visible
     * lines from row firstLine; lines starting with '#' are headers and take two pixels more height.
     * Scroll arrows appear only when showArrows is set.
     */
    final void drawBody(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] textLines, final int firstLine, final short[] icon, final int color, final int outlineColor, final boolean showArrows) {
        int textOffset = 0;
        if (icon != null) {
            final short[] bounds = new short[4];
            // The text moves right by bounds[2] - bounds[0] of the first frame, and the sprite is
            // shifted back by bounds[0] and bounds[1].
            this.renderer.getFrameBounds(0, 0, icon[0], bounds, -1);
            this.renderer.drawSprite(graphics, icon, x - bounds[0], y - bounds[1], this.renderer.frameCounter, -1, null);
            textOffset += bounds[2] - bounds[0];
        }
        graphics.setClip(x, y, width, height);
        int rowY = y + 1;
        // Only as many rows as fit entirely in height are drawn.
        for (int i = 0; i < height / this.renderer.lineHeight; ++i) {
            if (i + firstLine < textLines.length) {
                // Empty lines are drawn as normal rows; a leading '#' is removed before the header
                // is drawn.
                if (textLines[i + firstLine].length() <= 0 || textLines[i + firstLine].charAt(0) != '#') {
                    GameCanvas.drawOutlinedString(textLines[i + firstLine], textOffset + x + 1, rowY, graphics, color, outlineColor, Graphics.TOP | Graphics.LEFT);
                    rowY += this.renderer.lineHeight;
                }
                else {
                    ++rowY;
                    GameCanvas.drawHeaderText(textLines[i + firstLine].substring(1), x + textOffset + 1, rowY, graphics, 4024306, 13619151);
                    ++rowY;
                    rowY += this.renderer.lineHeight;
                }
            }
        }
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        // Arrows show when there is text above (scrollLine > 0) or below. With 4 scroll lines and
        // scrollLine 3, only the first arrow is drawn.
        if (this.renderer.scrollLine > 0 && showArrows) {
            this.renderer.drawSprite(graphics, this.renderer.markerSheet, GameCanvas.width / 2 - 5, GameCanvas.height - 19, 4, 2, null);
        }
        if (this.renderer.scrollLine + 1 < this.renderer.scrollLines && showArrows) {
            this.renderer.drawSprite(graphics, this.renderer.markerSheet, GameCanvas.width / 2 + 4, GameCanvas.height - 19, 4, 3, null);
        }
    }

    /**
     * Draws the current dialog for its mode, then any items, the prompt marker and the key hints.
     * top moves down as parts are drawn, and bottom limits how far the item list may go.
     */
    final void paint(final Graphics graphics) {
        int left = (GameCanvas.width - this.width) / 2;
        int top;
        int bottom;
        bottom = (top = this.top) + this.height;
        int right = GameCanvas.width - 2;
        int n = 0;
        switch (DialogView.mode) {
            case 0: {
                // Mode 0 draws a full-width panel 25 pixels taller than the content along the
                // bottom and the text 5 pixels above top. top then moves past the text, so the
                // items start below it.
                this.renderer.drawPanel(graphics, 0, GameCanvas.height - this.contentHeight - 25, GameCanvas.width, this.contentHeight + 25, 1248525, 16, 16, 1, 5, 0);
                this.drawBody(graphics, left, top - 5, this.width, this.height, lines, this.renderer.scrollLine, this.icon, 5912108, 13669736, true);
                top += lines.length * this.renderer.lineHeight - 5;
                break;
            }
            case 1:
            case 2:
            case 6: {
                // The panel grows from the centre as animProgress rises. With screen width 176 at
                // 40 percent, it starts at x 83 - 33 = 50 and is 70 pixels wide.
                this.renderer.drawPanel(graphics, (GameCanvas.width - 10) / 2 - (GameCanvas.width - 10) / 2 * this.animProgress / 100, top + this.contentHeight / 2 - this.contentHeight / 2 * this.animProgress / 100, GameCanvas.width * this.animProgress / 100, (this.contentHeight + 5) * this.animProgress / 100, 1248525, 16, 16, 1, 5, 0);
                // Text waits for the full panel and for revealLines to build wrappedLines. Mode 1
                // shows three lines at a time; modes 2 and 6 show all lines.
                if (this.animProgress >= 100 && this.wrappedLines != null) {
                    if (DialogView.mode == 2 || DialogView.mode == 6) {
                        n = lines.length;
                        this.drawRevealedText(graphics, left, top + 5, this.icon, n, 0);
                    }
                    else {
                        this.drawRevealedText(graphics, left, top + 4, this.icon, 3, 0);
                    }
                }
                right -= 5;
                bottom += 2;
                break;
            }
            case 3: {
                // Mode 3 shows only the first line, in a bar 8 pixels wider than the text on each
                // side. The text is drawn only once the bar's offset is back at 0.
                this.renderer.messageBar.draw(graphics, GameCanvas.width / 2 - this.renderer.font.stringWidth(lines[0]) / 2 - 8, GameCanvas.height - GameCanvas.height / 4, GameCanvas.width / 2 + this.renderer.font.stringWidth(lines[0]) / 2 + 8);
                if (this.renderer.messageBar.offset == 0) {
                    graphics.setColor(16777215);
                    graphics.drawString(lines[0], GameCanvas.width / 2 - this.renderer.font.stringWidth(lines[0]) / 2, GameCanvas.height - GameCanvas.height / 4, 0);
                    break;
                }
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                // Mode 4 draws at most 30 lines, starting 100 pixels above the bottom and moved up
                // by scrollOffset. Each paint adds 2 and sleeps 20 ms, so the scroll speed follows
                // the paint rate.
                int lineY = GameCanvas.height - 100;
                for (int i = 0; i < 30; ++i) {
                    if (i >= lines.length) {
                        break;
                    }
                    GameCanvas.drawOutlinedString(lines[i], 12, lineY - DialogView.scrollOffset, graphics, 16777215, 0, Graphics.TOP | Graphics.LEFT);
                    lineY += this.renderer.lineHeight;
                }
                DialogView.scrollOffset += 2;
                GameCanvas.sleep(20);
                BaseScreen.drawSoftKeys(graphics, "", "\u8df3\u8fc7", 5, GameCanvas.height, 16777215);
                break;
            }
            case 5: {
                graphics.setColor(16777215);
                for (int j = 0; j < lines.length; ++j) {
                    graphics.drawString(lines[j], GameCanvas.width / 2 - this.renderer.font.stringWidth(lines[j]) / 2, GameCanvas.height - (GameCanvas.height - 180) / 4 - lines.length * 10 + j * 20, 0);
                }
                // A negative bottom keeps the item loop from drawing anything in mode 5.
                bottom = -20;
                break;
            }
        }
        // Items are clipped to the box and drawn centred, one per line, until the list ends or top
        // reaches bottom.
        graphics.setClip(left, top, this.width, this.height);
        if (this.items != null) {
            n = left + this.width / 2;
            int k = 0;
            while (k < this.items.length && top < bottom) {
                final int halfWidth = this.renderer.font.stringWidth(this.items[k]) / 2;
                GameCanvas.drawOutlinedString(this.items[k], n - halfWidth, top, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                if (k == this.selected) {
                    this.renderer.drawSprite(graphics, this.renderer.markerSheet, n - halfWidth - 12, top + this.renderer.lineHeight / 2, 4, 1, null);
                }
                top += this.renderer.lineHeight;
                ++k;
            }
        }
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        // The prompt marker appears only when no key-flag bit is set, and only in modes 0, 1, 2
        // and 6.
        if ((this.flags & 0x7) == 0x0 && (DialogView.mode < 3 || DialogView.mode == 6)) {
            // The marker bobs by 1 to 3 pixels: ticks 10 gives 10 / 2 % 3 + 1 = 3.
            final int bobOffset = this.context.ticks[0] / 2 % 3 + 1;
            switch (DialogView.mode) {
                case 1: {
                    this.renderer.drawSprite(graphics, this.renderer.markerSheet, 15, bottom - 1 - 15 + bobOffset, 10, 0, null);
                    this.renderer.drawSprite(graphics, this.renderer.markerSheet, 15, bottom - 1 - 14 + bobOffset, 10, 1, null);
                    BaseScreen.drawSoftKeys(graphics, "", "\u8df3\u8fc7", (GameCanvas.width - this.width) / 2, GameCanvas.height - 2, 0);
                    break;
                }
                default: {
                    this.renderer.drawSprite(graphics, this.renderer.markerSheet, right - 12, bottom - 1 - 11 + bobOffset, 10, 0, null);
                    this.renderer.drawSprite(graphics, this.renderer.markerSheet, right - 12, bottom - 1 - 10 + bobOffset, 10, 1, null);
                    break;
                }
            }
        }
        // Key hints follow the flags: 0x2 adds the right-hand label and 0x1 the left-hand one,
        // both placed relative to the current top.
        if ((this.flags & 0x2) == 0x2 && DialogView.mode != 3) {
            BaseScreen.drawSoftKeys(graphics, "", "返回", (GameCanvas.width - this.width) / 2, top + this.renderer.lineHeight - 8, 3676431);
        }
        if ((this.flags & 0x1) == 0x1 && DialogView.mode != 3) {
            BaseScreen.drawSoftKeys(graphics, "确定", "", (GameCanvas.width - this.width) / 2, top + this.renderer.lineHeight - 8, 3676431);
        }
    }
}
