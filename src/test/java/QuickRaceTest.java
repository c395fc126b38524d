/*
 * Goes through the menus to track 1 and races three laps, steering round the rival. It checks the
 * total and lap times kept as bests, the placing, the 100 coins for a top-three place, and the
 * total written to the record store, with no exception printed during the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A quick race from car select to the results, what they pay and the save. */
public class QuickRaceTest {
    @Test
    public void racesThreeLapsAndCommitsTheResult() throws Exception {
        Phone phone = Phone.mainMenu(false);
        phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(6, phone.get("menuState"));
        assertEquals(1, phone.saved(0));
        phone.press(Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(4, phone.get("menuState"));
        assertEquals(1, phone.get("selectedTrack"));
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitFor("gameState", 17);
        assertEquals(0, phone.get("laps"));
        phone.waitFor("gameState", 16);
        // A frame that throws (the host prints it) skips the rest of the race's update.
        PrintStream log = System.err;
        ByteArrayOutputStream thrown = new ByteArrayOutputStream();
        // The PrintStream flushes on each write, so the captured text is complete when it is read.
        System.setErr(new PrintStream(thrown, true));
        Thread.sleep(2000);
        int speed = phone.car("speed");
        assertTrue(speed > 0);
        // 48 is the key code of Canvas.KEY_NUM0, and holding it for half a second must lower the
        // speed.
        phone.display().keyPressed(48);
        Thread.sleep(500);
        phone.display().keyReleased(48);
        assertTrue(phone.car("speed") < speed);
        phone.driveToFinish();
        int place = phone.get("playerPlace");
        phone.waitFor("laps", 6);
        System.setErr(log);
        assertFalse(thrown.toString(), thrown.toString().contains("Exception"));
        int[] laps = (int[]) phone.value("roundScores");
        int time = phone.get("totalScore");
        assertTrue(time > 30000 && time < 150000);
        phone.waitForStop();
        phone.press(Phone.FIRE);
        assertEquals(14, phone.get("menuState"));
        assertEquals(time, phone.best(0));
        // The first lap's time is roundScores[0] + roundScores[1], so {1000, 20000, 22000, 21000}
        // gives min(21000, 22000, 21000) = 21000.
        assertEquals(Math.min(Math.min(laps[0] + laps[1], laps[2]), laps[3]), phone.best(1));
        // 65537 is 1 << 16 | 1, expected only for place 0.
        assertEquals(place == 0 ? 65537 : 1, phone.best(2));
        assertEquals(place < 3 ? 100 : 0, phone.get("coins"));
        byte[] record = RecordStore.openRecordStore("A4", false).getRecord(1);
        // Bytes 181 to 184 of record 1 hold the total big-endian: 00 01 86 A0 reads as 100000.
        assertEquals(time, (record[181] & 0xFF) << 24 | (record[182] & 0xFF) << 16
                | (record[183] & 0xFF) << 8 | record[184] & 0xFF);
        phone.press(Phone.FIRE);
        phone.waitFor("menuState", 2);
        phone.end();
    }
}
