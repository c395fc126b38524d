/*
 * Opens the records screen from the third main-menu item and steps RIGHT through tracks 1 to 5 and
 * round to 0, then LEFT from 0 to 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The records screen steps through the six tracks both ways. */
public class RecordsTest {
    @Test
    public void stepsThroughTheSixTracks() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(19, phone.get("menuState"));
        for (int track = 1; track <= 6; track++) {
            phone.press(Phone.RIGHT);
            assertEquals(track % 6, phone.get("selectedTrack"));
        }
        phone.press(Phone.LEFT);
        assertEquals(5, phone.get("selectedTrack"));
        phone.end();
    }
}
