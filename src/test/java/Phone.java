import static org.junit.Assert.fail;

import java.io.File;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built game jar in MicroEmulator's headless host and presses keys as the host does. */
final class Phone {
    /**
     * Key codes as the host sends them; the soft keys are -6 and -7.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    /**
     * STAR and HASH are the character codes of '*' and '#'.
     */
    static final int STAR = 42;
    static final int HASH = 35;
    /**
     * The file that backs record store A4; deleting it gives a first run.
     */
    static final File SAVE = new File(System.getProperty("user.home"),
            ".microemulator/suite-Race/A4.rs");

    final Object midlet;
    final Class<?> game;

    private Phone(Object midlet) throws Exception {
        this.midlet = midlet;
        // The jar's classes come from the MIDlet's own class loader. Reading RaceCanvas through it
        // reaches the same static fields the game uses.
        game = midlet.getClass().getClassLoader().loadClass("RaceCanvas");
    }

    /** Boots the jar, keeping the record store of an earlier start. */
    static Phone boot() throws Exception {
        // "--rms file" keeps the records on disk, so they outlast a restart.
        Headless.main(new String[] {"--rms", "file", "target/game.jar"});
        // Polls for up to 200 × 50 ms = 10 s.
        for (int wait = 0; wait < 200; wait++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GloftF12D")) {
                return new Phone(midlet);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Boots with no saved progress and answers the sound question, up to the main menu. */
    static Phone mainMenu(boolean sound) throws Exception {
        SAVE.delete();
        Phone phone = boot();
        phone.waitFor("menuState", 3);
        if (sound) {
            phone.press(UP);
        }
        phone.press(FIRE);
        phone.waitFor("gameState", 5);
        phone.press(FIRE);
        phone.waitFor("menuState", 2);
        return phone;
    }

    Object value(String field) throws Exception {
        // Every field read here is static, hence the null owner.
        return game.getField(field).get(null);
    }

    int get(String field) throws Exception {
        return number(value(field));
    }

    static int number(Object value) {
        // Booleans read as 1 or 0, so that asserts compare ints.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static int field(Object object, String name) throws Exception {
        return number(object.getClass().getField(name).get(object));
    }

    int saved(int index) throws Exception {
        return ((int[]) value("saveData"))[index];
    }

    int best(int index) throws Exception {
        return ((int[]) value("bestTimes"))[index];
    }

    int car(String field) throws Exception {
        return field(value("playerCar"), field);
    }

    /** With cheat mode on, ends the race that is starting at once and confirms its results. */
    void finishAtOnce() throws Exception {
        waitFor("gameState", 16);
        press(HASH);
        waitForStop();
        press(FIRE);
    }

    /** After the finish the car coasts; its results are confirmed once it stands still. */
    void waitForStop() throws Exception {
        // Gives up after 100 × 100 ms = 10 s and goes on anyway.
        for (int wait = 0; wait < 100 && car("speed") > 0; wait++) {
            Thread.sleep(100);
        }
    }

    /** Steers as a player would until the race is over: to the middle, or round the rival ahead. */
    void driveToFinish() throws Exception {
        int held = 0;
        // Up to 3000 × 50 ms = 150 s, stopping once laps passes 3.
        for (int step = 0; step < 3000 && get("laps") <= 3; step++) {
            Object rival = ((Object[]) value("rivalCars"))[0];
            int segments = get("segmentCount");
            // How many segments the rival leads by, wrapped; with 10 segments, rival 1 and player
            // 9 give (1 - 9 + 10) % 10 = 2.
            int gap = (field(rival, "trackIndex") - car("trackIndex") + segments) % segments;
            int target = 0;
            if (field(rival, "active") == 1 && gap <= 2) {
                // Aims for the side away from the rival's position.
                target = field(rival, "position") >= 0 ? -170 : 170;
            }
            int heading = get("camOffsetX") + (car("position") - target) / 3;
            // The ±20 dead zone keeps the keys from flickering near the aim.
            int key = heading > 20 ? LEFT : heading < -20 ? RIGHT : 0;
            // Sends only changes, so a key stays held across steps.
            if (key != held) {
                if (held != 0) {
                    display().keyReleased(held);
                }
                if (key != 0) {
                    display().keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(50);
        }
        if (held != 0) {
            display().keyReleased(held);
        }
    }

    String label(int id) throws Exception {
        return (String) game.getMethod("getLabel", int.class).invoke(null, id);
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Each key is held until a whole frame has seen it, and the next frame handles its release. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            int frame = get("frameCounter");
            display().keyPressed(key);
            // Waits two frames, since the frame running at the press may already have read its
            // keys.
            frames(frame + 2);
            display().keyReleased(key);
            frames(frame + 3);
        }
    }

    private void frames(int frame) throws Exception {
        // At gameState -1 the loop has stopped and the counter will not move, so waiting ends; the
        // cap is 300 × 10 ms = 3 s.
        for (int wait = 0; wait < 300 && get("frameCounter") < frame && get("gameState") != -1;
                wait++) {
            Thread.sleep(10);
        }
    }

    void waitFor(String field, int value) throws Exception {
        // Up to 600 × 50 ms = 30 s.
        for (int wait = 0; wait < 600; wait++) {
            if (get(field) == value) {
                return;
            }
            Thread.sleep(50);
        }
        fail(field + " stayed " + get(field) + ", not " + value);
    }

    /** Ends the game its own way: the loop stops at gameState -1 and destroys the MIDlet. */
    void end() throws Exception {
        game.getField("gameState").setInt(null, -1);
        waitForExit();
    }

    void waitForExit() throws Exception {
        for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() == midlet; wait++) {
            Thread.sleep(50);
        }
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            fail("the MIDlet did not end");
        }
    }
}
