/*
 * Starts a quick race and hides the canvas behind a Form, as a call would. It checks that the car
 * stays put while hidden, that showing the canvas opens the pause menu with the car unmoved, and
 * that FIRE sets it going.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** A race hidden by the phone comes back paused where it was, and resumes. */
public class HideTest {
    @Test
    public void raceHiddenAndShownPausesAndResumes() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitFor("gameState", 16);
        // A second of racing gives the car speed, so an unchanged offset later means the race is
        // paused.
        Thread.sleep(1000);
        Display display = Display.getDisplay((MIDlet) phone.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("Call"));
        Thread.sleep(500);
        int segment = phone.car("trackIndex");
        int offset = phone.car("offset");
        Thread.sleep(1000);
        assertEquals(offset, phone.car("offset"));
        display.setCurrent(canvas);
        phone.waitFor("menuState", 17);
        assertEquals(segment, phone.car("trackIndex"));
        assertEquals(offset, phone.car("offset"));
        phone.press(Phone.FIRE);
        assertEquals(16, phone.get("gameState"));
        Thread.sleep(1000);
        // Either value may differ, since within a second the car can pass into the next segment.
        assertTrue(phone.car("trackIndex") != segment || phone.car("offset") != offset);
        phone.end();
    }
}
