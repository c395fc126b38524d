/*
 * Plays a championship with cheat mode on, so each race ends at once. It first shows that the
 * reset question clears a started championship and its coins. It then runs the six races in track
 * order and checks the counters in bestTimes after each, the win and the coins at the end, and
 * that a race can then be started from the first menu item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Six races in turn, their points, the ending, and what the races pay unlocking tracks. */
public class ChampionshipTest {
    @Test
    public void runsTheSixRacesToTheEndingAndItsCoinsOpenTheTracks() throws Exception {
        Phone phone = Phone.mainMenu(false);
        // The cheat keys also leave the cursor on the second main-menu item, which opens state 18
        // (see MainMenuTest).
        phone.press(Phone.UP, Phone.STAR, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(18, phone.get("menuState"));
        phone.press(Phone.FIRE);
        phone.finishAtOnce();
        phone.waitFor("menuState", 18);
        assertEquals(1, phone.best(3));
        assertEquals(100, phone.get("coins"));
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(16, phone.get("menuState"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.best(3));
        // FIRE reopens the question, and UP then FIRE takes the other answer, which clears the
        // race count and the 100 coins.
        phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(0, phone.best(3));
        assertEquals(0, phone.get("coins"));
        phone.press(Phone.LEFT);
        for (int race = 1; race <= 6; race++) {
            phone.press(Phone.FIRE);
            phone.waitFor("selectedTrack", race - 1);
            phone.finishAtOnce();
            phone.waitFor("menuState", race < 6 ? 18 : 20);
            assertEquals(race < 6 ? race : 0, phone.best(3));
            // bestTimes[7] gains 2 per race, and both counters are back at 0 once the sixth race
            // ends at state 20.
            assertEquals(race < 6 ? 2 * race : 0, phone.best(7));
        }
        assertEquals(1, phone.get("playerWon"));
        assertEquals(6300, phone.get("coins"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("menuState", 2);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(8, phone.get("gameState"));
        phone.waitFor("gameState", 17);
        phone.end();
    }
}
