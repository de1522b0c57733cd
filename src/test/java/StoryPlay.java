import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays a new story game from the program's start for the story, day and map event tests. */
final class StoryPlay {
    final Phone phone;

    StoryPlay(Phone phone) {
        this.phone = phone;
    }

    int get(String field) {
        return phone.getInt("GameData", field);
    }

    StoryPlay set(String field, Object value) {
        phone.set("GameData", field, value);
        return this;
    }

    Object call(String className, String method, Object... args) {
        return phone.call(className, method, args);
    }

    /** The story lookup cellValue(byte phase, byte stage), next to the map's cellValue(int x, int y). */
    int storyRow(int phase, int stage) {
        return phone.onEventThread(() -> {
            // Looked up by its byte parameters, as cellValue(int, int) has the same name.
            Method lookup = phone.gameClass("GameData").getDeclaredMethod("cellValue", byte.class, byte.class);
            // Lets the reflective call through whatever access the method has.
            lookup.setAccessible(true);
            return (Integer) lookup.invoke(null, (byte) phase, (byte) stage);
        });
    }

    /**
     * States played past with 5 while playUntil waits; any other state is left to the test.
     */
    static final List<Integer> NOTICES = Arrays.asList(24, 30, 41, 42, 43, 44, 46, 48, 60, 62, 110, 111);

    /** Plays on (20 frames a second) until done, closing with 5 whatever the town shows meanwhile. */
    StoryPlay playUntil(String what, BooleanSupplier done) {
        set("gameSpeed", 4);
        try {
            phone.waitUntil(what, 30000, () -> {
                // done is checked before pressing, so the state being waited for is never closed
                // by this 5.
                if (!done.getAsBoolean() && get("mode") == 1 && NOTICES.contains(get("stateId"))) {
                    phone.press('5');
                }
                // Checked again after the press, which may have led to the awaited state.
                return done.getAsBoolean();
            });
        } catch (AssertionError e) {
            // Adds the mode and state the game stopped in to the timeout message.
            throw new AssertionError(e.getMessage() + ", in mode " + get("mode") + " state " + get("stateId"), e);
        }
        return this;
    }

    StoryPlay state(int state) {
        try {
            phone.waitUntil("state " + state, 20000, () -> get("mode") == 1 && get("stateId") == state);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", in mode " + get("mode") + " state " + get("stateId"), e);
        }
        return this;
    }

    /** 5 on each page of the text shown until the state comes. */
    StoryPlay fireUntil(int state) {
        phone.waitUntil("state " + state, 20000, () -> {
            if (get("mode") == 1 && get("stateId") != state) {
                phone.press('5');
            }
            return get("mode") == 1 && get("stateId") == state;
        });
        return this;
    }

    StoryPlay screen(int screen) {
        phone.waitUntil("screen " + screen + " (now " + get("mode") + "/" + get("prevScreen") + ")", 20000, () -> get("mode") == 0 && get("prevScreen") == screen);
        return this;
    }

    /** Start, first language, sound on, title, main menu, then New and its first entry (the story). */
    StoryPlay newStory() {
        if (!phone.running()) {
            phone.start();
        }
        // Only the first start shows the language list (82); later starts open on the sound
        // question (81).
        phone.waitUntil("the language list or the sound question", 20000, () -> get("prevScreen") == 82 || get("prevScreen") == 81);
        if (get("prevScreen") == 82) {
            phone.press(Phone.FIRE);
        }
        // The soft keys take presses only once their labels are drawn, two frames on.
        screen(81).phone.waitFrames(2).press(Phone.SOFT_LEFT);
        screen(1);
        phone.press('5');
        screen(3);
        while (get("screenIndex") != 0) { // with a save the cursor starts on Continue
            phone.press(Phone.UP);
        }
        phone.press(Phone.FIRE);
        screen(30);
        phone.press(Phone.FIRE);
        return this;
    }

    /** From New/story: prologue, the tutorial offer declined, day 1's briefing, the map. */
    StoryPlay toMap() {
        state(0).phone.press(Phone.FIRE);
        state(50).phone.press(Phone.SOFT_RIGHT);
        state(240).phone.waitFrames(3).press(Phone.FIRE);
        return state(244).playUntil("the map", () -> get("stateId") == 390);
    }

    /** The day clock at its end: the next step closes the day (banner 241). */
    StoryPlay endDay() {
        set("unitLevel", get("maxEnergy"));
        return playUntil("the day's end", () -> get("stateId") == 241);
    }

    /** The day report (249) with all its rows, then FIRE. */
    StoryPlay report() {
        // FIRE goes only after all 26 rows of the report are shown.
        state(249).phone.waitUntil("all rows", () -> get("selectedMenu") >= 26);
        phone.press(Phone.FIRE);
        return this;
    }

    void noErrors() {
        // Compared as text so a failure lists the errors.
        assertEquals("errors", "[]", phone.errors.toString());
    }
}
