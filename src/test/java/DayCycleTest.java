/*
 * Plays the day cycle through the Phone harness and the StoryPlay helper. The first test runs a
 * story from the first map through the end of chapter 1 and the start of chapter 2, then to the
 * ending and the free-play unlock. The second computes one in-game hour and a day's close on
 * hand-set arrays. The third checks the rank table. Most steps set GameData fields such as
 * rankLevel or funds to jump ahead, then wait on state ids, so each step relies on the state the
 * step before left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J23 the day cycle, played from the start to the ending (it unlocks free play, J08); a day's money and the ranks. */
public class DayCycleTest {
    private final Phone phone = new Phone();
    /**
     * Built on the same phone, so presses through either object reach one running game.
     */
    private final StoryPlay play = new StoryPlay(phone);

    /**
     * Runs after every test, passed or failed, so no game is left running into the next test.
     */
    @After
    public void stop() {
        phone.close();
    }

    @Test
    public void daysRunFromBriefingToReportRankUpChaptersAndTheEnding() {
        // A base rate of 0 keeps visitor fees out, so incomeTotal stays 0 while visitors arrive;
        // raising it to 2000 two steps later makes the first fee show as a rise above 0.
        play.newStory().toMap().set("baseRate", 0);
        int clock = play.get("unitLevel");
        play.playUntil("visitors", () -> play.get("incomeTotal") == 0 && play.get("multiplier") > 0);
        play.set("baseRate", 2000).playUntil("a visitor's fee", () -> play.get("incomeTotal") > 0);
        assertTrue("the clock moves", play.get("unitLevel") > clock);
        int income = play.get("incomeTotal");
        int date = play.get("season");
        // 2999 is below 3001, the first score the rank table below maps to index 1. The report's
        // gain of at least 2000 lifts it to at least 4999, so rank 2 (index 1) appears.
        play.set("score", 2999).endDay();
        assertEquals("day 2 comes", 1, play.get("rankLevel"));
        // The date wraps at 30: a date of 30 gives 30 % 30 + 1 = 1, any other date just adds one.
        assertEquals("the HUD's date moves on", date % 30 + 1, play.get("season"));
        play.report();
        assertEquals(0, play.get("dailyCost"));
        assertTrue(play.get("valueTemp") >= income);
        assertTrue(play.get("scoreGain") >= 2000);
        play.state(24);
        assertEquals("rank 2", 1, play.get("rankIndex"));
        // FIRE, SOFT_RIGHT and FIRE step past the rank screen, the screen at state 80 and the
        // briefing at state 240, each pressed only once its state is up.
        phone.press(Phone.FIRE);
        play.state(80).phone.press(Phone.SOFT_RIGHT);
        play.state(240).phone.waitFrames(3).press(Phone.FIRE);
        play.playUntil("the map", () -> play.get("stateId") == 390);
        assertEquals("autosave of day 2", 1, play.get("lastChoice"));

        // rankLevel counts from 0, so 1 was day 2. Setting 4 (day 5) and ending the day closes
        // chapter 1, and the next day, rankLevel 5, is day 6.
        play.set("rankLevel", 4).endDay().report();
        play.state(3);
        assertEquals("end of chapter 1", 1, play.get("resultCode"));
        // FIRE is pressed only while the chapter-1 result is still shown; the wait ends once mode
        // 1 shows result code 2 at state 3.
        phone.waitUntil("chapter 2", 20000, () -> {
            if (play.get("mode") == 1 && play.get("resultCode") == 1) {
                phone.press(Phone.FIRE);
            }
            return play.get("mode") == 1 && play.get("resultCode") == 2 && play.get("stateId") == 3;
        });
        assertEquals(1, play.get("phase"));
        // The new chapter starts with its own 70,000,000 rather than the money carried from
        // chapter 1.
        assertEquals(70000000, play.get("funds"));
        play.fireUntil(240);
        assertEquals("day 6", 5, play.get("rankLevel"));
        phone.waitFrames(3).press(Phone.FIRE);
        play.playUntil("the new map", () -> play.get("stateId") == 390);

        // Map 3, stage 1, day 15 and 150,000,000 lead the day's end to the goal text and then to
        // the ending.
        play.set("phase", 2).set("stage", 1).set("rankLevel", 14).set("funds", 150000000).endDay().report();
        play.state(3);
        assertEquals("You reached the goal. Nory is the finest town in the land!",
                ((String[]) phone.get("GameData", "currentText"))[0]);
        phone.waitUntil("the ending", 20000, () -> {
            // '5' is pressed only until autoPlay turns 1, after which the wait just watches for
            // state 1200.
            if (play.get("autoPlay") == 0) {
                phone.press('5');
            }
            return play.get("mode") == 1 && play.get("stateId") == 1200;
        });
        assertEquals("free play unlocked", 1, play.get("autoPlay"));
        // Byte 9 of the option record holds the free-play flag set by the ending.
        assertEquals(1, ((byte[]) play.call("ResourceArchive", "readRecord", "option.dat"))[9]);
        phone.press(Phone.FIRE);
        play.screen(3);
        // Screen 81 after the restart shows the options were read, and autoPlay can only be 1
        // there if it was written to option.dat.
        phone.restart();
        phone.waitUntil("options read", () -> play.get("prevScreen") == 81);
        assertEquals("kept in option.dat", 1, play.get("autoPlay"));
        play.noErrors();
    }

    @Test
    public void aDayEarnsFromResidentsAndBuildingsAndPaysTheUpkeep() {
        phone.start();
        play.screen(82).call("GameLoop", "resetGame", false);
        // The arrays are written on the game's event thread, so the edit lands between frames.
        phone.onEventThread(() -> {
            byte[][] units = (byte[][]) phone.get("GameData", "buildings");
            // Index 1 holds status 8 (at work) and index 6 holds the mood, 50.
            units[0] = new byte[] { 0, 8, 0, 3, 4, 8, 50, -1, -1, -1, -1, 0 };
            byte[][] built = (byte[][]) phone.get("GameData", "residents");
            built[0] = new byte[] { 0, 8, 3, 0, 0, -1, -1, 0 };
            short[][] condition = (short[][]) phone.get("GameData", "residentStats");
            // Index 2 holds 75 of the maximum 150 at index 3, which is the 50 % in the comment
            // below.
            condition[0] = new short[] { 0, 0, 75, 150 };
            return null;
        });
        // weatherLevel 0 gives the plain rate (7 is the festival below), income starts at 0, and
        // currentTheme 1 is care plan 1, whose upkeep shows at the day's close.
        play.set("weatherLevel", 0).set("incomeTotal", 0).set("currentTheme", 1);
        int funds = play.get("funds");
        play.call("EffectPainter", "hour");
        // resident kind 0: 100,000 a day, a tenth an hour, at mood 50 %; building kind 0: 10,000 a day at 50 %
        assertEquals(5000 + 500, play.get("incomeTotal"));
        assertEquals(funds + 5500, play.get("funds"));
        // One hour lowers the mood by one.
        assertEquals("the mood wears", 49, ((byte[][]) phone.get("GameData", "buildings"))[0][6]);
        play.set("weatherLevel", 7);
        play.call("EffectPainter", "hour");
        // At the lower mood of 49 the resident earns 10,000 × 49 % = 4,900, and weather 7 doubles
        // the whole hour.
        assertEquals("a festival pays double", 5500 + 2 * (4900 + 493), play.get("incomeTotal"));
        play.call("EffectPainter", "closeDay");
        assertEquals("upkeep of a resident, a building and care plan 1", 50000 + 20000 + 100000, play.get("dailyCost"));
        assertEquals("the day's income for the report", 5500 + 2 * (4900 + 493), play.get("valueTemp"));
        // Funds after the close: the start plus both hours' income minus the 170,000 upkeep.
        // valueTemp keeps the income for the report, and incomeTotal starts again at 0.
        assertEquals(funds + 5500 + 2 * (4900 + 493) - 170000, play.get("funds"));
        assertEquals("a new day", 0, play.get("incomeTotal"));
    }

    @Test
    public void ranksFollowTheScoreThresholdsAndGradesThePopularity() {
        phone.start();
        // Each pair is a score and the rankIndex expected for it. 3000 is still 0 and 3001 is 1;
        // 30000 is 7 and 30001 reaches the top index 8, where 2,000,000,000 stays too.
        int[][] cases = { { 0, 0 }, { 3000, 0 }, { 3001, 1 }, { 16000, 4 }, { 30000, 7 }, { 30001, 8 }, { 2000000000, 8 } };
        for (int[] c : cases) {
            play.set("score", c[0]).call("GameData", "computeRank");
            assertEquals("score " + c[0], c[1], play.get("rankIndex"));
        }
        // At the edges checked, approval 33 grades 0, 34 to 66 grade 1 and 67 grades 2.
        int[][] grades = { { 33, 0 }, { 34, 1 }, { 66, 1 }, { 67, 2 } };
        for (int[] g : grades) {
            play.set("approval", g[0]).call("GameData", "computeRank");
            assertEquals("popularity " + g[0], g[1], play.get("threatLevel"));
        }
    }
}
