final class GameLoop extends GameData {
    static boolean loaded2 = false;
    static boolean busy2 = false;
    static final byte[] FRAME_DELAYS = new byte[]{7, 9, 11, 15, 20};
    static long lastFrameTime;

    // Dispatches a key press according to the current screen state.
    private void handleKey2(int key) {
        if (key == 141 || key == 50) {
            --textX;
            if (textX < 0) {
                textX = 0;
            }
        }

        switch (bonusValue) {
            case 0:
                switch (key) {
                    case 50:
                    case 141:
                        --animFrame;
                        return;
                    case 53:
                    case 148:
                        screens.stop();
                        setModeWith((byte) 10);
                        return;
                    case 56:
                    case 146:
                        ++animFrame;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (key) {
                    case 8:
                    case 42:
                        break;
                    case 53:
                    case 56:
                    case 146:
                    case 148:
                        if (textX + pageLines > lineCount) {
                            imageMain = null;
                            ++selectedMenu;
                            if (selectedMenu >= currentText.length) {
                                break;
                            }

                            drawWrappedText(currentText[selectedMenu], screenWidth - 10, 28);
                            return;
                        }

                        ++textX;
                        return;
                    default:
                        return;
                }

                applyStageEntry();
                return;
            case 4:
                if (key == 148 || key == 53) {
                    screens.play(SoundManager.noSound, false);

                    for (byte i = 0; i < imagesC.length; ++i) {
                        imagesC[i] = null;
                    }

                    setModeWith((byte) 2);
                    return;
                }

                return;
            case 6:
                switch (key) {
                    case 8:
                        imageOverlay = null;
                        gameOver = false;
                        screens.play(SoundManager.sfxId421, false);
                        advanceState((short) 390);
                        return;
                    case 50:
                    case 141:
                        --selectedMenu;
                        if (selectedMenu < 0) {
                            selectedMenu = 4;
                        }
                        break;
                    case 53:
                    case 148:
                        screens.play(SoundManager.sfxId420, false);
                        if (selectedMenu == 0) {
                            gameOver = false;
                            advanceState((short) 390);
                            return;
                        }
                        if (selectedMenu == 2) {
                            setMode((byte) 0);
                            openScreen((byte) 33);
                            return;
                        }
                        if (selectedMenu == 3) {
                            setMode((byte) 0);
                            openScreen((byte) 32);
                            return;
                        }
                        if (selectedMenu == 1) {
                            if (difficultyIndex == 2) {
                                selectStage((byte) 41);
                                return;
                            }
                            setMode((byte) 0);
                            openScreen((byte) 83);
                            return;
                        }
                        if (selectedMenu == 4) {
                            setMode((byte) 0);
                            openScreen((byte) 80);
                            return;
                        }
                        return;
                    case 56:
                    case 146:
                        ++selectedMenu;
                        if (selectedMenu > 4) {
                            selectedMenu = 0;
                        }
                        break;
                    default:
                        return;
                }

                screens.play(SoundManager.sfxId419, false);
                return;
            case 8:
                if (key == 148 || key == 53) {
                    bonusValue = 6;
                    selectedMenu = 0;
                    return;
                }

                return;
            case 9:
                switch (key) {
                    case 8:
                    case 42:
                        break;
                    case 53:
                    case 56:
                    case 146:
                    case 148:
                        if (textX + pageLines > lineCount) {
                            ++selectedMenu;
                            if (selectedMenu >= currentText.length) {
                                break;
                            }

                            drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                            return;
                        }

                        ++textX;
                        return;
                    default:
                        return;
                }

                imageMain = null;
                advanceState((short) 4);
                return;
            case 11:
                if (key >= 49 && key <= 57 && key - 49 <= 8) {
                    if (cellHistory[key - 49][0] == 2) {
                        cellHistory[key - 49][4] = 0;
                        cellHistory[key - 49][0] = 10;
                        --waveLevel;
                        --alertLevel;
                        if (alertLevel < 0) {
                            advanceState((short) 12);
                        }
                    } else if (cellHistory[key - 49][0] == 3) {
                        cellHistory[key - 49][0] = 4;
                        cellHistory[key - 49][4] = 0;
                    }

                    cellHistory[key - 49][2] = 1;
                    return;
                }

                return;
            case 12:
            case 18:
                if (key == 148 || key == 53) {
                    releaseImages();
                    addScore(totalScore * 50000);
                    if (difficultyIndex == 0) {
                        advanceState((short) 240);
                        return;
                    } else {
                        showStatusMessage();
                        tryAdvance();
                        return;
                    }
                }

                return;
            case 15:
                if (key >= 49 && key <= 57) {
                    waveLevel = -1;

                    for (byte i = 0; i < 3; i++) {
                        if (cellHistory[3 + i][2] == key - 49) {
                            waveLevel = i;
                        }
                    }

                    if (waveLevel > -1) {
                        if (cellHistory[cellHistory[8][0]][1] == cellHistory[waveLevel][4]) {
                            cellHistory[cellHistory[8][0]][0] = 1;
                        } else {
                            cellHistory[cellHistory[8][0]][0] = 2;
                            cellHistory[cellHistory[8][0]][0] = 2;
                            advanceState((short) 17);
                        }

                        ++cellHistory[8][0];
                        if (cellHistory[8][0] > 2) {
                            if (cellHistory[0][0] == 1 && cellHistory[1][0] == 1 && cellHistory[2][0] == 1) {
                                totalScore += 3;
                                if (cellHistory[8][1] < 0) {
                                    cellHistory[8][1] = 0;
                                }

                                advanceState((short) 16);
                                return;
                            }

                            advanceState((short) 17);
                            return;
                        }

                        return;
                    }

                    cellHistory[cellHistory[8][0]][0] = 2;
                    advanceState((short) 17);
                    return;
                }

                return;
            case 20:
                if (key != 141 && key != 50) {
                    if (key == 8) {
                        advanceState((short) 390);
                        return;
                    }

                    if (key == 146 || key == 56) {
                        ++selectedMenu;
                        if (selectedMenu > 5) {
                            selectedMenu = 0;
                        }

                        screens.play(SoundManager.sfxId419, false);
                        return;
                    }

                    if (key != 148 && key != 53) {
                        return;
                    }

                    if (selectedMenu == 0) {
                        advanceState((short) 100);
                    } else if (selectedMenu == 1) {
                        imageMain = null;
                        advanceState((short) 104);
                    } else if (selectedMenu == 2) {
                        if (difficultyIndex == 2) {
                            selectStage((byte) 46);
                        } else {
                            advanceState((short) 105);
                        }
                    } else if (selectedMenu == 3) {
                        advanceState((short) 102);
                    } else if (selectedMenu == 4) {
                        if (difficultyIndex == 1) {
                            selectStage((byte) 33);
                        } else {
                            gameOver = true;
                            if (difficultyIndex == 2) {
                                advanceState((short) 264);
                            } else {
                                advanceState((short) 240);
                            }
                        }
                    } else if (selectedMenu == 5) {
                        advanceState((short) 25);
                    }

                    screens.play(SoundManager.sfxId420, false);
                    return;
                }

                --selectedMenu;
                if (selectedMenu < 0) {
                    selectedMenu = 5;
                }

                screens.play(SoundManager.sfxId419, false);
                return;
            case 21:
            case 71:
                if (bonusValue == 71) {
                    switch (key) {
                        case 50:
                        case 141:
                            if (menuIndex % 3 == 0) {
                                selectedMenu -= 3;
                                screens.play(SoundManager.sfxId419, false);
                            }

                            --menuIndex;
                            if (menuIndex < 0) {
                                selectedMenu = (byte) (commandLabelsA.length - commandLabelsA.length % 3);
                                menuIndex = (byte) (commandLabelsA.length - 1);
                            }

                            return;
                        case 53:
                        case 148:
                            advanceState((short) 70);
                            return;
                        case 56:
                        case 146:
                            ++menuIndex;
                            if (menuIndex >= commandLabelsA.length) {
                                selectedMenu = 0;
                                menuIndex = 0;
                            } else if (menuIndex % 3 == 0) {
                                selectedMenu += 3;
                                screens.play(SoundManager.sfxId419, false);
                            }

                            return;
                        default:
                            break;
                    }
                }

                switch (key) {
                    case 8:
                        advanceState((short) 25);
                        return;
                    case 52:
                    case 142:
                        selectedMenu -= 3;
                        menuIndex -= 3;
                        if (selectedMenu < 0) {
                            selectedMenu = (byte) (commandLabelsA.length - commandLabelsA.length % 3);
                            menuIndex = (byte) (commandLabelsA.length - 1);
                        }
                        break;
                    case 54:
                    case 145:
                        selectedMenu += 3;
                        menuIndex += 3;
                        if (selectedMenu == commandLabelsA.length - commandLabelsA.length % 3) {
                            selectedMenu = (byte) (commandLabelsA.length - commandLabelsA.length % 3);
                            menuIndex = (byte) (commandLabelsA.length - 1);
                        } else if (selectedMenu > commandLabelsA.length) {
                            selectedMenu = 0;
                            menuIndex = 0;
                        }
                        break;
                    default:
                        return;
                }

                screens.play(SoundManager.sfxId419, false);
                return;
            case 22:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        advanceState((short) 21);
                        return;
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    ++menuPage;
                    if (menuPage > 3) {
                        imageMain = null;
                        advanceState((short) 21);
                        return;
                    }

                    drawWrappedText(currentText[menuPage], screenWidth - 10, 30);
                    return;
                }

                ++textX;
                return;
            case 24:
                if (key == 148 || key == 53) {
                    imageOverlay = null;
                    eventH = false;
                    imageMain = null;
                    if (rankIndex > 0 && rankIndex < 8) {
                        screens.play(SoundManager.noSound, false);
                        advanceState((short) 80);
                        return;
                    }

                    showStatusMessage();
                    tryAdvance();
                    return;
                }

                return;
            case 25:
                if (soundLoaded) {
                    switch (key) {
                        case 8:
                            soundLoaded = false;
                            return;
                        case 50:
                        case 141:
                            --animFrame;
                            return;
                        case 56:
                        case 146:
                            ++animFrame;
                            return;
                        default:
                            return;
                    }
                }

                switch (key) {
                    case 8:
                        advanceState((short) 20);
                        selectedMenu = 5;
                        break;
                    case 50:
                    case 56:
                    case 141:
                    case 146:
                        if (selectedMenu == 0) {
                            selectedMenu = 1;
                        } else {
                            selectedMenu = 0;
                        }
                        break;
                    case 53:
                    case 148:
                        if (selectedMenu == 0) {
                            advanceState((short) 21);
                        } else {
                            soundLoaded = true;
                            statusText = null;
                        }
                        break;
                    default:
                        break;
                }

                return;
            case 30:
                if (key == 148 || key == 53 || key == 146 || key == 56) {
                    if (textX + pageLines > lineCount) {
                        ++menuIndex;
                        if (menuIndex >= currentText.length) {
                            imageMain = null;
                            eventE = false;
                            showStatusMessage();
                            tryAdvance();
                            return;
                        }

                        drawWrappedText(currentText[menuIndex], screenWidth - 10, 30);
                        return;
                    }

                    ++textX;
                    return;
                }

                if (key == 8 || key == 42) {
                    imageMain = null;
                    eventE = false;
                    showStatusMessage();
                    tryAdvance();
                    return;
                }

                return;
            case 31:
            case 32:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        if (bonusValue == 32) {
                            pageTotal = 1;
                            saveOptions();
                            advanceState((short) 23);
                            return;
                        } else {
                            pageIndex = 1;
                            saveOptions();
                            advanceState((short) 10);
                            return;
                        }
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    ++selectedMenu;
                    if (selectedMenu >= currentText.length) {
                        imageMain = null;
                        if (bonusValue == 32) {
                            pageTotal = 1;
                            saveOptions();
                            advanceState((short) 23);
                            return;
                        } else {
                            pageIndex = 1;
                            saveOptions();
                            advanceState((short) 10);
                            return;
                        }
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }

                ++textX;
                return;
            case 40:
                if (key == 141 || key == 50) {
                    --animFrame;
                }

                if (key == 146 || key == 56) {
                    ++animFrame;
                }

                if (key == 148 || key == 53 || key == 8) {
                    imageMain = null;
                    statusText = null;
                    advanceState((short) 222);
                    return;
                }

                return;
            case 41:
                if (key == 148 || key == 53) {
                    waveLevel = 0;

                    for (byte i = 0; i < researchCosts.length; ++i) {
                        if (waveLevel == 0) {
                            if (researchCosts[i] > -1) {
                                researchCosts[i] = -1;
                                waveLevel = 1;
                            }
                        } else if (researchCosts[i] > -1) {
                            return;
                        }
                    }

                    imageMain = null;
                    statusText = null;
                    eventA = false;
                    showStatusMessage();
                    tryAdvance();
                    return;
                }

                return;
            case 42:
                if (key != 148 && key != 53) {
                    return;
                }

                imageMain = null;
                statusText = null;
                eventF = false;
                if (difficultyIndex == 1) {
                    chaosLevel = computeRank();
                    if (chaosLevel > -1) {
                        eventH = true;
                    }
                }

                showStatusMessage();
                tryAdvance();
                return;
            case 43:
                if (key != 148 && key != 53) {
                    return;
                }

                if (lastCommand < 2) {
                    return;
                }

                imageMain = null;
                statusText = null;
                eventC = false;
                EffectPainter.showAt(unitSlots[levelIndexB][4], unitSlots[levelIndexB][5], unitSlots[levelIndexB][0]);
                unitSlots[levelIndexB][9] = lastCount;
                imageMain = null;
                if (difficultyIndex == 2 && regionIndex == 1) {
                    advanceState((short) 261);
                    return;
                }

                showStatusMessage();
                tryAdvance();
                return;
            case 44:
                if (key != 148 && key != 53) {
                    return;
                }

                imageMain = null;
                statusText = null;
                eventD = false;
                if (difficultyIndex == 2 && (regionIndex == 2 || regionIndex == 3)) {
                    advanceState((short) 261);
                    return;
                }

                showStatusMessage();
                tryAdvance();
                return;
            case 46:
                if (key != 148 && key != 53 && key != 8) {
                    return;
                }

                if (bonusValue == 46) {
                    if (menuIndex < 2) {
                        return;
                    }

                    addStat(menuPage * 500000, (byte) 0);
                }

                imageMain = null;
                statusText = null;
                advanceState((short) 390);
                return;
            case 48:
                if (lastCommand < 2) {
                    return;
                }

                if (key == 148 || key == 53 || key == 8) {
                    imageMain = null;
                    advanceState((short) 390);
                    return;
                }

                return;
            case 50:
                switch (key) {
                    case 8:
                        regionIndex = 8;
                        setModeWith((byte) 8);
                        return;
                    case 148:
                        difficultyIndex = 2;
                        stage = 0;
                        setModeWith((byte) 0);
                        return;
                    default:
                        return;
                }
            case 60:
                switch (key) {
                    case 8:
                    case 42:
                        break;
                    case 53:
                    case 56:
                    case 146:
                    case 148:
                        if (textX + pageLines > lineCount) {
                            break;
                        }

                        ++textX;
                        return;
                    default:
                        return;
                }

                advanceState((short) 62);
                return;
            case 62:
                switch (key) {
                    case 53:
                    case 148:
                        subtractStat(lastDelta, (byte) 3);
                        showStatusMessage();
                        tryAdvance();
                        break;
                    default:
                        break;
                }

                return;
            case 70: {
                byte total = 0;

                for (byte i = 0; comboTableA[speedLevel][i] > -1; ++i) {
                    if (i % 2 == 1) {
                        total += comboTableA[speedLevel][i];
                    }
                }

                switch (key) {
                    case 52:
                    case 142:
                        if (waveActive) {
                            return;
                        }

                        --menuPage;
                        if (menuPage < 0) {
                            menuPage = (byte) (total - 1);
                        }

                        return;
                    case 53:
                    case 148:
                        if (!waveActive) {
                            waveActive = true;
                            waveLevel = menuIndex;
                            waveLevel = 0;
                            return;
                        }

                        advanceState((short) 390);
                        return;
                    case 54:
                    case 145:
                        if (waveActive) {
                            return;
                        }

                        ++menuPage;
                        if (menuPage >= total) {
                            menuPage = 0;
                        }

                        return;
                    default:
                        return;
                }
            }
            case 80:
                if (difficultyIndex == 0) {
                    if (key == 148) {
                        if (rankLevel % 2 == 1) {
                            advanceState((short) 10);
                        } else {
                            advanceState((short) 23);
                        }

                        return;
                    }

                    if (key == 8) {
                        advanceState((short) 240);
                    }

                    return;
                }

                if (key == 148) {
                    if (rankIndex % 2 == 1) {
                        advanceState((short) 10);
                    } else {
                        advanceState((short) 23);
                    }

                    return;
                }

                if (key == 8) {
                    showStatusMessage();
                    tryAdvance();
                }

                return;
            case 100:
                switch (key) {
                    case 8:
                        advanceState((short) 20);
                        return;
                    case 50:
                    case 141:
                        --menuIndex;
                        if (menuIndex < 0) {
                            --selectedMenu;
                            if (selectedMenu < 0) {
                                waveLevel = difficultyIndex == 1 ? (byte) 2 : phaseTiers[phase];
                                if (categoryCounts[waveLevel] >= 5) {
                                    selectedMenu = 4;
                                    menuIndex = 4;
                                    return;
                                }

                                selectedMenu = (byte) (categoryCounts[waveLevel] - 1);
                                menuIndex = (byte) (categoryRanges[selectedMenu][1] - 1);
                                speedLevel = (byte) (menuIndex + categoryRanges[selectedMenu][0]);
                                initSpecialCard(speedLevel);
                                updateCardList(speedLevel);
                                return;
                            }

                            menuIndex = (byte) (categoryRanges[selectedMenu][1] - 1);
                        }

                        speedLevel = (byte) (menuIndex + categoryRanges[selectedMenu][0]);
                        initSpecialCard(speedLevel);
                        menuPage = 0;
                        updateCardList(speedLevel);
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 52:
                    case 54:
                    case 142:
                    case 145:
                        screens.play(SoundManager.sfxId419, false);
                        advanceState((short) 101);
                        return;
                    case 53:
                    case 148:
                        if (selectedMenu < 4) {
                            speedLevel = (byte) (menuIndex + categoryRanges[selectedMenu][0]);
                            if (ownedFlags[speedLevel] == 0) {
                                if (typeCounts[3] != 0) {
                                    return;
                                }

                                if (countsTable[1] >= 30) {
                                    selectStage((byte) 3);
                                } else if (emptyIntTable[speedLevel][0] <= money) {
                                    selectStage((byte) 0);
                                } else {
                                    selectStage((byte) 2);
                                }
                            } else {
                                if (ownedFlags[speedLevel] == 1) {
                                    return;
                                }

                                if (typeCounts[3] != 0) {
                                    return;
                                }

                                if (money >= emptyIntTable[speedLevel][0] / 5) {
                                    advanceState((short) 108);
                                } else {
                                    selectStage((byte) 14);
                                }
                            }
                        }

                        screens.play(SoundManager.sfxId420, false);
                        return;
                    case 56:
                    case 146:
                        ++menuIndex;
                        if (menuIndex >= categoryRanges[selectedMenu][1]) {
                            ++selectedMenu;
                            menuIndex = 0;
                            waveLevel = difficultyIndex == 1 ? (byte) 2 : phaseTiers[phase];
                            if (categoryCounts[waveLevel] <= selectedMenu) {
                                selectedMenu = 0;
                            }
                        }

                        if (selectedMenu < 4) {
                            speedLevel = (byte) (menuIndex + categoryRanges[selectedMenu][0]);
                            initSpecialCard(speedLevel);
                            menuPage = 0;
                        }

                        updateCardList(speedLevel);
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    default:
                        return;
                }
            case 101:
                switch (key) {
                    case 8:
                        advanceState((short) 20);
                        return;
                    case 50:
                    case 141:
                        --menuIndex;
                        if (menuIndex < 0) {
                            --selectedMenu;
                            if (selectedMenu < 0) {
                                selectedMenu = 4;
                            }

                            menuIndex = (byte) (unitsTable[selectedMenu][1] - 1);
                        }

                        speedLevel = (byte) (menuIndex + unitsTable[selectedMenu][0]);
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 52:
                    case 54:
                    case 142:
                    case 145:
                        advanceState((short) 100);
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 53:
                    case 148:
                        if (countsTable[3] >= 60) {
                            selectStage((byte) 7);
                        } else if (money >= cardStats[speedLevel][0] * 10000) {
                            selectStage((byte) 4);
                        } else {
                            selectStage((byte) 6);
                        }

                        screens.play(SoundManager.sfxId420, false);
                        return;
                    case 56:
                    case 146:
                        ++menuIndex;
                        if (menuIndex >= unitsTable[selectedMenu][1]) {
                            ++selectedMenu;
                            menuIndex = 0;
                            if (selectedMenu >= 5) {
                                selectedMenu = 0;
                            }
                        }

                        speedLevel = (byte) (menuIndex + unitsTable[selectedMenu][0]);
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    default:
                        return;
                }
            case 102: {
                int sound;
                switch (key) {
                    case 8:
                        if (selectedMenu >= 2) {
                            imageMain = null;
                            menuIndex = selectedMenu;
                            selectedMenu = 0;
                            return;
                        }

                        if (waveActive) {
                            waveActive = false;
                            menuIndex = 0;
                            sound = SoundManager.sfxId421;
                            break;
                        }

                        bonusValue = 20;
                        selectedMenu = 3;
                        return;
                    case 50:
                    case 141:
                        if (waveActive) {
                            --menuIndex;
                            if (selectedMenu == 0) {
                                if (menuIndex < 0) {
                                    menuIndex = 4;
                                }
                            } else if (selectedMenu == 3) {
                                if (menuIndex < 0) {
                                    menuIndex = 4;
                                }
                            } else if (selectedMenu == 2 && menuIndex < 0) {
                                menuIndex = 3;
                            }
                        } else {
                            --selectedMenu;
                            if (selectedMenu < 0) {
                                selectedMenu = 1;
                            }

                            if (selectedMenu == 1) {
                                lastDelta = baseRate;
                            }
                        }

                        sound = SoundManager.sfxId419;
                        break;
                    case 52:
                    case 54:
                    case 142:
                    case 145:
                        if (!waveActive) {
                            advanceState((short) 103);
                            sound = SoundManager.sfxId419;
                            break;
                        }

                        return;
                    case 53:
                    case 148:
                        if (selectedMenu == 2) {
                            advanceState((short) 121);
                        } else if (selectedMenu == 3) {
                            advanceState((short) 122);
                        } else if (selectedMenu != 4) {
                            if (waveActive) {
                                if (selectedMenu == 0) {
                                    if (menuIndex <= 1) {
                                        advanceState((short) 120);
                                    } else {
                                        selectedMenu = menuIndex;
                                        menuIndex = 0;
                                        if (menuIndex == 4) {
                                            applySettings();
                                            imageMain = null;
                                        }
                                    }
                                } else if (selectedMenu == 2) {
                                    advanceState((short) 121);
                                } else if (selectedMenu == 3) {
                                    advanceState((short) 122);
                                }
                            } else if (selectedMenu == 1) {
                                lastDelta = baseRate;
                                advanceState((short) 220);
                                selectedMenu = 1;
                            } else {
                                waveActive = true;
                            }
                        }

                        sound = SoundManager.sfxId420;
                        break;
                    case 56:
                    case 146:
                        if (waveActive) {
                            ++menuIndex;
                            if (selectedMenu == 0) {
                                if (menuIndex > 4) {
                                    menuIndex = 0;
                                }
                            } else if (selectedMenu == 3) {
                                if (menuIndex > 4) {
                                    menuIndex = 0;
                                }
                            } else if (selectedMenu == 2 && menuIndex > 3) {
                                menuIndex = 0;
                            }
                        } else {
                            ++selectedMenu;
                            if (selectedMenu > 1) {
                                selectedMenu = 0;
                            }

                            if (selectedMenu == 1) {
                                lastDelta = baseRate;
                            }
                        }

                        sound = SoundManager.sfxId419;
                        break;
                    default:
                        return;
                }

                screens.play(sound, false);
                return;
            }
            case 103:
                switch (key) {
                    case 8:
                        bonusValue = 20;
                        selectedMenu = 3;
                        return;
                    case 52:
                    case 54:
                    case 142:
                    case 145:
                        advanceState((short) 102);
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 53:
                    case 148:
                        advanceState((short) 107);
                        screens.play(SoundManager.sfxId420, false);
                        return;
                    default:
                        return;
                }
            case 104:
                if (!loaded) {
                    if (key != 141 && key != 50) {
                        if (key == 8) {
                            bonusValue = 20;
                            selectedMenu = 1;
                            return;
                        }

                        if (key == 146 || key == 56) {
                            ++menuIndex;
                            if (menuIndex > 3) {
                                menuIndex = 0;
                            }

                            if (menuIndex < 3) {
                                imageOverlay = null;
                                statusText = readText(200 + menuIndex);
                            } else {
                                loaded = true;
                            }

                            screens.play(SoundManager.sfxId419, false);
                            return;
                        }

                        if (key != 148 && key != 53) {
                            return;
                        }

                        if (menuIndex < 3) {
                            speedLevel = menuIndex;
                            selectedMenu = -1;
                            menuIndex = -1;
                            advanceState((short) 391);
                            screens.play(SoundManager.sfxId420, false);
                            return;
                        }

                        loaded = true;
                        return;
                    }

                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }

                    if (menuIndex < 3) {
                        imageOverlay = null;
                        statusText = readText(200 + menuIndex);
                    } else {
                        loaded = true;
                    }

                    screens.play(SoundManager.sfxId419, false);
                    return;
                }

                switch (key) {
                    case 8:
                        bonusValue = 20;
                        selectedMenu = 1;
                        break;
                    case 50:
                    case 141:
                        menuIndex = 2;
                        loaded = false;
                        pendingAction = 0;
                        imageOverlay = null;
                        screens.play(SoundManager.sfxId419, false);
                        break;
                    case 52:
                    case 142:
                        --pendingAction;
                        if (pendingAction < 0) {
                            pendingAction = 3;
                        }

                        screens.play(SoundManager.sfxId419, false);
                        break;
                    case 53:
                    case 148:
                        if (pendingAction == 3 && rankIndex < 5) {
                            selectStage((byte) 55);
                        } else {
                            selectStage((byte) 54);
                        }
                        break;
                    case 54:
                    case 145:
                        ++pendingAction;
                        if (pendingAction > 3) {
                            pendingAction = 0;
                        }

                        screens.play(SoundManager.sfxId419, false);
                        break;
                    case 56:
                    case 146:
                        loaded = false;
                        menuIndex = 0;
                        pendingAction = 0;
                        imageOverlay = null;
                        screens.play(SoundManager.sfxId419, false);
                        break;
                    default:
                        break;
                }

                return;
            case 105:
                if (waveDone) {
                    int sound;
                    if (key == 8) {
                        waveDone = false;
                        sound = SoundManager.sfxId421;
                    } else if (key == 148 || key == 53) {
                        if (slotTable[menuPage][0] == -1) {
                            selectStage((byte) 17);
                        } else if (menuIndex == 0) {
                            if (slotTable[menuPage][0] == 19) {
                                selectStage((byte) 31);
                            } else if (slotTable[menuPage][0] == 20) {
                                advanceState((short) 119);
                            } else {
                                advanceState((short) 113);
                            }
                        } else {
                            advanceState((short) 106);
                        }

                        sound = SoundManager.sfxId420;
                    } else if (key == 142 || key == 52) {
                        --menuPage;
                        if (menuPage < 0) {
                            menuPage = 8;
                        }

                        sound = SoundManager.sfxId419;
                    } else if (key == 145 || key == 54) {
                        ++menuPage;
                        if (menuPage > 8) {
                            menuPage = 0;
                        }

                        return;
                    } else if (key != 141 && key != 50) {
                        if (key != 146 && key != 56) {
                            return;
                        }

                        menuPage = (byte) (menuPage >= 6 ? menuPage - 6 : menuPage + 3);
                        sound = SoundManager.sfxId419;
                    } else {
                        menuPage = (byte) (menuPage < 3 ? menuPage + 6 : menuPage - 3);
                        sound = SoundManager.sfxId419;
                    }

                    screens.play(sound, false);
                    return;
                }

                if (key == 8) {
                    bonusValue = 20;
                    selectedMenu = 2;
                    waveActive = false;
                    screens.play(SoundManager.sfxId421, false);
                    return;
                }

                if (key != 141 && key != 50) {
                    if (key != 146 && key != 56) {
                        if (key != 148 && key != 53) {
                            return;
                        }

                        screens.play(SoundManager.sfxId420, false);
                        if (menuIndex != 0 && menuIndex != 3) {
                            for (byte i = 0; i < 9; ++i) {
                                if (slotTable[i][0] < 0) {
                                    advanceState(menuIndex == 1 ? (short) 113 : (short) 114);
                                    return;
                                }
                            }

                            selectStage((byte) 21);
                            return;
                        }

                        waveDone = true;
                        return;
                    }

                    ++menuIndex;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }

                    screens.play(SoundManager.sfxId419, false);
                    menuPage = 0;
                    return;
                }

                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }

                screens.play(SoundManager.sfxId419, false);
                menuPage = 0;
                return;
            case 106:
                switch (key) {
                    case 8:
                        bonusValue = 105;
                        menuIndex = 3;
                        return;
                    case 53:
                    case 148:
                        if (iconTable[slotTable[menuPage][0]][1] > 0) {
                            addStat(16 > slotTable[menuPage][0] ? iconTable[slotTable[menuPage][0]][1] * 1000000 / 4
                                    : iconTable[slotTable[menuPage][0]][1] * 1000000, (byte) 3);
                        }

                        slotTable[menuPage][0] = -1;
                        selectStage((byte) 47);
                        return;
                    default:
                        return;
                }
            case 107:
                if (key == 8) {
                    screens.play(SoundManager.sfxId421, false);
                    advanceState((short) 103);
                    return;
                }

                if (key != 142 && key != 52 && key != 145 && key != 54) {
                    return;
                }

                selectedMenu = selectedMenu == 0 ? (byte) 1 : (byte) 0;
                screens.play(SoundManager.sfxId420, false);
                return;
            case 108:
                if (8 == key) {
                    bonusValue = 100;
                    return;
                }

                if (148 == key || 53 == key) {
                    subtractStat(emptyIntTable[speedLevel][0] / 5, (byte) 0);
                    ownedFlags[speedLevel] = 1;
                    bonusValue = 100;
                    unlockedFlags[speedLevel] = 1;
                }

                return;
            case 110:
            case 111:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        if (rankLevel == 2) {
                            hasRecord = false;
                            eventG = false;
                        } else if (bonusValue == 111) {
                            bonusStage = 1;
                            difficultyStep = 3;
                            phaseCounter = 0;
                            hasRecord = false;
                            eventG = false;
                            setColor(difficultyLevel);
                        }

                        advanceState((short) 390);
                        return;
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    ++selectedMenu;
                    imageMain = null;
                    if (selectedMenu >= currentText.length) {
                        imageMain = null;
                        if (rankLevel == 2) {
                            hasRecord = false;
                            eventG = false;
                        } else if (bonusValue == 111) {
                            bonusStage = 1;
                            difficultyStep = 3;
                            phaseCounter = 0;
                            hasRecord = false;
                            eventG = false;
                            setColor(difficultyLevel);
                        }

                        advanceState((short) 390);
                        return;
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }

                ++textX;
                return;
            case 113:
                switch (key) {
                    case 8:
                        bonusValue = 105;
                        menuIndex = waveLevel;
                        waveDone = waveLevel == 0;
                        waveLevel = 2;
                        return;
                    case 52:
                    case 142:
                        if (waveLevel == 1) {
                            --menuIndex;
                            if (menuIndex < 0) {
                                menuIndex = (byte) (iconTable.length - 1);
                            }
                            break;
                        }

                        return;
                    case 53:
                    case 148:
                        if (waveLevel == 0) {
                            if (slotTable[menuPage][0] != 7 && slotTable[menuPage][0] != 8 && slotTable[menuPage][0] != 18) {
                                if (slotTable[menuPage][0] == 15) {
                                    slotTable[menuPage][0] = -1;
                                    advanceState((short) 71);
                                    return;
                                }

                                speedLevel = menuPage;
                                advanceState((short) 394);
                                return;
                            }

                            if (tutorialStep) {
                                selectStage((byte) 39);
                                return;
                            } else {
                                selectStage((byte) 37);
                                return;
                            }
                        } else if (waveLevel == 1) {
                            if (menuIndex > iconTable.length - 6) {
                                return;
                            }

                            if (money < iconTable[menuIndex][1] * 1000000) {
                                selectStage((byte) 19);
                                return;
                            }

                            if (menuIndex >= 9 && menuIndex <= 11) {
                                for (byte i = 0; i < slotTable.length; ++i) {
                                    if (slotTable[i][0] == menuIndex) {
                                        selectStage((byte) (menuIndex + 33));
                                        return;
                                    }
                                }
                            }

                            selectStage((byte) 18);
                            return;
                        }

                        return;
                    case 54:
                    case 145:
                        if (waveLevel == 1) {
                            ++menuIndex;
                            if (menuIndex > iconTable.length - 1) {
                                menuIndex = 0;
                            }
                            break;
                        }

                        return;
                    default:
                        return;
                }

                screens.play(SoundManager.sfxId419, false);
                return;
            case 114:
                switch (key) {
                    case 8:
                        advanceState((short) 105);
                        menuIndex = 2;
                        return;
                    case 50:
                    case 141:
                        lastSlot += 2000000;
                        if (lastSlot > 10000000) {
                            lastSlot = 10000000;
                        }
                        break;
                    case 53:
                    case 148:
                        if (lastSlot <= money) {
                            subtractStat(lastSlot, (byte) 2);
                            advanceState((short) 115);
                            return;
                        }

                        selectStage((byte) 34);
                        return;
                    case 56:
                    case 146:
                        lastSlot -= 2000000;
                        if (lastSlot < 2000000) {
                            lastSlot = 2000000;
                        }
                        break;
                    default:
                        return;
                }

                screens.play(SoundManager.sfxId423, false);
                return;
            case 116:
                if (key == 148 || key == 53) {
                    if (penaltyTable[0][0] == 3 && penaltyTable[1][0] == 3 && penaltyTable[2][0] == 3) {
                        return;
                    }

                    if (slotLocked) {
                        bonusTable[2][1] = menuIndex;
                        bonusTable[1][1] = menuIndex;
                        bonusTable[0][1] = menuIndex;
                    } else {
                        bonusTable[0][1] = (byte) randomBelow(21);
                        bonusTable[1][1] = (byte) randomBelow(21);
                        bonusTable[2][1] = (byte) randomBelow(21);
                        if (bonusTable[0][0] == bonusTable[1][0] && bonusTable[0][0] == bonusTable[2][0]) {
                            if (bonusTable[0][0] == 0) {
                                bonusTable[0][0] = 1;
                            } else {
                                bonusTable[0][0] = 0;
                            }
                        }
                    }

                    penaltyTable[0][0] = 3;
                    penaltyTable[0][1] = 0;
                    penaltyTable[1][0] = 3;
                    penaltyTable[1][1] = 0;
                    penaltyTable[2][0] = 3;
                    penaltyTable[2][1] = 0;
                    return;
                }

                return;
            case 117:
                if (key == 148 || key == 53) {
                    for (byte i = 0; i < 9; ++i) {
                        if (slotTable[i][0] < 0) {
                            advanceState((short) 114);
                            return;
                        }
                    }

                    advanceState((short) 105);
                    return;
                }

                return;
            case 118:
                if (key == 148 || key == 53) {
                    advanceState((short) 114);
                }

                return;
            case 119:
                if (key == 148 || key == 53) {
                    advanceState((short) 390);
                }

                return;
            case 120:
                if (key == 8) {
                    menuPage = 0;
                    statusText = null;
                    bonusValue = 102;
                    screens.play(SoundManager.sfxId420, false);
                    return;
                }

                if (key != 142 && key != 52) {
                    if (key == 145 || key == 54) {
                        if (menuIndex == 2) {
                            ++menuPage;
                            if (menuPage > 6) {
                                menuPage = 4;
                            }

                            screens.play(SoundManager.sfxId419, false);
                        }

                        return;
                    }

                    if (key != 141 && key != 50) {
                        if (key != 146 && key != 56) {
                            return;
                        }

                        ++animFrame;
                        return;
                    }

                    --animFrame;
                    return;
                }

                if (menuIndex == 2) {
                    --menuPage;
                    if (menuPage < 4) {
                        menuPage = 6;
                    }

                    screens.play(SoundManager.sfxId419, false);
                }

                return;
            case 121:
            case 122:
                if (key == 8) {
                    bonusValue = 102;
                    screens.play(SoundManager.sfxId420, false);
                }

                return;
            case 131:
                if (key == 141 || key == 50) {
                    --animFrame;
                }

                if (key == 146 || key == 56) {
                    ++animFrame;
                }

                if (key == 148 || key == 53 || key == 8) {
                    imageMain = null;
                    bonusValue = 219;
                }

                return;
            case 217:
                if (waveLevel == 0) {
                    switch (key) {
                        case 8:
                            advanceState((short) 220);
                            break;
                        case 53:
                        case 148:
                            baseRate = (short) lastDelta;
                            waveLevel = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (key) {
                        case 8:
                        case 53:
                        case 148:
                            advanceState((short) 102);
                            selectedMenu = 1;
                            break;
                        default:
                            break;
                    }
                }

                return;
            case 219: {
                byte entry = soundTable[soundIndex][lastDelta];
                switch (key) {
                    case 8:
                        advanceState((short) 390);
                        waveLevel = 0;
                        return;
                    case 50:
                    case 141:
                        --menuPage;
                        if (menuPage < 0) {
                            menuPage = (byte) (volumeStep[soundIndex] - 1);
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 53:
                    case 148:
                        switch (entry) {
                            case 0:
                                advanceState((short) 131);
                                break;
                            case 1:
                                if (difficultyIndex == 2) {
                                    selectStage((byte) 29);
                                } else {
                                    selectStage((byte) 11);
                                }
                                break;
                            default:
                                break;
                        }

                        if (entry == 2) {
                            return;
                        }

                        screens.play(SoundManager.sfxId420, false);
                        return;
                    case 56:
                    case 146:
                        ++menuPage;
                        if (menuPage >= volumeStep[soundIndex]) {
                            menuPage = 0;
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    default:
                        return;
                }
            }
            case 220: {
                int sound;
                switch (key) {
                    case 8:
                        advanceState((short) 102);
                        selectedMenu = 1;
                        sound = SoundManager.sfxId421;
                        break;
                    case 52:
                    case 142:
                        lastDelta -= 1000;
                        if (lastDelta < 0) {
                            lastDelta = 0;
                        }

                        sound = SoundManager.sfxId419;
                        break;
                    case 53:
                    case 148:
                        advanceState((short) 217);
                        sound = SoundManager.sfxId420;
                        break;
                    case 54:
                    case 145:
                        lastDelta += 1000;
                        if (lastDelta > 4000) {
                            lastDelta = 4000;
                        }

                        sound = SoundManager.sfxId419;
                        break;
                    default:
                        return;
                }

                screens.play(sound, false);
                return;
            }
            case 222:
                switch (key) {
                    case 8:
                        if (!waveActive) {
                            advanceState((short) 390);
                        }

                        waveActive = false;
                        waveLevel = 0;
                        break;
                    case 50:
                    case 141:
                        --menuPage;
                        if (menuPage < 0) {
                            menuPage = (byte) (volumeStep[soundIndex] - 1);
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 53:
                    case 148:
                        if (soundTable[0][menuPage] == 0) {
                            advanceState((short) 40);
                        } else if (soundTable[0][menuPage] == 1) {
                            if (difficultyIndex == 2) {
                                selectStage((byte) 28);
                            } else {
                                selectStage((byte) 8);
                            }
                        }

                        if (soundTable[0][menuPage] != 2) {
                            screens.play(SoundManager.sfxId420, false);
                            return;
                        }
                        break;
                    case 56:
                    case 146:
                        ++menuPage;
                        if (menuPage >= volumeStep[soundIndex]) {
                            menuPage = 0;
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    default:
                        break;
                }

                return;
            case 227:
                if (volumeIndex != 48 && volumeIndex != 49 && volumeIndex != 50 && volumeIndex != 24 && volumeIndex != 25 && volumeIndex != 32) {
                    if (volumeIndex == 54) {
                        if (key != 148 && key != 53) {
                            if (key != 8) {
                                return;
                            }
                        } else {
                            currentTheme = pendingAction;
                        }

                        bonusValue = 104;
                        return;
                    }

                    if (volumeIndex == 55) {
                        if (key == 148 || key == 53 || key == 8) {
                            bonusValue = 104;
                        }

                        return;
                    }

                    if (volumeIndex == 47) {
                        if (key == 148 || key == 53) {
                            advanceState((short) 105);
                            bonusValue = 105;
                            menuIndex = 3;
                            waveDone = true;
                        }

                        return;
                    }

                    if (volumeIndex == 38) {
                        if (key == 148 || key == 53) {
                            advanceState((short) 105);
                            waveDone = true;
                        }

                        return;
                    }

                    if (key == 8) {
                        bonusValue = previousState;
                        if (previousState == 390) {
                            screens.play(screenModes[phase], true);
                        }

                        return;
                    }

                    if (volumeIndex == 31) {
                        slotTable[menuPage][0] = -1;
                        refreshUnits();
                        setStage((byte) 32);
                        return;
                    }

                    if (volumeIndex == 26) {
                        unitStatsSlots[gridA[cursorRow][cursorCol]][3] -= iconTable[unitSlots[gridA[cursorRow][cursorCol]][7]][4];
                        if (unitStatsSlots[gridA[cursorRow][cursorCol]][3] < unitStatsSlots[gridA[cursorRow][cursorCol]][2]) {
                            unitStatsSlots[gridA[cursorRow][cursorCol]][2] = unitStatsSlots[gridA[cursorRow][cursorCol]][3];
                        }

                        if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                            unitStatsSlots[gridA[cursorRow][cursorCol]][3] += iconTable[slotTable[speedLevel][0]][4];
                            EffectPainter.unitEffect(gridA[cursorRow][cursorCol], (byte) 8);
                            unitStatsSlots[gridA[cursorRow][cursorCol]][2] = unitStatsSlots[gridA[cursorRow][cursorCol]][3];
                        }

                        unitSlots[gridA[cursorRow][cursorCol]][7] = slotTable[speedLevel][0];
                        unitSlots[gridA[cursorRow][cursorCol]][11] = iconTable[slotTable[speedLevel][0]][5];
                        slotTable[speedLevel][0] = -1;
                        screens.play(SoundManager.sfxId425, false);
                        selectStage((byte) 24);
                        return;
                    }

                    if (volumeIndex == 35) {
                        buildingStats[gridA[cursorRow][cursorCol] - 30][3] -= iconTable[buildingSlots[gridA[cursorRow][cursorCol] - 30][5]][4];
                        if (buildingStats[gridA[cursorRow][cursorCol] - 30][3] < buildingStats[gridA[cursorRow][cursorCol] - 30][2]) {
                            buildingStats[gridA[cursorRow][cursorCol] - 30][2] = buildingStats[gridA[cursorRow][cursorCol] - 30][3];
                        }

                        if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                            buildingStats[gridA[cursorRow][cursorCol] - 30][3] += iconTable[slotTable[speedLevel][0]][4];
                            EffectPainter.buildingEffect((byte) (gridA[cursorRow][cursorCol] - 30), (byte) 8);
                            buildingStats[gridA[cursorRow][cursorCol] - 30][2] = buildingStats[gridA[cursorRow][cursorCol] - 30][3];
                        }

                        buildingSlots[gridA[cursorRow][cursorCol] - 30][5] = slotTable[speedLevel][0];
                        buildingSlots[gridA[cursorRow][cursorCol] - 30][7] = iconTable[slotTable[speedLevel][0]][5];
                        slotTable[speedLevel][0] = -1;
                        selectStage((byte) 25);
                        screens.play(SoundManager.sfxId425, false);
                        return;
                    }

                    if (volumeIndex != 1 && volumeIndex != 5) {
                        if (volumeIndex == 18) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            for (byte i = 0; i < 9; ++i) {
                                if (slotTable[i][0] != -1) {
                                    continue;
                                }

                                slotTable[i][0] = menuIndex;
                                if (menuIndex >= 9 && menuIndex <= 11) {
                                    slotTable[i][1] = iconTable[menuIndex][4];
                                } else {
                                    slotTable[i][1] = iconTable[menuIndex][5];
                                }
                                break;
                            }

                            subtractStat(1000000 * iconTable[menuIndex][1], (byte) 2);
                            setStage((byte) 20);
                            return;
                        }

                        if (volumeIndex == 20) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            for (byte i = 0; i < 9; ++i) {
                                if (slotTable[i][0] == -1) {
                                    bonusValue = previousState;
                                    if (previousState == 390) {
                                        screens.play(screenModes[phase], true);
                                    }

                                    return;
                                }
                            }

                            advanceState((short) 105);
                            return;
                        }

                        if (volumeIndex == 0) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            advanceState((short) 395);
                            return;
                        }

                        if (volumeIndex == 4) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            advanceState((short) 392);
                            return;
                        }

                        if (volumeIndex == 8) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            EffectPainter.unitEffect(speedLevel, (byte) 13);
                            advanceState((short) 390);
                            return;
                        }

                        if (volumeIndex == 11) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            gridA[cursorRow][cursorCol] = -1;
                            gridB[cursorRow][cursorCol] = -1;
                            EffectPainter.buildingEffect(speedLevel, (byte) 13);
                            advanceState((short) 390);
                            return;
                        }

                        if (volumeIndex == 37) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            if (slotTable[menuPage][0] == 7) {
                                stageCount = -2;
                            } else if (slotTable[menuPage][0] == 8) {
                                stageCount = -1;
                            } else if (slotTable[menuPage][0] == 18) {
                                stageCount = -3;
                            }

                            slotTable[menuPage][0] = -1;
                            tutorialStep = true;
                            weatherLevel = 0;
                            setStage((byte) 38);
                            return;
                        }

                        if (key != 148 && key != 53) {
                            return;
                        }

                        bonusValue = previousState;
                        if (previousState == 390) {
                            screens.play(screenModes[phase], true);
                        }

                        return;
                    }

                    if (key != 148 && key != 53) {
                        return;
                    }

                    resetFlags();
                    advanceState((short) 390);
                    return;
                }

                if (key == 148 || key == 53) {
                    resetFlags();
                    advanceState((short) 390);
                }

                return;
            case 240:
                switch (key) {
                    case 8:
                    case 53:
                    case 148:
                        if (menuPage < 2) {
                            return;
                        }

                        imageMain = null;
                        if (!gameOver) {
                            maxEnergyBase = 0;
                            saveSlot = 1;
                            lastHint = phase;
                            lastChoice = rankLevel;
                            saveGame();
                            advanceState((short) 244);
                            return;
                        }

                        gameOver = false;
                        bonusValue = 20;
                        selectedMenu = 4;
                        return;
                    case 50:
                    case 141:
                        --animFrame;
                        return;
                    case 52:
                    case 142:
                        --selectedMenu;
                        if (selectedMenu < 0) {
                            selectedMenu = (byte) (currentText.length - 1);
                            return;
                        }
                        break;
                    case 54:
                    case 145:
                        ++selectedMenu;
                        if (selectedMenu >= currentText.length) {
                            selectedMenu = 0;
                            return;
                        }
                        break;
                    case 56:
                    case 146:
                        ++animFrame;
                        return;
                    default:
                        return;
                }

                screens.play(SoundManager.sfxId419, false);
                return;
            case 242:
                if (key == 148 || key == 53) {
                    imageMain = null;
                    advanceState((short) 9);
                    return;
                }

                return;
            case 244:
            case 260:
            case 380:
                if (key == 148 || key == 53) {
                    selectedMenu = 40;
                    return;
                }

                return;
            case 248:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        advanceState((short) 240);
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    imageMain = null;
                    ++selectedMenu;
                    if (selectedMenu >= currentText.length) {
                        advanceState((short) 240);
                        return;
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 28);
                    return;
                }

                ++textX;
                return;
            case 249:
                if (key == 148 || key == 53) {
                    if (selectedMenu < 25) {
                        selectedMenu = 25;
                        return;
                    }

                    imageMain = null;
                    lastDelta = 0;
                    if (rankLevel != 5 && rankLevel != 10 && rankLevel != 15) {
                        screens.play(SoundManager.noSound, false);
                        advanceState((short) 80);
                        return;
                    }

                    if (-1 < cellValue(phase, stage)) {
                        drawWrappedText(currentText[0], screenWidth - 10, 30);
                        setMode((byte) rewardTable[resultCode][8]);
                        advanceState(rewardTable[resultCode][9]);
                        if (rankLevel == 15) {
                            applyStageEntry();
                        }

                        return;
                    }

                    advanceState((short) 240);
                    return;
                }

                return;
            case 252:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        sortMode = 1;
                        saveOptions();
                        advanceState((short) 380);
                        return;
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    ++selectedMenu;
                    imageMain = null;
                    if (selectedMenu >= currentText.length) {
                        imageMain = null;
                        sortMode = 1;
                        saveOptions();
                        advanceState((short) 380);
                        return;
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }

                ++textX;
                return;
            case 261:
                if (regionIndex >= 4) {
                    if (lastCommand < 4) {
                        return;
                    }
                } else if (lastCommand < 2) {
                    return;
                }

                if (key == 148 || key == 53) {
                    ++regionIndex;
                    advanceState((short) 263);
                    return;
                }

                return;
            case 262:
                if (key == 148 || key == 53) {
                    advanceState((short) 4);
                    return;
                }

                return;
            case 263:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        if (regionIndex == 2 && selectedMenu < 1) {
                            ++selectedMenu;
                            advanceState((short) 266);
                            return;
                        }

                        if (regionIndex == 0) {
                            spellSlots[0][3] = 0;
                            spellSlots[0][2] = 0;
                            spellSlots[0][0] = 2;
                            spellSlots[0][1] = 16;
                        }

                        if (regionIndex > 6) {
                            setModeWith((byte) 8);
                            return;
                        }

                        advanceState((short) 264);
                        return;
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    imageMain = null;
                    ++selectedMenu;
                    if (regionIndex == 2 && selectedMenu == 1) {
                        drawWrappedText(currentText[selectedMenu], screenWidth - 10, 28);
                        advanceState((short) 266);
                        return;
                    }

                    if (selectedMenu >= currentText.length) {
                        if (regionIndex == 0) {
                            spellSlots[0][3] = 0;
                            spellSlots[0][2] = 0;
                            spellSlots[0][0] = 2;
                            spellSlots[0][1] = 16;
                        }

                        if (regionIndex > 6) {
                            setModeWith((byte) 8);
                            return;
                        }

                        advanceState((short) 264);
                        return;
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 28);
                    return;
                }

                ++textX;
                return;
            case 264:
                if (key == 148 || key == 53 || key == 8) {
                    imageMain = null;
                    statusText = null;
                    gameOver = false;
                    if (gameOver) {
                        bonusValue = 20;
                        selectedMenu = 4;
                        gameOver = false;
                        return;
                    }

                    advanceState((short) 390);
                    return;
                }

                return;
            case 265:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        advanceState((short) 261);
                    }

                    return;
                }

                if (textX + pageLines > lineCount) {
                    imageMain = null;
                    ++selectedMenu;
                    if (selectedMenu >= currentText.length) {
                        advanceState((short) 261);
                        return;
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }

                ++textX;
                return;
            case 290:
                if (key == 148 || key == 53) {
                    imageMain = null;

                    int diff = moodLevel - dayCount;
                    if (diff < 0) {
                        diff = -diff;
                    }

                    if (diff > 45) {
                        diff = 45;
                    }

                    unitStatsSlots[speedLevel][3] = unitStatsSlots[speedLevel][2] = (short) (statValues[cardDefsTable[unitSlots[speedLevel][0]][1]] - diff * 2);
                    screens.play(SoundManager.sfxId420, false);
                    advanceState((short) 291);
                    return;
                }

                return;
            case 291:
                if (key == 148 || key == 53) {
                    imageMain = null;
                    advanceState((short) 390);
                    return;
                }

                return;
            case 390:
                handleAction(key);
                return;
            case 391:
                if (key == 8) {
                    imageMain = null;
                    imageOverlay = null;
                    resetFlags();
                    advanceState((short) 390);
                } else if (key == 35) {
                    imageOverlay = null;
                    byte cell = gridA[cursorRow][cursorCol];
                    if (cell >= 30) {
                        speedLevel = 1;
                    } else if (cell > -1) {
                        ++speedLevel;
                        if (speedLevel == 1) {
                            speedLevel = 2;
                        }

                        if (speedLevel > 2) {
                            speedLevel = 0;
                        }
                    } else {
                        ++speedLevel;
                        if (speedLevel > 2) {
                            speedLevel = 0;
                        }
                    }

                    placeType = speedLevel;
                    selectedMenu = -1;
                    menuIndex = -1;
                    advanceState((short) 391);
                    screens.play(SoundManager.sfxId420, false);
                } else if (key == 148 || key == 53) {
                    cameraLocked = true;
                }

                handleKeyPress2(key);
                return;
            case 392:
                switch (key) {
                    case 8:
                        selectStage((byte) 5);
                        break;
                    case 53:
                    case 148:
                        if (!isFree((byte) cursorCol, (byte) cursorRow)) {
                            return;
                        }

                        if (hasPendingIncome) {
                            if (difficultyIndex == 2) {
                                if (regionIndex == 1) {
                                    advanceState((short) 262);
                                    return;
                                }

                                if (regionIndex == 2) {
                                    if (speedLevel != 0) {
                                        advanceState((short) 262);
                                        return;
                                    }
                                } else if (regionIndex == 3 && (speedLevel > 3 || speedLevel < 1)) {
                                    advanceState((short) 262);
                                    return;
                                }

                                if (regionIndex <= 6 && countAdjacent(cursorCol, cursorRow, true) != unitSlots[0][9]) {
                                    selectStage((byte) 36);
                                    return;
                                }
                            }

                            resetFlags();
                            subtractStat(cardStats[speedLevel][0] * 10000, (byte) 0);
                            spawnEffect(speedLevel, (byte) cursorCol, (byte) cursorRow, (byte) 3);
                            screens.play(SoundManager.placeSound, false);
                            advanceState((short) 390);
                        }
                        break;
                    default:
                        break;
                }

                handleKeyPress2(key);
                return;
            case 394:
                if (key == 8) {
                    resetFlags();
                    advanceState((short) 390);
                } else if (key == 148 || key == 53) {
                    if (slotTable[speedLevel][0] >= 9 && slotTable[speedLevel][0] <= 11) {
                        waveActive = true;
                        --slotTable[speedLevel][1];
                        screens.play(SoundManager.sfxId419d, false);
                        if (bonusStage == 2) {
                            for (byte i = 0; i < 5; ++i) {
                                if (spellSlots[i][0] == cursorCol && spellSlots[i][1] == cursorRow && spellSlots[i][2] > -1
                                        && spellSlots[i][3] == slotTable[speedLevel][0] - 8) {
                                    --spellSlots[i][4];
                                    spellSlots[i][5] = 1;
                                    screens.play(SoundManager.sfxId436, false);
                                    if (spellSlots[i][4] <= 0) {
                                        resetSlot(i);
                                        --difficultyStep;
                                    }
                                    break;
                                }
                            }

                            if (difficultyStep <= 0) {
                                bonusStage = 3;
                                phaseCounter = 0;
                                if (difficultyIndex == 0 && (rankLevel == 8 || rankLevel == 13)) {
                                    eventB = false;
                                }
                            }
                        }

                        if (slotTable[speedLevel][1] <= 0) {
                            slotTable[speedLevel][0] = -1;
                            resetFlags();
                            advanceState((short) 390);
                        }

                        return;
                    }

                    if (iconTable[slotTable[speedLevel][0]][2] == 4) {
                        byte owner = -1;
                        if (gridA[cursorRow][cursorCol] >= 0 && gridA[cursorRow][cursorCol] < 30) {
                            owner = unitSlots[gridA[cursorRow][cursorCol]][9];
                        } else if (gridA[cursorRow][cursorCol] >= 30 && gridA[cursorRow][cursorCol] < 100) {
                            owner = buildingSlots[gridA[cursorRow][cursorCol] - 30][4];
                        }

                        if (owner <= -1) {
                            selectStage((byte) 53);
                            return;
                        }

                        switch (slotTable[speedLevel][0]) {
                            case 12:
                                if (slotUses(owner) < 1) {
                                    selectStage((byte) 52);
                                } else {
                                    resetFlags();
                                    slotTable[speedLevel][0] = -1;
                                    selectStage((byte) 49);
                                }
                                return;
                            case 13:
                                if (slotCharges(owner) < 1) {
                                    selectStage((byte) 51);
                                } else {
                                    resetFlags();
                                    slotTable[speedLevel][0] = -1;
                                    selectStage((byte) 48);
                                }
                                return;
                            case 14:
                                slotUses(owner);
                                slotCharges(owner);
                                resetFlags();
                                slotTable[speedLevel][0] = -1;
                                selectStage((byte) 50);
                                return;
                            default:
                                break;
                        }
                    }

                    if (gridA[cursorRow][cursorCol] >= 0 && gridA[cursorRow][cursorCol] < 30) {
                        if (iconTable[slotTable[speedLevel][0]][2] == 1) {
                            volumeIndex = mapType(unitSlots[gridA[cursorRow][cursorCol]][1]);
                            if (volumeIndex == -1) {
                                if (unitSlots[gridA[cursorRow][cursorCol]][7] > -1) {
                                    selectStage((byte) 26);
                                } else {
                                    unitSlots[gridA[cursorRow][cursorCol]][7] = slotTable[speedLevel][0];
                                    unitSlots[gridA[cursorRow][cursorCol]][11] = iconTable[slotTable[speedLevel][0]][5];
                                    if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                                        unitStatsSlots[gridA[cursorRow][cursorCol]][3] += iconTable[slotTable[speedLevel][0]][4];
                                        EffectPainter.unitEffect(gridA[cursorRow][cursorCol], (byte) 8);
                                        unitStatsSlots[gridA[cursorRow][cursorCol]][2] = unitStatsSlots[gridA[cursorRow][cursorCol]][3];
                                    }

                                    slotTable[speedLevel][0] = -1;
                                    screens.play(SoundManager.sfxId425, false);
                                    selectStage((byte) 24);
                                }
                            } else {
                                selectStage(volumeIndex);
                            }
                        } else {
                            selectStage((byte) 22);
                        }
                    } else if (gridA[cursorRow][cursorCol] >= 30 && gridA[cursorRow][cursorCol] < 100) {
                        if (iconTable[slotTable[speedLevel][0]][2] == 0) {
                            if (buildingSlots[gridA[cursorRow][cursorCol] - 30][0] >= 7) {
                                selectStage((byte) 27);
                                return;
                            }

                            volumeIndex = mapType(buildingSlots[gridA[cursorRow][cursorCol] - 30][1]);
                            if (volumeIndex == -1) {
                                if (buildingSlots[gridA[cursorRow][cursorCol] - 30][5] <= -1) {
                                    buildingSlots[gridA[cursorRow][cursorCol] - 30][5] = slotTable[speedLevel][0];
                                    buildingSlots[gridA[cursorRow][cursorCol] - 30][7] = iconTable[slotTable[speedLevel][0]][5];
                                    if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                                        buildingStats[gridA[cursorRow][cursorCol] - 30][3] += iconTable[slotTable[speedLevel][0]][4];
                                        buildingStats[gridA[cursorRow][cursorCol] - 30][2] = buildingStats[gridA[cursorRow][cursorCol] - 30][3];
                                        EffectPainter.buildingEffect((byte) (gridA[cursorRow][cursorCol] - 30), (byte) 8);
                                    }

                                    slotTable[speedLevel][0] = -1;
                                    selectStage((byte) 25);
                                    screens.play(SoundManager.sfxId425, false);
                                } else {
                                    selectStage((byte) 35);
                                }
                            } else {
                                selectStage(volumeIndex);
                            }
                        } else {
                            selectStage((byte) 23);
                        }
                    }
                }

                handleKeyPress2(key);
                return;
            case 395:
                switch (key) {
                    case 8:
                        selectStage((byte) 1);
                        break;
                    case 53:
                    case 148:
                        if (!canPlace(cursorCol, cursorRow, speedLevel)) {
                            return;
                        }

                        if (hasPendingIncome) {
                            if (countAdjacent(cursorCol, cursorRow, false) >= 5) {
                                selectStage((byte) 30);
                                break;
                            }

                            resetFlags();
                            speedLevel = spawnUnit(speedLevel, (byte) cursorCol, (byte) cursorRow);
                            subtractStat(emptyIntTable[cardDefsTable[unitSlots[speedLevel][0]][1]][0], (byte) 0);
                            advanceState((short) 290);
                            screens.play(SoundManager.placeSound, false);
                        }
                        break;
                    default:
                        break;
                }

                handleKeyPress2(key);
                return;
            case 1200:
                switch (key) {
                    case 50:
                    case 141:
                        --animFrame;
                        return;
                    case 53:
                    case 148:
                        screens.play(SoundManager.noSound, false);
                        setModeWith((byte) 2);
                        break;
                    case 56:
                    case 146:
                        ++animFrame;
                        return;
                    default:
                        break;
                }

                return;
            default:
                return;
        }
    }
}
