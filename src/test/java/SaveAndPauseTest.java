/*
 * Drives the game in MicroEmulator through the Phone harness by key presses and checks GameData
 * fields read back through it. Each test starts the program fresh and gets to where it needs to be
 * through the chained helpers toMainMenu, toBriefing and toMap. waitScreen and waitState poll mode
 * and the screen or state field, then let one frame pass. The save tests write a record from the
 * in-game menu, restart the phone keeping its store, and compare funds, counters and deep-copied
 * grids. The pause tests call the lifecycle methods directly and judge the pause from a
 * screenshot.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/**
 * J26 in-game menu, J09 save and continue, J27 suspend and resume, played from the start;
 * the rules of the save records and of the two pauses.
 */
public class SaveAndPauseTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own phone.
     */
    private final Phone phone = new Phone();

    @After
    public void stop() {
        // Runs after every test, failed ones included, so the emulator that test started is shut
        // down.
        phone.close();
    }

    /**
     * Every wait and assertion below reads GameData through this.
     */
    int value(String field) {
        return phone.getInt("GameData", field);
    }

    void waitScreen(int screen) {
        // Mode 0 pairs with prevScreen and mode 1 with stateId. The extra frame makes the next
        // press land after the switch, not during it.
        phone.waitUntil("screen " + screen, () -> value("mode") == 0 && value("prevScreen") == screen).waitFrames(1);
    }

    void waitState(int state) {
        phone.waitUntil("state " + state, () -> value("mode") == 1 && value("stateId") == state).waitFrames(1);
    }

    /** The title, the main menu and its cursor, after the start or a restart (language known or not). */
    void toMainMenu() {
        // This keeps the wait below from sitting through the whole splash.
        phone.set("GameData", "waveLevel", 44); // the splash's last frame
        // Screen 82 comes only on a first start, and FIRE takes its first entry. The loop ends on
        // screen 81 once its cursor column is set, which means it is no longer -1.
        phone.waitUntil("the sound prompt", () -> {
            if (value("prevScreen") == 82) {
                phone.press(Phone.FIRE);
            }
            return value("prevScreen") == 81 && value("prevCursorCol") != -1;
        });
        // SOFT_LEFT answers the sound prompt, then 5 on screen 1 leads to screen 3.
        phone.press(Phone.SOFT_LEFT);
        waitScreen(1);
        phone.press('5');
        waitScreen(3);
    }

    /** New game, story, prologue, no tutorial, the day-1 briefing. */
    void toBriefing() {
        phone.start();
        toMainMenu();
        // FIRE twice picks New, then the story.
        phone.press(Phone.FIRE, Phone.FIRE);
        waitState(0);
        phone.press(Phone.FIRE);
        waitState(50);
        // SOFT_RIGHT declines the tutorial offer of state 50.
        phone.press(Phone.SOFT_RIGHT);
        // The page count is awaited as well as state 240, so the FIREs that follow act on a
        // briefing that is already shown.
        phone.waitUntil("the day-1 briefing", () -> value("stateId") == 240 && value("menuPage") >= 2);
    }

    /** The day-1 briefing, left with its autosave, the banner, the map. */
    void toMap() {
        toBriefing();
        phone.press(Phone.FIRE, Phone.FIRE);
        waitState(390);
    }

    /**
     * Each row is cloned because cloning the outer array alone would share the rows. The game's
     * later writes would then change the snapshot too.
     */
    byte[][] array(String field) {
        byte[][] array = (byte[][]) phone.get("GameData", field);
        byte[][] copy = new byte[array.length][];
        for (int i = 0; i < array.length; i++) {
            copy[i] = array[i].clone();
        }
        return copy;
    }

    @Test
    public void inGameMenuResumesSavesOpensOptionsAndHelpOverTheGameAndQuitsToTheTitle() {
        toMap();
        // SOFT_RIGHT opens state 6, and FIRE on its first entry returns to the map.
        phone.press(Phone.SOFT_RIGHT);
        waitState(6);
        phone.press(Phone.FIRE);
        waitState(390);
        // The second entry asks on screen 83, and label 194 must hold that question.
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        waitScreen(83);
        assertEquals("Save the game?", ((String[]) phone.get("GameData", "menuLabels"))[194]);
        // SOFT_LEFT confirms. State 8 follows and hasSaveGame turns 1.
        phone.press(Phone.SOFT_LEFT);
        waitState(8);
        assertEquals(1, value("hasSaveGame"));
        phone.press(Phone.FIRE);
        waitState(6);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitScreen(33);
        // Backing out must restore the cursor to the entry that was left: index 2 for Options, 3
        // for Help.
        phone.press(Phone.SOFT_RIGHT);
        waitState(6);
        assertEquals("back on Options", 2, value("selectedMenu"));
        phone.press(Phone.DOWN, Phone.FIRE);
        waitScreen(32);
        // FIRE turns screen 32 into 50, and two SOFT_RIGHTs step back out to the menu.
        phone.press(Phone.FIRE);
        waitScreen(50);
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        waitState(6);
        assertEquals("back on Help", 3, value("selectedMenu"));
        // The entry after Help opens screen 80. SOFT_RIGHT there cancels, and SOFT_LEFT goes on to
        // the main menu.
        phone.press(Phone.DOWN, Phone.FIRE);
        waitScreen(80);
        phone.press(Phone.SOFT_RIGHT);
        waitState(6);
        phone.press(Phone.FIRE);
        waitScreen(80);
        phone.press(Phone.SOFT_LEFT);
        waitScreen(3);
        // With a save present, the main menu's cursor starts on index 1.
        assertEquals("the cursor on Continue", 1, value("screenIndex"));
        assertTrue(phone.errors.isEmpty());
    }

    @Test
    public void savedTownComesBackOnTheMapAfterARestart() {
        toMap();
        // For example, timeOfDay 3 gives 3 % 12 + 1 = 4, and 12 gives 1. The value stays in 1..12
        // and never equals a value in 0..12.
        int month = value("timeOfDay") % 12 + 1; // the next month: a start takes the phone's
        // Every counter gets a non-start value, so a load that kept the start values would fail
        // the asserts below.
        phone.set("GameData", "funds", 12345678).set("GameData", "rankLevel", 4).set("GameData", "phase", 1).set("GameData", "timeOfDay", month);
        // These are the game's own arrays, not copies, so the writes below change its state.
        byte[][] units = (byte[][]) phone.get("GameData", "buildings"), structures = (byte[][]) phone.get("GameData", "residents"),
                map = (byte[][]) phone.get("GameData", "gridA"), items = (byte[][]) phone.get("GameData", "slotTable");
        // onEventThread returns the lambda's value, which is null here because nothing is needed.
        phone.onEventThread(() -> { // a unit of kind 2 at column 3, row 4, a structure of kind 5 at 5, 6, an item
            units[0][0] = 2;
            units[0][4] = 3;
            units[0][5] = 4;
            map[4][3] = 0;
            structures[0][0] = 5;
            structures[0][1] = 3;
            map[6][5] = 30;
            items[2][0] = 3;
            items[2][1] = 1;
            return null;
        });
        // Snapshots taken after the edits and before the save; the load must bring back exactly
        // these.
        byte[][] savedUnits = array("buildings"), savedStructures = array("residents"), savedMap = array("gridA");
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        waitScreen(83);
        phone.press(Phone.SOFT_LEFT);
        waitState(8);
        // restart keeps the record store, so only the saved record can restore the edited values.
        phone.restart();
        toMainMenu();
        phone.press(Phone.FIRE);
        waitScreen(31);
        // Screen 31 shows slot 0, the manual save, through prevHint and gridMode, and slot 1, the
        // autosave, through lastHint and lastChoice.
        assertEquals("slot 0: map 1, day 5", "1 4", value("prevHint") + " " + value("gridMode"));
        assertEquals("slot 1: the day-1 briefing of map 0", "0 0", value("lastHint") + " " + value("lastChoice"));
        // FIRE on slot 0 loads straight onto the map.
        phone.press(Phone.FIRE);
        waitState(390);
        assertEquals(12345678, value("funds"));
        assertEquals(4, value("rankLevel"));
        assertEquals(1, value("phase"));
        assertEquals(month, value("timeOfDay"));
        assertEquals("no tutorial lesson", 8, value("lessonIndex"));
        assertArrayEquals(savedUnits, array("buildings"));
        assertArrayEquals(savedStructures, array("residents"));
        assertArrayEquals(savedMap, array("gridA"));
        // The item row is checked by value, since only its two edited bytes matter.
        assertArrayEquals(new byte[] {3, 1}, ((byte[][]) phone.get("GameData", "slotTable"))[2]);
    }

    @Test
    public void autosaveContinuesOnTheBriefingOfItsDay() {
        toBriefing();
        // The autosave written on leaving the briefing must hold this amount.
        phone.set("GameData", "funds", 7654321);
        phone.press(Phone.FIRE, Phone.FIRE);
        waitState(390);
        // Set after the autosave and never saved, so it must not come back.
        phone.set("GameData", "funds", 1);
        // UP from the first entry reaches the same screen 80 entry that DOWN from Help reached.
        phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        waitScreen(80);
        phone.press(Phone.SOFT_LEFT);
        waitScreen(3);
        phone.press(Phone.FIRE);
        waitScreen(31);
        // With only the autosave present, FIRE on slot 0 does nothing.
        phone.press(Phone.FIRE);
        assertEquals("no manual save yet: slot 0 stays", 31, value("prevScreen"));
        // Slot 1 resumes on the briefing (state 240), not on the map.
        phone.press(Phone.DOWN, Phone.FIRE);
        waitState(240);
        assertEquals("the money of the briefing", 7654321, value("funds"));
        assertEquals(0, value("rankLevel"));
    }

    @Test
    public void aMissingRecordLoadsNothing() {
        phone.start();
        // A marker value: with no record in the store, loadGame must leave it as it is.
        phone.set("GameData", "funds", 5);
        phone.call("GameData", "loadGame");
        assertEquals(5, value("funds"));
    }

    /**
     * Returns -1 when no clip is current, else that clip's resource id.
     */
    int playingClip() {
        Object clip = phone.get("SoundClip", "current");
        return clip == null ? -1 : (Integer) phone.member(clip, "resourceId");
    }

    /** The phone calls the MIDlet or its canvas, e.g. hideNotify when a call comes in. */
    void phoneCalls(String owner, String method) {
        // owner names a GameCanvas field. The tests pass instance for the canvas and app for the
        // MIDlet.
        Object target = phone.get("GameCanvas", owner);
        phone.onEventThread(() -> {
            // getMethod finds only public methods of the runtime class. setAccessible lets the
            // call work even when the declaring class is not public.
            java.lang.reflect.Method m = target.getClass().getMethod(method);
            m.setAccessible(true);
            return m.invoke(target);
        });
    }

    /** Black but for the text "Pause [5]" in the middle: no menu, no map, no soft-key labels. */
    boolean pauseShown() {
        BufferedImage frame = phone.screenshot();
        // Only rows from middle - 12 to middle + 12 may hold non-black pixels, with alpha masked
        // off. A height of 320 gives rows 148..172.
        int middle = frame.getHeight() / 2;
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((y < middle - 12 || y > middle + 12) && (frame.getRGB(x, y) & 0xFFFFFF) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void hidingStopsTheSoundAndShowsThePauseUntilFiveIsReleased() {
        phone.start();
        toMainMenu();
        assertEquals(435, playingClip());
        // hideNotify must both stop the clip and draw the pause.
        phoneCalls("instance", "hideNotify");
        assertEquals(-1, playingClip());
        assertTrue(pauseShown());
        phoneCalls("instance", "showNotify");
        // DOWN and a held 5 arrive while paused. The pause lasts until 5 is released, and DOWN is
        // dropped.
        phone.press(Phone.DOWN).keyDown('5');
        assertTrue("keys wait for the release of 5", pauseShown());
        phone.keyUp('5');
        assertFalse(pauseShown());
        assertEquals("the music again", 435, playingClip());
        assertEquals("DOWN was not taken", 0, value("screenIndex"));
    }

    @Test
    public void placementPendingIsNoSuspendButPauseAppIs() {
        toMap();
        // POUND enters state 391, which sets paused but draws no pause screen. Only pauseApp
        // brings up the pause.
        phone.press(Phone.POUND);
        waitState(391);
        assertEquals(1, value("paused"));
        assertFalse(pauseShown());
        phoneCalls("app", "pauseApp");
        assertTrue(pauseShown());
        phoneCalls("app", "startApp");
        // 5 ends the pause and the game stays in 391.
        phone.press('5');
        assertFalse(pauseShown());
        assertEquals(391, value("stateId"));
    }
}
