/*
 * Draws every screen of the game with MIDP Graphics, using the shared static state inherited from
 * GameData. paintScreen is the per-frame entry point: it advances tick, then by mode draws a pause
 * notice, ScreenPainter's screen, the state-dependent screen from drawCurrentScreen, or a loading
 * bar. drawCurrentScreen switches on stateId. Most cases first draw the map layer with
 * prepareScreen, then one window method, and set the soft-key label indices that drawFooter
 * prints. Many cases also count frames in shared fields such as waveLevel, selectedMenu, menuIndex
 * or menuPage, and call switchState once a limit is passed. Window methods set cameraX/cameraY to
 * the top-left of a box centred on bufferWidth/bufferHeight. drawScrollText and drawPagedText
 * share one text-wrap cache.
 */
import javax.microedition.lcdui.Graphics;

class ScreenRenderer extends GameData {
    /**
     * Source rectangles {x, y, width, height} in imagesL[0] for the card sprites of the first
     * minigame. drawAnimatedBackground picks a row by cellHistory[card][3], which state 11 keeps
     * in the range 0 to 2, and centres the sprite using entries 2 and 3.
     */
    static final byte[][] digitBounds = { { 0, 23, 16, 8 }, { 0, 31, 14, 7 }, { 0, 38, 11, 6 } };
    /**
     * Horizontal offset of the even background tile rows. It grows by one on each
     * drawAnimatedBackground call and returns to 0 once it passes 40, the tile pitch.
     */
    static int bgScrollX = 0;
    /**
     * Horizontal offset of the odd tile rows. It falls by one per call and returns to 0 below -40,
     * so odd rows drift the opposite way to even rows.
     */
    static int bgScrollY = 0;
    /**
     * Number of frames each reel spends in spin phase 1 of drawSlotReels before it starts slowing
     * down. The larger values keep later reels spinning longer.
     */
    static final byte[] stepLimits = { 8, 23, 40 };

    /**
     * Passes state changes requested during drawing to GameLoop.advanceState. The only direct
     * assignment to stateId in this class is in state 266.
     */
    static void switchState(short s) {
        GameLoop.advanceState(s);
    }

    /**
     * Draws an int with the digit strip of imagesG[0] for the given size, least significant digit
     * first, moving from right to left. Without padRight, x is the right edge of the number; with
     * padRight, x is its left edge. Returns the x of the leftmost digit, which drawComparison uses
     * to place a minus sign in front.
     */
    static int drawNumber(int value, int x, int y, boolean padRight, byte size) {
        // holds the running power of ten until the digit count is found
        int digits = 1;
        // divisor climbs through 10, 100, 1000 in the draw loop, so that each pass takes off one
        // digit.
        int divisor = 1;

        // Finds the digit count. digits is multiplied by ten until value / digits reaches 0, then
        // replaced by the number of passes made. For 472: 10 gives 47, 100 gives 4, and 1000 gives
        // 0 on the third pass, so digits becomes 3. For 0, the first pass already ends with 1
        // digit.
        for (int i = 0; i < 10; i++) {
            digits *= 10;
            if (value / digits == 0) {
                digits = i + 1;
                break;
            }
        }

        // With padRight, the right edge is moved one whole number width to the right, so the drawn
        // number starts at the given x. For 3 digits of width 5 and x 100, x becomes 115.
        if (padRight) {
            x += digits * digitWidths[size];
        }

        int i;
        for (i = 0; i < digits; i++) {
            divisor *= 10;
            // Digit i counted from the right: value % divisor drops the higher digits and dividing
            // by divisor / 10 drops the lower ones. For 472 with divisor 100: 72 / 10 = 7.
            int digit = value % divisor / (divisor / 10);
            // Each digit sits one width left of the previous one. The strip is read at digit ×
            // width, so its glyphs run in order from 0.
            drawImageClipped(imagesG[0], x - digitWidths[size] - i * digitWidths[size], y,
                    digit * digitWidths[size], digitSrcY[size], digitWidths[size], digitHeights[size]);
        }

        // After the loop, i equals the digit count, so this is the x of the leftmost digit. For
        // example, 472 at width 5 ending at x 100 returns 85.
        return x - digitWidths[size] - (i - 1) * digitWidths[size];
    }

    /**
     * Shows a money amount in display units. The sign is dropped and the value divided by 10000,
     * so 1234567 shows as 123 with the remainder cut off. A badge goes 8 pixels left of x, and the
     * number ends 9 pixels left of x (or starts there with padRight). Returns drawNumber's left
     * edge.
     */
    static int drawCurrency(int value, int x, int y, boolean padRight, byte size) {
        if (value < 0) {
            value = -value;
        }
        int units = value / 10000;
        // Size 3 badges sit one pixel lower than the others. size also serves as the badge index,
        // so sizes 0 to 3 all come from imagesG[2] in drawBadge.
        if (size == 3) {
            drawBadge(size, x - 8, y);
        } else {
            drawBadge(size, x - 8, y - 1);
        }

        // The badge is drawn through drawImageWithBounds. The clip is cleared before the digits
        // are drawn, as after the other drawImageWithBounds calls in this class.
        resetClip();
        return drawNumber(units, x - 9, y, padRight, size);
    }

    /**
     * Draws badge number badge with the bounds row imageRows[badge]. Indices up to 4 come from
     * sheet imagesG[2], 5 to 8 from imagesH[3], and 9 and above from imagesH[4].
     */
    static void drawBadge(int badge, int x, int y) {
        CachedImage[] images;
        int slot;
        if (badge >= 9) {
            images = imagesH;
            slot = 4;
        } else if (badge <= 4) {
            images = imagesG;
            slot = 2;
        } else {
            images = imagesH;
            slot = 3;
        }
        drawImageWithBounds(images[slot], imageRows[badge], x, y);
    }

    /**
     * Draws the cursor marker for grid cell (col, row) relative to the view. Cells are 28 pixels
     * wide, rows advance 7 pixels, and odd rows, judged by cursorRow, shift 14 pixels right. The
     * marker frame shows whether the cell is occupied.
     */
    static void drawTileCell(byte col, byte row) {
        // Starts true and is cleared below when the cell holds something. After the call it
        // therefore reports whether the cell was empty.
        hasPendingIncome = true;
        int x = (col - viewCol) * 28;
        if (cursorRow % 2 != 0) {
            x += 14;
        }
        x += viewPadX;
        // Rows advance half a cell height. For example, 5 rows below the view top gives y = 5 * 14
        // / 2 + viewPadY = 35 + viewPadY.
        int y = (row - viewRow) * 14 / 2 + viewPadY;
        int validFlag;
        // A cell counts as occupied when its value is neither -1 nor -30 or below. Empty cells use
        // the frame at source x 0; occupied cells use the one at x 28.
        if (gridA[row][col] != -1 && gridA[row][col] > -30) {
            hasPendingIncome = false;
            validFlag = 1;
        } else {
            validFlag = 0;
        }
        drawImageClipped(cellMarkerImages[0], x, y, validFlag * 28, 0, 28, 14);
    }

    /**
     * Draws a 31×9 tab from resource 60 whose inner 19×5 strip blinks on two of every four frames.
     * Nothing is drawn when the tab's right edge would reach the screen width.
     */
    static void drawTab(int x, int y) {
        if (x + 31 >= screenWidth)
            return;
        // imageMain is also used by screens that load resources 61 and 69 into it. The resource id
        // is therefore checked, and resource 60 is fetched again when another image is there.
        if (imageMain == null || imageMain.resourceId != 60) {
            imageMain = CachedImage.find(60);
        }
        drawImageClipped(imageMain, x, y, 0, 0, 31, 9);
        if (tick % 4 > 1) {
            drawImageClipped(imageMain, x + 9, y + 2, 0, 9, 19, 5);
        }
    }

    /**
     * Draws text centred in a box of the given width. Text wider than the box is clipped to it and
     * scrolls right to left instead.
     */
    static void drawLabel(int x, int y, int width, String text) {
        int textWidth = font.stringWidth(text);
        if (textWidth > width) {
            // text wider than the box scrolls through it
            setClipRect(x, y, width, 17);
            // The offset tick*2 % (width + textWidth) moves the text two pixels per frame, from
            // the right edge until it is fully past the left edge, then repeats. With width 75,
            // text 100 wide and tick 10, the offset is 20 and the text starts at x + 55.
            drawStringSimple(text, x + width - tick * 2 % (width + textWidth), y);
            resetClip();
            return;
        }
        // Anchor value 17 equals Graphics.TOP | Graphics.HCENTER (16 | 1), so the text is centred
        // on x + width / 2.
        drawString(text, x + width / 2, y, 17);
    }

    /**
     * Draws a 17-pixel-high bar from imagesG[0] pieces: a 2-pixel left cap, repeated 13-pixel
     * middles and a 13-pixel right cap. It then fills the inside and adds a title (scrolling if
     * too wide) and an optional tag.
     */
    static void drawTitledBox(int x, int y, int width, String title, String tag) {
        // Number of whole middle pieces. The right cap sits at width - 13 and may overlap the last
        // middle piece. Width 100 gives 7 middles covering x+2 to x+93, with the cap starting at
        // x+87.
        int cells = (width - 3) / 13;
        drawImageClipped(imagesG[0], x, y, 60, 0, 2, 17);
        for (int i = 0; i < cells; i++) {
            drawImageClipped(imagesG[0], x + 2 + i * 13, y, 62, 0, 13, 17);
        }
        drawImageClipped(imagesG[0], x + width - 13, y, 64, 0, 13, 17);
        setColor(0);
        fillRectangle(x + 2, y + 2, width - 4, 13);
        if (title != null) {
            drawLabel(x + 3, y + 3, width - 6, title);
        }
        // The tag is centred over the title and shows on two of every four frames.
        if (tag != null && tick % 4 > 1) {
            drawString(tag, x + width / 2, y + 3, 17);
        }
    }

    /**
     * Draws the info bar for what the cursor cell holds. Values below 30 index buildings, values
     * of 30 and up index residents at value - 30, and negative values draw nothing. Besides the
     * name bar it adds progress or stat cards, and for a held item a framed icon with a count. In
     * state 391 only the name bar is drawn.
     */
    static void drawSelectedItem() {
        if (gridA[cursorRow][cursorCol] > -1) {
            // Bar width is the screen width minus two side pieces, raised to at least the middle
            // piece's width and then capped at 100. The cap is applied last, so it wins if the two
            // limits conflict.
            int width = screenWidth - 2 * bottomBarImages[0].getWidth();
            if (width < bottomBarImages[1].getWidth()) {
                width = bottomBarImages[1].getWidth();
            }
            if (width > 100) {
                width = 100;
            }
            byte cell = gridA[cursorRow][cursorCol];
            if (cell < 30) {
                if (buildings[cell][0] > -1) {
                    byte unit = buildings[cell][0];
                    drawTitledBox(bufferWidth - width / 2, screenHeight - 17, width, commandLabelsB[unit], null);
                    if (stateId != 391) {
                        // Building status 3 or 5 shows one progress card of buildingStats column 4
                        // against buildingTypes[unit][6] × progressScale. Status 4 uses a fixed
                        // maximum of 120. Both return before the stat cards and item icon.
                        if (buildings[cell][1] == 3 || buildings[cell][1] == 5) {
                            drawCard((byte) 15, buildingStats[cell][4], buildingTypes[unit][6] * progressScale,
                                    bufferWidth - 60, screenHeight - 29, 1);
                            return;
                        }
                        if (buildings[cell][1] == 4) {
                            drawCard((byte) 15, buildingStats[cell][4], 120, bufferWidth - 60, screenHeight - 29, 1);
                            return;
                        }
                        // Other statuses show two cards: buildingStats column 2 over column 3, and
                        // buildings column 6 out of 100 in variant 0.
                        drawCard((byte) 15, buildingStats[cell][2], buildingStats[cell][3], bufferWidth - 71,
                                screenHeight - 29, 1);
                        drawCard((byte) 15, buildings[cell][6], 100, bufferWidth - 71, screenHeight - 40, 0);
                        drawFrame9Patch(bufferWidth + 15, screenHeight - 41, 22, 22, imagesG[1], (byte) 60, (byte) 7);
                        // Building column 7 holds an iconTable index, or a negative value for no
                        // item. Items whose iconTable column 5 is above -1 also get the count from
                        // buildings column 11, right-aligned on a small filled box.
                        if (buildings[cell][7] > -1) {
                            drawImageClipped(imagesG[5], bufferWidth + 17, screenHeight - 39,
                                    iconTable[buildings[cell][7]][0] * 18, 0, 18, 18);
                            if (iconTable[buildings[cell][7]][5] > -1) {
                                setColor(791372);
                                fillRectangle(bufferWidth + 37, screenHeight - 27, 11, 7);
                                drawNumber(buildings[cell][11], bufferWidth + 48, screenHeight - 26, false, (byte) 0);
                            }
                        }
                    }
                }
            } else if (residents[cell - 30][1] > -1) {
                // Resident entry is cell - 30. Its column 0 selects the name in commandLabelsC.
                // Entries with a negative column 1 were already excluded by the branch condition.
                byte building = residents[gridA[cursorRow][cursorCol] - 30][0];
                drawTitledBox(bufferWidth - width / 2, screenHeight - 17, width, commandLabelsC[building], null);
                // Cards appear only for resident types below 7. Status 3 shows one progress card
                // of residents column 3 against progressScale; other statuses show the stat card
                // plus the item in column 5 with the count from column 7.
                if (stateId != 391 && residents[cell - 30][0] < 7) {
                    if (residents[cell - 30][1] == 3) {
                        drawCard((byte) 15, residents[cell - 30][3], progressScale, bufferWidth - 60,
                                screenHeight - 29, 1);
                        return;
                    }
                    drawCard((byte) 15, residentStats[cell - 30][2], residentStats[cell - 30][3], bufferWidth - 71,
                            screenHeight - 29, 1);
                    drawFrame9Patch(bufferWidth + 15, screenHeight - 41, 22, 22, imagesG[1], (byte) 60, (byte) 7);
                    if (residents[cell - 30][5] > -1) {
                        drawImageClipped(imagesG[5], bufferWidth + 17, screenHeight - 39,
                                iconTable[residents[cell - 30][5]][0] * 18, 0, 18, 18);
                        if (iconTable[residents[cell - 30][5]][5] > -1) {
                            setColor(791372);
                            fillRectangle(bufferWidth + 37, screenHeight - 27, 11, 7);
                            drawNumber(residents[cell - 30][7], bufferWidth + 48, screenHeight - 26, false, (byte) 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws an 11-pixel-high track of the given width from imagesG[1]: 2-pixel caps at both ends
     * and 9-pixel middle tiles. With width 92, nine tiles cover x+2 to x+83, and the extra tile at
     * x+81 fills up to the right cap at x+90.
     */
    static void drawTrack(int x, int y, int width) {
        drawImageClipped(imagesG[1], x, y, 53, 0, 2, 11);
        drawImageClipped(imagesG[1], x + width - 2, y, 64, 0, 2, 11);
        for (byte i = 0; i < (width - 4) / 9; i++) {
            drawImageClipped(imagesG[1], x + 2 + i * 9, y, 55, 0, 9, 11);
        }
        drawImageClipped(imagesG[1], x + width - 11, y, 55, 0, 9, 11);
    }

    /**
     * Draws a 48-pixel bar for current out of maxVal, optionally with a caption and the two
     * numbers. Kinds 15 and 16 skip the caption menuLabels[146 + kind]; kind 15 also skips the
     * numbers; kind 0 adds one more glyph after them. The fill is current × 48 / maxVal, so maxVal
     * must not be 0 and current is expected within 0..maxVal.
     */
    static void drawCard(byte kind, int current, int maxVal, int x, int y, int variant) {
        if (kind != 15 && 16 != kind) {
            drawString(menuLabels[146 + kind], x - 3, y - 1, 20);
        }

        // Fixed frame pieces: the left end, the right end and the last segment slot at x+76.
        drawImageClipped(imagesG[1], x + 35, y, 27, 17, 2, 9);
        drawImageClipped(imagesG[1], x + 83, y, 36, 17, 2, 9);
        drawImageClipped(imagesG[1], x + 76, y, 29, 17, 7, 9);

        // The row of imagesH[6] at variant × 7 gives the look of the 7-pixel segments. Variants 1
        // and 2 with current at 30 or less take the other branch.
        if (variant != 1 && variant != 2 || current > 30) {
            for (byte i = 0; i < 6; i++) {
                drawImageClipped(imagesG[1], x + 37 + i * 7, y, 29, 17, 7, 9);
                drawImageClipped(imagesH[6], x + 36 + i * 7, y + 1, 16, variant * 7, 7, 7);
            }
            drawImageClipped(imagesH[6], x + 77, y + 1, 16, variant * 7, 7, 7);
        } else {
            for (byte i = 0; i < 6; i++) {
                drawImageClipped(imagesG[1], x + 37 + i * 7, y, 29, 17, 7, 9);
                drawImageClipped(imagesH[6], x + 37 + i * 7, y, 29, 17, 7, 9);
            }
            // Low-value look: eleven 4-pixel pieces from source x 23, plus one more at x+80,
            // spanning the same bar.
            for (byte i = 0; i < 11; i++) {
                drawImageClipped(imagesH[6], x + 36 + i * 4, y + 1, 23, 0, 4, 7);
            }
            drawImageClipped(imagesH[6], x + 80, y + 1, 23, 0, 4, 7);
        }

        if (kind != 15) {
            drawImageClipped(imagesG[0], x + 57, y - 6, 50, 0, 3, 5);
            // current ends at x+57 and maxVal starts at x+61 (padRight), with the 3-pixel
            // separator glyph drawn at x+57 between them.
            drawNumber(current, x + 57, y - 6, false, (byte) 0);
            drawNumber(maxVal, x + 61, y - 6, true, (byte) 0);

            if (kind == 0) {
                drawImageClipped(imagesG[0], x + 77, y - 6, 25, 30, 5, 5);
            }
        }

        // covers the unfilled part of the bar
        setColor(0);
        // For example, current 30 of 100 fills 30*48/100 = 14 pixels, so the cover starts at x+50
        // and is 34 wide.
        fillRectangle(x + 36 + current * 48 / maxVal, y + 1, 48 - current * 48 / maxVal, 7);
    }

    /**
     * Draws a status readout for kinds 5, 6 and 7 from imagesH[8] at fixed horizontal positions.
     * The parameter named x is passed as the vertical coordinate. Each kind draws its own leading
     * glyphs, then a shared 7×7 icon at a kind-dependent x and a 9-pixel end piece at x 57. Other
     * kinds draw nothing.
     */
    static void drawStatusIcon(int x, byte kind) {
        CachedImage sprite;
        int srcX;
        if (kind == 6) {
            drawImageClipped(imagesH[8], 50, x, 0, 0, 6, 8);
            drawImageClipped(imagesH[8], 43, x, 10, 0, 6, 8);
            sprite = imagesH[8];
            srcX = 36;
        } else if (kind == 5) {
            drawImageClipped(imagesH[8], 50, x, 0, 0, 6, 8);
            drawImageClipped(imagesH[8], 43, x, 16, 0, 6, 8);
            sprite = imagesH[8];
            srcX = 36;
        } else if (kind == 7) {
            drawImageClipped(imagesH[8], 49, x, 0, 0, 6, 8);
            drawImageClipped(imagesH[8], 42, x, 0, 0, 6, 8);
            drawImageClipped(imagesH[8], 35, x, 6, 0, 4, 8);
            sprite = imagesH[8];
            srcX = 28;
        } else {
            return;
        }
        drawImageClipped(sprite, srcX, x + 1, 22, 1, 7, 7);
        drawImageClipped(imagesH[8], 57, x, 29, 0, 9, 8);
    }

    /**
     * Draws a filled panel with notched corners. Two outlines, offset by one pixel in x and in y,
     * trace the outer edge without the corner pixels; a third outline sits one pixel inside, and
     * the interior is filled.
     */
    static void drawPanel(int x, int y, int w, int h) {
        setColor(9671828);
        drawFrame(x + 1, y, w - 3, h - 1);
        drawFrame(x, y + 1, w - 1, h - 3);
        setColor(11842483);
        drawFrame(x + 1, y + 1, w - 3, h - 3);
        setColor(8162730);
        fillRectangle(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Draws an animated sprite from resource 62 + kind whose bottom point is near (x, y). Kind 0
     * alternates two 22-pixel frames every two ticks. Kind 1 switches each tick between two
     * differently cut frames with their own offsets. Other kinds cycle three 21-pixel frames.
     */
    static void drawMarker(byte kind, int x, int y) {
        // imageOverlay is also used by drawChoiceMenu, so the resource id is compared and the
        // image is replaced when it differs.
        if (imageOverlay == null || imageOverlay.resourceId != 62 + kind) {
            imageOverlay = CachedImage.find(62 + kind);
        }
        CachedImage image;
        int dx;
        int dy;
        int sx;
        int sy;
        int sw;
        int sh;
        if (kind == 0) {
            image = imageOverlay;
            dx = x - 9;
            dy = y - 31;
            // tick % 4 / 2 is 0 for ticks 0–1 and 1 for ticks 2–3, giving source x 0 or 22.
            sx = tick % 4 / 2 * 22;
            sy = 0;
            sw = 22;
            sh = 33;
        } else if (kind == 1) {
            if (tick % 2 == 0) {
                image = imageOverlay;
                dx = x - 10;
                dy = y - 33;
                sx = 0;
                sy = 0;
                sw = 15;
                sh = 33;
            } else {
                image = imageOverlay;
                dx = x - 7;
                dy = y - 32;
                sx = 15;
                sy = 1;
                sw = 21;
                sh = 29;
            }
        } else {
            image = imageOverlay;
            dx = x - 7;
            dy = y - 43;
            sx = tick % 3 * 21;
            sy = 0;
            sw = 21;
            sh = 43;
        }

        drawImageClipped(image, dx, dy, sx, sy, sw, sh);
    }

    /**
     * Draws the standard window as three nested 9-patch frames from imagesG[1]: an outer border, a
     * body inset 1 pixel and an inner area inset 4 pixels. insetLeft and insetTop move only the
     * inner area's left and top edges and shrink it by the same amount, so its right and bottom
     * edges stay put.
     */
    static void drawFrame(int x, int y, int w, int h, int insetLeft, int insetTop) {
        drawFrame9Patch(x, y, w, h, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(x + 1, y + 1, w - 2, h - 2, imagesG[1], (byte) 4, (byte) 1);
        drawFrame9Patch(x + 4 + insetLeft, y + 4 + insetTop, w - 8 - insetLeft, h - 8 - insetTop,
                imagesG[1], (byte) 12, (byte) 2);
    }

    /**
     * Draws the tabbed 120×140 window centred on (bufferWidth, bufferHeight) and sets
     * cameraX/cameraY to its top-left. The body starts 16 pixels down to leave room for the tab
     * row. cameraX and cameraY must be set before drawHeader, which places its tabs from them.
     */
    static void drawMainPanel() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 16, 118, 123, imagesG[1], (byte) 4, (byte) 1);
        drawHeader();
        drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);
    }

    /**
     * Draws the plain centred window plus a kind-3 picture from drawProgressText whose bottom edge
     * is 74 pixels below the window top. Callers then place text from cameraX/cameraY.
     */
    static void drawDialogFrame() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);
        drawProgressText(bufferWidth, cameraY + 74, (byte) 3);
    }

    /**
     * Pages through currentText, with selectedMenu as the page number. It shows a title with
     * rankLevel + 1, the page text scrolling in a 100×43 area, left and right arrows, and an
     * "n/total" indicator. menuPage is raised by one per frame until it reaches 8.
     */
    static void drawCountDialog() {
        drawDialogFrame();

        setColor(16577536);
        drawString(menuLabels[54] + (rankLevel + 1), bufferWidth, cameraY + 7, 17);

        setColor(16777215);
        drawScrollText(currentText[selectedMenu], bufferWidth, cameraY + 79, 100, 43, 1);

        drawImageClipped(imagesG[1], bufferWidth - 20, bufferHeight + 55, 38, 26, 3, 5);
        drawImageClipped(imagesG[1], bufferWidth + 15, bufferHeight + 55, 40, 26, 3, 5);

        setColor(16777215);
        // The y passed here already alternates between two values every two ticks;
        // drawScrollArrows adds its own one-pixel bob on top.
        drawScrollArrows(bufferWidth, cameraY + 79 + 43 + (tick >> 1 & 1), 0);

        drawString((selectedMenu + 1) + "/" + currentText.length, bufferWidth, bufferHeight + 51, 17);

        if (menuPage < 8) {
            menuPage++;
        }
    }

    /**
     * Draws one picture with its bottom edge at y. Kinds 0 to 2 use resources 50 to 52 with x as
     * the left edge; kind 3 reuses resource 50 centred on x. Negative kinds do nothing. Kinds
     * above 3 still load resource 50 + kind into imageBackdrop, but draw nothing.
     */
    static void drawProgressText(int x, int y, byte kind) {
        if (kind < 0)
            return;

        int imageId = (kind == 3) ? 50 : (50 + kind);

        // imageBackdrop keeps the last picture and is only fetched again when its resource id
        // differs.
        if (imageBackdrop == null || imageBackdrop.resourceId != imageId) {
            imageBackdrop = CachedImage.find(imageId);
        }

        CachedImage target;
        int drawX;
        switch (kind) {
        case 0:
        case 1:
        case 2:
            target = imageBackdrop;
            drawX = x;
            break;
        case 3:
            target = imageBackdrop;
            drawX = x - imageBackdrop.getWidth() / 2;
            break;
        default:
            return;
        }

        drawImage(target, drawX, y - imageBackdrop.getHeight());
    }

    /**
     * Draws a bottom panel four lines high with titleText and, depending on charIcon, a page of
     * currentText. -42 shows page 0 centred. 0 and up shows that page left-aligned with a page
     * arrow. Other negative values show only the title. It also sets the right soft-key label
     * index to 166.
     */
    static void drawHud(byte align, byte charIcon) {
        prevCursorRow = 166;
        // Four text lines plus 3 pixels, measured up from the bottom. With lineHeight 14 the panel
        // starts 59 pixels above the bottom edge.
        int panelY = screenHeight - 4 * lineHeight - 3;
        drawPanel(0, panelY, screenWidth, screenHeight - panelY);

        // The picture's bottom edge is the panel top, so it stands on the panel. align is passed
        // on as the picture kind.
        drawProgressText(0, panelY, align);

        drawPanel(0, panelY, screenWidth, screenHeight - panelY);

        drawString(titleText, 5, panelY + 3, 20);

        if (charIcon == -42) {
            drawPagedText(currentText[0], 4, panelY + 3 + lineHeight, screenWidth - 10, 1, 0);
        }

        if (charIcon > -1) {
            drawPagedText(currentText[charIcon], 4, panelY + 3 + lineHeight, screenWidth - 10, 0, 0);
            drawScrollArrows(bufferWidth, screenHeight - 1 + (tick >> 1 & 1), 1);
        }
    }

    /**
     * Draws page 105: the tabbed window, four side buttons with menuIndex highlighted, and content
     * for the chosen button. Buttons 0 and 3 show the 3×3 slot grid from slotTable, with cursor
     * menuPage while bagGridActive. Buttons 1 and 2 show a picture and a wrapped text.
     */
    static void drawTabbedPage() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 16, 118, 123, imagesG[1], (byte) 4, (byte) 1);

        drawHeader();

        drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);

        // Each side button is frame part 86 with an icon, 20 pixels below the previous one. Button
        // 3 uses badge 8 instead of a sheet icon.
        for (byte i = 0; i < 4; i++) {
            drawImageWithBounds(imagesG[1], frameParts[86], cameraX + 5, cameraY + 35 + i * 20);
            if (i == 3) {
                drawBadge(8, cameraX + 8, cameraY + 37 + i * 20);
            } else {
                drawImageClipped(imagesH[3], cameraX + 8, cameraY + 37 + i * 20, 120 + i * 12, 0, 12, 12);
            }
        }

        // The selected button is drawn again on top with frame part 85, so the highlight needs no
        // separate layer.
        drawImageWithBounds(imagesG[1], frameParts[85], cameraX + 5, cameraY + 35 + menuIndex * 20);
        if (menuIndex == 3) {
            drawBadge(8, cameraX + 8, cameraY + 37 + menuIndex * 20);
        } else {
            drawImageClipped(imagesH[3], cameraX + 8, cameraY + 37 + menuIndex * 20,
                    120 + menuIndex * 12, 0, 12, 12);
        }

        if (menuIndex == 0 || menuIndex == 3) {
            setColor(16577536);
            if (menuIndex == 0) {
                drawString(menuLabels[0], cameraX + 25, cameraY + 33, 20);
            } else {
                drawString(menuLabels[1], cameraX + 25, cameraY + 33, 20);
            }

            drawFrame9Patch(cameraX + 28, cameraY + 48, 78, 72, imagesG[1], (byte) 36, (byte) 6);

            // Slot index is row * 3 + col, and slots are 25 pixels apart across and 22 down. Slots
            // whose item id is negative stay empty.
            for (byte row = 0; row < 3; row++) {
                for (byte col = 0; col < 3; col++) {
                    drawFrame9Patch(cameraX + 31 + col * 25, cameraY + 51 + row * 22, 22, 22, imagesG[1],
                            (byte) 60, (byte) 7);
                    if (slotTable[row * 3 + col][0] > -1) {
                        drawImageClipped(imagesG[5], cameraX + 33 + col * 25, cameraY + 53 + row * 22,
                                iconTable[slotTable[row * 3 + col][0]][0] * 18, 0, 18, 18);
                    }
                }
            }

            // menuPage is the grid cursor: % 3 gives the column and / 3 the row. For example,
            // menuPage 5 is row 1, column 2.
            if (bagGridActive) {
                drawFrame9Patch(cameraX + 31 + menuPage % 3 * 25, cameraY + 51 + menuPage / 3 * 22, 22, 22,
                        imagesG[1], (byte) 24, (byte) 4);
                if (slotTable[menuPage][0] > -1) {
                    drawImageClipped(imagesG[5], cameraX + 33 + menuPage % 3 * 25,
                            cameraY + 53 + menuPage / 3 * 22,
                            iconTable[slotTable[menuPage][0]][0] * 18, 0, 18, 18);
                }
            }
            return;
        }
        if (menuIndex == 1 || menuIndex == 2) {
            drawString(itemScreenTitles[menuIndex], cameraX + 25, cameraY + 33, 20);
            drawProgressText(cameraX + 68, cameraY + 90, (byte) 3);
            if (menuIndex == 1) {
                drawWrappedText(menuLabels[2], cameraX + 24, cameraY + 92, 80, 0);
            } else {
                drawWrappedText(menuLabels[3], cameraX + 24, cameraY + 92, 80, 0);
            }
        }
    }

    /**
     * Draws the tab row at the top of the tabbed window and marks the tab for the current screen.
     * The screen is stateId, or hintReturnState while the hint box of state 227 is up. It selects
     * a paletteTable row that gives the tab count (column 0) and the first icon (column 1). Tabs
     * are 22 pixels apart; the highlight and title appear only for screens 100 to 105.
     */
    static void drawHeader() {
        byte labelOffset = 0;
        byte xOffset = 0;
        int panelIndex = 0;
        int baseState = 0;

        short screen = stateId;
        if (screen == 227) {
            screen = hintReturnState;
        }

        // Mapping: 105 gives row 4, tab 0. Up to 101 gives row 0, tab screen - 100. 102 and 103
        // give row 1, tab screen - 102. 104 gives row 2, tab 0. Screens outside 100..105 draw the
        // row-0 tabs without a highlight.
        if (screen == 105) {
            baseState = 105;
            xOffset = 0;
            panelIndex = 4;
            labelOffset = 0;
        } else if (screen <= 101) {
            baseState = 100;
            panelIndex = 0;
            xOffset = (byte) (screen - 100);
            labelOffset = xOffset;
        } else if (screen <= 103) {
            baseState = 102;
            panelIndex = 1;
            xOffset = (byte) (screen - 102);
            labelOffset = xOffset;
        } else if (screen <= 104) {
            baseState = 104;
            panelIndex = 2;
            xOffset = (byte) (screen - 104);
            labelOffset = xOffset;
        }

        for (byte i = 0; i < paletteTable[panelIndex][0]; i++) {
            // Unselected tabs use the icon index shifted by 6, and index 9 is drawn as a badge
            // rather than a sheet icon.
            int icon = 6 + paletteTable[panelIndex][1] + i;
            if (icon == 9) {
                drawBadge(9, cameraX + 9 + i * 22, cameraY + 2);
            } else {
                drawImageClipped(imagesH[4], cameraX + 9 + i * 22, cameraY + 2, icon * 13, 0, 13, 13);
            }
        }

        if (screen >= 100 && screen <= 105) {
            drawImageWithBounds(imagesG[1], frameParts[84], cameraX + 5 + xOffset * 22, cameraY + 1);
            resetClip();
            // The selected tab uses the unshifted icon, with index 3 replaced by badge 10.
            if (paletteTable[panelIndex][1] + xOffset == 3) {
                drawBadge(10, cameraX + 9 + xOffset * 22, cameraY + 2);
            } else {
                drawImageClipped(imagesH[4], cameraX + 9 + xOffset * 22, cameraY + 2,
                        (paletteTable[panelIndex][1] + xOffset) * 13, 0, 13, 13);
            }

            // Label index runs from 122 to 127 for screens 100 to 105. For example, 103 gives 102
            // - 100 + 1 + 122 = 125.
            int label = baseState - 100 + labelOffset + 122;
            // Screen 103 puts phaseTotal in front of its label, so the label starts 12 pixels
            // further right.
            if (screen == 103) {
                drawNumber(phaseTotal, cameraX + 15, cameraY + 20, false, (byte) 3);
                resetClip();
                setColor(16777215);
                drawString(menuLabels[label], cameraX + 17, cameraY + 19, 20);
            } else {
                resetClip();
                setColor(16777215);
                drawString(menuLabels[label], cameraX + 5, cameraY + 19, 20);
            }
            resetClip();
        }
    }

    /**
     * Draws the minigame screen: a scrolling tiled backdrop, a rounded 120×140 board, and then
     * either the 3×3 card grid (mode 0) or a two-row, three-column layout (mode 1). Below them it
     * draws the alertLevel icons and totalScore. Each call also advances the backdrop scroll and
     * clears the one-frame flash stored in cellHistory column 2.
     */
    static void drawAnimatedBackground(byte mode) {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;

        fillBackground(7199658);
        // One more tile than fits in each direction covers the edges while rows scroll by up to 40
        // pixels.
        for (int i = 0; i < screenWidth / 40 + 1; i++) {
            for (int j = 0; j < screenHeight / 40 + 1; j++) {
                if (j % 2 == 0) {
                    drawImage(imagesK[6], bgScrollX - 28 + i * 40, 5 + j * 40);
                } else {
                    drawImage(imagesK[6], bgScrollY + 5 + i * 40, 5 + j * 40);
                }
            }
        }
        bgScrollX++;
        bgScrollY--;
        if (bgScrollX > 40)
            bgScrollX = 0;
        if (bgScrollY < -40)
            bgScrollY = 0;

        // Four 4×4 corner pieces plus two overlapping rectangles give a box with rounded corners:
        // one rectangle is 4 pixels narrower at each side, the other 4 pixels shorter at each end.
        drawImageClipped(imagesK[5], cameraX, cameraY, 0, 0, 4, 4);
        drawImageClipped(imagesK[5], cameraX + 116, cameraY, 12, 0, 4, 4);
        drawImageClipped(imagesK[5], cameraX, cameraY + 136, 0, 12, 4, 4);
        drawImageClipped(imagesK[5], cameraX + 116, cameraY + 136, 12, 12, 4, 4);
        setColor(16767744);
        graphics.fillRect(cameraX + 4, cameraY, 112, 140);
        graphics.fillRect(cameraX, cameraY + 4, 120, 132);

        if (mode == 0) {
            for (int card = 0; card < 9; card++) {
                // Card slots are 38 pixels wide and 37 tall; card % 3 is the column and card / 3
                // the row.
                drawImageClipped(imagesK[2], cameraX + 6 + card % 3 * 38, cameraY + 7 + card / 3 * 37,
                        cellHistory[card][2] * 32, 0, 32, 30);
                // The flash frame in column 2 is shown once and then cleared, so a value stored
                // there affects only the next frame.
                cellHistory[card][2] = 0;

                // Card state 10 shows a fixed sprite instead of the number. States 1 and 2 add a
                // bobbing sprite (state 2 adds a second part below it). States 3 and 4 show the
                // sized sprite with a meter line. State 5 shows two sprites jittering by up to 10
                // pixels.
                if (10 == cellHistory[card][0]) {
                    drawImageClipped(imagesK[4], cameraX + 12 + card % 3 * 38, cameraY + 7 + card / 3 * 37,
                            25, 0, 18, 23);
                } else {
                    drawNumber(card + 1, cameraX + 10 + card % 3 * 38, cameraY + 11 + card / 3 * 37, true,
                            (byte) 4);

                    if (cellHistory[card][0] >= 1 && cellHistory[card][0] <= 2) {
                        drawImageClipped(imagesL[0], cameraX + 16 + card % 3 * 38,
                                cameraY + 5 + card / 3 * 37 + tick % 2, 0, 0, 18, 13);

                        if (cellHistory[card][0] == 2)
                            drawImageClipped(imagesL[0], cameraX + 16 + card % 3 * 38,
                                    cameraY + 16 + card / 3 * 37, 0, 13, 18, 10);
                    } else if (cellHistory[card][0] == 3 || cellHistory[card][0] == 4) {
                        // Centred on the slot point (24, 21) by subtracting half the width and
                        // half the height taken from digitBounds.
                        drawImageWithBounds(imagesL[0], digitBounds[cellHistory[card][3]],
                                cameraX + 24 + card % 3 * 38 - digitBounds[cellHistory[card][3]][2] / 2,
                                cameraY + 21 + card / 3 * 37 - digitBounds[cellHistory[card][3]][3] / 2);

                        resetClip();
                        // State 4 adds a sprite whose position depends on whether column 4 equals
                        // 1, and raises column 4 every frame. State 11 returns the card to state 3
                        // once column 4 passes 2.
                        if (cellHistory[card][0] == 4) {
                            if (cellHistory[card][4] == 1) {
                                drawImageClipped(imagesL[1], cameraX + 10 + card % 3 * 38,
                                        cameraY + 17 + card / 3 * 37, 0, 0, 13, 12);
                            } else {
                                drawImageClipped(imagesL[1], cameraX + 19 + card % 3 * 38,
                                        cameraY + 9 + card / 3 * 37, 0, 0, 13, 12);
                            }
                            cellHistory[card][4]++;
                        }

                        setColor(16711680);
                        // Width 25 - (25 - meter*25/100) reduces to meter × 25 / 100. A meter of
                        // 60 gives a 15-pixel line; 100 gives the full 25.
                        fillRectangle(cameraX + 10 + card % 3 * 38, cameraY + 33 + card / 3 * 37,
                                25 - (25 - cellHistory[card][1] * 25 / 100), 1);
                    } else if (cellHistory[card][0] == 5) {
                        drawImageClipped(imagesL[1],
                                cameraX + 21 + card % 3 * 38 - 3 + (randomBelow(20) - 10),
                                cameraY + 24 + card / 3 * 37 - 4 + (randomBelow(20) - 10), 13, 0, 7, 9);
                        drawImageClipped(imagesL[1],
                                cameraX + 21 + card % 3 * 38 - 3 + (randomBelow(20) - 10),
                                cameraY + 24 + card / 3 * 37 - 4 + (randomBelow(20) - 10), 13, 0, 7, 9);
                    }
                }
            }
        } else {
            // Mode 1 has three columns, each with a top and a bottom frame. Column 1 of rows 0–2
            // picks the top symbol, column 0 an overlay and column 4 the bottom symbol. Row 3 + j,
            // column 2, plus one is printed beside it.
            for (int j = 0; j < 3; j++) {
                drawImage(imagesL[3], cameraX + 8 + j * 38, cameraY + 7);
                drawImage(imagesL[3], cameraX + 8 + j * 38, cameraY + 7 + 74);
                drawImageClipped(imagesL[1], cameraX + 11 + j * 39, cameraY + 10, cellHistory[j][1] * 23, 0, 23,
                        23);

                if (cellHistory[j][0] == 1) {
                    drawImageClipped(imagesK[4], cameraX + 9 + j * 39, cameraY + 7, 0, 0, 25, 29);
                } else if (cellHistory[j][0] == 2) {
                    drawImageClipped(imagesK[4], cameraX + 12 + j * 39, cameraY + 9, 25, 0, 18, 23);
                }
                drawImageClipped(imagesL[0], cameraX + 13 + j * 38, cameraY + 85, cellHistory[j][4] * 23, 0, 23,
                        23);

                drawNumber(cellHistory[3 + j][2] + 1, cameraX + 30 + j % 3 * 38, cameraY + 101, true, (byte) 0);
            }
            // In state 15 a meter shows cellHistory[8][1] percent over 49 pixels; for example, 50
            // gives 24 pixels.
            if (stateId == 15) {
                drawImageClipped(imagesL[2], cameraX + 23, cameraY + 47, 0, 0, 20, 18);

                for (int j = 0; j < 6; j++) {
                    drawImageClipped(imagesL[2], cameraX + 43 + j * 8, cameraY + 47, 20, 0, 8, 18);
                }

                drawImageClipped(imagesL[2], cameraX + 91, cameraY + 47, 28, 0, 4, 18);
                setColor(16711680);
                fillRectangle(cameraX + 43, cameraY + 54, cellHistory[8][1] * 49 / 100, 4);
            }
        }

        drawImage(imagesK[3], cameraX + 6, cameraY + 114);

        // One icon per remaining alertLevel, 9 pixels apart. A negative count draws none.
        for (int card = 0; card < alertLevel; card++) {
            drawImage(imagesK[1], cameraX + 12 + card * 9, cameraY + 126);
        }

        drawNumber(totalScore, cameraX + 107, cameraY + 128, false, (byte) 0);
    }

    /**
     * When soundLoaded is set, shows a scrolling help text assembled from six labels into
     * infoText. Otherwise it lists guideMenuLabels at 20-pixel intervals with a frame behind entry
     * selectedMenu.
     */
    static void drawOptions() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);
        if (soundLoaded) {
            // infoText is built only while it is null, so it is assembled on first display and
            // then kept. '|' separators join the label pairs.
            if (infoText == null) {
                infoText = menuLabels[8] + "|" + menuLabels[11] + "||";
                infoText = infoText + menuLabels[9] + "|" + menuLabels[12] + "||" + menuLabels[10] + "|"
                        + menuLabels[13];
            }
            drawScrollText(infoText, bufferWidth, cameraY + 30, 104, 80, 1);
            drawScrollArrows(bufferWidth, bufferHeight + 50, 0);

            drawString(menuLabels[7], bufferWidth, cameraY + 10, 17);
            return;
        }
        drawString(menuLabels[14], bufferWidth, cameraY + 10, 17);

        drawFrame9Patch(bufferWidth - 55, cameraY + 47 + selectedMenu * 20, 110, 20, imagesG[1], (byte) 60,
                (byte) 7);

        for (int i = 0; i < guideMenuLabels.length; i++) {
            setColor(16777215);
            drawString(guideMenuLabels[i], bufferWidth, cameraY + 52 + i * 20, 17);
        }
    }

    /**
     * Lists three recipes starting at selectedMenu, each with its name and one 18-pixel slot per
     * required unit. Ingredients are shown only for recipes whose achievements flag is set; the
     * others show placeholder icon 15. The page number shown is selectedMenu / 3 + 1 out of a
     * fixed 15.
     */
    static void drawUpgradeList() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);

        drawString(menuLabels[15], bufferWidth, cameraY + 8, 17);
        drawImageClipped(imagesG[1], cameraX + 43, cameraY + 128, 38, 26, 3, 5);
        drawImageClipped(imagesG[1], cameraX + 76, cameraY + 128, 40, 26, 3, 5);

        drawImageClipped(imagesG[0], cameraX + 58, cameraY + 128, 50, 0, 3, 5);
        drawNumber(selectedMenu / 3 + 1, cameraX + 58, cameraY + 128, false, (byte) 0);
        drawNumber(15, cameraX + 62, cameraY + 128, true, (byte) 0);

        // State 71 frames the entry at menuIndex % 3 on the current page.
        if (stateId == 71) {
            drawFrame9Patch(cameraX + 13 + 0, cameraY + 38 + menuIndex % 3 * 34, 98, 20, imagesG[1], (byte) 4,
                    (byte) 1);
        }

        // Stops at the end of commandLabelsA, so the last page may show fewer than three entries.
        for (byte row = selectedMenu; row < 3 + selectedMenu; row++) {
            if (row >= commandLabelsA.length) {
                return;
            }

            drawString(commandLabelsA[row], cameraX + 10, cameraY + 24 + (row - selectedMenu) * 34, 20);

            byte slot = 0;
            // recipeNeeds[row] holds (item, count) pairs ended by a negative item. For example,
            // {2, 3, 5, 1, -1} gives three slots of item 2 and one of item 5, 19 pixels apart.
            for (byte i = 0; recipeNeeds[row][i] > -1; i += 2) {
                for (byte j = 0; j < recipeNeeds[row][i + 1]; j++) {
                    int offset = slot * 19;
                    drawFrame9Patch(cameraX + 15 + offset, cameraY + 39 + (row - selectedMenu) * 34, 18, 18,
                            imagesG[1], (byte) 60, (byte) 7);

                    byte icon = achievements[row] ? recipeNeeds[row][i] : (byte) 15;
                    drawImageClipped(imagesH[0], cameraX + 18 + offset, cameraY + 42 + (row - selectedMenu) * 34,
                            icon * 12, 0, 12, 12);
                    slot++;
                }
            }
        }
    }

    /**
     * Draws a banner from the pieces listed in bannerFrames[part], laid side by side, with
     * neighbouring pieces bobbing in opposite directions; parts 1 and 2 wrap onto a second line.
     * Pieces load into imagesC only when imagesC[0] is empty, so whatever is already in imagesC is
     * used until it is cleared. The banner states in drawCurrentScreen clear it when they finish.
     */
    static void drawBanner(int part) {
        if (imagesC[0] == null) {
            for (byte i = 0; i < bannerFrames[part].length; i++) {
                imagesC[i] = CachedImage.find(243 + bannerFrames[part][i]);
            }
        }
        int offsetX = 0;
        int offsetY = 0;
        for (byte i = 0; i < bannerFrames[part].length; i++) {
            // neighbouring pieces bob in opposite directions
            int bob;
            // waveActive is flipped at the end of every call, so each piece moves between +1 and
            // -1 on alternate frames.
            if (!waveActive) {
                bob = i % 2 != 0 ? -1 : 1;
            } else {
                bob = i % 2 == 0 ? -1 : 1;
            }
            // Part 1 breaks before piece 4 and part 2 before piece 7: x restarts and the remaining
            // pieces drop 30 pixels.
            if (part == 1 && i == 4 || part == 2 && i == 7) {
                offsetX = 0;
                offsetY = 30;
            }
            int x;
            int y;
            if (part == 0) {
                x = bufferWidth - 47 + offsetX;
                y = bufferHeight - 14;
            } else {
                int left;
                if (part == 2) {
                    left = i >= 7 ? 43 : 60;
                } else {
                    left = i >= 4 ? 37 : 42;
                }
                x = bufferWidth - left + offsetX;
                y = bufferHeight - 27;
            }
            drawImage(imagesC[i], x, y + bob + offsetY);
            // Part 2 pieces overlap by one pixel; other parts sit edge to edge.
            if (part == 2) {
                offsetX += imagesC[i].getWidth() - 1;
            } else {
                offsetX += imagesC[i].getWidth();
            }
        }
        waveActive = !waveActive;
    }

    /**
     * Draws a five-option menu from menuLabels 117 to 121 at 20-pixel steps, with two animated
     * arrows on either side of option selectedMenu. Resource 56 is loaded only when imageOverlay
     * is empty; unlike drawMarker, the resource id is not checked here.
     */
    static void drawChoiceMenu() {
        if (imageOverlay == null) {
            imageOverlay = CachedImage.find(56);
        }
        drawFrame(bufferWidth - 60, bufferHeight - 70, 120, 140, 0, 0);
        resetClip();
        setColor(16777215);
        for (byte i = 0; i < 5; i++) {
            drawString(menuLabels[117 + i], bufferWidth, bufferHeight - 47 + i * 20, 17);
        }
        resetClip();
        drawImageClipped(imageOverlay, bufferWidth - 24 - 17, bufferHeight - 47 + selectedMenu * 20,
                tick % 2 * 14, 0, 14, 12);
        drawImageClipped(imageOverlay, bufferWidth + 24 + 3, bufferHeight - 47 + selectedMenu * 20,
                tick % 2 * 14, 0, 14, 12);
    }

    /**
     * Draws the side tab column with icons from tabLayouts[layout], then draws tab menuPage again
     * with the highlighted frame.
     */
    static void drawSaveSlots(int x, int y, byte layout) {
        for (int i = 0; i < tabLayouts[layout].length; i++) {
            drawImageWithBounds(imagesG[1], frameParts[86], x + 5, y + 26 + i * 20);
            drawImageClipped(imagesH[3], x + 8, y + 28 + i * 20, 36 + tabLayouts[layout][i] * 12, 0, 12, 12);
        }

        drawImageWithBounds(imagesG[1], frameParts[85], x + 5, y + 26 + menuPage * 20);
        drawImageClipped(imagesH[3], x + 8, y + 28 + menuPage * 20, 36 + tabLayouts[layout][menuPage] * 12, 0, 12, 12);
    }

    /**
     * Detail window for resident speedLevel. It shows side tabs from tabLayouts[detailTab], a
     * heading, and content for the chosen tab: stats (0), prices (1) or the held item (2). Tabs 0
     * and 1 also set the left soft-key label index.
     */
    static void drawDetailPanel() {
        byte cardIdLocal = residents[speedLevel][0];

        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        // The content tab index is selectedMenu * 5 + menuPage, while the highlight drawn by
        // drawSaveSlots uses menuPage alone.
        valueTemp = selectedMenu * 5 + menuPage;

        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 1, 118, 138, imagesG[1], (byte) 4, (byte) 1);
        drawFrame9Patch(cameraX + 20, cameraY + 17, 95, 119, imagesG[1], (byte) 12, (byte) 2);
        drawSaveSlots(cameraX, cameraY, detailTab);

        drawString(menuLabels[143 + tabLayouts[detailTab][valueTemp]], cameraX + 60, cameraY + 3, 17);
        drawString(commandLabelsC[cardIdLocal], bufferWidth + 10, cameraY + 22, 17);

        switch (tabLayouts[detailTab][valueTemp]) {
        case 0:
            prevCursorCol = 182;
            drawFrame9Patch(cameraX + 59, cameraY + 41, 18, 20, imagesG[1], (byte) 60, (byte) 7);
            drawImageClipped(imagesH[2], cameraX + 62, cameraY + 47, residents[speedLevel][0] * 12, 0, 12, 12);

            // Detail tab 2 leaves out the stat card.
            if (detailTab != 2) {
                drawCard((byte) 2, residentStats[speedLevel][2], residentStats[speedLevel][3], cameraX + 26,
                        cameraY + 69, 1);
            }
            drawImageClipped(imagesG[2], cameraX + 25, cameraY + 105, 0, 41, 12, 11);

            if ((tick >> 2 & 1) == 0) {
                drawScrollText(menuLabels[116], cameraX + 41, cameraY + 105, 70, 30, 0);
            }
            break;
        case 1:
            prevCursorCol = 183;
            drawFrame9Patch(cameraX + 59, cameraY + 41, 18, 20, imagesG[1], (byte) 60, (byte) 7);
            drawImageClipped(imagesH[2], cameraX + 62, cameraY + 47, residents[speedLevel][0] * 12, 0, 12, 12);

            // A positive price for the current gameMode, cardStats[type][1 + gameMode], shows the
            // price text; otherwise a wrapped note is shown. The last line shows
            // cardStats[type][0] / 4.
            if (cardStats[cardIdLocal][1 + gameMode] > 0) {
                drawString(menuLabels[55], bufferWidth + 10, cameraY + 63, 17);

                if (gameMode == 1) {
                    drawString("" + cardStats[cardIdLocal][2] + menuLabels[62], bufferWidth + 10, cameraY + 77,
                            17);
                } else {
                    drawString("" + cardStats[cardIdLocal][1] + menuLabels[62], bufferWidth + 10, cameraY + 77,
                            17);
                }
            } else {
                drawWrappedText(menuLabels[57], bufferWidth + 10, cameraY + 63, 88, 1);
            }

            drawString(menuLabels[58], bufferWidth + 10, cameraY + 90, 17);
            drawString(cardStats[cardIdLocal][0] / 4 + menuLabels[30], bufferWidth + 10, cameraY + 106, 17);
            break;
        case 2:
            drawFrame9Patch(cameraX + 58, cameraY + 41, 22, 22, imagesG[1], (byte) 60, (byte) 7);
            if (residents[speedLevel][5] > -1) {
                drawImageClipped(imagesG[5], cameraX + 60, cameraY + 43,
                        iconTable[residents[speedLevel][5]][0] * 18, 0, 18, 18);

                drawString(itemLabels[residents[speedLevel][5]], cameraX + 69, cameraY + 65, 17);
                // Item 16 shows a fixed label in place of the count from column 7. Item 1 shows a
                // fixed label in place of its effect and bonus.
                if (residents[speedLevel][5] != 16) {
                    drawWrappedText(menuLabels[59] + residents[speedLevel][7], cameraX + 69, cameraY + 79, 84, 1);
                } else {
                    drawString(menuLabels[60], cameraX + 69, cameraY + 79, 17);
                }
                if (residents[speedLevel][5] == 1) {
                    drawString(menuLabels[61], cameraX + 69, cameraY + 79 + 2 * lineHeight, 17);
                } else {
                    drawString(itemEffects[iconTable[residents[speedLevel][5]][3]], cameraX + 69,
                            cameraY + 81 + 2 * lineHeight, 17);
                    if (iconTable[residents[speedLevel][5]][4] > -1) {
                        drawString("+" + iconTable[residents[speedLevel][5]][4], cameraX + 69,
                                cameraY + 81 + 3 * lineHeight, 17);
                    }
                }
            }
            break;
        }
    }

    /**
     * Detail window for building speedLevel, with side tabs from tabLayouts[0]. Tab 0 shows the
     * type icon and two cards, tab 1 prices from unitPrices for the building's category, and tab 2
     * the held item from column 7 with its count from column 11.
     */
    static void drawDetailSummary() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 1, 118, 138, imagesG[1], (byte) 4, (byte) 1);
        drawFrame9Patch(cameraX + 20, cameraY + 17, 95, 119, imagesG[1], (byte) 12, (byte) 2);

        drawString("" + commandLabelsB[buildings[speedLevel][0]], bufferWidth + 10, cameraY + 22, 17);

        drawSaveSlots(cameraX, cameraY, (byte) 0);
        drawString(menuLabels[143 + tabLayouts[0][menuPage]], cameraX + 60, cameraY + 3, 17);

        if (tabLayouts[0][menuPage] == 0) {
            drawFrame9Patch(cameraX + 59, cameraY + 38, 18, 18, imagesG[1], (byte) 60, (byte) 7);
            drawImageClipped(imagesH[0], cameraX + 62, cameraY + 41,
                    buildingTypes[buildings[speedLevel][0]][1] * 12, 0, 12, 12);

            drawCard((byte) 0, buildings[speedLevel][6], 100, cameraX + 26, cameraY + 65, 0);
            drawCard((byte) 1, buildingStats[speedLevel][2], buildingStats[speedLevel][3], cameraX + 26,
                    cameraY + 86, 1);
            drawImageClipped(imagesG[2], cameraX + 25, cameraY + 105, 0, 41, 12, 11);

            if ((tick >> 2 & 1) == 0) {
                drawScrollText(menuLabels[116], cameraX + 41, cameraY + 105, 70, 30, 0);
            }
        } else if (tabLayouts[0][menuPage] == 1) {
            drawFrame9Patch(cameraX + 59, cameraY + 38, 18, 18, imagesG[1], (byte) 60, (byte) 7);
            drawImageClipped(imagesH[0], cameraX + 62, cameraY + 41,
                    buildingTypes[buildings[speedLevel][0]][1] * 12, 0, 12, 12);

            drawString(menuLabels[55], bufferWidth + 10, cameraY + 57, 17);
            if (gameMode == 1) {
                // Prices are stored at 10000 per display unit, so 250000 shows as 25.
                drawString("" + unitPrices[buildingTypes[buildings[speedLevel][0]][1]][2] / 10000
                        + menuLabels[62], bufferWidth + 10, cameraY + 72, 17);
            } else {
                drawString("" + unitPrices[buildingTypes[buildings[speedLevel][0]][1]][1] / 10000
                        + menuLabels[62], bufferWidth + 10, cameraY + 72, 17);
            }

            drawString(menuLabels[58], bufferWidth + 10, cameraY + 87, 17);
            // The last line is a quarter of price column 0, also in display units.
            drawString("" + unitPrices[buildingTypes[buildings[speedLevel][0]][1]][0] / 4 / 10000
                    + menuLabels[30], bufferWidth + 10, cameraY + 102, 17);
        } else if (tabLayouts[0][menuPage] == 2) {
            drawFrame9Patch(cameraX + 58, cameraY + 41, 22, 22, imagesG[1], (byte) 60, (byte) 7);
            if (buildings[speedLevel][7] > -1) {
                drawImageClipped(imagesG[5], cameraX + 60, cameraY + 43,
                        iconTable[buildings[speedLevel][7]][0] * 18, 0, 18, 18);

                drawString(itemLabels[buildings[speedLevel][7]], cameraX + 69, cameraY + 65, 17);
                // Item 17 shows a fixed label in place of its count; item 3 shows a fixed label in
                // place of its effect.
                if (buildings[speedLevel][7] != 17) {
                    drawWrappedText(menuLabels[59] + buildings[speedLevel][11], cameraX + 69, cameraY + 79, 84, 1);
                } else {
                    drawString(menuLabels[60], cameraX + 69, cameraY + 79, 17);
                }
                if (buildings[speedLevel][7] == 3) {
                    drawString(menuLabels[61], cameraX + 69, cameraY + 79 + 2 * lineHeight, 17);
                } else {
                    drawString(itemEffects[iconTable[buildings[speedLevel][7]][3]], cameraX + 69,
                            cameraY + 81 + 2 * lineHeight, 17);
                    if (iconTable[buildings[speedLevel][7]][4] > -1) {
                        drawString("+" + iconTable[buildings[speedLevel][7]][4], cameraX + 69,
                                cameraY + 81 + 3 * lineHeight, 17);
                    }
                }
            }
        }
    }

    /**
     * Draws messageText wrapped to 105 pixels in a centred 120×80 frame.
     */
    static void drawHintBox() {
        drawFrame9Patch(bufferWidth - 60, bufferHeight - 40, 120, 80, imagesG[1], (byte) 44, (byte) 7);
        drawWrappedText(messageText, bufferWidth, bufferHeight - 29, 105, 1);
    }

    /**
     * Catalogue page 101. It shows side icons for four entries of buildingGroups[selectedMenu]
     * (two for group 4), the picture and wrapped text of entry menuIndex, its price, and the funds
     * meter.
     */
    static void drawResultScreen() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 16, 118, 123, imagesG[1], (byte) 4, (byte) 1);
        drawHeader();
        drawString(menuLabels[154 + selectedMenu], cameraX + 120 - 8, cameraY + 18, 24);

        drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);

        for (byte i = 0; i < 4; i++) {
            drawImageWithBounds(imagesG[1], frameParts[86], cameraX + 5, cameraY + 35 + i * 20);

            drawImageClipped(imagesH[2], cameraX + 8, cameraY + 37 + i * 20,
                    (buildingGroups[selectedMenu][0] + i) * 12, 0, 12, 12);
            // The break comes after drawing, so group 4 shows entries 0 and 1.
            if (selectedMenu == 4 && i >= 1) {
                break;
            }
        }

        drawImageWithBounds(imagesG[1], frameParts[85], cameraX + 5, cameraY + 35 + menuIndex * 20);
        drawImageClipped(imagesH[2], cameraX + 8, cameraY + 37 + menuIndex * 20,
                (buildingGroups[selectedMenu][0] + menuIndex) * 12, 0, 12, 12);

        byte char1 = (byte) (buildingGroups[selectedMenu][0] + menuIndex);
        // The picture is centred on (cameraX + 61, cameraY + 73) by subtracting half its width and
        // height.
        drawImage(buildingPictures[char1], cameraX + 61 - buildingPictures[char1].getWidth() / 2,
                cameraY + 73 - buildingPictures[char1].getHeight() / 2);

        drawWrappedText(commandLabelsC[char1], cameraX + 25, cameraY + 34, 88, 0);
        drawImageClipped(imagesG[0], cameraX + 24, cameraY + 113, 0, 29, 25, 7);

        // cardStats holds the price in display units; multiplying by 10000 matches drawCurrency's
        // division. Badge 1 is used when funds cover the price, badge 2 otherwise.
        int charLen = cardStats[char1][0] * 10000;
        if (funds >= charLen) {
            drawCurrency(charLen, cameraX + 110, cameraY + 112, false, (byte) 1);
        } else {
            drawCurrency(charLen, cameraX + 110, cameraY + 112, false, (byte) 2);
        }

        drawBarSlot(cameraX + 10, cameraY + 30, cameraY + 133);

        drawLevelMeter(cameraX + 110, cameraY + 125, true);
    }

    /**
     * Draws a 7×4 marker at x that jumps between y (source row 22) and offsetY (source row 25)
     * every two frames. offsetY is an absolute y, not an offset.
     */
    static void drawBarSlot(int x, int y, int offsetY) {
        CachedImage image;
        int drawX;
        int drawY;
        int srcX;
        int srcY;
        if (tick % 4 > 1) {
            image = imagesG[0];
            drawX = x;
            drawY = y;
            srcX = 69;
            srcY = 22;
        } else {
            image = imagesG[0];
            drawX = x;
            drawY = offsetY;
            srcX = 69;
            srcY = 25;
        }
        drawImageClipped(image, drawX, drawY, srcX, srcY, 7, 4);
    }

    /**
     * Draws funds at the right end x of an optional track. A 57×7 backing starting at x - 55 is
     * filled before the amount is drawn.
     */
    static void drawLevelMeter(int x, int y, boolean drawSlot) {
        if (drawSlot) {
            drawTrack(x - 88, y - 3, 92);
        }
        setColor(0);
        fillRectangle(x - 55, y - 1, 57, 7);
        drawCurrency(funds, x, y, false, (byte) 0);
    }

    /**
     * Runs and draws the three-reel slot machine. For each reel, penaltyTable[r] holds {phase,
     * step, interval} and bonusTable[r] holds {next symbol, shown symbol}. Phase 1 spins, phase 2
     * steps the symbols at growing intervals until step 8, and phase 3 is stopped; phase 0 shows
     * the shown symbol still. Once all reels have stopped, the state becomes 117 when slotLocked
     * is set, otherwise 118.
     */
    static void drawSlotReels() {
        if (imagesC[0] == null) {
            // The first frame clears imagesH[0] and imagesH[2] and loads resources 65 to 68 into
            // imagesC. These load only if imagesC is empty on entry.
            imagesH[2] = null;
            imagesH[0] = null;
            for (byte i = 0; i < 4; i++) {
                imagesC[i] = CachedImage.find(65 + i);
            }
        }

        byte char1;
        for (char1 = 0; char1 < 3; char1++) {
            if (penaltyTable[char1][0] == 2) {
                // A step happens when tick is a multiple of the interval, and each step raises the
                // interval. Starting from 2, steps fall on multiples of 2, then 3, then 4, so the
                // reel slows down.
                if (tick % penaltyTable[char1][2] == 0) {
                    penaltyTable[char1][1]++;
                    penaltyTable[char1][2]++;
                    // On even steps the shown symbol takes the value of the next one; odd steps
                    // draw the half-way view between the two symbols.
                    if (penaltyTable[char1][1] % 2 == 0) {
                        bonusTable[char1][1] = bonusTable[char1][0];
                        // Step 6 sets the result. An unlocked reel gets a random shown symbol
                        // other than menuIndex. A locked reel sets its next symbol to menuIndex,
                        // which step 8 then copies in as the shown symbol.
                        if (penaltyTable[char1][1] == 6) {
                            if (!slotLocked) {
                                do {
                                    bonusTable[char1][1] = (byte) randomBelow(21);
                                } while (bonusTable[char1][1] == menuIndex);
                            } else {
                                bonusTable[char1][0] = menuIndex;
                            }
                        } else if (penaltyTable[char1][1] == 8) {
                            penaltyTable[char1][0] = 3;
                            penaltyTable[char1][1] = 0;
                        } else {
                            // Steps 2 and 4 draw a random next symbol. Reels 0 and 2 are kept from
                            // sharing the same next symbol by forcing reel 2 to 1 or 0.
                            bonusTable[char1][0] = (byte) randomBelow(21);
                            if (bonusTable[0][0] == bonusTable[2][0]) {
                                if (bonusTable[2][0] == 0) {
                                    bonusTable[2][0] = 1;
                                } else {
                                    bonusTable[2][0] = 0;
                                }
                            }
                        }
                    }
                }
            } else if (penaltyTable[char1][0] == 1) {
                penaltyTable[char1][1]++;
                // Phase 1 ends once the step count passes stepLimits[r]: 9 increments for reel 0
                // and 41 for reel 2. The reel then starts phase 2 with interval 2.
                if (penaltyTable[char1][1] > stepLimits[char1]) {
                    penaltyTable[char1][1] = 0;
                    penaltyTable[char1][2] = 2;
                    penaltyTable[char1][0] = 2;
                }
            }
        }

        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);

        drawString(menuLabels[65], cameraX + 60, cameraY + 7, 17);
        drawImage(imagesC[0], cameraX + 13, cameraY + 32);

        // State 115 shows the lever image for one frame, then moves on to state 116.
        if (stateId == 115) {
            drawImage(imagesC[3], cameraX + 99, cameraY + 52);

            switchState((short) 116);
        } else {
            drawImage(imagesC[2], cameraX + 99, cameraY + 47);
        }

        for (char1 = 0; char1 < 3; char1++) {
            if (penaltyTable[char1][0] == 0) {
                drawImageClipped(imagesG[5], cameraX + 23 + char1 * 24, cameraY + 56,
                        iconTable[bonusTable[char1][1]][0] * 18, 0, 18, 18);
            } else if (penaltyTable[char1][0] == 1) {
                drawImageClipped(imagesC[1], cameraX + 23 + char1 * 24, cameraY + 55,
                        penaltyTable[char1][1] % 3 * 18, 0, 18, 20);
            } else if (penaltyTable[char1][0] == 2) {
                // Odd step: the lower half of the next symbol is drawn above the upper half of the
                // shown one, giving a half-scrolled reel.
                if (penaltyTable[char1][1] % 2 != 0) {
                    drawImageClipped(imagesG[5], cameraX + 23 + char1 * 24, cameraY + 56,
                            iconTable[bonusTable[char1][0]][0] * 18, 9, 18, 9);
                    drawImageClipped(imagesG[5], cameraX + 23 + char1 * 24, cameraY + 65,
                            iconTable[bonusTable[char1][1]][0] * 18, 0, 18, 9);
                } else {
                    drawImageClipped(imagesG[5], cameraX + 23 + char1 * 24, cameraY + 56,
                            iconTable[bonusTable[char1][1]][0] * 18, 0, 18, 18);
                }
            } else if (penaltyTable[char1][0] == 3) {
                if (slotLocked) {
                    // a winning line blinks once all reels have stopped
                    if (!(penaltyTable[0][0] == 3 && penaltyTable[1][0] == 3 && penaltyTable[2][0] == 3
                            && tick % 4 > 1)) {
                        drawImageClipped(imagesG[5], cameraX + 23 + char1 * 24, cameraY + 56,
                                iconTable[bonusTable[char1][1]][0] * 18, 0, 18, 18);
                    }
                } else {
                    drawImageClipped(imagesG[5], cameraX + 23 + char1 * 24, cameraY + 56,
                            iconTable[bonusTable[char1][1]][0] * 18, 0, 18, 18);
                }
            }
        }

        // waveLevel 0 marks the first frame with all reels stopped, when SoundManager.noSound is
        // played. waveLevel then counts frames until it passes 13.
        if (penaltyTable[0][0] == 3 && penaltyTable[1][0] == 3 && penaltyTable[2][0] == 3) {
            if (waveLevel == 0) {
                screens.play(SoundManager.noSound, false);
            }
            waveLevel++;
            if (waveLevel > 13) {
                switchState(slotLocked ? (short) 117 : (short) 118);
            }
        }

        drawCurrency(lastSlot, cameraX + 68, cameraY + 37, false, (byte) 1);

        drawCurrency(funds, cameraX + 92, cameraY + 86, false, (byte) 0);
    }

    /**
     * Item info dialog for menuIndex, with the page number in waveLevel. Page 2 lists targets.
     * Other pages build a text in textBuffer with the name, the price (page 1 only), the effect,
     * an item-specific value and the target. The title blinks on page 3, and pages 1 and 2 show
     * page arrows.
     */
    static void drawPurchaseDialog() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);

        if (waveLevel != 3 || tick % 4 <= 1) {
            setColor(16577536);
            if (waveLevel == 0) {
                // On page 0, items 7, 8, 12, 13, 14, 15 and 18 use a separate title label.
                if (menuIndex == 7 || menuIndex == 8 || menuIndex == 18 || menuIndex == 15 || menuIndex == 13
                        || menuIndex == 12 || menuIndex == 14) {
                    drawString(menuLabels[66], cameraX + 60, cameraY + 8, 17);
                } else {
                    drawString(itemScreenTitles[waveLevel], cameraX + 60, cameraY + 8, 17);
                }
            } else {
                drawString(itemScreenTitles[waveLevel], cameraX + 60, cameraY + 8, 17);
            }
        }

        if (waveLevel > 0 && waveLevel < 3) {
            drawImageClipped(imagesG[1], cameraX + 17, cameraY + 28, 38, 26, 3, 5);
            drawImageClipped(imagesG[1], cameraX + 101, cameraY + 28, 40, 26, 3, 5);
        }

        if (waveLevel == 2) {
            drawImageClipped(imagesG[5], bufferWidth - 5, cameraY + 25, iconTable[menuIndex][0] * 18, 0, 18, 18);
            drawString(itemLabels[menuIndex], bufferWidth, cameraY + 47, 17);

            // Page 2 shows target text 0 for items 0 and 1 and text 1 for the rest. It then shows
            // a second text: 4, 2 and 3 for items 0, 1 and 2, and 5 for all others.
            int char1 = (menuIndex < 2) ? 0 : 1;

            drawString(itemTargets[char1], bufferWidth, cameraY + 77, 17);
            char1 = menuIndex == 0 ? 4 : menuIndex == 1 ? 2 : menuIndex == 2 ? 3 : 5;
            drawString(menuLabels[70], bufferWidth, cameraY + 92, 17);
            drawString(itemTargets[char1], cameraX + 60, cameraY + 105, 17);
        } else {
            // textBuffer is rebuilt from empty on every frame.
            textBuffer.setLength(0);

            drawFrame9Patch(bufferWidth - 11, cameraY + 23, 22, 22, imagesG[1], (byte) 60, (byte) 7);
            drawImageClipped(imagesG[5], bufferWidth - 9, cameraY + 25, iconTable[menuIndex][0] * 18, 0, 18, 18);

            // Items with a positive count in iconTable column 5 show it on a small box at the
            // icon's corner.
            if (iconTable[menuIndex][5] > 0) {
                setColor(791372);
                fillRectangle(bufferWidth + 11, cameraY + 37, 11, 7);
                drawNumber(iconTable[menuIndex][5], bufferWidth + 22, cameraY + 38, false, (byte) 0);
            }

            textBuffer.append(itemLabels[menuIndex]).append("|");

            if (waveLevel == 1) {
                // The price is iconTable column 1 × 100 for items below 16 with a positive price;
                // other items show a fixed label.
                if (iconTable[menuIndex][1] > 0 && 16 > menuIndex) {
                    textBuffer.append(iconTable[menuIndex][1] * 100).append(menuLabels[30]);
                } else {
                    textBuffer.append(menuLabels[67]);
                }
                textBuffer.append("|");
            }

            textBuffer.append(itemEffects[iconTable[menuIndex][3]]).append("|");

            // Value line per item: 7, 8 and 18 show column 4 with one suffix; 1 and 3 show a fixed
            // label; 9 to 11 show the count from the first matching slotTable entry (column 4 on
            // page 1); 16 and 17 show another fixed label; the rest show '+' and column 4 when it
            // is positive.
            if (menuIndex == 7 || menuIndex == 8 || menuIndex == 18) {
                textBuffer.append(iconTable[menuIndex][4] + menuLabels[68]);
            } else if (menuIndex == 3 || menuIndex == 1) {
                textBuffer.append(menuLabels[61]);
            } else if (menuIndex >= 9 && menuIndex <= 11) {
                if (waveLevel != 1) {
                    for (byte char1 = 0; char1 < slotTable.length; char1++) {
                        if (menuIndex == slotTable[char1][0]) {
                            textBuffer.append(slotTable[char1][1] + menuLabels[69]);
                            break;
                        }
                    }
                } else {
                    textBuffer.append(iconTable[menuIndex][4] + menuLabels[69]);
                }
            } else if (menuIndex >= 16 && menuIndex <= 17) {
                textBuffer.append(menuLabels[60]);
            } else if (iconTable[menuIndex][4] > 0) {
                textBuffer.append("+" + iconTable[menuIndex][4]);
            }

            textBuffer.append("|");
            // Item 20 has no target line.
            if (menuIndex != 20) {
                textBuffer.append(itemTargets[iconTable[menuIndex][2]]);
            }

            drawWrappedText(textBuffer.toString(), bufferWidth, cameraY + 47, 100, 1);
        }
    }

    /**
     * Draws a strip from imagesH[5] above the zone of the current phase: two end pieces with caps
     * and seven middle boards, plus the zone name scrolling across 75 pixels. It sets
     * cameraX/cameraY to the strip's top-left, derived from the zone's grid cell and clamped to be
     * non-negative.
     */
    static void drawPlayerSprite() {
        // Vertical offset shared by every piece in this frame, taken from levelNames[tick % 6].
        byte char1 = levelNames[tick % 6];

        int x = 0;
        // The zone index is slotKind plus the first template value of the phase's character.
        // Column 0 is the grid row and column 1 the grid column, passed to cellY and cellX.
        cameraY = cellY(zones[slotKind + levelTemplates[characterIds[phase]][0]][0]);
        cameraX = cellX(zones[slotKind + levelTemplates[characterIds[phase]][0]][1],
                zones[slotKind + levelTemplates[characterIds[phase]][0]][0]);

        cameraX += -38 + viewOffsetX;
        cameraY += -40 + viewOffsetY;

        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }

        // The left pieces rise one pixel when tick % 6 is 0, the right pieces when it is 1.
        if (tick % 6 == 0) {
            x = -1;
        }

        drawImageClipped(imagesH[5], cameraX, cameraY + x + char1, 0, 0, 16, 22);

        drawImageClipped(imagesH[5], cameraX - 18, cameraY + x + char1 - 16, 40, 0, 18, 17);

        x = 0;
        if (tick % 6 == 1) {
            x = -1;
        }

        drawImageClipped(imagesH[5], cameraX + 78, cameraY + x + char1, 15, 0, 16, 22);

        drawImageClipped(imagesH[5], cameraX + 78 + 16, cameraY + x + char1 - 16, 57, 0, 18, 17);

        x = 0;
        // Board i rises one pixel when tick % 10 equals i + 2, so a one-pixel ripple runs left to
        // right over ticks 2 to 8.
        for (byte i = 0; i < 7; i++) {
            if (tick % 10 == 2 + i) {
                x = -1;
            }

            drawImageClipped(imagesH[5], cameraX + 16 + i * 9, cameraY + 2 + x + char1, 31, 0, 9, 18);
            x = 0;
        }

        drawLabel(cameraX + 10, cameraY + 4 + char1, 75, commandLabelsA[dayCounts[slotKind]]);
    }

    /**
     * Info window for unit speedLevel. It shows the icon, the name, one fifth of price column 0 in
     * display units, buildingTypes column 4 with a unit label, and a wrapped note.
     */
    static void drawCharacterInfo() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);

        drawFrame9Patch(bufferWidth - 10, cameraY + 30, 22, 22, imagesG[1], (byte) 60, (byte) 7);
        drawImageClipped(imagesH[0], bufferWidth - 5, cameraY + 35, speedLevel * 12, 0, 12, 12);

        drawString(commandLabelsB[speedLevel] + " " + menuLabels[71], bufferWidth, cameraY + 9, 17);

        drawString(menuLabels[63] + ":" + unitPrices[speedLevel][0] / 5 / 10000 + menuLabels[30], cameraX + 15,
                cameraY + 65, 20);

        drawString(menuLabels[72] + buildingTypes[speedLevel][4] + " " + menuLabels[24], cameraX + 15,
                cameraY + 80, 20);

        drawWrappedText(menuLabels[73], bufferWidth, cameraY + 98, 108, 1);
    }

    /**
     * Catalogue page 100. It shows side icons for auxTable[selectedMenu][1] entries starting at id
     * auxTable[selectedMenu][0], with entry menuIndex highlighted. The content depends on
     * ownedFlags of the selected id. When the flag is not 1 and countsTable[3] is non-zero, it
     * lists the names in countsTable instead and returns early with the same footer as the normal
     * ending.
     */
    static void drawStatus() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;

        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 16, 118, 123, imagesG[1], (byte) 4, (byte) 1);
        drawHeader();

        resetClip();
        drawString(menuLabels[149 + selectedMenu], cameraX + 120 - 8, cameraY + 18, 24);

        drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);

        for (byte i = 0; i < auxTable[selectedMenu][1]; i++) {
            drawImageWithBounds(imagesG[1], frameParts[86], cameraX + 5, cameraY + 35 + i * 20);

            drawImageClipped(imagesH[0], cameraX + 8, cameraY + 37 + i * 20,
                    (auxTable[selectedMenu][0] + i) * 12, 0, 12, 12);
        }

        drawImageWithBounds(imagesG[1], frameParts[85], cameraX + 5, cameraY + 35 + menuIndex * 20);
        drawImageClipped(imagesH[0], cameraX + 8, cameraY + 37 + menuIndex * 20,
                (auxTable[selectedMenu][0] + menuIndex) * 12, 0, 12, 12);

        // The selected id is the page's first id plus menuIndex.
        byte char1 = (byte) (auxTable[selectedMenu][0] + menuIndex);

        int width;
        // Flag 0: the cost is drawn by EffectPainter.drawStatusCost, and the price with badge 1 if
        // funds cover it, badge 2 if not.
        if (ownedFlags[char1] == 0) {
            if (countsTable[3] != 0) {
                drawWrappedText(menuLabels[185], bufferWidth - 36, cameraY + 54, 88, 0);

                for (byte i = 0; i < countsTable[3]; i++) {
                    drawString(commandLabelsB[countsTable[i]], cameraX + 25 + 42, cameraY + 84 + i * 15, 17);
                }

                drawString(commandLabelsB[char1], cameraX + 25, cameraY + 34, 20);
                drawBarSlot(cameraX + 10, cameraY + 30, cameraY + 133);
                drawLevelMeter(cameraX + 110, cameraY + 125, true);
                return;
            }

            EffectPainter.drawStatusCost(char1);

            drawImageClipped(imagesG[0], cameraX + 24, cameraY + 113, 0, 29, 25, 7);
            width = unitPrices[char1][0];
            if (funds >= width) {
                drawCurrency(width, cameraX + 110, cameraY + 112, false, (byte) 1);
            } else {
                drawCurrency(width, cameraX + 110, cameraY + 112, false, (byte) 2);
            }
        } else if (ownedFlags[char1] == 1) {
            drawString(menuLabels[76], cameraX + 25 + 42, cameraY + 50, 17);
            drawCard((byte) 16, statValues[char1], buildingTypes[char1][4], bufferWidth - 53, cameraY + 75, 1);
            drawWrappedText(menuLabels[186], bufferWidth - 36, cameraY + 87, 88, 0);
        } else {
            if (countsTable[3] != 0) {
                drawWrappedText(menuLabels[185], bufferWidth - 36, cameraY + 54, 88, 0);

                for (byte i = 0; i < countsTable[3]; i++) {
                    drawString(commandLabelsB[countsTable[i]], cameraX + 25 + 42, cameraY + 84 + i * 15, 17);
                }

                drawString(commandLabelsB[char1], cameraX + 25, cameraY + 34, 20);
                drawBarSlot(cameraX + 10, cameraY + 30, cameraY + 133);
                drawLevelMeter(cameraX + 110, cameraY + 125, true);
                return;
            }

            // Any other flag value: two labels and one fifth of the price of unit speedLevel.
            drawString(menuLabels[78], cameraX + 25 + 42, cameraY + 54, 17);
            drawString(menuLabels[79], cameraX + 25 + 42, cameraY + 69, 17);
            drawString(unitPrices[speedLevel][0] / 5 / 10000 + menuLabels[30], cameraX + 25 + 42, cameraY + 84,
                    17);
        }

        drawString(commandLabelsB[char1], cameraX + 25, cameraY + 34, 20);
        drawBarSlot(cameraX + 10, cameraY + 30, cameraY + 133);

        drawLevelMeter(cameraX + 110, cameraY + 125, true);
    }

    /**
     * Page 104. Unlike the other tabbed pages it calls prepareScreen itself, and state 104 does
     * not. It shows four side buttons, with badge 7 for the fourth. Buttons 0 to 2 show
     * messageText and a marker of that kind. Button 3 shows a picker of four themes with the
     * current one lit and the cursor at pendingAction, plus carePlanTexts lines for the chosen
     * option.
     */
    static void drawSummaryScreen() {
        prepareScreen(true, false);

        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame9Patch(cameraX, cameraY, 120, 140, imagesG[1], (byte) 0, (byte) 0);
        drawFrame9Patch(cameraX + 1, cameraY + 16, 118, 123, imagesG[1], (byte) 4, (byte) 1);
        drawHeader();

        drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);

        for (byte i = 0; i < 4; i++) {
            drawImageWithBounds(imagesG[1], frameParts[86], cameraX + 5, cameraY + 35 + i * 20);

            if (i == 3) {
                drawBadge(7, cameraX + 8, cameraY + 37 + i * 20);
            } else {
                drawImageClipped(imagesH[3], cameraX + 8, cameraY + 37 + i * 20, 72 + i * 12, 0, 12, 12);
            }
        }

        drawImageWithBounds(imagesG[1], frameParts[85], cameraX + 5, cameraY + 35 + menuIndex * 20);

        if (menuIndex == 3) {
            drawBadge(7, cameraX + 8, cameraY + 37 + menuIndex * 20);
        } else {
            drawImageClipped(imagesH[3], cameraX + 8, cameraY + 37 + menuIndex * 20, 72 + menuIndex * 12, 0, 12,
                    12);
        }

        drawString(careMenuLabels[menuIndex], cameraX + 25, cameraY + 33, 20);

        if (menuIndex < 3) {
            drawWrappedText(messageText, cameraX + 25 + 43, cameraY + 86, 86, 1);
        }
        if (menuIndex == 2) {
            drawMarker(menuIndex, cameraX + 64, cameraY + 83);
            return;
        }
        if (menuIndex < 2) {
            drawMarker(menuIndex, cameraX + 68, cameraY + 78);
            return;
        }
        for (byte j = 0; j < 4; j++) {
            drawImageClipped(imagesH[9], cameraX + 30 + j * 20, cameraY + 49,
                    j * 18 + (j == currentTheme ? 72 : 0), 0, 18, 18);
        }

        drawImageClipped(imagesH[10], cameraX + 30 + pendingAction * 20, cameraY + 49, 0, 0, 18, 18);
        // cameraX is moved to the text centre column and left there after this call.
        cameraX += 68;
        // carePlanTexts holds three lines per option. For option 2 that means entries 6, 7 and 8,
        // drawn down the page in the order 7, label, 6, label, 8.
        int offset = pendingAction * 3;

        drawString(carePlanTexts[offset + 1], cameraX, cameraY + 70, 17);
        drawString(menuLabels[63], cameraX, cameraY + 72 + lineHeight, 17);
        drawString(menuLabels[64], cameraX, cameraY + 72 + 3 * lineHeight, 17);
        drawString(carePlanTexts[offset], cameraX, cameraY + 72 + 2 * lineHeight, 17);
        drawString(carePlanTexts[offset + 2], cameraX, cameraY + 72 + 4 * lineHeight, 17);
    }

    /**
     * Small confirmation box with menuLabels[46] and lastDelta / 1000 between two arrows, followed
     * by badge 1.
     */
    static void drawConfirmBox() {
        drawFrame(bufferWidth - 60, bufferHeight - 35, 120, 70, 0, 0);
        drawString(menuLabels[46], bufferWidth, bufferHeight - 28, 17);
        drawFrame9Patch(bufferWidth - 24, bufferHeight - 6, 48, 12, imagesG[1], (byte) 0, (byte) 0);
        drawImageClipped(imagesG[1], bufferWidth - 22, bufferHeight - 3, 38, 26, 3, 5);
        drawImageClipped(imagesG[1], bufferWidth + 19, bufferHeight - 3, 40, 26, 3, 5);

        drawNumber(lastDelta / 1000, bufferWidth + 6, bufferHeight - 4, false, (byte) 1);
        drawBadge(1, bufferWidth + 7, bufferHeight - 5);
    }

    /**
     * Lists four income amounts (selectedMenu 0) or four expense amounts (otherwise) in coloured
     * rows, with page arrows at the top.
     */
    static void drawStatsScreen() {
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);

        if (selectedMenu == 0) {
            drawString(menuLabels[81], bufferWidth, cameraY + 7, 17);
        } else {
            drawString(menuLabels[82], bufferWidth, cameraY + 7, 17);
        }

        for (byte j = 0; j < 4; j++) {
            // Row colours alternate between two nameColors entries, and page 1 shifts that pair by
            // one entry.
            setColor(nameColors[j % 2 + selectedMenu]);

            fillRectangle(cameraX + 13, cameraY + 24 + j * 27, 94, 22);
            fillRectangle(cameraX + 14, cameraY + 23 + j * 27, 92, 24);

            resetClip();
            // Uses labels 131 to 134 on page 0 and 135 to 138 on page 1.
            drawString(menuLabels[3 + j + selectedMenu * 4 + 128], cameraX + 15, cameraY + 24 + j * 27, 20);
            drawCurrency((selectedMenu == 0 ? incomeBySource : expensesByKind)[j], cameraX + 105, cameraY + 37 + j * 27, false,
                    (byte) 3);
            resetClip();
        }

        drawImageClipped(imagesG[1], cameraX + 13, cameraY + 11, 38, 26, 3, 5);
        drawImageClipped(imagesG[1], cameraX + 103, cameraY + 11, 40, 26, 3, 5);
    }

    /**
     * Shows total income, total expenses and their difference in three rows of the tabbed window.
     * A minus sign is drawn when expenses exceed income.
     */
    static void drawComparison() {
        int sum1;
        int sum2 = 0;
        int x;
        drawMainPanel();
        drawImageWithBounds(imagesG[1], frameParts[85], cameraX + 5, cameraY + 35);
        drawBadge(6, cameraX + 8, cameraY + 37);
        resetClip();

        for (byte j = 0; j < 3; j++) {
            setColor(nameColors[j]);

            fillRectangle(cameraX + 25, cameraY + 37 + j * 27, 85, 22);
            fillRectangle(cameraX + 26, cameraY + 36 + j * 27, 83, 24);

            drawString(menuLabels[j + 128], cameraX + 27, cameraY + 37 + j * 27, 20);
        }

        drawCurrency(expensesByKind[0] + expensesByKind[1] + expensesByKind[2] + expensesByKind[3], cameraX + 105, cameraY + 76, false,
                (byte) 3);

        drawCurrency(sum1 = incomeBySource[0] + incomeBySource[1] + incomeBySource[2] + incomeBySource[3], cameraX + 105, cameraY + 49, false,
                (byte) 3);

        // The difference is made positive and sum2 records the sign. For example, income 500000
        // and expenses 800000 give 300000, shown as 30, with the flag set.
        if ((x = sum1 - (expensesByKind[0] + expensesByKind[1] + expensesByKind[2] + expensesByKind[3])) < 0) {
            x *= -1;
            sum2 = 1;
        }

        // x becomes the left edge of the drawn number, which is where the minus glyph goes.
        x = drawCurrency(x, cameraX + 105, cameraY + 103, false, (byte) 3);

        // minus sign in front of a negative difference
        if (sum2 != 0) {
            drawImageClipped(imagesG[0], x - 6, cameraY + 107, 69, 25, 4, 1);
        }
    }

    /**
     * Lists maxSlots icons from buildingGroups[menuIndex] in a centred row, each with its count
     * from countsTable.
     */
    static void drawPartyMenu() {
        int xOffset;
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);
        // The row starts half its width left of centre. For example, 4 slots of 19 pixels start 38
        // pixels left of bufferWidth.
        xOffset = bufferWidth - maxSlots * 19 / 2;

        for (byte i = 0; i < maxSlots; i++) {
            drawFrame9Patch(xOffset + i * 19, cameraY + 31 + 2 * lineHeight, 18, 22, imagesG[1], (byte) 60,
                    (byte) 7);

            drawImageClipped(imagesH[2], xOffset + 3 + i * 19, cameraY + 33 + 2 * lineHeight,
                    (buildingGroups[menuIndex][0] + i) * 12, 0, 12, 12);

            // Counts are drawn from their left edge. Two-digit counts start 3 pixels further left
            // so they stay centred under the icon.
            if (countsTable[i] > 9) {
                drawNumber(countsTable[i], xOffset + 4 + i * 19, cameraY + 46 + 2 * lineHeight, true, (byte) 0);
            } else {
                drawNumber(countsTable[i], xOffset + 7 + i * 19, cameraY + 46 + 2 * lineHeight, true, (byte) 0);
            }
        }

        drawString(messageText, bufferWidth, cameraY + 11, 17);
        drawString(menuLabels[83], bufferWidth, cameraY + 36, 17);
    }

    /**
     * Same as drawPartyMenu, but ids come from auxTable[menuIndex] on sheet imagesH[0], and the
     * heading uses label 84.
     */
    static void drawPartyMenuAlt() {
        int xOffset;
        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;
        drawFrame(cameraX, cameraY, 120, 140, 0, 0);

        xOffset = bufferWidth - maxSlots * 19 / 2;

        for (byte i = 0; i < maxSlots; i++) {
            drawFrame9Patch(xOffset + i * 19, cameraY + 31 + 2 * lineHeight, 18, 22, imagesG[1], (byte) 60,
                    (byte) 7);

            drawImageClipped(imagesH[0], xOffset + 3 + i * 19, cameraY + 33 + 2 * lineHeight,
                    (auxTable[menuIndex][0] + i) * 12, 0, 12, 12);
            if (countsTable[i] > 9) {
                drawNumber(countsTable[i], xOffset + 4 + i * 19, cameraY + 46 + 2 * lineHeight, true, (byte) 0);
            } else {
                drawNumber(countsTable[i], xOffset + 7 + i * 19, cameraY + 46 + 2 * lineHeight, true, (byte) 0);
            }
        }
        drawString(messageText, bufferWidth, cameraY + 11, 17);
        drawString(menuLabels[84], bufferWidth, cameraY + 36, 17);
    }

    /**
     * Draws screens 102 and 120. State 120 pages the scrolling text currentText[menuPage].
     * Otherwise selectedMenu picks the page: 0 is a five-row summary, 1 a rate setting, 2 and 3
     * record statistics from recordStats, and any other value the rank page with nine pips filled
     * up to rankIndex.
     */
    static void drawMainScreen() {
        int x;

        cameraX = bufferWidth - 60;
        cameraY = bufferHeight - 70;

        if (stateId == 120) {
            drawFrame(cameraX, cameraY, 120, 140, 0, 0);
            drawString(messageText, bufferWidth, cameraY + 7, 17);

            drawScrollText(currentText[menuPage], bufferWidth, cameraY + 25, 104, 85, 1);
            drawScrollArrows(bufferWidth, bufferHeight + 47, 0);

            // Pages 4 to 6 form a sub-series shown as 1/3 to 3/3 with arrows.
            if (menuPage >= 4 && menuPage <= 6) {
                drawImageClipped(imagesG[1], bufferWidth - 20, bufferHeight + 52, 38, 26, 3, 5);
                drawImageClipped(imagesG[1], bufferWidth + 15, bufferHeight + 52, 40, 26, 3, 5);
                drawString((menuPage - 3) + "/3", bufferWidth, bufferHeight + 48, 17);
            }
            return;
        }
        // The first two pages use the tabbed window with two side buttons (badge 5 for the
        // second); the other pages use the plain window.
        if (selectedMenu <= 1) {
            drawMainPanel();
            // A second content-frame style. On page 0 the usual style is drawn over it only while
            // waveActive is set.
            drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 13);

            for (byte i = 0; i < 2; i++) {
                drawImageWithBounds(imagesG[1], frameParts[86], cameraX + 5, cameraY + 35 + i * 20);

                if (i == 1) {
                    drawBadge(5, cameraX + 8, cameraY + 37 + i * 20);
                } else {
                    drawImageClipped(imagesH[3], cameraX + 8, cameraY + 37 + i * 20, i * 12, 0, 12, 12);
                }
            }

            drawImageWithBounds(imagesG[1], frameParts[85], cameraX + 5, cameraY + 35 + selectedMenu * 20);
            if (selectedMenu == 1) {
                drawBadge(5, cameraX + 8, cameraY + 37 + selectedMenu * 20);
            } else {
                drawImageClipped(imagesH[3], cameraX + 8, cameraY + 37 + selectedMenu * 20, selectedMenu * 12, 0,
                        12, 12);
            }
        } else {
            drawFrame(cameraX, cameraY, 120, 140, 0, 0);
        }

        if (selectedMenu == 0) {
            if (waveActive) {
                drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);
            }

            // While waveActive is set, the row at menuIndex (its arrow and its text) shifts by 0
            // or 2 pixels every two ticks.
            if (waveActive) {
                x = tick % 4 / 2 * 2;
            } else {
                x = 0;
            }

            for (byte i = 0; i < 5; i++) {
                drawImageClipped(imagesG[1], cameraX + 23 + (waveActive && menuIndex == i ? tick % 4 / 2 * 2 : 0),
                        cameraY + 37 + i * 14, 40, 26, 3, 5);
            }

            drawString(areaNames[characterIds[phase]], cameraX + (menuIndex == 0 ? x : 0) + 29,
                    cameraY + 34, 20);
            drawString(menuLabels[172] + phaseTotal, cameraX + (menuIndex == 1 ? x : 0) + 29, cameraY + 48, 20);
            drawString(menuLabels[173] + recordStats[1], cameraX + (menuIndex == 2 ? x : 0) + 29, cameraY + 62,
                    20);
            drawString(menuLabels[174] + recordStats[3], cameraX + (menuIndex == 3 ? x : 0) + 29, cameraY + 76,
                    20);
            drawString(menuLabels[175], cameraX + (menuIndex == 4 ? x : 0) + 29, cameraY + 90, 20);
        } else if (selectedMenu == 1) {
            drawFrame9Patch(cameraX + 20, cameraY + 30, 95, 105, imagesG[1], (byte) 12, (byte) 2);

            drawWrappedText(menuLabels[176], cameraX + 65, cameraY + 42, 70, 1);

            drawFrame9Patch(cameraX + 42, cameraY + 84, 48, 12, imagesG[1], (byte) 0, (byte) 0);
            drawImageClipped(imagesG[1], cameraX + 44, cameraY + 87, 38, 26, 3, 5);
            drawImageClipped(imagesG[1], cameraX + 85, cameraY + 87, 40, 26, 3, 5);
            // baseRate is shown in thousands, so 25000 shows as 25, followed by badge 1.
            drawNumber(baseRate / 1000, cameraX + 72, cameraY + 85, false, (byte) 1);
            drawBadge(1, cameraX + 73, cameraY + 84);
        } else if (selectedMenu == 2) {
            drawString(menuLabels[85], bufferWidth, cameraY + 11, 17);
            for (byte i = 0; i < 4; i++) {
                drawImageClipped(imagesG[1], cameraX + 15 + (waveActive && menuIndex == i ? tick % 4 / 2 * 2 : 0),
                        cameraY + 30 + i * 15, 40, 26, 3, 5);
            }
            drawString(menuLabels[86], cameraX + 20, cameraY + 27, 20);
            // Values use anchor 24, TOP | RIGHT, so they end at cameraX + 110.
            drawString("" + recordStats[4], cameraX + 110, cameraY + 27, 24);
            drawString(menuLabels[88], cameraX + 20, cameraY + 42, 20);
            drawString("" + recordStats[5], cameraX + 110, cameraY + 42, 24);
            drawString(menuLabels[89], cameraX + 20, cameraY + 57, 20);
            drawString("" + recordStats[6], cameraX + 110, cameraY + 57, 24);
            drawString(menuLabels[90], cameraX + 20, cameraY + 72, 20);
            drawString("" + recordStats[7], cameraX + 110, cameraY + 72, 24);
        } else if (selectedMenu == 3) {
            drawString(menuLabels[91], bufferWidth, cameraY + 11, 17);

            for (byte i = 0; i < 5; i++) {
                drawImageClipped(imagesG[1], cameraX + 15 + (waveActive && menuIndex == i ? tick % 4 / 2 * 2 : 0),
                        cameraY + 30 + i * 14, 40, 26, 3, 5);
            }
            drawString(menuLabels[92], cameraX + 20, cameraY + 27, 20);
            drawString("" + recordStats[8], cameraX + 110, cameraY + 27, 24);
            drawString(menuLabels[93], cameraX + 20, cameraY + 42, 20);
            drawString("" + recordStats[9], cameraX + 110, cameraY + 42, 24);
            drawString(menuLabels[94], cameraX + 20, cameraY + 57, 20);
            drawString("" + recordStats[10], cameraX + 110, cameraY + 57, 24);
            drawString(menuLabels[95], cameraX + 20, cameraY + 72, 20);
            drawString("" + recordStats[11], cameraX + 110, cameraY + 72, 24);
            drawString(menuLabels[96], cameraX + 20, cameraY + 87, 20);
            drawString("" + recordStats[12], cameraX + 110, cameraY + 87, 24);
        } else {
            // imageMain is replaced by resource 69 on every frame of this page.
            imageMain = CachedImage.find(69);
            drawString(menuLabels[97], bufferWidth, cameraY + 11, 17);

            for (byte i = 0; i < 9; i++) {
                // Pips 0 to rankIndex use the filled frame; the rest use the empty one.
                if (i <= rankIndex) {
                    drawImageClipped(imageMain, cameraX + 10 + i * 11, cameraY + 29, 0, 0, 10, 9);
                } else {
                    drawImageClipped(imageMain, cameraX + 10 + i * 11, cameraY + 29, 10, 0, 10, 9);
                }
            }

            drawFrame9Patch(cameraX + 13, cameraY + 43, 93, 71, imagesG[1], (byte) 60, (byte) 7);
            drawString(menuLabels[98] + scoreGain, bufferWidth, cameraY + 48, 17);

            drawWrappedText(rankNames[rankIndex] + " " + gradeNames[threatLevel], bufferWidth, cameraY + 68, 80,
                    1);
            // A negative chaosLevel shows a fixed label instead of a rank title.
            if (chaosLevel < 0) {
                drawString(menuLabels[187], bufferWidth, bufferHeight + 30, 17);
            } else {
                drawString(rankTitles[chaosLevel], bufferWidth, cameraY + 89, 17);
            }
        }
    }

    /**
     * Draws message in a 120×108 window over the game map when gameOver is set, otherwise over the
     * black backdrop.
     */
    static void drawMessage(String message) {
        if (gameOver) {
            prepareScreen(true, false);
        } else {
            drawBackdrop();
        }

        drawFrame(bufferWidth - 60, bufferHeight - 54, 120, 108, 0, 0);

        drawWrappedText(message, bufferWidth, bufferHeight - 37, 100, 1);
    }

    /**
     * Black screen. When prevScreen is 1 or 2 it adds picture 41 at the top centre and a blinking
     * prompt near the bottom.
     */
    static void drawBackdrop() {
        resetClip();

        fillBackground(0);

        if (prevScreen == 2 || prevScreen == 1) {
            CachedImage bg = CachedImage.find(41);

            resetClip();

            drawImageAlpha(bg, bufferWidth, 0, 17);

            if (tick % 4 > 1) {
                drawString(menuLabels[169], bufferWidth, screenHeight - 10, 33);
            }
        }
    }

    /**
     * Per-frame entry point. It stores the Graphics and advances tick. By mode it then draws the
     * pause notice, ScreenPainter's screen (0), the state screen from drawCurrentScreen (1) or the
     * loading bar (2); modes 0 and 1 finish with the soft-key labels. Any exception ends the frame
     * at that point and is discarded.
     */
    static void paintScreen(Graphics g) {
        try {
            // The drawing helpers use this shared field, and graphics.fillRect is called on it
            // directly, so it is set before anything is drawn.
            graphics = g;

            // tick drives every blink and animation here. It advances once per paint, including
            // paused frames.
            tick++;
            // In mode 2 the canvas screen is updated during paint, but not while paused.
            if (!pauseFlag && mode == 2) {
                GameCanvas.screen.update();
            }

            if (pauseFlag) {
                fillBackground(0);

                drawString("Pause [5]", bufferWidth, bufferHeight, 3);
                return;
            }

            if (mode == 0) {
                ScreenPainter.paintScreen();

                drawFooter(0);
                return;
            }
            if (mode == 1) {
                drawCurrentScreen();

                drawFooter(0);
                return;
            }
            if (mode == 2) {
                // On every third loading step, CachedImage.trimTo(96) runs once usedBytes has
                // reached 180000.
                if (subState % 3 == 0 && CachedImage.usedBytes >= 180000) {
                    CachedImage.trimTo(96);
                }

                if (!splashShowing) {
                    if (loadingBarImages[0] == null) {
                        for (int i = 0; i < 2; i++) {
                            loadingBarImages[i] = CachedImage.find(86 + i);
                        }
                    }

                    fillBackground(68122);
                    // The loading label shows on even loading steps only.
                    if (subState % 2 == 0) {
                        drawString(menuLabels[195], bufferWidth, bufferHeight + 8, 17);
                    }
                    for (byte i = 0; i < 9; i++) {
                        drawImageClipped(loadingBarImages[0], bufferWidth - 36 + i * 8, bufferHeight - 5, 12, 1, 8, 10);
                    }
                    drawImageClipped(loadingBarImages[0], bufferWidth - 48 + 77, bufferHeight - 5, 12, 1, 8, 10);
                    drawImageClipped(loadingBarImages[0], bufferWidth - 48, bufferHeight - 6, 0, 0, 12, 12);
                    drawImageClipped(loadingBarImages[0], bufferWidth - 48 + 85, bufferHeight - 6, 20, 0, 12, 12);
                    // the clip width grows with loading progress
                    setClipRect(bufferWidth - 36, bufferHeight - 3, 76 * subState / 11, 6);

                    // The clip width is 76 × subState / 11. Step 0 shows no fill, step 5 shows 34
                    // pixels, and step 11 shows all 76.
                    for (byte i = 0; i < 9; i++) {
                        drawImage(loadingBarImages[1], bufferWidth - 36 + i * 8, bufferHeight - 3);
                    }
                }
            }
        } catch (Exception e) {
            // a failed frame is skipped
        }
    }

    /**
     * Draws the game map layer in this order: tiles, an optional effect for the cursor cell,
     * weather, the zone strip when slotReady, the HUD, and the selected-item bar unless in state
     * 4. Later steps draw over earlier ones. updateTiles only controls the HUD, and drawCell only
     * controls the cursor-cell effect.
     */
    static void prepareScreen(boolean updateTiles, boolean drawCell) {
        EffectPainter.resetGame();
        EffectPainter.updateTiles();

        if (drawCell) {
            EffectPainter.applyCellEffect(gridA[cursorRow][cursorCol]);
        }

        EffectPainter.drawWeather(weatherLevel);

        if (slotReady) {
            drawPlayerSprite();
        }

        if (updateTiles) {
            ScreenPainter.paintHud();
        }

        if (stateId != 4) {
            drawSelectedItem();
        }
    }

    /**
     * Soft-key labels: prevCursorCol indexes the left label (anchor 36, BOTTOM | LEFT) and
     * prevCursorRow the right one (anchor 40, BOTTOM | RIGHT). -1 hides that side, and
     * compositeValue lifts both above the bottom edge.
     */
    static void drawFooter(int compositeValue) {
        resetClip();
        if (prevCursorCol != -1) {
            drawString(menuLabels[prevCursorCol], 2, screenHeight - compositeValue, 36);
        }

        if (prevCursorRow != -1) {
            drawString(menuLabels[prevCursorRow], screenWidth - 2, screenHeight - compositeValue, 40);
        }
    }

    /**
     * Draws and advances the screen for stateId. Both soft-key label indices start at -1 every
     * frame, so only what the current state sets is shown; helpers such as drawHud can override
     * them, and assignments after such calls win. Many states draw the map with prepareScreen
     * first, then a window. Several states count frames in shared fields and call switchState once
     * a limit is passed.
     */
    static void drawCurrentScreen() {
        prevCursorRow = -1;
        prevCursorCol = -1;
        boolean onMap;
        if (stateId >= 390 && stateId <= 395) {
            // Key repeat on the map states. A fresh press moves comboCount from 0 to 1, and the
            // next frame moves it to 2. From then on, every frame without a new press calls
            // handleKey(scrollSpeed); a new press during repeat skips the call for that frame.
            if (!wasPressed && comboCount == 2) {
                GameLoop.handleKey(scrollSpeed);
            }

            if (comboCount == 1) {
                comboCount = 2;
            }

            if (wasPressed) {
                wasPressed = false;
                if (comboCount == 0) {
                    comboCount = 1;
                }
            }
            EffectPainter.tickEffects();
            onMap = true;
        } else {
            onMap = false;
        }
        // redrawAll is true only for map states 390 to 395; state 266 also sets it.
        redrawAll = onMap;

        switch (stateId) {
        case 0:
            prevCursorCol = 160;

            drawTitleScreen();
            break;
        case 3:
            prepareScreen(true, false);

            // When resultCode is 0, each occupied building slot (0 to 29) gets one effect chosen
            // by its category, buildingTypes[type][1]. Categories not listed get no effect.
            if (resultCode == 0) {
                for (byte i = 0; i < 30; i++) {
                    if (buildings[i][0] > -1) {
                        switch (buildingTypes[buildings[i][0]][1]) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 11:
                        case 12:
                        case 14:
                            EffectPainter.applyPlainEffect(i);
                            break;
                        case 3:
                            EffectPainter.applyMeterEffect(i);
                            break;
                        case 7:
                        case 9:
                        case 10:
                            EffectPainter.applyTimedEffect(i);
                            break;
                        case 8:
                            EffectPainter.applyPulseEffect(i);
                            break;
                        case 13:
                            EffectPainter.applyHeatEffect(i);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }

            // selectedMenu picks the HUD text page.
            drawHud((byte) 0, selectedMenu);
            break;
        case 4:
            prevCursorCol = 160;
            prepareScreen(true, false);
            drawBanner(1);
            break;
        case 6:
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawChoiceMenu();
            break;
        case 8:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawFrame(bufferWidth - 60, screenHeight / 2 - 40, 120, 80, 0, 0);

            drawString(menuLabels[43], bufferWidth, bufferHeight - 10, 17);
            break;
        case 9:
            prepareScreen(true, false);

            drawHud((byte) 0, selectedMenu);
            break;
        case 10:
            drawAnimatedBackground((byte) 0);

            drawImageClipped(imagesK[0], bufferWidth - 30, bufferHeight - 22 + tick % 2, 0, 0, 59, 22);

            // waveLevel counts frames. Once it passes 12 it is reset to 0, menuIndex becomes the
            // base cap for active cards (phase + 2 in gameMode 0, otherwise 4), and play begins in
            // state 11.
            waveLevel++;
            if (waveLevel > 12) {
                waveLevel = 0;

                menuIndex = gameMode == 0 ? (byte) (phase + 2) : (byte) 4;

                switchState((short) 11);
            }
            break;
        // State 11 runs each card's cycle in cellHistory[i] = {state, meter, flash, sprite index,
        // timer}, with waveLevel counting the active cards.
        case 11:
            for (byte i = 0; i < 9; i++) {
                if (cellHistory[i][0] == 0) {
                    // An idle card activates when randomBelow(100) is at most 10, as long as
                    // active cards stay below menuIndex + totalScore / 10. Activation fills its
                    // meter to 100.
                    if (randomBelow(100) <= 10 && waveLevel < menuIndex + totalScore / 10) {
                        cellHistory[i][0] = 1;
                        cellHistory[i][4] = 0;
                        cellHistory[i][1] = 100;
                        waveLevel++;
                    }
                } else if (cellHistory[i][0] == 1) {
                    cellHistory[i][4]++;

                    // State 1 lasts four frames, then the card moves to state 2.
                    if (cellHistory[i][4] > 3) {
                        cellHistory[i][0] = 2;
                    }
                } else if (cellHistory[i][0] == 10) {
                    cellHistory[i][4]++;

                    if (cellHistory[i][4] > 4) {
                        cellHistory[i][4] = 0;
                        cellHistory[i][0] = 0;
                        waveLevel--;
                    }
                } else if (cellHistory[i][0] == 2) {
                    // From state 2 a card moves to state 3 when randomBelow(100) is at most 5 +
                    // totalScore / 100.
                    if (randomBelow(100) <= 5 + totalScore / 100) {
                        cellHistory[i][0] = 3;
                    }
                } else if (cellHistory[i][0] == 3) {
                    // State 3 drains the meter by totalScore / 100 + 1 per frame. With score 250
                    // that is 3 per frame, so a full meter lasts 34 frames. At 0 the card goes to
                    // state 10 and costs one alertLevel; a negative alertLevel ends play in state
                    // 12.
                    cellHistory[i][1] -= (byte) (totalScore / 100 + 1);

                    if (cellHistory[i][1] <= 0) {
                        cellHistory[i][0] = 10;
                        cellHistory[i][4] = 0;
                        alertLevel--;

                        if (alertLevel < 0) {
                            switchState((short) 12);
                        }
                    }
                } else if (cellHistory[i][0] == 4) {
                    // State 4 waits until its timer, raised in drawAnimatedBackground, passes 2,
                    // then returns to state 3 with the next sprite index. After the third sprite
                    // the card scores a point and moves to state 5.
                    if (cellHistory[i][4] > 2) {
                        cellHistory[i][0] = 3;
                        cellHistory[i][3]++;
                        cellHistory[i][4] = 0;
                        if (cellHistory[i][3] > 2) {
                            cellHistory[i][3] = 0;
                            cellHistory[i][0] = 5;
                            totalScore++;
                        }
                    }
                } else if (cellHistory[i][0] == 5) {
                    // States 5 and 10 last five frames, then free the card and lower the active
                    // count.
                    cellHistory[i][4]++;
                    if (cellHistory[i][4] > 4) {
                        cellHistory[i][4] = 0;
                        cellHistory[i][0] = 0;
                        waveLevel--;
                    }
                }
            }

            drawAnimatedBackground((byte) 0);
            break;
        case 12:
        case 18:
            prevCursorCol = 160;
            drawAnimatedBackground(stateId == 12 ? (byte) 0 : (byte) 1);
            drawImageClipped(imagesK[0], bufferWidth - 22, bufferHeight - 22 + tick % 2, 136, 0, 44, 22);
            drawFrame9Patch(bufferWidth - 50, bufferHeight - 50, 100, 100, imagesG[1], (byte) 60, (byte) 7);
            drawString(menuLabels[40], bufferWidth, bufferHeight - 38, 17);
            drawString(totalScore + menuLabels[41], bufferWidth, bufferHeight - 23, 17);
            drawString(menuLabels[42], bufferWidth, bufferHeight - 8, 17);
            // The reward is five per point, followed by label 30.
            drawString(totalScore * 5 + menuLabels[30], bufferWidth, bufferHeight + 7, 17);
            break;
        case 13:
            // State 13 rerolls the mode-1 layout on every frame, using randomBelow(6) for the
            // symbols and randomBelow(8) for the numbers.
            cellHistory[0][1] = (byte) randomBelow(6);
            cellHistory[1][1] = (byte) randomBelow(6);
            cellHistory[2][1] = (byte) randomBelow(6);
            cellHistory[3][2] = (byte) randomBelow(8);
            cellHistory[4][2] = (byte) randomBelow(8);
            cellHistory[5][2] = (byte) randomBelow(8);
            cellHistory[0][4] = (byte) randomBelow(6);
            cellHistory[1][4] = (byte) randomBelow(6);
            cellHistory[2][4] = (byte) randomBelow(6);

            drawAnimatedBackground((byte) 1);
            waveLevel++;
            // Moves on to state 14 once waveLevel passes 13.
            if (waveLevel > 13) {
                switchState((short) 14);
            }
            break;
        case 14:
            drawAnimatedBackground((byte) 1);

            drawImageClipped(imagesK[0], bufferWidth - 30, bufferHeight - 22 + tick % 2, 0, 0, 59, 22);

            waveLevel++;
            if (waveLevel > 12) {
                waveLevel = 0;

                // waveActive is set before state 15 begins.
                if (!waveActive) {
                    waveActive = true;
                }

                switchState((short) 15);
            }
            break;
        case 15:
            drawAnimatedBackground((byte) 1);

            // The meter fills by 1 + totalScore / 20 per frame. With score 40 that is 3 per frame,
            // reaching 100 on the 34th frame.
            cellHistory[8][1] += 1 + totalScore / 20;

            if (cellHistory[8][1] >= 100) {
                switchState((short) 17);
            }
            break;
        case 16:
            drawAnimatedBackground((byte) 1);

            drawImageClipped(imagesK[0], bufferWidth - 38, bufferHeight - 22 + tick % 2, 59, 0, 77, 22);
            waveLevel++;

            if (waveLevel > 12) {
                waveLevel = 0;

                switchState((short) 13);
            }
            break;
        case 17:
            drawAnimatedBackground((byte) 1);

            drawImageClipped(imagesK[0], bufferWidth - 22, bufferHeight - 22 + tick % 2, 136, 0, 44, 22);

            waveLevel++;
            if (waveLevel > 12) {
                waveLevel = 0;

                // After the pause, a negative alertLevel ends in state 18; otherwise the cycle
                // goes back to state 13.
                if (alertLevel < 0) {
                    switchState((short) 18);
                } else {
                    switchState((short) 13);
                }
            }
            break;
        case 20: {
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            int width = 0;
            int int1;

            // The window width fits the widest of the six labels, plus 10 pixels on each side.
            for (byte i = 0; i < 6; i++) {
                if ((int1 = font.stringWidth(menuLabels[137 + i])) > width) {
                    width = int1;
                }
            }

            width += 20;
            cameraX = bufferWidth - width / 2;

            cameraY = bufferHeight - 55;
            drawFrame9Patch(cameraX, cameraY, width, 110, imagesG[1], (byte) 12, (byte) 2);

            setColor(5597670);

            // Three stacked rectangles, each one pixel narrower and taller than the previous one,
            // form a highlight bar with clipped corners at row selectedMenu, 17 pixels per row.
            fillRectangle(cameraX + 6, cameraY + 5 + selectedMenu * 17, width - 12, 15);
            fillRectangle(cameraX + 5, cameraY + 6 + selectedMenu * 17, width - 10, 13);
            fillRectangle(cameraX + 4, cameraY + 7 + selectedMenu * 17, width - 8, 11);

            for (byte i = 0; i < 6; i++) {
                drawString(menuLabels[137 + i], bufferWidth, cameraY + 7 + 17 * i, 17);
            }
            break;
        }
        // State 71 sets the left label and falls through to the code shared with state 21.
        case 71:
            prevCursorCol = 167;
        case 21:
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawUpgradeList();
            break;
        case 22:
            prepareScreen(true, false);

            drawUpgradeList();

            drawHud((byte) 0, menuPage);
            break;
        case 23:
            drawAnimatedBackground((byte) 1);

            switchState((short) 13);
            break;
        case 24:
            prevCursorCol = 160;
            fillBackground(0);

            // Only screens taller than 150 get the decoration: two 43-pixel bars drawn both before
            // and after the weather, so the weather stays between them, and rows of kind-2 markers
            // moving in opposite directions along both bars.
            if (screenHeight > 150) {
                fillRectangle(0, 0, screenWidth, 43);
                fillRectangle(0, screenHeight - 43, screenWidth, 43);

                EffectPainter.drawWeather((byte) 5);

                fillRectangle(0, 0, screenWidth, 43);
                fillRectangle(0, screenHeight - 43, screenWidth, 43);

                for (byte i = 0; i < 10; i++) {
                    drawMarker((byte) 2, i * 30 - tick % 10 * 3 - 10, 43);
                    drawMarker((byte) 2, i * 30 + tick % 10 * 3 - 10, screenHeight);
                }
            }

            drawFrame(bufferWidth - 60, bufferHeight - 70, 120, 140, 0, 0);

            drawString(menuLabels[18], bufferWidth, bufferHeight - 61, 17);

            drawProgressText(bufferWidth, bufferHeight, (byte) 3);

            drawString(rankNames[rankIndex] + " " + gradeNames[threatLevel], bufferWidth, bufferHeight + 15, 17);

            if (chaosLevel < 0) {
                drawString(menuLabels[187], bufferWidth, bufferHeight + 30, 17);
            } else {
                drawString(rankTitles[chaosLevel], bufferWidth, bufferHeight + 30, 17);
            }
            break;
        case 25:
            if (!soundLoaded) {
                prevCursorCol = 167;
            }
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawOptions();
            break;
        case 30:
            prevCursorRow = 166;
            prepareScreen(true, true);

            drawHud((byte) 0, menuIndex);
            break;
        case 31:
        case 32:
            drawAnimatedBackground((byte) (stateId - 31));
            drawHud((byte) 0, selectedMenu);
            break;
        case 40:
        case 131: {
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 70;

            drawFrame(cameraX, cameraY, 120, 140, 0, 0);

            // The title is fixed for dialogLine 40 and above, except 86; otherwise a different
            // title blinks.
            if (dialogLine != 86 && dialogLine >= 40) {
                drawString(menuLabels[39], bufferWidth, cameraY + 7, 17);
            } else if (tick % 4 > 1) {
                drawString(menuLabels[38], bufferWidth, cameraY + 7, 17);
            }

            drawFrame9Patch(cameraX + 49, cameraY + 24, 28, 28, imagesG[1], (byte) 60, (byte) 7);
            drawProgressText(cameraX + 52, cameraY + 50, menuIndex);

            String string;
            int textX = bufferWidth;
            int align = 1;
            // State 40 shows messageText left-aligned. State 131 puts a name in front, chosen by
            // dialogTopic: 6 from commandLabelsC, 1 to 5 from speakerNames[menuTimer + 4] centred,
            // and any other value from commandLabelsB left-aligned. A negative menuTimer shows
            // messageText alone.
            if (stateId == 40) {
                string = messageText;
                textX = cameraX + 10;
                align = 0;
            } else if (menuTimer > -1) {
                if (dialogTopic == 6) {
                    string = commandLabelsC[menuTimer] + messageText;
                } else if (dialogTopic < 1 || dialogTopic > 5) {
                    string = commandLabelsB[menuTimer] + messageText;
                    textX = cameraX + 10;
                    align = 0;
                } else {
                    string = speakerNames[menuTimer + 4] + messageText;
                }
            } else {
                string = messageText;
            }

            drawScrollText(string, textX, cameraY + 62, 100, 50, align);
            drawScrollArrows(bufferWidth, bufferHeight + 60, 0);
            break;
        }
        case 41:
        case 42:
        case 43:
        case 44:
            // The text is built only while messageText is null. Once readText fills it, later
            // frames reuse currentText[0].
            if (messageText == null) {
                currentText = new String[1];
                currentText[0] = "";

                if (42 == stateId) {
                    currentText[0] = commandLabelsA[dayCounts[slotKind]];
                } else if (44 == stateId) {
                    currentText[0] = commandLabelsC[selectedBuilding];
                } else if (41 == stateId) {
                    for (byte i = 0; i < researchCosts.length; i++) {
                        if (researchCosts[i] > -1) {
                            currentText[0] = commandLabelsB[researchCosts[i]];
                            break;
                        }
                    }
                } else {
                    currentText[0] = commandLabelsB[selectedUnit];
                }

                // States 41 to 44 read texts 170 to 173, and the name and text are joined with
                // '|'.
                messageText = readText(170 + (stateId - 41));
                currentText[0] = currentText[0] + "|" + messageText;
                drawWrappedText(currentText[0], screenWidth - 10, 30);
            }

            prepareScreen(true, false);

            drawHud((byte) 0, (byte) -42);
            prevCursorCol = 160;
            prevCursorRow = -1;

            // lastCommand counts frames up to 10.
            lastCommand++;
            if (lastCommand > 10) {
                lastCommand = 10;
            }
            break;
        case 45:
            prepareScreen(true, false);

            // The object's screen position uses the same staggered grid as drawTileCell, except
            // that the half-cell shift follows the object's own row.
            cameraX = (mapObjects[speedLevel][0] - viewCol) * 28;
            if (mapObjects[speedLevel][1] % 2 != 0) {
                cameraX += 14;
            }

            cameraY = (mapObjects[speedLevel][1] - viewRow) * 14 / 2;

            drawImageWithBounds(imagesG[2], iconParts[43 + tick % 3], cameraX + 14 - iconParts[43 + tick % 3][2] / 2,
                    cameraY - 6 + tick % 2 + menuPage * 4);

            // menuPage counts frames and moves the sprite 4 pixels per step. Once it is positive
            // the chest opens and the reward is rolled.
            menuPage++;
            if (menuPage > 0) {
                drawCellStatus(speedLevel);

                // In gameMode 2, lesson 0, opening leads to tutorial state 261 with no reward.
                if (gameMode == 2 && lessonIndex == 0) {
                    switchState((short) 261);
                    break;
                }
                menuPage = 0;

                // rare jackpot, otherwise a small random reward
                if (randomBelow(99) == 0) {
                    // A 0 from randomBelow(99) gives the large reward, shown in state 46 through
                    // menuPage 10. Otherwise the reward is 1 to 4 units of 50000, which state 46
                    // shows as menuPage × 5, matching 10000 per display unit.
                    menuPage = 10;

                    addScore(10000000);

                    previousFunds = funds;

                    imageMain = null;
                } else {
                    menuPage = (byte) (randomBelow(4) + 1);

                    addScore(menuPage * 50000);

                    previousFunds = funds;
                }
                menuIndex = 0;
                switchState((short) 46);
            }
            break;
        case 46:
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 30;

            drawFrame(cameraX, cameraY, 120, 70, 0, 0);

            drawScrollText(menuLabels[36], bufferWidth, cameraY + 8, 100, 50, 1);

            if (menuPage == 10) {
                if (tick % 4 > 1) {
                    drawString(menuLabels[37], bufferWidth, cameraY + 32, 17);
                }
            } else {
                drawString("+" + menuPage * 5 + menuLabels[30], bufferWidth, cameraY + 32, 17);
            }

            // menuIndex counts frames up to 10.
            menuIndex++;
            if (menuIndex > 10) {
                menuIndex = 10;
            }
            break;
        case 47:
            prepareScreen(true, false);

            cameraX = (mapObjects[speedLevel][0] - viewCol) * 28;
            if (mapObjects[speedLevel][1] % 2 != 0) {
                cameraX += 14;
            }

            cameraY = (mapObjects[speedLevel][1] - viewRow) * 14 / 2;

            // Same approach as state 45 but with a single sprite. Once menuPage is positive the
            // cell is resolved and state 48 shows the result.
            drawImageClipped(imagesG[13], cameraX + 4, cameraY - 13 + tick % 2 + menuPage * 4, 0, 0, 20, 23);

            menuPage++;
            if (menuPage > 0) {
                drawCellStatus(speedLevel);
                switchState((short) 48);
            }
            break;
        case 48:
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 40;

            drawFrame(cameraX, cameraY, 120, 80, 0, 0);

            // selectedMenu 0 means nothing was found; otherwise item selectedMenu - 1 is shown.
            if (selectedMenu == 0) {
                drawString(menuLabels[34], bufferWidth, cameraY + 23, 17);
            } else {
                drawString(menuLabels[35], bufferWidth, cameraY + 8, 17);

                drawImageClipped(imagesG[5], bufferWidth - 9, cameraY + 23, iconTable[selectedMenu - 1][0] * 18, 0,
                        18, 18);

                drawString(itemLabels[selectedMenu - 1], bufferWidth, cameraY + 43, 17);
            }

            lastCommand++;
            if (lastCommand > 10) {
                lastCommand = 10;
            }
            break;
        case 50:
            prevCursorCol = 164;
            prevCursorRow = 165;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 40;

            drawFrame(cameraX, cameraY, 120, 80, 0, 0);

            drawWrappedText(menuLabels[19], bufferWidth, cameraY + 10, 104, 1);
            break;
        case 60:
            prepareScreen(true, false);

            drawHud((byte) 0, (byte) 0);
            break;
        case 242:
            prepareScreen(true, false);

            drawHud((byte) 0, (byte) 0);
            prevCursorCol = 160;
            prevCursorRow = -1;
            break;
        case 62:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawFrame9Patch(bufferWidth - 60, bufferHeight - 40, 120, 80, imagesG[1], (byte) 44, (byte) 7);
            drawString(menuLabels[28], bufferWidth, bufferHeight - 35, 17);

            drawWrappedText(menuLabels[29], bufferWidth, bufferHeight - lineHeight, 100, 1);
            // lastDelta is shown in display units.
            drawString(lastDelta / 10000 + menuLabels[30], bufferWidth, bufferHeight + lineHeight + 5, 17);
            break;
        case 70: {
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 45;

            drawFrame(cameraX, cameraY, 120, 90, 0, 0);

            drawScrollText(menuLabels[20], bufferWidth, cameraY + 7, 100, 26, 1);
            drawString(commandLabelsA[speedLevel], bufferWidth, cameraY + 33, 17);

            byte char1 = 0;

            // Before the reveal, the slot at menuPage blinks. During the reveal (waveActive), that
            // slot shows its real item, and the state moves to 390 once waveLevel passes 20.
            if (!waveActive && tick % 4 > 1) {
                drawFrame9Patch(cameraX + 14 + menuPage * 19, cameraY + 49, 20, 20, imagesG[1], (byte) 24,
                        (byte) 4);
            }

            for (byte m = 0; recipeNeeds[speedLevel][m] > -1; m += 2) {
                for (byte s = 0; s < recipeNeeds[speedLevel][m + 1]; s++) {
                    int offset = char1 * 19;
                    drawFrame9Patch(cameraX + 15 + offset, cameraY + 50, 18, 18, imagesG[1], (byte) 60, (byte) 7);

                    // Items are shown for recipes already achieved, or for the slot being
                    // revealed; all other slots show placeholder 15.
                    byte icon = achievements[speedLevel] ? recipeNeeds[speedLevel][m]
                            : waveActive && menuPage == char1 ? recipeNeeds[speedLevel][m] : (byte) 15;
                    drawImageClipped(imagesH[0], cameraX + 18 + offset, cameraY + 52, icon * 12, 0, 12, 12);

                    char1++;
                }
            }

            if (waveActive) {
                waveLevel++;
                if (waveLevel > 20) {
                    switchState((short) 390);
                }
            }
            break;
        }
        case 80:
            prevCursorCol = 164;
            prevCursorRow = 165;
            prepareScreen(true, false);

            drawFrame(bufferWidth - 60, bufferHeight - 40, 120, 80, 0, 0);

            drawWrappedText(menuLabels[16], bufferWidth, bufferHeight - 29, 105, 1);
            break;
        case 100:
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawStatus();
            break;
        case 101:
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawResultScreen();
            break;
        case 102:
            prevCursorCol = 167;
        case 120:
            // Case 102 sets the left label and falls through to 120; page 4 clears it again.
            if (selectedMenu == 4) {
                prevCursorCol = -1;
            }
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawMainScreen();
            break;
        case 103:
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawComparison();
            break;
        case 104:
            prevCursorCol = 167;
            prevCursorRow = 162;

            // No prepareScreen call here, because drawSummaryScreen makes it itself.
            drawSummaryScreen();
            break;
        case 105:
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawTabbedPage();
            break;
        case 106:
            prevCursorCol = 164;
            prevCursorRow = 165;
            prepareScreen(true, false);

            drawFrame(bufferWidth - 60, bufferHeight - 50, 120, 100, 0, 0);
            drawFrame9Patch(bufferWidth - 11, bufferHeight - 42, 22, 22, imagesG[1], (byte) 60, (byte) 7);
            drawImageClipped(imagesG[5], bufferWidth - 9, bufferHeight - 40,
                    iconTable[slotTable[menuPage][0]][0] * 18, 0, 18, 18);

            drawWrappedText(menuLabels[52], bufferWidth, bufferHeight - 15, 80, 1);

            // The price line is iconTable column 1 × 100, divided by 4 for items below 16.
            if (16 > slotTable[menuPage][0]) {
                drawString(menuLabels[53] + iconTable[slotTable[menuPage][0]][1] * 100 / 4 + menuLabels[30],
                        bufferWidth, bufferHeight + 15, 17);
            } else {
                drawString(menuLabels[53] + iconTable[slotTable[menuPage][0]][1] * 100 + menuLabels[30],
                        bufferWidth, bufferHeight + 15, 17);
            }
            break;
        case 107:
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawStatsScreen();
            break;
        case 108:
            prevCursorCol = 164;
            prevCursorRow = 165;
            prepareScreen(true, false);

            drawCharacterInfo();
            break;
        case 110:
        case 111:
            prepareScreen(true, false);

            drawHud((byte) 0, selectedMenu);
            break;
        case 113:
            prevCursorCol = 167;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawPurchaseDialog();
            break;
        case 114:
        case 115:
        case 116:
            prevCursorCol = 160;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawSlotReels();
            break;
        case 117:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawPurchaseDialog();
            break;
        case 118:
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 70;

            drawFrame(cameraX, cameraY, 120, 140, 0, 0);

            if (tick % 4 > 1) {
                drawString(menuLabels[44], cameraX + 60, cameraY + 10, 17);
            }

            drawWrappedText(messageText, cameraX + 9, cameraY + 30, 100, 0);
            break;
        case 119: {
            prevCursorCol = 160;
            prepareScreen(true, true);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 45;

            drawFrame(cameraX, cameraY, 120, 90, 0, 0);

            drawScrollText(menuLabels[21], bufferWidth, cameraY + 7, 100, 26, 1);
            drawString(commandLabelsA[slotTable[menuPage][1]], bufferWidth, cameraY + 33, 17);

            byte char1 = 0;
            for (byte m = 0; recipeNeeds[slotTable[menuPage][1]][m] > -1; m += 2) {
                for (byte s = 0; s < recipeNeeds[slotTable[menuPage][1]][m + 1]; s++) {
                    int offset = char1 * 19;
                    drawFrame9Patch(cameraX + 15 + offset, cameraY + 50, 18, 18, imagesG[1], (byte) 60, (byte) 7);

                    drawImageClipped(imagesH[0], cameraX + 18 + offset, cameraY + 52,
                            recipeNeeds[slotTable[menuPage][1]][m] * 12, 0, 12, 12);

                    char1++;
                }
            }
            break;
        }
        case 121:
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawPartyMenuAlt();
            break;
        case 122:
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawPartyMenu();
            break;
        case 130:
            fillBackground(0);

            EffectPainter.updateTiles();

            drawPlayerSprite();

            EffectPainter.drawEffectLayer(3);

            waveLevel++;
            // Once waveLevel passes 20, arrivalSlot is cleared and state 42 follows.
            if (waveLevel > 20) {
                arrivalSlot = -1;

                switchState((short) 42);
            }
            break;
        case 217:
            prevCursorCol = 160;
            prepareScreen(true, false);

            // waveLevel 0 shows the full confirmation with the amount lastDelta / 1000; other
            // values show a short notice.
            if (waveLevel == 0) {
                prevCursorCol = 164;
                prevCursorRow = 165;

                cameraX = bufferWidth - 60;
                cameraY = bufferHeight - 70;
                drawFrame(cameraX, cameraY, 120, 140, 0, 0);

                drawString(menuLabels[46], bufferWidth, cameraY + 8, 17);
                drawWrappedText(messageText, bufferWidth - 50, cameraY + 26, 100, 0);
                drawWrappedText(menuLabels[47], bufferWidth, cameraY + 80, 100, 1);
                drawString(lastDelta / 1000 + menuLabels[49], bufferWidth, cameraY + 80 + 3 * lineHeight, 17);
            } else {
                drawFrame9Patch(bufferWidth - 50, bufferHeight - 40, 100, 80, imagesG[1], (byte) 4, (byte) 1);
                drawFrame9Patch(bufferWidth - 48, bufferHeight - 38, 96, 76, imagesG[1], (byte) 0, (byte) 0);

                drawString(menuLabels[51], bufferWidth, bufferHeight, 17);
            }
            break;
        case 219:
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawDetailPanel();
            break;
        case 220:
            prevCursorCol = 160;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawConfirmBox();
            break;
        case 222:
            if (menuPage == 0) {
                prevCursorCol = 182;
            }
            if (menuPage == 1) {
                prevCursorCol = 183;
            }

            prevCursorRow = 162;
            prepareScreen(true, false);

            drawDetailSummary();
            break;
        case 227:
            prepareScreen(true, false);

            // the hint box is shown on top of the screen it was opened from
            if (hintReturnState == 222) {
                drawDetailSummary();
            } else if (hintReturnState == 104) {
                drawSummaryScreen();
            } else if (hintReturnState == 219) {
                drawDetailPanel();
            } else if (hintReturnState == 100) {
                drawStatus();
            } else if (hintReturnState == 101) {
                drawResultScreen();
            } else if (hintReturnState == 113) {
                drawPurchaseDialog();
            } else if (hintReturnState == 121) {
                drawPartyMenuAlt();
            } else if (hintReturnState == 108) {
                drawCharacterInfo();
            } else if (hintReturnState == 105) {
                drawTabbedPage();
            }

            // hintOkOnly 0 shows both labels; any other value shows only the left one.
            if (hintOkOnly == 0) {
                prevCursorCol = 164;
                prevCursorRow = 165;
            } else {
                prevCursorCol = 160;
                prevCursorRow = -1;
            }

            drawHintBox();
            break;
        case 240:
            if (!gameOver) {
                prevCursorCol = 160;
            } else {
                prevCursorRow = 162;
            }

            prepareScreen(true, false);

            drawCountDialog();
            break;
        case 241:
            prepareScreen(true, false);

            drawBanner(2);

            selectedMenu++;
            // The banner runs until selectedMenu passes 12. imagesC is then cleared so the next
            // screen loads its own pieces.
            if (selectedMenu > 12) {
                for (byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                dayOverPending = false;
                switchState((short) 249);
            }
            break;
        case 244:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawBanner(0);

            selectedMenu++;
            if (selectedMenu > 40) {
                for (byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                // Once selectedMenu passes 40 the map resumes (state 390), except at rankLevel 8
                // and 13, which go to state 110.
                if (rankLevel != 8 && rankLevel != 13) {
                    switchState((short) 390);
                } else {
                    switchState((short) 110);
                }
            }
            break;
        case 248:
            prepareScreen(true, false);

            drawHud((byte) 0, selectedMenu);
            break;
        case 249:
            prevCursorCol = 160;
            // Resource 61 is loaded only when imageMain is empty; unlike drawTab, there is no
            // resource id check.
            if (imageMain == null) {
                imageMain = CachedImage.find(61);
            }

            prepareScreen(true, true);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 70;

            drawFrame9Patch(cameraX, cameraY, 120, 140, imageMain, (byte) 76, (byte) 11);

            drawString(menuLabels[22], cameraX + 60, cameraY + 11, 17);

            for (byte i = 0; i < 3; i++) {
                setColor(nameColors[3]);
                fillRectangle(cameraX + 13, cameraY + 32 + i * 17, 94, 14);
                fillRectangle(cameraX + 14, cameraY + 31 + i * 17, 92, 16);
            }

            setColor(nameColors[4]);

            fillRectangle(cameraX + 13, cameraY + 83, 94, 44);
            fillRectangle(cameraX + 14, cameraY + 82, 92, 46);

            // rows appear one after another as the counter grows
            if (selectedMenu > 1) {
                drawString(menuLabels[23], cameraX + 16, cameraY + 33, 20);
                drawString(dailyCost + " " + menuLabels[24], cameraX + 105, cameraY + 33, 24);
            }
            if (selectedMenu > 5) {
                drawString(menuLabels[25], cameraX + 16, cameraY + 50, 20);
                drawString("" + valueTemp, cameraX + 105, cameraY + 50, 24);
            }
            if (selectedMenu > 9) {
                drawString(menuLabels[26], cameraX + 16, cameraY + 67, 20);
                drawString("" + scoreGain, cameraX + 105, cameraY + 67, 24);
            }
            if (selectedMenu > 13) {
                drawString(menuLabels[27], bufferWidth, cameraY + 82, 17);
            }

            if (selectedMenu > 18) {
                drawWrappedText(rankNames[rankIndex] + "|" + gradeNames[threatLevel], bufferWidth, cameraY + 95,
                        92, 1);

                if (chaosLevel < 0) {
                    drawString(menuLabels[187], bufferWidth, cameraY + 117, 17);
                } else {
                    drawString(rankTitles[chaosLevel], bufferWidth, cameraY + 117, 17);
                }
            }

            // The counter is capped at 26, so rows shown from thresholds 2, 6, 10, 14 and 19 stay
            // visible.
            selectedMenu++;
            if (selectedMenu > 25) {
                selectedMenu = 26;
            }
            break;
        case 252:
            prepareScreen(true, false);

            drawHud((byte) 0, selectedMenu);
            break;
        case 260:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawBanner(0);

            selectedMenu++;
            if (selectedMenu > 40) {
                for (byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                switchState((short) 263);
            }
            break;
        case 261:
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 70;

            drawFrame(cameraX, cameraY, 120, 140, 0, 0);

            drawProgressText(bufferWidth, cameraY + 70, (byte) 3);
            drawString(menuLabels[32], bufferWidth, cameraY + 7, 17);
            drawWrappedText(messageText, bufferWidth, cameraY + 80, 100, 1);

            lastCommand++;
            if (lastCommand > 10) {
                lastCommand = 10;
            }
            break;
        case 262:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawDialogFrame();

            drawString(menuLabels[33], bufferWidth, cameraY + 7, 17);

            drawWrappedText(messageText, cameraX + 9, cameraY + 79, 100, 0);
            break;
        case 263:
        case 265:
            // State 263 uses lessonIndex as waveLevel; state 265 uses 8.
            waveLevel = stateId == 263 ? lessonIndex : (byte) 8;
            prepareScreen(true, true);

            drawHud((byte) 0, selectedMenu);
            break;
        case 264:
            prevCursorCol = 160;
            prepareScreen(true, false);

            cameraX = bufferWidth - 60;
            cameraY = bufferHeight - 70;

            drawFrame(cameraX, cameraY, 120, 140, 0, 0);

            drawProgressText(bufferWidth, cameraY + 70, (byte) 3);
            drawString(menuLabels[31] + (lessonIndex + 1), bufferWidth, cameraY + 7, 17);
            drawScrollText(messageText, bufferWidth, cameraY + 80, 100, 55, 1);
            break;
        case 266:
            redrawAll = true;

            prepareScreen(true, false);

            menuIndex++;
            // The first four frames each try to spawn an item. After menuIndex passes 15, stateId
            // is set to 263 directly, without switchState.
            if (menuIndex < 5) {
                GameLoop.trySpawnItem();
            }

            if (menuIndex > 15) {
                stateId = 263;

                redrawAll = false;
            }
            break;
        case 290:
            prevCursorCol = 160;

            redrawAll = false;
            // elapsed tenths of a second since the timing meter started
            waveLevel = (byte) (int) ((System.currentTimeMillis() - lastTime) / 100L);

            // meterPosition falls from 37 toward 0 as tenths of a second pass since lastTime. At
            // 37 tenths the attempt times out.
            meterPosition = (byte) (37 - waveLevel);
            if (waveLevel >= 37) {
                switchState((short) 390);

                // On timeout the stat is set to 100 up to lesson 6, otherwise to 11, and its
                // maximum is set equal to it. The rest of the frame is still drawn.
                if (lessonIndex <= 6) {
                    buildingStats[speedLevel][2] = 100;
                } else {
                    buildingStats[speedLevel][2] = 11;
                }

                buildingStats[speedLevel][3] = buildingStats[speedLevel][2];
            }

            prepareScreen(true, false);

            cameraX = buildingStats[speedLevel][0] + viewOffsetX;
            cameraY = buildingStats[speedLevel][1] + viewOffsetY;
            // Keeps the meter on screen: if its top would be above 0, the reference y is set to
            // 43.
            if (cameraY - 40 < 0) {
                cameraY = 43;
            }

            drawImageClipped(imagesG[0], cameraX, cameraY - 40, 60, 17, 9, 3);
            // Eight 6-pixel segments (i = 0, 6, … 42) between 3-pixel caps make a 54-pixel meter.
            for (byte i = 0; i < 48; i += 6) {
                drawImageClipped(imagesG[0], cameraX, cameraY - 37 + i, 60, 20, 9, 6);
            }
            drawImageClipped(imagesG[0], cameraX, cameraY + 11, 60, 26, 9, 3);

            setColor(16711680);
            // The target marker at meterTarget and the moving marker at meterPosition are each 3×3
            // inside the meter.
            fillRectangle(cameraX + 3, cameraY - 37 + meterTarget, 3, 3);

            drawTab(cameraX + 7, cameraY - 39 + meterTarget);

            setColor(65280);
            fillRectangle(cameraX + 3, cameraY - 37 + meterPosition, 3, 3);
            break;
        case 291:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawFrame(bufferWidth - 55, bufferHeight - 30, 110, 70, 0, 0);

            drawString(menuLabels[45], bufferWidth, bufferHeight - 24 + 0, 17);
            drawString(buildingStats[speedLevel][2] + "/" + statCaps[buildingTypes[buildings[speedLevel][0]][1]],
                    bufferWidth, bufferHeight + 0, 17);
            break;
        case 380:
            prevCursorCol = 160;
            prepareScreen(true, false);

            drawBanner(0);

            selectedMenu++;
            if (selectedMenu > 44) {
                for (byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                switchState((short) 390);
            }
            break;
        case 390:
            prevCursorCol = 181;
            prevCursorRow = 163;

            prepareScreen(true, true);
            break;
        // Upgrade mode. speedLevel selects the tool: 0 raises a building stat, 2 building column
        // 6, 1 a resident stat. cameraLocked acts as a one-frame request: if the cursor cell can
        // take the upgrade, it is applied once, and the flag is cleared at the end either way.
        case 391: {
            prevCursorRow = 162;
            // prepareScreen skips the HUD here; it is painted after the bar so it stays on top.
            prepareScreen(false, true);

            drawMarker(speedLevel, drawX + (speedLevel == 2 ? 11 : 14), drawY + 10);

            waveLevel = gridA[cursorRow][cursorCol];
            if (waveLevel > -1) {
                prevCursorCol = 181;

                // The bar starts 42 pixels left of the cursor centre (drawX + 14) and 10 pixels
                // below drawY. Near the top it is pushed down to y 33.
                int int1 = drawX + 14 - 56;
                int int2 = drawY + 10;
                if (int2 < 10) {
                    int2 = 33;
                }

                int x = int2;

                // near the bottom rows the bar is drawn above the cursor
                if (cursorRow > 41) {
                    // Below row 41, both positions move above the cursor by amounts that depend on
                    // the tool: 53 and 33 for tool 0, 57 and 37 for tool 1, 63 and 43 for tool 2.
                    if (speedLevel == 2) {
                        int2 -= 63;
                        x -= 43;
                    } else if (speedLevel == 1) {
                        int2 -= 57;
                        x -= 37;
                    } else {
                        int2 -= 53;
                        x -= 33;
                    }
                }

                // Horizontal limits: positions below -14 become -34, and positions beyond
                // screenWidth - 48 are pulled back to it. Near the right edge the full icon moves
                // 5 pixels left, and the card is placed so that card plus tab (121 pixels) end at
                // the screen edge.
                if (int1 < -14) {
                    int1 = -34;
                } else if (int1 > screenWidth - 48) {
                    int1 = screenWidth - 48;
                }

                int char1 = 0;
                if (int1 + 42 + 27 >= screenWidth) {
                    char1 = -5;
                }
                int cardX = int1;
                if (int1 + 86 + 35 > screenWidth) {
                    cardX = screenWidth - 86 - 35;
                }
                if (waveLevel < 30) {
                    if (speedLevel == 0) {
                        // A full stat is clamped to its maximum and a blinking icon is shown. In
                        // gameMode 2, lesson 5, this advances the tutorial.
                        if (buildingStats[waveLevel][2] >= buildingStats[waveLevel][3]) {
                            if (buildingStats[waveLevel][2] >= buildingStats[waveLevel][3]) {
                                buildingStats[waveLevel][2] = buildingStats[waveLevel][3];

                                if (gameMode == 2 && lessonIndex == 5) {
                                    switchState((short) 261);
                                }
                            }

                            if (tick % 4 > 1) {
                                drawImageClipped(imagesH[6], int1 + 42 + char1, x, 0, 18, 27, 7);
                            }
                        } else {
                            // Adds upgradeTable[currentTheme][0] once and plays the sound. When
                            // status is 6 and the stat passes 10, it triggers stage effect 8.
                            if (cameraLocked) {
                                buildingStats[waveLevel][2] += upgradeTable[currentTheme][0];

                                screens.play(SoundManager.upgradeSound, false);

                                if (buildingStats[waveLevel][2] > 10 && buildings[waveLevel][1] == 6) {
                                    EffectPainter.applyStageEffect(waveLevel, (byte) 8);
                                }
                                cameraLocked = false;
                            }

                            drawCard((byte) 15, buildingStats[waveLevel][2], buildingStats[waveLevel][3], cardX,
                                    int2, 1);

                            drawTab(cardX + 87, int2);
                            drawString(menuLabels[147], cardX + 44, int2 + 10, 20);
                        }
                    } else if (speedLevel == 2) {
                        // The cap comes from resolveStatus and is at most 100.
                        valueTemp = resolveStatus(waveLevel);

                        if (buildings[waveLevel][6] >= valueTemp) {
                            if (tick % 4 > 1) {
                                drawImageClipped(imagesH[6], int1 + 42 + char1, x, 0, 18, 27, 7);
                            }
                            if (gameMode == 2 && lessonIndex == 4) {
                                switchState((short) 261);
                            }
                        } else {
                            if (cameraLocked) {
                                screens.play(SoundManager.upgradeSound, false);

                                if (valueTemp > 100) {
                                    valueTemp = 100;
                                }

                                // Adds upgradeTable[currentTheme][1] without passing the cap. For
                                // example, 75 + 10 with cap 80 becomes 80.
                                if (buildings[waveLevel][6] + upgradeTable[currentTheme][1] > valueTemp) {
                                    buildings[waveLevel][6] = (byte) valueTemp;
                                } else {
                                    buildings[waveLevel][6] = (byte) (buildings[waveLevel][6]
                                            + upgradeTable[currentTheme][1]);
                                }
                                cameraLocked = false;

                                if (buildings[waveLevel][6] >= valueTemp) {
                                    buildings[waveLevel][6] = (byte) valueTemp;

                                    if (gameMode == 2 && lessonIndex == 4) {
                                        switchState((short) 261);
                                    }
                                }
                            }

                            drawCard((byte) 15, buildings[waveLevel][6], valueTemp, cardX, int2, 0);
                            drawTab(cardX + 87, int2);
                            drawString(menuLabels[146], cardX + 44, int2 + 10, 20);
                        }
                    }
                } else if (waveLevel >= 30 && speedLevel == 1 && residents[waveLevel - 30][0] < 7) {
                    // Only residents below type 7 qualify; the cap is residentStats column 3.
                    valueTemp = residentStats[waveLevel - 30][3];
                    if (residentStats[waveLevel - 30][2] >= valueTemp) {
                        if (tick % 4 > 1) {
                            drawImageClipped(imagesH[6], int1 + 42 + char1, x, 0, 18, 27, 7);
                        }
                    } else {
                        if (cameraLocked) {
                            cameraLocked = false;

                            screens.play(SoundManager.upgradeSound, false);

                            valueTemp = residentStats[waveLevel - 30][3];
                            // The resident stat grows by upgradeTable[currentTheme][2] and is
                            // clamped to the cap. Lesson 6 on a type-0 resident advances the
                            // tutorial.
                            residentStats[waveLevel - 30][2] += upgradeTable[currentTheme][2];
                            if (residentStats[waveLevel - 30][2] >= valueTemp) {
                                residentStats[waveLevel - 30][2] = (short) valueTemp;

                                if (gameMode == 2 && lessonIndex == 6 && residents[waveLevel - 30][0] == 0) {
                                    switchState((short) 261);
                                }
                            }
                            if (residentStats[waveLevel - 30][2] > 10 && residents[waveLevel - 30][1] == 6) {
                                EffectPainter.applyStructureStageEffect((byte) (waveLevel - 30), (byte) 8);
                            }
                        }
                        drawCard((byte) 15, residentStats[waveLevel - 30][2], valueTemp, cardX, int2, 1);

                        drawTab(cardX + 87, int2);
                        drawString(menuLabels[148], cardX + 44, int2 + 10, 20);
                    }
                }
                cameraLocked = false;
            }

            ScreenPainter.paintHud();

            if (stateId != 4) {
                drawSelectedItem();
            }
            break;
        }
        case 392:
            prevCursorCol = 160;
            prevCursorRow = 162;
            prepareScreen(true, false);

            drawTileCell((byte) cursorCol, (byte) cursorRow);
            break;
        case 394:
            prevCursorRow = 162;
            // Items 9 to 11 are placed with a count badge and a bobbing icon whose height comes
            // from iconOffsets. The cursor-cell effect is skipped when a live map object sits on
            // the cursor.
            if (slotTable[speedLevel][0] >= 9 && slotTable[speedLevel][0] <= 11) {
                prevCursorCol = 167;
                boolean objectHere = false;

                for (byte i = 0; i < 5; i++) {
                    if (mapObjects[i][0] == cursorCol && mapObjects[i][1] == cursorRow && mapObjects[i][2] > -1
                            && mapObjects[i][3] > 0) {
                        objectHere = true;
                        break;
                    }
                }

                prepareScreen(true, !objectHere);

                drawImageClipped(imagesG[5], drawX + 19,
                        drawY + iconOffsets[slotTable[speedLevel][0] - 9] + tick % 4,
                        iconTable[slotTable[speedLevel][0]][0] * 18, 0, 18, 18);

                setColor(791372);
                fillRectangle(drawX + 30, drawY + iconOffsets[slotTable[speedLevel][0] - 9] + tick % 4 + 4, 11, 7);
                drawNumber(slotTable[speedLevel][1], drawX + 41,
                        drawY + iconOffsets[slotTable[speedLevel][0] - 9] + tick % 4 + 4 + 1, false, (byte) 0);

                // waveActive adds an extra icon for one frame and is then cleared.
                if (waveActive) {
                    drawImageClipped(imagesG[5], drawX + 8, drawY - 14 + tick % 4, 306, 0, 14, 14);

                    waveActive = false;
                }
            } else {
                prevCursorCol = 167;

                prepareScreen(true, true);

                drawImageClipped(imagesG[5], drawX + 5, drawY - 7 + tick % 4,
                        iconTable[slotTable[speedLevel][0]][0] * 18, 0, 18, 18);
            }
            break;
        case 395:
            prevCursorCol = 160;
            prevCursorRow = 162;
            prepareScreen(true, false);

            EffectPainter.drawPlacement(cursorCol, cursorRow, speedLevel, (byte) 1, (byte) 0);
            break;
        case 1200:
            prevCursorCol = 160;

            drawTitleScreen();
            break;
        default:
            break;
        }
    }

    /**
     * Draws the title screen: a splash image at the top, a menu image directly below it,
     * currentText[0] scrolling inside that box, and the scroll arrows.
     */
    static void drawTitleScreen() {
        fillBackground(0);

        // The text area is the menu box inset 5 pixels on each side.
        int splashHeight = titleImages[0].getHeight();
        drawImageAlpha(titleImages[0], bufferWidth, 0, 17);

        int menuY = splashHeight;

        drawImageAlpha(titleImages[1], bufferWidth, menuY, 17);

        int menuWidth = titleImages[1].getWidth() - 10;
        drawScrollText(currentText[0], bufferWidth, menuY + 5, menuWidth, titleImages[1].getHeight() - 10, 1);

        int arrowY = menuY + titleImages[1].getHeight() - 5;
        drawScrollArrows(bufferWidth, arrowY + (tick >> 1 & 1), 0);
    }

    // A treasure chest opens: its lid flies off, the chest leaves its cell and a mark rises where it stood.
    static void drawCellStatus(byte slot) {
        drawImageWithBounds(imagesG[2], iconParts[45], cameraX + 14 - iconParts[45][2] / 2, cameraY - 12);
        // mapObjects[slot] is read for the effect position before resetSlot(slot) runs.
        addEffect(cellX(mapObjects[slot][0], mapObjects[slot][1]) + 14, cellY(mapObjects[slot][1]), 1);
        resetSlot(slot);
    }

    /**
     * Draws the black backdrop, or the map when gameOver is set, then a 120×140 window whose inner
     * area starts 14 pixels lower.
     */
    static void drawLoadingScreen() {
        if (!gameOver) {
            drawBackdrop();
        } else {
            prepareScreen(true, true);
        }

        drawFrame(bufferWidth - 60, bufferHeight - 70, 120, 140, 0, 14);
    }

    /**
     * Draws one page of text starting at line textX, with at most pageLines lines. It shares the
     * wrap cache (textSource, wordBuffer, lineCountTotal) with drawScrollText. The cache is keyed
     * by string identity, so the same instance keeps its first wrap width, while a new instance is
     * wrapped again even if its text is equal. lineCount is what drawScrollArrows checks.
     */
    static void drawPagedText(String text, int x, int y, int maxWidth, int align, int scroll) {
        // the wrapped layout is cached per string instance
        if (textSource != text) {
            textSource = text;

            // wordBuffer receives a start and an end offset for each line.
            lineCountTotal = wrapText(textSource, font, maxWidth, wordBuffer, 0);
            lineCount = lineCountTotal;
        }

        // align 0 draws left-aligned at x; any other value centres the text within maxWidth.
        int drawX = align == 0 ? x : x + maxWidth / 2;
        int drawAlign = align == 0 ? 20 : 17;

        if (scroll != 0) {
            y += textOffsetY;
        }

        for (int i = textX; i < lineCountTotal; i++) {
            short lineStart = wordBuffer[2 * i];
            short lineEnd = wordBuffer[2 * i + 1];

            drawStringAligned(textSource, lineStart, lineEnd - lineStart, drawX, y, drawAlign);
            y += lineHeight;

            if (i - textX + 1 >= pageLines) {
                return;
            }
        }
    }

    /**
     * With bottom 0 it draws arrows for drawScrollText: '~' while lines remain below the window,
     * '^' once scrolled past the first line. Otherwise it draws only '~', while textX is before
     * lineCount, for drawPagedText. The glyphs bob one pixel every two ticks and sit 3 pixels
     * either side of x.
     */
    static void drawScrollArrows(int x, int y, int bottom) {
        if (bottom == 0) {
            if (animFrame + visibleRows < scrollMaxLines) {
                drawString("~", x - 3, y + (tick >> 1 & 1), 33);
            }

            if (animFrame <= 0) {
                return;
            }

            drawString("^", x + 3, y + (tick >> 1 & 1), 33);
        } else {
            if (textX >= lineCount) {
                return;
            }

            drawString("~", x - 3, y + (tick >> 1 & 1), 33);
        }
    }

    /**
     * Draws the whole text. A height of 5000 makes visibleRows larger than the line count, so
     * drawScrollText clamps the first line to 0.
     */
    static void drawWrappedText(String text, int x, int y, int maxWidth, int align) {
        drawScrollText(text, x, y, maxWidth, 5000, align);
    }

    /**
     * Draws wrapped text in a box visibleHeight pixels tall, starting at line animFrame. A new
     * string instance resets animFrame to 0 and recomputes the wrap. animFrame is then clamped so
     * the last page fills the box, and it never goes negative.
     */
    static void drawScrollText(String text, int x, int y, int maxWidth, int visibleHeight, int align) {
        // the wrapped layout is cached per string instance
        if (textSource != text) {
            textSource = text;

            lineCountTotal = wrapText(textSource, font, maxWidth, wordBuffer, 0);
            scrollMaxLines = lineCountTotal;

            animFrame = 0;
        }

        // For example, height 43 with lineHeight 14 gives 3 rows, so with 10 lines animFrame is
        // limited to 7.
        visibleRows = visibleHeight / lineHeight;
        if (animFrame + visibleRows > scrollMaxLines) {
            animFrame = scrollMaxLines - visibleRows;
        }

        if (animFrame < 0) {
            animFrame = 0;
        }

        int drawX = x;
        int drawAlign = align == 0 ? 20 : 17;
        int yLimit = visibleHeight + y;

        for (int i = animFrame; i < lineCountTotal; i++) {
            // A line is drawn only if it ends before the box bottom. With height 43 and lineHeight
            // 14, lines at +0, +14 and +28 fit, but +42 does not.
            if (y + lineHeight >= yLimit) {
                return;
            }

            short lineStart = wordBuffer[2 * i];
            short lineEnd = wordBuffer[2 * i + 1];

            drawStringAligned(textSource, lineStart, lineEnd - lineStart, drawX, y, drawAlign);
            y += lineHeight;
        }
    }

    /**
     * Returns the cap for building column 6 from two conditions: whether column 8 is negative, and
     * whether supply item column 9 is set and stocked. Negative and stocked gives 70, negative and
     * not stocked 90, non-negative and stocked 80, non-negative and not stocked 100. The four
     * cases cover every input, so the index passed in is never returned.
     */
    static byte resolveStatus(byte currentStatus) {
        // supplyLevels is read only after column 9 is known to be non-negative, because && and ||
        // stop evaluating early.
        if (buildings[currentStatus][8] < 0 && buildings[currentStatus][9] > -1
                && supplyLevels[buildings[currentStatus][9]] > 0) {
            currentStatus = 70;
        } else if (buildings[currentStatus][8] < 0 && (buildings[currentStatus][9] < 0
                || supplyLevels[buildings[currentStatus][9]] < 1)) {
            currentStatus = 90;
        } else if (buildings[currentStatus][8] >= 0 && buildings[currentStatus][9] > -1
                && supplyLevels[buildings[currentStatus][9]] > 0) {
            currentStatus = 80;
        } else if (buildings[currentStatus][8] >= 0 && (buildings[currentStatus][9] < 0
                || supplyLevels[buildings[currentStatus][9]] < 1)) {
            currentStatus = 100;
        }

        return currentStatus;
    }
}
