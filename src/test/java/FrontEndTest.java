/*
 * Plays the front end from a cold start through Phone and follows the screens by reading GameData
 * fields: logos on screen 70, the language list on 82, the sound prompt on 81, the title on 1 and
 * the main menu on 3. The helpers wait on prevScreen in mode 0 and identify the playing clip or
 * shown image by resource id, so the checks compare ids rather than pixels. The last test calls
 * the archive readers directly for missing ids and table shapes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** J01-J05: splash, language, sound prompt, title and main menu, played from the start. */
public class FrontEndTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.close();
    }

    /**
     * prevScreen is read as the current screen by every wait in this class.
     */
    int screen() {
        return phone.getInt("GameData", "prevScreen");
    }

    void waitScreen(int screen) {
        // Mode 0 is required as well, since the map uses mode 1 with its own stateId numbers.
        phone.waitUntil("screen " + screen, () -> phone.getInt("GameData", "mode") == 0 && screen() == screen);
    }

    int playingClip() {
        Object clip = phone.get("SoundClip", "current");
        // Gives -1 when no clip is current, so a silent game can be asserted.
        return clip == null ? -1 : (Integer) phone.member(clip, "resourceId");
    }

    /** From the start to the main menu: first language, sound on, any key on the title. */
    void toMainMenu() {
        phone.start();
        waitScreen(82);
        // FIRE keeps the first language, SOFT_LEFT answers Yes to sound, and '5' is the key
        // pressed on the title.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        waitScreen(1);
        phone.press('5');
        waitScreen(3);
    }

    @Test
    public void splashShowsThreeLogosThenTheLanguageListAndWritesTheOptions() {
        phone.start();
        Set<Integer> logos = new LinkedHashSet<>();
        // Every poll while screen 70 shows records the image's resource id. The LinkedHashSet
        // drops the repeats from successive frames and keeps the order of first sight, so three
        // logos in turn give exactly three entries.
        phone.waitUntil("the language list", () -> {
            Object image = phone.get("GameData", "imageMain");
            if (image != null && screen() == 70) {
                logos.add((Integer) phone.member(image, "resourceId"));
            }
            return screen() == 82;
        });
        assertEquals("[57, 40, 39]", logos.toString());
        // The splash run alone is enough for option.dat to exist.
        assertNotNull(phone.call("ResourceArchive", "readRecord", "option.dat"));
    }

    @Test
    public void chosenLanguageIsKeptAndTheListSkippedAtTheNextStart() {
        phone.start();
        waitScreen(82);
        // Four DOWNs over three languages go 0 → 1 → 2 → 0 → 1.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("the cursor wraps over the three languages", 1, phone.getInt("GameData", "selectedMenu"));
        phone.press(Phone.FIRE);
        waitScreen(81);
        assertEquals(1, phone.getInt("GameData", "selectedLanguage"));
        assertEquals("Turn the sound on?", ((String[]) phone.get("GameData", "menuLabels"))[178]);
        // The restart keeps stored records, so the saved language sends the start past the list
        // straight to the sound prompt.
        phone.restart();
        phone.waitUntil("the sound prompt", () -> screen() == 81);
        assertEquals(1, phone.getInt("GameData", "selectedLanguage"));
    }

    @Test
    public void yesStartsTheTitleMusic() {
        phone.start();
        waitScreen(82);
        phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        waitScreen(1);
        assertEquals(1, phone.getInt("GameData", "audioOn"));
        assertEquals(424, playingClip());
    }

    @Test
    public void noKeepsSilent() {
        phone.start();
        waitScreen(82);
        phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        waitScreen(1);
        assertEquals(0, phone.getInt("GameData", "audioOn"));
        assertEquals(-1, playingClip());
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenuWithItsMusic() {
        toMainMenu();
        assertEquals(435, playingClip());
        assertEquals(0, phone.getInt("GameData", "screenIndex"));
    }

    @Test
    public void menuCursorSkipsContinueWithoutASaveAndComesBackToItsEntry() {
        toMainMenu();
        String[] labels = (String[]) phone.get("GameData", "labels");
        // labels holds six entries without the gmg_url property.
        assertEquals("no More games without gmg_url", 6, labels.length);
        phone.press(Phone.UP);
        // Three DOWNs from 4 wrap through 0 and 1 to 2, Help.
        assertEquals("wraps to Exit, Continue being hidden", 4, phone.getInt("GameData", "screenIndex"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.getInt("GameData", "screenIndex"));
        phone.press(Phone.FIRE);
        waitScreen(32);
        // Leaving Help puts the cursor back on the entry it was opened from.
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(3);
        assertEquals("back on Help", 2, phone.getInt("GameData", "screenIndex"));
    }

    @Test
    public void archiveGivesNothingForAMissingIdAndTablesInTheirShape() {
        phone.start();
        // readText and readByteTable give null for ids with no entry, and readStringArray gives
        // null for an empty entry, so callers have to check for null.
        assertNull(phone.call("GameData", "readText", 5000));
        assertNull(phone.call("GameData", "readByteTable", 99999, true, true));
        assertNull("an empty entry is no string array", phone.call("GameData", "readStringArray", 23));
        byte[][] frameParts = (byte[][]) phone.get("GameData", "frameParts");
        // All 87 rows must have positive bytes at 2 and 3, the piece's size.
        assertEquals(87, frameParts.length);
        for (byte[] part : frameParts) {
            assertTrue("frame pieces have a size", part[2] > 0 && part[3] > 0);
        }
        // The id map has to reach ids this high for the help texts to be found.
        assertEquals("the text id map reaches the help texts", "Nory|Version", phone.call("GameData", "readText", 10737));
    }
}
