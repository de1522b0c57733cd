import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class GameLoop extends GameData {

    static boolean loaded2 = false;
    static boolean busy2 = false;
    static final byte[] FRAME_DELAYS = new byte[]{7, 9, 11, 15, 20};
    static long lastFrameTime;

    private void recordStep(byte slot, byte col, byte row, byte flag) {
        slotPlans[planCount][0] = slot;
        slotPlans[planCount][1] = col;
        slotPlans[planCount][2] = row;
        slotPlans[planCount][3] = flag;
        if (flag == 2) {
            spawnEffect((byte) (slot + 100), (byte) 0, row, col);
        } else if (flag == 0) {
            spawnEffect((byte) (slot + 30), (byte) 0, row, col);
        }
        planCount++;
        sortCards();
    }

    private void applyStageEntry() {
        imageMain = null;
        screens.play(Sounds.noSound, false);

        if (rewardTable[resultCode][7] == 0) {

            phase = (byte) rewardTable[resultCode][5];
            stage = (byte) rewardTable[resultCode][6];

            byte setModeVar = 0;
            if (rewardTable[resultCode][4] == 1200) {
                autoPlay = true;
                saveOptions();
                setModeVar = 7;
            } else {
                difficultyIndex = (byte) 0;
            }

            setModeWith(setModeVar);
            return;
        }

        if (rewardTable[resultCode][6] > -1) {
            stage = (byte) rewardTable[resultCode][6];
        }

        if (mode == rewardTable[resultCode][3]) {
            if ((phase > 0) && (rewardTable[resultCode][4] == 380)) {
                advanceState((short) 240);
                return;
            }
        } else {
            setMode((byte) rewardTable[resultCode][3]);
        }
        advanceState(rewardTable[resultCode][4]);

        if (-1 < cellValue(phase, stage)) {
            drawWrappedText(currentText[0], screenWidth - 10, 30);
        }
    }

    // 空きスロットがあれば移動体を1つ出現させる
    static boolean trySpawnItem() {
        byte slot = 0;
        boolean ret = false;
        while ((slot < 30) && (moveState[slot
     ][1] != 0)) {
            slot += 1;
        }
        if (slot < 30) {
            moveState[slot
     ][1] = 1;
            moveState[slot
     ][0] = recipesA[emptyBytesA[phase]][2];
            moveTargets[slot][1] = cellY((int) recipesA[emptyBytesA[phase]][0]);
            moveTargets[slot][0] = cellX((int) recipesA[emptyBytesA[phase]][1], (int) recipesA[emptyBytesA[phase]][0]);
            moveTargets[slot][1] += 7;
            moveTargets[slot][0] += 14;
            moveDone[slot
    ] = false;
            moveDirs[slot
    ] = cellValue(moveTargets[slot
     ][0], moveTargets[slot
     ][1]);
            moveState[slot
     ][3] = (byte) randomBelow(4);
            ret = true;
        }
        return ret;
    }

    private static void nextRound() {
        updateScore(true);
        rankLevel += 1;
        computeRank();
        resetFlags();
    }

    private void resetGame(boolean fresh) {
        multiplier = 0;
        incomeTotal = 0;
        progress = 100;
        scoreDelta = 0;
        weatherLevel = 0;
        int index;

        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        t.setTime(new Date(System.currentTimeMillis() + (9 * 60 * 60 * 1000)));
        season = (byte) t.get(Calendar.DAY_OF_MONTH);
        timeOfDay = (byte) (t.get(Calendar.MONTH) + 1);

        if (fresh) {
            phase = 0;
            stage = 0;
            rankLevel = 0;
        }
        computeCategory();

        if ((difficultyIndex == 1) && (fresh != true)) {
            money = 20000000;

            for (index = 0; index < achievements.length; index++) {
                achievements[index] = (index < 4) ? true : false;
            }

        } else {
            money = goalScores[phase];
        }

        resetAll();

        lastTime = System.currentTimeMillis();
        baseRate = 2000;
        setViewport(4, 8);
        for (index = 0; index < ownedFlags.length; index++) {
            ownedFlags[index] = defaultFlags[index];
        }
        for (index = 0; index < 9; index++) {
            slotTable[index][0] = (byte) -1;
            slotTable[index][1] = 0;
        }

        slotFlags[3] = slotFlags[2] = slotFlags[1] = slotFlags[0] = false;
        slotReady = false;
        gameOver = false;
        for (index = 0; index < countsTable.length; index++) {
            countsTable[index] = (byte) 0;
        }
        redrawAll = false;
        for (index = 0; index < 4; index++) {
            incomeParts[index] = 0;
            statsA[index] = 0;
        }
        for (index = 0; index < 4; index++) {
            expenseParts[index] = 0;
            statsB[index] = 0;
        }
        for (index = 0; index < statValues.length; index++) {
            statValues[index] = 0;
        }

        slotReady = false;
        slotKind = 0;
        for (index = 0; index < effectTable.length; index++) {
            effectTable[index][0] = (byte) 0;
            effectTable[index][1] = 0;
            effectTable[index][2] = 0;
            effectTable[index][3] = (byte) -1;
        }

        for (index = 0; index < dayCounts.length; index++) {
            dayCounts[index] = (byte) -1;
        }

        for (index = 0; index < deckStats.length; index++) {
            deckStats[index][0] = 0;
            deckStats[index][1] = 0;
            deckStats[index][2] = 0;
            deckStats[index][3] = 0;
            deckStats[index][4] = 0;
            deckStats[index][5] = 0;
        }

        lastMoney = money;
        moneyDelta = 0;
        deltaState = (byte) -1;

        for (index = 0; index < 5; index++) {
            resetSlot((byte) index);
        }
        for (index = 0; index < levelOptions.length; index++) {
            levelOptions[index][0] = (byte) -1;
            levelOptions[index][1] = (byte) -1;
        }

        spellKind = 1;
        levelIndexA = -1;
        stageCount = -1;
        tutorialStep = false;
        chaosLevel = (byte) -1;
        rankIndex = (byte) 0;
        threatLevel = 0;
        baseIncome = 0;
        lives = 0;
        difficultyLevel = (byte) 0;
        difficultyStep = (byte) 0;
        phaseCounter = 0;
        bonusStage = 0;
        timerA = 0;
        clearCounters();
        hasDelta = false;
        spellFlag = false;
        cameraMode = (byte) 0;
        resetFlags();
        currentTheme = (byte) 0;
    }

    // カードを配置
    private byte spawnUnit(byte kind, byte col, byte row) {
        int unit = 0;
        while ((unit < 30) && (unitSlots[unit
     ][0] != -1)) {
            unit += 1;
        }
        if (unit < 30) {
            unitSlots[unit
     ][0] = kind;
            unitSlots[unit
     ][2] = 0;
            unitSlots[unit
     ][4] = col;
            unitSlots[unit
     ][5] = row;
            unitSlots[unit
     ][6] = 90;
            unitSlots[unit
     ][7] = unitSlots[unit
     ][8] = -1;
            unitSlots[unit
     ][3] = 3;
            unitStatsSlots[unit][0] = (short) (col * 28);
            if ((row % 2) != 0) {
                unitStatsSlots[unit][0] += (short) 14;
            }
            unitStatsSlots[unit][1] = (short) ((row * 14) / 2);
            if ((cardDefsTable[unitSlots[unit
     ][0]][1] == 9) || (cardDefsTable[unitSlots[unit
     ][0]][1] == 8) || (cardDefsTable[unitSlots[unit
     ][0]][1] == 10) || (cardDefsTable[unitSlots[unit
     ][0]][1] == 7)) {
                unitSlots[unit][2] = allocSlot();
                int unitAttr = 0;
                if (cardDefsTable[unitSlots[unit
     ][0]][1] == 8) {
                    for (unitAttr = 0; unitAttr < 7; unitAttr++) {
                        if (unitAttr < 4) {
                            unitAttrs[unitSlots[unit
     ][2]][unitAttr] = (byte) (3 - unitAttr);
                        } else {
                            unitAttrs[unitSlots[unit
     ][2]][unitAttr] = 0;
                        }
                    }
                } else {
                    for (unitAttr = 0; unitAttr < 7; unitAttr++) {
                        unitAttrs[unitSlots[unit
     ][2]][unitAttr] = (byte) unitAttr;
                    }
                }
            }

            EffectPainter.setUnitState((byte) unit, (byte) 3);
            setTileLayer((byte) unit, cardDefsTable[kind][1], row, col);
            setTileOwner((byte) unit, cardDefsTable[kind][1], row, col);
            recordStep((byte) unit, col, row, (byte) 1);
            return (byte) unit;
        }
        return (byte) -1;
    }

    // エフェクトを配置
    private void spawnEffect(byte slot, byte col, byte row, byte kind) {
        int effect = 0;
        while ((effect < 60) && (buildingSlots[effect
     ][0] != -1)) {
            effect += 1;
        }
        if (effect < 60) {
            buildingSlots[effect
     ][0] = slot;
            buildingStats[effect][0] = (short) (col * 28);
            if ((row % 2) != 0) {
                buildingStats[effect][0] += (short) 14;
            }
            buildingStats[effect][1] = (short) ((row * 14) / 2);
            buildingSlots[effect
     ][1] = kind;
            buildingSlots[effect
     ][2] = 3;
            buildingSlots[effect
     ][3] = 0;
            buildingSlots[effect
     ][5] = -1;
            buildingStats[effect][2] = buildingStats[effect][3] = 150;
            screenFlags[slot] = true;
            gridA[row][col] = (byte) (30 + effect);
            gridB[row][col] = (byte) (30 + effect);
            recordStep((byte) effect, col, row, (byte) 0);
            buildingSlots[effect][4] = countAdjacent(col, row, true);

        }
    }

    private static void setViewport(int cameraCol, int cameraRow) {

        viewRow = (byte) 0;
        viewCol = (byte) 0;
        cursorCol = cameraCol;
        cursorRow = cameraRow;

        viewWidthTiles = (byte) (screenWidth / 28);
        viewHeightTiles = (byte) ((screenHeight / 14) * 2);

        if ((screenWidth / 28) >= 12) {
            viewWidthTiles = (byte) 12;
        }
        if ((screenHeight / 14) >= 47) {
            viewHeightTiles = (byte) 47;
        }
        computeViewport();
    }

    // ギミックを指定位置に配置する
    // ギミックの影響を受ける座標に所有者を設定する
    private void setTileOwner(byte owner, byte gimmick, int targetCol, int targetRow) {
        int tileIdx = 0;

        for (int i = tileRules[gimmick][0]; i < (tileRules[gimmick][0] + tileRules[gimmick][1]); i++) {

            byte currentCol = offsetByte(moveOffsets[i][0], targetCol);
            byte currentRow = offsetParity(moveOffsets[i][0], moveOffsets[i][1], targetCol, targetRow);
            gridB[currentCol][currentRow] = owner;

        }

    }

    // ギミックを指定位置に配置する
    // ギミックの影響を受ける座標を地上レイヤーに設定する
    private void setTileLayer(byte owner, byte gimmick, int targetCol, int targetRow) {

        int tileIdx = 0;

        for (int i = tileRules[gimmick][0]; i < (tileRules[gimmick][0] + tileRules[gimmick][1]); i++) {

            byte currentCol = offsetByte(moveOffsets[i][0], targetCol);
            byte currentRow = offsetParity(moveOffsets[i][0], moveOffsets[i][1], targetCol, targetRow);
            gridA[currentCol][currentRow] = owner;

        }
    }

    private static void refreshUnits() {
        for (byte unit = 0; unit < 30; unit++) {
            if (unitSlots[unit
     ][0] > -1) {
                unitStatsSlots[unit
     ][2] = unitStatsSlots[unit
     ][3];
                if (unitSlots[unit
     ][1] == 6) {
                    EffectPainter.setUnitState(unit, (byte) 8);
                }
            }
        }
        for (byte building = 0; building < 60; building++) {
            if (buildingSlots[building][0] > -1) {
                buildingStats[building][2] = buildingStats[building][3];
                if (buildingSlots[building][1] == 6) {
                    EffectPainter.setBuildingState(building, (byte) 8);
                }
            }
        }
    }

    private static byte countEffectsOfType(byte effectType) {
        byte count = 0;
        for (byte building = 0; building < 60; building++) {
            if ((buildingSlots[building][0] > -1) && (buildingSlots[building][4] == effectType) && (buildingSlots[building][1] != 11)) {
                buildingStats[building][2] = buildingStats[building][3];
                if (buildingSlots[building][1] == 6) {
                    EffectPainter.setBuildingState(building, (byte) 8);
                }
                count += 1;
            }
        }
        return count;
    }

    private static byte countUnitsOfType(byte unitType) {
        byte count = 0;
        for (byte unit = 0; unit < 30; unit++) {
            if ((unitSlots[unit
     ][0] > -1) && (unitSlots[unit
     ][9] == unitType) && (unitSlots[unit
     ][1] != 11)) {
                unitStatsSlots[unit
     ][2] = unitStatsSlots[unit
     ][3];
                if (unitSlots[unit
     ][1] == 6) {
                    EffectPainter.setUnitState(unit, (byte) 8);
                }
                count += 1;
            }
        }
        return count;
    }

    public static void showStatusMessage() {

        if (eventC) {
            advanceState((short) 43);
            screens.play(Sounds.sfxId422, false);
            return;
        } else if (eventF) {
            advanceState((short) 130);
        } else if (eventH) {
            advanceState((short) 24);
        } else if (eventD) {
            advanceState((short) 44);
        } else if (eventA) {
            advanceState((short) 41);
        } else if (eventE) {
            screens.play(Sounds.sfxId419c, false);
            advanceState((short) 30);
        } else if ((tutorialShown) || (infoShown)) {
            screens.play(Sounds.sfxId419c, false);
            advanceState((short) 60);
        } else if (eventG) {
            screens.play(Sounds.noSound, false);
            advanceState((short) 111);
        } else if (eventB) {
            advanceState((short) 241);
        }

        return;

    }

}
