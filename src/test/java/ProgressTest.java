/*
 * Switches the units to mph and leaves through the exit question. It then boots again with the
 * record store kept and checks that mph comes back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** What is saved comes back at the next start. */
public class ProgressTest {
    @Test
    public void unitsChosenBeforeExitComeBack() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE);
        assertEquals(0, phone.get("speedInKmh"));
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        phone.waitForExit();
        // boot, unlike mainMenu, does not delete the save file.
        phone = Phone.boot();
        phone.waitFor("gameState", 6);
        assertEquals(0, phone.get("speedInKmh"));
        phone.end();
    }
}
