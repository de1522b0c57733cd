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
            // Entry 5 is dropped: entries 0..4 stay and entries 6 onward move down by one. Seven
            // entries in the archive leave six, the count the front-end test expects.
            System.arraycopy(labels, 0, shown, 0, 5);
            System.arraycopy(labels, 6, shown, 5, labels.length - 6);
            labels = shown;
        }
        // fontSize takes the count after the cut, so it has to come after it.
        fontSize = labels.length;
        helpTopics = readStringArray(902);
        keyDescriptions = readStringArray(903);
        helpSubtopics = readStringArray(904);
        commandLabelsA = readStringArray(905);
        commandLabelsB = readStringArray(906);
        commandLabelsC = readStringArray(907);
        careMenuLabels = readStringArray(908);
        mapNames = readStringArray(909);
        areaNames = readStringArray(910);
        speakerNames = readStringArray(911);
        itemLabels = readStringArray(912);
        itemTargets = readStringArray(913);
        itemEffects = readStringArray(914);
        itemScreenTitles = readStringArray(915);
        carePlanTexts = readStringArray(916);
        rankNames = readStringArray(917);
        gradeNames = readStringArray(918);
        rankTitles = readStringArray(919);
        guideMenuLabels = readStringArray(920);
        bonusEventNames = readStringArray(921);
    }

    // The language picked on the language list.
    static void applyChoice(int language) {
        selectedLanguage = language;
        prepare(language);
    }

    // The item found in a treasure chest (state 48): item number + 1, 0 = the chest is empty.
    static byte nextChoice() {
        // The + 1 keeps the result off 0, the empty chest. The last five icons of iconTable are
        // never drawn as a chest item.
        return (byte) (randomBelow(iconTable.length - 5) + 1);
    }

    // The town picture of the loaded map set (map 0 from start-up on): its 49 pieces, 7 to a row,
    // with the picture's top-left corner at x, y. The help page of the characters shows, through
    // its clip, the middle of the 350 pixel wide town behind them.
    static void draw(int x, int y) {
        int left = x;
        for (int i = 0; i < spriteImages.length; i++) {
            // A new row starts after every 7 pieces. Its height is taken from the piece straight
            // above, so rows of unequal height still stack.
            if (i > 0 && i % 7 == 0) {
                x = left;
                y += spriteImages[i - 7].getHeight();
            }
            drawImage(spriteImages[i], x, y);
            x += spriteImages[i].getWidth();
        }
    }

    // ---- the town on the map ----

    // Frames per step of the day clock; a day has maxEnergy steps, an hour 10 steps.
    static final int STEP_FRAMES = 10;

    // The ground of the map, under everything prepareScreen draws.
    static void resetGame() {
        fillBackground(0x4a7a3a);
    }

    // The map: land, roads and guest zones, then units, structures, chests, pests and visitors.
    static void updateTiles() {
        // Rows stop at 47 and columns at 12, the size of the grid. One row past the view is drawn
        // as well.
        for (int row = viewRow; row < 47 && row <= viewRow + viewRows + 1; row++) {
            for (int col = viewCol; col < 12 && col <= viewCol + viewCols; col++) {
                byte cell = gridA[row][col];
                // Cells -2 and -4 draw piece 0, cells at -30 or lower draw piece 1, and every
                // other value draws piece 36.
                drawImage(spriteImages[cell == -2 || cell == -4 ? 0 : cell <= -30 ? 1 : 36], cellX(col, row) + viewOffsetX,
                        cellY(row) + viewOffsetY);
            }
        }
        // the queue holds units (1) and structures (0) sorted by row, back to front
        for (int i = 0; i < queueLength; i++) {
            // An entry whose slot was emptied (first value -1) stays in the queue but is skipped.
            // Kind 1 reads the buildings arrays, kind 0 the residents arrays.
            byte slot = queue[i][0];
            if (queue[i][3] == 1 && buildings[slot][0] > -1) {
                drawImageAlpha(spriteImages[2 + buildingTypes[buildings[slot][0]][1]], buildingStats[slot][0] + 14 + viewOffsetX,
                        buildingStats[slot][1] + 11 + viewOffsetY, 33);
            } else if (queue[i][3] == 0 && residents[slot][0] > -1) {
                // Resident kinds share 18 pictures (17..34), so kind 18 looks the same as kind 0.
                drawImageAlpha(spriteImages[17 + residents[slot][0] % 18], residentStats[slot][0] + 14 + viewOffsetX,
                        residentStats[slot][1] + 11 + viewOffsetY, 33);
            }
        }
        for (byte i = 0; i < 5; i++) {
            int x = cellX(mapObjects[i][0], mapObjects[i][1]) + viewOffsetX;
            int y = cellY(mapObjects[i][1]) + viewOffsetY;
            // Kinds 0 and 4 use the chest picture. Kinds 1..3 are the bonus pests: they show only
            // while eventImage is loaded, bob by one pixel and blink every other frame while [5]
            // is set.
            if (mapObjects[i][3] == 0 || mapObjects[i][3] == 4) {
                drawImageClipped(imagesG[13], x + 4, y - 13, 0, 0, 20, 23);
            } else if (mapObjects[i][3] > 0 && mapObjects[i][2] > -1 && eventImage != null && (mapObjects[i][5] == 0 || tick % 2 == 0)) {
                drawImageClipped(eventImage, x + 4, y - 12 + tick % 2, 0, 0, 24, 22);
            }
        }
        // A visitor slot is in use while moveState[s][1] is not 0.
        for (byte s = 0; s < 30; s++) {
            if (moveState[s][1] != 0) {
                drawImageAlpha(spriteImages[35], moveTargets[s][0] + viewOffsetX, moveTargets[s][1] + viewOffsetY, 33);
            }
        }
        // Layer 2 leaves out kind 3, so the guest mark is not drawn with the map here.
        drawEffectLayer(2);
    }

    // Floating marks over the map (kind 0 money, 1 chest, 3 guest) up to this kind, rising with age;
    // those over units and structures (8 a sparkle, 13 one gone) on every layer.
    static void drawEffectLayer(int layer) {
        for (byte i = 0; i < effects.length; i++) {
            // Age -1 marks a free slot. A mark rises 2 pixels per frame of age, so at age 12, its
            // last, it stands 24 pixels above its start.
            if (effects[i][3] >= 0 && (effects[i][2] <= layer || effects[i][2] > 3)) {
                drawImageClipped(imagesG[2], effects[i][0] + viewOffsetX - 3, effects[i][1] + viewOffsetY - effects[i][3] * 2, 17, 18, 7, 7);
            }
        }
    }

    // The season's weather (0 spring, 1 summer, 2 autumn rain, 3 winter snow) or festival confetti (5..7).
    static void drawWeather(byte level) {
        // Levels 0 and 1 draw nothing. Any level above 3 falls to the confetti branch.
        for (byte i = 0; i < 12 && level > 1; i++) {
            if (level == 2) {
                moveSprite(i, -1, 6);
                setColor(0xa0c8ff);
                fillRectangle(particles[i][0], particles[i][1], 1, 5);
            } else if (level == 3) {
                // Snow drifts right by 0, 0, 1, 1 over four frames.
                moveSprite(i, tick % 4 / 2, 1);
                setColor(0xffffff);
                fillRectangle(particles[i][0], particles[i][1], 2, 2);
            } else {
                moveSprite(i, tick % 3 - 1, 2);
                setColor(nameColors[i % 3] | 0xc08000);
                fillRectangle(particles[i][0], particles[i][1], 2, 2);
            }
        }
        // The colour is reset so later drawing is not tinted by the last particle.
        setColor(0);
    }

    // The town's life, each frame on the map (states 390..395): visitors walk, the bonus event
    // runs, the day clock moves, and on the plain map what happened is shown.
    static void tickEffects() {
        for (byte i = 0; i < effects.length; i++) {
            // Ages run 0..12, and the 13th increment frees the slot.
            if (effects[i][3] >= 0 && ++effects[i][3] > 12) {
                effects[i][3] = -1;
            }
        }
        // multiplier ends up as the number of visitors walking this frame.
        multiplier = 0;
        for (byte s = 0; s < 30; s++) {
            if (moveState[s][1] != 0) {
                multiplier++;
                walk(s);
            }
        }
        if (bonusStage > 0) {
            runBonusEvent();
        }
        // The day clock moves once every STEP_FRAMES frames, after the visitors and the bonus
        // event.
        if (++stepTimer >= STEP_FRAMES) {
            stepTimer = 0;
            step();
        }
        // Notices interrupt only the plain map (390). A raised flag waits through the other map
        // states.
        if (stateId == 390 && (researchDonePending || dayOverPending || moveInPending || buildingDonePending || tipPending || guestPending || chapterEventPending || rankUpPending || infoShown)) {
            GameLoop.showStatusMessage();
        }
    }

    // A visitor walks diagonally over the town and turns where it cannot go on.
    static void walk(byte s) {
        // Visitors move only on even frames: 2 pixels across and 1 up or down.
        if (tick % 2 != 0) {
            return;
        }
        // Direction 0 goes right and up, 1 right and down, 2 left and down, 3 left and up.
        int x = moveTargets[s][0] + (moveState[s][3] < 2 ? 2 : -2);
        int y = moveTargets[s][1] + (moveState[s][3] % 3 == 0 ? -1 : 1);
        // Anything outside 14..335 by 7..315 counts as cell 0, so the edge turns a visitor just as
        // a taken cell does.
        byte cell = x < 14 || x > 335 || y < 7 || y > 315 ? 0 : cellValue(x, y);
        // Taken cells (0 and up) and -3 block the way, and a 1 in 40 chance turns the visitor
        // anyway. A turn may pick the same direction, and the visitor does not move on that frame.
        if (cell > -1 || cell == -3 || randomBelow(40) == 0) {
            moveState[s][3] = (byte) randomBelow(4);
            return;
        }
        moveTargets[s][0] = x;
        moveTargets[s][1] = y;
        moveDirs[s] = cell;
    }

    // One step of the day clock.
    static void step() {
        for (byte u = 0; u < 30; u++) {
            // Progress rises by 5 a step up to type[6] * progressScale. A target of 100 takes 20
            // steps, which is 200 frames.
            if (buildings[u][0] > -1 && buildings[u][1] == 3) {
                int ready = buildingTypes[buildings[u][0]][6] * progressScale;
                buildingStats[u][4] = (short) Math.min(buildingStats[u][4] + 5, ready);
                // Only one move-in is announced at a time. Other finished units hold at full
                // progress until moveInPending clears.
                if (buildingStats[u][4] >= ready && !moveInPending) {
                    // a new resident has moved in: the notice (43) gives it its zone
                    buildings[u][1] = 8;
                    movedInSlot = u;
                    selectedUnit = buildings[u][0];
                    lastCount = countAdjacent(buildings[u][4], buildings[u][5], true);
                    moveInPending = true;
                }
            }
        }
        for (byte b = 0; b < 60; b++) {
            if (residents[b][0] > -1 && residents[b][1] == 3) {
                // Structures rise by 1 a step up to progressScale, then wait their turn for notice
                // 44 the same way.
                if (residents[b][3] < progressScale) {
                    residents[b][3]++;
                } else if (!buildingDonePending) {
                    // a building is finished (notice 44)
                    residents[b][1] = 8;
                    selectedBuilding = residents[b][0];
                    buildingDonePending = true;
                }
            }
        }
        for (byte k = 0; k < ownedFlags.length; k++) {
            // A research counts steps up to buildingTypes[k][4] and goes to the first negative
            // researchCosts entry. If no entry is free, the research stays on and is tried again
            // the next step.
            if (ownedFlags[k] == 1 && ++statValues[k] >= buildingTypes[k][4]) {
                // research done (notice 41): the resident kind can be bought
                for (byte i = 0; i < researchCosts.length; i++) {
                    if (researchCosts[i] < 0) {
                        researchCosts[i] = k;
                        ownedFlags[k] = 0;
                        statValues[k] = 0;
                        researchDonePending = true;
                        break;
                    }
                }
            }
        }
        // visitors come more often to a town with more to see, a popular one and a low fee
        int chance = (20 + 6 * count(buildings, 30) + 3 * count(residents, 60)) * approval / 100 * (5000 - baseRate) / 5000;
        // The fee is earned only when trySpawnItem succeeds.
        if (randomBelow(100) < chance && GameLoop.trySpawnItem()) {
            earn(baseRate);
        }
        for (byte s = 0; s < 30; s++) {
            // A visitor gets 40 steps, and resetTimer runs on the 41st.
            if (moveState[s][1] != 0 && ++moveState[s][2] > 40) {
                moveState[s][2] = 0;
                resetTimer(s);
            }
        }
        // In gameMode 2 the clock stands still, so no hours pass and no day ends.
        if (gameMode == 2) {
            return;
        }
        // A day has maxEnergy steps, with an hour at every 10th. At the end of the day,
        // dayOverPending is raised once.
        if (unitLevel < maxEnergy) {
            unitLevel++;
            if (unitLevel % 10 == 0) {
                hour();
            }
        } else if (!dayOverPending) {
            dayOverPending = true;
        }
    }

    // Every hour: the town earns, moods and buildings wear, guests may arrive, something may happen.
    static void hour() {
        int sum = 0;
        int units = 0;
        int mood = 0;
        for (byte u = 0; u < 30; u++) {
            // Units at work (8) or weak (6) earn and wear. Mood is read before it drops, so an
            // hour pays at the mood it began with.
            if (buildings[u][0] > -1 && (buildings[u][1] == 8 || buildings[u][1] == 6)) {
                units++;
                mood += buildings[u][6];
                // Each hour pays a tenth of the daily price at mood percent: a price of 100,000 at
                // mood 50 gives 10,000 * 50 / 100 = 5,000. Mode 1 reads price column 2.
                sum += unitPrices[buildings[u][0]][gameMode == 1 ? 2 : 1] / 10 * buildings[u][6] / 100;
                addEffect(buildingStats[u][0] + 14, buildingStats[u][1], 0);
                if (buildings[u][6] > 0) {
                    buildings[u][6]--;
                }
            }
        }
        for (byte b = 0; b < 60; b++) {
            if (residents[b][0] > -1 && residents[b][1] == 8) {
                int value = cardStats[residents[b][0]][1 + gameMode] * 1000;
                // Kinds below 7 pay in proportion to condition [2] over the full condition [3],
                // and lose 1 condition an hour. For example, 1,000 at 75 of 150 pays 500.
                if (residents[b][0] < 7) {
                    value = value * residentStats[b][2] / residentStats[b][3];
                    if (residentStats[b][2] > 0) {
                        residentStats[b][2]--;
                    }
                }
                sum += value;
            }
        }
        // a festival day (weather 5..7) pays 40 %, 20 % or 100 % more
        sum += weatherLevel == 5 ? sum * 40 / 100 : weatherLevel == 6 ? sum * 20 / 100 : weatherLevel == 7 ? sum : 0;
        earn(sum);
        if (units > 0) {
            // Popularity moves a quarter of the way toward the average mood, so 60 with an average
            // of 80 becomes (180 + 80) / 4 = 65. With no units it stays as it is.
            approval = (approval * 3 + mood / units) / 4;
        }
        arrivals();
        townEvent(randomBelow(100));
        // A bonus event (kinds 1..3) starts only in gameMode 1 while none is running, in 1 hour
        // out of 20.
        if (gameMode == 1 && bonusStage == 0 && randomBelow(20) == 0) {
            bonusKind = (byte) (randomBelow(3) + 1);
            pestsLeft = 3;
            phaseCounter = 0;
            bonusStage = 1;
            loadFont(bonusKind);
        }
    }

    // Money earned: added to the funds and the day's income, shown rising on the HUD.
    static void earn(int amount) {
        // Zero or negative amounts are ignored, so a quiet hour leaves the HUD delta alone.
        if (amount > 0) {
            addScore(amount);
            incomeTotal += amount;
            moneyDelta = amount;
            deltaSign = 1;
            deltaState = 0;
        }
    }

    // Chance events of an hour: a treasure chest, a tip (with the hints on), a bill for an accident.
    static void townEvent(int roll) {
        // Rolls 0..14 bring a chest (15 %), 15..19 set the tip flag (5 %), and 20..23 bring a bill
        // (4 %) unless one is already shown.
        if (roll < 15) {
            spawnMapObjects((byte) 0);
        } else if (roll < 20) {
            tipPending = !tutorialDone;
        } else if (roll < 24 && !infoShown) {
            unitSelected = false;
            buildingSelected = false;
            // The lowest slot wins, with a working unit before a visitor in the same slot. If
            // neither is found, no bill comes.
            for (byte i = 0; i < 30; i++) {
                if (buildings[i][0] > -1 && buildings[i][1] == 8) {
                    unitSelected = true;
                    selectedTarget = i;
                    break;
                } else if (moveState[i][1] != 0) {
                    buildingSelected = true;
                    selectedTarget = i;
                    break;
                }
            }
            if (unitSelected || buildingSelected) {
                // The bill is 10,000, 20,000 or 30,000.
                lastDelta = (randomBelow(3) + 1) * 10000;
                infoShown = true;
            }
        }
    }

    // A special guest arrives in a zone whose finished residents meet one of the recipes.
    static void arrivals() {
        // Only one guest waits at a time.
        if (guestPending) {
            return;
        }
        int first = levelTemplates[phaseMaps[phase]][0];
        for (byte z = 0; z < 16; z++) {
            // Zones whose dayCounts value is not negative are skipped.
            if (dayCounts[z] > -1 || countAdjacent(zones[first + z][1], zones[first + z][0], true) != z) {
                continue;
            }
            for (byte r = 0; r < recipeNeeds.length; r++) {
                boolean met = true;
                // A recipe row is a list of (type, least count) pairs ended by -1.
                for (int p = 0; recipeNeeds[r][p] > -1; p += 2) {
                    met &= adjacentTypeCounts[recipeNeeds[r][p]] >= recipeNeeds[r][p + 1];
                }
                // Each recipe brings its guest only once and is saved at once. The first zone and
                // recipe met win.
                if (met && !achievements[r]) {
                    arrivalSlot = 0;
                    levelOptions[0][0] = z;
                    levelOptions[0][1] = r;
                    slotKind = z;
                    achievements[r] = true;
                    saveOptions();
                    markArea(z, true);
                    addEffect(cellX(zones[first + z][1], zones[first + z][0]) + 14, cellY(zones[first + z][0]), 3);
                    guestPending = true;
                    return;
                }
            }
        }
    }

    // The bonus event: its banner (stage 1), the pests on the map (2), cleared (3) or over (4).
    static void runBonusEvent() {
        phaseCounter++;
        // The banner shows for 30 frames. If no pest of the kind could be placed, stage 1 tries
        // again the next frame.
        if (bonusStage == 1 && phaseCounter > 30) {
            spawnMapObjects(bonusKind);
            pestsLeft = 0;
            for (byte i = 0; i < 5; i++) {
                if (mapObjects[i][3] == bonusKind) {
                    pestsLeft++;
                }
            }
            if (pestsLeft > 0) {
                bonusStage = 2;
                phaseCounter = 0;
            }
        } else if (bonusStage == 2 && phaseCounter > 50 * STEP_FRAMES) {
            for (byte i = 0; i < 5; i++) {
                if (mapObjects[i][3] > 0 && mapObjects[i][3] < 4) {
                    resetSlot(i);
                }
            }
            bonusStage = 4;
            phaseCounter = 0;
        } else if (bonusStage > 2 && phaseCounter > 30) {
            if (bonusStage == 3) {
                earn(bonusKind * 1000000);
            }
            bonusStage = 0;
        }
    }

    // Residents or buildings in the town.
    static int count(byte[][] slots, int length) {
        int n = 0;
        for (int i = 0; i < length; i++) {
            if (slots[i][0] > -1) {
                n++;
            }
        }
        return n;
    }

    // The end of a day (state 241): the day's costs are paid, its income kept for the report;
    // the next day's date, its season and maybe a festival.
    static void closeDay() {
        // Upkeep is 50,000 per unit, 20,000 per structure, plus the care plan's daily cost. One of
        // each with plan 1 costs 170,000.
        dailyCost = count(buildings, 30) * 50000 + count(residents, 60) * 20000 + planTable[currentTheme][3];
        subtractStat(dailyCost, (byte) 1);
        // The income is kept for the report before it is cleared.
        valueTemp = incomeTotal;
        incomeTotal = 0;
        unitLevel = 0;
        if (dailyCost > 0) {
            moneyDelta = dailyCost;
            deltaSign = 2;
            deltaState = 0;
        }
        // Days run 1..30. After day 30 the month in timeOfDay moves on, with 12 going back to 1.
        if (++season > 30) {
            season = 1;
            timeOfDay = (byte) (timeOfDay % 12 + 1);
        }
        computeCategory();
        int roll = randomBelow(100);
        // Rolls 0..14 give a festival day, with five rolls each for 5, 6 and 7.
        if (roll < 15) {
            weatherLevel = (byte) (5 + roll % 3);
        }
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
            // Types 7..10 hold a floor layout slot. It is freed before buildings[unit][0] becomes
            // -1, because the type is read through that value.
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
        // The marker shows 3 frames out of 4. A cell counts as taken when it is neither -1 nor -30
        // or lower.
        if (tick % 4 < 3) {
            drawImageClipped(cellMarkerImages[0], drawX, drawY, (cell != -1 && cell > -30 ? 1 : 0) * 28, 0, 28, 14);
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
        // The bar is 12 pixels at full health, so 30 of 60 draws 6. A zero maximum draws no bar.
        fillRectangle(buildingStats[unit][0] + viewOffsetX + 8, buildingStats[unit][1] + viewOffsetY + 2,
                buildingStats[unit][3] > 0 ? buildingStats[unit][2] * 12 / buildingStats[unit][3] : 0, 2);
    }

    // stepping through the frames of its floor layout,
    static void applyTimedEffect(byte unit) {
        // Each layout has seven offsets, each shifted by -3.
        drawUnit(unit, unitAttrs[buildings[unit][2]][tick % 7] - 3, 0);
    }

    // bobbing up and down by its layout (3, 2, 1, 0),
    static void applyPulseEffect(byte unit) {
        // Only the first four layout values are used, and they lift the icon.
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
        // Icons sit 12 pixels apart in one strip, ordered by type.
        drawImageClipped(imagesH[0], buildingStats[unit][0] + viewOffsetX + 8 + dx, buildingStats[unit][1] + viewOffsetY - 10 + dy,
                buildingTypes[buildings[unit][0]][1] * 12, 0, 12, 12);
    }

    // Care brought a weak unit back: it goes into the given status with a sparkle.
    static void applyStageEffect(byte unit, byte kind) {
        // The status is set first, so its progress restarts before the effect.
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
    static void drawPlacement(int col, int row, byte kind, byte count, byte delay) {
        // hasPendingIncome carries whether FIRE may place the unit here.
        hasPendingIncome = canPlace(col, row, kind);
        byte type = buildingTypes[kind][1];
        // footprintRanges[type] holds the first footprint row and the row count. offsetParity
        // gives the column on staggered rows.
        for (int i = footprintRanges[type][0]; i < footprintRanges[type][0] + footprintRanges[type][1]; i++) {
            int cellRow = row + footprintOffsets[i][0];
            int cellCol = offsetParity(footprintOffsets[i][0], footprintOffsets[i][1], row, col);
            // Off-grid cells are skipped. Each cell hides for one frame in count + 1, so count 3
            // hides every 4th frame, and delay shifts that frame.
            if (cellRow < 0 || cellRow > 46 || cellCol < 0 || cellCol > 11 || (tick + delay) % (count + 1) == count) {
                continue;
            }
            byte cell = gridA[cellRow][cellCol];
            drawImageClipped(cellMarkerImages[0], cellX(cellCol, cellRow) + viewOffsetX, cellY(cellRow) + viewOffsetY,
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
        // The income is shown in units of 10,000, so 100,000 reads as 10.
        drawString(unitPrices[kind][1 + (gameMode == 1 ? 1 : 0)] / 10000 + menuLabels[62], cameraX + 67,
                cameraY + 70 + lineHeight, 17);
        drawString(menuLabels[147] + " " + statCaps[type], cameraX + 67, cameraY + 72 + 2 * lineHeight, 17);
    }

    // Whether the slot machine pays out for this bet, and its prize (menuIndex, an item): the higher
    // the bet, the better the chance (a 2,000,000 bet wins one spin in six, 10,000,000 one in two).
    static boolean isAvailable(int price) {
        // The prize is drawn whatever the outcome.
        menuIndex = (byte) randomBelow(21);
        // The bet wins when a 0..11 draw is below price / 2,000,000 + 1. Below 2,000,000 the
        // chance is 1 in 12, and at 22,000,000 or more it always wins.
        return randomBelow(12) < price / 2000000 + 1;
    }
}
