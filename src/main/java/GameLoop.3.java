import javax.microedition.midlet.MIDlet;

final class GameLoop extends GameData {
    static boolean active = false;
    static long lastTime;

    // Handles a key press on the current menu screen.
    private void handleKey(int keyCode) {
        switch (prevScreen) {

            case 1: {
                screens.stopAll();
                GameCanvas.letterbox = true;
                this.setScreen((byte) 2);
                return;
            }
            case 3: {
                switch (keyCode) {
                    case 8: {
                        this.setScreen((byte) 80);
                        return;
                    }
                    case 50:
                    case 141: {
                        this.screenIndex--;
                        if (this.screenIndex < 0) {
                            this.screenIndex = (byte) (this.fontSize - 1);
                            if (this.saveState <= 0) {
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
                        if (menuOffset >= 1 && this.saveState <= 0) {
                            menuOffset++;
                        }

                        if (menuOffset == 0) {
                            this.setScreen((byte) 30);
                        } else if (menuOffset == 1) {
                            if (this.saveState > 0) {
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
                        this.screenIndex++;
                        if (this.screenIndex >= this.fontSize) {
                            this.screenIndex = 0;
                        }
                        if (this.saveState <= 0 && this.screenIndex >= this.fontSize - 1) {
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
            case 29: {
                switch (keyCode) {
                    case 8: {
                        this.screens.play(SoundManager.sfxId421, false);
                        this.prevScreen = 30;
                        return;
                    }
                    case 148: {
                        this.difficultyIndex = 0;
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
                        if (this.menuIndex == 0) {
                            if (this.saveState == 1) {
                                this.prevScreen = 29;
                            } else {
                                this.difficultyIndex = 0;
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
                            this.difficultyIndex = 0;
                            this.saveSlot = this.menuIndex;
                            this.setModeWith((byte) 1);
                        } else {
                            if (this.prevHint < 0) {
                                return;
                            }
                            this.saveSlot = this.menuIndex;
                            this.difficultyIndex = this.stageOrder[0];
                            this.setModeWith((byte) 1);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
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
                        this.setScreen((byte) (this.selectedMenu + 50));
                        if (this.prevScreen == 52) {
                            this.menuIndex = -1;
                        }
                        this.screens.play(SoundManager.sfxId420, false);
                        this.imageMain = null;
                        return;
                    }
                    case 8: {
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
            case 33: {
                switch (keyCode) {
                    case 8: {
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
                            this.vibrateOn = !this.vibrateOn;
                            this.screens.play(SoundManager.sfxId419, false);
                            return;
                        } else if (this.menuIndex == 1) {
                            this.setScreen((byte) 82);
                            return;
                        } else if (this.menuIndex == 2) {
                            this.skillLevel++;
                            if (this.skillLevel > 4) {
                                this.skillLevel = 0;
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
                    case 52:
                    case 142: {
                        if (this.menuIndex == 0) {
                            this.vibrateOn = !this.vibrateOn;
                            this.screens.play(SoundManager.sfxId419, false);
                            return;
                        } else if (this.menuIndex == 2) {
                            this.skillLevel--;
                            if (this.skillLevel < 0) {
                                this.skillLevel = 4;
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
            case 34: {
                if (!(keyCode == 148 || keyCode == 53)) {
                    return;
                }
                this.setScreen((byte) 30);
                return;
            }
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
                        this.difficultyIndex = 1;
                        this.stage = 0;
                        this.phase = this.menuIndex;
                        this.screens.play(SoundManager.sfxId420, false);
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
                        this.selectedMenu = commandTable[this.prevScreen - 50][1];
                        this.prevScreen = 32;
                        this.imageMain = null;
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
            case 51: {
                switch (keyCode) {
                    case 8: {
                        this.selectedMenu = commandTable[this.prevScreen - 50][1];
                        this.prevScreen = 32;
                        this.imageMain = null;
                        this.imagesB[0] = null;
                        this.imagesB[1] = null;
                        this.screens.play(SoundManager.sfxId420, false);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 52: {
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
            case 81: {
                switch (keyCode) {
                    case 8:
                    case 145: {
                        this.vibrateOn = false;
                        this.volumeLevel = 0;
                        this.setModeWith((byte) 2);
                        return;
                    }
                    case 142:
                    case 148: {
                        this.vibrateOn = true;
                        if (this.volumeLevel == 0) {
                            this.volumeLevel = 3;
                        }
                        this.setModeWith((byte) 2);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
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
                this.selectedMenu = (byte) ((this.selectedMenu + this.cardCount) % this.cardCount);
                return;
            }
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

}
