final class GameLoop extends GameData {

    static boolean loaded2 = false;
    static boolean busy2 = false;
    static long timestamp;

    private static void loadSprites(int set) {
        for (int i = 0; i < 49; i++) {
            imagesAe[i] = CachedImage.find(257 + (set * 49) + i);
            imagesAe[i].getImage();
        }
    }

    private static void loadResources(byte group) {
        System.gc();
        try {
            switch (group) {
                case 0: {
                    loadSprites(0);
                    for (byte i = 0; i < imagesG.length; i++) {
                        imagesG[i] = CachedImage.find(228 + i);
                    }
                    for (byte i = 4; i < imagesH.length; i++) {
                        imagesH[i] = CachedImage.find(70 + i);
                    }
                    System.gc();
                    break;
                }
                case 1: {
                    imageOverlay = CachedImage.find(56);
                    break;
                }
                case 2: {
                    loadSprites(emptyBytesA[phase]);
                    for (byte i = 0; i < emptyBytesK[emptyBytesA[phase]]; i++) {
                        int base = 404;
                        if (emptyBytesA[phase] == 1) {
                            base = 408;
                        }
                        if (emptyBytesA[phase] == 2) {
                            base = 413;
                        }
                        imagesAb[i] = CachedImage.find(base + i);
                    }
                    for (byte i = 0; i < 15; i++) {
                        particles[i][0] = (short) randomBelow(screenWidth - 5);
                        particles[i][1] = (short) randomBelow(screenHeight - 5);
                    }
                    for (byte i = 0; i < 3; i++) {
                        imagesAc[i] = CachedImage.find(53 + i);
                    }
                    for (byte i = 0; i < 3; i++) {
                        imagesAa[i] = CachedImage.find(44 + i);
                    }
                    break;
                }
                case 3: {
                    imagesJ[0] = CachedImage.find(84);
                    imagesJ[1] = CachedImage.find(85);
                    for (byte i = 0; i < imagesO.length; i++) {
                        imagesO[i] = CachedImage.find(218 + i);
                    }
                    for (byte i = 0; i < imagesQ.length; i++) {
                        imagesQ[i] = CachedImage.find(103 + i);
                    }
                    for (byte i = 0; i < imagesI.length; i++) {
                        imagesI[i] = dirTable[emptyBytesA[phase]][i] > -1 ? CachedImage.find(88 + dirTable[emptyBytesA[phase]][i]) : null;
                    }
                    for (byte i = 0; i < imagesL.length; i++) {
                        imagesL[i] = CachedImage.find(154 + i);
                    }
                    for (byte i = 0; i < imagesN.length; i++) {
                        imagesN[i] = CachedImage.find(115 + i);
                    }
                    for (byte i = 0; i < imagesM.length; i++) {
                        imagesM[i] = CachedImage.find(108 + i);
                    }
                    for (byte i = 0; i < imagesP.length; i++) {
                        imagesP[i] = CachedImage.find(204 + i);
                    }
                    for (byte i = 0; i < imagesR.length; i++) {
                        imagesR[i] = CachedImage.find(123 + i);
                    }
                    for (byte i = 0; i < imagesS.length; i++) {
                        imagesS[i] = CachedImage.find(222 + i);
                    }
                    for (byte i = 0; i < imagesT.length; i++) {
                        imagesT[i] = CachedImage.find(141 + i);
                    }
                    for (byte i = 0; i < imagesU.length; i++) {
                        imagesU[i] = CachedImage.find(132 + i);
                    }
                    for (byte i = 0; i < imagesZ.length; i++) {
                        imagesZ[i] = CachedImage.find(188 + i);
                    }
                    for (byte i = 0; i < imagesV.length; i++) {
                        imagesV[i] = CachedImage.find(197 + i);
                    }
                    for (byte i = 0; i < imagesW.length; i++) {
                        imagesW[i] = CachedImage.find(172 + i);
                    }
                    for (byte i = 0; i < imagesY.length; i++) {
                        imagesY[i] = CachedImage.find(183 + i);
                    }
                    for (byte i = 0; i < imagesX.length; i++) {
                        imagesX[i] = CachedImage.find(137 + i);
                    }
                    for (byte i = 0; i < imagesK.length; i++) {
                        imagesK[i] = CachedImage.find(160 + i);
                    }
                    System.gc();
                    break;
                }
                case 13: {
                    for (byte i = 0; i < 2; i++) {
                        imagesE[i] = CachedImage.find(90 + i);
                    }
                    break;
                }
                case 14: {
                    for (byte i = 0; i < 4; i++) {
                        imagesE[i] = CachedImage.find(92 + i);
                    }
                    break;
                }
                case 15: {
                    imagesH[2] = null;
                    imagesH[0] = null;
                    System.gc();
                    for (byte i = 0; i < imagesD.length; i++) {
                        imagesD[i] = CachedImage.find(96 + i);
                    }
                    break;
                }
                case 16: {
                    for (byte i = 0; i < 4; i++) {
                        imagesH[i] = CachedImage.find(70 + i);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        System.gc();
    }

    private void loadLevelData(byte level) {
        planCount = 0;
        byte[] data = new byte[ResourceArchive.lengthOf(33 + level)];
        ResourceArchive.readInto(33 + level, data, 0);
        // grid cells start at offset 2 of the level record
        int offset = 2;
        for (byte row = 0; row < 47; row++) {
            for (byte col = 0; col < 12; col++) {
                gridA[row][col] = data[offset++];
            }
        }

        byte count = 0;
        for (byte row = 0; row < 47; row++) {
            for (byte col = 0; col < 12; col++) {
                if (gridA[row][col] == -10 || -11 == gridA[row][col]) {
                    cityStats[count][2] = (short) gridA[row][col];
                    cityStats[count][0] = (short) (col * 28);
                    // odd rows are shifted by half a cell
                    if (row % 2 != 0) {
                        cityStats[count][0] = (short) (cityStats[count][0] + 14);
                    }
                    cityStats[count][1] = (short) (row * 14 / 2);
                    recordStep(planCount, col, row, (byte) 2);
                    count++;
                }
            }
        }

    }

    private static void moveCursor(int direction, boolean keepPosition) {
        if (!keepPosition) {
            if (direction == 6) {
                if (cursorRow % 2 == 0) {
                    cursorCol--;
                    cursorRow++;
                } else {
                    cursorRow--;
                }
            } else if (direction == 2) {
                if (cursorRow == 44) {
                    cursorCol++;
                } else if (cursorRow % 2 == 0) {
                    cursorRow++;
                } else {
                    cursorCol++;
                    cursorRow--;
                }
            } else if (cursorRow % 2 == 0) {
                cursorCol += recipesB[direction][0];
                if (cursorRow >= 44 && direction == 3) {
                    cursorRow += recipesB[1][1];
                } else {
                    cursorRow += recipesB[direction][1];
                }
            } else {
                cursorCol += recipesC[direction][0];
                cursorRow += recipesC[direction][1];
            }
            if (cursorRow < 1 && direction == 7) {
                cursorRow++;
                cursorCol--;
            }
            cursorCol = cursorCol < 0 ? 0 : cursorCol;
            cursorCol = cursorCol >= 12 ? 11 : cursorCol;
            cursorRow = cursorRow < 1 ? 1 : cursorRow;
            cursorRow = cursorRow >= 45 ? 44 : cursorRow;
            computeViewport();
        }
        if (bonusValue == 391) {
            if (speedLevel == 1) {
                if (gridA[cursorRow][cursorCol] > -1 && gridA[cursorRow][cursorCol] < 30) {
                    speedLevel = 0;
                    imageOverlay = null;
                }
            } else if (gridA[cursorRow][cursorCol] >= 30) {
                speedLevel = 1;
                imageOverlay = null;
            }
        }
        if (gridA[cursorRow][cursorCol] > -1 && gridA[cursorRow][cursorCol] < 30) {
            if (unitSlots[gridA[cursorRow][cursorCol]][8] > -1) {
                slotKind = unitSlots[gridA[cursorRow][cursorCol]][8];
                if (dayCounts[slotKind] > -1) {
                    slotReady = true;
                    return;
                }
            }
        } else if (gridA[cursorRow][cursorCol] <= -30) {
            slotKind = (byte) (gridA[cursorRow][cursorCol] * -1 - 30);
            if (dayCounts[slotKind] > -1) {
                slotReady = true;
                return;
            }
        } else {
            slotReady = false;
            slotKind = -1;
            return;
        }
    }

    public static void handleKey(byte key) {
        if (key == 8) {
            return;
        }
        moveCursor(key, false);
        hasPendingIncome = true;
        wasPressed = true;
    }

    private static void mapKeyToDirection(int key) {
        scrollSpeed = 8;
        switch (key) {
            case 49:
            case 52:
            case 142: {
                scrollSpeed = 7;
                break;
            }
            case 50:
            case 51:
            case 141: {
                scrollSpeed = 1;
                break;
            }
            case 54:
            case 57:
            case 145: {
                scrollSpeed = 3;
                break;
            }
            case 55:
            case 56:
            case 146: {
                scrollSpeed = 5;
                break;
            }
            default: {
                break;
            }
        }
        handleKey(scrollSpeed);
    }

    private void handleAction(int key) {
        switch (key) {
            case 8: {
                advanceState((short) 6);
                break;
            }
            case 35: {
                speedLevel = (gridA[cursorRow][cursorCol] > -1 && gridA[cursorRow][cursorCol] < 30) || gridA[cursorRow][cursorCol] < 30 ? (byte) 0 : (byte) 1;
                selectedMenu = -1;
                menuIndex = -1;
                advanceState((short) 391);
                screens.play(SoundManager.sfxId420, false);
                break;
            }
            case 42: {
                advanceState((short) 20);
                break;
            }
            case 53:
            case 148: {
                if (gridA[cursorRow][cursorCol] > -1 && gridA[cursorRow][cursorCol] < 30) {
                    speedLevel = gridA[cursorRow][cursorCol];
                    volumeIndex = mapType(unitSlots[speedLevel][1]);
                    if (volumeIndex == -1) {
                        if (cardDefsTable[unitSlots[speedLevel][0]][7] == 4) {
                            screens.play(SoundManager.sfxId436, false);
                        } else {
                            screens.play(SoundManager.sfxId436 + tick % 2, false);
                        }
                        advanceState((short) 222);
                        return;
                    }
                    selectUnitType(volumeIndex);
                    return;
                }
                if (gridA[cursorRow][cursorCol] >= 30) {
                    speedLevel = (byte) (gridA[cursorRow][cursorCol] - 30);
                    volumeIndex = mapType(structureSlots[speedLevel][1]);
                    if (volumeIndex == -1) {
                        screens.play(SoundManager.sfxId419b, false);
                        advanceState((short) 219);
                        return;
                    }
                    selectUnitType(volumeIndex);
                    return;
                }
                for (byte slot = 0; slot < 5; slot++) {
                    if (spellSlots[slot][0] == cursorCol && spellSlots[slot][1] == cursorRow && (spellSlots[slot][3] == 0 || spellSlots[slot][3] == 4)) {
                        speedLevel = slot;
                        menuPage = -2;
                        screens.play(SoundManager.sfxId430, false);
                        if (spellSlots[slot][3] == 0) {
                            advanceState((short) 45);
                            spellSlots[slot][3] = -1;
                        } else {
                            spellSlots[slot][3] = -1;
                            advanceState((short) 47);
                        }
                        return;
                    }
                }
                advanceState((short) 20);
                break;
            }
            default: {
                break;
            }
        }
        mapKeyToDirection(key);
    }

    public final void update() {
        switch (difficulty) {
            case 0: {
                switch (subState) {
                    case 2: {
                        screens.play(SoundManager.noSound, false);
                        clearImageCache();
                        break;
                    }
                    case 5: {
                        loadResources((byte) 3);
                        break;
                    }
                    case 3: {
                        loadResources((byte) 2);
                        loadResources((byte) 16);
                        break;
                    }
                    case 6: {
                        resetGame(false);
                        break;
                    }
                    case 9: {
                        regionIndex = 8;
                        if (difficultyIndex == 0) {
                            if (-1 < cellValue(phase, stage)) {
                                drawWrappedText(currentText[0], screenWidth - 10, 30);
                                setMode((byte) rewardTable[resultCode][8]);
                                advanceState(rewardTable[resultCode][9]);
                                screens.play(screenModes[phase], true);
                                if (rankLevel == 10) {
                                    applyStageEntry();
                                }
                            } else {
                                setMode((byte) 1);
                                advanceState((short) 380);
                            }
                            break;
                        }
                        if (difficultyIndex == 2) {
                            regionIndex = 0;
                            money = 0;
                            setMode((byte) 1);
                            advanceState((short) 260);
                        } else {
                            setMode((byte) 1);
                            sortMode = 0;
                            if (sortMode == 0) {
                                advanceState((short) 252);
                            } else {
                                advanceState((short) 380);
                            }
                        }
                        break;
                    }
                    case 7: {
                        if (stage == 0) {
                            loadLevelData(emptyBytesA[phase]);
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (subState) {
                    case 1:
                        screens.play(SoundManager.noSound, false);
                        clearImageCache();

                        break;
                    case 4:
                        loadResources((byte) 2);
                        loadResources((byte) 16);
                        break;
                    case 5:
                        loadResources((byte) 3);
                        break;
                    case 2:
                        resetGame(true);
                        loadGame();
                        break;
                    case 10:
                        setMode((byte) 1);
                        if (difficultyIndex == 1) {
                            screens.play(SoundManager.sfxId438, false);
                            advanceState((short) 390);
                        } else {
                            advanceState(saveSlot == 0 ? (short) 390 : (short) 240);
                        }
                        for (byte i = 0; i < nextId; i++) {
                            trySpawnItem();
                        }
                        break;
                    case 7:
                        if (difficultyLevel > 0) {
                            setColor(difficultyLevel);
                        }
                        break;
                }
                break;
            }
            case 10: {
                switch (subState) {
                    case 2: {
                        screens.play(SoundManager.noSound, false);
                        clearImageCache();
                        break;
                    }
                    case 5: {
                        loadResources((byte) 3);
                        break;
                    }
                    case 3: {
                        loadResources((byte) 2);
                        loadResources((byte) 16);
                        break;
                    }
                    case 6: {
                        resetGame(false);
                        break;
                    }
                    case 9: {
                        regionIndex = 8;
                        if (-1 < cellValue(phase, stage)) {
                            drawWrappedText(currentText[0], screenWidth - 10, 30);
                            setMode((byte) rewardTable[resultCode][8]);
                            advanceState(rewardTable[resultCode][9]);
                            screens.play(screenModes[phase], true);
                        }
                        break;
                    }
                    case 7: {
                        loadLevelData(emptyBytesA[phase]);
                        loadCompactState();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (subState) {
                    case 2 -> {
                        clearImageCache();
                    }
                    case 10 -> {
                        loadResources((byte) 1);
                        setMode((byte) 0);
                        setScreen((byte) 1);
                        if (needRedraw) {
                            setScreen((byte) 2);
                        }
                        needRedraw = true;
                        busy = false;
                    }
                    case 3 -> {
                        regionIndex = 0;
                        resetGame(true);
                    }
                }
                break;
            }
            case 3: {
                switch (subState) {
                    case 2: {
                        clearImageCache();
                        break;
                    }
                    case 3: {
                        loadResources((byte) 4);
                        break;
                    }
                    case 4: {
                        loadResources((byte) 7);
                        break;
                    }
                    case 5: {
                        currentText = readStringArray(720);
                        break;
                    }
                    case 10: {
                        setMode((byte) 1);
                        advanceState((short) 0);
                        break;
                    }
                    case 6: {
                        drawWrappedText(currentText[0], screenWidth - 10, 30);
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (subState) {
                    case 1:
                        clearImageCache();
                        break;
                    case 3:
                        loadResources((byte) 2);
                        break;
                    case 4:
                        loadResources((byte) 3);
                        break;
                    case 10:
                        setMode((byte) 1);
                        advanceState((short) 3);
                        break;
                    case 5:
                        if (-1 < cellValue(phase, stage)) {
                            drawWrappedText(currentText[0], screenWidth - 10, 30);
                        }
                        break;
                }
                break;
            }
            case 7: {
                switch (subState) {
                    case 1: {
                        clearImageCache();
                        break;
                    }
                    case 3: {
                        loadResources((byte) 8);
                        break;
                    }
                    case 5: {
                        currentText = readStringArray(701);
                        break;
                    }
                    case 10: {
                        setMode((byte) 1);
                        advanceState((short) 1200);
                        break;
                    }
                }
                break;
            }
            case 8: {
                switch (subState) {
                    case 2: {
                        difficultyIndex = 0;
                        screens.play(SoundManager.noSound, false);
                        clearImageCache();
                        break;
                    }
                    case 5: {
                        loadResources((byte) 3);
                        break;
                    }
                    case 3: {
                        loadResources((byte) 2);
                        loadResources((byte) 16);
                        break;
                    }
                    case 6: {
                        resetGame(false);
                        break;
                    }
                    case 10: {
                        rankLevel = 0;
                        regionIndex = 8;
                        setMode((byte) 1);
                        advanceState((short) 240);
                        break;
                    }
                    case 7: {
                        loadLevelData(emptyBytesA[phase]);
                        break;
                    }
                }
                break;
            }
        }
        subState++;
    }
}
