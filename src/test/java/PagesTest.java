/*
 * Opens the two-page screen behind screen 11 and the 71-page screen behind item 6, turning pages
 * with LEFT_SOFT. Turning past the last page of the first returns to screen 11, while RIGHT_SOFT
 * leaves the second for the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help and about pages turn with the left soft key and return after the last. */
public class PagesTest {
    @Test
    public void turnsThePagesAndReturnsAfterTheLast() throws Exception {
        Phone phone = Phone.mainMenu(false);
        // Three LEFTs wrap from item 1 back to item 5.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(11, phone.get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(9, phone.get("menuState"));
        assertEquals(2, phone.get("menuCount"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.get("menuIndex"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(11, phone.get("menuState"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
        assertEquals(9, phone.get("menuState"));
        assertEquals(71, phone.get("menuCount"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.get("menuIndex"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, phone.get("menuState"));
        phone.end();
    }
}
