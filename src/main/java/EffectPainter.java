/**
 * Language loading, the town's life on the map (time, money, visitors, events)
 * and the effects drawn over units and structures.
 */
final class EffectPainter extends GameData {

    // ---- language ----

    // Loads the texts of a language and the UI string arrays. All languages share one
    // text set in the archive, so languageOffset stays 0.
    static void prepare(int language) {
        languageOffset = 0;
        menuLabels = readStringArray(900);
        labels = readStringArray(901);
        if (Nory.gmgUrl == null) {
            // without a "more games" address the entry is left out and Exit moves up
            String[] shown = new String[labels.length - 1];
            System.arraycopy(labels, 0, shown, 0, 5);
            System.arraycopy(labels, 6, shown, 5, labels.length - 6);
            labels = shown;
        }
        fontSize = labels.length;
        textLinesA = readStringArray(902);
        textLinesB = readStringArray(903);
        textLinesC = readStringArray(904);
        commandLabelsA = readStringArray(905);
        commandLabelsB = readStringArray(906);
        commandLabelsC = readStringArray(907);
        commandLabelsD = readStringArray(908);
        commandLabelsE = readStringArray(909);
        commandLabelsF = readStringArray(910);
        commandLabelsG = readStringArray(911);
        textTableA = readStringArray(912);
        textTableB = readStringArray(913);
        textTableC = readStringArray(914);
        textTableD = readStringArray(915);
        hintStrings = readStringArray(916);
        bossNames = readStringArray(917);
        threatLabels = readStringArray(918);
        rankTitles = readStringArray(919);
        soundNames = readStringArray(920);
        stringArrayA = readStringArray(921);
    }

    // The language picked on the language list.
    static void applyChoice(int language) {
        selectedCharacter = language;
        prepare(language);
    }

    static byte nextChoice() {
        return 0;
    }

    // The town picture of the loaded map set (map 0 from start-up on): its 49 pieces, 7 to a row,
    // with the picture's top-left corner at x, y. The help page of the characters shows, through
    // its clip, the middle of the 350 pixel wide town behind them.
    static void draw(int x, int y) {
        int left = x;
        for (int i = 0; i < spriteImages.length; i++) {
            if (i > 0 && i % 7 == 0) {
                x = left;
                y += spriteImages[i - 7].getHeight();
            }
            drawImage(spriteImages[i], x, y);
            x += spriteImages[i].getWidth();
        }
    }

    // ---- the town on the map ----

    static void resetGame() {
    }

    static void updateTiles() {
    }

    static void drawEffectLayer(int layer) {
    }

    static void drawWeather(byte level) {
    }

    static void tickEffects() {
    }

    // ---- units and structures ----

    // A unit enters a new status (3 arriving, 8 at work, 6 weak ...); the progress of the status starts again.
    static void setUnitState(byte unit, byte state) {
        buildings[unit][1] = state;
        buildingStats[unit][4] = 0;
    }

    // A structure enters a new status (3 under construction, 8 in use, 6 run down ...).
    static void setBuildingState(byte building, byte state) {
        residents[building][1] = state;
        residents[building][3] = 0;
    }

    // Shows an effect over a unit: 8 a sparkle (an item or care worked), 13 the unit leaves the town.
    static void unitEffect(byte unit, byte kind) {
        addEffect(buildingStats[unit][0], buildingStats[unit][1], kind);
        if (kind == 13) {
            clearCell(unit);
            if (buildingTypes[buildings[unit][0]][1] >= 7 && buildingTypes[buildings[unit][0]][1] <= 10) {
                layoutUsed[buildings[unit][2]] = false;
            }
            buildings[unit][0] = -1;
            buildings[unit][7] = -1;
            removeCard((byte) 1);
        }
    }

    // Shows an effect over a structure: 8 a sparkle, 13 the structure is knocked down.
    static void buildingEffect(byte building, byte kind) {
        addEffect(residentStats[building][0], residentStats[building][1], kind);
        if (kind == 13) {
            residents[building][0] = -1;
            residents[building][5] = -1;
            removeCard((byte) 0);
        }
    }

    // The cursor: the cell under it, marked as free (frame 0) or taken (frame 1), blinking.
    static void applyCellEffect(byte cell) {
        if (tick % 4 < 3) {
            drawImageClipped(imagesJ[0], drawX, drawY, (cell != -1 && cell > -30 ? 1 : 0) * 28, 0, 28, 14);
        }
    }

    // Units drawn over the story text, each kind of unit with its own movement:
    // standing still,
    static void applyPlainEffect(byte unit) {
        drawUnit(unit, 0, 0);
    }

    // with its health as a small bar under it,
    static void applyMeterEffect(byte unit) {
        drawUnit(unit, 0, 0);
        setColor(65280);
        fillRectangle(buildingStats[unit][0] + viewOffsetX + 8, buildingStats[unit][1] + viewOffsetY + 2,
                buildingStats[unit][3] > 0 ? buildingStats[unit][2] * 12 / buildingStats[unit][3] : 0, 2);
    }

    // stepping through the frames of its floor layout,
    static void applyTimedEffect(byte unit) {
        drawUnit(unit, unitAttrs[buildings[unit][2]][tick % 7] - 3, 0);
    }

    // bobbing up and down by its layout (3, 2, 1, 0),
    static void applyPulseEffect(byte unit) {
        drawUnit(unit, 0, -unitAttrs[buildings[unit][2]][tick % 4]);
    }

    // or flickering.
    static void applyHeatEffect(byte unit) {
        if (tick % 2 == 0) {
            drawUnit(unit, 0, 0);
        }
    }

    // The icon of a unit's type at its place on the map, moved by dx, dy.
    static void drawUnit(byte unit, int dx, int dy) {
        drawImageClipped(imagesH[0], buildingStats[unit][0] + viewOffsetX + 8 + dx, buildingStats[unit][1] + viewOffsetY - 10 + dy,
                buildingTypes[buildings[unit][0]][1] * 12, 0, 12, 12);
    }

    // Care brought a weak unit back: it goes into the given status with a sparkle.
    static void applyStageEffect(byte unit, byte kind) {
        setUnitState(unit, kind);
        unitEffect(unit, kind);
    }

    // The same for a run-down structure.
    static void applyStructureStageEffect(byte building, byte kind) {
        setBuildingState(building, kind);
        buildingEffect(building, kind);
    }

    // Puts the cursor on a unit (column, row) that needs looking at, and the view around it.
    static void showAt(byte col, byte row, byte kind) {
        cursorCol = col;
        cursorRow = row;
        computeViewport();
        addEffect(cellX(col, row), cellY(row), 8);
    }

    // Where a new unit of this kind would stand: its cells, free (frame 0) or taken (frame 1),
    // shown for count frames out of count + 1 from the frame delay on; FIRE places it only where it fits.
    static void spawnEffectAt(int col, int row, byte kind, byte count, byte delay) {
        hasPendingIncome = canPlace(col, row, kind);
        byte type = buildingTypes[kind][1];
        for (int i = footprintRanges[type][0]; i < footprintRanges[type][0] + footprintRanges[type][1]; i++) {
            int cellRow = row + footprintOffsets[i][0];
            int cellCol = offsetParity(footprintOffsets[i][0], footprintOffsets[i][1], row, col);
            if (cellRow < 0 || cellRow > 46 || cellCol < 0 || cellCol > 11 || (tick + delay) % (count + 1) == count) {
                continue;
            }
            byte cell = gridA[cellRow][cellCol];
            drawImageClipped(imagesJ[0], cellX(cellCol, cellRow) + viewOffsetX, cellY(cellRow) + viewOffsetY,
                    (cell != -1 && cell > -30 ? 1 : 0) * 28, 0, 28, 14);
        }
        drawImageClipped(imagesH[0], drawX + 8, drawY - 12 + tick % 2, type * 12, 0, 12, 12);
    }

    // The shop's figures of a unit kind: its picture, daily income and starting health.
    static void drawStatusCost(byte kind) {
        byte type = buildingTypes[kind][1];
        drawFrame9Patch(cameraX + 59, cameraY + 48, 18, 18, imagesG[1], (byte) 60, (byte) 7);
        drawImageClipped(imagesH[0], cameraX + 62, cameraY + 51, type * 12, 0, 12, 12);
        drawString(menuLabels[55], cameraX + 67, cameraY + 70, 17);
        drawString(unitPrices[kind][1 + (difficultyIndex == 1 ? 1 : 0)] / 10000 + menuLabels[62], cameraX + 67,
                cameraY + 70 + lineHeight, 17);
        drawString(menuLabels[147] + " " + statCaps[type], cameraX + 67, cameraY + 72 + 2 * lineHeight, 17);
    }

    // Whether the slot machine pays out for this bet, and its prize (menuIndex, an item): the higher
    // the bet, the better the chance (a 2,000,000 bet wins one spin in six, 10,000,000 one in two).
    static boolean isAvailable(int price) {
        menuIndex = (byte) randomBelow(21);
        return randomBelow(12) < price / 2000000 + 1;
    }
}
