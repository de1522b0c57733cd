/*
 * Plays the map commands on a fresh story: the cursor on the diamond grid, recruiting and building
 * with their placement checks, inspecting and removing, care, items, the slot machine, the
 * management pages and the guide. The helpers press a key and wait for a stateId in mode 1, and
 * toMap, recruit and build chain them from the start. The town's time runs on its own, so tests
 * write the status and stat arrays directly, through arrived and build, to reach a state without
 * waiting for days. Several tests set baseRate to 0 so that only the commands move the money.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** J15-J22: the commands on the map (cursor, inspect, build, care, items, slot machine, management, guide). */
public class MapCommandsTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.close();
    }

    int state() {
        return phone.getInt("GameData", "stateId");
    }

    int funds() {
        return phone.getInt("GameData", "funds");
    }

    void waitState(int state) {
        phone.waitUntil("state " + state, () -> phone.getInt("GameData", "mode") == 1 && state() == state);
    }

    /**
     * Each later step can rely on the named state having been reached.
     */
    void press(int key, int state) {
        phone.press(key);
        waitState(state);
    }

    byte[][] units() {
        // Recruited residents land in this GameData array, as recruit shows.
        return (byte[][]) phone.get("GameData", "buildings");
    }

    short[][] unitStats() {
        return (short[][]) phone.get("GameData", "buildingStats");
    }

    byte[][] structures() {
        // Built structures land in this array, as build shows.
        return (byte[][]) phone.get("GameData", "residents");
    }

    byte cell() {
        // The gridA value at the cursor: 0 for unit slot 0, 30 for structure slot 0, -1 for empty
        // land, as the tests assert.
        return ((byte[][]) phone.get("GameData", "gridA"))[phone.getInt("GameData", "cursorRow")][phone.getInt("GameData", "cursorCol")];
    }

    /** The pixels of the town info's first row: the area's name. */
    int[] areaName() {
        // An 80×12 pixel block measured from the bottom-right of the buffer; comparing two
        // captures tells whether the area name changed.
        return phone.screenshot().getRGB(phone.getInt("GameData", "bufferWidth") - 31, phone.getInt("GameData", "bufferHeight") - 36, 80, 12, null, 0, 80);
    }

    /** From the start: language, sound, title, New, story, prologue, tutorial offer skipped, day 1, the map. */
    void toMap() {
        phone.start();
        phone.waitUntil("the language list", () -> phone.getInt("GameData", "prevScreen") == 82);
        phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        phone.waitUntil("the title", () -> phone.getInt("GameData", "prevScreen") == 1);
        phone.set("GameData", "gameSpeed", 4); // the fastest game speed of the options
        phone.press('5');
        phone.waitUntil("the main menu", () -> phone.getInt("GameData", "prevScreen") == 3);
        // FIRE twice picks New and then the story, which starts at state 0.
        phone.press(Phone.FIRE, Phone.FIRE);
        waitState(0);
        // FIRE opens the prologue (50), SOFT_RIGHT skips the tutorial offer to the briefing (240),
        // and the briefing needs menuPage 2 before FIRE moves on to 244 and then the map (390).
        press(Phone.FIRE, 50);
        press(Phone.SOFT_RIGHT, 240);
        phone.waitUntil("the briefing's pages", () -> phone.getInt("GameData", "menuPage") >= 2);
        press(Phone.FIRE, 244);
        press(Phone.FIRE, 390);
    }

    /** Shop, first resident, Yes, FIRE where the cursor is, FIRE on the timing meter, FIRE on its result. */
    void recruit() {
        // STAR opens the shop (20), FIRE the residents (100), and FIRE the first resident's
        // question (227). SOFT_LEFT answers Yes and starts placing (395); then come the meter
        // (290), its result (291) and the map.
        press(Phone.STAR, 20);
        press(Phone.FIRE, 100);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 395);
        press(Phone.FIRE, 290);
        press(Phone.FIRE, 291);
        press(Phone.FIRE, 390);
    }

    /** Shop, structures, first building, Yes, FIRE where the cursor is; the town's time has built it (8). */
    void build() {
        press(Phone.STAR, 20);
        press(Phone.FIRE, 100);
        // RIGHT in the shop list switches to structures (101); structures are placed at 392
        // instead of 395.
        press(Phone.RIGHT, 101);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 392);
        press(Phone.FIRE, 390);
        // Status 8 at index 1 stands for the building time having passed.
        structures()[0][1] = 8;
    }

    /** The town's time: the unit that arrived (status 3) is now at work (8). */
    void arrived(byte[] unit) {
        unit[1] = 8;
    }

    @Test
    public void cursorMovesOverTheDiamondGridTheViewFollowsAndAHeldKeyRepeats() {
        toMap();
        // The cursor starts at column 4, row 8.
        assertEquals(4, phone.getInt("GameData", "cursorCol"));
        assertEquals(8, phone.getInt("GameData", "cursorRow"));
        phone.press(Phone.RIGHT); // south-east: an even row's neighbour is in the same column
        assertEquals(4, phone.getInt("GameData", "cursorCol"));
        assertEquals(9, phone.getInt("GameData", "cursorRow"));
        phone.press('6'); // an odd row's neighbour one column on
        assertEquals(5, phone.getInt("GameData", "cursorCol"));
        assertEquals(10, phone.getInt("GameData", "cursorRow"));
        // These two moves bring the row back to 8 while the column stays at 5.
        phone.press(Phone.UP, '4');
        assertEquals(5, phone.getInt("GameData", "cursorCol"));
        assertEquals(8, phone.getInt("GameData", "cursorRow"));
        // Each RIGHT, UP pair moves one column and keeps the row, so the column goes 5 + 6 = 11.
        for (int i = 0; i < 6; i++) {
            phone.press(Phone.RIGHT, Phone.UP);
        }
        assertEquals(11, phone.getInt("GameData", "cursorCol"));
        assertEquals("the view follows the cursor to the right edge", 4, phone.getInt("GameData", "viewCol"));
        // DOWN held for 16 frames repeats the move with no further presses.
        phone.keyDown(Phone.DOWN).waitFrames(16).keyUp(Phone.DOWN);
        assertTrue("held DOWN keeps moving", phone.getInt("GameData", "cursorRow") > 12);
        int row = phone.getInt("GameData", "cursorRow");
        // Four idle frames after release must leave the row as it was.
        phone.waitFrames(4);
        assertEquals("and stops on release", row, phone.getInt("GameData", "cursorRow"));
        assertTrue(phone.errors.isEmpty());
    }

    @Test
    public void recruitAndBuildPayAndPlaceAndTheMeterSetsTheStartingHealth() {
        toMap();
        phone.set("GameData", "baseRate", 0); // no visitor fees: only the commands move the money
        recruit();
        byte[] unit = units()[0];
        assertEquals(0, unit[0]);
        assertEquals("arriving", 3, unit[1]);
        assertEquals(0, cell());
        // The resident costs 1,000,000 of the starting 20,000,000.
        assertEquals(20000000 - 1000000, funds());
        short[] stats = unitStats()[0];
        // The meter sets the health at index 2 equal to the maximum at index 3, both from the
        // timing.
        assertEquals(stats[3], stats[2]);
        assertTrue("the meter's error costs up to 90 points: " + stats[2], stats[2] >= 10 && stats[2] <= 100);
        // RIGHT moves off the unit's cell before building.
        phone.press(Phone.RIGHT);
        press(Phone.STAR, 20);
        press(Phone.FIRE, 100);
        press(Phone.RIGHT, 101);
        press(Phone.FIRE, 227);
        // Hint 4 is the question shown for a building before it is placed.
        assertEquals(4, phone.getInt("GameData", "hintId"));
        press(Phone.SOFT_LEFT, 392);
        press(Phone.FIRE, 390);
        // 30 marks structure slot 0 in gridA.
        assertEquals(30, cell());
        assertEquals("structure kind 0", 0, structures()[0][0]);
        // A building costs 100,000 on top of the resident's 1,000,000.
        assertEquals(20000000 - 1000000 - 100000, funds());
    }

    @Test
    public void inspectShowsTabsTalksAndRemovesAfterTheQuestion() {
        toMap();
        recruit();
        // FIRE on a unit still arriving (status 3) gives hint 15 instead of the inspect menu
        // (222).
        press(Phone.FIRE, 227);
        assertEquals("a unit still arriving is busy", 15, phone.getInt("GameData", "hintId"));
        press(Phone.FIRE, 390);
        // Status 8 makes the unit inspectable.
        arrived(units()[0]);
        press(Phone.FIRE, 222);
        // DOWN shows the money tab; UP returns to the talk entry, where FIRE speaks (40).
        phone.press(Phone.DOWN);
        assertEquals("money tab", 1, phone.getInt("GameData", "menuPage"));
        phone.press(Phone.UP);
        press(Phone.FIRE, 40);
        String line = (String) phone.get("GameData", "messageText");
        assertTrue(line, line != null && line.trim().length() > 0);
        press(Phone.FIRE, 222);
        phone.press(Phone.DOWN);
        // Removing asks first (hint 8): No returns to inspect with the unit kept, and Yes sets its
        // slot and its cell to -1.
        press(Phone.FIRE, 227);
        assertEquals(8, phone.getInt("GameData", "hintId"));
        press(Phone.SOFT_RIGHT, 222);
        assertEquals("No keeps it", 0, units()[0][0]);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 390);
        assertEquals(-1, units()[0][0]);
        assertEquals(-1, cell());

        build();
        // A structure's inspect menu is 219; FIRE on its first entry shows a text at 131.
        press(Phone.FIRE, 219);
        press(Phone.FIRE, 131);
        assertNotNull(phone.get("GameData", "messageText"));
        press(Phone.FIRE, 219);
        phone.press(Phone.DOWN);
        press(Phone.FIRE, 227);
        // Removing a structure asks with hint 11.
        assertEquals(11, phone.getInt("GameData", "hintId"));
        press(Phone.SOFT_LEFT, 390);
        assertEquals(-1, structures()[0][0]);
        assertEquals(-1, cell());
    }

    @Test
    public void aResidentOutsideEveryZoneSettlesIsCaredForAndTalks() {
        toMap();
        phone.press(Phone.RIGHT); // column 4, row 9: free land between the zones
        recruit();
        unitStats()[0][4] = 10000; // the days of its arrival gone by
        // A StoryPlay on the same phone plays until the unit is at work, no move-in is pending and
        // the map is back.
        new StoryPlay(phone).playUntil("settled", () -> units()[0][1] == 8 && phone.getInt("GameData", "moveInPending") == 0 && state() == 390);
        // Index 9 holds the zone, -1 when outside all of them.
        assertEquals("in no zone", -1, units()[0][9]);
        // The first POUND opens care (391) on health, and the second switches it to mood care.
        press(Phone.POUND, 391);
        press(Phone.POUND, 391);
        units()[0][6] = 40;
        phone.press(Phone.FIRE).waitFrames(2);
        // Mood care under the free plan adds 10: 40 → 50.
        assertEquals("its mood cared for", 50, units()[0][6]);
        press(Phone.SOFT_RIGHT, 390);
        press(Phone.FIRE, 222);
        press(Phone.FIRE, 40);
        String line = (String) phone.get("GameData", "messageText");
        assertTrue(line, line != null && line.trim().length() > 0);
    }

    @Test
    public void careFromPoundOrTheMenuRaisesTheGaugeAndPoundChangesTheCare() {
        toMap();
        recruit();
        arrived(units()[0]);
        unitStats()[0][3] = 100; // the meter's best, so no care below meets the maximum
        press(Phone.POUND, 391);
        // POUND cycles the care kind: 0 (health) then 2 (mood) on a unit, and 1 (repair) on a
        // structure.
        assertEquals("health care", 0, phone.getInt("GameData", "speedLevel"));
        unitStats()[0][2] = 20; // worn by the days
        phone.press(Phone.FIRE).waitFrames(2);
        // Health care adds 10 per FIRE: 20 → 30.
        assertEquals(30, unitStats()[0][2]);
        press(Phone.POUND, 391);
        assertEquals("mood care", 2, phone.getInt("GameData", "speedLevel"));
        units()[0][6] = 40;
        phone.press(Phone.FIRE).waitFrames(2);
        assertEquals(50, units()[0][6]);
        press(Phone.SOFT_RIGHT, 390);
        // The shop's care entry (104) and its first item (391) give the same health care: 30 → 40.
        press(Phone.STAR, 20);
        phone.press(Phone.DOWN);
        press(Phone.FIRE, 104);
        press(Phone.FIRE, 391);
        phone.press(Phone.FIRE).waitFrames(2);
        assertEquals(40, unitStats()[0][2]);
        press(Phone.SOFT_RIGHT, 390);
        // RIGHT moves to free land for the structure.
        phone.press(Phone.RIGHT);
        build();
        short[] condition = ((short[][]) phone.get("GameData", "residentStats"))[0];
        condition[2] = 100;
        press(Phone.POUND, 391);
        assertEquals("repair", 1, phone.getInt("GameData", "speedLevel"));
        phone.press(Phone.FIRE).waitFrames(2);
        // Repair adds 10 to the condition: 100 → 110.
        assertEquals(110, condition[2]);
    }

    @Test
    public void itemsAreBoughtUsedOnAUnitAndSold() {
        toMap();
        phone.set("GameData", "baseRate", 0); // no visitor fees: only the commands move the money
        recruit();
        arrived(units()[0]);
        // The maximum is kept to check that the item adds 20 to it.
        short max = unitStats()[0][3];
        press(Phone.STAR, 20);
        // Two DOWNs reach items (105) and DOWN the buy entry (113); FIRE then Yes buys one for
        // 1,000,000, leaving 19,000,000 − 1,000,000.
        phone.press(Phone.DOWN, Phone.DOWN);
        press(Phone.FIRE, 105);
        phone.press(Phone.DOWN);
        press(Phone.FIRE, 113);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 227);
        assertEquals("bought", 20, phone.getInt("GameData", "hintId"));
        assertEquals(19000000 - 1000000, funds());
        press(Phone.FIRE, 113);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 227);
        press(Phone.FIRE, 113);
        // After two purchases, bag slots 0 and 1 both hold item kind 0.
        byte[][] bag = (byte[][]) phone.get("GameData", "slotTable");
        assertEquals(0, bag[0][0]);
        assertEquals(0, bag[1][0]);
        press(Phone.SOFT_RIGHT, 105);
        phone.press(Phone.UP, Phone.FIRE); // use: the 3x3 bag
        assertEquals(1, phone.getInt("GameData", "bagGridActive"));
        press(Phone.FIRE, 113);
        // FIRE picks the item (113), FIRE targets the unit (394) and FIRE confirms. Unit index 7
        // then holds item kind 0, the maximum rises by 20 and bag slot 0 empties.
        press(Phone.FIRE, 394);
        press(Phone.FIRE, 227);
        assertEquals("equipped", 0, units()[0][7]);
        assertEquals(max + 20, unitStats()[0][3]);
        assertEquals(-1, bag[0][0]);
        press(Phone.FIRE, 390);
        press(Phone.STAR, 20);
        phone.press(Phone.DOWN, Phone.DOWN);
        press(Phone.FIRE, 105);
        phone.press(Phone.UP, Phone.FIRE); // sell: the items menu sorts the bag, the item left is first
        press(Phone.FIRE, 106);
        press(Phone.FIRE, 227);
        // Funds were 17,000,000 after both purchases; selling one pays 250,000, a quarter of its
        // price.
        assertEquals(17000000 + 250000, funds());
        assertEquals(-1, bag[0][0]);
    }

    @Test
    public void slotMachineBetsSpinsStopsAndPaysAnItemOrSaysNoLuck() {
        toMap();
        // 200,000,000 covers twenty bets of 4,000,000 with room to spare.
        phone.set("GameData", "funds", 200000000);
        press(Phone.STAR, 20);
        phone.press(Phone.DOWN, Phone.DOWN);
        press(Phone.FIRE, 105);
        phone.press(Phone.DOWN, Phone.DOWN);
        press(Phone.FIRE, 114);
        // UP, UP, DOWN on the bet page sets 4,000,000 as lastSlot.
        phone.press(Phone.UP, Phone.UP, Phone.DOWN);
        assertEquals(4000000, phone.getInt("GameData", "lastSlot"));
        boolean won = false, lost = false;
        // The result is random: the loop runs up to 20 spins and stops early once it has seen both
        // a win and a loss.
        for (int spin = 0; spin < 20 && !(won && lost); spin++) {
            int before = funds();
            press(Phone.FIRE, 116);
            // The bet is taken when the reels start (116).
            assertEquals(before - 4000000, funds());
            phone.press(Phone.FIRE);
            phone.waitUntil("the result", () -> state() == 117 || state() == 118);
            byte[][] bag = (byte[][]) phone.get("GameData", "slotTable");
            if (state() == 117) {
                won = true;
                assertEquals("the prize goes into the bag", phone.getInt("GameData", "menuIndex"), bag[0][0]);
                // Emptying slot 0 after a win lets the next win be checked in the same slot and a
                // loss assert -1.
                bag[0][0] = -1;
            } else {
                lost = true;
                assertTrue(((String) phone.get("GameData", "messageText")).length() > 0);
                assertEquals(-1, bag[0][0]);
            }
            press(Phone.FIRE, 114);
        }
        assertTrue(won && lost);
    }

    @Test
    public void managementShowsFiguresSetsTheFeeCountsAndCompares() {
        toMap();
        recruit();
        // rankLevel 3 is day 4; score 5000 shows that the day's gain is added to the running
        // score.
        phone.set("GameData", "rankLevel", 3).set("GameData", "score", 5000);
        press(Phone.STAR, 20);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        press(Phone.FIRE, 102);
        int[] figures = (int[]) phone.get("GameData", "recordStats");
        assertEquals("residents", 1, figures[1]);
        assertEquals("residents of group 1", 1, figures[4]);
        assertEquals("days", 4, phone.getInt("GameData", "phaseTotal"));
        assertTrue("day 4 shows the town's score", phone.getInt("GameData", "scoreGain") > 0);
        assertEquals("and keeps the running score", 5000 + phone.getInt("GameData", "scoreGain"), phone.getInt("GameData", "score"));
        int[] area = areaName();
        // Phase 1 is the second map; two frames let the town info redraw.
        phone.set("GameData", "phase", 1).waitFrames(2);
        assertFalse("the town info names the area of the map in play", Arrays.equals(area, areaName()));
        phone.set("GameData", "phase", 0);
        phone.press(Phone.FIRE);
        // FIRE on the first page opens the map's info (120).
        press(Phone.FIRE, 120);
        assertEquals("About map 1", phone.get("GameData", "messageText"));
        press(Phone.SOFT_RIGHT, 102);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        press(Phone.FIRE, 121);
        assertEquals("one resident of kind 0", 1, ((byte[]) phone.get("GameData", "categoryCounts"))[0]);
        press(Phone.SOFT_RIGHT, 102);
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        press(Phone.FIRE, 122);
        assertEquals("Building group 1", phone.get("GameData", "messageText"));
        press(Phone.SOFT_RIGHT, 102);
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.DOWN);
        assertEquals("the fee page", 1, phone.getInt("GameData", "selectedMenu"));
        press(Phone.FIRE, 220);
        // Three RIGHTs and one LEFT leave two steps right, and the confirmed fee reads 3000.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        press(Phone.FIRE, 217);
        assertEquals("A high fee: fewer visitors, more money each.", phone.get("GameData", "messageText"));
        phone.press(Phone.FIRE);
        assertEquals(3000, phone.getInt("GameData", "baseRate"));
        press(Phone.FIRE, 102);
        press(Phone.RIGHT, 103);
        press(Phone.FIRE, 107);
        phone.press(Phone.RIGHT);
        assertEquals("expenses", 1, phone.getInt("GameData", "selectedMenu"));
        press(Phone.SOFT_RIGHT, 103);
        press(Phone.SOFT_RIGHT, 20);
        // rankLevel 5 is day 6, the first of a chapter, so opening management resets the score to
        // 0.
        phone.set("GameData", "rankLevel", 5);
        press(Phone.FIRE, 102);
        assertEquals("a chapter's first day starts its score", 0, phone.getInt("GameData", "score"));
    }

    @Test
    public void guideShowsTheRecipeBookAndTheHowTo() {
        toMap();
        press(Phone.STAR, 20);
        phone.press(Phone.UP);
        press(Phone.FIRE, 25);
        press(Phone.FIRE, 21);
        boolean[] unlocked = (boolean[]) phone.get("GameData", "achievements");
        // At the start, entries 0 and 3 are unlocked and entry 4 is still locked.
        assertTrue(unlocked[0] && unlocked[3] && !unlocked[4]);
        phone.press(Phone.RIGHT);
        assertEquals("second page", 3, phone.getInt("GameData", "selectedMenu"));
        press(Phone.SOFT_RIGHT, 25);
        phone.press(Phone.DOWN, Phone.FIRE);
        // soundLoaded is 1 while the how-to page is open and 0 once SOFT_RIGHT closes it.
        assertEquals("how to play", 1, phone.getInt("GameData", "soundLoaded"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, phone.getInt("GameData", "soundLoaded"));
        press(Phone.SOFT_RIGHT, 20);
        assertTrue(phone.errors.isEmpty());
    }

    @Test
    public void placementIsRefusedOnATakenCell() {
        toMap();
        phone.set("GameData", "baseRate", 0); // no visitor fees: only the commands move the money
        recruit();
        press(Phone.STAR, 20);
        press(Phone.FIRE, 100);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 395);
        // FIRE on the first unit's cell stays at 395 and pays nothing.
        press(Phone.FIRE, 395);
        assertEquals("nothing paid", 19000000, funds());
        // One RIGHT reaches free land, and placing goes on through the meter.
        phone.press(Phone.RIGHT);
        press(Phone.FIRE, 290);
        press(Phone.FIRE, 291);
        press(Phone.FIRE, 390);
        phone.press(Phone.LEFT); // back onto the first unit
        press(Phone.STAR, 20);
        press(Phone.FIRE, 100);
        press(Phone.RIGHT, 101);
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 392);
        // A structure on the unit's cell is refused as well, and the cell still holds 0.
        press(Phone.FIRE, 392);
        assertEquals(0, cell());
        // SOFT_RIGHT asks whether to stop placing (hint 5); Yes returns to the map with only the
        // two residents paid, 18,000,000 left and no structure.
        press(Phone.SOFT_RIGHT, 227);
        assertEquals("stop placing?", 5, phone.getInt("GameData", "hintId"));
        press(Phone.SOFT_LEFT, 390);
        assertEquals(18000000, funds());
        assertEquals(-1, structures()[0][0]);
    }

    @Test
    public void pricesAreCheckedAgainstTheMoney() {
        toMap();
        phone.set("GameData", "baseRate", 0); // no visitor fees: only the commands move the money
        // 50,000 is below every price tried here, so each purchase is refused with its own hint
        // and the funds never change.
        phone.set("GameData", "funds", 50000);
        press(Phone.STAR, 20);
        press(Phone.FIRE, 100);
        press(Phone.FIRE, 227);
        assertEquals("resident", 2, phone.getInt("GameData", "hintId"));
        press(Phone.FIRE, 100);
        press(Phone.RIGHT, 101);
        press(Phone.FIRE, 227);
        assertEquals("building", 6, phone.getInt("GameData", "hintId"));
        press(Phone.FIRE, 101);
        press(Phone.SOFT_RIGHT, 20);
        phone.press(Phone.DOWN, Phone.DOWN);
        press(Phone.FIRE, 105);
        phone.press(Phone.DOWN);
        press(Phone.FIRE, 113);
        press(Phone.FIRE, 227);
        assertEquals("item", 19, phone.getInt("GameData", "hintId"));
        press(Phone.FIRE, 113);
        press(Phone.SOFT_RIGHT, 105);
        phone.press(Phone.DOWN);
        press(Phone.FIRE, 114);
        press(Phone.FIRE, 227);
        assertEquals("slot machine", 34, phone.getInt("GameData", "hintId"));
        assertEquals(50000, funds());
        assertFalse(((byte[][]) phone.get("GameData", "slotTable"))[0][0] > -1);
    }

    @Test
    public void careStepsByThePlanAndStopsAtTheMaximum() {
        toMap();
        recruit();
        arrived(units()[0]);
        short max = unitStats()[0][3];
        // Health is set 4 below the maximum: a care step of 10 is capped at the maximum, and a
        // second FIRE leaves it there.
        unitStats()[0][2] = (short) (max - 4);
        press(Phone.POUND, 391);
        phone.press(Phone.FIRE).waitFrames(2);
        assertEquals("capped", max, unitStats()[0][2]);
        phone.press(Phone.FIRE).waitFrames(2);
        assertEquals(max, unitStats()[0][2]);
        press(Phone.SOFT_RIGHT, 390);
        press(Phone.STAR, 20);
        phone.press(Phone.DOWN);
        press(Phone.FIRE, 104);
        phone.press(Phone.UP, Phone.RIGHT); // the care plans, the second one
        press(Phone.FIRE, 227);
        press(Phone.SOFT_LEFT, 104);
        // currentTheme 1 records the second plan.
        assertEquals(1, phone.getInt("GameData", "currentTheme"));
        press(Phone.SOFT_RIGHT, 20);
        press(Phone.SOFT_RIGHT, 390);
        // Two POUNDs switch to mood care.
        press(Phone.POUND, 391);
        press(Phone.POUND, 391);
        units()[0][6] = 30;
        phone.press(Phone.FIRE).waitFrames(2);
        assertEquals("the second plan's mood step, not the free plan's 10", 30 + 15, units()[0][6]);
    }
}
