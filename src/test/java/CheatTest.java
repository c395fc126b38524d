/*
 * Turns cheat mode on with UP, STAR, RIGHT, DOWN and uses HASH to set coins and to end a race at
 * once. It checks that a win pays 100 coins only once and writes no record, then repeats the keys
 * to turn the mode off.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The cheat keys, with the rule that a race's reward is paid once per improvement. */
public class CheatTest {
    @Test
    public void togglesCheatModeWhichSetsCoinsEndsRacesAndSavesNothing() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.UP, Phone.STAR, Phone.RIGHT, Phone.DOWN);
        assertEquals(1, phone.get("cheatEnabled"));
        phone.press(Phone.LEFT, Phone.HASH);
        assertEquals(6300, phone.get("coins"));
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.finishAtOnce();
        assertEquals(14, phone.get("menuState"));
        assertEquals(0, phone.get("playerPlace"));
        // 6300 set by HASH plus 100 for first place.
        assertEquals(6400, phone.get("coins"));
        assertEquals(0, RecordStore.openRecordStore("A4", false).getNumRecords());
        phone.press(Phone.UP, Phone.FIRE);
        phone.finishAtOnce();
        // The same result again on the same track pays nothing.
        assertEquals(6400, phone.get("coins"));
        phone.press(Phone.FIRE);
        phone.waitFor("menuState", 2);
        phone.press(Phone.UP, Phone.STAR, Phone.RIGHT, Phone.DOWN);
        assertEquals(0, phone.get("cheatEnabled"));
        phone.press(Phone.HASH);
        assertEquals(6400, phone.get("coins"));
        phone.end();
    }
}
