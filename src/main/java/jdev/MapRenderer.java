/*
 * Draws the tile map through a wrapping off-screen buffer, moves the camera toward a target, and
 * paints actors, particles and screen effects over the map. render keeps a buffer two tiles larger
 * than the view in each direction, redraws only the columns and rows that scrolling exposes, and
 * copies the visible window to the screen in up to four clipped pieces. renderEntities walks map
 * cells in a fixed order and draws actors and particles from lists that must already be sorted in
 * that order. The scroll and held-tile fields are static, so every instance shares them, and reset
 * forces the next render to repaint the whole buffer.
 */
package jdev;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    private AppContext context;
    private int lastMapState = -1;
    /**
     * Last applied scroll offsets; they are static, so they are shared by all instances.
     */
    private static int lastOffsetX = 0;
    private static int lastOffsetY = 0;
    /**
     * Scroll position in pixels, set on each render to the negated viewInfo[6] and viewInfo[7].
     */
    public static int offsetX = 0;
    public static int offsetY = 0;
    // off-screen image and graphics context of the buffered image
    private Image buffer = null;
    private Graphics bufferGraphics = null;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    private short viewWidth = 0;
    private short viewHeight = 0;

    // tile columns and rows currently held in the buffer
    private static int firstCol = 0, firstRow = 0, lastCol = 0, lastRow = 0;
    /**
     * When set, the next render repaints every tile in view instead of only the newly exposed
     * edges.
     */
    private static boolean fullRedraw = true;
    private static int counter = 0;

    /**
     * shakeAxisLock bit 1 freezes shakeX and bit 2 freezes shakeY while shakeTime counts down.
     */
    protected int shakeTime;
    protected byte shakeAxisLock, shakeX, shakeY, flashTime;
    protected boolean blackout;
    protected boolean paused = false;
    protected boolean letterbox;
    /**
     * Changes by 4 pixels per drawLetterbox call, between 0 and 40.
     */
    protected short letterboxHeight;

    /**
     * Caches the view size: width from GameCanvas.width and height from viewBounds[3], which is
     * read as the bottom edge.
     */
    public MapRenderer(AppContext context) {
        this.context = context;
        this.viewWidth = GameCanvas.width;
        this.viewHeight = this.context.viewBounds[3];
    }

    /**
     * Because fullRedraw is static, this forces a full buffer repaint for every instance, not just
     * this one.
     */
    public final void reset() {
        fullRedraw = true;
        flashTime = 0;
        blackout = false;

        shakeTime = 0;
        shakeAxisLock = 0;
        shakeY = 0;
        shakeX = 0;

        letterbox = false;
        letterboxHeight = 0;
    }

    /**
     * Moves the camera by at most one step per axis toward the target's position pushed ahead
     * along its facing direction, then tells the context the camera moved.
     */
    public final void followTarget(Screen target) {
        int oldX = this.context.cameraX;
        int oldY = this.context.cameraY;
        // The full step is twice attrs[22], and the half step equals attrs[22].
        int step = target.attrs[22] << 1;
        int halfStepX = step / 2;
        int halfStepY = halfStepX;
        // Looks ahead by lookAhead pixels along the facing direction's offset.
        int targetX = target.stats[0] + AppContext.directionOffsets[target.attrs[9]][0] * this.context.lookAhead[0];
        int targetY = target.stats[1] + AppContext.directionOffsets[target.attrs[9]][1] * this.context.lookAhead[1];
        if (targetX > this.context.cameraX) {
            // With attrs[22] 4 and lookAhead 20: a gap of 50 (over 40) moves 8, a gap of 3 (under
            // 4) snaps exactly onto the target, and a gap of 10 moves 4.
            if (targetX - this.context.cameraX > this.context.lookAhead[0] << 1) {
                this.context.cameraX += step;
            } else if (halfStepX > targetX - this.context.cameraX) {
                this.context.cameraX += targetX - this.context.cameraX;
            } else {
                this.context.cameraX += halfStepX;
            }
        } else if (targetX < this.context.cameraX) {
            // The shift binds tighter than the comparison, so the limit is -2 times lookAhead, the
            // mirror of the forward case.
            if (targetX - this.context.cameraX < -this.context.lookAhead[0] << 1) {
                this.context.cameraX -= step;
            } else if (halfStepX > this.context.cameraX - targetX) {
                this.context.cameraX -= this.context.cameraX - targetX;
            } else {
                this.context.cameraX -= halfStepX;
            }
        }
        if (targetY > this.context.cameraY) {
            if (targetY - this.context.cameraY > this.context.lookAhead[1] << 1) {
                this.context.cameraY += step;
            } else if (halfStepY > targetY - this.context.cameraY) {
                this.context.cameraY += targetY - this.context.cameraY;
            } else {
                this.context.cameraY += halfStepY;
            }
        } else if (targetY < this.context.cameraY) {
            if (targetY - this.context.cameraY < -this.context.lookAhead[1] << 1) {
                this.context.cameraY -= step;
            } else if (halfStepY > this.context.cameraY - targetY) {
                this.context.cameraY -= this.context.cameraY - targetY;
            } else {
                this.context.cameraY -= halfStepY;
            }
        }
        // Compares the target with the camera position on entry, so moveCamera runs and bit 2 of
        // dirtyFlags is set whenever the target was off the camera, even if a snap has just closed
        // the gap.
        if (targetY != oldY || targetX != oldX) {
            this.context.moveCamera(this.context.cameraX, this.context.cameraY, false, true);
            this.context.dirtyFlags |= 2;
        }
    }

    /**
     * The buffer is filled lazily; only tiles that enter view are drawn into it, and the final
     * blit leaves the clip set to the view.
     */
    public final synchronized void render(Graphics g) {
        offsetX = -this.context.viewInfo[6];
        offsetY = -this.context.viewInfo[7];
        if (this.buffer == null) {
            // Two extra tiles per axis: a 240-pixel-wide view gives (15 + 2) * 16 = 272 buffer
            // pixels, exactly the width of the startCol to endCol range below.
            this.bufferWidth = (this.viewWidth / 16 + 2) << 4;
            this.bufferHeight = (this.viewHeight / 16 + 2) << 4;
            this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }
        // After a full redraw the current offsets become the reference for later scroll checks.
        if (fullRedraw) {
            int mapState = this.context.areaType(2, 0, false);
            if (lastMapState != mapState) {
                lastMapState = mapState;
                offsetX = -this.context.viewInfo[6];
                offsetY = -this.context.viewInfo[7];
            }

            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }
        if (lastOffsetX != offsetX || lastOffsetY != offsetY) {
            lastOffsetX = offsetX;
            lastOffsetY = offsetY;
        }

        int scrollX = offsetX;
        int scrollY = offsetY;
        // endCol is startCol + viewWidth/16 + 1 inclusive, which is viewWidth/16 + 2 tiles and
        // matches the buffer width.
        int startCol = scrollX / 16;
        int endCol = scrollX / 16 + this.viewWidth / 16 + 1;
        int startRow = scrollY / 16;
        int endRow = scrollY / 16 + this.viewHeight / 16 + 1;
        // Records the tile range now held so later frames only draw the difference.
        if (fullRedraw) {
            fullRedraw = false;
            drawTiles(this.bufferGraphics, startCol, startRow, endCol, endRow);

            firstCol = startCol;
            firstRow = startRow;
            lastCol = endCol;
            lastRow = endRow;
        }
        int from;
        int to;
        // Scrolling right from column 3 to 4 with a 272-wide buffer draws only column 20 at buffer
        // x 320 % 272 = 48, the slot column 3 used, so the ring reuses space without moving
        // pixels.
        if (firstCol != startCol) {
            if (firstCol < startCol) {
                from = lastCol + 1;
                to = endCol;
            } else {
                from = startCol;
                to = firstCol - 1;
            }

            drawTiles(this.bufferGraphics, from, startRow, to, endRow);
            firstCol = startCol;
            lastCol = endCol;
        }
        // Same edge update for rows; it uses the new column range, so the rows and columns drawn
        // together cover the corner.
        if (firstRow != startRow) {
            if (firstRow < startRow) {
                from = lastRow + 1;
                to = endRow;
            } else {
                from = startRow;
                to = firstRow - 1;
            }

            drawTiles(this.bufferGraphics, startCol, from, endCol, to);
            firstRow = startRow;
            lastRow = endRow;
        }
        // the buffer wraps around, so the view may be split into up to four parts
        int srcX = scrollX % this.bufferWidth;
        int srcY = scrollY % this.bufferHeight;
        int wrapX = (scrollX + this.viewWidth) % this.bufferWidth;
        int wrapY = (scrollY + this.viewHeight) % this.bufferHeight;
        // If the view's right edge wraps past the buffer's end, the view splits. With scrollX 100,
        // viewWidth 240 and bufferWidth 272: srcX 100 and wrapX 68, so 172 pixels come from buffer
        // x 100 and 68 from buffer x 0, drawn at screen x 172.
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                drawTileRegion(g, srcX, srcY, this.viewWidth, this.viewHeight, 0, 0);
            } else {
                drawTileRegion(g, srcX, srcY, this.viewWidth, this.viewHeight - wrapY, 0, 0);
                drawTileRegion(g, srcX, 0, this.viewWidth, wrapY, 0, 0 + this.viewHeight - wrapY);
            }
        } else if (wrapY > srcY) {
            drawTileRegion(g, srcX, srcY, this.viewWidth - wrapX, this.viewHeight, 0, 0);
            drawTileRegion(g, 0, srcY, wrapX, this.viewHeight, this.viewWidth - wrapX, 0);
        } else {
            drawTileRegion(g, srcX, srcY, this.viewWidth - wrapX, this.viewHeight - wrapY, 0, 0);
            drawTileRegion(g, srcX, 0, this.viewWidth - wrapX, wrapY, 0, 0 + this.viewHeight - wrapY);
            drawTileRegion(g, 0, srcY, wrapX, this.viewHeight - wrapY, this.viewWidth - wrapX, 0);
            drawTileRegion(g, 0, 0, wrapX, wrapY, this.viewWidth - wrapX, 0 + this.viewHeight - wrapY);
        }

        // The pieces narrowed the clip, so it is reset to the full view for later drawing.
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    // copies the buffer area at (x, y) of the given size to (dx, dy)
    private void drawTileRegion(Graphics g, int x, int y, int width, int height, int dx, int dy) {
        // Clips to the destination rectangle and draws the whole buffer shifted so buffer point
        // (x, y) lands at (dx, dy); anchor 0 is top-left.
        g.setClip(dx, dy, width, height);
        g.drawImage(this.buffer, dx - x, dy - y, 0);
    }

    /**
     * Clamps the inclusive range to the map, then writes each tile to its ring-buffer slot, which
     * is its pixel position modulo the buffer size.
     */
    private void drawTiles(Graphics g, int minCol, int minRow, int maxCol, int maxRow) {
        if (minRow < 0) {
            minRow = 0;
        }

        if (maxRow > this.context.tileMap.length - 1) {
            maxRow = this.context.tileMap.length - 1;
        }

        if (minCol < 0) {
            minCol = 0;
        }

        if (maxCol > this.context.tileMap[0].length - 1) {
            maxCol = this.context.tileMap[0].length - 1;
        }

        // Tile row j goes to buffer y (j * 16) % bufferHeight, and each step of 16 wraps back to 0
        // at the buffer edge.
        int y = (minRow << 4) % this.bufferHeight;
        for (int j = minRow; j <= maxRow; ++j) {
            int x = (minCol << 4) % this.bufferWidth;

            for (int i = minCol; i <= maxCol; ++i) {
                int tile;
                // The ground layer value is shifted by mapParams[1], masked and doubled; a value
                // of 3 becomes 6 and draws groundTiles[4]. Zero, negative or out-of-range values
                // paint a black cell.
                if ((tile = (this.context.tileMap[j][i] >> this.context.mapParams[1] & this.context.layerMasks[0]) << 1) <= 0
                        || tile > this.context.groundTiles.length) {
                    g.setClip(x, y, 16, 16);
                    g.setColor(0);
                    g.fillRect(x, y, 16, 16);
                } else {
                    this.context.screen.drawTile(g, this.context.groundTiles[tile - 2], x + 8, y + 8, null, 0, this.bufferWidth, this.bufferHeight);
                }

                x += 16;
                if (x >= this.bufferWidth) {
                    x -= this.bufferWidth;
                }
            }

            y += 16;
            if (y >= this.bufferHeight) {
                y -= this.bufferHeight;
            }
        }

    }

    /**
     * Walks map rows downward and, within each row, columns from startCol down to minCol, drawing
     * the overlay tile for each cell and then every actor and particle due at that cell, so later
     * cells paint over earlier ones.
     */
    public final void renderEntities(Graphics g) {
        if (this.context.tileMap == null) {
            return;
        }

        // Extends the scan 7 columns past viewInfo[4] (clamped to the map) and passes viewInfo to
        // updateView before its fields are read for the cell origin.
        int startCol = this.context.viewInfo[4] + 7;

        if (startCol > this.context.tileMap[0].length - 1) {
            startCol = this.context.tileMap[0].length - 1;
        }

        this.context.updateView(startCol, this.context.viewInfo[3], this.context.viewInfo);

        int x = this.context.viewInfo[0] + this.context.viewInfo[6];
        int y = this.context.viewInfo[1] + this.context.viewInfo[7];
        int actorIndex = 0;
        int halfWidth = this.context.mapParams[10] >> 1;
        int halfHeight = this.context.mapParams[11] >> 1;
        int particleIndex = 0;
        int startRow = this.context.viewInfo[3];
        int endRow = this.context.viewInfo[5] + 5;
        int minCol = this.context.viewInfo[2] - 7;
        if (minCol < 0) {
            minCol = 0;
        }

        if (endRow > this.context.tileMap.length) {
            endRow = this.context.tileMap.length;
        }

        // Each row's first cell starts at (x, y) and each column step moves by -mapParams[6],
        // +mapParams[7]; each row moves the origin by mapParams[9], mapParams[8].
        for (int i = startRow; i < endRow; ++i) {
            int cellX = x;
            int cellY = y;
            for (int k = startCol; k >= minCol; --k) {
                boolean visible = false;
                // Culls with margins of 120 pixels left and right and 150 below, so large sprites
                // partly off the view still draw.
                if (cellX + halfWidth > this.context.viewBounds[0] - 120 && cellY + halfHeight > this.context.viewBounds[1]
                        && cellX - halfWidth < this.context.viewBounds[2] + 120 && cellY - halfHeight < this.context.viewBounds[3] + 150) {
                    visible = true;

                    int tile = this.context.tileMap[i][k] >> this.context.mapParams[2] & this.context.layerMasks[1];
                    // The overlay layer is hidden during blackout and on even flash ticks, the
                    // ticks on which drawWhiteFlash fills the screen.
                    if (tile > 0 && !this.blackout && (this.flashTime == 0 || this.flashTime % 2 == 1)) {
                        this.context.screen.drawSprite(g, this.context.screen.spriteSheets[this.context.frameGroups[0][tile - 1]][0],
                                cellX, cellY, this.context.ticks[0] / 2, -1, this.context.viewBounds);
                    }
                }

                // actorIndex carries over between cells: each actor is drawn at the first cell
                // where the scan reaches its row and column. Actors must be ordered by row
                // ascending and then column descending; any not reached by the last cell are not
                // drawn.
                for (; actorIndex < this.context.actors.size(); actorIndex++) {
                    Screen s = (Screen) this.context.actors.elementAt(actorIndex);
                    if (s.attrs[1] > i || (s.attrs[1] == i && s.attrs[0] < k)) {
                        break;
                    }

                    // The player's weapon is drawn before the body when attrs[9] is 0, so it
                    // appears behind, and after it otherwise. States 11 and 48 skip this and are
                    // drawn after the loop instead.
                    if (s == this.context.player) {
                        if (!this.context.player.hidden) {
                            if (s.attrs[10] != 11 && s.attrs[10] != 48) {
                                if (this.context.player.attrs[9] == 0) {
                                    s.drawWeapon(g);
                                }
                                s.drawBody(g, this.context.viewBounds);
                                if (this.context.player.attrs[9] != 0) {
                                    s.drawWeapon(g);
                                }
                            }

                            s.drawOverlay(g, this.context.viewBounds);
                            s.drawEffects(g);
                        }
                    } else {
                        s.drawShadow(g);
                        s.drawBody(g, this.context.viewBounds);
                        s.drawOverlay(g, this.context.viewBounds);
                        s.drawEffects(g);
                    }

                }

                for (; particleIndex < this.context.effects.particles.size(); particleIndex++) {
                    Particle p = (Particle) this.context.effects.particles.elementAt(particleIndex);
                    // A particle whose state[3] is -1 is skipped and ends this cell's scan.
                    if (p.state[3] == -1) {
                        ++particleIndex;
                        break;
                    }

                    // Particles use the same ordering rule as actors, but they are drawn only when
                    // the current cell passed the visibility test.
                    if (p.state[1] > i || (p.state[1] == i && p.state[0] < k)) {
                        break;
                    }

                    if (visible) {
                        p.render(g, this.context.viewBounds);
                    }
                }
                cellX -= this.context.mapParams[6];
                cellY += this.context.mapParams[7];
            }

            x += this.context.mapParams[9];
            y += this.context.mapParams[8];
        }

        // The player in state 11 or 48 is drawn after every cell, so it appears on top of all map
        // content; this path draws no overlay or shadow.
        if (this.context.player.attrs[10] == 11 || this.context.player.attrs[10] == 48) {
            if (this.context.player.attrs[9] == 0) {
                this.context.player.drawWeapon(g);
            }

            this.context.player.drawBody(g, this.context.viewBounds);
            if (this.context.player.attrs[9] != 0) {
                this.context.player.drawWeapon(g);
            }

            this.context.player.drawEffects(g);
        }

    }

    /**
     * While shakeTime is positive, it counts it down and shifts the graphics by a fresh offset of
     * (random(3) - 1) * 3 on each unlocked axis.
     */
    protected final void applyShake(Graphics g) {
        if (this.shakeTime <= 0) {
            this.shakeAxisLock = 0;
            return;
        }
        if (this.shakeTime > 0) {
            --this.shakeTime;
        }

        if ((this.shakeAxisLock & 1) == 0) {
            this.shakeX = (byte) ((this.context.random(3) - 1) * 3);
        }

        if ((this.shakeAxisLock & 2) == 0) {
            this.shakeY = (byte) ((this.context.random(3) - 1) * 3);
        }

        // On the tick that brings shakeTime to 0 the offsets return to 0, so the last shaken frame
        // is drawn in place.
        if (this.shakeTime <= 0) {
            this.shakeY = 0;
            this.shakeX = 0;
        }

        // The translation stays on g; this method does not undo it.
        g.translate(this.shakeX, this.shakeY);
    }

    /**
     * flashTime is not decremented here. On each even positive value it fills the view white and
     * returns true, and on odd values it draws nothing.
     */
    final boolean drawWhiteFlash(Graphics g) {
        if (this.flashTime <= 0) {
            return false;
        } else {
            if (this.flashTime % 2 == 0) {
                g.setColor(16777215);
                g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                return true;
            }
            return false;
        }
    }

    /**
     * Returns whether the view was filled black.
     */
    final boolean drawBlackout(Graphics g) {
        if (this.blackout) {
            g.setColor(0);
            g.fillRect(0, 0, this.viewWidth, this.viewHeight);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The bars grow 4 pixels per call up to 40 (ten calls from 0) while letterbox is set and
     * shrink 4 per call to 0 after it is cleared. The bottom bar starts at GameCanvas.height minus
     * the bar height.
     */
    final void drawLetterbox(Graphics g) {
        if (this.letterbox) {
            if (this.letterboxHeight < 40) {
                this.letterboxHeight += 4;
            }

            g.setColor(0);
            g.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
            g.fillRect(0, GameCanvas.height - this.letterboxHeight, this.viewWidth, GameCanvas.height);
        } else if (this.letterboxHeight > 0) {
            this.letterboxHeight -= 4;
            g.setColor(0);
            g.fillRect(0, 0, this.viewWidth, this.letterboxHeight);
            g.fillRect(0, GameCanvas.height - this.letterboxHeight, this.viewWidth, GameCanvas.height);
        }

        // Pending context tasks run on each call, whether or not the letterbox is showing.
        if (this.context.pendingTaskCount > 0) {
            this.context.runPendingTasks();
        }

    }

}
