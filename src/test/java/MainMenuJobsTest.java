/*
 * Covers the main menu's jobs by pressing keys and reading GameData fields. Options change sound,
 * language, speed and hints and are written to option.dat on leaving; help topics scroll and show
 * pictures; About shows the MIDlet-Version property; More games hands gmg_url to the phone; Exit
 * asks before closing. toMainMenu and go chain presses with waits on prevScreen in mode 0, so each
 * step starts only once the screen before it is up. Two tests restart the game to check that
 * option.dat is read back or rebuilt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** J10-J14: options, help, about, more games and exit, played from the main menu. */
public class MainMenuJobsTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.close();
    }

    int get(String field) {
        return phone.getInt("GameData", field);
    }

    void waitScreen(int screen) {
        phone.waitUntil("screen " + screen, () -> get("mode") == 0 && get("prevScreen") == screen);
    }

    /** From the start (logos skipped, first language, sound on, a key on the title) to the main menu. */
    void toMainMenu() {
        phone.start().set("GameData", "waveLevel", 45);
        waitScreen(82);
        phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        waitScreen(1);
        phone.press('5');
        waitScreen(3);
    }

    /** Presses the keys, then waits for the screen they lead to. */
    void go(int screen, int... keys) {
        // All keys go in one batch, and only the screen reached at the end is waited for.
        phone.press(keys);
        waitScreen(screen);
    }

    String text() {
        return (String) phone.get("GameData", "messageText");
    }

    int picture(int k) {
        // Gives -1 for an empty slot, the state the picture page leaves behind.
        Object image = ((Object[]) phone.get("GameData", "characterImages"))[k];
        return image == null ? -1 : (Integer) phone.member(image, "resourceId");
    }

    @Test
    public void optionsSetSoundLanguageSpeedAndHintsAndBackSavesThem() {
        toMainMenu();
        // DOWN, FIRE from New opens Options (33); RIGHT on its first row turns sound off and stops
        // the current clip at once.
        go(33, Phone.DOWN, Phone.FIRE);
        phone.press(Phone.RIGHT);
        assertEquals("sound off", 0, get("audioOn"));
        assertNull("nothing plays any more", phone.get("SoundClip", "current"));
        // The language row opens the language list (82), and choosing there returns to Options
        // instead of the sound prompt.
        go(82, Phone.DOWN, Phone.FIRE);
        go(33, Phone.DOWN, Phone.FIRE);
        assertEquals("the language list comes back to the options", 1, get("selectedLanguage"));
        // Speed is kept as index 0 to 4 for speeds 1 to 5. From index 2 (speed 3) three LEFTs give
        // 1, 0 and then wrap to 4.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("speed 3 down past 1 wraps to 5", 4, get("gameSpeed"));
        phone.press(Phone.RIGHT);
        assertEquals("up past 5 wraps to 1", 0, get("gameSpeed"));
        // RIGHT moves to index 1, DOWN to the hints row, and FIRE turns hints off (tutorialDone
        // 1).
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("speed 2", 1, get("gameSpeed"));
        assertEquals("hints off", 1, get("tutorialDone"));
        go(3, Phone.SOFT_RIGHT);
        assertEquals("back on Options", 1, get("screenIndex"));
        byte[] record = (byte[]) phone.call("ResourceArchive", "readRecord", "option.dat");
        // Within option.dat, byte 1 holds sound, byte 2 the speed index, byte 4 hints and byte 63
        // the language, all written when Options is left.
        assertArrayEquals("sound, speed, hints", new byte[] {0, 1, 1}, new byte[] {record[1], record[2], record[4]});
        assertEquals("language", 1, record[63]);
    }

    @Test
    public void aNewStartReadsTheOptionsBack() {
        // The fields are set and saved directly, without going through the screens.
        phone.start().set("GameData", "audioOn", false).set("GameData", "gameSpeed", 4)
                .set("GameData", "tutorialDone", true).set("GameData", "selectedLanguage", 2);
        phone.call("GameData", "saveOptions");
        phone.restart().set("GameData", "waveLevel", 45);
        // Screen 81 rather than 82 shows the language came from the record.
        phone.waitUntil("the sound prompt, the language being known", () -> get("prevScreen") == 81);
        assertEquals(0, get("audioOn"));
        assertEquals(4, get("gameSpeed"));
        assertEquals(1, get("tutorialDone"));
        assertEquals(2, get("selectedLanguage"));
    }

    @Test
    public void withoutAnOptionRecordTheLanguageIsAskedAndDefaultsAreWritten() {
        phone.start().set("GameData", "waveLevel", 45);
        waitScreen(82);
        phone.press(Phone.FIRE);
        // Choosing on the list already writes the language to byte 63.
        assertEquals("the language is kept", 0, ((byte[]) phone.call("ResourceArchive", "readRecord", "option.dat"))[63]);
        // With the record gone, the next start has language -1, so the list is shown, and it uses
        // speed index 2 and hints on. It also writes a new 66-byte record holding those values.
        phone.call("ResourceArchive", "deleteRecord", "option.dat");
        phone.restart().set("GameData", "waveLevel", 45);
        waitScreen(82);
        assertEquals(-1, get("selectedLanguage"));
        assertEquals("speed 3", 2, get("gameSpeed"));
        assertEquals("hints on", 0, get("tutorialDone"));
        byte[] record = (byte[]) phone.call("ResourceArchive", "readRecord", "option.dat");
        assertEquals(66, record.length);
        assertEquals(2, record[2]);
        assertEquals(-1, record[63]);
    }

    @Test
    public void helpShowsItsFiveTopicsAndBackLeadsOut() {
        toMainMenu();
        // Help is two DOWNs from New. Its five topics are screens 50 to 54, and each return to the
        // topic list keeps the cursor on the last topic, so one DOWN reaches the next.
        go(32, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        go(50, Phone.FIRE);
        assertTrue(text(), text().startsWith("A small town") && text().endsWith("finish the story."));
        phone.press(Phone.DOWN, Phone.DOWN);
        // animFrame counts the scrolled lines: two DOWNs give 2, and one UP brings it back to 1.
        assertEquals("the story scrolls", 2, get("animFrame"));
        phone.press(Phone.UP);
        assertEquals(1, get("animFrame"));
        go(32, Phone.SOFT_RIGHT);
        go(51, Phone.DOWN, Phone.FIRE);
        assertEquals(1350, picture(0));
        assertEquals(1351, picture(1));
        BufferedImage shot = phone.screenshot();
        // The points 20 above and 40 below y 160 in column 120 fall on the top and bottom
        // pictures, each with its own colour.
        assertEquals("the top picture", 0xe0a060, shot.getRGB(120, 160 - 20) & 0xffffff);
        assertEquals("the bottom picture", 0x60a0e0, shot.getRGB(120, 160 + 40) & 0xffffff);
        go(32, Phone.SOFT_RIGHT);
        // Leaving the page empties the picture slot.
        assertEquals(-1, picture(0));
        go(52, Phone.DOWN, Phone.FIRE);
        // menuIndex is 1 while RIGHT is held and -1 once it is released.
        phone.keyDown(Phone.RIGHT);
        assertEquals("the right keys light up", 1, get("menuIndex"));
        phone.keyUp(Phone.RIGHT);
        assertEquals(-1, get("menuIndex"));
        go(32, Phone.SOFT_RIGHT);
        go(53, Phone.DOWN, Phone.FIRE);
        // Topic 53 has a sub-page (60) whose text is text id 401.
        go(60, Phone.DOWN, Phone.FIRE);
        assertEquals(phone.call("GameData", "readText", 401), text());
        go(53, Phone.SOFT_RIGHT);
        go(32, Phone.SOFT_RIGHT);
        go(54, Phone.DOWN, Phone.FIRE);
        // UP from the top of the list wraps to its last entry, the last tips.
        go(61, Phone.UP, Phone.FIRE);
        assertTrue("the last tips, under their heading", text().startsWith("More tips:||Special guests"));
        go(54, Phone.SOFT_RIGHT);
        go(32, Phone.SOFT_RIGHT);
        assertEquals("back on Tips", 4, get("selectedMenu"));
        go(3, Phone.SOFT_RIGHT);
        assertEquals("back on Help", 2, get("screenIndex"));
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() {
        // The property is set before the start so the About text includes it.
        phone.property("MIDlet-Version", "4.5.6");
        toMainMenu();
        // Without gmg_url, UP from New wraps to Exit (4) and then to About (3).
        go(56, Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue(text(), text().startsWith("Nory|Version 4.5.6||"));
        go(3, Phone.SOFT_RIGHT);
        assertEquals("back on About", 3, get("screenIndex"));
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheJadAddress() {
        phone.property("gmg_url", "http://127.0.0.1:8000/");
        toMainMenu();
        assertEquals("More games", ((String[]) phone.get("GameData", "labels"))[5]);
        // With gmg_url set, two UPs stop on More games at cursor index 4.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        // platformRequests records every address handed to the phone.
        assertEquals(Arrays.asList("http://127.0.0.1:8000/"), phone.platformRequests);
        assertEquals("the phone opens it while the game goes on", 3, get("prevScreen"));
    }

    @Test
    public void noOnTheQuitPromptAfterTheBrowserCancelsTheRequest() {
        phone.property("gmg_url", "http://127.0.0.1:8000/");
        toMainMenu();
        phone.call("GameData", "setScreen", 85); // where a phone that must close the game first leads
        // No returns to the menu and sends a null request, which cancels the one still pending.
        go(3, Phone.SOFT_RIGHT);
        assertEquals(Arrays.asList((String) null), phone.platformRequests);
        assertEquals("back on More games", 4, get("screenIndex"));
    }

    @Test
    public void exitAsksFirstThenYesClosesTheGame() {
        toMainMenu();
        // SOFT_RIGHT on the menu opens the quit prompt (80) directly; SOFT_RIGHT there answers No
        // and returns with Exit selected.
        go(80, Phone.SOFT_RIGHT);
        go(3, Phone.SOFT_RIGHT);
        assertEquals("No: back on Exit", 4, get("screenIndex"));
        go(80, Phone.FIRE);
        // '5' is ignored on the prompt, which stays open.
        phone.press('5');
        assertEquals("5 is not Yes", 80, get("prevScreen"));
        Object canvas = phone.get("GameCanvas", "instance");
        phone.onEventThread(() -> { // Yes closes the game: no frame comes after it to wait for
            // setAccessible lets the reflective call reach keyPressed even if it is not public.
            Method keyPressed = canvas.getClass().getMethod("keyPressed", int.class);
            keyPressed.setAccessible(true);
            return keyPressed.invoke(canvas, Phone.SOFT_LEFT);
        });
        // running() turning false is the only sign that Yes closed the game.
        phone.waitUntil("the game to close", () -> !phone.running());
    }
}
