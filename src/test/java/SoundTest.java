/*
 * Boots with sound on, checks that all eight sounds are loaded, and follows currentSfx. Moving the
 * cursor gives 5 and FIRE gives 4, but once sound is off, FIRE leaves it at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The eight sounds load and play as the menus ask, and none while sound is off. */
public class SoundTest {
    @Test
    public void playsOnlyWhileSoundIsOn() throws Exception {
        Phone phone = Phone.mainMenu(true);
        Object[] sounds = (Object[]) phone.value("sounds");
        assertEquals(8, sounds.length);
        for (Object sound : sounds) {
            assertNotNull(sound);
        }
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, phone.get("currentSfx"));
        phone.press(Phone.FIRE);
        assertEquals(4, phone.get("currentSfx"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.get("sfxOn"));
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(5, phone.get("currentSfx"));
        phone.end();
    }
}
