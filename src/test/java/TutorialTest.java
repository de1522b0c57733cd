import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J07: the tutorial the story offers: its lessons in order, a wrong move, and the way into the story. */
public class TutorialTest {
    private final SideModes game = new SideModes();
    private final Phone phone = game.phone;

    @After
    public void stop() {
        phone.close();
    }

    /** Left soft key on the offer: the banner (FIRE skips it), then the first lesson. */
    void toFirstLesson() {
        // A fresh start, not a restart.
        game.toTutorialOffer(false);
        phone.press(Phone.SOFT_LEFT);
        game.toState(260);
        phone.press('5');
        game.toState(263);
        // gameMode 2 is the tutorial; the story is 0, free play 1.
        assertEquals(2, game.get("gameMode"));
        assertEquals(0, game.get("lessonIndex"));
    }

    /** Skips ahead to the text of the given lesson (0..7), as if the ones before were done. */
    void toLesson(int lesson) {
        // With lessonIndex set, state 263 shows that lesson's text, as after a lesson's reward.
        phone.set("GameData", "lessonIndex", lesson);
        phone.call("GameLoop", "advanceState", (short) 263);
    }

    /** Lesson 2 (place a resident) on the map, with the money lesson 1 gives. */
    void toResidentLesson() {
        toFirstLesson();
        // The 8,000,000 G that lesson 1's chest gives.
        phone.set("GameData", "funds", 8000000);
        toLesson(1);
        // Two pages of lesson 2, then the map.
        phone.press('5', '5');
        game.toState(390);
    }

    /** From the map: commands, shop, the buildings' tab, the first building, Yes: placing it. */
    void toBuildingPlacement() {
        phone.press('*');
        game.toState(20);
        // 5 opens the shop; RIGHT goes to its buildings' tab.
        phone.press('5', Phone.RIGHT);
        game.toState(101);
        phone.press('5', Phone.SOFT_LEFT);
        game.toState(392);
    }

    @Test
    public void lessonOneOpensTheChestForTheStartMoneyAndLessonTwoFollows() {
        toFirstLesson();
        // The tutorial starts with no money; the chest brings the first.
        assertEquals(0, game.get("funds"));
        assertEquals("Lesson 1: Open a treasure chest.", game.page());
        phone.press('5');
        game.toState(264);
        assertEquals("Task: find the treasure chest on the map and open it with 5.", game.text("messageText"));
        phone.press('5');
        game.toState(390);
        // Four DOWNs reach entry 4, counted from 0, as the menu's cursor checked after closing
        // shows.
        phone.press('*', Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, '5'); // the commands' entry 4: the task again
        game.toState(264);
        phone.press('5');
        // The task shown from the menu closes back to the commands menu (20) on the same entry,
        // not to the map.
        assertEquals("back to the menu on its entry 4", "20 4", game.get("stateId") + " " + game.get("selectedMenu"));
        phone.press(Phone.SOFT_RIGHT);
        game.toState(390);
        phone.set("GameData", "baseRate", 0); // no visitor fees: only the chest brings money
        // the chest lies at column 2, row 16; the cursor starts at column 4, row 8
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals(2, game.get("cursorCol"));
        assertEquals(16, game.get("cursorRow"));
        phone.press('5');
        game.toState(261);
        assertEquals(8000000, game.get("funds"));
        assertEquals("Well done! You get 8,000,000 G to start your town.", game.text("messageText"));
        // Closed only after lastCommand reaches 2, as the other notices and rewards are.
        phone.waitUntil("the reward shown a moment", () -> game.get("lastCommand") >= 2);
        phone.press('5');
        game.toState(263);
        assertEquals(1, game.get("lessonIndex"));
        assertEquals("Lesson 2: Place a resident.", game.page());
        assertTrue("errors: " + phone.errors, phone.errors.isEmpty());
    }

    @Test
    public void theResidentSettlesInItsZoneAndTheNextLessonsBuildingGoesBesideIt() {
        toResidentLesson();
        phone.press('*');
        game.toState(20);
        phone.press('5');
        game.toState(100);
        phone.press('5');
        game.toState(227);
        phone.press(Phone.SOFT_LEFT);
        game.toState(395);
        phone.press(Phone.UP, Phone.UP, Phone.LEFT, '5'); // beside the road
        game.toState(290);
        phone.press('5');
        game.toState(291);
        phone.press('5');
        // Settling runs on game time, hence the longer wait; 43 is the notice it ends on.
        phone.waitUntil("the resident settled in its zone", 120000, () -> game.get("stateId") == 43);
        phone.waitUntil("the notice shown a moment", () -> game.get("lastCommand") >= 2);
        phone.press('5');
        game.toState(261);
        assertEquals("Well done! You get 2,000,000 G.", game.text("messageText"));
        phone.waitUntil("the reward shown a moment", () -> game.get("lastCommand") >= 2);
        phone.press('5');
        game.toState(263);
        assertEquals("Lesson 3: Build a building.", game.page());
        // Up to 10 presses, two frames apart, until the map (390) is back.
        for (int i = 0; i < 10 && game.get("stateId") != 390; i++) { // the lesson's pages, its picture, the task
            phone.press('5').waitFrames(2);
        }
        game.toState(390);
        toBuildingPlacement();
        // the cursor stands on the resident (column 4, row 5); rows are staggered, so LEFT goes up-left
        phone.press(Phone.LEFT, Phone.LEFT, '5'); // a free cell, but in no zone
        game.toState(227);
        assertEquals("Place it next to the marked building.", game.text("messageText"));
        phone.press('5');
        game.toState(392);
        // From the refused cell, RIGHT goes beside the resident.
        phone.press(Phone.RIGHT, '5'); // beside the resident, in its zone
        game.toState(390);
        // 44 is the notice of the finished building, also given a long wait.
        phone.waitUntil("the building finished", 120000, () -> game.get("stateId") == 44);
        phone.waitUntil("the notice shown a moment", () -> game.get("lastCommand") >= 2);
        phone.press('5');
        game.toState(261);
        // lessonIndex counts from 0, so 2 is lesson 3, whose reward this is.
        assertEquals(2, game.get("lessonIndex"));
        assertEquals("Well done! You get 4,000,000 G.", game.text("messageText"));
        assertTrue("errors: " + phone.errors, phone.errors.isEmpty());
    }

    @Test
    public void aBuildingInTheResidentLessonIsAWrongMoveThatEndsTheTutorial() {
        toResidentLesson();
        toBuildingPlacement();
        // Building when the lesson asks for a resident gives state 262, then 4, then the main menu
        // (3).
        phone.press(Phone.UP, Phone.UP, Phone.LEFT, '5'); // a free cell beside the road
        game.toState(262);
        assertEquals("That was not the task of this lesson. The tutorial ends here.", game.text("messageText"));
        phone.press('5');
        game.toState(4);
        phone.press('5');
        game.toScreen(3);
    }

    @Test
    public void theLastLessonLeadsIntoTheStoryFromDayOne() {
        toFirstLesson();
        // Index 7 is the last lesson, shown as Lesson 8.
        toLesson(7);
        assertEquals("Lesson 8: That is all you need to know. The story starts now.", game.page());
        game.readThrough(263);
        game.toState(240);
        // The story begins from day 1 as a new story does: gameMode 0, phase 0 and 20,000,000 G.
        assertEquals(0, game.get("gameMode"));
        assertEquals(0, game.get("rankLevel"));
        assertEquals(0, game.get("phase"));
        assertEquals(20000000, game.get("funds"));
    }

    /** A story saved, the tutorial's banner, quit, the save continued: its evening banner loads its own pieces. */
    @Test
    public void theEveningOfAGameContinuedAfterTheTutorialShowsItsOwnBanner() {
        game.toFirstDay(false);
        phone.waitFrames(3).press('5');
        game.toState(390);
        // The soft keys take presses only after a couple of frames on the map.
        phone.waitFrames(2).press(Phone.SOFT_RIGHT, Phone.DOWN, '5', Phone.SOFT_LEFT); // in-game menu: save
        game.toState(8);
        phone.press('5', Phone.UP, '5', Phone.SOFT_LEFT); // quit
        game.toScreen(3);
        // With a save the cursor starts on Continue; UP goes to New.
        phone.press(Phone.UP, '5', '5', Phone.FIRE); // New, the story, over the save
        game.toState(0);
        phone.press('5');
        game.toState(50);
        phone.press(Phone.SOFT_LEFT); // the tutorial
        game.toState(260);
        phone.press('5');
        game.toState(263);
        // Leaves the lesson's text for the map.
        phone.press(Phone.SOFT_RIGHT, '5');
        game.toState(390);
        phone.waitFrames(2).press(Phone.SOFT_RIGHT, Phone.UP, '5', Phone.SOFT_LEFT); // quit
        game.toScreen(3);
        phone.press('5', '5'); // Continue, the save
        game.toState(390);
        // As in StoryPlay.endDay: unitLevel at maxEnergy ends the day.
        phone.set("GameData", "unitLevel", game.get("maxEnergy")); // the day's end
        game.toState(241);
        // One frame on the banner (241) so its pieces are loaded before imagesC is read.
        phone.waitFrames(1);
        Object piece = ((Object[]) phone.get("GameData", "imagesC"))[0];
        assertEquals("the evening's first piece, not the tutorial's", 243 + 9, phone.member(piece, "resourceId"));
        game.toState(249);
    }
}
