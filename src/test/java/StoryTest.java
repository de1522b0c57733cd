/*
 * Plays story games through StoryPlay, which wraps this test's Phone. The first test follows New
 * through the loading bar, the prologue, the declined tutorial offer and the day-1 briefing to the
 * map. It then restarts, where New stops on screen 29 before the prologue. The second forces day
 * 15 with too little money and follows the game-over texts back to the main menu. The third calls
 * the story lookup directly while changing the day, the funds and the game mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** J06 new story game and J28 game over, played from the start; the story table's lookup. */
public class StoryTest {
    private final Phone phone = new Phone();
    private final StoryPlay play = new StoryPlay(phone);

    @After
    public void stop() {
        phone.close();
    }

    @Test
    public void newStoryLoadsThePrologueTheFirstEventDayOneAndTheMap() {
        play.newStory();
        // Right after New the game is in mode 2, with nextMode 3 set for after the loading.
        assertEquals("the loading bar", 2, play.get("mode"));
        assertEquals(3, play.get("nextMode"));
        play.state(0);
        // The prologue's first page must equal entry 0 of string table 720.
        assertEquals("prologue text", ((String[]) play.call("GameData", "readStringArray", 720))[0],
                ((String[]) phone.get("GameData", "currentText"))[0]);
        phone.press(Phone.FIRE);
        play.state(50);
        assertEquals("the story table's first row: the tutorial offer", 0, play.get("resultCode"));
        phone.press(Phone.SOFT_RIGHT);
        play.state(240);
        assertEquals("day 1", 0, play.get("rankLevel"));
        phone.waitFrames(3).press(Phone.FIRE);
        play.state(390);
        // Reaching the map must have written this record.
        assertNotNull("the autosave", play.call("ResourceArchive", "readRecord", "norysavedata.1"));
        assertEquals(20000000, play.get("funds"));
        assertEquals(100, play.get("approval"));
        BufferedImage map = phone.screenshot();
        // Colors are read with alpha masked off at two points of the screenshot.
        assertEquals("a road (column 2) on the ground", 0x9a8a6a, map.getRGB(70, 100) & 0xffffff);
        assertEquals("free land", 0x4a7a3a, map.getRGB(40, 100) & 0xffffff);

        phone.restart();
        // After the restart the store still holds the autosave, so New stops on screen 29, and
        // SOFT_LEFT goes on into the prologue.
        play.newStory().screen(29);
        phone.press(Phone.SOFT_LEFT);
        play.state(0);
        play.noErrors();
    }

    @Test
    public void missingTheGoalOnDayFifteenEndsTheGame() {
        play.newStory().toMap();
        // rankLevel 14 is day 15. endDay runs the clock to its end, and report passes the day's
        // results.
        play.set("phase", 2).set("stage", 1).set("rankLevel", 14).set("funds", 1000).endDay().report();
        play.state(242);
        assertEquals("game over row", 6, play.get("resultCode"));
        phone.press(Phone.FIRE);
        // State 9 leads by FIRE pages to state 4, whose FIRE returns to the main menu.
        play.state(9).fireUntil(4);
        phone.press(Phone.FIRE);
        play.screen(3);
        play.noErrors();
    }

    @Test
    public void storyLookupTakesTheRowOfPhaseStageAndDay() {
        play.newStory().state(0);
        assertEquals(0, play.storyRow(0, 0));
        assertArrayEquals(new String[] { "Welcome to Nory! The town is yours to run." },
                (String[]) phone.get("GameData", "currentText"));
        play.set("rankLevel", 3);
        assertEquals("no event on day 4", -1, play.storyRow(0, 0));
        assertEquals(-1, play.get("resultCode"));
        play.set("rankLevel", 5);
        assertEquals("end of chapter 1", 1, play.storyRow(0, 0));
        assertEquals("chapter 2 starts", 2, play.storyRow(1, 0));
        // On day 16 of phase 2, stage 1, the funds decide: 100000000 gives row 8 and one less
        // gives row 6.
        play.set("rankLevel", 15).set("funds", 100000000);
        assertEquals("goal reached: on to its text", 8, play.storyRow(2, 1));
        play.set("funds", 99999999);
        assertEquals("goal missed: game over", 6, play.storyRow(2, 1));
        // Setting gameMode to 1 makes the same call return -1.
        play.set("gameMode", 1);
        assertEquals("free play has no story", -1, play.storyRow(2, 1));
        assertTrue(play.get("mode") == 1);
    }
}
