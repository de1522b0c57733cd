import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

final class GameLoop extends GameData {
   static boolean loaded2 = false;
   static boolean busy2 = false;
   static int savedMode;
   static final byte[] FRAME_DELAYS = new byte[]{7, 9, 11, 15, 20};
   static long lastFrameTime;

   public GameLoop(Nory app) {
      mainGame = app;
      font = new BitmapFont(38, 37);
      font.spacing = 0;
      frameCounter = font.getLineHeight();
      lineHeight = frameCounter + 1;

      for(int i = 44; i <= 416; ++i) {
         CachedImage.find(i);
      }

   }

   public final void initGame() {
      screens = new SoundManager();
      loadResources((byte)0);
      byte next = 0;

      // the first four achievements start unlocked
      while(true) {
         byte index = next;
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

      mapShortsB = readShortTable(24, mapShortsB, true, true);
      mapShortsA = readShortTable(25, mapShortsA, true, true);
      spriteCoords = readShortTable(19, spriteCoords, true, true);
      cardStats = readShortTable(14, cardStats, true, true);
      costTable = readShortTable(17, costTable, true, true);
      upkeepTable = readShortTable(15, upkeepTable, true, true);
      System.gc();
      evenRowDx = readByteTable(22, true, true);
      evenRowDy = readByteTable(21, true, true);
      tileMapB = readByteTable(0, true, true);
      tileMapA = readByteTable(7, true, true);
      spriteTable = readByteTable(3, true, true);
      tileGroups = readByteTable(8, true, true);
      moveOffsets = readByteTable(13, true, true);
      tileRules = readByteTable(16, true, true);
      cellTypes = readByteTable(12, true, true);
      directions = readByteTable(11, true, true);
      System.gc();
      upgradeTable = readByteTable(20, true, true);
      cardDefsTable = readByteTable(18, true, true);
      unitStatsTable = readByteTable(2, true, true);
      buildingTable = readByteTable(1, true, true);
      mapLayerA = readByteTable(6, true, true);
      mapLayerB = readByteTable(5, true, true);
      mapLayerC = readByteTable(4, true, true);
      mapLayerD = readByteTable(10, true, true);
      mapLayerE = readByteTable(9, true, true);
      mapLayerF = readByteTable(31, true, true);
      mapLayerG = readByteTable(26, true, true);
      spawnTable = readByteTable(32, true, true);
      comboTableA = readByteTable(27, false, true);
      comboTableD = readByteTable(30, false, true);
      comboTableC = readByteTable(29, false, true);
      comboTableB = readByteTable(28, false, true);
      System.gc();
      cardCount = 3;

      for(int i = 0; i < cardCount; ++i) {
         InputStream stream = ResourceArchive.openStream(i + 1346);

         try {
            textBuffer.setLength(0);

            int read;
            while((read = stream.read()) != -1) {
               textBuffer.append((char)read);
            }

            messages[i] = textBuffer.toString();
            stream.close();
         } catch (Exception e) {
         }
      }

      setScreen((byte)70);

      if(!loadOptions()) {
         optionSlots[0] = 0;
         optionSlots[1] = 0;
         saveOptions();
      }

      System.gc();
      resetFlags();
   }

   public final void handleKeyPress(int keyCode) {
      if(pauseFlag) {
         return;
      }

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

         if(prevScreen != 1) {
            if(keyCode == 148 && prevCursorCol == -1) {
               return;
            }

            if(keyCode == 8 && prevCursorRow == -1) {
               return;
            }
         }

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
                  switch(((Canvas)GameCanvas.instance).getGameAction(keyCode)) {
                  case 1:
                     keyCode = 141;
                     break;
                  case 2:
                     keyCode = 142;
                     break;
                  case 5:
                     keyCode = 145;
                     break;
                  case 6:
                     keyCode = 146;
                     break;
                  case 8:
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

      if(mode == 1) {
         this.handleKey2(keyCode);
         return;
      }

      if(mode == 0) {
         this.handleKey(keyCode);
      }

   }

   public final void handleKeyRelease(int keyCode) {
      if(pauseFlag) {
         if(keyCode == 53) {
            setPaused(false);
         }

         return;
      }

      scrollSpeed = 8;
      comboCount = 0;
      if(mode == 0 && prevScreen == 52) {
         menuIndex = -1;
      }

   }

   public static void setPaused(boolean paused) {
      if(pauseFlag != paused) {
         pauseFlag = paused;
         if(pauseFlag) {
            loaded2 = screens.playing;
            busy2 = screens.looping;
            savedMode = SoundManager.pendingId;
            screens.stop();
            return;
         }

         if(loaded2 && busy2) {
            screens.play(savedMode, busy2);
         }
      }
   }

   public static void throttleFrame() {
      long frameTime = 1000 / FRAME_DELAYS[skillLevel];
      if(mode != 1) {
         frameTime = 100L;
      }

      long now;
      long delay = frameTime - ((now = System.currentTimeMillis()) - lastFrameTime);
      lastFrameTime = now;
      if(delay < 10L) {
         delay = 10L;
      }

      try {
         Thread.sleep(delay);
      } catch (Exception e) {
      }

      lastFrameTime = System.currentTimeMillis();
   }

   private void selectStage(byte stage) {
      setStage(stage);
      volumeStep = bonusValue;
      advanceState((short)227);
   }

   private static void setStage(byte stage) {
      cameraSpeed = emptyBytesF[stage];
      volumeIndex = stage;
      hudText = null;
      hudText = readText(600 + stage);
      screens.play(SoundManager.stageTrack, false);
   }

   private static void tryAdvance() {
      if(!eventC && !eventF && !eventD && !eventA && !eventE && !eventB && !eventH && !tutorialShown && !infoShown) {
         advanceState((short)390);
      }
   }
}
