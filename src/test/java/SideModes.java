import static org.junit.Assert.assertEquals;

/** Helpers of the tutorial, free play and minigame tests: the ways there from the start, played by keys. */
final class SideModes {
    final Phone phone = new Phone();

    int get(String field) {
        return phone.getInt("GameData", field);
    }

    String text(String field) {
        return (String) phone.get("GameData", field);
    }

    String page() {
        // The shown page is the entry of currentText at selectedMenu, so this follows the page
        // cursor.
        return ((String[]) phone.get("GameData", "currentText"))[get("selectedMenu")];
    }

    void toState(int state) {
        // Game states count only in mode 1; a stateId left over from another mode does not match.
        phone.waitUntil("state " + state, 20000, () -> get("mode") == 1 && get("stateId") == state);
    }

    void toScreen(int screen) {
        // Screens count only in mode 0, and prevScreen is the screen being shown.
        phone.waitUntil("screen " + screen, 20000, () -> get("mode") == 0 && get("prevScreen") == screen);
    }

    /** Byte i of the options record as kept in the record store. */
    int option(int i) {
        return ((byte[]) phone.call("ResourceArchive", "readRecord", "option.dat"))[i];
    }

    /** Start (or restart, keeping the record store) to the main menu; the first start picks a language and sound. */
    void toMainMenu(boolean restart) {
        // A restart keeps the record store, so the language list (82) is not shown again and the
        // wait starts at the sound question.
        if (restart) {
            phone.restart();
        } else {
            phone.start();
            toScreen(82);
            phone.press(Phone.FIRE);
        }
        toScreen(81);
        // Pressing earlier loses the key.
        phone.waitFrames(2); // its soft keys work once their labels are drawn
        phone.press(Phone.SOFT_LEFT);
        toScreen(1);
        phone.press('5');
        toScreen(3);
        phone.set("GameData", "gameSpeed", 4); // the fastest game speed of the options
    }

    /** Main menu: New, the story, through the prologue to the story's first event, the tutorial offer. */
    void toTutorialOffer(boolean restart) {
        toMainMenu(restart);
        phone.press('5');
        toScreen(30);
        phone.press('5');
        toState(0);
        phone.press('5');
        toState(50);
    }

    /** Tutorial offer declined: the first day's briefing. */
    void toFirstDay(boolean restart) {
        toTutorialOffer(restart);
        phone.press(Phone.SOFT_RIGHT);
        toState(240);
    }

    /** On the day briefing: the evening of the given day, its results, then the minigame offer. */
    void endDay(int day) {
        // rankLevel is the day less one: day 1 is rankLevel 0, so endDay(5) sets 4 and expects 5
        // afterwards.
        phone.set("GameData", "rankLevel", day - 1);
        phone.call("GameLoop", "advanceState", (short) 241);
        toState(249);
        phone.press('5', '5');
        // A rank-up notice (24) can come before the minigame offer (80); one more 5 closes it.
        phone.waitUntil("the minigame offer or a rank-up", () -> get("stateId") == 80 || get("stateId") == 24);
        if (get("stateId") == 24) {
            phone.press('5');
        }
        toState(80);
        assertEquals(day, get("rankLevel"));
    }

    /** Presses FIRE through the pages of a text until the state changes. */
    void readThrough(int state) {
        // Stops after 20 presses at most, or as soon as the state or the mode changes.
        for (int i = 0; i < 20 && get("mode") == 1 && get("stateId") == state; i++) {
            phone.press('5');
        }
    }
}
