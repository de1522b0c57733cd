/*
 * Holds the game's shared state as static fields, along with the helpers that load, save and
 * change that state and draw it on screen. Text entries and tables come from ResourceArchive
 * streams in a little-endian layout. Options and a save slot are fixed-layout byte records:
 * saveOptions and saveGame write them, and loadOptions and loadGame read them back in the same
 * field order. The simulation helpers work on a 47-by-12 cell grid, 30 building rows, 60 resident
 * rows and a 100-entry queue. The drawing helpers paint through the shared graphics and font
 * fields, so those fields and the screen size must be set before any draw call. The static block
 * makes several fields refer to the same array, so a write through one name is seen through the
 * other.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class GameData {

   static Nory mainGame;
   /**
    * Plays music and effects; setScreen starts the title and menu tracks through it, and
    * advanceRound starts the event sound and the stage track.
    */
   static SoundManager screens;
   static boolean paused = false;
   static short tick;
   static byte pauseCursor;
   static byte previousMode = 0;
   static byte mode = 0;
   /**
    * Mode that setModeWith queues while mode is set to 2; setModeWith also clears modeReady, so
    * the step after mode 2 can wait until the next mode is ready.
    */
   static byte nextMode = 2;
   static Graphics graphics;
   /**
    * Pixel height of one text line; drawWrappedText divides by it, so it must be non-zero before
    * that call.
    */
   static int lineHeight;
   static int textX = 0;
   static int lineCount = 0;
   static int pageLines = 0;
   static int textOffsetY = 0;
   static BitmapFont font;
   static int elapsedTime;
   static short[] wordBuffer = new short[100];
   static int selectedIndex;
   static int cursorX;
   static int cursorY;
   static int animFrame;
   static byte subState;
   static byte gameSpeed = 2;
   static boolean eventsEnabled = false;
   static boolean audioOn = true;
   static boolean soundOn = true;
   /**
    * Stored as byte 0 of option.dat; on load soundOn is derived from it as true for any value
    * above 0.
    */
   static int volume = 3;
   /**
    * saveGame sets it to 1 and it is kept in byte 3 of option.dat; setScreen adds one to the
    * highlighted menu row whenever it is positive.
    */
   static byte hasSaveGame = 0;
   static byte lastHint = -1;
   static byte prevHint = -1;
   static byte gameMode = 0;
   static int bestScore = 0;
   /**
    * Two flags kept in bytes 10 and 11 of option.dat. saveGame clears index 1 when writing slot 1
    * and otherwise sets index 0 from gameMode. saveOptions only raises bestScore to score while
    * index 0 is 1.
    */
   static byte[] saveFlags = new byte[2];
   static boolean tutorialDone = false;
   static boolean demoMode = false;
   static boolean inputLocked = false;
   static boolean introSkipped = false;
   static int cardCount;
   static String[] menuItems = new String[10];
   /**
    * Stays -1 until a language is chosen; kept as byte 63 of option.dat. setScreen uses it to pick
    * the character images and the preselected language row.
    */
   static int selectedLanguage = -1;
   /**
    * Added to every id in readText and readStringArray, so the same id reaches the entry for the
    * current language. readByteTable and readShortTable do not add it.
    */
   static int languageOffset;
   static int languageIndex = 0;
   /**
    * One row per planIndex; computeTotals adds column 3 to expenses[1] at each settlement when
    * gameMode is not 2. For example, plan 2 costs 300000 per period.
    */
   static final int[][] planTable = { { 10, 10, 10, 0 }, { 15, 15, 15, 100000 }, { 20, 20, 20, 300000 }, { 30, 30, 30, 500000 } };
   /**
    * Chooses the planTable row; saved as the second-to-last byte of the save record.
    */
   static byte planIndex = 0;
   static boolean planChanged = false;
   static byte planCursor = 0;
   static String[] planNames = null;
   static final byte[][] planData = {};
   static String[] itemNames = null;
   static String[] menuLabels = null;
   static boolean showGrid = false;
   static byte gridMode = 0;
   static boolean modeReady = false;
   static int touchX;
   static int touchY;
   static int screenWidth;
   static int screenHeight;
   /**
    * Maps phase to a zoneRanges row; markArea and countAdjacent use zoneRanges[stageMaps[phase]]
    * as the first zone and zone count of the current map.
    */
   static final byte[] stageMaps = { 0, 1, 2 };
   /**
    * Music per stage; advanceRound plays screenModes[stage] at event frame 5 to bring the stage
    * track back after the event sound.
    */
   static final int[] screenModes = { SoundManager.firstStageMusic, SoundManager.secondStageMusic,
         SoundManager.thirdStageMusic };
   static final byte[] stageGoals = {};
   /**
    * Money goal per phase; cellValue(byte, byte) passes over a rewardTable row whose column 4 is
    * 242 once funds reach targetFunds[phase].
    */
   static final int[] targetFunds = { 20000000, 70000000, 100000000 };
   /**
    * Fifteen slot entries saved and loaded byte for byte; defaultSlotItems holds the same starting
    * values.
    */
   static byte[] slotItems = { 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
   /**
    * Fifteen shorts saved and loaded as two little-endian bytes each.
    */
   static short[] slotValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   static final byte[] defaultSlotItems = { 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
   static final int[][] buildingIncome = {};
   static final short[] buildingPrices = {};
   static byte[][] footprintRanges = null;
   static byte[][] footprintOffsets = null;
   static final byte[] footprintSizes = {};
   static byte[][] zoneShapes = null;
   /**
    * Number of cell offsets a zone covers, chosen by the zone's column 2; markArea and
    * countAdjacent walk that many zoneOffsets rows.
    */
   static final byte[] zoneSizes = { 7, 10, 16 };
   static byte[][] zoneOffsets = null;
   static final byte[][] zoneColors = {};
   static short[][] cardStats = null;
   static final byte[][] cellMask = {};
   static byte[][] cellRowAdjust = null;
   static byte[][] cellColAdjust = null;
   static final byte[][] shopData = {};
   static final byte[][] officeData = {};
   static final byte[][] factoryData = {};
   static final int[] priceTable = {};
   static final short[] menuWidths = { 220, 240, 250, 330 };
   static byte[][] eventData = null;
   static String[] buildingNames = null;
   static String[] residentNames = null;
   static String[] stageNames = null;
   static String[] eventNames = null;
   /**
    * Set in the static block to the same array as iconTable; addLevel copies column 4 or 5 of row
    * level from it.
    */
   static final byte[][] awardTable;
   static final byte[] awardValues = {};
   static final byte[][] awardRules = {};
   static final short[] awardScores = {};
   static byte[][] requiredBuildings = null;
   static byte[][] buildingTypes = null;
   static byte[][] buildingUpgrades = null;
   static byte[][] buildingEffects = null;
   static byte[][] residentNeeds;
   static byte[][] residentLikes;
   static byte[][] residentDislikes;
   static byte[][] residentMoves;
   static byte[][] tenantRules;
   static byte[][] tenantLinks;
   static short[][] tenantStats;
   static byte[][] visitorRules;
   static short[][] visitorStats;
   static final byte[] visitorKinds;
   static final int[] visitorRewards;
   static final byte[][] zoneRanges;
   static byte[][] zones;
   static short[][] buildingScores;
   static short[][] residentScores;
   /**
    * Per gameMode divisor for the funds part of updateScore. For example, 16,000,000 funds in mode
    * 0 adds 16,000,000 / 1,600,000 = 10 points.
    */
   static final int[] fundsScoreDivisor;
   static byte[][] recipeNeeds;
   static byte[][] shopCombos;
   static byte[][] officeCombos;
   static byte[][] factoryCombos;
   static final byte[] comboMinimum;
   static final byte[][] comboBonuses;
   static String[] comboNames;
   static final byte[] itemCategory;
   static String[] itemDescriptions;
   static String[] shopTexts;
   static String[] officeTexts;
   static String[] factoryTexts;
   static String[] residentTexts;
   static String[] visitorTexts;
   static String[] newsTexts;
   static String[] tipTexts;
   static boolean newsShown;
   static boolean tipShown;
   /**
    * Nine rows of (level, value), the same array as slotTable. addLevel fills the first row whose
    * level is -1, sortLevels orders the rows by level, and the save record stores all nine rows.
    */
   static byte[][] awards;
   static boolean[] awardSeen;
   static byte[][] rankPairs;
   static byte[][] rankTable;
   static int rankCursor;
   static boolean rankShown;
   static boolean reportShown;
   static byte reportPage;
   static long lastFrameTime;
   static long screenStartTime;
   static byte reportCursor;
   static byte satisfaction;
   static int displayedFunds;
   static int monthlyProfit;
   static boolean fundsAnimating;
   static byte rankLevel;
   static byte weekDay;
   /**
    * Four money sources by index. income and expenses collect the current period; computeTotals
    * adds them into totalIncome and totalExpenses and then zeroes them.
    */
   static int[] totalIncome;
   static int[] totalExpenses;
   static int[] income;
   static int[] expenses;
   static int rentRate;
   static int score;
   static byte stage;
   static byte stageStep;
   static int approval;
   /**
    * addScore caps it at 2,000,000,000 and subtractStat floors it at 0.
    */
   static int funds;
   static byte season;
   static byte weekOfMonth;
   static byte dayOfWeek;
   static byte hour;
   static short occupancy;
   static byte speedLevel;
   static byte speedCounter;
   static boolean placementChecked;
   /**
    * Scratch counts that findMostCommon and updateCardList overwrite with different meanings; read
    * them right after the call that filled them.
    */
   static byte[] categoryCounts;
   /**
    * Up to 100 entries of four bytes. Column 0 indexes residents when column 3 is 0 and buildings
    * when column 3 is 1. Column 2 is the key sortCards orders by. -1 in every column marks an
    * empty entry.
    */
   static byte[][] queue;
   /**
    * Number of queue entries in use. removeCard lowers it by one after closing the gap, and
    * sortCards only looks at this many entries.
    */
   static byte queueLength;
   /**
    * Cell grid indexed [row][column] with 47 rows and 12 columns. 0 to 29 is a building index and
    * 30 and up is a resident index plus 30. -1 is empty, -30 and below is a zone mark from
    * markArea, and spawnMapObjects only places visitors on -2 or -4.
    */
   static byte[][] gridA;
   /**
    * Second layer with the same shape as gridA; it is saved, loaded and cleared together with
    * gridA cell for cell.
    */
   static byte[][] mapOverlay;
   /**
    * 31 building rows of 12 bytes; loops cover the first 30, and row 30 is filled by
    * initSpecialCard. Column 0 is the buildingTypes index (-1 when empty) and column 1 a status
    * code. Column 2 is the floorLayouts row and columns 5 and 4 are the gridA row and column.
    * Column 6 is a percent, 100 after resetAll, and column 9 is an index into items.
    */
   static byte[][] buildings;
   /**
    * Five shorts per building; hasBuilding compares column 3 with its minimum.
    */
   static short[][] buildingStats;
   static byte[][] buildingLinks;
   static byte[] buildingMarks;
   static boolean buildingSelected;
   /**
    * 60 resident rows of 8 bytes. Column 0 indexes cardStats (-1 when empty) and column 1 is a
    * status code that scoring and income compare with 8 and 6. Column 3 is not saved and is zeroed
    * on load.
    */
   static byte[][] residents;
   static short[][] residentStats;
   static byte[][] residentLinks;
   static boolean[] residentSelected;
   static boolean[] facilityUnlocked;
   static byte[] residentMarks;
   static short[][] facilityStats;
   static byte[][] facilityLinks;
   static boolean[] facilityActive;
   /**
    * Thirty rows of seven bytes, the same array as unitAttrs. loadGame, loadCompactState and
    * initSpecialCard rebuild rows from building types instead of reading them from the record.
    */
   static byte[][] floorLayouts;
   /**
    * Marks floorLayouts rows taken by allocSlot; saved as one byte per row.
    */
   static boolean[] layoutUsed;
   static byte viewCol;
   static byte viewRow;
   static byte viewCols;
   static byte viewRows;
   static int viewOffsetX;
   static int viewOffsetY;
   static int[][] moveTargets;
   static byte[][] moveState;
   static boolean[] buildingTimerActive;
   static byte[] buildingFrames;
   static byte districtCount;
   static boolean districtChanged;
   static byte districtCursor;
   static byte districtIndex;
   static int cursorCol;
   static int cursorRow;
   static int drawX;
   static int drawY;
   static byte cursorBlink;
   /**
    * Twenty (x, y) pairs moved by moveSprite; (0, 0) means not yet placed, which is why
    * clearCounters zeroes them.
    */
   static short[][] particles;
   static short[] particleSpeeds;
   static byte bonusEvent;
   static byte bonusTimer;
   static byte[] bonusCounts;
   static byte cellCol;
   static byte cellRow;
   static boolean dragging;
   static byte loanCount;
   static byte[] facilityCounts;
   static byte facilityCursor;
   static int facilityPrice;
   static byte[][] shopSlots;
   static boolean[] shopSlotUsed;
   /**
    * Five effect rows of four ints; addEffect treats a negative column 3 as a free row and sets
    * column 3 to 0 when it fills one.
    */
   static int[][] effects;
   /**
    * Grade per item index: 0 for the first 20, 1 for the next 14 and 2 for the last 10.
    * computeTotals gives the higher income rate only for grade 1 or above.
    */
   static final byte[] itemGrade;
   /**
    * Sixteen item entries, -1 when empty; buildings column 9 and findMostCommon index them.
    */
   static byte[] items;
   /**
    * Forty-three flags kept as bytes 19 to 61 of option.dat, one byte each.
    */
   static boolean[] achievements;
   /**
    * Per-type building counts that countAdjacent fills and findFirstMatch compares with recipe
    * requirements.
    */
   static byte[] adjacentTypeCounts;
   static boolean[] countedBuildings;
   static byte adjacentCount;
   static byte itemCursor;
   static byte[] itemOrder;
   static int elapsedDays;
   static int bonusScore;
   static byte[][] zoneStats;
   static int previousFunds;
   static int fundsDelta;
   static byte fundsDeltaStep;
   static byte fundsDeltaSign;
   static boolean visitorsActive;
   /**
    * Set in the static block to the same array as mapObjects. Each of the five rows holds x, y, a
    * counter, level, a timer and a frame; a negative column 3 marks a free row.
    */
   static short[][] visitors;
   static byte visitorCursor;
   static boolean visitorsUnlocked;
   static byte[] visitorCounts;
   static boolean newsPending;
   static boolean reportPending;
   static boolean awardPending;
   static boolean eventPending;
   static boolean stageCleared;
   static boolean stageFailed;
   static boolean autoSaved;
   static boolean menuOpen;
   static byte[][] mapMarkers;
   static byte markerCursor;
   static byte markerCount;
   static byte taxLevel;
   static boolean taxChanged;
   /**
    * advanceRound compares it with a threshold chosen by the current funds band, and resets it to
    * 0 when an event ends.
    */
   static byte eventCounter;
   static byte eventTimer;
   static byte eventType;
   static byte eventDuration;
   static byte eventFrame;
   static boolean tutorialActive;
   static byte visitorCount;
   static boolean visitorSpawned;
   /**
    * Number of visitor rows spawnMapObjects fills for each level 0 to 4.
    */
   static final byte[] visitorLimits;
   static String[] eventTexts;
   /**
    * 0 when no event runs, 1 while the intro frames play and 2 while waiting on eventTimer. 3 or 4
    * is the closing run, after which it returns to 0.
    */
   static byte eventState;
   static short pauseTimer;
   static String titleText = "";
   static String messageText;
   static String captionText;
   static byte saveSlot;
   static int scoreGain;
   static byte scoreStep;
   static boolean scoreShown;
   static boolean resultShown;
   static byte selectedMenu;
   static byte menuIndex;
   static byte menuCursorY;
   static byte menuTop;
   static byte menuScrollStep;
   static byte popupType;
   static byte popupCursor;
   static byte popupTimer;
   static int popupX;
   static int popupY;
   static boolean popupVisible;
   static byte dialogType;
   static int dialogValue;
   static final byte[] dialogWidths;
   static final byte[] dialogHeights;
   static final byte[] dialogIcons;
   static final byte[] dialogButtons;
   static boolean keyRepeat;
   static String[] keyNames;
   static byte keyRepeatCount;
   static final byte[] keyCodes;
   static final byte[][] keyMap;
   static byte lastKey;
   static short keyHoldTime;
   static int[] frameColors;
   static final byte[][] colorSchemes;
   static int pressedX;
   static int pressedY;
   static int viewPadX;
   static int viewPadY;
   static short[][] spriteRects;
   static byte[][] spriteFrames;
   static CachedImage[] titleImages;
   static CachedImage[] characterImages;
   static CachedImage[] menuImages;
   static CachedImage[] introImages;
   static CachedImage[] logoImages;
   static CachedImage[] cursorImages;
   static CachedImage imageMain;
   static CachedImage[] tileImages;
   static CachedImage[] imagesH;
   static CachedImage[] arrowImages;
   static CachedImage[] panelImages;
   static CachedImage[] buildingImages;
   static CachedImage[] residentImages;
   static CachedImage[] iconImages;
   static CachedImage[] effectImages;
   static CachedImage[] weatherImages;
   static CachedImage[] numberImages;
   static CachedImage[] buttonImages;
   static CachedImage[] statusImages;
   static CachedImage[] faceImages;
   static CachedImage[] shopImages;
   static CachedImage[] officeImages;
   static CachedImage[] factoryImages;
   static CachedImage[] parkImages;
   static CachedImage[] roadImages;
   static CachedImage[] visitorImages;
   static CachedImage[] stageImages;
   static CachedImage[] badgeImages;
   static CachedImage eventImage;
   static final byte[] titleFrames;
   static CachedImage[] helpImages;
   static CachedImage popupImage;
   static CachedImage[] dialogImages;
   static CachedImage[] awardImages;
   static CachedImage mapImage;
   static CachedImage[] spriteImages;
   static final short[][] imageRects;
   static byte[][] spriteParts;
   static byte[][] frameParts;
   static final byte[] frameKinds;
   static final byte[][] frameStyles;
   static final byte[][] arrowOffsets;
   static byte scrollDelay;
   static byte prevScreen;
   static byte lastScreen;
   static byte menuScroll;
   static byte screenIndex;
   static String[] helpTitles;
   static String[] helpTexts;
   static final byte[][] helpLinks;
   static String[] creditTexts;
   static final byte[][] helpPages;
   static final byte[][] iconTable;
   static String[] currentText;
   static byte iconIndex;
   static final char[][] fontGlyphs;
   static final char[][] altFontGlyphs;
   static char[][] currentGlyphs;
   /**
    * Shared buffer that readStringArray builds each string in, so two reads must not interleave.
    */
   static StringBuffer textBuffer;
   static Random random;
   /**
    * computeRank picks the first index whose threshold is at least the score. The last entry is
    * Integer.MAX_VALUE, so a match is found for every score.
    */
   static final int[] rankThresholds;

   static long lastTime;
   static int alertLevel;
   static byte baseIncome;
   static short baseRate;
   static byte bonusStage;
   static short stateId;
   static int bufferHeight;
   static int bufferWidth;
   static byte cameraMode;
   static int hintOkOnly;
   static int cameraX;
   static int cameraY;
   static byte chaosLevel;
   static byte collectedCount;
   static byte comboCount;
   static short focusRow;
   static short focusCol;
   static byte currentTheme;
   static int dailyCost;
   static byte deltaSign;
   static byte deltaState;
   static byte detailTab;
   static byte dialogLine;
   static byte dialogMode;
   static byte dialogTopic;
   static byte bonusKind;
   static byte pestsLeft;
   static int fontSize;
   static int frameCounter;
   static int gold;
   static int incomeTotal;
   static int initialGold;
   static byte lastChoice;
   static byte lastCommand;
   static byte lastCount;
   static int lastDelta;
   static int lastSlot;
   static byte arrivalSlot;
   static int movedInSlot;
   static int progressScale = 10;
   static int lineCountTotal;
   static byte lives;
   static byte loadingStep;
   static int maxEnergy = 100;
   static byte maxEnergyBase;
   static byte maxSlots;
   static byte menuPage;
   static int menuTimer;
   static byte meterPosition;
   static int meterTarget;
   static byte modeCounter;
   static int moneyDelta;
   static byte multiplier;
   static byte nextDifficulty;
   static int nextId;
   static byte nextRegion;
   static byte pageIndex;
   static byte pageTotal;
   static byte pendingAction;
   static byte pendingRewards;
   static byte pendingSlot;
   static short pendingState;
   static byte phase;
   static int phaseCounter;
   static int phaseTotal;
   static byte placeType;
   static short prevCursorCol;
   static short prevCursorRow;
   static byte prizeCount;
   static byte prizeRound;
   static byte progressCount;
   static byte progressScore;
   static byte rankIndex;
   static byte lessonIndex;
   static int resultCode;
   static short scrollMax;
   static int scrollMaxLines;
   static byte scrollPos;
   static byte scrollSpeed;
   static int selectedBuilding;
   static byte selectedSlot;
   static byte selectedTarget;
   static int selectedUnit;
   static short slotKind;
   static byte sortMode;
   static int soundIndex;
   static byte specialEventId;
   static byte spellKind;
   static byte stageCount;
   static byte threatLevel;
   static byte timeLimit;
   static byte timeOfDay;
   static byte stepTimer;
   static byte totalScore;
   static int unitLevel;
   static int valueTemp;
   static int visibleRows;
   static byte hintId;
   static short hintReturnState;
   static byte waveLevel;
   static byte arrivalZone;
   static byte weatherLevel;
   static boolean autoPlay;
   static boolean splashShowing;
   static boolean cameraLocked;
   static boolean researchDonePending;
   static boolean dayOverPending;
   static boolean moveInPending;
   static boolean buildingDonePending;
   static boolean tipPending;
   static boolean guestPending;
   static boolean chapterEventPending;
   static boolean rankUpPending;
   static boolean gameOver;
   static boolean hasDelta;
   static boolean hasPendingIncome;
   static boolean infoShown;
   static boolean choosingPlan;
   static boolean needRedraw;
   static boolean pauseFlag;
   static boolean redrawAll;
   static boolean slotLocked;
   static boolean slotReady;
   static boolean soundLoaded;
   static boolean spellFlag;
   static boolean tutorialShown;
   static boolean unitSelected;
   static boolean wasPressed;
   static boolean waveActive;
   static boolean bagGridActive;
   static boolean waveReady;
   static String[] rankNames;
   static String[] commandLabelsA;
   static String[] commandLabelsB;
   static String[] commandLabelsC;
   static String[] careMenuLabels;
   static String[] mapNames;
   static String[] areaNames;
   static String[] carePlanTexts;
   static String infoText;
   static String[] labels = new String[2];
   static String[] messages = new String[3];
   static String[] rankTitles;
   static String[] bonusEventNames;
   static String[] helpTopics = new String[5];
   static String[] keyDescriptions;
   static String[] helpSubtopics;
   static String textSource;
   static String[] itemLabels;
   static String[] itemTargets;
   static String[] itemEffects;
   static String[] itemScreenTitles;
   static CachedImage imageBackdrop;
   static CachedImage imageOverlay;
   static CachedImage[] bottomBarImages = new CachedImage[3];
   static CachedImage[] imagesAa = new CachedImage[3];
   static CachedImage[] mapSetImages = new CachedImage[5];
   static CachedImage[] imagesAc = new CachedImage[3];
   static CachedImage[] imagesC = new CachedImage[11];
   static CachedImage[] imagesD = new CachedImage[7];
   static CachedImage[] imagesE = new CachedImage[4];
   static CachedImage[] loadingBarImages = new CachedImage[2];
   static CachedImage[] imagesG = new CachedImage[14];
   static CachedImage[] imagesI = new CachedImage[2];
   static CachedImage[] cellMarkerImages = new CachedImage[2];
   static CachedImage[] imagesK = new CachedImage[7];
   static CachedImage[] imagesL = new CachedImage[4];
   static CachedImage[] imagesM = new CachedImage[7];
   static CachedImage[] imagesN = new CachedImage[8];
   static CachedImage[] imagesO = new CachedImage[4];
   static CachedImage[] imagesP = new CachedImage[14];
   static CachedImage[] imagesQ = new CachedImage[5];
   static CachedImage[] imagesR = new CachedImage[9];
   static CachedImage[] buildingPictures = new CachedImage[18];
   static CachedImage[] imagesT = new CachedImage[13];
   static CachedImage[] imagesU = new CachedImage[5];
   static CachedImage[] imagesV = new CachedImage[7];
   static CachedImage[] imagesW = new CachedImage[11];
   static CachedImage[] imagesX = new CachedImage[4];
   static CachedImage[] imagesY = new CachedImage[5];
   static CachedImage[] imagesZ = new CachedImage[9];
   static byte[][] cellTypes;
   static byte[][] directions;
   static byte[][] mapLayerA;
   static byte[][] mapLayerB;
   static byte[][] mapLayerC;
   static byte[][] mapLayerD;
   static byte[][] mapLayerE;
   static byte[][] mapLayerF;
   static byte[][] mapLayerG;
   static short[][] mapShortsA;
   static short[][] mapShortsB;
   static short[][] spriteCoords;
   static byte[][] spriteTable;
   static byte[][] tileGroups;
   static byte[][] iconParts;
   static byte[][] upgradeTable;
   static byte[][] bonusTable = new byte[3][2];
   static byte[][] cellHistory = new byte[9][5];
   static short[][] cityStats;
   static byte[] countsTable;
   static byte[] dayCounts = new byte[16];
   static byte[][] deckStats = new byte[16][6];
   static byte[] expenseParts = new byte[4];
   static boolean[] flags = new boolean[4];
   static boolean[] historyFlags = new boolean[9];
   static byte[] incomeParts = new byte[4];
   static byte[][] levelOptions = new byte[16][2];
   static byte[] moveDirs = new byte[30];
   static byte[] ownedFlags = new byte[15];
   static byte[][] penaltyTable = new byte[3][3];
   static byte[] researchCosts = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
   static boolean[] screenFlags = new boolean[128];
   static boolean[] slotFlags = new boolean[4];
   static byte[][] slotTable = new byte[9][2];
   static short[][] mapObjects = new short[5][6];
   static byte[] statValues = new byte[15];
   static byte[] incomeBySource = new byte[4];
   static byte[] expensesByKind = new byte[4];
   static byte[][] unitAttrs;
   static byte[] unlockedFlags = new byte[15];
   static int[][] buildingGroups = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 4 }, { 16, 2 } };
   static int[][] auxTable = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 3 } };
   static int[][] bannerFrames = { { 7, 8, 1, 6, 8 }, { 0, 1, 2, 3, 4, 5, 3, 6 }, { 9, 10, 4, 7, 11, 12, 0, 8, 11, 2, 3 } };
   static byte[][] buildingCategories = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 4 }, { 16, 2 } };
   static int[][] categoryRanges = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 3 } };
   static int[] characterIds = { 0, 1, 2 };
   static String[] speakerNames;
   static byte[][] commandTable = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 6, 3 }, { 6, 4 } };
   static byte[] defaultFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2 };
   static byte[][] dialogRanges = { { 0, 4 }, { 4, 4 }, { 10, 4 }, { 16, 4 }, { 22, 4 }, { 28, 4 }, { 34, 2 }, { 36, 2 }, { 38, 2 }, { 40, 41 } };
   static int[] digitHeights = { 5, 7, 7, 7, 9 };
   static int[] digitSrcY = { 36, 41, 48, 55, 62 };
   static int[] digitWidths = { 4, 5, 5, 6, 7 };
   static int[][] dirTable = { { 0, 1 }, { 0, 1 }, { 0, 1 } };
   static byte[] phaseMaps = { 0, 1, 2 };
   static byte[] okOnlyHints = { 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1,
         1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1 };
   static int[] mapImageCounts = { 4, 5, 4 };
   static int[][] emptyIntTable;
   static int[] iconOffsets = { -14, -16, -18 };
   static byte[][] imageRows = { { 0, 48, 7, 7 }, { 8, 48, 7, 7 }, { 16, 48, 7, 7 }, { 24, 48, 7, 7 }, { 32, 48, 7, 7 },
         { 0, 12, 12, 12 }, { 12, 12, 12, 12 }, { 24, 12, 12, 12 }, { 36, 12, 12, 12 }, { 117, 0, 13, 13 },
         { 39, 0, 13, 13 } };
   static byte[] levelNames = { 0, 1, 2, 2, 1, 0 };
   static int[][] levelTemplates = { { 0, 16 }, { 16, 16 }, { 32, 16 } };
   static int[][] menuTable = { { 0, 2 }, { 2, 2 }, { 4, 2 }, { 6, 2 }, { 8, 1 }, { 9, 3 } };
   static int[] nameColors = { 0x3a5a8c, 0x2f4f7f, 0x5f8f3f, 0x1e2f4f, 0x202040 };
   static int[][] paletteTable = { { 2, 0 }, { 2, 2 }, { 1, 4 }, { 0, 0 }, { 1, 5 } };
   static byte[] phaseTiers = { 0, 1, 2 };
   static byte[] shopCategories = { 2, 3, 4 };
   static byte[][] visitorEntrances = { { 44, 5, 0 }, { 44, 5, 0 }, { 44, 5, 0 } };
   static int[][] evenRowSteps = { { 0, 0 }, { 0, -1 }, { 0, 0 }, { 0, 1 }, { 0, 0 }, { -1, 1 }, { 0, 0 }, { -1, -1 } };
   static int[][] oddRowSteps = { { 0, 0 }, { 1, -1 }, { 0, 0 }, { 1, 1 }, { 0, 0 }, { 0, 1 }, { 0, 0 }, { 0, -1 } };
   static int[] recordStats = new int[13];
   static short[][] rewardTable = { { 0, 0, 0, 1, 240, 0, 0, 1, 1, 50 }, { 0, 0, 5, 1, 240, 1, 0, 0, 1, 3 },
         { 1, 0, 5, 1, 380, 1, 1, 1, 1, 3 }, { 1, 1, 10, 1, 240, 2, 0, 0, 1, 3 }, { 2, 1, 10, 1, 380, 2, 1, 1, 1, 3 },
         { 2, 2, 15, 1, 1200, 2, 0, 0, 1, 3 }, { 2, 1, 15, 1, 242, 2, -1, 1, 1, 242 },
         { 2, 0, 10, 1, 3, 2, 1, 1, 1, 3 }, { 2, 1, 15, 1, 3, 2, 2, 1, 1, 3 } };
   static int[][] shortGrid = { { 60, 100 }, { 200, 120 }, { 120, 220 }, { 260, 260 } };
   static byte[][] soundTable = { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1 } };
   static String[] guideMenuLabels;
   static byte[] volumeSteps = { 3, 3, 2 };
   static int[] statCaps = { 100, 100, 100, 100, 110, 110, 110, 110, 120, 120, 120, 120, 130, 130, 130 };
   static int[][] statThresholds = { { 1, 0, 0, 0, 0 }, { 1, 1, 0, 0, 0 }, { 2, 1, 1, 0, 0 }, { 2, 2, 1, 1, 0 }, { 3, 2, 2, 1, 1 } };
   static int[] supplyLevels = new int[16];
   static int[][] tabLayouts = { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1 } };
   static String[] gradeNames;
   static byte[] typeCounts;
   static byte[][] unitCategories = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 3 } };
   static int[][] unitPrices = { { 1000000, 100000, 125000 }, { 1500000, 150000, 187500 }, { 2000000, 200000, 250000 },
         { 2500000, 250000, 312500 }, { 3000000, 300000, 375000 }, { 3500000, 350000, 437500 },
         { 4000000, 400000, 500000 }, { 4500000, 450000, 562500 }, { 5000000, 500000, 625000 },
         { 6000000, 600000, 750000 }, { 7000000, 700000, 875000 }, { 8000000, 800000, 1000000 },
         { 10000000, 1000000, 1250000 }, { 12000000, 1200000, 1500000 }, { 15000000, 1500000, 1875000 } };
   static byte[][] unitStats;
   static byte[][] unitTypes = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 0, 4 }, { 0, 5 }, { 0, 6 }, { 0, 7 }, { 0, 8 }, { 0, 9 }, { 0, 10 }, { 0, 11 }, { 0, 12 }, { 0, 13 }, { 0, 14 } };
   static int[][] unitsTable = { { 0, 4 }, { 4, 4 }, { 8, 4 }, { 12, 4 }, { 16, 2 } };

   static {
      residentNeeds = null;
      residentLikes = null;
      residentDislikes = null;
      residentMoves = null;
      tenantRules = null;
      tenantLinks = null;
      tenantStats = null;
      visitorRules = null;
      visitorStats = null;
      visitorKinds = new byte[] {};
      visitorRewards = new int[] {};
      zoneRanges = new byte[][] { { 0, 16 }, { 16, 16 }, { 32, 16 } };
      zones = null;
      buildingScores = null;
      residentScores = null;
      fundsScoreDivisor = new int[] { 1600000, 80000, 1600000 };
      recipeNeeds = null;
      shopCombos = null;
      officeCombos = null;
      factoryCombos = null;
      comboMinimum = new byte[] {};
      comboBonuses = new byte[][] {};
      comboNames = null;
      itemCategory = new byte[] {};
      itemDescriptions = null;
      shopTexts = null;
      officeTexts = null;
      factoryTexts = null;
      residentTexts = null;
      visitorTexts = null;
      newsTexts = null;
      tipTexts = null;
      // awards and slotTable name one nine-row array, so saves of awards also hold whatever is
      // written through slotTable.
      awards = slotTable;
      awardSeen = new boolean[4];
      rankPairs = new byte[3][2];
      rankTable = new byte[3][3];
      rankCursor = 0;
      rankShown = false;
      // Starting satisfaction before any save is loaded; loadGame overwrites it from the record.
      satisfaction = 60;
      totalIncome = new int[4];
      totalExpenses = new int[4];
      income = new int[4];
      expenses = new int[4];
      speedLevel = 7;
      placementChecked = false;
      categoryCounts = new byte[5];
      // the renderer's requirement list and census, and the shop's requirement count, are these counts
      countsTable = typeCounts = categoryCounts;
      queue = new byte[100][4];
      queueLength = 0;
      gridA = new byte[47][12];
      mapOverlay = new byte[47][12];
      buildings = new byte[31][12];
      buildingStats = new short[31][5];
      buildingLinks = new byte[30][3];
      buildingMarks = new byte[30];
      residents = new byte[60][8];
      residentStats = new short[60][4];
      residentLinks = new byte[60][2];
      residentSelected = new boolean[60];
      facilityUnlocked = new boolean[13];
      residentMarks = new byte[60];
      facilityStats = new short[6][6];
      // cityStats names the same six rows, so changes through either name show in both.
      cityStats = facilityStats;
      facilityLinks = new byte[6][2];
      facilityActive = new boolean[6];
      floorLayouts = new byte[30][7];
      // unitAttrs names the same array, so rows rebuilt on load show through both names.
      unitAttrs = floorLayouts;
      layoutUsed = new boolean[30];
      moveTargets = new int[30][2];
      moveState = new byte[30][4];
      buildingTimerActive = new boolean[30];
      buildingFrames = new byte[30];
      districtCount = 0;
      districtChanged = false;
      districtCursor = 0;
      districtIndex = 0;
      drawX = 0;
      drawY = 0;
      cursorBlink = 8;
      particles = new short[20][2];
      particleSpeeds = new short[10];
      bonusEvent = 0;
      bonusTimer = 0;
      bonusCounts = new byte[5];
      cellCol = 0;
      cellRow = 0;
      facilityCounts = new byte[13];
      shopSlots = new byte[9][5];
      shopSlotUsed = new boolean[9];
      effects = new int[5][4];
      itemGrade = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
      items = new byte[16];
      achievements = new boolean[43];
      adjacentTypeCounts = new byte[16];
      countedBuildings = new boolean[30];
      itemOrder = new byte[16];
      elapsedDays = 0;
      zoneStats = new byte[16][6];
      // unitStats names the same 16 rows that countAdjacent fills and the save record stores.
      unitStats = zoneStats;
      // Visitor rows live in mapObjects, five rows of six shorts.
      visitors = mapObjects;
      visitorCursor = 0;
      visitorCounts = new byte[5];
      mapMarkers = new byte[16][2];
      visitorLimits = new byte[] { 1, 3, 3, 3, 1 };
      eventTexts = null;
      saveSlot = 0;
      popupVisible = false;
      dialogWidths = new byte[] {};
      dialogHeights = new byte[] {};
      dialogIcons = new byte[] {};
      dialogButtons = new byte[] {};
      keyRepeat = false;
      keyNames = null;
      keyRepeatCount = 0;
      keyCodes = new byte[] {};
      keyMap = new byte[][] {};
      frameColors = new int[] { 0x202040, 0x3a5a8c, 0x1e2f4f, 0x5f8f3f, 0x8c5a3a, 0x7a3a8c, 0x3a8c7a, 0xc08020, 0x606060,
            0x904040, 0x409040, 0x404090, 0x808040, 0x2f6f9f };
      colorSchemes = new byte[][] {};
      pressedX = -1;
      pressedY = -1;
      spriteRects = null;
      spriteFrames = null;
      titleImages = new CachedImage[3];
      characterImages = new CachedImage[2];
      menuImages = new CachedImage[12];
      introImages = new CachedImage[7];
      logoImages = new CachedImage[4];
      cursorImages = new CachedImage[2];
      imageMain = null;
      tileImages = new CachedImage[15];
      imagesH = new CachedImage[11];
      arrowImages = new CachedImage[2];
      panelImages = new CachedImage[2];
      buildingImages = new CachedImage[12];
      residentImages = new CachedImage[6];
      iconImages = new CachedImage[7];
      effectImages = new CachedImage[8];
      weatherImages = new CachedImage[4];
      numberImages = new CachedImage[14];
      buttonImages = new CachedImage[5];
      statusImages = new CachedImage[9];
      faceImages = new CachedImage[6];
      shopImages = new CachedImage[13];
      officeImages = new CachedImage[5];
      factoryImages = new CachedImage[7];
      parkImages = new CachedImage[11];
      roadImages = new CachedImage[4];
      visitorImages = new CachedImage[5];
      stageImages = new CachedImage[9];
      badgeImages = new CachedImage[3];
      titleFrames = new byte[] {};
      helpImages = new CachedImage[5];
      dialogImages = new CachedImage[3];
      awardImages = new CachedImage[2];
      spriteImages = new CachedImage[49];
      imageRects = new short[][] {};
      spriteParts = null;
      frameParts = null;
      frameKinds = new byte[] {};
      frameStyles = new byte[][] {};
      arrowOffsets = new byte[][] { { -1, -1 }, { -1, -1 }, { 0, 1 } };
      scrollDelay = 6;
      prevScreen = 0;
      lastScreen = 0;
      helpTitles = null;
      helpTexts = null;
      helpLinks = new byte[][] {};
      creditTexts = null;
      helpPages = new byte[][] { { 0, 2 }, { 2, 2 }, { 4, 2 }, { 6, 2 }, { 8, 1 }, { 9, 3 } };
      iconTable = new byte[][] { { 0, 1, 1, 0, 20, 10 }, { 1, 2, 0, 3, 0, 10 }, { 2, 2, 0, 1, 30, 10 },
            { 3, 2, 1, 2, 0, 10 }, { 4, 3, 1, 0, 40, 10 }, { 5, 3, 0, 1, 50, 10 }, { 6, 5, 1, 0, 60, 10 },
            { 7, 3, 3, 4, 3, -1 }, { 8, 5, 3, 4, 5, -1 }, { 9, 2, 3, 5, 5, -1 }, { 10, 2, 3, 6, 5, -1 },
            { 11, 2, 3, 7, 5, -1 }, { 12, 4, 4, 8, 0, -1 }, { 13, 4, 4, 9, 0, -1 }, { 14, 6, 4, 10, 0, -1 },
            { 15, 8, 5, 11, 0, -1 }, { 16, 3, 0, 12, 50, -1 }, { 16, 3, 1, 13, 50, -1 }, { 8, 3, 3, 4, 7, -1 },
            { 14, 2, 2, 14, 0, -1 }, { 15, 1, 5, 15, 0, -1 } };
      // addLevel reads award values from iconTable through this name.
      awardTable = iconTable;
      // emptyIntTable names the unitPrices table.
      emptyIntTable = unitPrices;
      currentText = null;
      fontGlyphs = new char[][] {};
      altFontGlyphs = new char[][] {};
      // Glyph set in use at start; switching to altFontGlyphs is a matter of reassigning this
      // field.
      currentGlyphs = fontGlyphs;
      textBuffer = new StringBuffer(500);
      random = new Random();
      rankThresholds = new int[] { 3000, 6000, 9000, 12000, 16000, 20000, 25000, 30000, Integer.MAX_VALUE };
   }

   /**
    * Returns value % bound with a negative draw first negated, so a positive bound gives results
    * from 0 to bound - 1. For example, randomBelow(3) gives 0, 1 or 2. A bound of 0 throws
    * ArithmeticException from the remainder.
    */
   static int randomBelow(int bound) {
      int value;
      if ((value = random.nextInt()) < 0) {
         value = -value;
      }
      return value % bound;
   }

   /**
    * Reads two bytes low byte first; bytes 0x34 then 0x12 give 0x1234. Any exception returns 1,
    * which callers treat as an ordinary count or value.
    */
   static short readShort(InputStream stream) {
      try {
         return (short) (stream.read() + (stream.read() << 8));
      } catch (Exception e) {
         return 1;
      }
   }

   /**
    * Maps a text id to a resource index, reads that entry whole, and turns each byte into one char
    * from 0 to 255. The result is null when opening or reading fails.
    */
   static String readText(int textId) {
      InputStream stream = null;
      try {
         // Triples of (low, high, target): an id between low and high inclusive becomes target +
         // (id - low). For example, 302 falls in 300..302 and becomes 505 + 2 = 507. Ids outside
         // every range pass through unchanged.
         short[] ranges = { 0, 6, 482, 150, 158, 489, 170, 173, 498, 200, 202, 502, 300, 302, 505,
               400, 411, 508, 500, 539, 520, 600, 655, 560, 700, 704, 616, 800, 807, 621, 810, 813, 629,
               820, 820, 633, 900, 900, 634, 1000, 1127, 739, 1400, 1405, 867, 1507, 1507, 873 };
         if (textId < 10000) {
            for (int k = 0; k < ranges.length; k += 3) {
               if (textId >= ranges[k] && textId <= ranges[k + 1]) {
                  textId = textId - ranges[k] + ranges[k + 2];
                  break;
               }
            }
         } else {
            // Ids of 10000 and above skip the table and drop the 10000, so readText(10737) reads
            // entry 737 before languageOffset is added.
            textId -= 10000;
         }
         int index;
         // available() is taken as the entry's full length, so the whole entry is read in one
         // call.
         byte[] data = new byte[(stream = ResourceArchive.openStream(index = textId + languageOffset)).available()];
         stream.read(data, 0, data.length);
         stream.close();
         char[] chars = new char[data.length];
         for (int c = 0; c < data.length; c++) {
            chars[c] = (char) (data[c] & 0xFF);
         }
         return new String(chars);
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception e1) {
         }
         return null;
      }
   }

   /**
    * Maps a menu id to a string-array entry and loads it into currentText; currentText is null
    * first so a failed read leaves null rather than the previous block.
    */
   static void selectTextBlock(int id) {
      currentText = null;
      short[] ranges = { 0, 440, 1, 441, 3, 442, 4, 443, 5, 444, 20, 465, 21, 466, 200, 635, 201, 636,
            202, 637, 45, 638 };
      // Ids 30 to 44 map onto 467 to 481 and ids 10 to 14 onto 460 to 464, for example 32 becomes
      // 469. Other ids look up exact (id, target) pairs, such as 21 to 466, and an id with no pair
      // is used as is.
      if (id >= 30 && id <= 44) {
         id = 467 + id - 30;
      } else if (id >= 10 && id <= 14) {
         id = 460 + id - 10;
      } else {
         for (int k = 0; k < ranges.length; k += 2) {
            if (id == ranges[k]) {
               id = ranges[k + 1];
               break;
            }
         }
      }
      currentText = readStringArray(id);
   }

   /**
    * Reads a string array entry: a short count, count + 1 short offsets, then the bytes of each
    * string in order. String k is offsets[k + 1] - offsets[k] bytes long, so offsets 0, 5, 9 give
    * strings of 5 and 4 bytes. Because the bytes are read in sequence, only the differences
    * matter. languageOffset is added to id, and any failure gives null.
    */
   public static String[] readStringArray(int id) {
      int i1 = 0;
      int i2 = 0;
      int i3 = 0;
      int i4 = 0;
      InputStream stream = null;
      Object o = null;
      Object o1 = null;
      String[] result;
      try {
         int index;
         short count;
         result = new String[count = readShort(stream = ResourceArchive.openStream(index = id + languageOffset))];
         short[] offsets = new short[count + 1];
         for (int k = 0; k <= count; k++) {
            offsets[k] = readShort(stream);
         }
         for (int k = 0; k < count; k++) {
            short start = offsets[k];
            short end = offsets[k + 1];
            textBuffer.setLength(0);
            for (int c = 0; c < end - start; c++) {
               textBuffer.append((char) (stream.read() & 0xFF));
            }
            result[k] = textBuffer.toString();
         }
         stream.close();
      } catch (Exception e) {
         result = null;
         try {
            stream.close();
         } catch (Exception e1) {
         }
      }
      return result;
   }

   /*
    * Reads a two dimensional array
    */
   public static byte[][] readByteTable(int id, boolean hasRowLength, boolean allowNull) {
      // Layout: a short row count, then either one shared width byte when hasRowLength is set or a
      // length byte before each row. A zero length with allowNull leaves that row null. Each value
      // is one signed byte. id is used without languageOffset, the stream is closed on both paths
      // and a failure returns null.
      int i1 = 0;
      int i2 = 0;
      int i3 = 0;
      int i4 = 0;
      InputStream stream = null;
      Object o = null;
      byte[][] table;
      try {
         short count = readShort(stream = ResourceArchive.openStream(id));
         byte[][] rows;
         if (hasRowLength) {
            i2 = stream.read();
            rows = new byte[count][i2];
         } else {
            rows = new byte[count][];
         }
         table = rows;
         for (int r = 0; r < count; r++) {
            if (!hasRowLength) {
               byte[][] target;
               int targetIndex;
               byte[] row;
               if ((i2 = stream.read()) == 0 && allowNull) {
                  target = table;
                  targetIndex = r;
                  row = null;
               } else {
                  target = table;
                  targetIndex = r;
                  row = new byte[i2];
               }
               target[targetIndex] = row;
            }
            for (int c = 0; c < i2; c++) {
               table[r][c] = (byte) stream.read();
            }
         }
         stream.close();
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception e1) {
         }
         return (byte[][]) null;
      }
      System.gc();
      return table;
   }

   public static short[][] readShortTable(int id, short[][] unused, boolean hasRowLength, boolean allowNull) {
      int i1 = 0;
      int i2 = 0;
      int i3 = 0;
      int i4 = 0;
      InputStream stream = null;
      short[][] table;
      try {
         // Same layout as readByteTable, except that each value is a little-endian short and a
         // per-row length byte is read as a signed byte.
         short count = readShort(stream = ResourceArchive.openStream(id));
         short[][] rows;
         if (hasRowLength) {
            i2 = stream.read();
            rows = new short[count][i2];
         } else {
            rows = new short[count][];
         }
         table = rows;
         for (int r = 0; r < count; r++) {
            if (!hasRowLength) {
               short[][] target;
               int targetIndex;
               short[] row;
               if ((i2 = (byte) stream.read()) == 0 && allowNull) {
                  target = table;
                  targetIndex = r;
                  row = null;
               } else {
                  target = table;
                  targetIndex = r;
                  row = new short[i2];
               }
               target[targetIndex] = row;
            }
            for (int c = 0; c < i2; c++) {
               table[r][c] = readShort(stream);
            }
         }
         stream.close();
      } catch (Exception e) {
         try {
            stream.close();
         } catch (Exception e1) {
         }
         return (short[][]) null;
      }
      System.gc();
      return table;
   }

   /**
    * Little-endian: bytes 0x10, 0x27, 0, 0 at offset give 0x2710 = 10000. writeInt stores the same
    * order, so the two round-trip any int.
    */
   public static int readInt(byte[] data, int offset) {
      int i1 = 0;
      i1 = (((data[offset + 3] & 0xFF) << 24) + ((data[offset + 2] & 0xFF) << 16)) + ((data[offset + 1] & 0xFF) << 8)
            + (data[offset + 0] & 0xFF);
      return i1;
   }

   /**
    * Writes value low byte first into four bytes at offset, the order readInt expects.
    */
   public static void writeInt(int value, byte[] data, int offset) {
      data[offset + 3] = (byte) ((value >> 24) & 0xFF);
      data[offset + 2] = (byte) ((value >> 16) & 0xFF);
      data[offset + 1] = (byte) ((value >> 8) & 0xFF);
      data[offset + 0] = (byte) (value & 0xFF);
   }

   /**
    * Little-endian short at offset, the counterpart of writeShort; bytes 0xE8, 0x03 give 1000.
    */
   static short readShortAt(byte[] data, int offset) {
      int i1 = 0;
      short s;
      i1 = (short) (0 + ((data[offset + 1] & 0xFF) << 8));
      s = (short) (i1 + (data[offset + 0] & 0xFF));
      return s;
   }

   /**
    * Writes value low byte first into two bytes at offset.
    */
   public static void writeShort(short value, byte[] data, int offset) {
      data[offset + 1] = (byte) ((value >> 8) & 0xFF);
      data[offset + 0] = (byte) (value & 0xFF);
   }

   /**
    * Reads option.dat and returns false when the record is missing, leaving the defaults. Byte
    * offsets must match saveOptions: 0 to 14 are single settings, 15 to 18 the best score, 19 to
    * 61 the achievements, 62 the events flag and 63 the language.
    */
   static boolean loadOptions() {
      byte[] data;
      if ((data = ResourceArchive.readRecord("option.dat")) != null) {
         volume = data[0];
         soundOn = volume > 0;
         audioOn = data[1] == 1;
         gameSpeed = data[2];
         hasSaveGame = data[3];
         tutorialDone = data[4] == 1;
         prevHint = data[5];
         lastHint = data[6];
         gridMode = data[7];
         lastChoice = data[8];
         autoPlay = data[9] == 1;
         saveFlags[0] = data[10];
         saveFlags[1] = data[11];
         pageIndex = data[12];
         pageTotal = data[13];
         sortMode = data[14];
         // Best score occupies four bytes, so achievements start at byte 19.
         bestScore = readInt(data, 15);
         byte index = 0;
         while (true) {
            byte current = index;
            if (index >= achievements.length) {
               break;
            }
            boolean[] target;
            byte targetIndex;
            boolean value;
            if (data[19 + current] == 1) {
               target = achievements;
               targetIndex = current;
               value = true;
            } else {
               target = achievements;
               targetIndex = current;
               value = false;
            }
            target[targetIndex] = value;
            index = (byte) (current + 1);
         }
         eventsEnabled = data[62] == 1;
         selectedLanguage = data[63];
         return true;
      }
      return false;
   }

   /**
    * Writes the 66-byte option.dat in the layout loadOptions reads. bestScore is raised to score
    * first, while saveFlags[0] is 1, so the stored best score includes the current game. Bytes 64
    * and 65 stay 0. The result is true after the write call returns.
    */
   static boolean saveOptions() {
      byte[] data;
      (data = new byte[66])[0] = (byte) volume;
      data[1] = (byte) (audioOn ? 1 : 0);
      data[2] = gameSpeed;
      data[3] = hasSaveGame;
      data[4] = (byte) (tutorialDone ? 1 : 0);
      data[5] = prevHint;
      data[6] = lastHint;
      data[7] = gridMode;
      data[8] = lastChoice;
      data[9] = (byte) (autoPlay ? 1 : 0);
      data[10] = saveFlags[0];
      data[11] = saveFlags[1];
      data[12] = pageIndex;
      data[13] = pageTotal;
      // Runs before bestScore is written into the record, so the update is part of the saved
      // bytes.
      if (saveFlags[0] == 1 && bestScore < score) {
         bestScore = score;
      }
      data[14] = sortMode;
      writeInt(bestScore, data, 15);
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= achievements.length) {
            break;
         }
         byte[] target;
         int targetIndex;
         byte value;
         if (achievements[current]) {
            target = data;
            targetIndex = 19 + current;
            value = 1;
         } else {
            target = data;
            targetIndex = 19 + current;
            value = 0;
         }
         target[targetIndex] = value;
         index = (byte) (current + 1);
      }
      data[62] = eventsEnabled ? (byte) 1 : (byte) 0;
      data[63] = (byte) selectedLanguage;
      ResourceArchive.writeRecord("option.dat", data);
      return true;
   }

   /**
    * Writes the game to record "norysavedata." followed by saveSlot. The record is a 3900-byte
    * buffer whose fields fill the first 3352 bytes in a fixed order, and loadGame reads them back
    * in exactly that order. Adding, removing or reordering a field here must be matched there, or
    * every later field shifts. After writing it sets hasSaveGame and saveFlags and calls
    * saveOptions to store them.
    */
   public static void saveGame() {
      byte[] data = new byte[3900];
      int offset = 0;
      byte[] target;
      int targetIndex;
      byte value;
      if (tutorialActive) {
         target = data;
         targetIndex = 0;
         value = 1;
      } else {
         target = data;
         targetIndex = 0;
         value = 0;
      }
      target[targetIndex] = value;
      offset++;
      for (int k = 0; k < mapMarkers.length; k++) {
         data[offset] = mapMarkers[k][0];
         offset++;
         data[offset] = mapMarkers[k][1];
         offset++;
      }
      data[offset] = eventFrame;
      offset++;
      data[offset] = eventType;
      offset++;
      data[offset] = eventDuration;
      offset++;
      data[offset] = eventCounter;
      offset++;
      data[offset] = eventState;
      offset++;
      data[offset] = loanCount;
      offset++;
      // Four-byte ints go through writeInt, so each int field moves offset on by 4.
      writeInt(bonusScore, data, offset);
      offset += 4;
      byte[] target2;
      int targetIndex2;
      byte value2;
      if (!taxChanged) {
         target2 = data;
         targetIndex2 = offset;
         value2 = 0;
      } else {
         target2 = data;
         targetIndex2 = offset;
         value2 = 1;
      }
      target2[targetIndex2] = value2;
      offset++;
      data[offset] = taxLevel;
      offset++;
      data[offset] = bonusEvent;
      offset++;
      data[offset] = stage;
      offset++;
      data[offset] = stageStep;
      offset++;
      writeInt(approval, data, offset);
      offset += 4;
      writeInt(elapsedDays, data, offset);
      offset += 4;
      writeInt(funds, data, offset);
      offset += 4;
      data[offset] = timeOfDay;
      offset++;
      data[offset] = weekOfMonth;
      offset++;
      data[offset] = weekDay;
      offset++;
      for (int k = 0; k < layoutUsed.length; k++) {
         byte[] target3;
         int targetIndex3;
         byte value3;
         if (!layoutUsed[k]) {
            target3 = data;
            targetIndex3 = offset;
            value3 = 0;
         } else {
            target3 = data;
            targetIndex3 = offset;
            value3 = 1;
         }
         target3[targetIndex3] = value3;
         offset++;
      }
      byte[] target4;
      int targetIndex4;
      byte value4;
      if (!visitorsUnlocked) {
         target4 = data;
         targetIndex4 = offset;
         value4 = 0;
      } else {
         target4 = data;
         targetIndex4 = offset;
         value4 = 1;
      }
      target4[targetIndex4] = value4;
      offset++;
      for (int k = 0; k < zoneStats.length; k++) {
         data[offset] = zoneStats[k][0];
         offset++;
         data[offset] = zoneStats[k][1];
         offset++;
         data[offset] = zoneStats[k][2];
         offset++;
         data[offset] = zoneStats[k][3];
         offset++;
         data[offset] = zoneStats[k][4];
         offset++;
         data[offset] = zoneStats[k][5];
         offset++;
      }
      for (int k = 0; k < items.length; k++) {
         data[offset] = items[k];
         offset++;
      }
      for (int k = 0; k < slotValues.length; k++) {
         writeShort(slotValues[k], data, offset);
         offset += 2;
      }
      for (int k = 0; k < 9; k++) {
         data[offset] = awards[k][0];
         offset++;
         data[offset] = awards[k][1];
         offset++;
      }
      for (int k = 0; k < 4; k++) {
         writeInt(totalIncome[k], data, offset);
         offset += 4;
      }
      for (int k = 0; k < 4; k++) {
         writeInt(totalExpenses[k], data, offset);
         offset += 4;
      }
      data[offset] = rankLevel;
      offset++;
      // weekOfMonth is stored a second time here, and loadGame reads it at both positions.
      // Dropping either copy on one side only shifts every later field.
      data[offset] = weekOfMonth;
      offset++;
      data[offset] = season;
      offset++;
      data[offset] = satisfaction;
      offset++;
      writeShort(occupancy, data, offset);
      offset += 2;
      writeInt(score, data, offset);
      offset += 4;
      data[offset] = districtCount;
      offset++;
      for (int k = 0; k < 47; k++) {
         for (int c = 0; c < 12; c++) {
            data[offset] = gridA[k][c];
            offset++;
            data[offset] = mapOverlay[k][c];
            offset++;
         }
      }
      // bonusEvent is also stored a second time, mirrored by loadGame.
      data[offset] = bonusEvent;
      offset++;
      // Building columns are written in the order 0, 1, 2, 4, 5, 3, 6, 7, 8, 9, 11 and column 10
      // is not stored. loadGame and loadCompactState use the same order.
      for (int k = 0; k < 30; k++) {
         data[offset] = buildings[k][0];
         offset++;
         data[offset] = buildings[k][1];
         offset++;
         data[offset] = buildings[k][2];
         offset++;
         data[offset] = buildings[k][4];
         offset++;
         data[offset] = buildings[k][5];
         offset++;
         data[offset] = buildings[k][3];
         offset++;
         data[offset] = buildings[k][6];
         offset++;
         data[offset] = buildings[k][7];
         offset++;
         data[offset] = buildings[k][8];
         offset++;
         data[offset] = buildings[k][9];
         offset++;
         data[offset] = buildings[k][11];
         offset++;
      }
      for (int k = 0; k < 30; k++) {
         writeShort(buildingStats[k][0], data, offset);
         offset += 2;
         writeShort(buildingStats[k][1], data, offset);
         offset += 2;
         writeShort(buildingStats[k][2], data, offset);
         offset += 2;
         writeShort(buildingStats[k][3], data, offset);
         offset += 2;
         writeShort(buildingStats[k][4], data, offset);
         offset += 2;
      }
      for (int k = 0; k < 15; k++) {
         data[offset] = slotItems[k];
         offset++;
      }
      // Each resident takes 14 bytes: columns 0, 1, 2, 4, 5 and 7, then four shorts. Columns 3 and
      // 6 are not stored.
      for (int k = 0; k < 60; k++) {
         data[offset] = residents[k][0];
         offset++;
         data[offset] = residents[k][1];
         offset++;
         data[offset] = residents[k][2];
         offset++;
         data[offset] = residents[k][4];
         offset++;
         data[offset] = residents[k][5];
         offset++;
         data[offset] = residents[k][7];
         offset++;
         writeShort(residentStats[k][0], data, offset);
         offset += 2;
         writeShort(residentStats[k][1], data, offset);
         offset += 2;
         writeShort(residentStats[k][2], data, offset);
         offset += 2;
         writeShort(residentStats[k][3], data, offset);
         offset += 2;
      }
      for (int k = 0; k < 6; k++) {
         writeShort(facilityStats[k][0], data, offset);
         offset += 2;
         writeShort(facilityStats[k][1], data, offset);
         offset += 2;
         writeShort(facilityStats[k][2], data, offset);
         offset += 2;
      }
      for (int k = 0; k < 100; k++) {
         data[offset] = queue[k][0];
         offset++;
         data[offset] = queue[k][1];
         offset++;
         data[offset] = queue[k][2];
         offset++;
         data[offset] = queue[k][3];
         offset++;
      }
      data[offset] = queueLength;
      offset++;
      data[offset] = rankIndex;
      offset++;
      data[offset] = threatLevel;
      offset++;
      data[offset] = planIndex;
      offset++;
      // The last field, phase, is written without moving offset on, so the stored fields end at
      // byte 3351.
      data[offset] = phase;
      ResourceArchive.writeRecord(new StringBuffer().append("norysavedata.").append(saveSlot).toString(), data);
      hasSaveGame = 1;
      // Slot 1 only clears saveFlags[1]; other slots record in saveFlags[0] whether gameMode is 0.
      // Both paths persist the change through saveOptions.
      if (saveSlot == 1) {
         saveFlags[1] = 0;
         saveOptions();
         return;
      }
      byte[] target5;
      int targetIndex5;
      byte value5;
      if (gameMode == 0) {
         target5 = saveFlags;
         targetIndex5 = 0;
         value5 = 0;
      } else {
         target5 = saveFlags;
         targetIndex5 = 0;
         value5 = 1;
      }
      target5[targetIndex5] = value5;
      saveOptions();
   }

   /**
    * Reads the slot record written by saveGame back into the same fields in the same order.
    * floorLayouts is cleared first because its rows are rebuilt from building types rather than
    * read. When no record exists, only that clearing happens, and the result is true in both
    * cases.
    */
   public static boolean loadGame() {
      for (int k = 0; k < 30; k++) {
         for (int c = 0; c < 7; c++) {
            floorLayouts[k][c] = 0;
         }
      }
      byte[] data;
      if ((data = ResourceArchive.readRecord(new StringBuffer().append("norysavedata.").append(saveSlot).toString())) != null) {
         int offset = 0;
         tutorialActive = data[0] != 0;
         offset++;
         for (int k = 0; k < mapMarkers.length; k++) {
            mapMarkers[k][0] = data[offset];
            offset++;
            mapMarkers[k][1] = data[offset];
            offset++;
         }
         eventFrame = data[offset];
         offset++;
         eventType = data[offset];
         offset++;
         eventDuration = data[offset];
         offset++;
         eventCounter = data[offset];
         offset++;
         eventState = data[offset];
         offset++;
         loanCount = data[offset];
         offset++;
         bonusScore = readInt(data, offset);
         offset += 4;
         taxChanged = data[offset] != 0;
         offset++;
         taxLevel = data[offset];
         offset++;
         bonusEvent = data[offset];
         offset++;
         stage = data[offset];
         offset++;
         stageStep = data[offset];
         offset++;
         approval = readInt(data, offset);
         offset += 4;
         elapsedDays = readInt(data, offset);
         offset += 4;
         funds = readInt(data, offset);
         offset += 4;
         timeOfDay = data[offset];
         offset++;
         weekOfMonth = data[offset];
         offset++;
         weekDay = data[offset];
         offset++;
         for (int k = 0; k < layoutUsed.length; k++) {
            boolean[] target;
            int targetIndex;
            boolean value;
            if (data[offset] == 0) {
               target = layoutUsed;
               targetIndex = k;
               value = false;
            } else {
               target = layoutUsed;
               targetIndex = k;
               value = true;
            }
            target[targetIndex] = value;
            offset++;
         }
         visitorsUnlocked = data[offset] != 0;
         offset++;
         for (int k = 0; k < zoneStats.length; k++) {
            zoneStats[k][0] = data[offset];
            offset++;
            zoneStats[k][1] = data[offset];
            offset++;
            zoneStats[k][2] = data[offset];
            offset++;
            zoneStats[k][3] = data[offset];
            offset++;
            zoneStats[k][4] = data[offset];
            offset++;
            zoneStats[k][5] = data[offset];
            offset++;
         }
         for (int k = 0; k < items.length; k++) {
            items[k] = data[offset];
            offset++;
         }
         for (int k = 0; k < slotValues.length; k++) {
            slotValues[k] = readShortAt(data, offset);
            offset += 2;
         }
         for (int k = 0; k < 9; k++) {
            awards[k][0] = data[offset];
            offset++;
            awards[k][1] = data[offset];
            offset++;
         }
         for (int k = 0; k < 4; k++) {
            totalIncome[k] = readInt(data, offset);
            offset += 4;
         }
         for (int k = 0; k < 4; k++) {
            totalExpenses[k] = readInt(data, offset);
            offset += 4;
         }
         rankLevel = data[offset];
         offset++;
         weekOfMonth = data[offset];
         offset++;
         season = data[offset];
         offset++;
         satisfaction = data[offset];
         offset++;
         occupancy = readShortAt(data, offset);
         offset += 2;
         score = readInt(data, offset);
         offset += 4;
         districtCount = data[offset];
         offset++;
         for (int k = 0; k < 47; k++) {
            for (int c = 0; c < 12; c++) {
               gridA[k][c] = data[offset];
               offset++;
               mapOverlay[k][c] = data[offset];
               offset++;
            }
         }
         bonusEvent = data[offset];
         offset++;
         for (int k = 0; k < 30; k++) {
            buildings[k][0] = data[offset];
            offset++;
            buildings[k][1] = data[offset];
            offset++;
            buildings[k][2] = data[offset];
            offset++;
            buildings[k][4] = data[offset];
            offset++;
            buildings[k][5] = data[offset];
            offset++;
            buildings[k][3] = data[offset];
            offset++;
            buildings[k][6] = data[offset];
            offset++;
            buildings[k][7] = data[offset];
            offset++;
            buildings[k][8] = data[offset];
            offset++;
            buildings[k][9] = data[offset];
            offset++;
            buildings[k][11] = data[offset];
            offset++;
         }
         for (int k = 0; k < 30; k++) {
            buildingStats[k][0] = readShortAt(data, offset);
            offset += 2;
            buildingStats[k][1] = readShortAt(data, offset);
            offset += 2;
            buildingStats[k][2] = readShortAt(data, offset);
            offset += 2;
            buildingStats[k][3] = readShortAt(data, offset);
            offset += 2;
            buildingStats[k][4] = readShortAt(data, offset);
            offset += 2;
            // Rebuilds the layout row named by building column 2 from its type. Types 7, 9 and 10
            // get 0, 1, ..., 6 and type 8 gets 3, 2, 1, 0, 0, 0, 0. This needs buildingTypes
            // loaded before loadGame runs.
            if (buildings[k][0] > -1) {
               if (buildingTypes[buildings[k][0]][1] == 7 || buildingTypes[buildings[k][0]][1] == 9
                     || buildingTypes[buildings[k][0]][1] == 10) {
                  for (int c = 0; c < floorLayouts[buildings[k][2]].length; c++) {
                     floorLayouts[buildings[k][2]][c] = (byte) c;
                  }
               } else if (buildingTypes[buildings[k][0]][1] == 8) {
                  for (int c = 0; c < 7; c++) {
                     byte[] row;
                     int rowIndex;
                     byte value;
                     if (c < 4) {
                        row = floorLayouts[buildings[k][2]];
                        rowIndex = c;
                        value = (byte) (3 - c);
                     } else {
                        row = floorLayouts[buildings[k][2]];
                        rowIndex = c;
                        value = 0;
                     }
                     row[rowIndex] = value;
                  }
               }
            }
         }
         for (int k = 0; k < 15; k++) {
            slotItems[k] = data[offset];
            offset++;
         }
         for (int k = 0; k < 60; k++) {
            residents[k][0] = data[offset];
            offset++;
            residents[k][1] = data[offset];
            offset++;
            residents[k][2] = data[offset];
            offset++;
            residents[k][4] = data[offset];
            offset++;
            residents[k][5] = data[offset];
            offset++;
            residents[k][7] = data[offset];
            offset++;
            residentStats[k][0] = readShortAt(data, offset);
            offset += 2;
            residentStats[k][1] = readShortAt(data, offset);
            offset += 2;
            residentStats[k][2] = readShortAt(data, offset);
            offset += 2;
            residentStats[k][3] = readShortAt(data, offset);
            offset += 2;
            // Column 3 is not in the record, so it restarts at 0 for each resident.
            residents[k][3] = 0;
         }
         for (int k = 0; k < 6; k++) {
            facilityStats[k][0] = readShortAt(data, offset);
            offset += 2;
            facilityStats[k][1] = readShortAt(data, offset);
            offset += 2;
            facilityStats[k][2] = readShortAt(data, offset);
            offset += 2;
         }
         for (int k = 0; k < 100; k++) {
            queue[k][0] = data[offset];
            offset++;
            queue[k][1] = data[offset];
            offset++;
            queue[k][2] = data[offset];
            offset++;
            queue[k][3] = data[offset];
            offset++;
         }
         queueLength = data[offset];
         offset++;
         rankIndex = data[offset];
         offset++;
         threatLevel = data[offset];
         offset++;
         planIndex = data[offset];
         offset++;
         phase = data[offset];
      }
      return true;
   }

   /**
    * Loads grid, buildings, residents and queue from archive entry 36. The entry uses the same
    * sub-layout as the matching part of the save record, but with no header fields. The
    * floorLayouts rows of listed buildings are rebuilt as in loadGame, but other layout rows are
    * not cleared first.
    */
   public static boolean loadCompactState() {
      byte[] data = new byte[ResourceArchive.lengthOf(36)];
      ResourceArchive.readInto(36, data, 0);
      int offset = 0;
      for (int k = 0; k < 47; k++) {
         for (int c = 0; c < 12; c++) {
            gridA[k][c] = data[offset];
            offset++;
            mapOverlay[k][c] = data[offset];
            offset++;
         }
      }
      bonusEvent = data[offset];
      offset++;
      for (int k = 0; k < 30; k++) {
         buildings[k][0] = data[offset];
         offset++;
         buildings[k][1] = data[offset];
         offset++;
         buildings[k][2] = data[offset];
         offset++;
         buildings[k][4] = data[offset];
         offset++;
         buildings[k][5] = data[offset];
         offset++;
         buildings[k][3] = data[offset];
         offset++;
         buildings[k][6] = data[offset];
         offset++;
         buildings[k][7] = data[offset];
         offset++;
         buildings[k][8] = data[offset];
         offset++;
         buildings[k][9] = data[offset];
         offset++;
         buildings[k][11] = data[offset];
         offset++;
      }
      for (int k = 0; k < 30; k++) {
         buildingStats[k][0] = readShortAt(data, offset);
         offset += 2;
         buildingStats[k][1] = readShortAt(data, offset);
         offset += 2;
         buildingStats[k][2] = readShortAt(data, offset);
         offset += 2;
         buildingStats[k][3] = readShortAt(data, offset);
         offset += 2;
         buildingStats[k][4] = readShortAt(data, offset);
         offset += 2;
         if (buildings[k][0] > -1) {
            if (buildingTypes[buildings[k][0]][1] == 7 || buildingTypes[buildings[k][0]][1] == 9
                  || buildingTypes[buildings[k][0]][1] == 10) {
               for (int c = 0; c < floorLayouts[buildings[k][2]].length; c++) {
                  floorLayouts[buildings[k][2]][c] = (byte) c;
               }
            } else if (buildingTypes[buildings[k][0]][1] == 8) {
               for (int c = 0; c < 7; c++) {
                  byte[] row;
                  int rowIndex;
                  byte value;
                  if (c < 4) {
                     row = floorLayouts[buildings[k][2]];
                     rowIndex = c;
                     value = (byte) (3 - c);
                  } else {
                     row = floorLayouts[buildings[k][2]];
                     rowIndex = c;
                     value = 0;
                  }
                  row[rowIndex] = value;
               }
            }
         }
      }
      for (int k = 0; k < 60; k++) {
         residents[k][0] = data[offset];
         offset++;
         residents[k][1] = data[offset];
         offset++;
         residents[k][2] = data[offset];
         offset++;
         residents[k][4] = data[offset];
         offset++;
         residents[k][5] = data[offset];
         offset++;
         residents[k][7] = data[offset];
         offset++;
         residentStats[k][0] = readShortAt(data, offset);
         offset += 2;
         residentStats[k][1] = readShortAt(data, offset);
         offset += 2;
         residentStats[k][2] = readShortAt(data, offset);
         offset += 2;
         residentStats[k][3] = readShortAt(data, offset);
         offset += 2;
         residents[k][3] = 0;
      }
      for (int k = 0; k < 100; k++) {
         queue[k][0] = data[offset];
         offset++;
         queue[k][1] = data[offset];
         offset++;
         queue[k][2] = data[offset];
         offset++;
         queue[k][3] = data[offset];
         offset++;
      }
      queueLength = data[offset];
      System.gc();
      return true;
   }

   /**
    * Frees a visitor row by setting all six columns to -1, since spawnMapObjects treats a negative
    * column 3 as free. visitorCount is lowered but kept at 0 or above.
    */
   static void resetSlot(byte slot) {
      visitors[slot][2] = -1;
      visitors[slot][0] = -1;
      visitors[slot][1] = -1;
      visitors[slot][3] = -1;
      visitors[slot][4] = -1;
      visitors[slot][5] = -1;
      visitorCount--;
      if (visitorCount < 0) {
         visitorCount = 0;
      }
   }

   /**
    * Clears the first queue entry of the given kind whose target row is empty. Kind 0 is residents
    * and kind 1 is buildings. One forward pass then pulls each following entry into an empty one,
    * so the gap moves to the end. With A, empty, B, C the pass gives A, B, C, empty. queueLength
    * then drops by one.
    */
   public static void removeCard(byte kind) {
      int i = 0;
      if (kind == 0) {
         byte index = 0;
         while (true) {
            byte current = index;
            if (index >= queueLength) {
               break;
            }
            if (queue[current][3] == 0 && residents[queue[current][0]][0] < 0) {
               queue[current][0] = -1;
               queue[current][1] = -1;
               queue[current][2] = -1;
               queue[current][3] = -1;
               break;
            }
            index = (byte) (current + 1);
         }
      } else if (kind == 1) {
         byte index = 0;
         while (true) {
            byte current = index;
            if (index >= queueLength) {
               break;
            }
            if (queue[current][3] == 1 && buildings[queue[current][0]][0] < 0) {
               queue[current][0] = -1;
               queue[current][1] = -1;
               queue[current][2] = -1;
               queue[current][3] = -1;
               break;
            }
            index = (byte) (current + 1);
         }
      }
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= queueLength) {
            break;
         }
         // queue[current + 1] is read for each empty entry, including the last one in use, whose
         // successor is already empty after the shift.
         if (queue[current][0] < 0) {
            queue[current][0] = queue[current + 1][0];
            queue[current][1] = queue[current + 1][1];
            queue[current][2] = queue[current + 1][2];
            queue[current][3] = queue[current + 1][3];
            queue[current + 1][0] = -1;
            queue[current + 1][1] = -1;
            queue[current + 1][2] = -1;
            queue[current + 1][3] = -1;
         }
         index = (byte) (current + 1);
      }
      queueLength--;
   }

   /**
    * Converts pixels to cells on a plain 28-by-7-pixel grid with no row stagger; for example, (60,
    * 30) gives column 2, row 4. setCell is the staggered variant.
    */
   public static void setCellFromPixels(int x, int y) {
      cellCol = (byte) (x / 28);
      cellRow = (byte) (y / 7);
   }

   /**
    * Drops references to the larger cached pictures so their memory can be reclaimed by the
    * System.gc call at the end. Only the first four imagesH entries are released.
    */
   public static void clearImageCache() {
      imageMain = null;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 4) {
            break;
         }
         imagesH[current] = null;
         index = (byte) (current + 1);
      }
      panelImages[0] = null;
      panelImages[1] = null;
      popupImage = null;
      eventImage = null;
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= menuImages.length) {
            break;
         }
         menuImages[current] = null;
         index2 = (byte) (current + 1);
      }
      characterImages[0] = null;
      characterImages[1] = null;
      System.gc();
   }

   /*
    * Counts the lines the text takes when wrapped to maxWidth; '|' forces a
    * line break.
    */
   public static void drawWrappedText(String text, int maxWidth, int lineY) {
      // pageLines is how many lines fit in lineY pixels, and textOffsetY is half the leftover
      // pixels, used to centre them. With lineY 50 and lineHeight 12, that gives 4 lines and an
      // offset of 1.
      textX = 0;
      pageLines = lineY / lineHeight;
      textOffsetY = lineY % lineHeight / 2;
      int length = text.length();
      lineCount = 0;
      int start = 0;
      int end = 0;
      while (true) {
         int state = 0;
         // The width of text[start, end) is checked as end grows by one char. Once it exceeds
         // maxWidth, end steps back one char and the line breaks there, inside a word if need be.
         if (font.stringWidth(text, start, end - start) > maxWidth) {
            state = 2;
            end--;
         } else if (end >= length) {
            state = 1;
         } else if (text.charAt(end) == '|') {
            state = 3;
         }
         if (state != 0) {
            lineCount++;
            start = end;
            if (state == 1) {
               return;
            }
            // Spaces and '|' right after a break are skipped together, so "||" counts as one break
            // here.
            while (start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '|')) {
               start++;
               end++;
            }
         }
         end++;
      }
   }

   /**
    * Finds the first iconTable row whose columns 1 and 2 equal kind and subKind. It stores that
    * row's column 0 in iconIndex and loads text 445, 447 or 450 plus subKind into currentText. For
    * example, kind 2 with subKind 0 matches row 1, so iconIndex becomes 1 and text 450 is read.
    * Returns -1 when no row matches.
    */
   static byte findIconIndex(byte kind, byte subKind) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= iconTable.length) {
            break;
         }
         if (iconTable[current][1] == kind && iconTable[current][2] == subKind) {
            iconIndex = (byte) iconTable[current][0];
            int textId = 445;
            if (kind == 1) {
               textId = 447;
            }
            if (kind == 2) {
               textId = 450;
            }
            currentText = readStringArray(textId + subKind);
            return iconIndex;
         }
         index = (byte) (current + 1);
      }
      return -1;
   }

   /**
    * Adds amount to funds, capping a positive amount so funds do not pass 2,000,000,000. For
    * example, 1,999,000,000 plus 5,000,000 adds only 1,000,000. previousFunds follows funds, and
    * while the funds counter animates, displayedFunds rises by the same amount under the same cap.
    */
   public static void addScore(int amount) {
      if (amount > 0 && 2000000000 - funds < amount) {
         amount = 2000000000 - funds;
      }
      funds += amount;
      previousFunds = funds;
      if (fundsAnimating) {
         if (2000000000 - displayedFunds < amount) {
            amount = 2000000000 - displayedFunds;
         }
         displayedFunds += amount;
      }
   }

   /**
    * Records amount under source stat. Only source 3 also goes into funds at once through
    * addScore; computeTotals later rolls income[3] into totalIncome without counting it again in
    * the period profit.
    */
   public static void addStat(int amount, byte stat) {
      income[stat] += amount;
      if (stat == 3) {
         addScore(amount);
      }
   }

   /**
    * Records an expense and takes it from funds at once, flooring funds at 0. An animating
    * displayedFunds drops by the same amount and also stops at 0.
    */
   public static void subtractStat(int amount, byte stat) {
      expenses[stat] += amount;
      funds -= amount;
      if (funds < 0) {
         funds = 0;
      }
      previousFunds = funds;
      if (fundsAnimating) {
         displayedFunds = displayedFunds >= amount ? displayedFunds - amount : 0;
      }
   }

   /**
    * Puts (a, b, c) into the first effect row whose column 3 is negative and starts that row at 0.
    * When all five rows are busy, row 0 is overwritten.
    */
   public static void addEffect(int a, int b, int c) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= effects.length) {
            break;
         }
         if (effects[current][3] < 0) {
            effects[current][0] = a;
            effects[current][1] = b;
            effects[current][2] = c;
            effects[current][3] = 0;
            return;
         }
         index = (byte) (current + 1);
      }
      effects[0][0] = a;
      effects[0][1] = b;
      effects[0][2] = c;
      effects[0][3] = 0;
   }

   /**
    * Returns the buildingTypes type of the first building whose column 9 equals slot, or -1 when
    * none does.
    */
   public static byte findCardTypeBySlot(byte slot) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         if (buildings[current][0] > -1 && buildings[current][9] == slot) {
            return buildingTypes[buildings[current][0]][1];
         }
         index = (byte) (current + 1);
      }
      return -1;
   }

   /**
    * Writes or clears zone marks on every cell of zone center of the current map. With flag set,
    * each empty cell (-1) becomes -30 - center, so center 3 writes -33. Without flag, any cell at
    * -30 or below goes back to -1, whichever zone marked it.
    */
   public static void markArea(byte center, boolean flag) {
      byte zone = (byte) (center + zoneRanges[stageMaps[phase]][0]);
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= zoneSizes[zones[zone][2]]) {
            break;
         }
         int x = zones[zone][0] + zoneOffsets[current][0];
         int y;
         byte yOffset;
         // Staggered rows: when both the offset's row step and the zone's row are odd, the column
         // gains one more than the offset. This is the same rule clearCell, canPlace and
         // countAdjacent use.
         if (zoneOffsets[current][0] % 2 != 0 && zones[zone][0] % 2 != 0) {
            y = zones[zone][1] + zoneOffsets[current][1];
            yOffset = 1;
         } else {
            y = zones[zone][1];
            yOffset = zoneOffsets[current][1];
         }
         int ny = y + yOffset;
         // Cells outside rows 1 to 45 or columns 0 to 11 are skipped, so a zone near the edge is
         // marked only where it fits.
         if (x >= 1 && x <= 45 && ny >= 0 && ny <= 11) {
            byte[] row;
            int rowIndex;
            byte value;
            if (flag) {
               if (gridA[x][ny] == -1) {
                  row = gridA[x];
                  rowIndex = ny;
                  value = (byte) (-30 + (zone - zoneRanges[stageMaps[phase]][0]) * -1);
                  row[rowIndex] = value;
               }
            } else if (gridA[x][ny] <= -30) {
               row = gridA[x];
               rowIndex = ny;
               value = -1;
               row[rowIndex] = value;
            }
         }
         index = (byte) (current + 1);
      }
   }

   /**
    * Finds each zone of the current map that contains cell (row, col), where row is gridA's first
    * index. For that zone it clears zoneStats and tallies every cell. Distinct buildings with
    * status 8, 6 or 5 raise adjacentTypeCounts for their type and zoneStats column 0, and
    * residents raise zoneStats column cardStats[kind][4] + 1. The outer loop keeps going, so
    * overlapping zones add their counts and the last matching zone's index is the result. Returns
    * adjacentCount, or the zone index (or -1) when returnIndex is set.
    */
   public static byte countAdjacent(int col, int row, boolean returnIndex) {
      byte result = -1;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= adjacentTypeCounts.length) {
            break;
         }
         // The counts and the countedBuildings marks start over for each call, so a building that
         // covers several cells of a zone is counted once.
         adjacentTypeCounts[current] = 0;
         index = (byte) (current + 1);
      }
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= 30) {
            break;
         }
         countedBuildings[current] = false;
         index2 = (byte) (current + 1);
      }
      adjacentCount = 0;
      byte index3 = zoneRanges[stageMaps[phase]][0];
      while (true) {
         byte current = index3;
         if (index3 >= zoneRanges[stageMaps[phase]][0] + zoneRanges[stageMaps[phase]][1]) {
            break;
         }
         byte dirIndex = 0;
         while (true) {
            byte dirCurrent = dirIndex;
            if (dirIndex >= zoneSizes[zones[current][2]]) {
               break;
            }
            int x = zones[current][0] + zoneOffsets[dirCurrent][0];
            int y;
            byte yOffset;
            if (zoneOffsets[dirCurrent][0] % 2 != 0 && zones[current][0] % 2 != 0) {
               y = zones[current][1] + zoneOffsets[dirCurrent][1];
               yOffset = 1;
            } else {
               y = zones[current][1];
               yOffset = zoneOffsets[dirCurrent][1];
            }
            int ny = y + yOffset;
            if (x >= 1 && x <= 45 && ny >= 0 && ny <= 11 && x == row && ny == col) {
               result = (byte) (current - zoneRanges[stageMaps[phase]][0]);
               zoneStats[result][0] = 0;
               zoneStats[result][1] = 0;
               zoneStats[result][2] = 0;
               zoneStats[result][3] = 0;
               zoneStats[result][4] = 0;
               zoneStats[result][5] = 0;
               byte nIndex = 0;
               while (true) {
                  byte nCurrent = nIndex;
                  if (nIndex >= zoneSizes[zones[current][2]]) {
                     break;
                  }
                  int nx = zones[current][0] + zoneOffsets[nCurrent][0];
                  int ny2;
                  byte nyOffset;
                  if (zoneOffsets[nCurrent][0] % 2 != 0 && zones[current][0] % 2 != 0) {
                     ny2 = zones[current][1] + zoneOffsets[nCurrent][1];
                     nyOffset = 1;
                  } else {
                     ny2 = zones[current][1];
                     nyOffset = zoneOffsets[nCurrent][1];
                  }
                  int nny = ny2 + nyOffset;
                  if (nx >= 1 && nx <= 45 && nny >= 0 && nny <= 11) {
                     byte cell;
                     if ((cell = gridA[nx][nny]) > -1 && cell < 30) {
                        if (!countedBuildings[cell]) {
                           countedBuildings[cell] = true;
                           if (buildings[cell][1] == 8 || buildings[cell][1] == 6 || buildings[cell][1] == 5) {
                              adjacentTypeCounts[buildingTypes[buildings[cell][0]][1]]++;
                              zoneStats[result][0]++;
                           }
                           // adjacentCount counts every distinct building in the zone, whatever
                           // its status, while only statuses 8, 6 and 5 count toward types.
                           adjacentCount++;
                        }
                     } else if (cell >= 30) {
                        zoneStats[result][cardStats[residents[cell - 30][0]][4] + 1]++;
                     }
                  }
                  nIndex = (byte) (nCurrent + 1);
               }
               break;
            }
            dirIndex = (byte) (dirCurrent + 1);
         }
         index3 = (byte) (current + 1);
      }
      if (!returnIndex) {
         return adjacentCount;
      }
      return result;
   }

   /**
    * Looks for the first recipe in the shop, office or factory combo row kind whose requirements
    * the counts from countAdjacent meet; subKind 3, 4 or 5 picks which. Requirements are (type,
    * count) pairs that must match adjacentTypeCounts exactly, checked in order until a negative
    * type or the first mismatch. A recipe passes when the matched pairs reach comboMinimum.
    * Returns the recipe, or -1.
    */
   public static byte findFirstMatch(byte kind, byte subKind) {
      int i = 0;
      int i1 = 0;
      byte found = -1;
      byte step = 0;
      byte pairIndex = 0;
      if (subKind == 3) {
         byte index = 0;
         byte current;
         while (true) {
            current = index;
            // The combo row's last element is never tried as a recipe.
            if (index >= shopCombos[kind].length - 1) {
               return found;
            }
            // Pairs are counted only up to the first mismatch, so with needs (2,1), (5,2), -1 and
            // counts[2] = 1, counts[5] = 2, step reaches 2. If counts[2] were 2 instead, step
            // would stay 0.
            for (; recipeNeeds[shopCombos[kind][current]][pairIndex] > -1
                  && adjacentTypeCounts[recipeNeeds[shopCombos[kind][current]][pairIndex]] == recipeNeeds[shopCombos[kind][current]][pairIndex + 1]; pairIndex += 2) {
               step++;
            }
            if (step >= comboMinimum[shopCombos[kind][current]]) {
               break;
            }
            found = -1;
            step = 0;
            pairIndex = 0;
            index = (byte) (current + 1);
         }
         found = shopCombos[kind][current];
         return found;
      }
      if (subKind == 4) {
         byte index = 0;
         byte current;
         while (true) {
            current = index;
            if (index >= officeCombos[kind].length - 1) {
               return found;
            }
            for (; recipeNeeds[officeCombos[kind][current]][pairIndex] > -1
                  && adjacentTypeCounts[recipeNeeds[officeCombos[kind][current]][pairIndex]] == recipeNeeds[officeCombos[kind][current]][pairIndex + 1]; pairIndex += 2) {
               step++;
            }
            if (step >= comboMinimum[officeCombos[kind][current]]) {
               break;
            }
            step = 0;
            found = -1;
            pairIndex = 0;
            index = (byte) (current + 1);
         }
         found = officeCombos[kind][current];
         return found;
      }
      if (subKind == 5) {
         byte index = 0;
         byte current;
         while (true) {
            current = index;
            if (index >= factoryCombos[kind].length - 1) {
               return found;
            }
            for (; recipeNeeds[factoryCombos[kind][current]][pairIndex] > -1
                  && adjacentTypeCounts[recipeNeeds[factoryCombos[kind][current]][pairIndex]] == recipeNeeds[factoryCombos[kind][current]][pairIndex + 1]; pairIndex += 2) {
               step++;
            }
            if (step >= comboMinimum[factoryCombos[kind][current]]) {
               break;
            }
            found = -1;
            step = 0;
            pairIndex = 0;
            index = (byte) (current + 1);
         }
         found = factoryCombos[kind][current];
         return found;
      }
      return found;
   }

   /**
    * Sets every footprint cell of building cell back to -1 in both gridA and mapOverlay, using the
    * staggered-row rule. There are no bounds checks, so the building's position must have passed
    * canPlace when it was placed.
    */
   public static void clearCell(byte cell) {
      int i = 0;
      int i1 = 0;
      byte type = buildingTypes[buildings[cell][0]][1];
      byte index = footprintRanges[type][0];
      while (true) {
         byte current = index;
         if (index >= footprintRanges[type][0] + footprintRanges[type][1]) {
            break;
         }
         int x = buildings[cell][5] + footprintOffsets[current][0];
         int y;
         byte yOffset;
         if (footprintOffsets[current][0] % 2 != 0 && buildings[cell][5] % 2 != 0) {
            y = buildings[cell][4] + footprintOffsets[current][1];
            yOffset = 1;
         } else {
            y = buildings[cell][4];
            yOffset = footprintOffsets[current][1];
         }
         int ny = y + yOffset;
         gridA[x][ny] = -1;
         mapOverlay[x][ny] = -1;
         index = (byte) (current + 1);
      }
   }

   /**
    * Prepares state for the screen being entered, then shifts prevScreen into lastScreen and
    * stores the new screen. Until that last step, prevScreen still holds the screen being left,
    * and case 3 relies on that.
    */
   static void setScreen(byte screen) {
      switch (screen) {
         case 0:
            menuIndex = 0;
            break;
         case 1:
            menuIndex = 0;
            screenStartTime = System.currentTimeMillis();
            if (!introSkipped) {
               screens.play(SoundManager.titleMusic, true);
            }
            break;
         case 3:
            imageMain = null;
            menuIndex = 0;
            // The highlighted menu row depends on where the player came from. From below 3 it is
            // 0, plus 1 when a save exists. From 80 it is 4, plus one for a save and one when
            // Nory.gmgUrl is set. From 85 it is 4, plus one for a save. From the 30s it is
            // prevScreen - 30, except that 32 and 33 become 2 and 1 plus one for a save.
            if (GameData.prevScreen < 3) {
               screenIndex = (byte) (hasSaveGame > 0 ? 1 : 0);
            } else if (GameData.prevScreen == 80) {
               screenIndex = 4;
               if (hasSaveGame > 0) {
                  screenIndex++;
               }
               if (Nory.gmgUrl != null) {
                  screenIndex++;
               }
            } else if (GameData.prevScreen == 85) {
               screenIndex = 4;
               if (hasSaveGame > 0) {
                  screenIndex++;
               }
            } else {
               screenIndex = (byte) (GameData.prevScreen - 30);
               if (GameData.prevScreen == 33) {
                  screenIndex = 1;
                  if (hasSaveGame > 0) {
                     screenIndex++;
                  }
               }
               if (GameData.prevScreen == 32) {
                  screenIndex = 2;
                  if (hasSaveGame > 0) {
                     screenIndex++;
                  }
               }
            }
            menuScroll = 0;
            screens.play(SoundManager.menuMusic, true);
            break;
         case 30:
         case 31:
            menuIndex = 0;
            break;
         case 32:
            selectedMenu = 0;
            menuIndex = 0;
            break;
         case 33:
            menuIndex = 0;
            break;
         case 34:
            messageText = readText(302);
            break;
         case 40:
            menuIndex = 0;
            imageMain = null;
            break;
         case 50:
            messageText = new StringBuffer().append(readText(300)).append("||").append(readText(301)).append("||")
                  .append(readText(302)).toString();
            break;
         case 51:
            if (characterImages[0] == null) {
               for (int k = 0; k < 2; k++) {
                  // Picks two images per language: language 1 loads images 1352 and 1353.
                  int index = 1350 + k + selectedLanguage * 2;
                  characterImages[k] = CachedImage.find(index);
               }
            }
            break;
         case 55:
            messageText = menuLabels[104];
            break;
         case 56:
            messageText = new StringBuffer().append(readText(10737)).append(" ").append(Nory.appVersion)
                  .append(readText(10738)).toString();
            break;
         case 60:
            messageText = readText(400 + menuIndex);
            break;
         case 61:
            messageText = "";
            // Joins the help page texts listed by helpPages[menuIndex] with "||", and puts menu
            // labels 99 and 100 ahead of pages 9 and 10. For example, menuIndex 5 selects pages 9,
            // 10 and 11, and readText maps their ids 509 to 511 onto 529 to 531.
            byte count = helpPages[menuIndex][1];
            for (int k = 0; k < count; k++) {
               if (k > 0) {
                  messageText = new StringBuffer().append(messageText).append("||").toString();
               }
               int index;
               if ((index = helpPages[menuIndex][0] + k) == 9) {
                  messageText = new StringBuffer().append(messageText).append(menuLabels[99]).append("||").toString();
               }
               if (index == 10) {
                  messageText = new StringBuffer().append(messageText).append(menuLabels[100]).append("||").toString();
               }
               messageText = new StringBuffer().append(messageText).append(readText(500 + index)).toString();
            }
            break;
         case 82:
            // Preselects the chosen language when it lies between 0 and cardCount - 1, otherwise
            // row 0.
            selectedMenu = selectedLanguage >= 0 && selectedLanguage < cardCount ? (byte) selectedLanguage
                  : (byte) 0;
            break;
         default:
            break;
      }
      lastScreen = GameData.prevScreen;
      GameData.prevScreen = screen;
   }

   /**
    * Switching mode always restarts its subState at 0.
    */
   public static void setMode(byte newMode) {
      mode = newMode;
      subState = 0;
   }

   /**
    * Enters mode 2 with newNextMode waiting behind it, and clears modeReady so the waiting mode
    * can be prepared first.
    */
   public static void setModeWith(byte newNextMode) {
      mode = 2;
      nextMode = newNextMode;
      subState = 0;
      modeReady = false;
   }

   static void resetFlags() {
      pauseCursor = 0;
      paused = false;
      pauseTimer = 0;
   }

   /**
    * Loads image 47 + index - 1 into eventImage; advanceRound passes eventType, which is 1 to 3,
    * so images 47 to 49 are used.
    */
   public static void loadFont(byte index) {
      eventImage = CachedImage.find(47 + (index - 1));
   }

   /**
    * Releases the intro and logo pictures and asks for collection before loading images 70 to 72
    * into imagesH[0..2], so both sets are not held at once.
    */
   public static void releaseImages() {
      int i = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= introImages.length) {
            break;
         }
         introImages[current] = null;
         index = (byte) (current + 1);
      }
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= logoImages.length) {
            break;
         }
         logoImages[current] = null;
         index2 = (byte) (current + 1);
      }
      Runtime.getRuntime().gc();
      byte index3 = 0;
      while (true) {
         byte current = index3;
         if (index3 >= 3) {
            break;
         }
         imagesH[current] = CachedImage.find(70 + current);
         index3 = (byte) (current + 1);
      }
   }

   /**
    * Zeroes every particle so the next moveSprite call places each one afresh.
    */
   public static void clearCounters() {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= particles.length) {
            break;
         }
         particles[current][0] = 0;
         particles[current][1] = 0;
         index = (byte) (current + 1);
      }
   }

   /**
    * Counts the items in each of five categories into categoryCounts and returns the lowest
    * category with four or more items, or -1. For example, items in categories 1, 1, 1, 1, 2
    * return 1.
    */
   public static byte findMostCommon() {
      byte[] counts = categoryCounts;
      byte[] counts1 = categoryCounts;
      byte[] counts2 = categoryCounts;
      byte[] counts3 = categoryCounts;
      categoryCounts[4] = 0;
      counts3[3] = 0;
      counts2[2] = 0;
      counts1[1] = 0;
      counts[0] = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= items.length) {
            break;
         }
         if (items[current] > -1) {
            categoryCounts[itemCategory[items[current]]]++;
         }
         index = (byte) (current + 1);
      }
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= categoryCounts.length) {
            break;
         }
         if (categoryCounts[current] >= 4) {
            return current;
         }
         index2 = (byte) (current + 1);
      }
      return -1;
   }

   /**
    * Adds the score earned this period onto score and keeps that gain in scoreGain. In mode 0 on
    * days 0, 5 and 10 without flag, score is set to 0 instead. With flag set, 2000 - elapsedDays
    * is added when positive.
    */
   static void updateScore(boolean flag) {
      int i = 0;
      int i1 = 0;
      scoreGain = 0;
      if (0 == gameMode && (rankLevel == 0 || rankLevel == 5 || rankLevel == 10) && !flag) {
         score = 0;
         return;
      }
      if (flag && 2000 - elapsedDays > 0) {
         int bonus = 2000 - elapsedDays;
         score += bonus;
         scoreGain = bonus;
      }
      int sum = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         // Buildings with status 8, 6, 4 or 5 and residents with status 8 or 6 add their per-mode
         // score to sum.
         if (buildings[current][0] > -1 && (buildings[current][1] == 8 || buildings[current][1] == 6
               || buildings[current][1] == 4 || buildings[current][1] == 5)) {
            sum += buildingScores[buildingTypes[buildings[current][0]][1]][gameMode];
         }
         index = (byte) (current + 1);
      }
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= 60) {
            break;
         }
         if (residents[current][0] > -1 && (residents[current][1] == 8 || residents[current][1] == 6)) {
            sum += residentScores[residents[current][0]][gameMode];
         }
         index2 = (byte) (current + 1);
      }
      // For example, sum 500, approval 80 and funds 32,000,000 in mode 0 add 500 * 80 / 100 +
      // 32,000,000 / 1,600,000 = 420, then bonusScore. sum is multiplied before dividing, so
      // approval acts as a percent without losing the fraction first.
      score += sum * approval / 100 + funds / fundsScoreDivisor[gameMode];
      scoreGain += sum * approval / 100 + funds / fundsScoreDivisor[gameMode];
      score += bonusScore;
      scoreGain += bonusScore;
   }

   /**
    * Sets rankIndex to the first threshold that score does not exceed; score 6500 gives 2.
    * threatLevel is 0 up to approval 33, 1 up to 66 and 2 above.
    */
   public static void computeRank() {
      byte index = 0;
      while (true) {
         rankIndex = index;
         if (score <= rankThresholds[rankIndex]) {
            break;
         }
         index = (byte) (rankIndex + 1);
      }
      threatLevel = approval <= 33 ? (byte) 0 : approval <= 66 ? (byte) 1 : (byte) 2;
   }

   /**
    * Orders the nine award rows by level from high to low, moving both columns together. Empty
    * rows with level -1 end up last as long as stored levels are 0 or above.
    */
   static void sortLevels() {
      for (int i = 0; i < awards.length - 1; i++) {
         for (int j = i + 1; j < awards.length; j++) {
            if (awards[i][0] < awards[j][0]) {
               byte tmp = awards[i][0];
               byte tmp1 = awards[i][1];
               awards[i][0] = awards[j][0];
               awards[i][1] = awards[j][1];
               awards[j][0] = tmp;
               awards[j][1] = tmp1;
            }
         }
      }
   }

   /**
    * Stores level in the first empty award row, with its value from awardTable column 4 for levels
    * 9 to 11 and column 5 otherwise. For example, level 3 stores 10 and level 9 stores 5. Returns
    * false when all nine rows are taken. level must index one of awardTable's 21 rows.
    */
   static boolean addLevel(int level) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 9) {
            break;
         }
         if (awards[current][0] == -1) {
            awards[current][0] = (byte) level;
            byte[] row;
            int rowIndex;
            byte[] source;
            int sourceIndex;
            if (level >= 9 && level <= 11) {
               row = awards[current];
               rowIndex = 1;
               source = awardTable[level];
               sourceIndex = 4;
            } else {
               row = awards[current];
               rowIndex = 1;
               source = awardTable[level];
               sourceIndex = 5;
            }
            row[rowIndex] = source[sourceIndex];
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * Steps the event sequence by one call. In state 0 it may start an event; state 1 runs frames 0
    * to 14 with the stage music restored at frame 5; state 2 waits until eventTimer passes 10;
    * states 3 and 4 run their frames and then reset the visitor rows and eventCounter.
    */
   public static void advanceRound() {
      if (eventState == 0) {
         int flag = 0;
         if (gameMode == 1 && eventsEnabled) {
            if (funds < 500000000) {
               return;
            }
            // In mode 1 with events on, the counter must pass 60 between 500,000,000 and
            // 1,000,000,000 funds, 50 up to 1,500,000,000, and 40 above that. Below 500,000,000 no
            // event starts.
            if (funds >= 500000000 && funds <= 1000000000 ? eventCounter > 60
                  : funds > 1000000000 && funds <= 1500000000 ? eventCounter > 50
                        : funds > 1500000000 && eventCounter > 40) {
               flag = 1;
            }
         }
         if (flag != 0) {
            eventState = 1;
            eventFrame = 0;
            eventDuration = 3;
            eventType = (byte) (randomBelow(3) + 1);
            if (gameMode == 1) {
               screens.play(SoundManager.eventSound, false);
            }
            loadFont(eventType);
         }
      } else if (eventState == 1) {
         if (gameMode == 1 && eventFrame == 5) {
            screens.play(screenModes[stage], true);
         }
         if (eventFrame > 13) {
            eventState = 2;
            eventTimer = 0;
            visitorCount = 0;
         }
         eventFrame = (byte) (eventFrame + 1);
      }
      // This check is not chained to the ones above, so the call that moves into state 2 evaluates
      // it at once; eventTimer is 0 then, so the call returns.
      if (eventState == 2) {
         if (eventTimer <= 10) {
            return;
         }
         eventState = 4;
         eventFrame = 0;
      } else if (eventState == 3 || eventState == 4) {
         visitorCount = 0;
         if (eventFrame > 13) {
            eventState = 0;
            eventImage = null;
            byte index = 0;
            while (true) {
               byte current = index;
               if (index >= 5) {
                  break;
               }
               resetSlot(current);
               index = (byte) (current + 1);
            }
            eventCounter = 0;
            Runtime.getRuntime().gc();
         }
         eventFrame = (byte) (eventFrame + 1);
      }
   }

   /**
    * Settles one period and returns false when the resulting displayedFunds is 0 or less.
    * displayedFunds becomes funds plus the period profit, with profit capped so the sum stays at
    * most 2,000,000,000. The income and expense arrays are then added into the totals and zeroed,
    * so it must run once per period.
    */
   public static boolean computeTotals() {
      displayedFunds = 0;
      previousFunds = funds;
      monthlyProfit = 0;
      monthlyProfit = rentRate * occupancy;
      income[0] = monthlyProfit;
      income[1] = 0;
      int i = 0;
      int i1 = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         if (buildings[current][0] > -1 && buildings[current][1] == 8) {
            int flag = 0;
            int base;
            int pct;
            int[][] table;
            // A building whose type is marked in buildingTypes column 2 and holds an item of grade
            // 1 or more earns 130 percent of its scaled base. With base 1000 and column 6 at 80,
            // that gives 1000 * 80 / 100 = 800, then 800 * 130 / 100 = 1040. Without the item it
            // earns 800.
            if (buildingTypes[buildings[current][0]][2] == 1) {
               if (buildings[current][9] > -1 && items[buildings[current][9]] > -1
                     && itemGrade[items[buildings[current][9]]] >= 1) {
                  flag = 1;
               }
               if (flag != 0) {
                  base = buildingIncome[buildingTypes[buildings[current][0]][1]][1 + gameMode] * buildings[current][6]
                        / 100;
                  pct = 130;
               } else {
                  table = buildingIncome;
                  base = table[buildingTypes[buildings[current][0]][1]][1 + gameMode];
                  pct = buildings[current][6];
               }
            } else {
               table = buildingIncome;
               base = table[buildingTypes[buildings[current][0]][1]][1 + gameMode];
               pct = buildings[current][6];
            }
            int value = base * pct / 100;
            income[1] += value;
         }
         index = (byte) (current + 1);
      }
      monthlyProfit += income[1];
      income[2] = 0;
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= 60) {
            break;
         }
         if (residents[current][0] > -1 && residents[current][1] == 8
               && cardStats[residents[current][0]][1 + gameMode] > 0 && rentRate > 0) {
            // For example, a resident value of 3 at approval 50 adds 3 * 10000 * 50 / 100 = 15000.
            // Nothing is added while rentRate is 0.
            income[2] += cardStats[residents[current][0]][1 + gameMode] * 10000 * approval / 100;
         }
         index2 = (byte) (current + 1);
      }
      monthlyProfit += income[2];
      int total;
      int extra;
      // Bonus events raise the profit by 20 percent for 6, by 40 percent for 5, and double it for
      // 7.
      if (bonusEvent == 6) {
         monthlyProfit += monthlyProfit * 20 / 100;
      } else if (bonusEvent == 5) {
         total = monthlyProfit;
         extra = monthlyProfit * 40 / 100;
         monthlyProfit = total + extra;
      } else if (bonusEvent == 7) {
         monthlyProfit += monthlyProfit;
      }
      expenses[1] = 0;
      if (gameMode != 2) {
         // For example, facilityCounts[3] = 2 and facilityCounts[1] = 12 cost 40,000 + 600,000,
         // plus 200,000 for the two beyond ten, before the plan cost.
         expenses[1] = facilityCounts[3] * 20000 + facilityCounts[1] * 50000;
         if (facilityCounts[1] > 10) {
            expenses[1] += (facilityCounts[1] - 10) * 100000;
         }
         expenses[1] += planTable[planIndex][3];
      }
      monthlyProfit -= expenses[1] + expenses[3];
      if (2000000000 - funds < monthlyProfit) {
         monthlyProfit = 2000000000 - funds;
      }
      displayedFunds = funds + monthlyProfit;
      // When the move is more than expenses 0 and 2 and income 3 explain, the counter animation
      // starts. Its size goes into fundsDelta and the direction into fundsDeltaSign: 1 for a gain,
      // 2 for a loss.
      if (previousFunds != displayedFunds - (expenses[0] + expenses[2] + income[3])) {
         fundsDeltaStep = 0;
         fundsDelta = displayedFunds - (expenses[0] + expenses[2]) - previousFunds;
         byte sign;
         if (fundsDelta >= 0) {
            sign = 1;
         } else {
            fundsDelta *= -1;
            sign = 2;
         }
         fundsDeltaSign = sign;
         fundsAnimating = true;
      }
      if (gameMode == 1 && eventState == 0) {
         int flag = 0;
         // In mode 1 an event starts when displayed funds move up one band: to between 100,000,000
         // and 500,000,000 from below, from that band past 500,000,000 up to 1,000,000,000, or
         // from the band up to 1,000,000,000 past it. A jump over two bands starts none.
         if (previousFunds < 100000000 && displayedFunds >= 100000000 && displayedFunds <= 500000000
               || previousFunds <= 500000000 && previousFunds >= 100000000 && displayedFunds > 500000000
                     && displayedFunds <= 1000000000
               || previousFunds <= 1000000000 && previousFunds > 500000000 && displayedFunds > 1000000000) {
            flag = 1;
         }
         if (flag > 0) {
            eventState = 1;
            eventFrame = 0;
            eventDuration = 3;
            eventType = (byte) (randomBelow(3) + 1);
            loadFont(eventType);
         }
      }
      previousFunds = displayedFunds;
      byte index3 = 0;
      while (true) {
         byte current = index3;
         if (index3 >= 4) {
            break;
         }
         totalIncome[current] += income[current];
         income[current] = 0;
         index3 = (byte) (current + 1);
      }
      byte index4 = 0;
      while (true) {
         byte current = index4;
         if (index4 >= 4) {
            break;
         }
         int[] target;
         byte targetIndex;
         int value;
         // Expense totals stop at 2,000,000,000 instead of overflowing into negatives.
         if (totalExpenses[current] > 2000000000 - expenses[current]) {
            target = totalExpenses;
            targetIndex = current;
            value = 2000000000;
         } else {
            target = totalExpenses;
            targetIndex = current;
            value = target[targetIndex] + expenses[current];
         }
         target[targetIndex] = value;
         expenses[current] = 0;
         index4 = (byte) (current + 1);
      }
      if (displayedFunds <= 0) {
         return false;
      }
      return true;
   }

   /**
    * Hours 3 to 5 give 0, 6 to 8 give 1, and other hours from 3 up give 2, except hour 12. Hours
    * below 3 and hour 12 give 3. For example, hour 7 gives 1.
    */
   public static void computeCategory() {
      weatherLevel = timeOfDay != 12 && timeOfDay >= 3 ? timeOfDay >= 3 && timeOfDay <= 5 ? (byte) 0
            : timeOfDay >= 6 && timeOfDay <= 8 ? (byte) 1 : (byte) 2 : (byte) 3;
   }

   /**
    * Lists up to two required building types for cell that no status-8 building provides yet. The
    * missing types go in categoryCounts from index 0, and their number goes in categoryCounts[3].
    * For example, needs 4 and 7 with only type 4 present give 7 at index 0 and a count of 1.
    */
   static void updateCardList(byte cell) {
      int found = 0;
      byte count = 0;
      byte[] counts = categoryCounts;
      byte[] counts1 = categoryCounts;
      byte[] counts2 = categoryCounts;
      categoryCounts[3] = 0;
      counts2[2] = 0;
      counts1[1] = 0;
      counts[0] = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 2) {
            break;
         }
         if (requiredBuildings[cell][current] > -1) {
            byte index2 = 0;
            while (true) {
               byte current2 = index2;
               if (index2 >= 30) {
                  break;
               }
               if (buildings[current2][0] > -1
                     && requiredBuildings[cell][current] == buildingTypes[buildings[current2][0]][1]
                     && buildings[current2][1] == 8) {
                  found = 1;
                  break;
               }
               index2 = (byte) (current2 + 1);
            }
            if (found == 0) {
               categoryCounts[count] = requiredBuildings[cell][current];
               count++;
            }
            found = 0;
         }
         index = (byte) (current + 1);
      }
      categoryCounts[3] = count;
   }

   /**
    * Centres the view on the cursor. viewCol is clamped to at most 12 - viewCols and then to at
    * least 0, so 0 wins when the view is wider than the map. viewRow is clamped the same way
    * against 47 rows. For example, cursorCol 6 with viewCols 5 gives viewCol 4 and an x offset of
    * -112.
    */
   public static void computeViewport() {
      viewPadX = 0;
      viewPadY = 0;
      viewCol = (byte) (cursorCol - viewCols / 2);
      if (viewCol >= 12 - viewCols) {
         viewCol = (byte) (12 - viewCols);
      }
      if (viewCol < 0) {
         viewCol = 0;
      }
      viewOffsetX = -viewCol * 28;
      // Once scrolled, if the 350-pixel-wide map would end short of the screen's right edge, the
      // gap goes into viewPadX and shifts the map right.
      if (viewOffsetX < 0 && 350 + viewOffsetX < screenWidth) {
         viewPadX = screenWidth - (350 + viewOffsetX);
         viewOffsetX += viewPadX;
      }
      viewRow = (byte) (cursorRow - viewRows / 2);
      if (viewRow < 0) {
         viewRow = 0;
      }
      if (viewRow >= 47 - viewRows) {
         viewRow = (byte) (47 - viewRows);
      }
      viewOffsetY = -viewRow * 7;
      // Same for height: the map is 324 pixels tall and the rows fit into screenHeight - 11
      // pixels.
      if (viewOffsetY < 0 && 324 + viewOffsetY < screenHeight - 11) {
         viewPadY = screenHeight - 11 - (324 + viewOffsetY);
         viewOffsetY += viewPadY;
      }
      // The cursor position on screen comes from 28-pixel columns shifted 14 pixels on odd rows
      // and 7 pixels per row, plus the padding.
      drawX = (cursorCol - viewCol) * 28;
      if (cursorRow % 2 != 0) {
         drawX += 14;
      }
      drawX += viewPadX;
      drawY = (cursorRow - viewRow) * 14 / 2 + viewPadY;
   }

   /**
    * Orders the used queue entries by column 2 from low to high, moving all four columns together.
    * Each later entry smaller than position i is swapped in at once, so position i ends each pass
    * with the smallest key. For example, keys 5, 3, 4 become 3, 5, 4, then 3, 4, 5.
    */
   public static void sortCards() {
      for (int i = 0; i < queueLength - 1; i++) {
         int minIndex = i;
         for (int j = i + 1; j < queueLength; j++) {
            if (queue[i][2] > queue[j][2]) {
               minIndex = j;
               byte tmp = queue[i][0];
               byte tmp1 = queue[i][1];
               byte tmp2 = queue[i][2];
               byte tmp3 = queue[i][3];
               queue[i][0] = queue[minIndex][0];
               queue[i][1] = queue[minIndex][1];
               queue[i][2] = queue[minIndex][2];
               queue[i][3] = queue[minIndex][3];
               queue[minIndex][0] = tmp;
               queue[minIndex][1] = tmp1;
               queue[minIndex][2] = tmp2;
               queue[minIndex][3] = tmp3;
            }
         }
      }
   }

   // Story table lookup (called with the bytes phase and stage; the map's lookup takes pixels):
   // the row of rewardTable for this phase, stage and day (rankLevel). On days 10 and 15 the row found first is
   // applied at once (applyStageEntry), so rows 7 and 8 only step on (state 3) to the stage whose text waits.
   static int cellValue(byte phase, byte stage) {
      resultCode = -1;
      // Only gameMode 0 has table rows, so other modes get -1 with resultCode left at -1.
      if (gameMode != 0) {
         return -1;
      }
      for (int row = 0; row < rewardTable.length; row++) {
         short[] entry = rewardTable[row];
         if (entry[0] != phase || entry[1] != stage || entry[2] != rankLevel) {
            continue;
         }
         // the missed goal's row is passed over when the chapter's money goal is reached
         if (entry[4] == 242 && funds >= targetFunds[phase]) {
            continue;
         }
         resultCode = row;
         // The text for the chosen row is entry 880 plus the row number.
         currentText = readStringArray(880 + row);
         return row;
      }
      return -1;
   }

   /**
    * Returns the gridA value under pixel (x, y), found through setCell, or -3 when the row or
    * column comes out negative.
    */
   static byte cellValue(int x, int y) {
      setCell(x, y);
      if (cellRow >= 0 && cellCol >= 0) {
         return gridA[cellRow][cellCol];
      }
      return -3;
   }

   /**
    * Finds the staggered cell under a pixel. Each 14-pixel band holds two rows, so row = y / 14 *
    * 2, and columns are 28 pixels wide. For example, (30, 20) starts at column 1, row 2, with dx 2
    * and dy 6. The adjust tables, indexed [dy][dx], then pick the neighbouring cell, and odd rows
    * move one column left.
    */
   static void setCell(int x, int y) {
      cellCol = (byte) (x / 28);
      cellRow = (byte) (y / 14 * 2);
      int dx = x - cellCol * 28;
      int dy = y - cellRow / 2 * 14;
      cellRow += cellRowAdjust[dy][dx];
      cellCol += cellColAdjust[dy][dx];
      if (cellRow % 2 == 1) {
         cellCol--;
      }
   }

   /**
    * Odd rows sit half a cell to the right; column 2 on row 3 starts at x = 56 + 14 = 70.
    */
   static int cellX(int col, int row) {
      int result;
      return result = row % 2 == 0 ? col * 28 : col * 28 + 14;
   }

   /**
    * Rows are 7 pixels apart, so row 3 starts at y = 21.
    */
   static int cellY(int row) {
      return row * 14 / 2;
   }

   public static byte offsetByte(byte base, int delta) {
      return (byte) (delta + base);
   }

   /**
    * Returns col offset plus row offset, plus 1 more when both row and col are odd. This is the
    * stagger rule used for footprints and zones. For example, row 3, offsets 2 and 4, col 5 give
    * 7, while col 4 gives 6.
    */
   public static byte offsetParity(byte row, byte rowOffset, int col, int colOffset) {
      int colResult;
      byte rowResult;
      if (row % 2 != 0 && col % 2 != 0) {
         colResult = colOffset + rowOffset;
         rowResult = 1;
      } else {
         colResult = colOffset;
         rowResult = rowOffset;
      }
      int sum;
      return (byte) (sum = colResult + rowResult);
   }

   /**
    * Takes the first free floorLayouts row, marks it used and returns its index, or -1 when all 30
    * are taken.
    */
   public static byte allocSlot() {
      for (int i = 0; i < layoutUsed.length; i++) {
         if (!layoutUsed[i]) {
            layoutUsed[i] = true;
            return (byte) i;
         }
      }
      return -1;
   }

   /**
    * Fills spare building row 30, which the 30-row loops never visit, with a status-8 building of
    * kind. It uses layout row 10 for it, laid out as loadGame would for its type: 3, 2, 1, 0, 0,
    * 0, 0 for type 8, and 0 to 6 otherwise.
    */
   static void initSpecialCard(byte kind) {
      buildings[30][0] = kind;
      buildings[30][1] = 8;
      buildingStats[30][4] = 0;
      buildings[30][2] = 0;
      buildings[30][2] = 10;
      if (buildingTypes[kind][1] == 8) {
         byte index = 0;
         while (true) {
            byte current = index;
            if (index >= 7) {
               break;
            }
            byte[] row;
            byte rowIndex;
            byte value;
            if (current < 4) {
               row = floorLayouts[10];
               rowIndex = current;
               value = (byte) (3 - current);
            } else {
               row = floorLayouts[10];
               rowIndex = current;
               value = 0;
            }
            row[rowIndex] = value;
            index = (byte) (current + 1);
         }
      } else {
         byte index = 0;
         while (true) {
            byte current = index;
            if (index >= 7) {
               break;
            }
            floorLayouts[10][current] = current;
            index = (byte) (current + 1);
         }
      }
   }

   /**
    * True when some status-8 building of type kind has column 6 at minLevel or more.
    */
   public static boolean hasCard(byte kind, byte minLevel) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         if (buildings[current][0] > -1 && buildingTypes[buildings[current][0]][1] == kind
               && buildings[current][1] == 8 && buildings[current][6] >= minLevel) {
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * True when an occupied resident has column 5 at 0 or above.
    */
   public static boolean hasFreeCell() {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 60) {
            break;
         }
         if (residents[current][0] > -1 && residents[current][5] > -1) {
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * True when an occupied building has column 7 at 0 or above.
    */
   public static boolean hasFreeSlot() {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         if (buildings[current][0] > -1 && buildings[current][7] > -1) {
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * True when a resident whose cardStats column 4 equals kind has residentStats column 3 at
    * minCount or more.
    */
   public static boolean hasCardOfKind(int kind, int minCount) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 60) {
            break;
         }
         if (residents[current][0] > -1 && cardStats[residents[current][0]][4] == kind
               && residentStats[current][3] >= minCount) {
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * True when a building of type kind has buildingStats column 3 at minCount or more.
    */
   public static boolean hasBuilding(int kind, int minCount) {
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         if (buildings[current][0] > -1 && buildingTypes[buildings[current][0]][1] == kind
               && buildingStats[current][3] >= minCount) {
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * Counts buildings of type kind with status 7 to 10 and returns true as soon as the count
    * reaches minCount; with no such building it returns false even for minCount 0.
    */
   public static boolean countKind(int kind, int minCount) {
      byte count = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 30) {
            break;
         }
         if (buildings[current][0] > -1 && buildingTypes[buildings[current][0]][1] == kind
               && buildings[current][1] > 6 && buildings[current][1] < 11 && ++count >= minCount) {
            return true;
         }
         index = (byte) (current + 1);
      }
      return false;
   }

   /**
    * Empties the map and every building, resident, facility, layout and queue row, and stops all
    * building timers. Building column 6 goes back to 100 and most links to -1.
    */
   public static void resetAll() {
      int i = 0;
      byte index = 0;
      while (true) {
         byte current = index;
         if (index >= 47) {
            break;
         }
         for (int c = 0; c < 12; c++) {
            gridA[current][c] = -1;
            mapOverlay[current][c] = -1;
         }
         index = (byte) (current + 1);
      }
      byte index2 = 0;
      while (true) {
         byte current = index2;
         if (index2 >= 30) {
            break;
         }
         buildings[current][0] = -1;
         buildings[current][10] = -1;
         buildings[current][1] = 0;
         buildings[current][2] = 0;
         buildings[current][4] = 0;
         buildings[current][5] = 0;
         buildings[current][3] = 0;
         buildings[current][6] = 100;
         buildings[current][7] = -1;
         buildings[current][8] = -1;
         buildingStats[current][0] = 0;
         buildingStats[current][1] = 0;
         buildingStats[current][2] = 0;
         buildingStats[current][3] = 0;
         buildingStats[current][4] = 0;
         byte index3 = 0;
         while (true) {
            byte current3 = index3;
            if (index3 >= 3) {
               break;
            }
            buildingLinks[current][current3] = -1;
            index3 = (byte) (current3 + 1);
         }
         index2 = (byte) (current + 1);
      }
      byte index4 = 0;
      while (true) {
         byte current = index4;
         if (index4 >= 60) {
            break;
         }
         residents[current][0] = -1;
         residents[current][6] = -1;
         residents[current][1] = 0;
         residents[current][3] = 0;
         residents[current][4] = 0;
         residents[current][5] = -1;
         residentStats[current][0] = 0;
         residentStats[current][1] = 0;
         residentStats[current][2] = 0;
         residentStats[current][3] = 0;
         byte index5 = 0;
         while (true) {
            byte current5 = index5;
            if (index5 >= 2) {
               break;
            }
            residentLinks[current][current5] = -1;
            index5 = (byte) (current5 + 1);
         }
         index4 = (byte) (current + 1);
      }
      byte index6 = 0;
      while (true) {
         byte current = index6;
         if (index6 >= 6) {
            break;
         }
         facilityStats[current][0] = -1;
         facilityStats[current][3] = -1;
         byte index7 = 0;
         while (true) {
            byte current7 = index7;
            if (index7 >= 2) {
               break;
            }
            facilityLinks[current][current7] = -1;
            index7 = (byte) (current7 + 1);
         }
         index6 = (byte) (current + 1);
      }
      byte index8 = 0;
      while (true) {
         byte current = index8;
         if (index8 >= 13) {
            break;
         }
         facilityUnlocked[current] = false;
         index8 = (byte) (current + 1);
      }
      byte index9 = 0;
      while (true) {
         byte current = index9;
         if (index9 >= floorLayouts.length) {
            break;
         }
         floorLayouts[current][0] = 0;
         floorLayouts[current][1] = 0;
         floorLayouts[current][2] = 0;
         floorLayouts[current][3] = 0;
         floorLayouts[current][4] = 0;
         floorLayouts[current][5] = 0;
         floorLayouts[current][6] = 0;
         index9 = (byte) (current + 1);
      }
      byte index10 = 0;
      while (true) {
         byte current = index10;
         if (index10 >= layoutUsed.length) {
            break;
         }
         layoutUsed[current] = false;
         index10 = (byte) (current + 1);
      }
      byte index11 = 0;
      while (true) {
         byte current = index11;
         if (index11 >= 100) {
            break;
         }
         queue[current][0] = -1;
         queue[current][1] = -1;
         queue[current][2] = -1;
         queue[current][3] = -1;
         index11 = (byte) (current + 1);
      }
      byte index12 = 0;
      while (true) {
         byte current = index12;
         if (index12 >= 30) {
            break;
         }
         moveState[current][1] = 0;
         buildingTimerActive[current] = false;
         index12 = (byte) (current + 1);
      }
      districtCount = 0;
   }

   /**
    * Tries to place visitors of level on free visitor rows. Level 0 passes a randomBelow(10) < 5
    * roll and first has a 5 in 60 chance of becoming level 4. Other levels pass every roll of 0 to
    * 9. Up to visitorLimits[level] rows are tried.
    */
   public static void spawnMapObjects(byte level) {
      byte count = 0;
      int chance;
      if (level == 0) {
         chance = 5;
         if (randomBelow(60) < 5) {
            level = 4;
         }
      } else {
         chance = 10;
      }
      if (randomBelow(10) < chance) {
         byte index = 0;
         while (true) {
            byte current = index;
            if (index >= visitorLimits[level]) {
               break;
            }
            if (visitors[current][3] < 0) {
               // Positions are row 3 to 43 and column 2 to 9, accepted only on a gridA value of -2
               // or -4.
               byte y = (byte) (randomBelow(41) + 3);
               byte x = (byte) (randomBelow(8) + 2);
               // While no visitor exists, random cells are retried until one fits or the try count
               // passes 30. The count is shared by all rows in this call. Once a visitor exists,
               // each row gets a single try.
               if (visitorCount < 1) {
                  boolean spawnCell = true;
                  while (spawnCell) {
                     count++;
                     if (gridA[y][x] == -2 || gridA[y][x] == -4) {
                        visitors[current][2] = 0;
                        visitors[current][0] = (short) x;
                        visitors[current][1] = (short) y;
                        visitors[current][3] = (short) level;
                        visitors[current][5] = 0;
                        visitorCount++;
                        spawnCell = false;
                        visitors[current][4] = 3;
                     }
                     if (count > 30) {
                        spawnCell = false;
                     }
                     y = (byte) (randomBelow(41) + 3);
                     x = (byte) (randomBelow(8) + 2);
                  }
               } else if (gridA[y][x] == -2 || gridA[y][x] == -4) {
                  visitors[current][2] = 0;
                  visitors[current][0] = (short) x;
                  visitors[current][1] = (short) y;
                  visitors[current][3] = (short) level;
                  visitors[current][5] = 0;
                  visitorCount++;
                  visitors[current][4] = 3;
               }
            }
            index = (byte) (current + 1);
         }
      }
   }

   /**
    * Kinds 3, 4 and 5 map to 15, 16 and 40; any other kind gives -1.
    */
   public static byte mapType(byte kind) {
      if (kind == 3) {
         return 15;
      }
      if (kind == 4) {
         return 16;
      }
      if (kind == 5) {
         return 40;
      }
      return -1;
   }

   /**
    * Checks every footprint cell of building kind placed at row y and column x, where y is gridA's
    * first index, using the staggered-row rule. Fails on a row of 45 or more, a negative row, a
    * column outside 0 to 11, or a cell that is neither -1 nor a zone mark at -30 or below.
    */
   public static boolean canPlace(int x, int y, byte kind) {
      byte type = buildingTypes[kind][1];
      byte index = footprintRanges[type][0];
      while (true) {
         byte current = index;
         if (index >= footprintRanges[type][0] + footprintRanges[type][1]) {
            break;
         }
         int row;
         if ((row = y + footprintOffsets[current][0]) >= 45) {
            return false;
         }
         int col;
         byte colOffset;
         if (footprintOffsets[current][0] % 2 != 0 && y % 2 != 0) {
            col = x + footprintOffsets[current][1];
            colOffset = 1;
         } else {
            col = x;
            colOffset = footprintOffsets[current][1];
         }
         int targetCol = col + colOffset;
         // Subtracting and then adding viewRow gives back the absolute row, so the test does not
         // depend on scrolling.
         int relativeRow = row - viewRow;
         if (relativeRow + viewRow < 0) {
            return false;
         }
         if (targetCol < 0 || targetCol > 11) {
            return false;
         }
         byte targetRow = (byte) (relativeRow + viewRow);
         byte cell;
         if ((cell = gridA[targetRow][targetCol]) != -1 && cell > -30) {
            return false;
         }
         index = (byte) (current + 1);
      }
      return true;
   }

   /**
    * A cell counts as free when it is -1 or carries a zone mark at -30 or below, the same rule
    * canPlace uses.
    */
   public static boolean isFree(byte col, byte row) {
      placementChecked = true;
      if (gridA[row][col] != -1 && gridA[row][col] > -30) {
         return false;
      }
      return true;
   }

   /**
    * Writes value into the mark of a building (index below 30) or of resident index - 30. It only
    * writes while the current mark is negative, so an existing mark is kept; for example,
    * setFlag(2, 35) sets residentMarks[5] only if it is below 0.
    */
   static void setFlag(byte value, byte index) {
      byte[] target;
      int targetIndex;
      if (index >= 30) {
         if (residentMarks[index - 30] >= 0) {
            return;
         }
         target = residentMarks;
         targetIndex = index - 30;
      } else {
         if (buildingMarks[index] >= 0) {
            return;
         }
         target = buildingMarks;
         targetIndex = index;
      }
      target[targetIndex] = value;
   }

   static void moveSprite(byte id, int dx, int dy) {
      // An unplaced particle gets a random x from 0 to screenWidth - 6 and starts up to 119 pixels
      // above the top.
      if (particles[id][0] == 0 && particles[id][1] == 0) {
         particles[id][0] = (short) randomBelow(screenWidth - 5);
         particles[id][1] -= (short) randomBelow(120);
      }
      particles[id][0] += dx;
      particles[id][1] += dy;
      // A particle that leaves the sides or passes the bottom restarts at the top with a new
      // random x.
      if (particles[id][0] < 0 || particles[id][0] > screenWidth || particles[id][1] > screenHeight) {
         particles[id][0] = (short) randomBelow(screenWidth - 5);
         particles[id][1] = 0;
      }
   }

   static void resetTimer(byte id) {
      moveState[id][1] = 0;
      buildingTimerActive[id] = false;
   }

   /**
    * Splits text into lines no wider than maxWidth and writes each line's start and end index into
    * ranges, plus its pixel width when bit 0 of flags is set. It returns the number of lines.
    * Lines break at the last space, or between characters when a word alone is too wide, and '|'
    * forces a break. For example, "ab cd|ef" gives (0, 5) and (6, 8).
    */
   public static int wrapText(String text, BitmapFont bitmapFont, int maxWidth, short[] ranges, int flags) {
      int length = text.length();
      int pos = 0;
      int lineStart = 0;
      int lastSpace = 0;
      int segStart = 0;
      int outCount = 0;
      int i6 = 0;
      char c = '\0';
      while (pos < length && outCount < ranges.length) {
         // Leading spaces of each line are skipped before measuring.
         for (; pos < length && (c = text.charAt(pos)) == ' '; pos++) {
         }
         int width = 0;
         int segBegin = pos;
         int wasSpace = 1;
         for (; width <= maxWidth && pos < length && (c = text.charAt(pos)) != '|'; width += bitmapFont.charWidth(c),
               pos++) {
            int flagValue;
            // A space right after another space is passed over, so lastSpace stays on the first
            // space of a run and trailing spaces are left off the line.
            if (c == ' ') {
               if (wasSpace == 0) {
                  continue;
               }
               flagValue = 0;
               lastSpace = pos;
            } else {
               flagValue = 1;
            }
            wasSpace = flagValue;
         }
         // The width is added after each character, so pos is one past the character that
         // overflowed. Without an earlier space, the line ends one character back.
         if (width > maxWidth) {
            if (lastSpace <= segBegin) {
               pos--;
               lastSpace = pos;
            } else {
               pos = lastSpace;
            }
         } else {
            // The line fit up to the end or a '|', so it ends there and pos steps over the '|'.
            lastSpace = pos;
            pos++;
         }
         // A segment with no characters yields no line unless it ended at '|'.
         if (lastSpace <= segBegin && c != '|') {
            continue;
         }
         ranges[outCount++] = (short) segBegin;
         ranges[outCount++] = (short) lastSpace;
         if ((flags & 1) != 0) {
            int width2 = bitmapFont.stringWidth(text, segBegin, lastSpace - segBegin);
            ranges[outCount++] = (short) width2;
         }
      }
      if ((flags & 1) != 0) {
         return outCount / 3;
      }
      return outCount / 2;
   }

   public static void setColor(int color) {
      graphics.setColor(color);
   }

   public static void fillBackground(int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   public static void drawFrame(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   public static void fillRectangle(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   /**
    * Restores the full-screen clip after drawing, so later drawing is not cut to an earlier clip.
    */
   public static void drawString(String text, int x, int y, int anchor) {
      font.drawString(graphics, text, x, y, anchor);
      resetClip();
   }

   public static void drawStringSimple(String text, int x, int y) {
      font.drawString(graphics, text, x, y);
   }

   public static void drawStringAligned(String text, int offset, int length, int x, int y, int anchor) {
      font.drawString(graphics, text, x, y, offset, length, anchor);
      resetClip();
   }

   public static void setClipRect(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   public static void resetClip() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * bounds holds (source x, source y, width, height) within the sheet. The clip is cut to width
    * by height at (x, y) and the whole sheet is drawn shifted back by the source corner, so only
    * that part shows. For example, bounds 8, 48, 7, 7 at (100, 50) draw the sheet at (92, 2).
    * Anchor 20 is TOP | LEFT. The clip stays set, and any drawing exception is ignored.
    */
   public static void drawImageWithBounds(CachedImage image, byte[] bounds, int x, int y) {
      graphics.setClip(x, y, bounds[2], bounds[3]);
      try {
         graphics.drawImage(image.getImage(), x - bounds[0], y - bounds[1], 20);
      } catch (Exception e) {
      }
   }

   public static void drawImageWithCharBounds(CachedImage image, char[] bounds, int x, int y) {
      graphics.setClip(x, y, bounds[2], bounds[3]);
      try {
         graphics.drawImage(image.getImage(), x - bounds[0], y - bounds[1], 20);
      } catch (Exception e) {
      }
   }

   public static void drawImage(CachedImage image, int x, int y) {
      try {
         graphics.drawImage(image.getImage(), x, y, 20);
      } catch (Exception e) {
      }
   }

   public static void drawImageAlpha(CachedImage image, int x, int y, int anchor) {
      try {
         graphics.drawImage(image.getImage(), x, y, anchor);
      } catch (Exception e) {
      }
   }

   /**
    * Same clipping technique with explicit offsets, but the full-screen clip is restored
    * afterwards.
    */
   public static void drawImageClipped(CachedImage image, int x, int y, int ox, int oy, int w, int h) {
      graphics.setClip(x, y, w, h);
      try {
         graphics.drawImage(image.getImage(), x - ox, y - oy, 20);
      } catch (Exception e) {
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Draws a framed box from frameParts rows starting at kind. The inner colour is filled as two
    * overlapping rectangles inset by the corner width and height. Kinds 4, 12, 24 and 36 or more
    * add edge tiles, rows kind + 4 to + 7. The four corners, rows kind to kind + 3, go on last,
    * over the fill and edges.
    */
   public static void drawFrame9Patch(int x, int y, int w, int h, CachedImage image, byte kind, byte colorIndex) {
      setColor(frameColors[colorIndex]);
      fillRectangle(x + frameParts[kind][2], y, w - frameParts[kind][2] * 2, h);
      fillRectangle(x, y + frameParts[kind][3], w, h - frameParts[kind][3] * 2);
      if (kind == 4 || kind == 12 || kind == 24 || kind >= 36) {
         byte index = 0;
         while (true) {
            byte current = index;
            // Whole tiles fill the top and bottom edges, and one more tile is placed flush against
            // the right corner to cover any remainder. For example, width 100 with 8-pixel corners
            // and 10-pixel tiles draws 8 tiles from x + 8, plus one at x + 82.
            if (index >= (w - frameParts[kind][2] * 2) / frameParts[kind + 4][2]) {
               break;
            }
            drawImageWithBounds(image, frameParts[kind + 4], x + frameParts[kind][2] + current * frameParts[kind + 4][2], y);
            drawImageWithBounds(image, frameParts[kind + 5], x + frameParts[kind][2] + current * frameParts[kind + 4][2],
                  y + h - frameParts[kind + 4][3]);
            index = (byte) (current + 1);
         }
         drawImageWithBounds(image, frameParts[kind + 4], x + w - frameParts[kind][2] - frameParts[kind + 4][2], y);
         drawImageWithBounds(image, frameParts[kind + 5], x + w - frameParts[kind][2] - frameParts[kind + 5][2],
               y + h - frameParts[kind + 5][3]);
         // The left and right edges are tiled the same way using the tile height, with a last tile
         // flush against the bottom corners.
         byte index2 = 0;
         while (true) {
            byte current = index2;
            if (index2 >= (h - frameParts[kind][3] * 2) / frameParts[kind + 6][3]) {
               break;
            }
            drawImageWithBounds(image, frameParts[kind + 6], x, y + frameParts[kind][3] + current * frameParts[kind + 6][3]);
            drawImageWithBounds(image, frameParts[kind + 7], x + w - frameParts[kind + 7][2],
                  y + frameParts[kind][3] + current * frameParts[kind + 7][3]);
            index2 = (byte) (current + 1);
         }
         drawImageWithBounds(image, frameParts[kind + 6], x, y + h - frameParts[kind][3] - frameParts[kind + 6][3]);
         drawImageWithBounds(image, frameParts[kind + 7], x + w - frameParts[kind + 7][2],
               y + h - frameParts[kind][3] - frameParts[kind + 7][3]);
      }
      drawImageWithBounds(image, frameParts[kind], x, y);
      drawImageWithBounds(image, frameParts[kind + 1], x + w - frameParts[kind + 1][2], y);
      drawImageWithBounds(image, frameParts[kind + 2], x, y + h - frameParts[kind + 2][3]);
      drawImageWithBounds(image, frameParts[kind + 3], x + w - frameParts[kind + 3][2], y + h - frameParts[kind + 3][3]);
      // drawImageWithBounds leaves the last part's clip set, so the full-screen clip is restored
      // here.
      resetClip();
   }
}
