/*
 * Plays a new story onto the town map and checks the events the map raises. A chest opened with
 * the cursor gives money or an item and then disappears. A building, resident and research setup
 * written straight into GameData leads to a guest and its notice. Tips follow the hint setting,
 * bills come off the funds, and the chapter's pests are cleared by pressing on each one. Helpers
 * read GameData through the Phone by reflection on every call, so loops see live state, while
 * writes go through onEventThread to land between frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/** J25 the events the town's life raises on the map, played from the start. */
public class MapEventsTest {
    /**
     * Each test gets its own Phone and StoryPlay; stop() closes the Phone so the next test can
     * start MicroEmulator again.
     */
    private final Phone phone = new Phone();
    private final StoryPlay play = new StoryPlay(phone);

    @After
    public void stop() {
        phone.close();
    }

    byte[][] bytes(String field) {
        // Looked up anew on every call rather than cached, so polling conditions see values the
        // game changed since the last read.
        return (byte[][]) phone.get("GameData", field);
    }

    byte[] row(String field) {
        return (byte[]) phone.get("GameData", field);
    }

    short[][] shorts(String field) {
        return (short[][]) phone.get("GameData", field);
    }

    /** The first map object of these kinds (mapObjects[3]: 0 money chest, 4 item chest, 1..3 pests), or -1. */
    int mapObject(int... kinds) {
        // Only the first five slots are scanned, slot by slot, so the lowest slot wins: with kinds
        // (0, 4), a money chest in slot 2 and an item chest in slot 1, the result is 1.
        for (int i = 0; i < 5; i++) {
            for (int kind : kinds) {
                if (shorts("mapObjects")[i][3] == kind) {
                    return i;
                }
            }
        }
        return -1;
    }

    void cursorTo(int slot) {
        // Columns 0 and 1 of a mapObjects row are used as the cursor's column and row.
        play.set("cursorCol", (int) shorts("mapObjects")[slot][0]).set("cursorRow", (int) shorts("mapObjects")[slot][1]);
    }

    @Test
    public void chestsNoticesGuestsTipsBillsAndPestsComeUpOnTheMap() {
        play.newStory().toMap();
        // The loop calls townEvent 0 until a slot holds a chest of kind 0 or 4.
        while (mapObject(0, 4) < 0) {
            play.call("EffectPainter", "townEvent", 0);
        }
        int chest = mapObject(0, 4);
        int funds = play.get("funds");
        cursorTo(chest);
        phone.press(Phone.FIRE);
        // The test treats state 46 as a money chest and state 48 as any other chest.
        phone.waitUntil("the chest opened", () -> play.get("stateId") == 46 || play.get("stateId") == 48);
        boolean money = play.get("stateId") == 46;
        int found = money ? 0 : play.get("selectedMenu"); // item number + 1, 0 = an empty chest
        play.playUntil("back on the map", () -> play.get("stateId") == 390);
        if (money) {
            assertTrue("money found", play.get("funds") > funds);
        } else if (found > 0) {
            // selectedMenu holds the item plus one, so 5 means item 4 in the first bag slot; 0
            // skips this check.
            assertEquals("the item in the bag", found - 1, bytes("slotTable")[0][0]);
        }
        assertEquals("the chest is gone", -1, shorts("mapObjects")[chest][3]);

        // a resident is set up at the first zone, a building next to it, research is nearly done
        phone.onEventThread(() -> {
            bytes("buildings")[0] = new byte[] { 4, 3, 0, 3, 1, 6, 90, -1, -1, -1, -1, 0 };
            shorts("buildingStats")[0][4] = 90;
            shorts("buildingStats")[0][2] = shorts("buildingStats")[0][3] = 100; // as the timing meter leaves it
            bytes("gridA")[6][1] = 0;
            bytes("residents")[0] = new byte[] { 0, 3, 3, 9, 0, -1, -1, 0 };
            shorts("residentStats")[0] = new short[] { 0, 0, 150, 150 };
            row("ownedFlags")[8] = 1;
            row("statValues")[8] = 99;
            return null;
        });
        play.playUntil("settled in its zone", () -> bytes("buildings")[0][9] == 0);
        play.playUntil("building finished", () -> bytes("residents")[0][1] == 8);
        play.playUntil("research done", () -> row("ownedFlags")[8] == 0);
        play.set("unitLevel", 9).playUntil("a guest arrives in the zone", () -> row("dayCounts")[0] == 4);
        play.playUntil("its notice read", () -> play.get("guestPending") == 0 && play.get("stateId") == 390);
        assertEquals("recipe 4 collected", true, ((boolean[]) phone.get("GameData", "achievements"))[4]);

        play.set("tutorialDone", true).call("EffectPainter", "townEvent", 15);
        assertEquals("no tip with the hints off", 0, play.get("tipPending"));
        play.set("tutorialDone", false).call("EffectPainter", "townEvent", 15);
        play.state(30).playUntil("after the tip", () -> play.get("stateId") == 390);
        play.call("EffectPainter", "townEvent", 20);
        // Subtracting incomeTotal on both sides keeps the comparison exact even if income arrives
        // while the bill is shown.
        funds = play.get("funds") - play.get("incomeTotal"); // what the town earns meanwhile aside
        int bill = play.get("lastDelta");
        play.state(60).playUntil("the bill paid", () -> play.get("stateId") == 390);
        assertEquals(funds - bill, play.get("funds") - play.get("incomeTotal"));

        // day 9 brings the chapter event: pests, sprayed with item 9
        play.set("rankLevel", 7).endDay().report();
        play.playUntil("the minigame offer", () -> play.get("stateId") == 80);
        phone.press(Phone.SOFT_RIGHT);
        play.state(240).phone.waitFrames(3).press(Phone.FIRE);
        play.playUntil("the pests", () -> play.get("bonusStage") == 2);
        assertEquals(1, play.get("bonusKind"));
        funds = play.get("funds");
        phone.onEventThread(() -> {
            bytes("slotTable")[0] = new byte[] { 9, 9 };
            return null;
        });
        // The pests are placed as map objects of kind 1; pressing FIRE on each one leaves none of
        // kind 1, which is what ends the loop.
        play.set("speedLevel", 0).call("GameLoop", "advanceState", (short) 394);
        for (int pest = mapObject(1); pest >= 0; pest = mapObject(1)) {
            cursorTo(pest);
            phone.press(Phone.FIRE);
        }
        assertEquals("cleared", 3, play.get("bonusStage"));
        play.playUntil("the reward", () -> play.get("bonusStage") == 0);
        // The reward must be at least one million above the funds recorded before the spraying.
        assertTrue(play.get("funds") >= funds + 1000000);
        play.noErrors();
    }

    @Test
    public void aTipClosedLeavesThePendingChapterStoryOnScreen() throws Exception {
        play.newStory().toMap();
        play.set("rankLevel", 2).set("tutorialDone", false).call("EffectPainter", "townEvent", 15);
        play.set("chapterEventPending", true).state(30);
        Object canvas = phone.get("GameCanvas", "instance");
        // keyPressed is invoked directly, not through press(), so the key and the state read share
        // one task.
        Method key = phone.gameClass("GameCanvas").getMethod("keyPressed", int.class);
        key.setAccessible(true);
        int state = 30;
        while (state == 30) { // the key and the state it leaves in one task, before the next frame
            state = phone.onEventThread(() -> {
                // Key code 53 is the character '5'.
                key.invoke(canvas, 53);
                return play.get("stateId");
            });
        }
        assertEquals("the chapter story after the tip, not the map", 111, state);
        play.noErrors();
    }
}
