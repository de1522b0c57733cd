/**
 * Screen renderer: menu and dialog screens plus the in-game HUD.
 */
final class ScreenPainter extends ScreenRenderer
{
    // Scroll timer for the help text line; restarts when the selection changes
    static int lastSelection = -1;
    /**
     * Counts paints of the keypad screen (prevScreen 52) since its selection last changed. That
     * case resets the count to 0 whenever menuIndex differs from lastSelection. It then uses the
     * count to slide the description text 4 px left per paint.
     */
    static int selectionTicks = 0;

    // ================================================================
    // paintScreen — draws the screen selected by prevScreen
    // ================================================================

    static void paintScreen()
    {
        // Clear both cursor values; each screen sets its own below
        GameData.prevCursorRow = -1;
        // Both cursor values start at -1 on every paint. Cases that set only one of them (34, 50,
        // 51, 52, 55/56, 60, 61, 82) leave the other at -1. Cases that set neither (1, 2, 70,
        // default) leave both at -1.
        GameData.prevCursorCol = -1;
        // Dispatches on prevScreen; any value without a case falls to default and nothing is
        // drawn. The 120-wide frames span bufferWidth-60 to bufferWidth+60, and the 140-tall ones
        // span bufferHeight-70 to bufferHeight+70, so bufferWidth and bufferHeight act as the
        // centre point. The 17 passed to drawString equals the MIDP anchor TOP|HCENTER.
        switch (GameData.prevScreen)
        {
            case 1:
                ScreenRenderer.drawLoadingScreen();
                break;

            case 2:
                // Nothing is drawn in this pass; it only hands over to screen 3 through setScreen.
                GameData.setScreen((byte) 3);
                break;

            case 3:
            {
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 168;
                ScreenRenderer.drawLoadingScreen();
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                // The title sits 4 px below the frame's top edge at bufferHeight-70.
                GameData.drawString(GameData.menuLabels[108], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // Menu rows start 36 px above centre, or 42 px when the gmg_url application
                // property was present, which lifts the whole list by 6 px.
                GameData.cameraY = GameData.bufferHeight - 36;
                if (Nory.gmgUrl != null)
                {
                    GameData.cameraY -= 6;
                }
                int maxLabelWidth = 0;
                byte menuRow = 0;
                // Each pass draws one row 15 px below the previous one and tracks the widest
                // label, which places the arrows after the loop.
                for (int i = 0; i < GameData.fontSize; i++)
                {
                    // Skip entry 1 (Continue) without a saved game
                    if (GameData.hasSaveGame <= 0 && menuRow == 1)
                    {
                        // Without a save game, row 1 shows labels[2] instead of labels[1], and
                        // every later row shifts by one label. The loop still stops at fontSize,
                        // so only fontSize-1 rows appear. Example: fontSize 5 with no save draws
                        // labels 0, 2, 3 and 4 in rows 0 to 3.
                        i++;
                    }
                    GameData.drawString(GameData.labels[i], GameData.bufferWidth, GameData.cameraY + menuRow * 15, 17);
                    int labelW = GameData.font.stringWidth(GameData.labels[i]);
                    if (labelW > maxLabelWidth)
                    {
                        maxLabelWidth = labelW;
                    }
                    menuRow++;
                }
                int halfLabelW = maxLabelWidth / 2;
                // Two 14x12 arrows flank the row at screenIndex, each 3 px clear of the widest
                // label. The source x alternates between 0 and 14 with tick parity to animate
                // them. Example: a widest label of 60 px gives a half of 30, so the left arrow
                // starts at bufferWidth-47 and the right at bufferWidth+33.
                GameData.drawImageClipped(GameData.imageOverlay, GameData.bufferWidth - halfLabelW - 17, GameData.cameraY + GameData.screenIndex * 15, (GameData.tick % 2) * 14, 0, 14, 12);
                GameData.drawImageClipped(GameData.imageOverlay, GameData.bufferWidth + halfLabelW + 3, GameData.cameraY + GameData.screenIndex * 15, (GameData.tick % 2) * 14, 0, 14, 12);
                break;
            }

            case 29:
                GameData.prevCursorCol = 164;
                GameData.prevCursorRow = 165;
                ScreenRenderer.drawLoadingScreen();
                // A shorter 108-px frame (bufferHeight-54 to +54) holds one label, wrapped to 100
                // px and starting 17 px under the frame top.
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 54, 120, 108, 0, 0);
                ScreenRenderer.drawWrappedText(GameData.menuLabels[109], GameData.bufferWidth, GameData.bufferHeight - 37, 100, 1);
                break;

            case 30:
            {
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                GameData.drawString(GameData.labels[0], GameData.bufferWidth, GameData.bufferHeight - 65, 17);
                int frameY;
                // The 84x18 highlight sits about 3 px above the chosen label. Index 0 puts it at
                // -26 for the label at -23; any other index puts it at +3 for the label at +5.
                if (GameData.menuIndex == 0)
                {
                    frameY = GameData.bufferHeight - 26;
                }
                else
                {
                    frameY = GameData.bufferHeight + 3;
                }
                GameData.drawFrame9Patch(GameData.bufferWidth - 42, frameY, 84, 18, GameData.imagesG[1], (byte) 60, (byte) 7);
                GameData.drawString(GameData.menuLabels[110], GameData.bufferWidth, GameData.bufferHeight - 23, 17);
                GameData.drawString(GameData.menuLabels[111], GameData.bufferWidth, GameData.bufferHeight + 5, 17);
                break;
            }

            case 31:
            {
                String dirDisplay;
                int dy;
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                GameData.drawString(GameData.labels[1], GameData.bufferWidth, GameData.bufferHeight - 70 + 6, 17);
                // The 110x49 highlight steps 48 px per menuIndex. At 0 it sits at -47 over the
                // upper block (text from -44 to -14); at 1 it sits at +1 over the lower block (+4
                // to +34).
                GameData.drawFrame9Patch(GameData.bufferWidth - 55, GameData.bufferHeight - 47 + GameData.menuIndex * 48, 110, 49, GameData.imagesG[1], (byte) 60, (byte) 7);
                GameData.drawString(GameData.menuLabels[112], GameData.bufferWidth, GameData.bufferHeight - 44, 17);
                // With a negative prevHint, the upper block shows only label 113 at -29. Otherwise
                // the map name reached through phaseMaps[prevHint] takes -29 and the status line
                // moves down to -14.
                if (GameData.prevHint < 0)
                {
                    dirDisplay = GameData.menuLabels[113];
                    dy = GameData.bufferHeight - 29;
                }
                else
                {
                    int dirIndex = GameData.phaseMaps[GameData.prevHint];
                    GameData.drawString(GameData.mapNames[dirIndex], GameData.bufferWidth, GameData.bufferHeight - 29, 17);

                    if (GameData.saveFlags[0] == 1)
                    {
                        dirDisplay = GameData.menuLabels[111];
                    }
                    else
                    {
                        // Appends a 1-based number to label 54; for example, gridMode 2 gives the
                        // label followed by "3".
                        dirDisplay = GameData.menuLabels[54] + (GameData.gridMode + 1);
                    }
                    dy = GameData.bufferHeight - 14;
                }
                GameData.drawString(dirDisplay, GameData.bufferWidth, dy, 17);
                GameData.drawString(GameData.menuLabels[114], GameData.bufferWidth, GameData.bufferHeight + 4, 17);
                // The lower block follows the same pattern using lastHint and lastChoice, but it
                // makes no saveFlags check.
                if (GameData.lastHint < 0)
                {
                    GameData.drawString(GameData.menuLabels[113], GameData.bufferWidth, GameData.bufferHeight + 19, 17);
                }
                else
                {
                    GameData.drawString(GameData.mapNames[GameData.phaseMaps[GameData.lastHint]], GameData.bufferWidth, GameData.bufferHeight + 19, 17);
                    GameData.drawString(GameData.menuLabels[54] + (GameData.lastChoice + 1), GameData.bufferWidth, GameData.bufferHeight + 34, 17);
                }
                break;
            }

            case 32:
            {
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 162;
                String[] reportLabels;
                int reportIdx;
                // After a game over, prepareScreen replaces the loading-screen backdrop and the
                // title comes from menuLabels[120] instead of labels[3].
                if (GameData.gameOver)
                {
                    ScreenRenderer.prepareScreen(true, false);
                    ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                    reportLabels = GameData.menuLabels;
                    reportIdx = 120;
                }
                else
                {
                    ScreenRenderer.drawLoadingScreen();
                    ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                    reportLabels = GameData.labels;
                    reportIdx = 3;
                }
                GameData.drawString(reportLabels[reportIdx], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // The highlight sits 2 px above the row at selectedMenu, and the five rows are 18
                // px apart starting at -42. Example: selectedMenu 2 puts the highlight at -8,
                // behind the row drawn at -6.
                GameData.drawFrame9Patch(GameData.bufferWidth - 52, GameData.bufferHeight - 44 + GameData.selectedMenu * 18, 102, 18, GameData.imagesG[1], (byte) 60, (byte) 7);
                for (byte row = 0; row < 5; row++)
                {
                    GameData.drawString(GameData.helpTopics[row], GameData.bufferWidth, GameData.bufferHeight - 42 + row * 18, 17);
                }
                break;
            }

            case 33:
            {
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 162;
                if (GameData.gameOver)
                {
                    ScreenRenderer.prepareScreen(true, false);
                }
                else
                {
                    ScreenRenderer.drawLoadingScreen();
                }
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                GameData.drawString(GameData.menuLabels[119], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // cameraY becomes bufferHeight-27. The four rows follow at 20-px steps, and the
                // highlight sits 4 px above the row at menuIndex.
                GameData.cameraY = GameData.bufferHeight - 46 + 19;
                GameData.drawFrame9Patch(GameData.bufferWidth - 52, GameData.cameraY + GameData.menuIndex * 20 - 4, 102, 18, GameData.imagesG[1], (byte) 60, (byte) 7);
                // The rows show label 188 or 189 by audioOn, then label 190, then label 191 with
                // gameSpeed+1 (gameSpeed 1 reads " 2"), then 192 or 193 by tutorialDone.
                GameData.drawString(GameData.menuLabels[GameData.audioOn ? 188 : 189], GameData.bufferWidth, GameData.cameraY + 0, 17);
                GameData.drawString(GameData.menuLabels[190], GameData.bufferWidth, GameData.cameraY + 20, 17);
                GameData.drawString(GameData.menuLabels[191] + " " + (GameData.gameSpeed + 1), GameData.bufferWidth, GameData.cameraY + 40, 17);
                GameData.drawString(GameData.menuLabels[GameData.tutorialDone ? 192 : 193], GameData.bufferWidth, GameData.cameraY + 60, 17);
                break;
            }

            case 34:
                // Only the column value is set; the row keeps the -1 assigned at the start of
                // paintScreen.
                GameData.prevCursorCol = 160;
                ScreenRenderer.drawLoadingScreen();
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 54, 120, 108, 0, 0);
                ScreenRenderer.drawWrappedText(GameData.messageText, GameData.bufferWidth, GameData.bufferHeight - 37, 100, 1);
                break;

            case 40:
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                GameData.drawString(GameData.menuLabels[159], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                for (byte wi = 0; wi < 3; wi++)
                {
                    // Each of the three rows gets a 9-patch frame. The row equal to menuIndex
                    // passes 36 and 6 to drawFrame9Patch; the other rows pass 0 and 0.
                    GameData.drawFrame9Patch(GameData.bufferWidth - 42, GameData.bufferHeight - 31 + wi * 20, 84, 17, GameData.imagesG[1], (wi == GameData.menuIndex) ? (byte) 36 : (byte) 0,
                        (wi == GameData.menuIndex) ? (byte) 6 : (byte) 0);
                    // Names are looked up through phaseMaps, so the rows follow phaseMaps[0..2]
                    // rather than the order of mapNames.
                    GameData.drawString(GameData.mapNames[GameData.phaseMaps[wi]], GameData.bufferWidth, GameData.bufferHeight - 29 + wi * 20, 17);
                }
                break;

            case 50:
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                GameData.drawString(GameData.menuLabels[107], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // The text area is 100 wide and 90 tall, starting at -40.
                ScreenRenderer.drawScrollText(GameData.messageText, GameData.bufferWidth, GameData.bufferHeight - 40, 100, 90, 1);
                // The arrows at +60 bob by 1 px, because (tick>>1)&1 is 0 for ticks 0-1, 1 for
                // ticks 2-3, and so on.
                ScreenRenderer.drawScrollArrows(GameData.bufferWidth, GameData.bufferHeight + 60 + ((GameData.tick >> 1) & 1), 0);
                break;

            case 51:
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                GameData.drawString(GameData.helpTopics[1], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // A 100x95 clip from (-50,-40) confines the effect and both images to the text
                // area.
                GameData.setClipRect(GameData.bufferWidth - 50, GameData.bufferHeight - 40, 100, 95);
                // The effect is drawn at bufferWidth-175 and bufferHeight-157, so only the part
                // inside the clip shows.
                EffectPainter.draw(GameData.bufferWidth - 235 + 60, GameData.bufferHeight - 268 + 111);
                GameData.drawImage(GameData.characterImages[0], GameData.bufferWidth - 50, GameData.bufferHeight - 40);
                // The second image's bottom edge lands on +55, the bottom of the clip (-40 + 95).
                GameData.drawImage(GameData.characterImages[1], GameData.bufferWidth - 50, (GameData.bufferHeight + 55 - GameData.characterImages[1].getHeight()));
                break;

            case 52:
            {
                GameData.prevCursorRow = 162;
                // Image 59 and text 1507 are fetched only while imageMain is null; once set, they
                // are reused on later paints.
                if (GameData.imageMain == null)
                {
                    GameData.imageMain = CachedImage.find(59);
                    GameData.messageText = GameData.readText(1507);
                }
                if (!GameData.gameOver)
                {
                    ScreenRenderer.drawLoadingScreen();
                }
                else
                {
                    ScreenRenderer.prepareScreen(true, true);
                }
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                GameData.drawString(GameData.helpTopics[2], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // Keypad layout; the keys of the selected entry are highlighted
                GameData.setColor((GameData.menuIndex == 3) ? 15774560 : 14016255);
                GameData.fillRectangle(GameData.bufferWidth - 15, GameData.bufferHeight - 35, 6, 9);
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 15, GameData.bufferHeight - 35, 12 + 2, 2, 6, 9);
                GameData.setColor((GameData.menuIndex == 1) ? 15774560 : 14016255);
                GameData.fillRectangle(GameData.bufferWidth + 7, GameData.bufferHeight - 35, 6, 9);
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth + 7, GameData.bufferHeight - 35, 18 + 2, 2, 6, 9);
                GameData.setColor((GameData.menuIndex == 2) ? 15774560 : 14016255);
                GameData.fillRectangle(GameData.bufferWidth - 6, GameData.bufferHeight - 24, 9, 6);
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 6, GameData.bufferHeight - 24, 24 + 2, 5, 9, 6);
                GameData.setColor((GameData.menuIndex == 0) ? 15774560 : 14016255);
                GameData.fillRectangle(GameData.bufferWidth - 6, GameData.bufferHeight - 43, 9, 6);
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 6, GameData.bufferHeight - 43, 33 + 2, 5, 9, 6);
                GameData.setColor((GameData.menuIndex == 5) ? 15774560 : 14016255);
                GameData.fillRectangle(GameData.bufferWidth - 8, GameData.bufferHeight - 35, 14, 9);
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 8, GameData.bufferHeight - 35, 0, 2, 14, 9);
                // A second, smaller glyph is drawn inside the centre key, over its frame.
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 5, GameData.bufferHeight - 33, 24 + 2, 0, 8, 5);
                // There are 12 keys in a 3-column, 4-row grid of 14x9 cells, spaced 14 px per
                // column and 10 px per row, at column si%3 and row si/3. Example: si 7 gives
                // column 1, row 2, which is x bufferWidth-8, y bufferHeight+7, labelled 8.
                for (byte si = 0; si < 12; si++)
                {
                    // Each entry also lights its numeric keys. Entry 0 lights keys 2 and 3 (si 1,
                    // 2); 1 lights 6 and 9; 2 lights 7 and 8; 3 lights 1 and 4; 4 lights si 9; 5
                    // lights key 5; and 6 lights si 11.
                    GameData.setColor((GameData.menuIndex == 3) && ((si == 0) || (si == 3)) ? 15774560 : (GameData.menuIndex == 1) && ((si == 8) || (si == 5)) ? 15774560 : (GameData.menuIndex == 0) && ((si == 1) || (si == 2)) ? 15774560
                        : (GameData.menuIndex == 2) && ((si == 6) || (si == 7)) ? 15774560 : (GameData.menuIndex == 4) && (si == 9) ? 15774560 : (GameData.menuIndex == 5) && (si == 4) ? 15774560
                        : (GameData.menuIndex == 6) && (si == 11) ? 15774560 : 14016255);
                    GameData.fillRectangle(GameData.bufferWidth - 22 + (si % 3) * 14, GameData.bufferHeight - 13 + (si / 3) * 10, 14, 9);
                    GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 22 + (si % 3) * 14, GameData.bufferHeight - 13 + (si / 3) * 10, 0, 2, 14, 9);
                    // Only si 0 to 8 get the digits 1 to 9; the three cells of the last row get no
                    // digit in this loop.
                    if (si < 9)
                    {
                        ScreenRenderer.drawNumber(si + 1, GameData.bufferWidth - 12 + (si % 3) * 14, GameData.bufferHeight - 11 + (si / 3) * 10, false, (byte) 4);
                    }
                }
                // The digit 0 at (+2,+19) falls inside the bottom-middle cell (si 10, spanning x
                // -8..+6 and y +17..+26), with a small glyph on either side of it.
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 18, GameData.bufferHeight + 19, 28 + 6, 0, 5, 5);
                ScreenRenderer.drawNumber(0, GameData.bufferWidth + 2, GameData.bufferHeight + 19, false, (byte) 4);
                GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth + 10, GameData.bufferHeight + 19, 33 + 6, 0, 5, 5);
                GameData.drawFrame9Patch(GameData.bufferWidth - 53, GameData.bufferHeight + 36, 106, 18, GameData.imagesG[1], (byte) 60, (byte) 7);
                // The tick count rises on every paint and drops to 0 on the paint where menuIndex
                // changes, so new text starts at the right edge of the clip.
                selectionTicks++;
                if (lastSelection != GameData.menuIndex)
                {
                    lastSelection = GameData.menuIndex;
                    selectionTicks = 0;
                }
                // With a negative menuIndex, label 106 scrolls across the full 104-px clip. Its x
                // is centre+50 minus 4 px per tick, repeating every 100 ticks (400 px).
                if (GameData.menuIndex < 0)
                {
                    GameData.setClipRect(GameData.bufferWidth - 52, GameData.bufferHeight + 35, 104, 16);
                    GameData.drawStringSimple(GameData.menuLabels[106], GameData.bufferWidth + 50 - selectionTicks % 100 * 4, GameData.bufferHeight + 38);
                    break;
                }
                // Entries 0 to 3 get an 11x11 icon from row 11 of the sheet, at column
                // menuIndex*11. The clip starts at -38 so the scrolling text, which repeats every
                // 45 ticks (180 px), stays to the right of the icon.
                if (GameData.menuIndex < 4)
                {
                    GameData.drawImageClipped(GameData.imageMain, GameData.bufferWidth - 50, GameData.bufferHeight + 38, GameData.menuIndex * 11, 11, 11, 11);
                    GameData.setClipRect(GameData.bufferWidth - 38, GameData.bufferHeight + 35, 88, 16);
                    GameData.drawStringSimple(GameData.keyDescriptions[GameData.menuIndex], GameData.bufferWidth + 50 - selectionTicks % 45 * 4, GameData.bufferHeight + 38);
                    break;
                }
                // Entries 4 and above use the full-width clip with the same 45-tick cycle.
                GameData.setClipRect(GameData.bufferWidth - 52, GameData.bufferHeight + 35, 104, 16);
                GameData.drawStringSimple(GameData.keyDescriptions[GameData.menuIndex], GameData.bufferWidth + 50 - selectionTicks % 45 * 4, GameData.bufferHeight + 38);
                break;
            }

            case 53:
            case 54:
            {
                GameData.prevCursorCol = 167;
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                String qtyTitle;
                // Screen 53 uses title 101 and screen 54 uses title 102.
                if (GameData.prevScreen != 53)
                {
                    qtyTitle = GameData.menuLabels[102];
                }
                else
                {
                    qtyTitle = GameData.menuLabels[101];
                }

                GameData.drawString(qtyTitle, GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // The highlight steps 16 px per menuIndex, matching the row spacing below.
                GameData.drawFrame9Patch(GameData.bufferWidth - 52, GameData.bufferHeight - 42 + GameData.menuIndex * 16, 102, 18, GameData.imagesG[1], (byte) 60, (byte) 7);
                for (byte qi = 0; qi < 6; qi++)
                {
                    // (prevScreen-53)*6 picks which six entries of helpSubtopics to list: screen
                    // 53 shows 0-5 and screen 54 shows 6-11.
                    GameData.drawString(GameData.helpSubtopics[qi + (GameData.prevScreen - 53) * 6], GameData.bufferWidth, GameData.bufferHeight - 40 + qi * 16, 17);
                }
                break;
            }

            case 55:
            case 56:
            {
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                String pageTitle;
                if (GameData.prevScreen == 56)
                {
                    pageTitle = GameData.menuLabels[180];
                }
                else
                {
                    pageTitle = GameData.menuLabels[103];
                }
                GameData.drawString(pageTitle, GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                // These two pages use an 80-px-tall text area with arrows at +50, which is 10 px
                // shorter than on screens 50, 60 and 61.
                ScreenRenderer.drawScrollText(GameData.messageText, GameData.bufferWidth, GameData.bufferHeight - 40, 100, 80, 1);
                ScreenRenderer.drawScrollArrows(GameData.bufferWidth, GameData.bufferHeight + 50 + ((GameData.tick >> 1) & 1), 0);
                break;
            }

            case 60:
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                // The title indexes helpSubtopics by menuIndex, the same range that screen 53
                // lists.
                GameData.drawString(GameData.helpSubtopics[GameData.menuIndex], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                ScreenRenderer.drawScrollText(GameData.messageText, GameData.bufferWidth, GameData.bufferHeight - 40, 100, 90, 1);
                ScreenRenderer.drawScrollArrows(GameData.bufferWidth, GameData.bufferHeight + 60 + ((GameData.tick >> 1) & 1), 0);
                break;

            case 61:
            {
                GameData.prevCursorRow = 162;
                ScreenRenderer.drawLoadingScreen();
                String[] trait;
                int traitIdx;
                // The title is helpSubtopics[11] when menuTable[menuIndex][0] + selectedMenu is 9
                // or 10, and helpSubtopics[menuIndex+6] otherwise. Example: menuIndex 2 with a sum
                // of 7 shows entry 8, while a sum of 9 shows entry 11.
                if (GameData.menuTable[GameData.menuIndex][0] + GameData.selectedMenu != 9 && GameData.menuTable[GameData.menuIndex][0] + GameData.selectedMenu != 10)
                {
                    trait = GameData.helpSubtopics;
                    traitIdx = GameData.menuIndex + 6;
                }
                else
                {
                    trait = GameData.helpSubtopics;
                    traitIdx = 11;
                }
                GameData.drawString(trait[traitIdx], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                ScreenRenderer.drawScrollText(GameData.messageText, GameData.bufferWidth, GameData.bufferHeight - 40, 100, 90, 1);
                ScreenRenderer.drawScrollArrows(GameData.bufferWidth, GameData.bufferHeight + 60 + ((GameData.tick >> 1) & 1), 0);
                break;
            }

            case 70:
                // waveLevel counts splash paints. Images 57, 40 and 39 are loaded at 0, 15 and 30,
                // so each stays up for 15 paints.
                if (GameData.waveLevel == 0)
                {
                    GameData.imageMain = CachedImage.find(57);
                }
                else if (GameData.waveLevel == 15)
                {
                    GameData.imageMain = CachedImage.find(40);
                }
                else if (GameData.waveLevel == 30)
                {
                    GameData.imageMain = CachedImage.find(39);
                }
                else if (GameData.waveLevel == 45)
                {
                    // At 45 nothing is drawn and waveLevel stops advancing. With a negative
                    // selectedLanguage, EffectPainter is prepared with 0, and setScreen(82) is
                    // called only if cardCount exceeds 1; otherwise no screen change happens here,
                    // so this branch runs again on the next paint. A selectedLanguage of 0 or more
                    // is passed to prepare and leads to screen 81.
                    byte goToScreen;
                    if (GameData.selectedLanguage < 0)
                    {
                        EffectPainter.prepare(0);
                        if (GameData.cardCount <= 1)
                        {
                            break;
                        }
                        goToScreen = 82;
                    }
                    else
                    {
                        EffectPainter.prepare(GameData.selectedLanguage);
                        goToScreen = 81;
                    }

                    GameData.setScreen(goToScreen);
                    break;
                }
                // Advances the paint count, then draws imageMain centred (anchor 3 matches MIDP
                // HCENTER|VCENTER) over a filled background and sets the splash flag.
                GameData.waveLevel++;
                GameData.fillBackground(16777215);
                GameData.drawImageAlpha(GameData.imageMain, GameData.bufferWidth, GameData.screenHeight / 2, 3);
                GameData.splashShowing = true;
                break;

            case 80:
            case 85:
                GameData.prevCursorCol = 164;
                GameData.prevCursorRow = 165;
                ScreenRenderer.drawMessage(GameData.menuLabels[177]);
                break;

            case 81:
                GameData.prevCursorCol = 164;
                GameData.prevCursorRow = 165;
                ScreenRenderer.drawMessage(GameData.menuLabels[178]);
                break;

            case 82:
            {
                GameData.prevCursorCol = 167;
                // The row value is set only when the list was entered from screen 33; otherwise it
                // stays -1.
                if (GameData.lastScreen == 33)
                {
                    GameData.prevCursorRow = 162;
                }
                ScreenRenderer.drawLoadingScreen();
                ScreenRenderer.drawFrame(GameData.bufferWidth - 60, GameData.bufferHeight - 70, 120, 140, 0, 14);
                GameData.drawString(GameData.menuLabels[179], GameData.bufferWidth, GameData.bufferHeight - 66, 17);
                GameData.cameraY = GameData.bufferHeight - 46 + 20;
                // The highlight sits 4 px above the row at selectedMenu, in steps of 16 px.
                GameData.drawFrame9Patch(GameData.bufferWidth - 52, GameData.cameraY + GameData.selectedMenu * 16 - 4, 102, 18, GameData.imagesG[1], (byte) 60, (byte) 7);
                // One row is drawn per card, 16 px apart, starting at cameraY (bufferHeight-26).
                for (byte ti = 0; ti < GameData.cardCount; ti++)
                {
                    GameData.drawString(GameData.messages[ti], GameData.bufferWidth, GameData.cameraY + ti * 16, 17);
                }
                break;
            }

            case 83:
                GameData.prevCursorCol = 164;
                GameData.prevCursorRow = 165;
                ScreenRenderer.drawMessage(GameData.menuLabels[194]);
                break;

            default:

                break;
        }
    }

    // ================================================================
    // paintHud — HUD overlay during active gameplay
    // ================================================================

    static void paintHud()
    {
        // Blinking markers when the current phase's entry is 0
        if (GameData.phaseMaps[GameData.phase] == 0)
        {
            // Four 9x5 markers are drawn at shortGrid offsets shifted by the view offset.
            // (tick+i)%2 picks source x 0 or 9, so neighbouring markers show opposite frames on
            // each tick.
            for (byte i = 0; i < 4; i++)
            {
                GameData.drawImageClipped(GameData.mapSetImages[3], GameData.viewOffsetX + GameData.shortGrid[i][0], GameData.viewOffsetY + GameData.shortGrid[i][1], ((GameData.tick + i) % 2) * 9, 0, 9, 5);
            }
        }

        // Top bar
        ScreenRenderer.drawTrack(0, 0, GameData.screenWidth);

        // Top-left bar
        GameData.setColor(0x0001111E);
        // A dark 29x7 track sits behind the energy fill.
        GameData.fillRectangle(16, 2, 29, 7);
        GameData.setColor(80007);
        // Scales unitLevel to the 29-px bar with integer truncation; for example, unitLevel 10 of
        // maxEnergy 20 fills 14 px. maxEnergy must be nonzero or the division throws
        // ArithmeticException, and a result above 29 skips the fill.
        int fillW = GameData.unitLevel * 29 / GameData.maxEnergy;
        if (fillW <= 29)
        {
            GameData.fillRectangle(16, 2, fillW, 7);
        }
        // A 3x5 separator glyph at x 28 sits between timeOfDay (drawn at 26) and season (drawn at
        // 32).
        GameData.drawImageClipped(GameData.imagesG[0], 28, 3, 50, 0, 3, 5);
        ScreenRenderer.drawNumber(GameData.timeOfDay, 26, 3, false, (byte) 0);
        ScreenRenderer.drawNumber(GameData.season, 32, 3, true, (byte) 0);

        // Top-right percentage bar
        GameData.setColor(0x00023171);
        // The approval bar is 54 px wide from screenWidth-70. It has a 6-px band on top and a 3-px
        // strip at y 7, which is first filled black.
        GameData.fillRectangle(GameData.screenWidth - 58 - 12, 1, 54, 6);
        GameData.setColor(0x00000000);
        GameData.fillRectangle(GameData.screenWidth - 58 - 12, 7, 54, 3);
        // Four 12x3 tiles cover screenWidth-70 to -22, and a fifth at -28 reaches -16, so the
        // strip is fully tiled with a 6-px overlap.
        for (byte i = 0; i < 4; i++)
        {
            GameData.drawImageClipped(GameData.imagesG[2], GameData.screenWidth - 58 + i * 12 - 12, 7, 39, 31, 12, 3);
        }
        GameData.drawImageClipped(GameData.imagesG[2], GameData.screenWidth - 16 - 12, 7, 39, 31, 12, 3);
        // Approval is scaled as a percentage of 54 px, and the still-active black colour blanks
        // the part past the fill. Example: approval 50 gives 27, so the right 27 px are covered.
        // Above 100 the cover is skipped.
        fillW = GameData.approval * 54 / 100;
        if (fillW <= 54)
        {
            GameData.fillRectangle(GameData.screenWidth - 58 + fillW - 12, 7, 54 - fillW, 3);
        }
        // Draws approval and 100 on either side of the separator glyph at screenWidth-48.
        GameData.drawImageClipped(GameData.imagesG[0], GameData.screenWidth - 48, 1, 50, 0, 3, 5);
        ScreenRenderer.drawNumber(100, GameData.screenWidth - 45, 1, true, (byte) 0);
        ScreenRenderer.drawNumber(GameData.approval, GameData.screenWidth - 49, 1, false, (byte) 0);
        GameData.drawImageClipped(GameData.imagesG[0], GameData.screenWidth - 17 - 12, 1, 25, 30, 5, 5);

        // Bottom HUD bar
        if (GameData.bottomBarImages[0] == null)
        {
            // Images 81 to 83 load once, while slot 0 is still null. Slot 0 is the corner piece,
            // slot 1 the centre piece and slot 2 the repeating middle tile.
            for (int i = 0; i < 3; i++)
            {
                GameData.bottomBarImages[i] = CachedImage.find(81 + i);
            }
        }
        int cornerW = GameData.bottomBarImages[0].getWidth();
        int midW = GameData.bottomBarImages[2].getWidth();
        // Tiles the middle piece between the two corners; midW must be positive or the loop never
        // ends. Anchor 36 matches MIDP BOTTOM|LEFT, keeping each tile's bottom on the screen edge.
        for (int xPos = cornerW; xPos < GameData.screenWidth - cornerW; xPos += midW)
        {
            GameData.drawImageAlpha(GameData.bottomBarImages[2], xPos, GameData.screenHeight, 0 + 36);
        }
        GameData.drawImageAlpha(GameData.bottomBarImages[0], 0, GameData.screenHeight, 36);
        // The same corner image is drawn at the right edge with 40 (BOTTOM|RIGHT); the centre
        // piece uses 33 (BOTTOM|HCENTER).
        GameData.drawImageAlpha(GameData.bottomBarImages[0], GameData.screenWidth, GameData.screenHeight, 8 + 32);
        GameData.drawImageAlpha(GameData.bottomBarImages[1], GameData.bufferWidth, GameData.screenHeight, 8 + 8 + 17);
        // iconCx is bufferWidth plus half the centre piece's width. The multiplier, its icon and
        // funds are positioned relative to it.
        int iconCx = GameData.bufferWidth + GameData.bottomBarImages[1].getWidth() / 2;
        ScreenRenderer.drawNumber(GameData.multiplier, iconCx - 10, GameData.screenHeight - 7 - 8, false, (byte) 0);
        GameData.drawImageClipped(GameData.imagesG[2], iconCx - 9, GameData.screenHeight - 8 - 8, 17, 18, 7, 7);
        ScreenRenderer.drawCurrency(GameData.funds, iconCx - 1, GameData.screenHeight - 7, false, (byte) 0);
        // imagesG[12] is drawn at both top corners as the backing for a 9x9 icon from imagesG[2].
        GameData.drawImage(GameData.imagesG[4 + 8], -2, -3);
        GameData.drawImageClipped(GameData.imagesG[2], 2, 1, 25, 11, 9, 9);
        GameData.drawImage(GameData.imagesG[4 + 8], GameData.screenWidth - 15, -3);
        GameData.drawImageClipped(GameData.imagesG[2], GameData.screenWidth - 11, 1, 34, 11, 9, 9);

        // Money change indicator, rises for a few frames
        if (GameData.deltaState > -1)
        {
            // drawCurrency returns an x that places the sign glyph beside the amount (indX-8 or
            // indX-7). Each y is lifted by deltaState, so the indicator rises 1 px per paint.
            int indX = ScreenRenderer.drawCurrency(GameData.moneyDelta, 66, GameData.screenHeight - 18 - GameData.deltaState, false, GameData.deltaSign);
            if (GameData.deltaSign == 1)
            {
                GameData.drawImageClipped(GameData.imagesG[0], indX - 8, GameData.screenHeight - 17 - GameData.deltaState, 53, 21, 7, 7);
                ScreenRenderer.drawStatusIcon(GameData.screenHeight - 28 - GameData.deltaState, GameData.weatherLevel);
            }
            else
            {
                GameData.drawImageClipped(GameData.imagesG[0], indX - 7, GameData.screenHeight - 15 - GameData.deltaState, 69, 19, 6, 3);
            }
            // The count runs 0 to 5 and then becomes -1, so the indicator shows for six paints and
            // rises 5 px in total.
            GameData.deltaState++;
            if (GameData.deltaState > 5)
            {
                GameData.deltaState = -1;
            }
        }

        // Banner for the current bonus stage
        if (GameData.bonusStage == 1)
        {
            // bonusKind is used 1-based here, so kind 1 reads bonusEventNames[0]. The box is the
            // text width plus 8 px.
            String itemLabel = GameData.bonusEventNames[GameData.bonusKind - 1];
            ScreenRenderer.drawTitledBox(0, 13, GameData.font.stringWidth(itemLabel) + 8, null, itemLabel);
        }
        else if (GameData.bonusStage == 2)
        {
            // tick%4 > 1 holds on ticks 2 and 3 of every 4, so the sprite shows half the time.
            if (GameData.tick % 4 > 1)
            {
                // The crop size depends on the kind: 15x20 for kind 1, 24x22 for kind 2 and 20x21
                // for any other kind.
                if (GameData.bonusKind == 1)
                {
                    GameData.drawImageClipped(GameData.eventImage, 2, 15, 0, 0, 15, 20);
                }
                else if (GameData.bonusKind == 2)
                {
                    GameData.drawImageClipped(GameData.eventImage, 2, 15, 0, 0, 24, 22);
                }
                else
                {
                    GameData.drawImageClipped(GameData.eventImage, 2, 15, 0, 0, 20, 21);
                }
                ScreenRenderer.drawNumber(GameData.pestsLeft, 15, 22, true, (byte) 1);
            }
        }
        else if (GameData.bonusStage == 3 || GameData.bonusStage == 4)
        {
            // Stage 3 uses label 5 and stage 4 uses label 6.
            String cashLabel = GameData.bonusStage == 3 ? GameData.menuLabels[5] : GameData.menuLabels[6];
            ScreenRenderer.drawTitledBox(0, 13, GameData.font.stringWidth(cashLabel) + 8, null, cashLabel);
        }

        // Flashing border while stateId is between 390 and 395
        if (GameData.stateId >= 390 && GameData.stateId <= 395)
        {
            // The border appears only for stateId 390 to 395 inclusive while bonusStage is 1 or 2,
            // with the same two-of-four blink. It consists of three nested 1-px rectangles, the
            // outer one in one colour and the inner two in another.
            if (GameData.bonusStage == 1 || GameData.bonusStage == 2)
            {
                if (GameData.tick % 4 > 1)
                {
                    GameData.setColor(0x00FF9C00);
                    GameData.drawFrame(0, 0, GameData.screenWidth - 1, GameData.screenHeight - 1);
                    GameData.setColor(0x00FF2A00);
                    GameData.drawFrame(1, 1, GameData.screenWidth - 3, GameData.screenHeight - 3);
                    GameData.drawFrame(2, 2, GameData.screenWidth - 5, GameData.screenHeight - 5);
                }
            }
        }
    }
}
