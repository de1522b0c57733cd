/*
 * Checks free play through SideModes, whose phone this class shares. The main-menu entry only
 * moves the cursor once autoPlay is set, and otherwise shows a locked message. The chosen map
 * starts in gameMode 1 with 20,000,000, and its intro page (state 252) appears only the first
 * time, as option 14 records. The first test starts the game twice, and the second start relies on
 * the option the first one wrote.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J08: free play, locked until the story's ending; a map of three, its intro once, its starting money. */
public class FreePlayTest {
    private final SideModes game = new SideModes();
    private final Phone phone = game.phone;

    @After
    public void stop() {
        phone.close();
    }

    /** Main menu: New, the free-play entry, the map list. */
    void toMapChoice() {
        // Needs autoPlay already set: without it DOWN opens the locked message on screen 34
        // instead of moving the cursor, as lockedUntilTheEnding shows.
        phone.press('5');
        game.toScreen(30);
        phone.press(Phone.DOWN);
        assertEquals("unlocked: DOWN moves to the free-play entry", 1, game.get("menuIndex"));
        phone.press('5');
        game.toScreen(40);
    }

    @Test
    public void theChosenMapIsPlayedWithItsMoneyAndTheIntroShownOnlyOnce() {
        game.toMainMenu(false);
        phone.set("GameData", "autoPlay", true); // as the ending leaves it
        toMapChoice();
        // DOWN then '5' picks the second map, which phase 1 confirms below.
        phone.press(Phone.DOWN, '5');
        game.toState(252);
        assertEquals("Free play: build the town you like. There are no story events.", game.page());
        game.readThrough(252);
        game.toState(380);
        assertEquals("the starting money (read before the town's life starts)", 20000000, game.get("funds"));
        phone.press('5');
        game.toState(390);
        assertEquals(1, game.get("gameMode"));
        assertEquals("the second map", 1, game.get("phase"));
        assertEquals("the intro is marked as seen", 1, game.option(14));

        game.toMainMenu(true);
        toMapChoice();
        // '5' takes the first map this time, and with option 14 already set the game goes straight
        // to the banner at 380 without the intro.
        phone.press('5');
        phone.waitUntil("the intro or the banner", 20000,
                () -> game.get("mode") == 1 && (game.get("stateId") == 252 || game.get("stateId") == 380));
        assertEquals("no intro the second time", 380, game.get("stateId"));
        assertEquals(0, game.get("phase"));
        assertTrue("errors: " + phone.errors, phone.errors.isEmpty());
    }

    /** The ending's unlock, kept for the next starts, is played in DayCycleTest. */
    @Test
    public void lockedUntilTheEnding() {
        game.toMainMenu(false);
        phone.press('5');
        game.toScreen(30);
        phone.press(Phone.DOWN);
        game.toScreen(34);
        assertEquals("Free play opens when you finish the story.", game.text("messageText"));
        // '5' closes the message, and the cursor is left on the first entry, index 0.
        phone.press('5');
        game.toScreen(30);
        assertEquals(0, game.get("menuIndex"));
    }
}
