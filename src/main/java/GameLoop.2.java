final class GameLoop extends GameData {

    static boolean loaded2 = false;
    static long lastFrameTime;

    static void advanceState(short state) {
        if(!paused) {
            paused = false;
        }
        int width;
        int height;
        switch(state) {
            default:
                break;
            case 0:
                selectedMenu = 0;
                menuIndex = 0;
                imagesAd[0] = CachedImage.find(42);
                imagesAd[1] = CachedImage.find(43);
                width = imagesAd[1].getWidth() - 10;
                height = imagesAd[1].getHeight() - 10;
                drawWrappedText(currentText[0], width, height);
                screens.play(SoundPlayer.sfxId418, true);
                break;
            case 3:
                selectedMenu = 0;
                screens.play(screenModes[phase], true);
                break;
            case 4:
                screens.play(SoundPlayer.sfxId427, true);
                for(byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                break;
            case 6:
                gameOver = true;
                selectedMenu = 0;
                waveActive = false;
                imageOverlay = null;
                screens.play(SoundPlayer.sfxId419b, false);
                break;
            case 9:
                imageMain = null;
                selectedMenu = 0;
                selectTextBlock(200 + difficultyBase);
                drawWrappedText(currentText[selectedMenu], gameScreenWidth - 10, 30);
                screens.play(SoundPlayer.sfxId419c, false);
                break;
            case 10:
                waveLevel = 0;
                speedLevel = 2;
                totalScore = 0;
                for(byte i = 0; i < 9; i++) {
                    cellHistory[i][0] = 0;
                    cellHistory[i][1] = 1;
                    cellHistory[i][2] = 0;
                    cellHistory[i][3] = 0;
                    cellHistory[i][4] = 0;
                }
                loadResources((byte)15);
                loadResources((byte)13);
                for(byte i = 0; i < particles.length; i++) {
                    particles[i][0] = (short) randomBelow(gameScreenWidth);
                    particles[i][1] = (short) randomBelow(gameScreenHeight);
                }
                if(selectedRegion == 0 && difficultyBase == 0 && chapterIndex == 1) {
                    selectTextBlock(21);
                    imageMain = null;
                    bonusValue = 31;
                    selectedMenu = 0;
                    drawWrappedText(currentText[selectedMenu], gameScreenWidth - 10, 30);
                    return;
                }
                screens.play(SoundPlayer.sfxId434, true);
                break;
            case 71:
            case 21:
                selectedMenu = 0;
                menuIndex = 0;
                break;
            case 23:
                loadResources((byte)15);
                loadResources((byte)14);
                waveLevel = 0;
                speedLevel = 2;
                waveActive = false;
                totalScore = 0;
                flags[0] = flags[1] = flags[2] = flags[3] = false;
                for(byte i = 0; i < 9; i++) {
                    cellHistory[i][0] = 0;
                    cellHistory[i][1] = 1;
                    cellHistory[i][2] = 0;
                    cellHistory[i][3] = 0;
                    cellHistory[i][4] = 0;
                }
                for(byte i = 0; i < particles.length; i++) {
                    particles[i][0] = (short) randomBelow(gameScreenWidth);
                    particles[i][1] = (short) randomBelow(gameScreenHeight);
                }
                if(regionIndex == 0 && difficultyBase == 0 && chapterIndex == 2) {
                    selectTextBlock(20);
                    imageMain = null;
                    saveOptions();
                    bonusValue = 32;
                    selectedMenu = 0;
                    drawWrappedText(currentText[selectedMenu], gameScreenWidth - 10, 30);
                    return;
                }
                screens.play(SoundPlayer.sfxId434, true);
                break;
            case 24:
                selectedMenu = 0;
                imageOverlay = null;
                imageMain = null;
                screens.play(SoundPlayer.sfxId417, true);
                break;
            case 25:
                selectedMenu = 0;
                soundLoaded = false;
                break;
            case 30:
                dialogMode = 1;
                imageMain = null;
                menuIndex = (byte) (randomBelow(3) + 3);
                selectTextBlock((int) menuIndex);
                drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                menuIndex = 0;
                break;
            case 40: {
                bonusValue = state;
                speakerId = -1;
                imageMain = null;
                dialogTopic = 9;
                boolean found = false;
                menuIndex = (byte) (randomBelow(2) + 1);
                messageText = null;
                if(unitSlots[selectedSlot][1] == 6) {
                    dialogTopic = 0;
                    dialogLine = (byte) (randomBelow((int) dialogRanges[0][1]) + dialogRanges[0][0]);
                    speakerId = unitTypes[unitSlots[selectedSlot][0]][1];
                    messageText = readText(1000 + dialogLine);
                    return;
                }
                focusMap(currentMapY, currentMapX, false);
                byte level;
                if((level = unitStats[unitSlots[selectedSlot][9]][0]) < 1) {
                    level = 1;
                }
                if(level > 5) {
                    level = 5;
                }
                //first stat below the threshold for this level picks the topic
                for(byte i = 0; i < 5; i++) {
                    if(statThresholds[level - 1][i] > unitStats[unitSlots[selectedSlot][9]][i + 1]) {
                        dialogTopic = (byte) (i + 1);
                        found = true;
                        break;
                    }
                }
                if(found) {
                    if(unitStats[unitSlots[selectedSlot][9]][dialogTopic] > 0) {
                        dialogLine = (byte) (dialogRanges[dialogTopic][1] + dialogRanges[dialogTopic][0]);
                        dialogLine += tickCount % 2;
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                    dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                    messageText = readText(1000 + dialogLine);
                    return;
                }
                for(byte i = 0; i < 60; i++) {
                    if(buildings[i][0] > -1 && buildings[i][4] == unitSlots[selectedSlot][9] && buildings[i][1] == 6) {
                        dialogTopic = 6;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        speakerId = buildings[i][0];
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                }
                if(unitSlots[selectedSlot][8] > -1) {
                    if(unitSlots[selectedSlot][6] < 100) {
                        dialogTopic = 7;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                } else {
                    if(unitSlots[selectedSlot][6] == 90) {
                        dialogTopic = 8;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                    if(unitSlots[selectedSlot][6] <= 89) {
                        dialogTopic = 7;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                }
                dialogTopic = 9;
                dialogLine = tickCount % 3 == 0 ? dialogRanges[dialogTopic][0] : (byte) (randomBelow(41) + 40);
                messageText = readText(1000 + dialogLine);
                break;
            }
            case 41:
                imageMain = null;
                statusText = null;
                menuIndex = 0;
                screens.play(SoundPlayer.sfxInfo, false);
                break;
            case 42:
            case 43:
            case 44:
            case 249:
                imageMain = null;
                statusText = null;
                selectedMenu = 0;
                lastCommand = 0;
                break;
            case 60:
                imageMain = null;
                currentText = new String[1];
                currentText[0] = readText((unitSelected ? 1400 : 1403) + tickCount % 3);
                drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                break;
            case 62:
                waveLevel = 0;
                gold = collectedCount / 4;
                if(unitSelected) {
                    currentMapX = unitSlots[selectedTarget][5];
                    currentMapY = unitSlots[selectedTarget][4];
                } else if(buildingSelected) {
                    locateTile(buildingPositions[selectedTarget][0], buildingPositions[selectedTarget][1]);
                    currentMapX = foundMapX;
                    currentMapY = foundMapY;
                }
                selectedTarget = 0;
                computeViewport();
                if(currentMapX % 2 == 1) {
                    waveLevel = 1;
                    currentMapX--;
                    if(currentMapX < 0) {
                        currentMapX = 0;
                    }
                }
                currentMapX += waveLevel;
                buildingSelected = false;
                unitSelected = false;
                break;
            case 70:
                selectedSlot = menuIndex;
                menuPage = 0;
                waveActive = false;
                waveLevel = 0;
                break;
            case 105:
                menuIndex = 0;
                menuPage = 0;
                lastFlag = false;
                waveActive = false;
                if(imagesH[0] == null) {
                    for(byte i = 0; i < imagesC.length; i++) {
                        imagesC[i] = null;
                    }
                    for(int i = 0; i < 3; i++) {
                        imagesH[i] = CachedImage.find(70 + i);
                    }
                }
                sortLevels();
                break;
            case 100:
            case 101:
                selectedSlot = 0;
                selectedMenu = 0;
                menuIndex = 0;
                maxSlots = 5;
                if(state == 100) {
                    initSpecialCard(selectedSlot);
                }
                updateCardList(selectedSlot);
                break;
            case 102:
                selectedMenu = 0;
                menuIndex = 0;
                gold = initialGold;
                waveActive = false;
                menuPage = 0;
                selectTextBlock(0);
                if(difficultyBase == 0) {
                    resetMap(false);
                } else if(difficultyBase == 2) {
                    modeCounter = 0;
                }
                resetRound();
                break;
            case 103:
            case 107:
                selectedMenu = 0;
                menuIndex = 0;
                break;
            case 104:
                menuIndex = 0;
                imageOverlay = null;
                statusText = readText(200 + menuIndex);
                break;
            case 113:
                waveLevel = menuIndex;
                if(waveLevel == 0) {
                    menuIndex = slotTable[menuPage][0];
                    break;
                }
                menuIndex = 0;
                break;
            case 114:
                for(byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                bonusTable[0][0] = (byte) (randomBelow(21));
                bonusTable[0][1] = (byte) (randomBelow(21));
                bonusTable[1][0] = (byte) (randomBelow(21));
                bonusTable[1][1] = (byte) (randomBelow(21));
                bonusTable[2][0] = (byte) (randomBelow(21));
                bonusTable[2][1] = (byte) (randomBelow(21));
                penaltyTable[0][0] = 0;
                penaltyTable[1][0] = 0;
                penaltyTable[2][0] = 0;
                penaltyTable[0][1] = 4;
                penaltyTable[0][2] = 4;
                penaltyTable[1][1] = 2;
                penaltyTable[1][2] = 2;
                penaltyTable[2][1] = 0;
                penaltyTable[2][2] = 0;
                if(bonusValue != 117 && bonusValue != 118) {
                    slotItemId = 2000000;
                }
                slotSystemEnabled = false;
                break;
            case 115:
                slotSystemEnabled = EffectPainter.isAvailable(slotItemId);
                waveLevel = 0;
                break;
            case 116:
                penaltyTable[0][0] = 1;
                penaltyTable[0][1] = 0;
                penaltyTable[0][2] = 0;
                penaltyTable[1][0] = 1;
                penaltyTable[1][1] = 0;
                penaltyTable[1][2] = 0;
                penaltyTable[2][0] = 1;
                penaltyTable[2][1] = 0;
                penaltyTable[2][2] = 0;
                screens.play(SoundPlayer.sfxId431, true);
                break;
            case 117:
                screens.stop();
                waveLevel = 3;
                //store the item in the first free slot
                for(byte i = 0; i < 9; i++) {
                    if(slotTable[i][0] == -1) {
                        slotTable[i][0] = menuIndex;
                        if(menuIndex == 20) {
                            slotTable[i][1] = (byte) (randomBelow(43));
                        } else if(menuIndex >= 9 && menuIndex <= 11) {
                            slotTable[i][1] = iconTable[menuIndex][4];
                        } else {
                            slotTable[i][1] = iconTable[menuIndex][5];
                        }
                        break;
                    }
                }
                break;
            case 118:
                screens.stop();
                messageText = readText(900);
                break;
            case 119:
                selectedSlot = menuPage;
                if(imagesH[0] == null) {
                    for(byte i = 0; i < imagesC.length; i++) {
                        imagesC[i] = null;
                    }
                    for(int i = 0; i < 3; i++) {
                        imagesH[i] = CachedImage.find(70 + i);
                    }
                }
                break;
            case 18:
            case 12:
                waveLevel = 0;
                screens.play(SoundPlayer.sfxId432, true);
                break;
            case 110:
                selectedMenu = 0;
                imageMain = null;
                if(chapterIndex == 8) {
                    menuIndex = 0;
                    selectTextBlock(0 + 10);
                    drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                } else if(chapterIndex == 13) {
                    menuIndex = 2;
                    selectTextBlock(2 + 10);
                    drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                }
                screens.play(screenModes[phase], true);
                break;
            case 111:
                selectedMenu = 0;
                imageMain = null;
                if(chapterIndex == 2) {
                    menuIndex = 4;
                    selectTextBlock(4 + 10);
                } else if(chapterIndex == 8) {
                    nextDifficulty = 3;
                    nextRegion = 1;
                    menuIndex = 1;
                    selectTextBlock(1 + 10);
                } else if(chapterIndex == 13) {
                    nextDifficulty = 3;
                    nextRegion = 3;
                    menuIndex = 3;
                    selectTextBlock(3 + 10);
                }
                drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                screens.play(SoundPlayer.sfxId419c, false);
                break;
            case 121:
                messageText = null;
                messageText = readText(150 + menuIndex);
                maxSlots = unitCategories[menuIndex][1];
                categoryCounts[0] = categoryCounts[1] = categoryCounts[2] = categoryCounts[3] = 0;
                menuPage = 0;
                //count units whose type falls into the selected category
                for(byte i = 0; i < 30; i++) {
                    if(unitSlots[i][0] > -1 && unitTypes[unitSlots[i][0]][1] >= unitCategories[menuIndex][0]
                            && unitTypes[unitSlots[i][0]][1] < unitCategories[menuIndex][0] + unitCategories[menuIndex][1]) {
                        categoryCounts[unitTypes[unitSlots[i][0]][1] - unitCategories[menuIndex][0]]++;
                    }
                }
                break;
            case 122:
                messageText = null;
                messageText = readText(154 + menuIndex);
                maxSlots = buildingCategories[menuIndex][1];
                categoryCounts[0] = categoryCounts[1] = categoryCounts[2] = categoryCounts[3] = categoryCounts[4] = 0;
                gold = 0;
                //count buildings whose type falls into the selected category
                for(byte i = 0; i < 60; i++) {
                    if(buildings[i][0] > -1 && buildings[i][0] >= buildingCategories[menuIndex][0]
                            && buildings[i][0] < buildingCategories[menuIndex][0] + buildingCategories[menuIndex][1]) {
                        categoryCounts[buildings[i][0] - buildingCategories[menuIndex][0]]++;
                    }
                }
                break;
            case 130:
                waveLevel = 0;
                waveReady = true;
                if(levelOptions[levelIndexA][0] > -1) {
                    waveType = levelOptions[levelIndexA][0];
                    dayCounts[levelOptions[levelIndexA][0]] = levelOptions[levelIndexA][1];
                    levelOptions[levelIndexA][0] = -1;
                    levelOptions[levelIndexA][1] = -1;
                    currentMapX = spawnTable[waveType + levelTemplates[emptyBytesA[phase]][0]][0];
                    currentMapY = spawnTable[waveType + levelTemplates[emptyBytesA[phase]][0]][1];
                    if(currentMapX % 2 == 1) {
                        currentMapX--;
                        if(currentMapX < 0) {
                            currentMapX = 0;
                        }
                    }
                    computeViewport();
                }
                screens.play(SoundPlayer.sfxId433, false);
                break;
            case 131:
                imageMain = null;
                menuIndex = (byte) (randomBelow(2) + 1);
                speakerId = -1;
                dialogLine = buildings[selectedSlot][1] == 6 ? (byte) 86 : (byte) (randomBelow(41) + 40);
                messageText = null;
                messageText = readText(1000 + dialogLine);
                break;
            case 13:
                cellHistory[0][0] = 0;
                cellHistory[1][0] = 0;
                cellHistory[2][0] = 0;
                break;
            case 14:
                flags[3] = false;
                historyFlags[0] = historyFlags[1] = historyFlags[2] = historyFlags[3] = historyFlags[4] = historyFlags[5] = historyFlags[6] = historyFlags[7] = historyFlags[8] = false;
                cellHistory[0][0] = 0;
                cellHistory[1][0] = 0;
                cellHistory[2][0] = 0;
                if(difficultyBase == 0 && phase != 2) {
                    gold = 3;
                } else {
                    gold = 6;
                }
                //draw three distinct values, redrawing on repeats
                for(byte i = 0; i < 3; i++) {
                    waveLevel = (byte) (randomBelow(gold));
                    if(historyFlags[waveLevel]) {
                        flags[3] = false;
                        while(!flags[3]) {
                            waveLevel = (byte) (randomBelow(gold));
                            if(!historyFlags[waveLevel]) {
                                cellHistory[i][1] = waveLevel;
                                historyFlags[waveLevel] = true;
                                flags[3] = true;
                                cellHistory[i][4] = waveLevel;
                            }
                        }
                    } else {
                        cellHistory[i][1] = waveLevel;
                        historyFlags[waveLevel] = true;
                        cellHistory[i][4] = waveLevel;
                    }
                }
                //shuffle the drawn values
                for(byte i = 0, temp = 0; i < 9; i++) {
                    gold = randomBelow(3);
                    waveLevel = cellHistory[gold][4];
                    cellHistory[gold][4] = cellHistory[temp][4];
                    cellHistory[temp][4] = waveLevel;
                    temp++;
                    if(temp >= 3) {
                        temp = 0;
                    }
                }
                historyFlags[0] = historyFlags[1] = historyFlags[2] = historyFlags[3] = historyFlags[4] = historyFlags[5] = historyFlags[6] = historyFlags[7] = historyFlags[8] = false;
                if(difficultyBase == 0) {
                    if(phase == 0) {
                        cellHistory[8][4] = 3;
                    } else {
                        cellHistory[8][4] = 9;
                    }
                } else {
                    cellHistory[8][4] = 9;
                }
                for(byte i = 0; i < 3; i++) {
                    waveLevel = (byte) randomBelow((int) cellHistory[8][4]);
                    if(historyFlags[waveLevel]) {
                        flags[3] = false;
                        while(!flags[3]) {
                            waveLevel = (byte) randomBelow((int) cellHistory[8][4]);
                            if(!historyFlags[waveLevel]) {
                                cellHistory[i + 3][2] = waveLevel;
                                historyFlags[waveLevel] = true;
                                flags[3] = true;
                            }
                        }
                    } else {
                        cellHistory[i + 3][2] = waveLevel;
                        historyFlags[waveLevel] = true;
                    }
                }
                cellHistory[8][0] = 0;
                cellHistory[8][1] = 0;
                waveLevel = 0;
                break;
            case 16:
                waveLevel = 0;
                break;
            case 17:
                waveLevel = 0;
                --speedLevel;
                break;
            case 20:
                selectedMenu = 0;
                screens.play(SoundPlayer.sfxId419b, false);
                break;
            case 217:
                waveLevel = 0;
                messageText = null;
                messageText = readText(700 + gold / 1000);
                break;
            case 219:
                selectedMenu = 0;
                menuIndex = 0;
                menuPage = 0;
                waveLevel = 0;
                if(buildings[selectedSlot][0] >= 7) {
                    upgradeLevel = 2;
                    break;
                }
                upgradeLevel = 1;
                break;
            case 222:
                selectedMenu = 0;
                menuIndex = 0;
                menuPage = 0;
                waveLevel = 0;
                upgradeLevel = 0;
                maxSlots = 3;
                break;
            case 120:
                if(menuIndex == 0) {
                    menuPage = emptyBytesA[phase];
                    statusText = readText(emptyBytesA[phase]);
                    break;
                }
                statusText = readText(menuIndex + 2);
                if(menuIndex == 2) {
                    menuPage = 4;
                    break;
                }
                if(menuIndex == 1) {
                    menuPage = 3;
                    break;
                }
                menuPage = (byte) (menuIndex + 4);
                break;
            case 240:
                imageMain = null;
                if(!gameOver) {
                    if(chapterIndex == 2 || chapterIndex == 8 || chapterIndex == 13) {
                        hasRecord = true;
                    }
                    byte text = tileGroups[chapterIndex][16];
                    if(bonusValue != 248 && text > -1 && text != 1) {
                        currentText = readStringArray(712 + tileGroups[chapterIndex][16]);
                        drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                        selectedMenu = 0;
                        bonusValue = 248;
                        screens.play(screenModes[phase], true);
                        return;
                    }
                    screens.play(SoundPlayer.sfxId438, false);
                }
                statusText = null;
                selectTextBlock(30 + chapterIndex);
                drawWrappedText(currentText[0], gameScreenWidth - 10, 43);
                if(!gameOver) {
                    specialEventId = 0;
                }
                menuPage = 0;
                selectedMenu = 0;
                break;
            case 48:
                lastCommand = 0;
                if(randomBelow(10) > 5) {
                    selectedMenu = EffectPainter.nextChoice();
                    if(selectedMenu > 0 && !addLevel(selectedMenu - 1)) {
                        selectedMenu = 0;
                    }
                    break;
                }
                selectedMenu = 0;
                break;
            case 241:
                imageMain = null;
                nextRound();
                selectedMenu = 0;
                if(pendingRewards > 0) {
                    pendingRewards = 0;
                }
                screens.play(SoundPlayer.sfxId426, true);
                break;
            case 244:
            case 380:
                for(byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                loadingStep = 8;
                selectedMenu = 0;
                if(state == 380) {
                    screens.play(SoundPlayer.sfxId438, false);
                }
                break;
            case 252:
                selectedMenu = 0;
                selectTextBlock(1);
                drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                screens.play(screenModes[phase], true);
                break;
            case 260:
                prizeTier = 0;
                selectedMenu = 0;
                prizeRound = 1;
                screens.play(SoundPlayer.sfxId438, false);
                collectedCount = 0;
                break;
            case 261:
                imageMain = null;
                lastCommand = 0;
                if(prizeTier == 0) {
                    prizeCount = 0;
                    grantPrize(8000000);
                } else if(prizeTier == 1) {
                    grantPrize(2000000);
                    prizeCount = collectedCount;
                } else if(prizeTier == 2) {
                    grantPrize(4000000);
                    prizeCount = collectedCount;
                    prizeTier = 2;
                }
                messageText = readText(prizeTier <= 2 ? 810 + prizeTier : 813);
                screens.play(SoundPlayer.sfxId438, false);
                break;
            case 262:
                messageText = readText(820);
                break;
            case 263:
                imageMain = null;
                currentText = readStringArray(703 + prizeTier);
                selectedMenu = 0;
                drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                screens.play(screenModes[phase], true);
                break;
            case 264:
                messageText = readText(800 + prizeTier);
                break;
            case 265:
                imageMain = null;
                currentText = readStringArray(711);
                selectedMenu = 0;
                drawWrappedText(currentText[0], gameScreenWidth - 10, 30);
                screens.play(screenModes[phase], true);
                break;
            case 266:
                menuIndex = 0;
                updateProgress();
                break;
            case 290:
                imageMain = null;
                timeLimit = 45;
                targetCount = (byte) (randomBelow(20) + 5);
                timerStart = System.currentTimeMillis();
                break;
            case 291:
                imageMain = null;
                menuPage = 0;
                break;
            case 390:
                if(paused) {
                    if(pendingState != 395 && pendingState != 392 && pendingState != 394) {
                        if(pendingState == 391) {
                            imageMain = null;
                            imageOverlay = null;
                            selectedSlot = pendingSlot;
                            bonusValue = pendingState;
                            switchMode(8, true);
                            return;
                        }
                        break;
                    }
                    selectedSlot = pendingSlot;
                    bonusValue = pendingState;
                    return;
                }
                resumeGame();
                screens.play(screenModes[phase], true);
                break;
            case 391:
                bonusValue = state;
                switchMode(8, true);
                imageMain = null;
                imageOverlay = null;
                paused = true;
                pendingState = state;
                pendingSlot = selectedSlot;
                return;
            case 392:
            case 394:
            case 395:
                paused = true;
                pendingState = state;
                pendingSlot = selectedSlot;
                break;
            case 1200:
                selectedMenu = 0;
                menuIndex = 0;
                menuPage = 0;
                scrollMax = 284;
                scrollPos = 0;
                collectedCount = 0;
                selectedMenu = 0;
                menuIndex = 0;
                imagesAd[0] = CachedImage.find(42);
                imagesAd[1] = CachedImage.find(43);
                width = imagesAd[1].getWidth() - 10;
                height = imagesAd[1].getHeight() - 10;
                drawWrappedText(currentText[0], width, height);
                screens.play(SoundPlayer.sfxId418, true);
                break;
        }

        bonusValue = state;
    }

}
