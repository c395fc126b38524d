/*
 * Boots with no save and checks the first screen state. It answers the sound question with sound
 * on and passes the title to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Boot, loading, the first-run pages, the sound question, the title and the main menu. */
public class StartTest {
    @Test
    public void bootsThroughTheFirstScreensToTheMainMenu() throws Exception {
        Phone.SAVE.delete();
        Phone phone = Phone.boot();
        phone.waitFor("gameState", 6);
        assertEquals(0, phone.get("menuState"));
        assertEquals(8, phone.get("subState"));
        phone.waitFor("menuState", 3);
        // UP picks the other answer, which turns sound on.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(1, phone.get("sfxOn"));
        phone.waitFor("gameState", 5);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.get("menuState"));
        assertEquals(6, phone.get("gameState"));
        phone.end();
    }
}
