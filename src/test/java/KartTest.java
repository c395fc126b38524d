/*
 * Runs two Karts, the player and one rival, on a flat 10-segment, one-lap track held in
 * RaceCanvas's static fields. It checks side and rear contact, no contact when far apart or after
 * the finish, how track positions wrap and compare across segment ends, the push off a span, and
 * how speed approaches its target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules that the race rests on, run through Kart on a 10-segment straight. */
public class KartTest {
    private Kart player;
    private Kart rival;

    /**
     * Runs before each test, so every test gets fresh karts on the same static track.
     */
    @Before
    public void track() {
        RaceCanvas.loadScreen(2);
        RaceCanvas.segmentCount = 10;
        RaceCanvas.segmentCurve = new byte[10];
        RaceCanvas.segmentHeight = new byte[10];
        RaceCanvas.laps = 1;
        player = kart(0);
        rival = kart(1);
        RaceCanvas.playerCar = player;
    }

    private static Kart kart(int kind) {
        Kart kart = new Kart(kind, 0);
        // Both karts get the same stats and tables, and the 133 and 10 in stats reappear in the
        // expected positions of the side-contact and span tests.
        kart.stats = new short[] {500, 400, 2000, 2400, 100, 133, 200, 10, 2, 0, 0, 0};
        kart.speedTable[0] = -6400;
        kart.speedTable[1] = 5120;
        kart.powerTable[1] = 9102;
        kart.reset(0, 0);
        return kart;
    }

    @Test
    public void sideContactPushesTheStruckKartClear() {
        player.position = player.prevPosition = 60;
        player.lastSideForce = -50;
        player.speed = 8000;
        assertTrue(rival.collideWith(player, 100));
        // 60 - 133 - 10 = -83.
        assertEquals(60 - 133 - 10, rival.position);
        assertEquals(4, rival.action);
        assertEquals(3, player.action);
        assertEquals(4000, player.speed);
    }

    @Test
    public void rearContactDamagesTheKartAheadAndPutsTheHitterInFront() {
        rival.offset = rival.prevOffset = 500;
        player.offset = player.prevOffset = 600;
        player.speed = 8000;
        assertTrue(rival.collideWith(player, 100));
        // 8 percent damage, then the hitter takes that speed and the struck kart loses 10 percent.
        assertEquals(7360, rival.speed);
        // 8000 less 8 percent is 7360, the rival's new speed, and 7360 less 10 percent is 6624 for
        // the player.
        assertEquals(6624, player.speed);
        assertEquals(1, rival.action);
        assertEquals(2, player.action);
        // The rival moves from 500 to 800, ahead of the player's 600.
        assertEquals(800, rival.offset);
    }

    @Test
    public void noContactFarApartOrAfterTheFinish() {
        rival.trackIndex = rival.prevTrackIndex = 3;
        assertFalse(rival.collideWith(player, 100));
        rival.trackIndex = rival.prevTrackIndex = 0;
        // The karts now share segment and offset, but with laps at 4 the contact check returns
        // false.
        RaceCanvas.laps = 4;
        assertFalse(rival.collideWith(player, 100));
    }

    @Test
    public void trackPositionWrapsRoundTheLapBothWays() {
        rival.trackIndex = 9;
        rival.offset = 900;
        rival.advanceDistance(300);
        // 900 plus 300 is 1200, past the last offset 1023, so 1200 - 1024 = 176 carries into the
        // next segment, which wraps from 9 to 0.
        assertEquals(0, rival.trackIndex);
        assertEquals(176, rival.offset);
        rival.advanceDistance(-300);
        assertEquals(9, rival.trackIndex);
        assertEquals(900, rival.offset);
        // Segment 1 lies two segments ahead of segment 9, not eight behind.
        player.trackIndex = 1;
        player.offset = 900;
        // Two segments of 1024 at equal offsets give 2 × 1024 = 2048, negative because the player
        // is ahead.
        assertEquals(-2048, rival.trackGapTo(player));
        // The end of a segment (offsets run to 1023) lies behind the start of the next.
        rival.trackIndex = 0;
        rival.offset = 1020;
        player.trackIndex = 1;
        player.offset = 10;
        // 1024 - 1020 = 4 offsets to the end of segment 0, plus 10 into segment 1, gives 14.
        assertEquals(-14, rival.trackGapTo(player));
    }

    @Test
    public void aSpanStruckFromTheRightPushesTheKartClearOfIt() {
        RaceCanvas.segmentFlag = new byte[10];
        RaceCanvas.segmentSprite = new short[10];
        RaceCanvas.segmentSprite[0] = 0x5001;
        RaceCanvas.spriteZ = new int[] {0, 0x8000};
        RaceCanvas.spriteParts = new byte[] {0, 1};
        RaceCanvas.spriteShapes = new short[][][] {null, {{1, 100, 0, 200}}};
        player.prevPosition = 350;
        player.position = 200;
        player.avoidObstacles(100);
        // 300 plus half of the 133 in stats, 66 by integer division, is 366.
        assertEquals(300 + 133 / 2, player.position);
        assertEquals(5, player.action);
    }

    @Test
    public void speedClosesOnTheTargetWithoutPassingIt() {
        rival.targetSpeed = 9102;
        int last = 0;
        for (int frame = 0; frame < 100; frame++) {
            rival.move(100, 0, false);
            // Each frame the speed may only rise, and never above the target 9102.
            assertTrue(rival.speed >= last && rival.speed <= 9102);
            last = rival.speed;
        }
        assertEquals(9102, rival.speed);
        rival.targetSpeed = 3000;
        rival.move(100, 0, false);
        // One frame after the target drops to 3000, the speed is falling but has not passed the
        // target.
        assertTrue(rival.speed < 9102 && rival.speed >= 3000);
        for (int frame = 0; frame < 100; frame++) {
            rival.move(100, 0, false);
        }
        assertEquals(3000, rival.speed);
    }
}
