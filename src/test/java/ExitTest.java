/*
 * Opens the exit question from the last main-menu item, answers no and then yes, and checks that
 * the MIDlet ends and the save file exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit asks first; "no" stays, "yes" saves and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitsOnlyOnYesAndSaves() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(12, phone.get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(2, phone.get("menuState"));
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        phone.waitForExit();
        assertTrue(Phone.SAVE.isFile());
    }
}
