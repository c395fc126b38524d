/*
 * Pauses a running quick race with LEFT_SOFT and walks the pause menu. FIRE resumes, and three
 * items open screens 8, 10 and 12. The question at state 15, answered with the other answer,
 * starts the race over with the car at offset 0. The one at state 13 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu's items, each behind its question where it has one. */
public class PauseTest {
    @Test
    public void resumesRestartsAndQuitsFromThePauseMenu() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.waitFor("gameState", 16);
        // The race runs for a while first, so the pause acts on a race in progress.
        Thread.sleep(1500);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(17, phone.get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(16, phone.get("gameState"));
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(8, phone.get("menuState"));
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(10, phone.get("menuState"));
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(12, phone.get("menuState"));
        phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(15, phone.get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(17, phone.get("menuState"));
        assertEquals(6, phone.get("gameState"));
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        // The race goes back to its start state 17 with the car at offset 0, then resumes racing
        // at 16.
        phone.waitFor("gameState", 17);
        assertEquals(0, phone.car("offset"));
        phone.waitFor("gameState", 16);
        phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(13, phone.get("menuState"));
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitFor("menuState", 2);
        phone.end();
    }
}
