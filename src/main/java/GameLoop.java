/*
 * Runs the game's control flow on top of the shared fields inherited from GameData: it loads
 * tables and images, turns raw key codes into a small set of internal codes, and moves the game
 * between numbered screens and states. A key press goes through handleKeyPress, which passes it to
 * handleKey for the screens chosen by prevScreen when mode is 0, or to handleKey2 for the in-game
 * states chosen by stateId when mode is 1. Entering a state goes through advanceState, which
 * prepares that state's fields, text and sound and in most cases ends by storing the number in
 * stateId. update() performs one loading step per call, picked by nextMode and subState, and then
 * advances subState. Several pending flags queue notices that showStatusMessage opens one at a
 * time, and tryAdvance returns to map state 390 once none is left.
 */
import javax.microedition.midlet.MIDlet;
import java.util.TimeZone;
import java.util.Date;
import java.util.Calendar;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Methods here read and write the fields inherited from GameData rather than fields of their own;
 * the static methods use them without an instance, so a change made by one handler is seen by
 * every other handler and by update().
 */
final class GameLoop extends GameData {
   /**
    * wasPlaying, wasLooping and savedSound are written only when setPaused(true) actually changes
    * the pause state, and read only on the following resume; a second pause call while already
    * paused leaves them untouched.
    */
   static boolean wasPlaying = false;
   static boolean wasLooping = false;
   static int savedSound;
   /**
    * Indexed by gameSpeed, which the options screen keeps in 0 to 4 by wrapping; throttleFrame
    * divides 1000 by the entry to get a frame length in milliseconds, so 7 gives 142 ms and 20
    * gives 50 ms, and a larger entry means a faster game.
    */
   static final byte[] FRAME_DELAYS = new byte[]{7, 9, 11, 15, 20};
   /**
    * Wall-clock time in milliseconds at which the previous throttleFrame call returned; the next
    * call measures the work done since then.
    */
   static long lastFrameTime;

   /**
    * Stores the application object in mainGame, which the screen handlers later use for
    * platformRequest and destroyApp, and builds the bitmap font whose height sets the text line
    * spacing.
    */
   public GameLoop(Nory app) {
      mainGame = app;
      font = new BitmapFont(38, 37);
      font.spacing = 0;
      frameCounter = font.getLineHeight();
      lineHeight = frameCounter + 1;

      // Asks CachedImage.find for every image id from 44 to 416 inclusive, 373 calls, at
      // construction; the returned references are not kept here, and later code asks find again
      // for the ids it needs.
      for(int i = 44; i <= 416; ++i) {
         CachedImage.find(i);
      }

   }

   /**
    * Must run once before the first key or update call: it creates the sound manager that nearly
    * every handler plays through, loads resource group 0, reads every lookup table the states
    * index into, loads the card messages, opens screen 70 and restores or creates the stored
    * options.
    */
   public final void initGame() {
      // screens is assigned before loadResources and before any state code runs, since setPaused,
      // loadHintBox and the handlers call screens.play and screens.stop without testing it for
      // null.
      screens = new SoundManager();
      loadResources((byte)0);
      byte next = 0;

      // the first four achievements start unlocked
      while(true) {
         byte index = next;
         // The bound is tested before the write, so an empty achievements array is left untouched
         // and the loop ends right after the last index.
         if(next >= achievements.length) {
            break;
         }

         boolean[] flags;
         byte slot;
         boolean value;
         if(index < 4) {
            flags = achievements;
            slot = index;
            value = true;
         } else {
            flags = achievements;
            slot = index;
            value = false;
         }

         flags[slot] = value;
         next = (byte)(index + 1);
      }

      // Each table comes from the archive entry numbered by the first argument; the short tables
      // are also handed the array they replace. The handlers index these tables directly, so all
      // of them must be loaded before the first key press.
      mapShortsB = readShortTable(24, mapShortsB, true, true);
      mapShortsA = readShortTable(25, mapShortsA, true, true);
      spriteCoords = readShortTable(19, spriteCoords, true, true);
      cardStats = readShortTable(14, cardStats, true, true);
      residentScores = readShortTable(17, residentScores, true, true);
      buildingScores = readShortTable(15, buildingScores, true, true);
      // A collection is requested between batches so that the temporaries of one batch can be
      // reclaimed before the next batch is read, keeping the peak heap lower on small devices.
      System.gc();
      cellColAdjust = readByteTable(22, true, true);
      cellRowAdjust = readByteTable(21, true, true);
      frameParts = readByteTable(0, true, true);
      iconParts = readByteTable(7, true, true);
      spriteTable = readByteTable(3, true, true);
      tileGroups = readByteTable(8, true, true);
      footprintOffsets = readByteTable(13, true, true);
      footprintRanges = readByteTable(16, true, true);
      cellTypes = readByteTable(12, true, true);
      directions = readByteTable(11, true, true);
      System.gc();
      upgradeTable = readByteTable(20, true, true);
      buildingTypes = readByteTable(18, true, true);
      zoneOffsets = readByteTable(2, true, true);
      requiredBuildings = readByteTable(1, true, true);
      mapLayerA = readByteTable(6, true, true);
      mapLayerB = readByteTable(5, true, true);
      mapLayerC = readByteTable(4, true, true);
      mapLayerD = readByteTable(10, true, true);
      mapLayerE = readByteTable(9, true, true);
      mapLayerF = readByteTable(31, true, true);
      mapLayerG = readByteTable(26, true, true);
      zones = readByteTable(32, true, true);
      // These four reads pass false as the second flag where the other tables pass true.
      // recipeNeeds rows are later scanned in state 70 only while entries are above -1, so each
      // row needs a negative terminator.
      recipeNeeds = readByteTable(27, false, true);
      factoryCombos = readByteTable(30, false, true);
      officeCombos = readByteTable(29, false, true);
      shopCombos = readByteTable(28, false, true);
      System.gc();
      // cardCount is both the number of message entries read below and the modulus that screen 82
      // uses to wrap its selection.
      cardCount = 3;

      for(int i = 0; i < cardCount; ++i) {
         // Entries 1346, 1347 and 1348 fill messages[0] to messages[2] in order.
         InputStream stream = ResourceArchive.openStream(i + 1346);

         // An exception leaves messages[i] with its previous value, since the assignment happens
         // only after the whole stream has been read; the remaining entries are still tried.
         try {
            // textBuffer is shared by all entries; clearing it first keeps one message from
            // carrying the text of the one before.
            textBuffer.setLength(0);

            int read;
            // Each byte becomes one char with no charset decoding, so the stored text must be in a
            // single-byte encoding to come out unchanged.
            while((read = stream.read()) != -1) {
               textBuffer.append((char)read);
            }

            messages[i] = textBuffer.toString();
            stream.close();
         } catch (Exception e) {
         }
      }

      // Screen 70 is set before the options are loaded, so the starting screen does not depend on
      // whether the load succeeds.
      setScreen((byte)70);

      // When no stored options can be read, both save flags are zeroed and written out, so the
      // next start finds a record and takes the other branch.
      if(!loadOptions()) {
         saveFlags[0] = 0;
         saveFlags[1] = 0;
         saveOptions();
      }

      System.gc();
      // The flags are reset last, after all tables, messages and options are in place.
      resetFlags();
   }

   /**
    * Entry point for key presses. It ignores all input while paused, turns device codes into the
    * internal codes 8 (back), 148 (select), 141 up, 142 left, 145 right and 146 down, keeps the
    * keypad codes 50, 52, 53, 54 and 56 (keys 2, 4, 5, 6 and 8) unchanged so screens can treat
    * them as digits, then hands the code to the handler for the current mode.
    */
   public final void handleKeyPress(int keyCode) {
      if(pauseFlag) {
         return;
      }

      // Every press clears wasPressed and comboCount; handleKey(byte) sets wasPressed again when a
      // direction key moves the map cursor.
      wasPressed = false;
      comboCount = 0;

      try {
         // soft keys map onto the internal back / select codes
         switch(keyCode) {
         case -7:
            keyCode = 8;
            break;
         case -6:
            keyCode = 148;
            break;
         default:
            break;
         }

         // Except on screen 1, which leaves on any key, select is dropped while prevCursorCol is
         // -1 and back while prevCursorRow is -1. These tests run after the soft-key translation
         // and before the game-action step.
         if(prevScreen != 1) {
            if(keyCode == 148 && prevCursorCol == -1) {
               return;
            }

            if(keyCode == 8 && prevCursorRow == -1) {
               return;
            }
         }

         // Back and select are final at this point; the five keypad digits 2, 4, 5, 6 and 8 are
         // kept raw, and every other code is tried as a game action. A key whose game action is
         // none of the five listed keeps its raw code, which is why several screens test 35
         // (pound), 42 (star) and the other digits by value.
         if(keyCode != 148 && keyCode != 8) {
            switch(keyCode) {
            case 50:
            case 52:
            case 53:
            case 54:
            case 56:
               break;
            default:
               // other keys are translated through their game action
               try {
                  // getGameAction can throw for a code the device does not recognise; the catch
                  // then leaves keyCode as it was instead of dropping the press.
                  switch(((Canvas)GameCanvas.instance).getGameAction(keyCode)) {
                  case Canvas.UP:
                     keyCode = 141;
                     break;
                  case Canvas.LEFT:
                     keyCode = 142;
                     break;
                  case Canvas.RIGHT:
                     keyCode = 145;
                     break;
                  case Canvas.DOWN:
                     keyCode = 146;
                     break;
                  case Canvas.FIRE:
                     keyCode = 148;
                     break;
                  default:
                     break;
                  }
               } catch (Exception e) {
               }
               break;
            }
         }
      } catch (Exception e) {
      }

      // mode 1 routes to the in-game handler keyed by stateId and mode 0 to the screen handler
      // keyed by prevScreen; any other mode value drops the key, so presses made while another
      // mode is running have no effect.
      if(mode == 1) {
         this.handleKey2(keyCode);
         return;
      }

      if(mode == 0) {
         this.handleKey(keyCode);
      }

   }

   /**
    * While paused, only releasing key 5 (code 53) resumes; handleKeyPress ignores every press
    * during a pause, so the release is the keypad's only way out of it.
    */
   public final void handleKeyRelease(int keyCode) {
      if(pauseFlag) {
         if(keyCode == 53) {
            setPaused(false);
         }

         return;
      }

      // scrollSpeed 8 is the value mapKeyToDirection uses for no direction, so releasing a key
      // clears any direction it set; comboCount is cleared as on a press.
      scrollSpeed = 8;
      comboCount = 0;
      // Screen 52 sets menuIndex from the key being held, so on release it returns to -1, the
      // value that screen uses for no key, matching what handleKey sets when the screen is first
      // opened.
      if(mode == 0 && prevScreen == 52) {
         menuIndex = -1;
      }

   }

   /**
    * Acts only when the requested state differs from the current one, so repeated calls are
    * harmless and the saved sound is not overwritten by a second pause.
    */
   public static void setPaused(boolean paused) {
      if(pauseFlag != paused) {
         pauseFlag = paused;
         // Pausing records whether a sound was playing, whether it looped and which id was
         // requested, then stops playback; the early return keeps the resume branch from running
         // in the same call.
         if(pauseFlag) {
            wasPlaying = screens.playing;
            wasLooping = screens.looping;
            savedSound = SoundManager.requestedId;
            screens.stop();
            return;
         }

         // Only a looping sound that was playing is restarted on resume; a one-shot effect cut off
         // by the pause is not replayed.
         if(wasPlaying && wasLooping) {
            screens.play(savedSound, wasLooping);
         }
      }
   }

   /**
    * Sleeps so that frames are spaced evenly. In mode 1 a frame lasts 1000 /
    * FRAME_DELAYS[gameSpeed] ms and every other mode uses a fixed 100 ms. The sleep is the frame
    * length minus the time spent since the previous call, with a floor of 10 ms so the thread
    * always yields.
    */
   public static void throttleFrame() {
      // The table lookup happens in every mode before the mode test, so gameSpeed must stay within
      // 0 to 4 even outside mode 1.
      long frameTime = 1000 / FRAME_DELAYS[gameSpeed];
      if(mode != 1) {
         frameTime = 100L;
      }

      long now;
      // Worked case: gameSpeed 2 gives 1000 / 11 = 90 ms; if 30 ms of work passed since the last
      // return the delay is 60 ms, and if 95 ms passed the delay would be -5 and is raised to 10.
      long delay = frameTime - ((now = System.currentTimeMillis()) - lastFrameTime);
      lastFrameTime = now;
      if(delay < 10L) {
         delay = 10L;
      }

      try {
         Thread.sleep(delay);
      } catch (Exception e) {
      }

      // The stamp is taken after the sleep, so the next call measures only the work done between
      // frames and not the sleep itself.
      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Shows a hint or confirmation box. hintReturnState is captured before advanceState(227)
    * overwrites stateId, so state 227 can send the back key to the state that opened the box.
    */
   private void openHintBox(byte hint) {
      loadHintBox(hint);
      hintReturnState = stateId;
      advanceState((short)227);
   }

   /**
    * Loads the box contents without changing state, which lets state 227 chain from one hint to
    * the next (31 to 32, 18 to 20, 37 to 38) while hintReturnState still points at the state that
    * opened the first box.
    */
   private static void loadHintBox(byte hint) {
      // hintOkOnly is looked up by hint id in okOnlyHints, so every id passed here must be a valid
      // index into that table.
      hintOkOnly = okOnlyHints[hint];
      hintId = hint;
      // Clearing messageText first lets the old string be collected before readText builds the new
      // one; the text comes from entry 600 plus the hint id, so hint 41 reads entry 641.
      messageText = null;
      messageText = readText(600 + hint);
      screens.play(SoundManager.hintSound, false);
   }

   /**
    * Returns to the map state 390 only when every notice flag is clear and neither tutorialShown
    * nor infoShown is set. Callers run showStatusMessage first, so when a flag is still set the
    * notice it opened stays on screen and this call does nothing.
    */
   private static void tryAdvance() {
      if(!moveInPending && !guestPending && !buildingDonePending && !researchDonePending && !tipPending && !dayOverPending && !chapterEventPending && !rankUpPending && !tutorialShown && !infoShown) {
         advanceState((short)390);
      }
   }


    /**
     * Enters a state: each case prepares the fields, texts, images and sound that the state's
     * drawing and key handling expect, and the final line stores the number in stateId. Code that
     * assigns stateId directly skips this setup, which several handlers do to return to a screen
     * with its selection kept. A state with no case only has its number stored.
     */
    static void advanceState(short state) {
        int width;
        int height;
        switch(state) {
            default:
                break;
            // The two images 42 and 43 are fetched first because the second one's size, less 10
            // pixels on each axis, sets the area the first text block is wrapped into.
            case 0:
                selectedMenu = 0;
                menuIndex = 0;
                titleImages[0] = CachedImage.find(42);
                titleImages[1] = CachedImage.find(43);
                width = titleImages[1].getWidth() - 10;
                height = titleImages[1].getHeight() - 10;
                drawWrappedText(currentText[0], width, height);
                screens.play(SoundManager.sfxId418, true);
                break;
            // Music for state 3 comes from screenModes, one id per phase.
            case 3:
                selectedMenu = 0;
                screens.play(screenModes[phase], true);
                break;
            case 4:
                screens.play(SoundManager.sfxId427, true);
                // imagesC entries are dropped so their images can be reclaimed before the next
                // screen loads its own.
                for(byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                break;
            // gameOver marks that the screens reached from this menu were opened from inside a
            // game: screens 32, 33 and 80 check it on back and return to state 6 with the entry
            // they came from selected, and this menu's resume entry clears it again.
            case 6:
                gameOver = true;
                selectedMenu = 0;
                waveActive = false;
                imageOverlay = null;
                screens.play(SoundManager.sfxId419b, false);
                break;
            case 9:
                imageMain = null;
                selectedMenu = 0;
                // Text block 200 plus gameMode, so each game mode has its own closing text.
                selectTextBlock(200 + gameMode);
                drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                screens.play(SoundManager.sfxId419c, false);
                break;
            // Setup for the game played in state 11: score, wave counter and nine cell rows are
            // cleared, alertLevel starts at 2, resource groups 15 and 13 load their images and the
            // background particles are scattered over the screen.
            case 10:
                waveLevel = 0;
                alertLevel = 2;
                totalScore = 0;
                // Each of the nine cell rows becomes {0, 1, 0, 0, 0}; state 11 reads column 0 as
                // the cell's status and writes column 2 when the cell is pressed.
                for(byte i = 0; i < 9; i++) {
                    cellHistory[i][0] = 0;
                    cellHistory[i][1] = 1;
                    cellHistory[i][2] = 0;
                    cellHistory[i][3] = 0;
                    cellHistory[i][4] = 0;
                }
                // Group 15 releases two imagesH entries before loading imagesD, so it runs first
                // to free memory for group 13's images.
                loadResources((byte)15);
                loadResources((byte)13);
                for(byte i = 0; i < particles.length; i++) {
                    particles[i][0] = (short) randomBelow(screenWidth);
                    particles[i][1] = (short) randomBelow(screenHeight);
                }
                // On the first time through, in story mode at rankLevel 1, text block 21 is shown
                // in state 31 instead; finishing it sets pageIndex to 1, saves the options and
                // enters state 10 again, so the text appears once per stored options. This return
                // skips the music and the final stateId store, since stateId is already 31.
                if(pageIndex == 0 && gameMode == 0 && rankLevel == 1) {
                    selectTextBlock(21);
                    imageMain = null;
                    stateId = 31;
                    selectedMenu = 0;
                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }
                screens.play(SoundManager.sfxId434, true);
                break;
            case 71:
            case 21:
                selectedMenu = 0;
                menuIndex = 0;
                break;
            // Setup for the memory game of states 14 and 15: as in state 10 but with the four
            // images of group 14, and the four flags cleared, since state 14 uses flags[3] as its
            // loop marker.
            case 23:
                loadResources((byte)15);
                loadResources((byte)14);
                waveLevel = 0;
                alertLevel = 2;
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
                    particles[i][0] = (short) randomBelow(screenWidth);
                    particles[i][1] = (short) randomBelow(screenHeight);
                }
                // The once-only text for this game is tied to rankLevel 2 and pageTotal;
                // saveOptions runs before the text is shown and again in state 32 after pageTotal
                // is set to 1.
                if(pageTotal == 0 && gameMode == 0 && rankLevel == 2) {
                    selectTextBlock(20);
                    imageMain = null;
                    saveOptions();
                    stateId = 32;
                    selectedMenu = 0;
                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }
                screens.play(SoundManager.sfxId434, true);
                break;
            // State 24 releases both picture references before its music starts.
            case 24:
                selectedMenu = 0;
                imageOverlay = null;
                imageMain = null;
                screens.play(SoundManager.sfxId417, true);
                break;
            case 25:
                selectedMenu = 0;
                // soundLoaded selects the second view of state 25; entering the state always
                // starts on the two-entry list.
                soundLoaded = false;
                break;
            // Tip dialog: menuIndex is borrowed to hold the block number, 3 plus randomBelow(3),
            // and then reset to 0 because state 30 uses it as the page index within that block.
            case 30:
                dialogMode = 1;
                imageMain = null;
                menuIndex = (byte) (randomBelow(3) + 3);
                selectTextBlock((int) menuIndex);
                drawWrappedText(currentText[0], screenWidth - 10, 30);
                menuIndex = 0;
                break;
            // Talk dialog for the unit in selectedSlot. The topic selects a row of dialogRanges,
            // which holds {first line, number of lines}, and the text comes from entry 1000 plus
            // the chosen line. stateId is stored at the start because every branch that finds a
            // line returns before the end of the switch.
            case 40: {
                stateId = state;
                menuTimer = -1;
                imageMain = null;
                dialogTopic = 9;
                boolean found = false;
                menuIndex = (byte) (randomBelow(2) + 1);
                messageText = null;
                // A unit whose column 1 is 6 always talks on topic 0, and menuTimer takes column 1
                // of its unit type; the view is not refocused in this case.
                if(buildings[selectedSlot][1] == 6) {
                    dialogTopic = 0;
                    dialogLine = (byte) (randomBelow((int) dialogRanges[0][1]) + dialogRanges[0][0]);
                    menuTimer = unitTypes[buildings[selectedSlot][0]][1];
                    messageText = readText(1000 + dialogLine);
                    return;
                }
                // focusMap is called without moving the cursor, so only the view is recomputed
                // around the current cursor.
                focusMap(focusCol, focusRow, false);
                byte level;
                // Column 9 indexes unitStats; when it is negative the level defaults to 1 and
                // unitStats is not read, because the || short-circuits. Levels are clamped to 1 to
                // 5 so they index the five rows of statThresholds: level 0 becomes 1 and level 7
                // becomes 5.
                if(buildings[selectedSlot][9] < 0 || (level = unitStats[buildings[selectedSlot][9]][0]) < 1) {
                    level = 1;
                }
                if(level > 5) {
                    level = 5;
                }
                //first stat below the threshold for this level picks the topic
                for(byte i = 0; i < 5 && buildings[selectedSlot][9] > -1; i++) {
                    if(statThresholds[level - 1][i] > unitStats[buildings[selectedSlot][9]][i + 1]) {
                        dialogTopic = (byte) (i + 1);
                        found = true;
                        break;
                    }
                }
                if(found) {
                    if(unitStats[buildings[selectedSlot][9]][dialogTopic] > 0) {
                        dialogLine = (byte) (dialogRanges[dialogTopic][1] + dialogRanges[dialogTopic][0]);
                        dialogLine += tick % 2;
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                    dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                    messageText = readText(1000 + dialogLine);
                    return;
                }
                // With all stats met, a structure among the 60 resident rows that has the same
                // owner and status 6 gives topic 6, and menuTimer takes that structure's type.
                for(byte i = 0; i < 60; i++) {
                    if(residents[i][0] > -1 && residents[i][4] == buildings[selectedSlot][9] && residents[i][1] == 6) {
                        dialogTopic = 6;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        menuTimer = residents[i][0];
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                }
                // Columns 8 and 6 choose between topics 7 and 8. A unit just placed by spawnUnit
                // has column 8 = -1 and column 6 = 90, so it gets topic 8; column 6 at 89 or below
                // gives topic 7, and above 90 falls through to topic 9.
                if(buildings[selectedSlot][8] > -1) {
                    if(buildings[selectedSlot][6] < 100) {
                        dialogTopic = 7;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                } else {
                    if(buildings[selectedSlot][6] == 90) {
                        dialogTopic = 8;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                    if(buildings[selectedSlot][6] <= 89) {
                        dialogTopic = 7;
                        dialogLine = (byte) (randomBelow((int) dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                        messageText = readText(1000 + dialogLine);
                        return;
                    }
                }
                dialogTopic = 9;
                // Topic 9 uses the first line of its range whenever tick is a multiple of 3, and a
                // random line from the range otherwise.
                dialogLine = tick % 3 == 0 ? dialogRanges[dialogTopic][0] : (byte) (randomBelow(dialogRanges[dialogTopic][1]) + dialogRanges[dialogTopic][0]);
                messageText = readText(1000 + dialogLine);
                break;
            }
            case 41:
                imageMain = null;
                messageText = null;
                menuIndex = 0;
                screens.play(SoundManager.infoSound, false);
                break;
            // These notice states reset lastCommand, and state 43's key handling waits until
            // lastCommand is at least 2, so each new notice starts that wait afresh.
            case 42:
            case 43:
            case 44:
            case 249:
                imageMain = null;
                messageText = null;
                selectedMenu = 0;
                lastCommand = 0;
                break;
            // Text entries 1400 to 1402 when a unit is selected and 1403 to 1405 otherwise, chosen
            // by tick modulo 3.
            case 60:
                imageMain = null;
                currentText = new String[1];
                currentText[0] = readText((unitSelected ? 1400 : 1403) + tick % 3);
                drawWrappedText(currentText[0], screenWidth - 10, 30);
                break;
            // gold is borrowed to hold collectedCount / 4. The focus comes from the unit's column
            // and row (buildings columns 4 and 5) or from the pixel position of a moving target
            // converted by setCellFromPixels.
            case 62:
                waveLevel = 0;
                gold = collectedCount / 4;
                if(unitSelected) {
                    focusRow = buildings[selectedTarget][5];
                    focusCol = buildings[selectedTarget][4];
                } else if(buildingSelected) {
                    setCellFromPixels(moveTargets[selectedTarget][0], moveTargets[selectedTarget][1]);
                    focusRow = cellRow;
                    focusCol = cellCol;
                }
                selectedTarget = 0;
                // The cursor is moved before the odd-row test. For an odd row the decrement and
                // the later += waveLevel cancel, row 7 becoming 6 and back to 7, so focusRow ends
                // unchanged and waveLevel is left at 1 to record the odd row; an even row leaves
                // waveLevel at 0.
                focusMap(focusCol, focusRow, true);
                if(focusRow % 2 == 1) {
                    waveLevel = 1;
                    focusRow--;
                    if(focusRow < 0) {
                        focusRow = 0;
                    }
                }
                focusRow += waveLevel;
                buildingSelected = false;
                unitSelected = false;
                break;
            case 70:
                // speedLevel takes the entry chosen in list state 71, which is the recipeNeeds row
                // that state 70 shows.
                speedLevel = menuIndex;
                menuPage = 0;
                waveActive = false;
                waveLevel = 0;
                break;
            case 105:
                menuIndex = 0;
                menuPage = 0;
                bagGridActive = false;
                waveActive = false;
                // The three imagesH pictures are loaded only if the first is missing; imagesC is
                // emptied before they are fetched so both sets are never held together.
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
            // Shop lists for units (100) and structures (101). resetRound recounts units and
            // structures before the lists check their limits; only the unit list prepares the
            // special card for its first entry.
            case 100:
            case 101:
                selectedSlot = 0;
                selectedMenu = 0;
                menuIndex = 0;
                maxSlots = 5;
                resetRound();
                if(state == 100) {
                    initSpecialCard(selectedSlot);
                }
                updateCardList(selectedSlot);
                break;
            // gold is reset to initialGold; story mode updates the score and gameMode 2 clears
            // modeCounter before the figures are recounted.
            case 102:
                selectedMenu = 0;
                menuIndex = 0;
                gold = initialGold;
                waveActive = false;
                menuPage = 0;
                selectTextBlock(0);
                if(gameMode == 0) {
                    updateScore(false);
                } else if(gameMode == 2) {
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
                // menuIndex is 0 here, so this reads entry 200, the text for the first plan; state
                // 104 reads 200 plus the index as the selection moves over 0 to 2.
                messageText = readText(200 + menuIndex);
                break;
            // waveLevel records how the catalogue was opened: 0 to use the bag item in slot
            // menuPage, whose kind becomes menuIndex, and anything else to browse from the first
            // entry. Back in state 113 restores menuIndex from waveLevel.
            case 113:
                waveLevel = menuIndex;
                if(waveLevel == 0) {
                    menuIndex = slotTable[menuPage][0];
                    break;
                }
                menuIndex = 0;
                break;
            // Setup of the three-reel game: each reel gets two random symbols below 21,
            // penaltyTable rows are set to their idle values, and the bet lastSlot is reset to
            // 2000000 unless the player comes back from result state 117 or 118, which keeps the
            // last bet.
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
                if(stateId != 117 && stateId != 118) {
                    lastSlot = 2000000;
                }
                slotLocked = false;
                break;
            case 115:
                // slotLocked records whether EffectPainter accepts the current bet; state 116 then
                // forces all three reels to the symbol held in menuIndex.
                slotLocked = EffectPainter.isAvailable(lastSlot);
                waveLevel = 0;
                break;
            case 116:
                // All three reels are marked running with column 0 = 1; a select in state 116
                // stops them by setting column 0 to 3, and a further select is ignored once all
                // three read 3.
                penaltyTable[0][0] = 1;
                penaltyTable[0][1] = 0;
                penaltyTable[0][2] = 0;
                penaltyTable[1][0] = 1;
                penaltyTable[1][1] = 0;
                penaltyTable[1][2] = 0;
                penaltyTable[2][0] = 1;
                penaltyTable[2][1] = 0;
                penaltyTable[2][2] = 0;
                screens.play(SoundManager.sfxId431, true);
                break;
            // A win stores the prize kind menuIndex in the first empty of the nine bag slots, with
            // its charge in column 1: a random value for kind 20, iconTable column 4 for kinds 9
            // to 11 and column 5 for the rest. If all nine slots are taken the prize is not
            // stored.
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
            // selectedSlot takes the bag slot chosen in the grid; the bag images are loaded as in
            // state 105 if needed.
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
                screens.play(SoundManager.sfxId432, true);
                break;
            // Chapter text for rankLevel 8 and 13: blocks 10 and 12. On any other rankLevel no new
            // text is selected and currentText keeps its previous contents.
            case 110:
                selectedMenu = 0;
                imageMain = null;
                if(rankLevel == 8) {
                    menuIndex = 0;
                    selectTextBlock(0 + 10);
                    drawWrappedText(currentText[0], screenWidth - 10, 30);
                } else if(rankLevel == 13) {
                    menuIndex = 2;
                    selectTextBlock(2 + 10);
                    drawWrappedText(currentText[0], screenWidth - 10, 30);
                }
                screens.play(screenModes[phase], true);
                break;
            // Chapter event text: rankLevel 2 shows block 14 only, while 8 and 13 also set
            // nextDifficulty to 3 and bonusKind to 1 or 3, the font that state 111 loads when the
            // text ends.
            case 111:
                selectedMenu = 0;
                imageMain = null;
                if(rankLevel == 2) {
                    menuIndex = 4;
                    selectTextBlock(4 + 10);
                } else if(rankLevel == 8) {
                    nextDifficulty = 3;
                    bonusKind = 1;
                    menuIndex = 1;
                    selectTextBlock(1 + 10);
                } else if(rankLevel == 13) {
                    nextDifficulty = 3;
                    bonusKind = 3;
                    menuIndex = 3;
                    selectTextBlock(3 + 10);
                }
                drawWrappedText(currentText[0], screenWidth - 10, 30);
                screens.play(SoundManager.sfxId419c, false);
                break;
            // Counts the units whose type falls into category menuIndex. unitCategories rows hold
            // {first type, number of types}, and each match is counted at its offset from the
            // first type: with {4, 3}, types 4, 5 and 6 go to categoryCounts 0, 1 and 2. The
            // category size must not exceed the four counters cleared here.
            case 121:
                messageText = null;
                messageText = readText(150 + menuIndex);
                maxSlots = unitCategories[menuIndex][1];
                categoryCounts[0] = categoryCounts[1] = categoryCounts[2] = categoryCounts[3] = 0;
                menuPage = 0;
                //count units whose type falls into the selected category
                for(byte i = 0; i < 30; i++) {
                    if(buildings[i][0] > -1 && unitTypes[buildings[i][0]][1] >= unitCategories[menuIndex][0]
                            && unitTypes[buildings[i][0]][1] < unitCategories[menuIndex][0] + unitCategories[menuIndex][1]) {
                        categoryCounts[unitTypes[buildings[i][0]][1] - unitCategories[menuIndex][0]]++;
                    }
                }
                break;
            // The same count for structures over the 60 resident rows, using buildingCategories
            // and five counters; gold is cleared as well.
            case 122:
                messageText = null;
                messageText = readText(154 + menuIndex);
                maxSlots = buildingCategories[menuIndex][1];
                categoryCounts[0] = categoryCounts[1] = categoryCounts[2] = categoryCounts[3] = categoryCounts[4] = 0;
                gold = 0;
                //count buildings whose type falls into the selected category
                for(byte i = 0; i < 60; i++) {
                    if(residents[i][0] > -1 && residents[i][0] >= buildingCategories[menuIndex][0]
                            && residents[i][0] < buildingCategories[menuIndex][0] + buildingCategories[menuIndex][1]) {
                        categoryCounts[residents[i][0] - buildingCategories[menuIndex][0]]++;
                    }
                }
                break;
            // A guest arrives from the waiting option in slot arrivalSlot, which must be a valid
            // index of levelOptions when this state is entered. A non-negative option sets the
            // zone, copies its day count into dayCounts, frees the option and centres the map on
            // the zone's cell, taken from zones at the offset for the current map set.
            case 130:
                waveLevel = 0;
                waveReady = true;
                if(levelOptions[arrivalSlot][0] > -1) {
                    arrivalZone = levelOptions[arrivalSlot][0];
                    dayCounts[levelOptions[arrivalSlot][0]] = levelOptions[arrivalSlot][1];
                    levelOptions[arrivalSlot][0] = -1;
                    levelOptions[arrivalSlot][1] = -1;
                    focusRow = zones[arrivalZone + levelTemplates[phaseMaps[phase]][0]][0];
                    focusCol = zones[arrivalZone + levelTemplates[phaseMaps[phase]][0]][1];
                    // An odd zone row is moved one row up to an even row, with a floor of 0,
                    // before the cursor is placed on it.
                    if(focusRow % 2 == 1) {
                        focusRow--;
                        if(focusRow < 0) {
                            focusRow = 0;
                        }
                    }
                    focusMap(focusCol, focusRow, true);
                }
                screens.play(SoundManager.sfxId433, false);
                break;
            case 131:
                imageMain = null;
                menuIndex = (byte) (randomBelow(2) + 1);
                menuTimer = -1;
                dialogLine = residents[speedLevel][1] == 6 ? 86 : (byte) (randomBelow(41) + 40);
                messageText = null;
                messageText = readText(1000 + dialogLine);
                break;
            case 13:
                cellHistory[0][0] = 0;
                cellHistory[1][0] = 0;
                cellHistory[2][0] = 0;
                break;
            // Deals a round of the memory game. Three distinct values below gold go into column 1
            // of rows 0 to 2 as the order to match and into column 4 as the choices; story mode
            // outside phase 2 draws from 3 values, so all three appear, otherwise from 6. gold and
            // waveLevel are used as scratch, and flags[3] ends each redraw loop.
            case 14:
                flags[3] = false;
                historyFlags[0] = historyFlags[1] = historyFlags[2] = historyFlags[3] = historyFlags[4] = historyFlags[5] = historyFlags[6] = historyFlags[7] = historyFlags[8] = false;
                cellHistory[0][0] = 0;
                cellHistory[1][0] = 0;
                cellHistory[2][0] = 0;
                if(gameMode == 0 && phase != 2) {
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
                // cellHistory[8][4] holds how many keys are in play: 3 in story phase 0 and 9
                // everywhere else. Three distinct key numbers below it go to column 2 of rows 3 to
                // 5, and state 15 matches the pressed key against them.
                if(gameMode == 0) {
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
                // Row 8 also tracks progress: column 0 is the step being answered, 0 to 2, and
                // column 1 is cleared.
                cellHistory[8][0] = 0;
                cellHistory[8][1] = 0;
                waveLevel = 0;
                break;
            case 16:
                waveLevel = 0;
                break;
            // A wrong answer in the games enters this state and lowers alertLevel, which starts at
            // 2 in states 10 and 23.
            case 17:
                waveLevel = 0;
                --alertLevel;
                break;
            case 20:
                selectedMenu = 0;
                screens.play(SoundManager.sfxId419b, false);
                break;
            case 217:
                waveLevel = 0;
                messageText = null;
                // lastDelta is kept between 0 and 4000 in steps of 1000 by state 220, so this
                // reads entries 700 to 704.
                messageText = readText(700 + lastDelta / 1000);
                break;
            case 219:
                selectedMenu = 0;
                menuIndex = 0;
                menuPage = 0;
                waveLevel = 0;
                // Structures of kind 7 and above use action table 2, others table 1; soundIndex
                // and detailTab both take the table number, and state 219 reads soundTable and
                // volumeSteps by it.
                if(residents[speedLevel][0] >= 7) {
                    soundIndex = detailTab = 2;
                    break;
                }
                soundIndex = detailTab = 1;
                break;
            case 222:
                selectedMenu = 0;
                menuIndex = 0;
                menuPage = 0;
                waveLevel = 0;
                // Units use action table 0; selectedSlot takes the unit index held in speedLevel
                // and maxSlots is set to 3.
                soundIndex = detailTab = 0;
                selectedSlot = speedLevel;
                maxSlots = 3;
                break;
            case 120:
                // Entry 0 shows the text and page of the current map set, entry 1 text 3 on page
                // 3, entry 2 text 4 on page 4, and any other entry m text m + 2 on page m + 4.
                if(menuIndex == 0) {
                    menuPage = phaseMaps[phase];
                    messageText = readText(phaseMaps[phase]);
                    break;
                }
                messageText = readText(menuIndex + 2);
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
            // End-of-day report. Outside game over, rankLevel 2, 8 and 13 queue the chapter event,
            // and a day whose tileGroups column 16 holds a text id other than -1 or 1 first shows
            // story text 712 plus that id in state 248. State 248 ends by entering 240 again with
            // stateId 248, which skips the story the second time through.
            case 240:
                imageMain = null;
                if(!gameOver) {
                    if(rankLevel == 2 || rankLevel == 8 || rankLevel == 13) {
                        chapterEventPending = true;
                    }
                    byte text = tileGroups[rankLevel][16];
                    if(stateId != 248 && text > -1 && text != 1) {
                        currentText = readStringArray(712 + tileGroups[rankLevel][16]);
                        drawWrappedText(currentText[0], screenWidth - 10, 30);
                        selectedMenu = 0;
                        stateId = 248;
                        screens.play(screenModes[phase], true);
                        return;
                    }
                    screens.play(SoundManager.sfxId438, false);
                }
                messageText = null;
                // The report text is block 30 plus rankLevel, wrapped to a height of 43 rather
                // than the usual 30.
                selectTextBlock(30 + rankLevel);
                drawWrappedText(currentText[0], screenWidth - 10, 43);
                if(!gameOver) {
                    specialEventId = 0;
                }
                menuPage = 0;
                selectedMenu = 0;
                break;
            // A random roll decides whether EffectPainter offers a choice; a positive choice that
            // addLevel refuses is turned back into 0, so the state only keeps choices that were
            // accepted.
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
            // nextRound closes the day, raises rankLevel and may queue a rank-up before this
            // state's sound starts.
            case 241:
                imageMain = null;
                nextRound();
                selectedMenu = 0;
                if(pendingRewards > 0) {
                    pendingRewards = 0;
                }
                screens.play(SoundManager.sfxId426, true);
                break;
            case 244:
            case 380:
                for(byte i = 0; i < imagesC.length; i++) {
                    imagesC[i] = null;
                }
                // loadingStep is set to 8 for both states; only state 380 plays the closing sound.
                loadingStep = 8;
                selectedMenu = 0;
                if(state == 380) {
                    screens.play(SoundManager.sfxId438, false);
                }
                break;
            case 252:
                selectedMenu = 0;
                selectTextBlock(1);
                drawWrappedText(currentText[0], screenWidth - 10, 30);
                screens.play(screenModes[phase], true);
                break;
            case 260:
                lessonIndex = 0;
                selectedMenu = 0;
                prizeRound = 1;
                screens.play(SoundManager.sfxId438, false);
                collectedCount = 0;
                break;
            // Lesson reward: lesson 0 adds 8000000 and clears prizeCount, lesson 1 adds 2000000
            // and lesson 2 adds 4000000, both copying collectedCount into prizeCount. Lessons 0 to
            // 2 read texts 810 to 812 and later lessons text 813 with no score added.
            case 261:
                imageMain = null;
                lastCommand = 0;
                if(lessonIndex == 0) {
                    prizeCount = 0;
                    addScore(8000000);
                } else if(lessonIndex == 1) {
                    addScore(2000000);
                    prizeCount = collectedCount;
                } else if(lessonIndex == 2) {
                    addScore(4000000);
                    prizeCount = collectedCount;
                    lessonIndex = 2;
                }
                messageText = readText(lessonIndex <= 2 ? 810 + lessonIndex : 813);
                screens.play(SoundManager.sfxId438, false);
                break;
            case 262:
                messageText = readText(820);
                break;
            case 263:
                imageMain = null;
                // Lesson text arrays start at entry 703, so lesson 4 reads 707.
                currentText = readStringArray(703 + lessonIndex);
                selectedMenu = 0;
                drawWrappedText(currentText[0], screenWidth - 10, 30);
                screens.play(screenModes[phase], true);
                break;
            case 264:
                messageText = readText(800 + lessonIndex);
                break;
            case 265:
                imageMain = null;
                currentText = readStringArray(711);
                selectedMenu = 0;
                drawWrappedText(currentText[0], screenWidth - 10, 30);
                screens.play(screenModes[phase], true);
                break;
            case 266:
                menuIndex = 0;
                // updateProgress takes every walker off the map, so this step starts with none.
                updateProgress();
                break;
            // Meter game after placing a unit: 45 is the time limit, the target is 5 plus
            // randomBelow(20), and lastTime marks the start so the time used can be measured from
            // it.
            case 290:
                imageMain = null;
                timeLimit = 45;
                meterTarget = (byte) (randomBelow(20) + 5);
                lastTime = System.currentTimeMillis();
                break;
            case 291:
                imageMain = null;
                menuPage = 0;
                break;
            // Return to the map. While paused is set, which the placement states 391, 392, 394 and
            // 395 do, a request for state 390 resumes the recorded placement state instead, so a
            // notice shown during placement leads back to it; the paths that end a placement call
            // resetFlags before asking for 390.
            case 390:
                if(paused) {
                    if(pendingState != 395 && pendingState != 392 && pendingState != 394) {
                        // State 391 is resumed with stateId stored first, because moveCursor
                        // checks for 391 to adjust speedLevel to what lies under the cursor.
                        if(pendingState == 391) {
                            imageMain = null;
                            imageOverlay = null;
                            selectedSlot = pendingSlot;
                            stateId = pendingState;
                            moveCursor(8, true);
                            return;
                        }
                        // Any other pending state falls through and stores 390 while paused stays
                        // set.
                        break;
                    }
                    selectedSlot = pendingSlot;
                    stateId = pendingState;
                    return;
                }
                // Without a pending placement the view is rebuilt around the cursor and the
                // phase's music resumes.
                resumeGame();
                screens.play(screenModes[phase], true);
                break;
            case 391:
                // stateId must be 391 before moveCursor runs, since moveCursor only adjusts
                // speedLevel in that state; the case returns because stateId is already set.
                stateId = state;
                moveCursor(8, true);
                imageMain = null;
                imageOverlay = null;
                paused = true;
                pendingState = state;
                pendingSlot = selectedSlot;
                return;
            case 392:
            case 394:
            case 395:
                // Placement states record themselves and the slot so that a later request for 390
                // comes back here.
                paused = true;
                pendingState = state;
                pendingSlot = selectedSlot;
                break;
            // scrollMax 284 is the scroll limit and scrollPos starts at the top; the text is
            // wrapped to the second image's size as in state 0.
            case 1200:
                selectedMenu = 0;
                menuIndex = 0;
                menuPage = 0;
                scrollMax = 284;
                scrollPos = 0;
                collectedCount = 0;
                selectedMenu = 0;
                menuIndex = 0;
                titleImages[0] = CachedImage.find(42);
                titleImages[1] = CachedImage.find(43);
                width = titleImages[1].getWidth() - 10;
                height = titleImages[1].getHeight() - 10;
                drawWrappedText(currentText[0], width, height);
                screens.play(SoundManager.sfxId418, true);
                break;
        }

        stateId = state;
    }
    static boolean active = false;

    // Handles a key press on the current menu screen.
    private void handleKey(int keyCode) {
        // Screens are chosen by prevScreen. Each case handles its own keys and returns; keys a
        // screen does not list are ignored. Assigning prevScreen directly, as several back keys
        // do, changes screen without whatever setup setScreen performs.
        switch (prevScreen) {

            case 1: {
                // Screen 1 leaves on any key: it stops the sound, turns letterbox drawing on and
                // opens screen 2.
                screens.stop();
                GameCanvas.letterbox = true;
                this.setScreen((byte) 2);
                return;
            }
            case 3: {
                // fontSize serves as the number of entries on screen 3; without a saved game one
                // entry is hidden, so the cursor wraps within fontSize - 1 entries.
                switch (keyCode) {
                    case 8: {
                        this.setScreen((byte) 80);
                        return;
                    }
                    case 50:
                    case 141: {
                        // Moving up from the first entry wraps to the last visible one: with
                        // fontSize 6 that is index 5 when hasSaveGame is positive and index 4
                        // otherwise.
                        this.screenIndex--;
                        if (this.screenIndex < 0) {
                            this.screenIndex = (byte) (this.fontSize - 1);
                            if (this.hasSaveGame <= 0) {
                                this.screenIndex--;
                            }
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 53:
                    case 148: {
                        // without a saved game the second entry is hidden, so later entries shift by one
                        int menuOffset = this.screenIndex;
                        if (menuOffset >= 1 && this.hasSaveGame <= 0) {
                            menuOffset++;
                        }

                        // Entries by offset: 0 screen 30, 1 screen 31 for loading, 2 options
                        // screen 33, 3 screen 32, 4 screen 56, 5 the platform request when
                        // Nory.gmgUrl is set, and anything else exit screen 80. Without a saved
                        // game the offset skips 1, so index 1 opens the options.
                        if (menuOffset == 0) {
                            this.setScreen((byte) 30);
                        } else if (menuOffset == 1) {
                            if (this.hasSaveGame > 0) {
                                this.menuIndex = 0;
                                this.setScreen((byte) 31);
                            } else {
                                this.setModeWith((byte) 3);
                            }
                        } else if (menuOffset == 3) {
                            this.setScreen((byte) 32);
                        } else if (menuOffset == 2) {
                            this.setScreen((byte) 33);
                        } else if (menuOffset == 4) {
                            this.setScreen((byte) 56);
                        } else if (menuOffset == 5 && Nory.gmgUrl != null) {
                            try {
                                // platformRequest returns true when the MIDlet must exit before
                                // the request can be served; only then is screen 85 shown, and a
                                // false result returns without the click sound. An exception is
                                // swallowed, skips screen 85 and still plays the click.
                                if (!((MIDlet) mainGame).platformRequest(Nory.gmgUrl)) {
                                    return;
                                }
                                this.setScreen((byte) 85);
                            } catch (Exception e) {
                            }
                        } else {
                            this.setScreen((byte) 80);
                        }
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    case 56:
                    case 146: {
                        // Moving down wraps to 0 past the last visible entry; without a saved game
                        // the hidden index fontSize - 1 counts as past the end.
                        this.screenIndex++;
                        if (this.screenIndex >= this.fontSize) {
                            this.screenIndex = 0;
                        }
                        if (this.hasSaveGame <= 0 && this.screenIndex >= this.fontSize - 1) {
                            this.screenIndex = 0;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 29 confirms starting a new story over an existing save: back returns to
            // screen 30 by direct assignment, select starts mode 3 in story mode with both
            // progress counters cleared.
            case 29: {
                switch (keyCode) {
                    case 8: {
                        this.screens.play(SoundManager.sfxId421, false);
                        this.prevScreen = 30;
                        return;
                    }
                    case 148: {
                        this.gameMode = 0;
                        this.setModeWith((byte) 3);
                        this.progressCount = 0;
                        this.progressScore = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 30 has two entries; the second can be reached only when autoPlay is set,
            // otherwise up or down opens screen 34, whose select brings the player back here.
            case 30: {
                switch (keyCode) {
                    case 50:
                    case 141:
                    case 56:
                    case 146: {
                        if (this.autoPlay) {
                            this.menuIndex = (this.menuIndex == 0) ? (byte) 1 : (byte) 0;
                            this.screens.play(SoundManager.sfxId419, false);
                        } else {
                            this.setScreen((byte) 34);
                        }
                        return;
                    }
                    case 8: {
                        this.screens.play(SoundManager.sfxId421, false);
                        this.setScreen((byte) 3);
                        return;
                    }
                    case 148:
                    case 53: {
                        this.screens.play(SoundManager.sfxId420, false);
                        // Entry 0 starts the story, asking first on screen 29 when hasSaveGame is
                        // exactly 1; entry 1 opens phase choice screen 40.
                        if (this.menuIndex == 0) {
                            if (this.hasSaveGame == 1) {
                                this.prevScreen = 29;
                            } else {
                                this.gameMode = 0;
                                this.setModeWith((byte) 3);
                            }
                        } else {
                            this.setScreen((byte) 40);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 31 lists the two save slots. Entry 1 loads the slot written at the end of a
            // day (saveSlot 1) and entry 0 the slot written from save screen 83; a negative
            // lastHint or prevHint marks the slot empty and the press is ignored.
            case 31: {
                switch (keyCode) {
                    case 50:
                    case 141:
                    case 56:
                    case 146: {
                        this.menuIndex = (this.menuIndex == 0) ? (byte) 1 : (byte) 0;
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 8: {
                        this.screens.play(SoundManager.sfxId421, false);
                        this.setScreen((byte) 3);
                        return;
                    }
                    case 148:
                    case 53: {
                        this.screens.play(SoundManager.sfxId420, false);
                        if (this.menuIndex == 1) {
                            if (this.lastHint < 0) {
                                return;
                            }
                            this.gameMode = 0;
                            this.saveSlot = this.menuIndex;
                            this.setModeWith((byte) 1);
                        } else {
                            if (this.prevHint < 0) {
                                return;
                            }
                            this.saveSlot = this.menuIndex;
                            // Slot 0 restores gameMode from saveFlags[0], while slot 1 always
                            // resumes in story mode.
                            this.gameMode = this.saveFlags[0];
                            this.setModeWith((byte) 1);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 32 has five entries, 0 to 4, that open screens 50 to 54.
            case 32: {
                switch (keyCode) {
                    case 141:
                    case 50: {
                        this.selectedMenu--;
                        if (this.selectedMenu < 0) {
                            this.selectedMenu = 4;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 146:
                    case 56: {
                        this.selectedMenu++;
                        if (this.selectedMenu > 4) {
                            this.selectedMenu = 0;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 148:
                    case 53: {
                        this.menuIndex = 0;
                        // menuIndex is cleared before setScreen and set to -1 afterwards for
                        // screen 52, where -1 means no key is held.
                        this.setScreen((byte) (this.selectedMenu + 50));
                        if (this.prevScreen == 52) {
                            this.menuIndex = -1;
                        }
                        this.screens.play(SoundManager.sfxId420, false);
                        this.imageMain = null;
                        return;
                    }
                    case 8: {
                        // From inside a game this returns to menu state 6 with entry 3 selected;
                        // advanceState(6) sets selectedMenu to 0, so the assignment must come
                        // after it.
                        if (this.gameOver) {
                            this.setMode((byte) 1);
                            this.advanceState((short) 6);
                            this.selectedMenu = 3;
                        } else {
                            this.setScreen((byte) 3);
                        }
                        this.screens.play(SoundManager.sfxId421, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Options screen with four entries: 0 sound on or off, 1 choice screen 82, 2 game
            // speed and 3 tutorialDone.
            case 33: {
                switch (keyCode) {
                    case 8: {
                        // Options are saved on leaving; inside a game back goes to state 6 with
                        // entry 2 selected, set after advanceState for the same reason as on
                        // screen 32.
                        this.saveOptions();
                        if (!this.gameOver) {
                            this.setScreen((byte) 3);
                        } else {
                            this.setMode((byte) 1);
                            this.advanceState((short) 6);
                            this.selectedMenu = 2;
                        }
                        this.screens.play(SoundManager.sfxId421, false);
                        return;
                    }
                    case 50:
                    case 141: {
                        this.menuIndex--;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 3;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 56:
                    case 146: {
                        this.menuIndex++;
                        if (this.menuIndex > 3) {
                            this.menuIndex = 0;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 53:
                    case 54:
                    case 145:
                    case 148: {
                        if (this.menuIndex == 0) {
                            this.audioOn = !this.audioOn;
                            this.screens.play(SoundManager.sfxId419, false);
                            return;
                        } else if (this.menuIndex == 1) {
                            this.setScreen((byte) 82);
                            return;
                        } else if (this.menuIndex == 2) {
                            // Game speed wraps from 4 back to 0 and is used as an index into
                            // FRAME_DELAYS, so it must stay in 0 to 4.
                            this.gameSpeed++;
                            if (this.gameSpeed > 4) {
                                this.gameSpeed = 0;
                                return;
                            }
                            return;
                        } else if (this.menuIndex == 3) {
                            if (!this.tutorialDone) {
                                this.tutorialDone = true;
                                return;
                            } else {
                                this.tutorialDone = false;
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    // Left keys change the same settings in the other direction; entry 1 has no
                    // left action, so only right-type keys and select open screen 82.
                    case 52:
                    case 142: {
                        if (this.menuIndex == 0) {
                            this.audioOn = !this.audioOn;
                            this.screens.play(SoundManager.sfxId419, false);
                            return;
                        } else if (this.menuIndex == 2) {
                            // Decreasing the speed wraps from 0 to 4.
                            this.gameSpeed--;
                            if (this.gameSpeed < 0) {
                                this.gameSpeed = 4;
                            }
                            this.screens.play(SoundManager.sfxId419, false);
                            return;
                        } else if (this.menuIndex == 3) {
                            if (!this.tutorialDone) {
                                this.tutorialDone = true;
                                return;
                            } else {
                                this.tutorialDone = false;
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 34 returns to screen 30 on select or key 5.
            case 34: {
                if (!(keyCode == 148 || keyCode == 53)) {
                    return;
                }
                this.setScreen((byte) 30);
                return;
            }
            // Screen 40 chooses one of three phases for free play; the entry index becomes phase.
            case 40: {
                switch (keyCode) {
                    case 141:
                    case 50: {
                        this.menuIndex--;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 2;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 146:
                    case 56: {
                        this.menuIndex++;
                        if (this.menuIndex > 2) {
                            this.menuIndex = 0;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    // Back returns to screen 30 with entry 1, the entry that opened this screen,
                    // selected by direct assignment.
                    case 8: {
                        this.screens.play(SoundManager.sfxId421, false);
                        this.prevScreen = 30;
                        this.menuIndex = 1;
                        this.imageMain = null;
                        return;
                    }
                    case 148:
                    case 53: {
                        this.imageMain = null;
                        this.gameMode = 1;
                        this.stage = 0;
                        this.phase = this.menuIndex;
                        this.screens.play(SoundManager.sfxId420, false);
                        // Free play starts at stage 0 of the chosen phase through mode 0.
                        this.setModeWith((byte) 0);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 50: {
                switch (keyCode) {
                    case 8: {
                        // commandTable row prevScreen - 50 holds {number of entries, entry to
                        // reselect on screen 32}, so back from screen 50 selects the entry that
                        // opened it.
                        this.selectedMenu = commandTable[this.prevScreen - 50][1];
                        this.prevScreen = 32;
                        this.imageMain = null;
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    case 50:
                    case 141: {
                        // Up and down scroll this screen by changing animFrame one step at a time.
                        this.animFrame--;
                        return;
                    }
                    case 56:
                    case 146: {
                        this.animFrame++;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 51: {
                switch (keyCode) {
                    case 8: {
                        this.selectedMenu = commandTable[this.prevScreen - 50][1];
                        this.prevScreen = 32;
                        this.imageMain = null;
                        // Screen 51 also releases both character images on leaving.
                        this.characterImages[0] = null;
                        this.characterImages[1] = null;
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 52: {
                // Screen 52 plays a click for every key, and back plays it a second time. The
                // other keys set menuIndex to the direction held: 0 up (keys 2, 3), 1 right (6,
                // 9), 2 down (8, 7), 3 left (4, 1), 4 star, 5 centre, 6 pound; handleKeyRelease
                // resets it to -1.
                this.screens.play(SoundManager.sfxId420, false);
                switch (keyCode) {
                    case 8: {
                        this.selectedMenu = commandTable[this.prevScreen - 50][1];
                        this.prevScreen = 32;
                        this.imageMain = null;
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    case 42: {
                        this.menuIndex = 4;
                        return;
                    }
                    case 35: {
                        this.menuIndex = 6;
                        return;
                    }
                    case 53:
                    case 148: {
                        this.menuIndex = 5;
                        return;
                    }
                    case 57:
                    case 54:
                    case 145: {
                        this.menuIndex = 1;
                        return;
                    }
                    case 55:
                    case 56:
                    case 146: {
                        this.menuIndex = 2;
                        return;
                    }
                    case 51:
                    case 50:
                    case 141: {
                        this.menuIndex = 0;
                        return;
                    }
                    case 49:
                    case 52:
                    case 142: {
                        this.menuIndex = 3;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 53:
            case 54: {
                // Screens 53 and 54 list commandTable[prevScreen - 50][0] entries; up and down
                // wrap within that count and select opens the detail screen, 60 for list 53 and 61
                // for list 54.
                switch (keyCode) {
                    case 8: {
                        this.selectedMenu = commandTable[this.prevScreen - 50][1];
                        this.prevScreen = 32;
                        this.screens.play(SoundManager.sfxId421, false);
                        return;
                    }
                    case 50:
                    case 141: {
                        this.menuIndex--;
                        if (this.menuIndex < 0) {
                            this.menuIndex = (byte) (commandTable[this.prevScreen - 50][0] - 1);
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    case 53:
                    case 148: {
                        if (53 == this.prevScreen) {
                            this.setScreen((byte) 60);
                        } else {
                            this.selectedMenu = 0;
                            this.setScreen((byte) 61);
                        }
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    case 56:
                    case 146: {
                        this.menuIndex++;
                        if (this.menuIndex > commandTable[this.prevScreen - 50][0] - 1) {
                            this.menuIndex = 0;
                        }
                        this.screens.play(SoundManager.sfxId419, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 55:
            case 56: {
                switch (keyCode) {
                    case 8: {
                        // Screen 56 is opened from the main menu and returns there; screen 55
                        // returns to screen 32.
                        this.prevScreen = this.prevScreen == 56
                                ? (byte) 3
                                : (byte) 32;
                        this.screens.play(SoundManager.sfxId421, false);
                        return;
                    }
                    case 50:
                    case 141: {
                        this.animFrame--;
                        return;
                    }
                    case 56:
                    case 146: {
                        this.animFrame++;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 60: {
                if (keyCode == 141 || keyCode == 50) {
                    this.animFrame--;
                }
                if (keyCode == 146 || keyCode == 56) {
                    this.animFrame++;
                }
                // Detail screens 60 and 61 go back to the lists they came from, 53 and 54.
                if (keyCode == 8) {
                    this.prevScreen = 53;
                    this.screens.play(SoundManager.sfxId420, false);
                }
                return;
            }
            case 61: {
                switch (keyCode) {
                    case 8: {
                        this.prevScreen = 54;
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    case 50:
                    case 141: {
                        this.animFrame--;
                        return;
                    }
                    case 56:
                    case 146: {
                        this.animFrame++;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Exit screens 80 and 85. Inside a game select returns through mode 2 and back to
            // state 6 with entry 4; outside, select ends the MIDlet and back returns to the main
            // menu.
            case 80:
            case 85: {
                switch (keyCode) {
                    case 148: {
                        if (this.gameOver) {
                            this.gameOver = false;
                            this.setModeWith((byte) 2);
                            return;
                        } else {
                            this.mainGame.destroyApp(true);
                            return;
                        }
                    }
                    case 8: {
                        if (this.gameOver) {
                            this.setMode((byte) 1);
                            this.advanceState((short) 6);
                            this.selectedMenu = 4;
                            return;
                        } else {
                            if (this.prevScreen == 85) {
                                // On screen 85 a request was handed to the platform; passing null
                                // to platformRequest cancels pending requests before the main menu
                                // is shown again.
                                try {
                                    ((MIDlet) this.mainGame).platformRequest(null);
                                } catch (Exception e) {
                                }
                            }
                            this.setScreen((byte) 3);
                            return;
                        }
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 81: back or right turn sound off with volume 0, left or select turn it on and
            // restore volume 3 if it was 0, and both continue through mode 2.
            case 81: {
                switch (keyCode) {
                    case 8:
                    case 145: {
                        this.audioOn = false;
                        this.volume = 0;
                        this.setModeWith((byte) 2);
                        return;
                    }
                    case 142:
                    case 148: {
                        this.audioOn = true;
                        if (this.volume == 0) {
                            this.volume = 3;
                        }
                        this.setModeWith((byte) 2);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            // Screen 82 picks one of cardCount choices. Select applies it through EffectPainter
            // and returns to the options screen when opened from there; otherwise it goes on to
            // screen 81 and saves the options.
            case 82: {
                switch (keyCode) {
                    case 8: {
                        if (this.lastScreen == 33) {
                            this.setScreen((byte) 33);
                        }
                        break;
                    }
                    case 50:
                    case 141: {
                        this.selectedMenu--;
                        break;
                    }
                    case 56:
                    case 146: {
                        this.selectedMenu++;
                        break;
                    }
                    case 148: {
                        EffectPainter.applyChoice((int) this.selectedMenu);
                        if (this.lastScreen == 33) {
                            this.setScreen((byte) 33);
                        } else {
                            this.setScreen((byte) 81);
                            this.saveOptions();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The wrap runs after every key: with cardCount 3, -1 becomes (-1 + 3) % 3 = 2 and
                // 3 becomes 0.
                this.selectedMenu = (byte) ((this.selectedMenu + this.cardCount) % this.cardCount);
                return;
            }
            // Screen 83 saves into slot 0: prevHint keeps the phase and gridMode the rankLevel,
            // which screen 31 reads back; back and a finished save both return to the game menu,
            // the save through state 8.
            case 83: {
                switch (keyCode) {
                    case 8: {
                        this.setMode((byte) 1);
                        this.advanceState((short) 6);
                        this.selectedMenu = 1;
                        return;
                    }
                    case 142:
                    case 148: {
                        this.saveSlot = 0;
                        this.prevHint = this.phase;
                        this.gridMode = this.rankLevel;
                        this.saveGame();
                        this.setMode((byte) 1);
                        this.advanceState((short) 8);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                return;
            }
        }
    }

    // Dispatches a key press according to the current screen state.
    private void handleKey2(int key) {
        // For every state, up or key 2 first scrolls text back one line, never below 0. Text pages
        // use textX as the first visible line: once textX + pageLines exceeds lineCount the last
        // line is visible and the next forward key turns the page. With lineCount 10 and pageLines
        // 4, forward presses raise textX to 7 and the next one moves on.
        if (key == 141 || key == 50) {
            --textX;
            if (textX < 0) {
                textX = 0;
            }
        }

        switch (stateId) {
            // Select stops the sound and switches to mode 10; up and down scroll.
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
            // Story text before a stage: forward keys page through currentText, and back, star or
            // the end of the last block apply the stage entry from rewardTable.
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
                // Select returns through mode 2 after silencing the sound and releasing imagesC.
                if (key == 148 || key == 53) {
                    screens.play(SoundManager.noSound, false);

                    for (byte i = 0; i < imagesC.length; ++i) {
                        imagesC[i] = null;
                    }

                    setModeWith((byte) 2);
                    return;
                }

                return;
            // Game menu with five entries: 0 resume, 1 save (hint 41 instead in gameMode 2), 2
            // options, 3 screen 32 and 4 exit. Those screens are handled by handleKey, so
            // setMode(0) must run before setScreen for the next key to reach them.
            case 6:
                switch (key) {
                    // Back and entry 0 clear gameOver, which the menu screens use to know they
                    // were opened from here.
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
                            setScreen((byte) 33);
                            return;
                        }
                        if (selectedMenu == 3) {
                            setMode((byte) 0);
                            setScreen((byte) 32);
                            return;
                        }
                        if (selectedMenu == 1) {
                            if (gameMode == 2) {
                                openHintBox((byte) 41);
                                return;
                            }
                            setMode((byte) 0);
                            setScreen((byte) 83);
                            return;
                        }
                        if (selectedMenu == 4) {
                            setMode((byte) 0);
                            setScreen((byte) 80);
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
            // After a save, select returns to the game menu with the first entry selected.
            case 8:
                if (key == 148 || key == 53) {
                    stateId = 6;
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
            // Keys 1 to 9 (codes 49 to 57) address cells 0 to 8, key 5 being cell 4. A cell in
            // status 2 becomes 10, lowers waveLevel and alertLevel and ends the game in state 12
            // once alertLevel drops below 0; a cell in status 3 becomes 4. Any pressed cell is
            // marked in column 2.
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
            // End of the games: images are released and totalScore is paid at 50000 per point;
            // story mode goes to the day report and other modes to the next notice or the map.
            case 12:
            case 18:
                if (key == 148 || key == 53) {
                    releaseImages();
                    addScore(totalScore * 50000);
                    if (gameMode == 0) {
                        advanceState((short) 240);
                        return;
                    } else {
                        showStatusMessage();
                        tryAdvance();
                        return;
                    }
                }

                return;
            // Answer in the memory game: the key number is looked up among the three choice keys
            // in rows 3 to 5, column 2, and the matching choice i has its value in row i, column
            // 4. It is right when that value equals column 1 of the current step row
            // cellHistory[8][0].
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
                            advanceState((short) 17);
                        }

                        // After the third step, three right answers give 3 points and state 16;
                        // anything else goes to state 17. A wrong third answer therefore passes
                        // through state 17 twice, lowering alertLevel by two.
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

                    // A key that matches none of the three choices counts as wrong for the current
                    // step without advancing it.
                    cellHistory[cellHistory[8][0]][0] = 2;
                    advanceState((short) 17);
                    return;
                }

                return;
            // In-game menu with six entries, 0 to 5, wrapping both ways: 0 unit shop, 1 plans, 2
            // bag (hint 46 in gameMode 2), 3 management, 4 end the day and 5 state 25.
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
                        if (gameMode == 2) {
                            openHintBox((byte) 46);
                        } else {
                            advanceState((short) 105);
                        }
                    } else if (selectedMenu == 3) {
                        advanceState((short) 102);
                    } else if (selectedMenu == 4) {
                        // Ending the day is refused with hint 33 in free play; otherwise gameOver
                        // is set and gameMode 2 goes to state 264, story to report 240.
                        if (gameMode == 1) {
                            openHintBox((byte) 33);
                        } else {
                            gameOver = true;
                            if (gameMode == 2) {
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
            // List states 21 and 71 show commandLabelsA in rows of three; selectedMenu is the
            // first index of the visible row and menuIndex the highlighted entry. With 8 labels
            // the last row starts at 8 - 8 % 3 = 6 and the last entry is 7.
            case 21:
            case 71:
                // Only state 71 moves one entry at a time and accepts select; its up or down moves
                // the row start when crossing a row boundary and wraps between the first and last
                // entries.
                if (stateId == 71) {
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

                // Left and right move by a whole row. Going right into the last row lands on the
                // last entry, since that row may be short; with 8 labels, right from row 3 gives
                // row 6, entry 7, and right from row 6 wraps to 0.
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
            // State 22 pages through up to four text blocks; after the fourth, or on back, it
            // returns to list 21.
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
            // Ranks 1 to 7 go on to state 80, which leads to one of the games; other ranks go
            // straight to the next notice.
            case 24:
                if (key == 148 || key == 53) {
                    imageOverlay = null;
                    rankUpPending = false;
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
            // State 25 has a two-entry list and a second view flagged by soundLoaded; entry 0
            // opens list 21, entry 1 opens the second view, and back there returns to the list.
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
                            messageText = null;
                        }
                        break;
                    default:
                        break;
                }

                return;
            // Tip pages use menuIndex as the block index; finishing the last block or pressing
            // back clears tipPending before the next notice is opened.
            case 30:
                if (key == 148 || key == 53 || key == 146 || key == 56) {
                    if (textX + pageLines > lineCount) {
                        ++menuIndex;
                        if (menuIndex >= currentText.length) {
                            imageMain = null;
                            tipPending = false;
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
                    tipPending = false;
                    showStatusMessage();
                    tryAdvance();
                    return;
                }

                return;
            // First-time texts for the games: finishing or skipping sets pageTotal or pageIndex to
            // 1 and saves options before entering the game, so advanceState shows each text only
            // once.
            case 31:
            case 32:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        if (stateId == 32) {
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
                        if (stateId == 32) {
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
            // Talk dialog: up and down scroll, and any close key opens unit actions state 222.
            case 40:
                if (key == 141 || key == 50) {
                    --animFrame;
                }

                if (key == 146 || key == 56) {
                    ++animFrame;
                }

                if (key == 148 || key == 53 || key == 8) {
                    imageMain = null;
                    messageText = null;
                    advanceState((short) 222);
                    return;
                }

                return;
            // Each select clears the first research cost still pending. If another pending cost
            // follows, the notice stays for the next press; with costs {5, -1, 7} the first press
            // clears 5 and stays, the second clears 7 and closes.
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
                    messageText = null;
                    researchDonePending = false;
                    showStatusMessage();
                    tryAdvance();
                    return;
                }

                return;
            // In free play the rank is recomputed, and a non-negative rank queues the rank-up
            // notice before the next notice is chosen.
            case 42:
                if (key != 148 && key != 53) {
                    return;
                }

                imageMain = null;
                messageText = null;
                guestPending = false;
                if (gameMode == 1) {
                    computeRank();
                    chaosLevel = rankIndex;
                    if (chaosLevel > -1) {
                        rankUpPending = true;
                    }
                }

                showStatusMessage();
                tryAdvance();
                return;
            // Waits until lastCommand reaches 2. It shows the effect at the unit's position and
            // stores lastCount in the unit's column 9; in lesson 1 it goes to the lesson reward
            // instead of the next notice.
            case 43:
                if (key != 148 && key != 53) {
                    return;
                }

                if (lastCommand < 2) {
                    return;
                }

                imageMain = null;
                messageText = null;
                moveInPending = false;
                EffectPainter.showAt(buildings[movedInSlot][4], buildings[movedInSlot][5], buildings[movedInSlot][0]);
                buildings[movedInSlot][9] = lastCount;
                imageMain = null;
                if (gameMode == 2 && lessonIndex == 1) {
                    advanceState((short) 261);
                    return;
                }

                showStatusMessage();
                tryAdvance();
                return;
            // Lessons 2 and 3 go to the lesson reward instead of the next notice.
            case 44:
                if (key != 148 && key != 53) {
                    return;
                }

                imageMain = null;
                messageText = null;
                buildingDonePending = false;
                if (gameMode == 2 && (lessonIndex == 2 || lessonIndex == 3)) {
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

                // State 46 pays menuPage times 500000 only once menuIndex has reached 2; before
                // that the key is ignored.
                if (stateId == 46) {
                    if (menuIndex < 2) {
                        return;
                    }

                    addStat(menuPage * 500000, (byte) 0);
                }

                imageMain = null;
                messageText = null;
                advanceState((short) 390);
                return;
            // State 48 ignores keys until lastCommand reaches 2.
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
            // Back goes to mode 8 with lessonIndex 8; select starts gameMode 2 at stage 0 through
            // mode 0.
            case 50:
                switch (key) {
                    case 8:
                        lessonIndex = 8;
                        setModeWith((byte) 8);
                        return;
                    case 148:
                        gameMode = 2;
                        stage = 0;
                        setModeWith((byte) 0);
                        return;
                    default:
                        return;
                }
            // Forward keys scroll, and at the end or on back state 62 follows.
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
            // Select deducts lastDelta through subtractStat kind 3 and clears infoShown before the
            // next notice.
            case 62:
                switch (key) {
                    case 53:
                    case 148:
                        subtractStat(lastDelta, (byte) 3);
                        infoShown = false;
                        showStatusMessage();
                        tryAdvance();
                        break;
                    default:
                        break;
                }

                return;
            // Recipe detail for row speedLevel of recipeNeeds, read as pairs up to the -1
            // terminator; total sums the second value of each pair, so {4, 2, 7, 1, -1} gives 3.
            // Left and right pick a page in 0 to total - 1 before the first select; the second
            // select returns to the map.
            case 70: {
                byte total = 0;

                for (byte i = 0; recipeNeeds[speedLevel][i] > -1; ++i) {
                    if (i % 2 == 1) {
                        total += recipeNeeds[speedLevel][i];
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
            // Select goes to state 10 for an odd count and 23 for an even one, using rankLevel in
            // story mode and rankIndex otherwise; back skips the game.
            case 80:
                if (gameMode == 0) {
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
            // Unit shop. selectedMenu is a category and menuIndex the entry in it; categoryRanges
            // rows hold {first item, count}, so item = first + entry, kept in speedLevel. How many
            // categories are open comes from shopCategories at tier 2 in free play or
            // phaseTiers[phase] otherwise.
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
                                waveLevel = gameMode == 1 ? 2 : phaseTiers[phase];
                                // Wrapping up past the first category: with five or more open
                                // categories the cursor goes to category 4, entry 4, and no card
                                // is prepared; otherwise it goes to the last entry of the last
                                // open category.
                                if (shopCategories[waveLevel] >= 5) {
                                    selectedMenu = 4;
                                    menuIndex = 4;
                                    return;
                                }

                                selectedMenu = (byte) (shopCategories[waveLevel] - 1);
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
                        // Select works for categories 0 to 3. An item with flag 0 can be bought:
                        // refused while typeCounts[3] is non-zero, hint 3 at 30 units, hint 0 when
                        // funds cover emptyIntTable[item][0] and hint 2 otherwise. Flag 1 does
                        // nothing; other flags unlock at a fifth of the price through state 108,
                        // so 5000000 costs 1000000.
                        if (selectedMenu < 4) {
                            speedLevel = (byte) (menuIndex + categoryRanges[selectedMenu][0]);
                            if (ownedFlags[speedLevel] == 0) {
                                if (typeCounts[3] != 0) {
                                    return;
                                }

                                if (recordStats[1] >= 30) {
                                    openHintBox((byte) 3);
                                } else if (emptyIntTable[speedLevel][0] <= funds) {
                                    openHintBox((byte) 0);
                                } else {
                                    openHintBox((byte) 2);
                                }
                            } else {
                                if (ownedFlags[speedLevel] == 1) {
                                    return;
                                }

                                if (typeCounts[3] != 0) {
                                    return;
                                }

                                if (funds >= emptyIntTable[speedLevel][0] / 5) {
                                    advanceState((short) 108);
                                } else {
                                    openHintBox((byte) 14);
                                }
                            }
                        }

                        screens.play(SoundManager.sfxId420, false);
                        return;
                    case 56:
                    case 146:
                        ++menuIndex;
                        // Moving down past a category's last entry goes to the next category, and
                        // past the last open one back to category 0.
                        if (menuIndex >= categoryRanges[selectedMenu][1]) {
                            ++selectedMenu;
                            menuIndex = 0;
                            waveLevel = gameMode == 1 ? 2 : phaseTiers[phase];
                            if (shopCategories[waveLevel] <= selectedMenu) {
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
            // Structure shop over five categories from unitsTable, {first item, count}. Select
            // gives hint 7 at 60 structures, hint 4 when funds reach cardStats[item][0] * 10000,
            // so a value of 150 needs 1500000, and hint 6 otherwise.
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
                        speedLevel = (byte) (menuIndex + unitsTable[selectedMenu][0]);
                        if (recordStats[3] >= 60) {
                            openHintBox((byte) 7);
                        } else if (funds >= cardStats[speedLevel][0] * 10000) {
                            openHintBox((byte) 4);
                        } else {
                            openHintBox((byte) 6);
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
            // Management screen in two levels: with waveActive clear the cursor toggles between
            // entries 0 and 1, select on entry 0 opens its submenu (waveActive) and on entry 1 the
            // rate setting 220. In the submenu menuIndex wraps over 0 to 4, or 0 to 3 for entry 2.
            case 102: {
                int sound;
                switch (key) {
                    case 8:
                        // A sub page chosen from the submenu is held in selectedMenu as 2 to 4;
                        // back from it returns to the submenu with that entry selected.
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

                        stateId = 20;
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

                            // Landing on entry 1 copies baseRate into lastDelta so the rate screen
                            // starts from the current value.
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
                                    // In the submenu, entries 0 and 1 open state 120 and entries 2
                                    // to 4 become the sub page; page 4 saves the options when
                                    // opened.
                                    if (menuIndex <= 1) {
                                        advanceState((short) 120);
                                    } else {
                                        selectedMenu = menuIndex;
                                        menuIndex = 0;
                                        if (selectedMenu == 4) {
                                            saveOptions();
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
            // Select opens state 107; left or right go back to the management screen.
            case 103:
                switch (key) {
                    case 8:
                        stateId = 20;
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
            // Plans screen: entries 0 to 2 show texts 200 to 202 and select places that plan
            // through the target cursor 391; entry 3 switches to choosingPlan, where left and
            // right choose one of four actions.
            case 104:
                if (!choosingPlan) {
                    if (key != 141 && key != 50) {
                        if (key == 8) {
                            stateId = 20;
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
                                messageText = readText(200 + menuIndex);
                            } else {
                                choosingPlan = true;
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

                        choosingPlan = true;
                        return;
                    }

                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }

                    if (menuIndex < 3) {
                        imageOverlay = null;
                        messageText = readText(200 + menuIndex);
                    } else {
                        choosingPlan = true;
                    }

                    screens.play(SoundManager.sfxId419, false);
                    return;
                }

                switch (key) {
                    case 8:
                        stateId = 20;
                        selectedMenu = 1;
                        break;
                    case 50:
                    case 141:
                        menuIndex = 2;
                        choosingPlan = false;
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
                        // Action 3 needs rankIndex 5 or more; below that hint 55 is shown and
                        // returns here, while hint 54 applies the chosen action as currentTheme on
                        // select.
                        if (pendingAction == 3 && rankIndex < 5) {
                            openHintBox((byte) 55);
                        } else {
                            openHintBox((byte) 54);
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
                        choosingPlan = false;
                        menuIndex = 0;
                        pendingAction = 0;
                        imageOverlay = null;
                        screens.play(SoundManager.sfxId419, false);
                        break;
                    default:
                        break;
                }

                return;
            // Bag screen. Outside the grid menuIndex picks one of four entries: 1 buy and 2 the
            // reel game need a free slot (hint 21 otherwise), while 0 use and 3 discard enter the
            // grid of nine slots.
            case 105:
                if (bagGridActive) {
                    int sound;
                    // In the grid, left and right step by one over 0 to 8 and up and down by a row
                    // of three, wrapping: 1 goes up to 7 and 7 down to 1. Right is the only move
                    // that plays no click.
                    if (key == 8) {
                        bagGridActive = false;
                        sound = SoundManager.sfxId421;
                    } else if (key == 148 || key == 53) {
                        // Select on an empty slot shows hint 17. Using kind 19 asks through hint
                        // 31, kind 20 goes to state 119 and other kinds to target chooser 113; the
                        // discard entry goes to 106.
                        if (slotTable[menuPage][0] == -1) {
                            openHintBox((byte) 17);
                        } else if (menuIndex == 0) {
                            if (slotTable[menuPage][0] == 19) {
                                openHintBox((byte) 31);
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
                    stateId = 20;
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

                            openHintBox((byte) 21);
                            return;
                        }

                        bagGridActive = true;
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
            // Discard: the slot's value iconTable[kind][1] is refunded in millions, a quarter of
            // it for kinds below 16; a value of 4 refunds 1000000 for kind 10 and 4000000 for kind
            // 17. Hint 47 then reopens the grid.
            case 106:
                switch (key) {
                    case 8:
                        stateId = 105;
                        menuIndex = 3;
                        return;
                    case 53:
                    case 148:
                        if (iconTable[slotTable[menuPage][0]][1] > 0) {
                            addStat(16 > slotTable[menuPage][0] ? iconTable[slotTable[menuPage][0]][1] * 1000000 / 4
                                    : iconTable[slotTable[menuPage][0]][1] * 1000000, (byte) 3);
                        }

                        slotTable[menuPage][0] = -1;
                        openHintBox((byte) 47);
                        return;
                    default:
                        return;
                }
            // State 107 toggles between two entries with left or right; back returns to state 103.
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
                // Select pays a fifth of the item's price and sets both its owned and unlocked
                // flags to 1, then returns to the shop by direct assignment so the selection
                // stays.
                if (8 == key) {
                    stateId = 100;
                    return;
                }

                if (148 == key || 53 == key) {
                    subtractStat(emptyIntTable[speedLevel][0] / 5, (byte) 0);
                    ownedFlags[speedLevel] = 1;
                    stateId = 100;
                    unlockedFlags[speedLevel] = 1;
                }

                return;
            // Ending these texts on rankLevel 2 just clears the chapter flag; ending state 111
            // otherwise starts bonus stage 1 with three pests and loads the font for bonusKind
            // before returning to the map.
            case 110:
            case 111:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        if (rankLevel == 2) {
                            chapterEventPending = false;
                        } else if (stateId == 111) {
                            bonusStage = 1;
                            pestsLeft = 3;
                            phaseCounter = 0;
                            chapterEventPending = false;
                            loadFont(bonusKind);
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
                            chapterEventPending = false;
                        } else if (stateId == 111) {
                            bonusStage = 1;
                            pestsLeft = 3;
                            phaseCounter = 0;
                            chapterEventPending = false;
                            loadFont(bonusKind);
                        }

                        advanceState((short) 390);
                        return;
                    }

                    drawWrappedText(currentText[selectedMenu], screenWidth - 10, 30);
                    return;
                }

                ++textX;
                return;
            // Back returns to the bag with menuIndex and grid mode restored from waveLevel. With
            // waveLevel 1, left and right browse the catalogue and wrap.
            case 113:
                switch (key) {
                    case 8:
                        stateId = 105;
                        menuIndex = waveLevel;
                        bagGridActive = waveLevel == 0;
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
                        // Using a bag item: kinds 7, 8 and 18 go through hint 37, or 39 while
                        // tutorialActive is set; kind 15 is consumed and opens list 71; any other
                        // kind goes to target cursor 394 with speedLevel holding the slot.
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

                            if (tutorialActive) {
                                openHintBox((byte) 39);
                                return;
                            } else {
                                openHintBox((byte) 37);
                                return;
                            }
                        } else if (waveLevel == 1) {
                            // Buying: the last five catalogue entries cannot be bought, so with 25
                            // entries only 0 to 19 respond. The price is the value times 1000000,
                            // and kinds 9 to 11 may be held only once each, hints 42 to 44
                            // reporting a duplicate.
                            if (menuIndex > iconTable.length - 6) {
                                return;
                            }

                            if (funds < iconTable[menuIndex][1] * 1000000) {
                                openHintBox((byte) 19);
                                return;
                            }

                            if (menuIndex >= 9 && menuIndex <= 11) {
                                for (byte i = 0; i < slotTable.length; ++i) {
                                    if (slotTable[i][0] == menuIndex) {
                                        openHintBox((byte) (menuIndex + 33));
                                        return;
                                    }
                                }
                            }

                            openHintBox((byte) 18);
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
            // Bet: up raises it by 2000000 up to 10000000, down lowers it to no less than 2000000,
            // and select pays it and starts the reels if funds allow.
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
                        if (lastSlot <= funds) {
                            subtractStat(lastSlot, (byte) 2);
                            advanceState((short) 115);
                            return;
                        }

                        openHintBox((byte) 34);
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
            // Stopping the reels. With slotLocked all three second symbols become menuIndex;
            // otherwise they are random, and three equal first symbols are broken up by flipping
            // the first between 0 and 1, so the three first symbols are never all equal after a
            // random stop.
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
            // After a result the reel game is offered again while a bag slot is free; with all
            // nine full it returns to the bag.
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
            // Back returns to management directly; left and right change page within 4 to 6 only
            // for entry 2, and up and down scroll.
            case 120:
                if (key == 8) {
                    menuPage = 0;
                    messageText = null;
                    stateId = 102;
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
                    stateId = 102;
                    screens.play(SoundManager.sfxId420, false);
                }

                return;
            // Closing the talk returns to actions list 219 by direct assignment, keeping its page.
            case 131:
                if (key == 141 || key == 50) {
                    --animFrame;
                }

                if (key == 146 || key == 56) {
                    ++animFrame;
                }

                if (key == 148 || key == 53 || key == 8) {
                    imageMain = null;
                    stateId = 219;
                }

                return;
            // With waveLevel 0, select commits lastDelta as baseRate and shows the result and back
            // returns to the setting; with waveLevel 1 any close key returns to management entry
            // 1.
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
            // Structure actions: the page's entry in soundTable decides, 0 talk (state 131), 1
            // hint 11 or 29 in gameMode 2; an entry of 2 does nothing and plays no sound.
            case 219: {
                byte entry = soundTable[soundIndex][menuPage];
                switch (key) {
                    case 8:
                        advanceState((short) 390);
                        waveLevel = 0;
                        return;
                    case 50:
                    case 141:
                        --menuPage;
                        if (menuPage < 0) {
                            menuPage = (byte) (volumeSteps[soundIndex] - 1);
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
                                if (gameMode == 2) {
                                    openHintBox((byte) 29);
                                } else {
                                    openHintBox((byte) 11);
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
                        if (menuPage >= volumeSteps[soundIndex]) {
                            menuPage = 0;
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    default:
                        return;
                }
            }
            // Rate setting in steps of 1000 between 0 and 4000; select shows the result in state
            // 217.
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
            // Unit actions from soundTable row 0: 0 talk (state 40), 1 hint 8 or 28 in gameMode 2,
            // 2 nothing. Back returns to the map unless waveActive is set, in which case it only
            // clears it.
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
                            menuPage = (byte) (volumeSteps[soundIndex] - 1);
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    case 53:
                    case 148:
                        if (soundTable[0][menuPage] == 0) {
                            advanceState((short) 40);
                        } else if (soundTable[0][menuPage] == 1) {
                            if (gameMode == 2) {
                                openHintBox((byte) 28);
                            } else {
                                openHintBox((byte) 8);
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
                        if (menuPage >= volumeSteps[soundIndex]) {
                            menuPage = 0;
                        }

                        menuIndex = 0;
                        screens.play(SoundManager.sfxId419, false);
                        return;
                    default:
                        break;
                }

                return;
            // Hint and confirmation box. Hints 24, 25, 32 and 48 to 50 end on select with
            // resetFlags and a return to the map; the others are handled by id below, and back on
            // most of them returns to hintReturnState.
            case 227:
                if (hintId != 48 && hintId != 49 && hintId != 50 && hintId != 24 && hintId != 25 && hintId != 32) {
                    if (hintId == 54) {
                        if (key != 148 && key != 53) {
                            if (key != 8) {
                                return;
                            }
                        } else {
                            // Hint 54 applies the chosen plan action on select; back leaves it
                            // unchanged, and both return to the plans screen.
                            currentTheme = pendingAction;
                        }

                        stateId = 104;
                        return;
                    }

                    if (hintId == 55) {
                        if (key == 148 || key == 53 || key == 8) {
                            stateId = 104;
                        }

                        return;
                    }

                    // advanceState(105) resets menuIndex and bagGridActive, so the discard entry
                    // and grid mode are set after it.
                    if (hintId == 47) {
                        if (key == 148 || key == 53) {
                            advanceState((short) 105);
                            stateId = 105;
                            menuIndex = 3;
                            bagGridActive = true;
                        }

                        return;
                    }

                    if (hintId == 38) {
                        if (key == 148 || key == 53) {
                            advanceState((short) 105);
                            bagGridActive = true;
                        }

                        return;
                    }

                    if (key == 8) {
                        stateId = hintReturnState;
                        if (hintReturnState == 390) {
                            screens.play(screenModes[phase], true);
                        }

                        return;
                    }

                    // Hints 31, 26 and 35 act on any key other than back. Hint 31 uses item kind
                    // 19: the slot is emptied, every unit and structure is restored by
                    // refreshUnits and hint 32 follows.
                    if (hintId == 31) {
                        slotTable[menuPage][0] = -1;
                        refreshUnits();
                        loadHintBox((byte) 32);
                        return;
                    }

                    // Hint 26 swaps a unit's equipment: the old item's bonus (iconTable column 4)
                    // comes off the maximum in column 3, the current value in column 2 is clamped
                    // to it, and the new bonus is added. Maximum 120, current 110 and old bonus 20
                    // give 100 and 100; a new bonus of 30 gives 130 and 130.
                    if (hintId == 26) {
                        buildingStats[gridA[cursorRow][cursorCol]][3] -= iconTable[buildings[gridA[cursorRow][cursorCol]][7]][4];
                        if (buildingStats[gridA[cursorRow][cursorCol]][3] < buildingStats[gridA[cursorRow][cursorCol]][2]) {
                            buildingStats[gridA[cursorRow][cursorCol]][2] = buildingStats[gridA[cursorRow][cursorCol]][3];
                        }

                        if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                            buildingStats[gridA[cursorRow][cursorCol]][3] += iconTable[slotTable[speedLevel][0]][4];
                            EffectPainter.unitEffect(gridA[cursorRow][cursorCol], (byte) 8);
                            buildingStats[gridA[cursorRow][cursorCol]][2] = buildingStats[gridA[cursorRow][cursorCol]][3];
                        }

                        buildings[gridA[cursorRow][cursorCol]][7] = slotTable[speedLevel][0];
                        buildings[gridA[cursorRow][cursorCol]][11] = iconTable[slotTable[speedLevel][0]][5];
                        slotTable[speedLevel][0] = -1;
                        screens.play(SoundManager.sfxId425, false);
                        openHintBox((byte) 24);
                        return;
                    }

                    // Hint 35 is the same swap for the structure under the cursor, whose row is
                    // the grid value minus 30.
                    if (hintId == 35) {
                        residentStats[gridA[cursorRow][cursorCol] - 30][3] -= iconTable[residents[gridA[cursorRow][cursorCol] - 30][5]][4];
                        if (residentStats[gridA[cursorRow][cursorCol] - 30][3] < residentStats[gridA[cursorRow][cursorCol] - 30][2]) {
                            residentStats[gridA[cursorRow][cursorCol] - 30][2] = residentStats[gridA[cursorRow][cursorCol] - 30][3];
                        }

                        if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                            residentStats[gridA[cursorRow][cursorCol] - 30][3] += iconTable[slotTable[speedLevel][0]][4];
                            EffectPainter.buildingEffect((byte) (gridA[cursorRow][cursorCol] - 30), (byte) 8);
                            residentStats[gridA[cursorRow][cursorCol] - 30][2] = residentStats[gridA[cursorRow][cursorCol] - 30][3];
                        }

                        residents[gridA[cursorRow][cursorCol] - 30][5] = slotTable[speedLevel][0];
                        residents[gridA[cursorRow][cursorCol] - 30][7] = iconTable[slotTable[speedLevel][0]][5];
                        slotTable[speedLevel][0] = -1;
                        openHintBox((byte) 25);
                        screens.play(SoundManager.sfxId425, false);
                        return;
                    }

                    if (hintId != 1 && hintId != 5) {
                        // Hint 18 buys the catalogue item into the first empty slot, charging
                        // iconTable[item][1] millions, then chains to hint 20.
                        if (hintId == 18) {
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
                            loadHintBox((byte) 20);
                            return;
                        }

                        // Hint 20 returns to the catalogue while an empty slot remains and to the
                        // bag once all nine are full.
                        if (hintId == 20) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            for (byte i = 0; i < 9; ++i) {
                                if (slotTable[i][0] == -1) {
                                    stateId = hintReturnState;
                                    if (hintReturnState == 390) {
                                        screens.play(screenModes[phase], true);
                                    }

                                    return;
                                }
                            }

                            advanceState((short) 105);
                            return;
                        }

                        // Confirmations: hint 0 starts unit placement 395 and hint 4 structure
                        // placement 392; hint 8 applies unit effect 13 to unit speedLevel, and
                        // hint 11 clears the cursor cell in both layers and applies structure
                        // effect 13.
                        if (hintId == 0) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            advanceState((short) 395);
                            return;
                        }

                        if (hintId == 4) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            advanceState((short) 392);
                            return;
                        }

                        if (hintId == 8) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            EffectPainter.unitEffect(speedLevel, (byte) 13);
                            advanceState((short) 390);
                            return;
                        }

                        if (hintId == 11) {
                            if (key != 148 && key != 53) {
                                return;
                            }

                            gridA[cursorRow][cursorCol] = -1;
                            mapOverlay[cursorRow][cursorCol] = -1;
                            EffectPainter.buildingEffect(speedLevel, (byte) 13);
                            advanceState((short) 390);
                            return;
                        }

                        // Hint 37 uses kinds 7, 8 and 18, which set stageCount to -2, -1 and -3;
                        // the slot is emptied, tutorialActive set and hint 38 follows, whose
                        // select reopens the bag grid.
                        if (hintId == 37) {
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
                            tutorialActive = true;
                            weatherLevel = 0;
                            loadHintBox((byte) 38);
                            return;
                        }

                        if (key != 148 && key != 53) {
                            return;
                        }

                        stateId = hintReturnState;
                        if (hintReturnState == 390) {
                            screens.play(screenModes[phase], true);
                        }

                        return;
                    }

                    // Hints 1 and 5 end on select with resetFlags and a return to the map.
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
            // Keys close the report only once menuPage reaches 2. Outside game over the game is
            // saved into slot 1 with the phase and rankLevel, which screen 31 reads back, and
            // state 244 follows; after game over the menu returns with entry 4 selected.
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
                        stateId = 20;
                        selectedMenu = 4;
                        return;
                    case 50:
                    case 141:
                        --animFrame;
                        return;
                    case 52:
                    case 142:
                        // Left and right browse currentText pages and wrap; a wrap returns without
                        // the click.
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
            // Select first brings selectedMenu up to 25, and the next select proceeds. Days other
            // than 5, 10 and 15 go on to the rank-up or state 80; those three start the stage from
            // rewardTable when cellValue is non-negative and return to the report otherwise.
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
                        advanceState(rankUpPending ? (short) 24 : (short) 80);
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
            // Ending this text sets sortMode to 1 and saves it, so mode 0 sends later starts
            // straight to state 380.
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
            // Waits for lastCommand 2, or 4 from lesson 4 on; select starts the next lesson's
            // text.
            case 261:
                if (lessonIndex >= 4) {
                    if (lastCommand < 4) {
                        return;
                    }
                } else if (lastCommand < 2) {
                    return;
                }

                if (key == 148 || key == 53) {
                    ++lessonIndex;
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
            // In lesson 2 the first page is followed by state 266 before the rest. Lesson 0 places
            // map object 0 at column 2, row 16 with kind 0, which select on that cell opens as
            // state 45. After lesson 6 the lessons end through mode 8.
            case 263:
                if (key != 148 && key != 53 && key != 146 && key != 56) {
                    if (key == 8 || key == 42) {
                        imageMain = null;
                        if (lessonIndex == 2 && selectedMenu < 1) {
                            ++selectedMenu;
                            advanceState((short) 266);
                            return;
                        }

                        if (lessonIndex == 0) {
                            mapObjects[0][3] = 0;
                            mapObjects[0][2] = 0;
                            mapObjects[0][0] = 2;
                            mapObjects[0][1] = 16;
                        }

                        if (lessonIndex > 6) {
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
                    if (lessonIndex == 2 && selectedMenu == 1) {
                        drawWrappedText(currentText[selectedMenu], screenWidth - 10, 28);
                        advanceState((short) 266);
                        return;
                    }

                    if (selectedMenu >= currentText.length) {
                        if (lessonIndex == 0) {
                            mapObjects[0][3] = 0;
                            mapObjects[0][2] = 0;
                            mapObjects[0][0] = 2;
                            mapObjects[0][1] = 16;
                        }

                        if (lessonIndex > 6) {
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
                    messageText = null;
                    if (gameOver) {
                        stateId = 20;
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
            // The distance between meterPosition and meterTarget, capped at 45, costs 2 points
            // each from the type's cap. Target 12, position 20 and cap 100 give both stat columns
            // 84; the worst case takes off 90.
            case 290:
                if (key == 148 || key == 53) {
                    imageMain = null;

                    int diff = meterPosition - meterTarget;
                    if (diff < 0) {
                        diff = -diff;
                    }

                    if (diff > 45) {
                        diff = 45;
                    }

                    buildingStats[speedLevel][3] = buildingStats[speedLevel][2] = (short) (statCaps[buildingTypes[buildings[speedLevel][0]][1]] - diff * 2);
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
            // Pound cycles placeType by what lies under the cursor: a structure cell forces 1, a
            // unit cell alternates 0 and 2, an empty cell cycles 0, 1, 2. Select locks the camera;
            // every key is then passed on as a cursor move.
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

                mapKeyToDirection(key);
                return;
            // Select needs a free cell and hasPendingIncome, which handleKey(byte) sets when a
            // direction key moves the cursor. In gameMode 2, lessons 1 to 3 limit what may be
            // placed and, up to lesson 6, the adjacent count must equal buildings[0][9].
            case 392:
                switch (key) {
                    case 8:
                        openHintBox((byte) 5);
                        break;
                    case 53:
                    case 148:
                        if (!isFree((byte) cursorCol, (byte) cursorRow)) {
                            return;
                        }

                        if (hasPendingIncome) {
                            if (gameMode == 2) {
                                if (lessonIndex == 1) {
                                    advanceState((short) 262);
                                    return;
                                }

                                if (lessonIndex == 2) {
                                    if (speedLevel != 0) {
                                        advanceState((short) 262);
                                        return;
                                    }
                                } else if (lessonIndex == 3 && (speedLevel > 3 || speedLevel < 1)) {
                                    advanceState((short) 262);
                                    return;
                                }

                                if (lessonIndex <= 6 && countAdjacent(cursorCol, cursorRow, true) != buildings[0][9]) {
                                    openHintBox((byte) 36);
                                    return;
                                }
                            }

                            resetFlags();
                            // The price is cardStats[item][0] * 10000, the same amount the shop
                            // checked; the structure starts in status 3.
                            subtractStat(cardStats[speedLevel][0] * 10000, (byte) 0);
                            placeStructure(speedLevel, (byte) cursorCol, (byte) cursorRow, (byte) 3);
                            screens.play(SoundManager.placeSound, false);
                            advanceState((short) 390);
                        }
                        break;
                    default:
                        break;
                }

                mapKeyToDirection(key);
                return;
            case 394:
                if (key == 8) {
                    resetFlags();
                    advanceState((short) 390);
                } else if (key == 148 || key == 53) {
                    // Kinds 9 to 11 spend one charge per use. In bonus stage 2 they hit the object
                    // at the cursor whose kind equals the item kind minus 8, so kind 10 hits kind
                    // 2; an object at 0 is cleared, and with none left the stage moves to 3.
                    if (slotTable[speedLevel][0] >= 9 && slotTable[speedLevel][0] <= 11) {
                        waveActive = true;
                        --slotTable[speedLevel][1];
                        screens.play(SoundManager.sfxId419d, false);
                        if (bonusStage == 2) {
                            for (byte i = 0; i < 5; ++i) {
                                if (mapObjects[i][0] == cursorCol && mapObjects[i][1] == cursorRow && mapObjects[i][2] > -1
                                        && mapObjects[i][3] == slotTable[speedLevel][0] - 8) {
                                    --mapObjects[i][4];
                                    mapObjects[i][5] = 1;
                                    screens.play(SoundManager.sfxId436, false);
                                    if (mapObjects[i][4] <= 0) {
                                        resetSlot(i);
                                        --pestsLeft;
                                    }
                                    break;
                                }
                            }

                            if (pestsLeft <= 0) {
                                bonusStage = 3;
                                phaseCounter = 0;
                                if (gameMode == 0 && (rankLevel == 8 || rankLevel == 13)) {
                                    dayOverPending = false;
                                }
                            }
                        }

                        // An item with no charges left is removed from the bag and targeting ends.
                        if (slotTable[speedLevel][1] <= 0) {
                            slotTable[speedLevel][0] = -1;
                            resetFlags();
                            advanceState((short) 390);
                        }

                        return;
                    }

                    // Items with iconTable column 2 equal to 4 act on everything with the same
                    // owner as the target: units hold it in column 9, structures in column 4. Kind
                    // 12 needs an owned unit, 13 an owned structure, 14 acts on both; counting
                    // also restores them.
                    if (iconTable[slotTable[speedLevel][0]][2] == 4) {
                        byte owner = -1;
                        if (gridA[cursorRow][cursorCol] >= 0 && gridA[cursorRow][cursorCol] < 30) {
                            owner = buildings[gridA[cursorRow][cursorCol]][9];
                        } else if (gridA[cursorRow][cursorCol] >= 30 && gridA[cursorRow][cursorCol] < 100) {
                            owner = residents[gridA[cursorRow][cursorCol] - 30][4];
                        }

                        if (owner <= -1) {
                            openHintBox((byte) 53);
                            return;
                        }

                        switch (slotTable[speedLevel][0]) {
                            case 12:
                                if (countUnitsOfType(owner) < 1) {
                                    openHintBox((byte) 52);
                                } else {
                                    resetFlags();
                                    slotTable[speedLevel][0] = -1;
                                    openHintBox((byte) 49);
                                }
                                return;
                            case 13:
                                if (countEffectsOfType(owner) < 1) {
                                    openHintBox((byte) 51);
                                } else {
                                    resetFlags();
                                    slotTable[speedLevel][0] = -1;
                                    openHintBox((byte) 48);
                                }
                                return;
                            case 14:
                                countUnitsOfType(owner);
                                countEffectsOfType(owner);
                                resetFlags();
                                slotTable[speedLevel][0] = -1;
                                openHintBox((byte) 50);
                                return;
                            default:
                                break;
                        }
                    }

                    // Equipment goes on units (column 2 equal to 1) or structures below kind 7
                    // (column 2 equal to 0). mapType turns the target's status into a refusal
                    // hint, -1 meaning usable; an occupied slot asks to swap through hint 26 or
                    // 35.
                    if (gridA[cursorRow][cursorCol] >= 0 && gridA[cursorRow][cursorCol] < 30) {
                        if (iconTable[slotTable[speedLevel][0]][2] == 1) {
                            hintId = mapType(buildings[gridA[cursorRow][cursorCol]][1]);
                            if (hintId == -1) {
                                if (buildings[gridA[cursorRow][cursorCol]][7] > -1) {
                                    openHintBox((byte) 26);
                                } else {
                                    buildings[gridA[cursorRow][cursorCol]][7] = slotTable[speedLevel][0];
                                    buildings[gridA[cursorRow][cursorCol]][11] = iconTable[slotTable[speedLevel][0]][5];
                                    if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                                        buildingStats[gridA[cursorRow][cursorCol]][3] += iconTable[slotTable[speedLevel][0]][4];
                                        EffectPainter.unitEffect(gridA[cursorRow][cursorCol], (byte) 8);
                                        buildingStats[gridA[cursorRow][cursorCol]][2] = buildingStats[gridA[cursorRow][cursorCol]][3];
                                    }

                                    slotTable[speedLevel][0] = -1;
                                    screens.play(SoundManager.sfxId425, false);
                                    openHintBox((byte) 24);
                                }
                            } else {
                                openHintBox(hintId);
                            }
                        } else {
                            openHintBox((byte) 22);
                        }
                    } else if (gridA[cursorRow][cursorCol] >= 30 && gridA[cursorRow][cursorCol] < 100) {
                        if (iconTable[slotTable[speedLevel][0]][2] == 0) {
                            if (residents[gridA[cursorRow][cursorCol] - 30][0] >= 7) {
                                openHintBox((byte) 27);
                                return;
                            }

                            hintId = mapType(residents[gridA[cursorRow][cursorCol] - 30][1]);
                            if (hintId == -1) {
                                if (residents[gridA[cursorRow][cursorCol] - 30][5] <= -1) {
                                    residents[gridA[cursorRow][cursorCol] - 30][5] = slotTable[speedLevel][0];
                                    residents[gridA[cursorRow][cursorCol] - 30][7] = iconTable[slotTable[speedLevel][0]][5];
                                    if (iconTable[slotTable[speedLevel][0]][4] > 0) {
                                        residentStats[gridA[cursorRow][cursorCol] - 30][3] += iconTable[slotTable[speedLevel][0]][4];
                                        residentStats[gridA[cursorRow][cursorCol] - 30][2] = residentStats[gridA[cursorRow][cursorCol] - 30][3];
                                        EffectPainter.buildingEffect((byte) (gridA[cursorRow][cursorCol] - 30), (byte) 8);
                                    }

                                    slotTable[speedLevel][0] = -1;
                                    openHintBox((byte) 25);
                                    screens.play(SoundManager.sfxId425, false);
                                } else {
                                    openHintBox((byte) 35);
                                }
                            } else {
                                openHintBox(hintId);
                            }
                        } else {
                            openHintBox((byte) 23);
                        }
                    }
                }

                mapKeyToDirection(key);
                return;
            // Refused with hint 30 when five or more neighbours count; otherwise the unit is
            // spawned, speedLevel becomes its slot, the price is paid and meter game 290 follows.
            case 395:
                switch (key) {
                    case 8:
                        openHintBox((byte) 1);
                        break;
                    case 53:
                    case 148:
                        if (!canPlace(cursorCol, cursorRow, speedLevel)) {
                            return;
                        }

                        if (hasPendingIncome) {
                            if (countAdjacent(cursorCol, cursorRow, false) >= 5) {
                                openHintBox((byte) 30);
                                break;
                            }

                            resetFlags();
                            speedLevel = spawnUnit(speedLevel, (byte) cursorCol, (byte) cursorRow);
                            subtractStat(emptyIntTable[buildingTypes[buildings[speedLevel][0]][1]][0], (byte) 0);
                            advanceState((short) 290);
                            screens.play(SoundManager.placeSound, false);
                        }
                        break;
                    default:
                        break;
                }

                mapKeyToDirection(key);
                return;
            // Up and down scroll, and select returns through mode 2.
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

    static long timestamp;

    /**
     * Sprite set n uses image ids from 257 + 49 * n, so set 2 starts at 355.
     */
    private static void loadSprites(int set) {
        for (int i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = CachedImage.find(257 + (set * 49) + i);
            // getImage is called and its result dropped, so whatever loading it performs happens
            // during this step rather than at the first draw.
            spriteImages[i].getImage();
        }
    }

    /**
     * Loads one numbered group of images into the shared arrays. Group numbers not listed load
     * nothing, and any exception ends the group early without being reported, leaving the
     * remaining entries as they were.
     */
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
                    loadSprites(phaseMaps[phase]);
                    for (byte i = 0; i < mapImageCounts[phaseMaps[phase]]; i++) {
                        int base = 404;
                        if (phaseMaps[phase] == 1) {
                            base = 408;
                        }
                        if (phaseMaps[phase] == 2) {
                            base = 413;
                        }
                        mapSetImages[i] = CachedImage.find(base + i);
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
                    cellMarkerImages[0] = CachedImage.find(84);
                    cellMarkerImages[1] = CachedImage.find(85);
                    for (byte i = 0; i < imagesO.length; i++) {
                        imagesO[i] = CachedImage.find(218 + i);
                    }
                    for (byte i = 0; i < imagesQ.length; i++) {
                        imagesQ[i] = CachedImage.find(103 + i);
                    }
                    for (byte i = 0; i < imagesI.length; i++) {
                        imagesI[i] = dirTable[phaseMaps[phase]][i] > -1 ? CachedImage.find(88 + dirTable[phaseMaps[phase]][i]) : null;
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
                    for (byte i = 0; i < buildingPictures.length; i++) {
                        buildingPictures[i] = CachedImage.find(222 + i);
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
        queueLength = 0;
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
                    recordStep(queueLength, col, row, (byte) 2);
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
                cursorCol += evenRowSteps[direction][0];
                if (cursorRow >= 44 && direction == 3) {
                    cursorRow += evenRowSteps[1][1];
                } else {
                    cursorRow += evenRowSteps[direction][1];
                }
            } else {
                cursorCol += oddRowSteps[direction][0];
                cursorRow += oddRowSteps[direction][1];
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
        if (stateId == 391) {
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
            if (buildings[gridA[cursorRow][cursorCol]][8] > -1) {
                slotKind = buildings[gridA[cursorRow][cursorCol]][8];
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
        }
        slotReady = false;
        slotKind = -1;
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
                    hintId = mapType(buildings[speedLevel][1]);
                    if (hintId == -1) {
                        if (buildingTypes[buildings[speedLevel][0]][7] == 4) {
                            screens.play(SoundManager.sfxId436, false);
                        } else {
                            screens.play(SoundManager.sfxId436 + tick % 2, false);
                        }
                        advanceState((short) 222);
                        return;
                    }
                    openHintBox(hintId);
                    return;
                }
                if (gridA[cursorRow][cursorCol] >= 30) {
                    speedLevel = (byte) (gridA[cursorRow][cursorCol] - 30);
                    hintId = mapType(residents[speedLevel][1]);
                    if (hintId == -1) {
                        screens.play(SoundManager.sfxId419b, false);
                        advanceState((short) 219);
                        return;
                    }
                    openHintBox(hintId);
                    return;
                }
                for (byte slot = 0; slot < 5; slot++) {
                    if (mapObjects[slot][0] == cursorCol && mapObjects[slot][1] == cursorRow && (mapObjects[slot][3] == 0 || mapObjects[slot][3] == 4)) {
                        speedLevel = slot;
                        menuPage = -2;
                        screens.play(SoundManager.sfxId430, false);
                        if (mapObjects[slot][3] == 0) {
                            advanceState((short) 45);
                            mapObjects[slot][3] = -1;
                        } else {
                            mapObjects[slot][3] = -1;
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
        switch (nextMode) {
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
                        lessonIndex = 8;
                        if (gameMode == 0) {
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
                        if (gameMode == 2) {
                            lessonIndex = 0;
                            funds = 0;
                            setMode((byte) 1);
                            advanceState((short) 260);
                        } else {
                            setMode((byte) 1);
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
                            loadLevelData(phaseMaps[phase]);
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
                        lessonIndex = 8;
                        setMode((byte) 1);
                        if (gameMode == 1) {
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
                        if (bonusKind > 0) {
                            loadFont(bonusKind);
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
                        lessonIndex = 8;
                        if (-1 < cellValue(phase, stage)) {
                            drawWrappedText(currentText[0], screenWidth - 10, 30);
                            setMode((byte) rewardTable[resultCode][8]);
                            advanceState(rewardTable[resultCode][9]);
                            screens.play(screenModes[phase], true);
                        }
                        break;
                    }
                    case 7: {
                        loadLevelData(phaseMaps[phase]);
                        loadCompactState();
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (subState) {
                    case 2: {
                        clearImageCache();
                        break;
                    }
                    case 10: {
                        loadResources((byte) 1);
                        setMode((byte) 0);
                        setScreen((byte) 1);
                        if (needRedraw) {
                            setScreen((byte) 2);
                        }
                        needRedraw = true;
                        splashShowing = false;
                        break;
                    }
                    case 3: {
                        lessonIndex = 0;
                        resetGame(true);
                        break;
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
                        gameMode = 0;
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
                        lessonIndex = 8;
                        setMode((byte) 1);
                        advanceState((short) 240);
                        break;
                    }
                    case 7: {
                        loadLevelData(phaseMaps[phase]);
                        break;
                    }
                }
                break;
            }
        }
        subState++;
    }


    private void recordStep(byte slot, byte col, byte row, byte flag) {
        queue[queueLength][0] = slot;
        queue[queueLength][1] = col;
        queue[queueLength][2] = row;
        queue[queueLength][3] = flag;
        if (flag == 2) {
            setTileOwner((byte) (slot + 100), (byte) 0, row, col);
        } else if (flag == 0) {
            setTileOwner((byte) (slot + 30), (byte) 0, row, col);
        }
        queueLength++;
        sortCards();
    }

    private void applyStageEntry() {
        imageMain = null;
        screens.play(SoundManager.noSound, false);

        if (rewardTable[resultCode][7] == 0) {

            phase = (byte) rewardTable[resultCode][5];
            stage = (byte) rewardTable[resultCode][6];

            byte setModeVar = 0;
            if (rewardTable[resultCode][4] == 1200) {
                autoPlay = true;
                saveOptions();
                setModeVar = 7;
            } else {
                gameMode = 0;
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
     ][0] = visitorEntrances[phaseMaps[phase]][2];
            moveTargets[slot][1] = cellY(visitorEntrances[phaseMaps[phase]][0]);
            moveTargets[slot][0] = cellX(visitorEntrances[phaseMaps[phase]][1], visitorEntrances[phaseMaps[phase]][0]);
            moveTargets[slot][1] += 7;
            moveTargets[slot][0] += 14;
            buildingTimerActive[slot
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
        byte rankBefore = rankIndex;
        EffectPainter.closeDay();
        updateScore(true);
        rankLevel += 1;
        computeRank();
        // a higher rank is celebrated after the report, except on the days of the story's chapter events
        if (rankIndex > rankBefore && rankLevel != 5 && rankLevel != 10 && rankLevel != 15) {
            rankUpPending = true;
        }
        resetFlags();
    }

    private static void resetGame(boolean fresh) {
        multiplier = 0;
        incomeTotal = 0;
        approval = 100;
        scoreGain = 0;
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

        if ((gameMode == 1) && (fresh != true)) {
            funds = 20000000;

            for (index = 0; index < achievements.length; index++) {
                achievements[index] = index < 4;
            }

        } else {
            funds = targetFunds[phase];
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
            incomeBySource[index] = 0;
        }
        for (index = 0; index < 4; index++) {
            expenseParts[index] = 0;
            expensesByKind[index] = 0;
        }
        for (index = 0; index < statValues.length; index++) {
            statValues[index] = 0;
        }

        slotReady = false;
        slotKind = 0;
        for (index = 0; index < effects.length; index++) {
            effects[index][0] = 0;
            effects[index][1] = 0;
            effects[index][2] = 0;
            effects[index][3] = -1;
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

        previousFunds = funds;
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
        arrivalSlot = -1;
        stageCount = -1;
        tutorialActive = false;
        chaosLevel = (byte) -1;
        rankIndex = (byte) 0;
        threatLevel = 0;
        baseIncome = 0;
        lives = 0;
        bonusKind = 0;
        pestsLeft = 0;
        phaseCounter = 0;
        bonusStage = 0;
        stepTimer = 0;
        clearCounters();
        hasDelta = false;
        spellFlag = false;
        cameraMode = (byte) 0;
        resetFlags();
        currentTheme = (byte) 0;
        unitLevel = 0;
        researchDonePending = dayOverPending = moveInPending = buildingDonePending = tipPending = guestPending = chapterEventPending = rankUpPending = infoShown = false;
    }

    // Places a unit of this kind at (col, row); its slot, or -1 when all are taken.
    private byte spawnUnit(byte kind, byte col, byte row) {
        int unit = 0;
        while ((unit < 30) && (buildings[unit
     ][0] != -1)) {
            unit += 1;
        }
        if (unit < 30) {
            buildings[unit
     ][0] = kind;
            buildings[unit
     ][2] = 0;
            buildings[unit
     ][4] = col;
            buildings[unit
     ][5] = row;
            buildings[unit
     ][6] = 90;
            buildings[unit
     ][7] = buildings[unit
     ][8] = -1;
            buildings[unit
     ][3] = 3;
            buildingStats[unit][0] = (short) (col * 28);
            if ((row % 2) != 0) {
                buildingStats[unit][0] += 14;
            }
            buildingStats[unit][1] = (short) ((row * 14) / 2);
            if ((buildingTypes[buildings[unit
     ][0]][1] == 9) || (buildingTypes[buildings[unit
     ][0]][1] == 8) || (buildingTypes[buildings[unit
     ][0]][1] == 10) || (buildingTypes[buildings[unit
     ][0]][1] == 7)) {
                buildings[unit][2] = allocSlot();
                int unitAttr = 0;
                if (buildingTypes[buildings[unit
     ][0]][1] == 8) {
                    for (unitAttr = 0; unitAttr < 7; unitAttr++) {
                        if (unitAttr < 4) {
                            unitAttrs[buildings[unit
     ][2]][unitAttr] = (byte) (3 - unitAttr);
                        } else {
                            unitAttrs[buildings[unit
     ][2]][unitAttr] = 0;
                        }
                    }
                } else {
                    for (unitAttr = 0; unitAttr < 7; unitAttr++) {
                        unitAttrs[buildings[unit
     ][2]][unitAttr] = (byte) unitAttr;
                    }
                }
            }

            EffectPainter.setUnitState((byte) unit, (byte) 3);
            setTileLayer((byte) unit, buildingTypes[kind][1], row, col);
            setTileOwner((byte) unit, buildingTypes[kind][1], row, col);
            recordStep((byte) unit, col, row, (byte) 1);
            return (byte) unit;
        }
        return (byte) -1;
    }

    // Places a structure of type slot at (col, row), in status kind (3: under construction).
    private void placeStructure(byte slot, byte col, byte row, byte kind) {
        int effect = 0;
        while ((effect < 60) && (residents[effect
     ][0] != -1)) {
            effect += 1;
        }
        if (effect < 60) {
            residents[effect
     ][0] = slot;
            residentStats[effect][0] = (short) (col * 28);
            if ((row % 2) != 0) {
                residentStats[effect][0] += 14;
            }
            residentStats[effect][1] = (short) ((row * 14) / 2);
            residents[effect
     ][1] = kind;
            residents[effect
     ][2] = 3;
            residents[effect
     ][3] = 0;
            residents[effect
     ][5] = -1;
            residentStats[effect][2] = residentStats[effect][3] = 150;
            screenFlags[slot] = true;
            gridA[row][col] = (byte) (30 + effect);
            mapOverlay[row][col] = (byte) (30 + effect);
            recordStep((byte) effect, col, row, (byte) 0);
            residents[effect][4] = countAdjacent(col, row, true);

        }
    }

    private static void setViewport(int cameraCol, int cameraRow) {

        viewRow = (byte) 0;
        viewCol = (byte) 0;
        cursorCol = cameraCol;
        cursorRow = cameraRow;

        viewCols = (byte) (screenWidth / 28);
        viewRows = (byte) ((screenHeight / 14) * 2);

        if ((screenWidth / 28) >= 12) {
            viewCols = 12;
        }
        if ((screenHeight / 14) >= 47) {
            viewRows = 47;
        }
        computeViewport();
    }

    // Marks the footprint cells of a type placed at (row, col)
    // with their owner, on the overlay layer
    private void setTileOwner(byte owner, byte type, int targetRow, int targetCol) {

        for (int i = footprintRanges[type][0]; i < (footprintRanges[type][0] + footprintRanges[type][1]); i++) {

            byte currentRow = offsetByte(footprintOffsets[i][0], targetRow);
            byte currentCol = offsetParity(footprintOffsets[i][0], footprintOffsets[i][1], targetRow, targetCol);
            mapOverlay[currentRow][currentCol] = owner;

        }

    }

    // Marks the footprint cells of a type placed at (row, col)
    // with their owner, on the ground layer
    private void setTileLayer(byte owner, byte type, int targetRow, int targetCol) {

        for (int i = footprintRanges[type][0]; i < (footprintRanges[type][0] + footprintRanges[type][1]); i++) {

            byte currentRow = offsetByte(footprintOffsets[i][0], targetRow);
            byte currentCol = offsetParity(footprintOffsets[i][0], footprintOffsets[i][1], targetRow, targetCol);
            gridA[currentRow][currentCol] = owner;

        }
    }

    private static void refreshUnits() {
        for (byte unit = 0; unit < 30; unit++) {
            if (buildings[unit
     ][0] > -1) {
                buildingStats[unit
     ][2] = buildingStats[unit
     ][3];
                if (buildings[unit
     ][1] == 6) {
                    EffectPainter.setUnitState(unit, (byte) 8);
                }
            }
        }
        for (byte building = 0; building < 60; building++) {
            if (residents[building][0] > -1) {
                residentStats[building][2] = residentStats[building][3];
                if (residents[building][1] == 6) {
                    EffectPainter.setBuildingState(building, (byte) 8);
                }
            }
        }
    }

    // Centres the view on the cursor, after putting the cursor on (col, row) when asked to.
    static void focusMap(int col, int row, boolean moveCursor) {
        if (moveCursor) {
            cursorCol = col;
            cursorRow = row;
        }
        computeViewport();
    }

    // The town's figures for the management pages: days, units and structures, and both by group.
    static void resetRound() {
        phaseTotal = rankLevel + 1;
        recordStats[1] = recordStats[3] = 0;
        for (byte i = 4; i < 13; i++) {
            recordStats[i] = 0;
        }
        for (byte i = 0; i < 30; i++) {
            if (buildings[i][0] > -1) {
                recordStats[1]++;
                for (byte group = 0; group < 4; group++) {
                    if (buildingTypes[buildings[i][0]][1] >= auxTable[group][0] && buildingTypes[buildings[i][0]][1] < auxTable[group][0] + auxTable[group][1]) {
                        recordStats[4 + group]++;
                    }
                }
            }
        }
        for (byte i = 0; i < 60; i++) {
            if (residents[i][0] > -1) {
                recordStats[3]++;
                for (byte group = 0; group < 5; group++) {
                    if (residents[i][0] >= buildingGroups[group][0] && residents[i][0] < buildingGroups[group][0] + buildingGroups[group][1]) {
                        recordStats[8 + group]++;
                    }
                }
            }
        }
    }

    // The walkers' lesson: every walker leaves the road, so the ones the lesson sends out start anew.
    static void updateProgress() {
        for (byte slot = 0; slot < 30; slot++) {
            moveState[slot][1] = 0;
        }
    }

    // Back on the map: the view around the cursor and what stands under it.
    static void resumeGame() {
        imageOverlay = null;
        moveCursor(8, true);
        computeViewport();
    }

    private static byte countEffectsOfType(byte effectType) {
        byte count = 0;
        for (byte building = 0; building < 60; building++) {
            if ((residents[building][0] > -1) && (residents[building][4] == effectType) && (residents[building][1] != 11)) {
                residentStats[building][2] = residentStats[building][3];
                if (residents[building][1] == 6) {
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
            if ((buildings[unit
     ][0] > -1) && (buildings[unit
     ][9] == unitType) && (buildings[unit
     ][1] != 11)) {
                buildingStats[unit
     ][2] = buildingStats[unit
     ][3];
                if (buildings[unit
     ][1] == 6) {
                    EffectPainter.setUnitState(unit, (byte) 8);
                }
                count += 1;
            }
        }
        return count;
    }

    public static void showStatusMessage() {

        if (moveInPending) {
            advanceState((short) 43);
            screens.play(SoundManager.sfxId422, false);
            return;
        } else if (guestPending) {
            advanceState((short) 130);
        } else if (rankUpPending) {
            advanceState((short) 24);
        } else if (buildingDonePending) {
            advanceState((short) 44);
        } else if (researchDonePending) {
            advanceState((short) 41);
        } else if (tipPending) {
            screens.play(SoundManager.sfxId419c, false);
            advanceState((short) 30);
        } else if ((tutorialShown) || (infoShown)) {
            screens.play(SoundManager.sfxId419c, false);
            advanceState((short) 60);
        } else if (chapterEventPending) {
            screens.play(SoundManager.noSound, false);
            advanceState((short) 111);
        } else if (dayOverPending) {
            advanceState((short) 241);
        }

        return;

    }
}
