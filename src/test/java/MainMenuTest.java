/*
 * Steps through the seven main-menu items with RIGHT, opening each with FIRE and leaving with
 * RIGHT_SOFT. It then checks that the cursor wraps and that LEFT_SOFT opens an item too.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu steps through its items, opens each one and comes back. */
public class MainMenuTest {
    @Test
    public void opensEachItemAndGoesBack() throws Exception {
        Phone phone = Phone.mainMenu(false);
        // The menuState each item opens, in menu order.
        int[] screens = {6, 18, 19, 7, 11, 9, 12};
        for (int item = 1; item <= screens.length; item++) {
            assertEquals(item, phone.get("menuSelection"));
            phone.press(Phone.FIRE);
            assertEquals(screens[item - 1], phone.get("menuState"));
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(2, phone.get("menuState"));
            phone.press(Phone.RIGHT);
        }
        assertEquals(1, phone.get("menuSelection"));
        phone.press(Phone.LEFT, Phone.LEFT_SOFT);
        assertEquals(12, phone.get("menuState"));
        phone.end();
    }
}
