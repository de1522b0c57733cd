import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** J24: the minigames offered between days: A, nine holes hit with keys 1-9; B, three symbols matched with 1-9. */
public class MinigameTest {
    /**
     * SideModes owns the Phone, so stop closes the one the game runs in.
     */
    private final SideModes game = new SideModes();
    private final Phone phone = game.phone;

    @After
    public void stop() {
        phone.close();
    }

    /** Per hole (A) or card (B): {state, ...}; row 8 of B: {answers given, bar}. */
    byte[][] cells() {
        return (byte[][]) phone.get("GameData", "cellHistory");
    }

    int holeIn(int state) {
        for (int i = 0; i < 9; i++) {
            if (cells()[i][0] == state) {
                return i;
            }
        }
        return -1;
    }

    /** B: the key of the bottom card that shows (or, if not wanted, does not show) the next symbol of the top row. */
    int answer(boolean right) {
        byte[][] c = cells();
        for (int card = 0; card < 3; card++) {
            // c[8][0], the number of answers given, picks the top-row column whose symbol is next.
            // Column 4 holds each bottom card's symbol, and column 2 of rows 3 to 5 holds each
            // card's key index.
            if ((c[card][4] == c[c[8][0]][1]) == right) {
                // Index 0 is key '1', so index 2 gives '3'.
                return '1' + c[3 + card][2];
            }
        }
        // Thrown when every card matches, or none does, whichever was not wanted.
        throw new AssertionError("no card");
    }

    /** The offer after the given day, accepted: the instructions the first time, then the game. */
    void accept(int day, int instructions, String firstPage, int start) {
        game.endDay(day);
        phone.press(Phone.SOFT_LEFT);
        game.toState(instructions);
        assertEquals(firstPage, game.page());
        game.readThrough(instructions);
        game.toState(start);
    }

    @Test
    public void minigameAHitsTheTargetsWithTheNumberKeysAndPaysForThem() {
        game.toFirstDay(false);
        int funds = game.get("funds");
        accept(1, 31, "Minigame: nine holes, one for each key 1 to 9.", 11);
        assertEquals("the instructions are marked as seen", 1, game.option(12));
        assertEquals(2, game.get("alertLevel"));
        phone.waitUntil("a target out of its hole", () -> holeIn(3) >= 0);
        int hole = holeIn(3);
        // The score must stay 0 through the first two hits. Only the third beats the target.
        for (int hit = 0; hit < 3; hit++) {
            assertEquals("a target takes three hits", 0, game.get("totalScore"));
            phone.waitUntil("the target back up", () -> cells()[hole][0] == 3);
            // Hole 0 is key '1' and hole 8 is key '9'.
            phone.press('1' + hole);
        }
        phone.waitUntil("the target beaten", () -> cells()[hole][0] == 5);
        assertEquals(1, game.get("totalScore"));
        // a key on a hole where a target only peeks out costs a life; the game ends after the third
        for (int i = 0; i < 300 && game.get("stateId") == 11; i++) {
            int peeking = holeIn(2);
            if (peeking >= 0) {
                phone.press('1' + peeking);
            } else {
                phone.waitFrames(1);
            }
        }
        game.toState(12);
        assertEquals(-1, game.get("alertLevel"));
        int score = game.get("totalScore");
        phone.press('5');
        game.toState(240);
        // Each point pays 50000, so a score of 2 adds 100000.
        assertEquals(funds + score * 50000, game.get("funds"));

        game.endDay(1);
        phone.press(Phone.SOFT_LEFT);
        phone.waitUntil("the game", () -> game.get("stateId") == 10 || game.get("stateId") == 31);
        // Option 12 was set the first time, so state 31 is skipped from now on.
        assertEquals("no instructions the second time", 10, game.get("stateId"));
        assertTrue("errors: " + phone.errors, phone.errors.isEmpty());
    }

    @Test
    public void minigameBMatchesTheSymbolsInOrderAndPaysThreeForARound() {
        game.toFirstDay(false);
        int funds = game.get("funds");
        accept(2, 32, "Minigame: remember the three pictures.", 15);
        assertEquals(1, game.option(13));
        for (int i = 0; i < 3; i++) {
            assertEquals(i, cells()[8][0]);
            phone.press(answer(true));
        }
        assertEquals(16, game.get("stateId"));
        assertEquals(3, game.get("totalScore"));
        // the bar filling up costs a life, so does a wrong card; with none left, the result
        game.toState(15);
        phone.waitUntil("the bar full", () -> game.get("stateId") == 17);
        assertEquals(100, cells()[8][1]);
        assertEquals(1, game.get("alertLevel"));
        // After the bar took one life, alertLevel goes 1, then 0, then -1 over two wrong cards.
        for (int lives = 0; lives >= -1; lives--) {
            game.toState(15);
            phone.press(answer(false));
            assertEquals(17, game.get("stateId"));
            assertEquals(lives, game.get("alertLevel"));
        }
        game.toState(18);
        phone.press('5');
        game.toState(240);
        // Three matches pay 50000 each. Lost lives cost no money.
        assertEquals(funds + 3 * 50000, game.get("funds"));
    }
}
