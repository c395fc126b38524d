/*
 * Opens options with sound on and toggles the units and the sound. It checks that the reset
 * question keeps mph on the first answer and restores km/h on the other.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Speed units, sound, and the reset of all progress behind its question. */
public class OptionsTest {
    @Test
    public void togglesUnitsAndSoundAndResetsOnlyOnYes() throws Exception {
        Phone phone = Phone.mainMenu(true);
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(7, phone.get("menuState"));
        // Label 199 shows the current units, and label 198 the sound setting.
        assertEquals("Units km/h", phone.label(199));
        phone.press(Phone.FIRE);
        assertEquals("Units mph", phone.label(199));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.get("sfxOn"));
        assertEquals("Sound off", phone.label(198));
        phone.press(Phone.DOWN, Phone.FIRE);
        // The third option opens the reset question, state 16.
        assertEquals(16, phone.get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(7, phone.get("menuState"));
        assertEquals(0, phone.get("speedInKmh"));
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(7, phone.get("menuState"));
        assertEquals(1, phone.get("speedInKmh"));
        phone.end();
    }
}
