/*
 * Starts the MIDlet, lets three frames pass, and checks that GameData is in mode 0 on screen 70
 * with no errors collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Smoke test: the MIDlet starts inside MicroEmulator and shows its splash screen. */
public class StartTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.close();
    }

    @Test
    public void startsOnTheSplashScreen() {
        // start returns the phone, so the frames are waited on right after launch.
        phone.start().waitFrames(3);
        assertEquals("mode", 0, phone.getInt("GameData", "mode"));
        assertEquals("screen", 70, phone.getInt("GameData", "prevScreen"));
        assertTrue("errors: " + phone.errors, phone.errors.isEmpty());
    }
}
