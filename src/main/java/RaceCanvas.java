/*
 * Runs a pseudo-3D kart racing game on a 96×65 full-screen canvas. The run thread repaints about
 * every 100 ms, and paint works out the pressed and held key bits and then calls updateGame.
 * updateGame is a state machine over gameState: it loads resources one step per frame, drives the
 * stateTable menus through a push/pop stack, and runs the race. Resources come from .pak archives
 * through one shared stream into static tables, and sprite modules are decoded on demand into a
 * bounded cache. Every field is static, so draw helpers read globals such as drawAltFrame,
 * drawAltB and drawDirect, which callers set first and restore afterwards.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas, so the code paints the whole 96×65 area it uses, softkey labels included
 * (see drawLevelInfo). The Runnable side is the frame loop in run.
 */
public final class RaceCanvas extends FullCanvas
  implements Runnable
{
  /**
   * Off-screen 96×65 image holding the menu backdrop. setupMenuScene paints it and state 6 copies
   * it to the screen on each redraw; it is dropped when a race loads and recreated by loadScreen
   * step 0.
   */
  public static Image mapImage;
  public static Graphics screenGraphics;
  public static Graphics backGraphics;
  /**
   * The one stream shared by every .pak reader. loadPak, seekEntry, readEntry and closePak open,
   * position and close it, so only one archive entry can be read at a time.
   */
  public static InputStream pakStream;
  /**
   * One row per menu, indexed by menuState; the row layout is described in the static initializer.
   */
  public static int[][] stateTable;
  /**
   * Counts frames on the intro screens. State 6 with menu 0 shows text 237 + introTicks/10, and
   * state 4 waits until it exceeds 30. hideNotify and showNotify keep it across interruptions
   * through savedIntroTicks.
   */
  public static int introTicks;
  public static int savedIntroTicks;
  public static int titleTextId;
  /**
   * Paged text screens (menus 9 and 10) show getText(menuTextBase + menuIndex % menuCount). The
   * page key advances menuIndex, and the screen pops once menuIndex reaches menuCount.
   */
  public static int menuIndex;
  public static int menuCount;
  public static int menuTextBase;
  public static long elapsedMillis;
  public static long lastFrameTime;
  public static long prevFrameTime;
  /**
   * Milliseconds between the last two updateGame calls; race time and physics advance by it.
   */
  public static int frameDelta;
  /**
   * Incremented at the top of every updateGame and zeroed by enterState, so it equals 1 on the
   * first frame of a new menu. handleInput also sets it to 1 after a move, and state 6 redraws
   * only when it is 1 unless the menu animates.
   */
  public static int stateTicks;
  /**
   * Milliseconds of slow motion left in a race. While it is positive the race step is scaled down
   * and the HUD is not drawn.
   */
  public static int fadeTimer = 0;
  public static boolean fadingActive = false;
  /**
   * Step counter for the loading states 1, 2, 8, 9 and 10, which share one sequence. During the
   * start countdown it instead remembers the last second that beeped.
   */
  public static int subState;
  /**
   * 44 persisted ints. Shown uses: [0] the chosen car, [1] the chosen track, [2] 0 when a race is
   * launched and -1 at boot and on several exits, and [4 + car×8 + 1] and [4 + car×8 + 2] the two
   * car colour options read by drawFrameModule.
   */
  public static int[] saveData;
  /**
   * Per-car data from CAR.pak, five cars with 34 rows each, filled by loadCarData.
   */
  public static int[][][] carSprites;
  public static int[] lapTimes;
  public static int cursorPos;
  public static boolean speedInKmh;
  public static boolean sfxOn;
  public static int lastHud;
  /**
   * 0 until the start line is first crossed, 1 to 3 while racing, then stepped up to 6 by the
   * finish screen. It indexes roundScores.
   */
  public static byte laps;
  public static byte lastLaps;
  public static int raceTimer;
  public static int pakOpenIndex;
  public static String pakPath;
  public static int entryCount;
  public static int[] entryOffsets;
  public static int headerSize;
  public static int[] entrySizes;
  public static byte[] keyMap;
  /**
   * 2048-entry sine table holding half of sinFixed's 16.16 result, built by loadScreen step 2.
   * Index 512 is a quarter turn, so sinTable[512 + a] reads the cosine.
   */
  public static short[] sinTable;
  /**
   * 113×35 sky backdrop image. It is painted once per race in state 8 and scrolled horizontally by
   * roadBandOffset.
   */
  public static Image roadImage = null;
  public static Graphics roadGraphics;
  public static DirectGraphics roadDirect;
  public static int roadPhase;
  public static int posX;
  public static int posY;
  public static int posZ;
  public static int speedFactor;
  public static byte[] textData;
  public static int frameCounter;
  public static int camX;
  public static int camOffsetX;
  public static int camOffsetY;
  public static int steerAngle;
  public static int fullLockTicks;
  public static int headingStep;
  public static int baseHeadingStep = 12;
  public static int hardSteerLimit;
  public static int idleSteerLimit = 3;
  public static int steerRecovery;
  /**
   * Vertical camera offset used as the starting height in updateRoad. It is 150 while racing and
   * eases down from 950 during the start swoop.
   */
  public static int horizonOffset;
  public static int cameraHeight;
  /**
   * Heading accumulated from road curvature, kept in 0–5760 and mapped onto the 113-pixel backdrop
   * width.
   */
  public static int yawAngle;
  public static int pitchOffset;
  /**
   * Segment the camera stands in. segmentFrac is the camera's position within that segment, 0–1023
   * after the borrow in handleMenuTick.
   */
  public static int segmentIndex;
  public static int segmentFrac;
  public static int cameraX;
  public static int prevSegment;
  public static int prevFrac;
  /**
   * Screen row of the projection centre; it is 34 during a race.
   */
  public static int screenCenterY;
  public static int[] trackHeader;
  /**
   * Horizontal scroll of the backdrop in pixels, within 0–113.
   */
  public static int roadBandOffset;
  /**
   * Screen row where the backdrop starts; it moves with road pitch.
   */
  public static int roadTop;
  public static int skyColor;
  public static int groundColor;
  /**
   * Decoded road texture, used only while building stripeLeft and stripeRight and then dropped.
   */
  public static short[] curveTable;
  public static int curveHalfLen;
  /**
   * Road texture rows pre-scaled to 35 widths and packed end to end. stripeEnds[b] is the end
   * offset of width band b, so band b spans stripeEnds[b-1] to stripeEnds[b], and band 0 starts at
   * 0.
   */
  public static short[] stripeLeft;
  public static short[] stripeRight;
  public static short[] stripeEnds = new short[35];
  public static int roadHalfWidth;
  public static int roadShoulderBase;
  public static byte laneCount;
  public static int shoulderWidth;
  public static int laneWidth;
  public static int laneOffset;
  public static int leftLanes;
  public static int rightLanes;
  public static int leftMask;
  public static int rightMask;
  /**
   * Track segments in order, each with a curve step, a height and a flag byte. The track loops
   * from the last segment back to segment 0.
   */
  public static int segmentCount;
  public static byte[] segmentCurve;
  public static byte[] segmentHeight;
  public static byte[] segmentFlag;
  /**
   * Scenery shape definitions. spriteParts[i] is the part count of shape i, and each
   * spriteShapes[i][j] starts with its type: 0 colour, 1 box, 3 line, 4 side fill.
   */
  public static short spriteCount;
  public static byte[] spriteParts;
  public static short[][][] spriteShapes;
  public static int[] spriteZ;
  /**
   * For each object type, bytes [1] and [2] name the sprite bank and animation that draw it, and
   * [0] is left at 0. freeTrack copies them into animation slots 16 and up and then releases the
   * array.
   */
  public static byte[][] soundTriggers;
  public static byte[][] pickupInfo;
  /**
   * Per object type: pickupOffsetX is the height above the road where drawCars places the object,
   * and pickupWidth is its size factor, pre-scaled in loadTrack.
   */
  public static int[] pickupOffsetX;
  public static int[] pickupWidth;
  public static int[] pickupDepth;
  public static byte[] pickupTypeA;
  public static byte[] pickupTypeB;
  /**
   * Roadside objects: each has a type that indexes the per-type tables, and a lateral offset.
   */
  public static short objectCount;
  public static byte[] objectType;
  public static short[] objectOffsetX;
  /**
   * One 16-bit code per segment. The top four bits choose what stands there: 0x2000 block, 0x3000
   * object, 0x5000 scenery, 0x6000 checked by updatePickups, and 4096/4097 tunnel or frame. The
   * low 11 bits are an index, and bit 0x800 mirrors.
   */
  public static short[] segmentSprite;
  /**
   * Rows filled by updateRoad for the eight segments ahead, row 0 nearest: segment index, lateral
   * offset, distance, height and the per-segment steps. The offset, distance and height arrays
   * have a ninth row.
   */
  public static int visibleCount;
  public static int[] visSegment;
  public static int[] visOffsetX;
  public static int[] visDistance;
  public static int[] visOffsetZ;
  public static int[] visCurveA;
  public static int[] visCurveB;
  public static int[] visCurveC;
  /**
   * Per visible row, the karts standing in it. hitSlots holds codes (0 for the player, kind +
   * (rival index << 12) for rivals), hitDepths their offsets, and hitCount how many there are, at
   * most 10 per row.
   */
  public static short[] hitCount;
  public static short[][] hitSlots;
  public static int[][] hitDepths;
  public static int roadBottom;
  /**
   * Projected near and far screen edges of each visible segment (x, y and width band). updateRoad
   * fills them and drawRoad reads them.
   */
  public static int[] stripeX1;
  public static int[] stripeY1;
  public static int[] stripeW1;
  public static int[] stripeX2;
  public static int[] stripeY2;
  public static int[] stripeW2;
  /**
   * Gap between the road edge and the roadside blocks drawn by drawCars.
   */
  public static int carWidthScale;
  public static int carsCount;
  public static int[] spriteColor;
  public static short[] spriteWidth;
  public static short[] spriteHeight;
  public static int colorA;
  public static int colorB;
  public static int colorC;
  public static int colorD;
  public static int colorE;
  public static int rumbleWidth;
  public static int rumbleStep;
  public static int roadStep;
  /**
   * Per visible row, 0 or the tunnel or frame kind set by projectCars. Its projected rectangle is
   * in visLeft, visRight, visTop and visBottom.
   */
  public static int[] visType;
  public static int[] visLeft;
  public static int[] visRight;
  public static int[] visTop;
  public static int[] visBottom;
  /**
   * Currency. Prices and thresholds in the data are in hundreds and are multiplied by 100 before
   * they are compared with coins.
   */
  public static int coins;
  public static int reward = 0;
  public static int pickupPoints;
  public static int pickupBonus;
  public static int pickupCount;
  public static Kart playerCar;
  public static Kart[] rivalCars;
  /**
   * Next segment updatePickups has yet to process. It trails the camera, and processing segment 1
   * counts a lap.
   */
  public static int nextSegment;
  public static int roadPullStep;
  public static byte carCount;
  /**
   * The player's race place, counted from 0.
   */
  public static byte playerPlace;
  public static int speedSamples;
  public static int speedSampleTime;
  public static int speedSampleSum;
  public static byte sceneryCount;
  /**
   * Milliseconds since the countdown began; it drives the camera swoop and the countdown steps.
   */
  public static int raceTimerMs;
  /**
   * While set, the race holds (delta 0) for up to 3500 ms or until key bit 0x80, and then the kart
   * is reset where it stands.
   */
  public static boolean raceEnded;
  public static int finishTimer;
  /**
   * 42 animation slots. slotState holds the sprite bank drawn (0 free, -1 taken with no bank),
   * slotSeq the animation, slotIndex the frame within it, slotTicks the calls the frame has been
   * shown, slotDone whether it has wrapped, and slotAnim the palette.
   */
  public static short[] slotState;
  public static boolean[] slotDone;
  public static byte[] slotAnim;
  public static int[] slotFrame;
  public static int[] slotSeq;
  public static int[] slotIndex;
  public static int[] slotTicks;
  /**
   * Makes drawHud clear the screen and repaint every HUD element on its next call.
   */
  public static boolean needsRedraw;
  /**
   * Key bits. keysHeld is set by the key callbacks, keysPrev is its value at the previous paint,
   * keysPressed holds the bits newly set this frame, and keysReleased holds releases that arrived
   * before any paint saw the press.
   */
  public static int keysPrev;
  public static int keysPressed;
  public static int keysHeld;
  public static int keysReleased;
  /**
   * Menu stack, 8 levels deep; stackDepth -1 means empty.
   */
  public static int[] stackState;
  public static int[] stackMenu;
  public static int[] stackSel;
  public static int[] stackSub;
  public static int stackDepth;
  public static int menuState;
  public static int menuSelection;
  public static int menuSub;
  /**
   * The stateTable row of the current menu.
   */
  public static int[] menuItems;
  /**
   * Scale step chosen by setCamera: 0 full size, 1 two thirds, 2 one third.
   */
  public static int turnLevel;
  /**
   * Half the period of sinFixed in its 16.16 input units; halfTau is a quarter period.
   */
  public static int tauFixed;
  public static int halfTau;
  /**
   * One-entry memo of sinFixed: the last input and its result.
   */
  public static int lastSinInput;
  public static int lastSinValue;
  /**
   * 409-byte image of the save record; saveRecord describes its layout.
   */
  public static byte[] saveBuffer;
  /**
   * While set, saveRecord neither loads nor saves.
   */
  public static boolean cheatFlag;
  public static Sound[] sounds;
  /**
   * When set, playSound loops the sound.
   */
  public static boolean loopSfx;
  public static int currentSfx;
  /**
   * For run-length banks: the bit mask of the colour index within a byte, and the shift down to
   * its run length. Both come from parseSprite.
   */
  public static int[] spriteMask;
  public static int[] spriteShift;
  /**
   * Image cache of up to 100 decoded modules, kept in a ring that starts at cacheHead and holds at
   * most 12288 shorts in total (cacheBytes). cacheKeys packs each entry's identity and
   * cacheBuffers holds its pixels.
   */
  public static int cacheBytes;
  public static int cacheHead;
  public static int cacheCount;
  /**
   * Per bank, the cache slot of each module × scale × palette, or -1 when not cached. The index is
   * module + scale × rows × 7 + palette × rows, where rows is spriteRowBytes.
   */
  public static byte[][] spriteCacheIdx;
  public static int[] cacheKeys;
  public static short[][] cacheBuffers;
  /**
   * Number of modules in each bank, used as the stride of spriteCacheIdx.
   */
  public static int[] spriteRowBytes;
  /**
   * Per bank: module sizes (spriteWidths, spriteHeights), frame part counts (spriteOps) and first
   * parts (spriteOffsets), 4-byte parts (spriteCmds), animation lengths (spriteCounts) and first
   * records (spriteFrameIdx), 3-byte animation records (spriteFrameData), and palettes
   * (spriteFrameShapes) with their count.
   */
  public static byte[][] spriteWidths;
  public static byte[][] spriteHeights;
  public static byte[][] spriteOps;
  public static short[][] spriteOffsets;
  public static byte[][] spriteCmds;
  public static byte[][] spriteCounts;
  public static short[][] spriteFrameIdx;
  public static byte[][] spriteFrameData;
  public static short[][][] spriteFrameShapes;
  public static int[] spriteFrameCount;
  /**
   * Palette index used by the next module draw. Text control characters and callers switch it and
   * set it back.
   */
  public static int drawAltFrame;
  /**
   * Pixel coding of each bank: 25840 run-length, 1024 two bits per pixel, 5632 four bits per
   * pixel.
   */
  public static short[] spriteCompression;
  /**
   * Packed pixel data of every module of a bank; spriteRleOffset gives each module's start.
   */
  public static byte[][] spriteRle;
  public static short[][] spriteRleOffset;
  /**
   * Scale steps 0–2 for the next draw. drawAltA shrinks the width and drawAltB the height;
   * drawAltB also selects the cache entry.
   */
  public static int drawAltA;
  public static int drawAltB;
  /**
   * Set on the car screen so that drawFrameModule applies the car colour options.
   */
  public static boolean useLayers;
  public static int[] transformTable;
  public static int textWidth;
  public static int textHeight;
  /**
   * Character range drawn by drawText; -1 means from the start or to the end. drawWrappedText sets
   * them for each line.
   */
  public static int textStart;
  public static int textEnd;
  /**
   * While set, drawText only measures, into textWidth and textHeight.
   */
  public static boolean measuring;
  public static byte[] fontMap;
  public static boolean playerWon;
  public static int gameState;
  public static boolean needsRepaint;
  public static Random random;
  public static int randomValue;
  public static long frameStart;
  public static int cheatIndex;
  public static boolean cheatEnabled;
  public static int totalScore;
  /**
   * Race time per laps value: [0] from the start until the line is first crossed, [1]–[3] the
   * laps.
   */
  public static int[] roundScores;
  public static int selectedTrack;
  public static int selectedCar;
  public static int selectedCarId;
  public static int idleTimer;
  /**
   * Unlock prices in hundreds of coins, one row per track and one column per car.
   */
  public static int[][] unlockThresholds;
  public static int rewardTimer;
  /**
   * Four ints per track: best total time, best lap, and a race counter that adds 65537 for a win
   * and 1 otherwise. Entries 3 and 7 also hold the championship progress and points.
   */
  public static int[] bestTimes;
  /**
   * Best reward earned per track and car; coins grow only by an improvement on it.
   */
  public static int[] bestScores;
  /**
   * Unlock state per item: bit 1 means available and seen, bit 2 newly unlocked. [0]–[5] are
   * tracks, [6]–[29] track×car combinations, and [30]–[34] further items.
   */
  public static byte[] unlockFlags;
  public static boolean pauseMode;
  /**
   * Championship mode: after a race the game returns to the championship screen and counts
   * progress.
   */
  public static boolean skipToMenu;
  public static boolean tutorialShown;
  /**
   * DirectGraphics for the screen and for the backdrop image. drawDirect is the target of module
   * drawing and is pointed at the others temporarily.
   */
  public static DirectGraphics screenDirect;
  public static DirectGraphics backDirect;
  public static DirectGraphics drawDirect;

  /**
   * Resets one animation slot and returns it. A negative slot asks for the first slot among 22–41
   * whose slotState is 0. The slot is marked -1, taken but with no bank, so playAnimAt draws
   * nothing until the caller stores a bank number in slotState.
   */
  public static final int allocSlot(int slot)
  {
    if (slot < 0)
    {
      for (int i = 22; i < 42; i++)
        if (slotState[i] == 0)
        {
          slot = i;
          break;
        }
    }

    slotState[slot] = -1;
    slotAnim[slot] = 0;
    slotDone[slot] = false;
    slotAnim[slot] = 0;
    slotFrame[slot] = 0;
    slotSeq[slot] = 0;
    slotIndex[slot] = 0;
    slotTicks[slot] = 0;
    return slot;
  }

  /**
   * Draws the slot's current frame at full size with no flip, and advances its timing.
   */
  public static final void playAnim(int slot, int x, int y)
  {
    playAnimAt(slot, x, y, 0, 0);
  }

  /**
   * Draws the current frame of a slot's animation at a scale step (0 full, 1 two thirds, 2 one
   * third) and advances it. Each call is one tick; when the frame's duration is reached the next
   * frame follows, and after the last frame the slot returns to frame 0 with slotDone set.
   */
  public static final void playAnimAt(int slot, int x, int y, int scale, int flags)
  {
    // Only banks 0–27 exist; -1 marks a slot that has no bank yet.
    if ((slotState[slot] < 0) || (slotState[slot] >= 28))
      return;

    // The slot's palette and the scale reach drawFrameModule through globals. They are cleared
    // after the draw so later draws are unaffected.
    drawAltFrame = slotAnim[slot];
    drawAltA = scale;
    drawAltB = scale;
    drawAnimFrame(slotState[slot], slotSeq[slot], slotIndex[slot], x, y, flags);
    drawAltA = 0;
    drawAltB = 0;
    drawAltFrame = 0;
    slotTicks[slot] += 1;
    int duration;
    // The duration is byte 1 of the animation record. Example: a duration of 3 keeps a frame for
    // three calls; a duration of 0 holds it until setAnimFrame or setAnimState changes it.
    if (((duration = spriteFrameIndex(slotState[slot], slotSeq[slot], slotIndex[slot])) != 0) && (duration <= slotTicks[slot]))
    {
      slotTicks[slot] = 0;

      // spriteCounts gives the number of frames in the animation. With 4 frames, index 3 wraps to
      // 0 and flags the slot done instead of advancing.
      if (slotIndex[slot] + 1 >= (spriteCounts[slotState[slot]][slotSeq[slot]] & 0xFF))
      {
        slotIndex[slot] = 0;
        slotDone[slot] = true;
        return;
      }
      slotIndex[slot] += 1;
    }
  }

  /**
   * Switches a slot to another animation and restarts it at its first frame. Calling it again with
   * the same animation keeps the playback position, so menus can call it every frame.
   */
  public static final void setAnimState(int slot, int seq)
  {
    if (slotSeq[slot] != seq)
    {
      slotSeq[slot] = seq;
      slotDone[slot] = false;
      slotIndex[slot] = 0;
      slotTicks[slot] = 0;
    }
  }

  /**
   * Jumps to a frame within the current animation and restarts that frame's timing.
   */
  public static final void setAnimFrame(int slot, int frame)
  {
    slotTicks[slot] = 0;
    slotIndex[slot] = frame;
  }

  /**
   * Paints the race HUD: the top bar with total time and place, the lap counter and the speed
   * counter. Lap and speed are repainted only when they differ from lastLaps and lastHud.
   * needsRedraw clears the whole screen and resets both to -1 to force them.
   */
  public static final void drawHud()
  {
    screenGraphics.setClip(0, 0, 96, 65);
    screenGraphics.setColor(0);
    if (needsRedraw)
    {
      screenGraphics.fillRect(0, 0, 96, 65);
      // Module 1 of bank 17 is drawn at full size (width and height 0).
      drawModule((short)17, 1, 2, 58, 0, 0, 0);
      lastLaps = -1;
      lastHud = -1;
      needsRedraw = false;
      drawScore();
    }

    int racing = 0;
    // Counts rivals still in the race (racerTable[k][4] > 0); the field size shown is this count
    // plus one for the player.
    for (int k = 0; k < carCount; k++)
    {
      if (Kart.racerTable[k][4] > 0)
        racing++;
    }

    // The top bar is shown only while racing; once laps passes 3 the finish screen owns that area.
    if (laps <= 3)
    {
      screenGraphics.setColor(skyColor);
      screenGraphics.fillRect(0, 0, 96, 10);
      drawScore();
      // The place text is getText(226 + playerPlace), so place 0 uses text 226. Example: place 1
      // with three racers active shows text 227 followed by "/4".
      drawText(new StringBuffer().append("").append(getText(226 + playerPlace)).append("/").append(racing + 1).toString(), 68, 3, 20);
    }

    screenGraphics.setColor(0);
    if (laps != lastLaps)
    {
      screenGraphics.fillRect(15, 56, 40, 8);
      // The lap shown is clamped to 1–3, so laps 0, before the first crossing, reads 1.
      drawText(new StringBuffer().append(getText(208)).append(":").append(laps == 0 ? 1 : laps > 3 ? 3 : laps).append("/").append(3).toString(), 15, 64, 36);

      lastLaps = laps;
    }

    if (playerCar.speed != lastHud)
    {
      // The clamp writes back into the car, not only into the display.
      if (playerCar.speed > playerCar.powerTable[1])
        playerCar.speed = playerCar.powerTable[1];

      // The HUD shows speed in one of two units, chosen by speedInKmh: speed*36*3/2560 or
      // speed*22*3/2560. The internal maxSpeed for 36 thus shows as about 108.
      drawCounter(playerCar.speed * (speedInKmh ? 36 : 22) * 3 / 2560, 55, 56, 6, 1);
      lastHud = playerCar.speed;
    }
  }

  /**
   * Draws a three-digit counter from digit frames 1–10 of bank 2, then a unit label. Example: 108
   * gives hundreds 1, tens 0 and ones 8, drawn at x, x+spacing and x+2×spacing. Values outside
   * 0–999 draw nothing and return false. The background is first cleared with the caller's current
   * colour.
   */
  public static final boolean drawCounter(int value, int x, int y, int spacing, int yOffset)
  {
    if ((value < 0) || (value > 999))
      return false;

    int hundreds = value / 100;
    int tens = value / 10 % 10;
    int ones = value % 100 % 10;
    screenGraphics.fillRect(x, y + yOffset, 35, 7);
    drawFrame((short)2, 1 + hundreds, x, y + yOffset, 0);
    drawFrame((short)2, 1 + tens, x + spacing, y + yOffset, 0);
    drawFrame((short)2, 1 + ones, x + spacing * 2, y + yOffset, 0);
    // The unit label is text 29 when speedInKmh is set and text 30 otherwise, placed after the
    // third digit.
    drawText(speedInKmh ? getText(29) : getText(30), x + spacing * 3, y + yOffset, 4);
    return true;
  }

  /**
   * Recomputes totalScore as the time before the first crossing plus the three laps, then draws it
   * as a time at the top left.
   */
  public static final boolean drawScore()
  {
    totalScore = roundScores[0] + roundScores[1] + roundScores[2] + roundScores[3];

    drawTime(totalScore, 13, 3, 0);
    return true;
  }

  /**
   * Draws a millisecond count as mm:ss.hh using two-digit sprite numbers. Example: 83450 gives 1
   * minute, 23 seconds and 45 hundredths, shown as 01:23.45. A field above 99, such as 100
   * minutes, is left blank by drawNumber.
   */
  public static final void drawTime(int millis, int x, int y, int flags)
  {
    drawNumber(2, millis / 1000 / 60, 1, x, y, flags);
    drawText(":", x + 12 - 1, y + 7, 36);
    drawNumber(2, millis / 1000 % 60, 1, x + 14, y, flags);
    drawText(".", x + 24 + 1, y + 7, 36);
    drawNumber(2, millis % 1000 / 10, 1, x + 28, y, flags);
  }

  /**
   * Draws a two-digit number from frames firstFrame+digit of a bank, 6 pixels apart. Values
   * outside 0–99 draw nothing.
   */
  public static final void drawNumber(int sprite, int value, int firstFrame, int x, int y, int flags)
  {
    if ((value < 0) || (value > 99))
      return;

    drawFrame((short)sprite, firstFrame + value / 10, x, y, flags);
    drawFrame((short)sprite, firstFrame + value % 10, x + 6, y, flags);
  }

  /**
   * Builds the same mm:ss.hh format as text, zero-padding each field. Example: 65030 becomes
   * "01:05.03".
   */
  public static final void drawTimeString(int millis, int x, int y, int anchor)
  {
    String str = "";
    int minutes = millis / 1000 / 60;
    int seconds = millis / 1000 % 60;
    int hundredths = millis % 1000 / 10;
    str = new StringBuffer().append(str).append(minutes >= 10 ? new StringBuffer().append("").append(minutes).toString() : new StringBuffer().append("0").append(minutes).toString()).append(":").append(seconds >= 10 ? new StringBuffer().append("").append(seconds).toString() : new StringBuffer().append("0").append(seconds).toString()).append(".").append(hundredths >= 10 ? new StringBuffer().append("").append(hundredths).toString() : new StringBuffer().append("0").append(hundredths).toString()).toString();
    drawText(str, x, y, anchor);
  }

  public final void keyPressed(int keyCode)
  {
    try
    {
      // keyMap turns the absolute value of the key code into a bit number. The held mask is
      // replaced, so only the latest key counts as held. A code past the end of keyMap throws and
      // is ignored.
      keysHeld = 1 << keyMap[Math.abs(keyCode)];
    }
    catch (Exception e)
    {
    }
  }

  public final void keyRepeated(int keyCode)
  {
    try
    {
      // Repeats refresh the held bit in the same way as a press.
      keysHeld = 1 << keyMap[Math.abs(keyCode)];
    }
    catch (Exception e)
    {
    }
  }

  public final void keyReleased(int keyCode)
  {
    try
    {
      // If a paint has already seen this key (it is in keysPrev), the bit is cleared now.
      // Otherwise the release is recorded, and paint clears keysHeld after the frame that sees the
      // press, so a tap shorter than a frame is not lost.
      int bit = 1 << keyMap[Math.abs(keyCode)];
      if ((keysPrev & bit) != 0)
        keysHeld &= ~bit;
      else
        keysReleased |= bit;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Drops all held and pressed keys; keysReleased is left for paint to clear.
   */
  public static final void clearKeys()
  {
    keysPrev = 0;
    keysPressed = 0;
    keysHeld = 0;
  }

  /**
   * Loads one car's tuning from entry index of CAR.pak into car, after resetting it. The first 24
   * bytes are used here (2 skipped, 22 read); the remaining 201 are skipped because loadCarData
   * reads them. Read errors are swallowed, leaving the car partly filled.
   */
  public static final void loadCar(int index, Kart car, boolean isPlayer)
  {
    loadPak("/CAR.pak");
    seekEntry(index);
    car.reset(0, 0);
    try
    {
      pakStream.read();
      pakStream.read();
      for (int i = 0; i <= 4; i++) {
        int value;
        // Speed entries are signed bytes scaled by 128. Example: byte 0xFE reads as 254, becomes
        // -2, and is stored as -256.
        if ((value = pakStream.read() & 0xFF) > 127)
          value = -(256 - value);

        car.speedTable[i] = value << 7;
      }
      for (int i = 0; i <= 4; i++) {
        int value = pakStream.read() & 0xFF;
        // Power entries become v×2560/36, rounded up by one step. Example: 18 gives (46080+36)/36
        // = 1281, and 36 gives 2561.
        car.powerTable[i] = (value * 2560 + 36) / 36;
      }
      car.width = 70;
      car.stats = new short[12];
      car.stats[0] = (short)((pakStream.read() & 0xFF) * 10);
      car.stats[1] = (short)((pakStream.read() & 0xFF) * 10);
      car.stats[2] = (short)((pakStream.read() & 0xFF) * 100 * 2 / 3);
      car.stats[3] = (short)((pakStream.read() & 0xFF) * 100 * 2 / 3);
      car.stats[4] = (short)(pakStream.read() & 0xFF);
      car.stats[5] = (short)((pakStream.read() & 0xFF) * 10 * 2 / 3);
      car.stats[6] = (short)((pakStream.read() & 0xFF) * 10 * 2 / 3);
      car.stats[7] = (short)(pakStream.read() & 0xFF);
      car.stats[8] = (short)(pakStream.read() & 0xFF);
      car.stats[9] = (short)(pakStream.read() & 0xFF);
      car.stats[10] = (short)(pakStream.read() & 0xFF);
      car.stats[11] = (short)(pakStream.read() & 0xFF);
      // These 9 + 192 bytes are what loadCarData reads: a header of 2+1+1+1+2+2 bytes and 32
      // triples of shorts (32×3×2).
      pakStream.skip(9L);
      pakStream.skip(192L);
    }
    catch (Exception e) {
    }
    closePak();
  }

  public static final int loadSprite(int entry, int slot) {
    return loadSpriteSheet(entry, slot, 0);
  }

  /**
   * Reads one entry from SPRITE1.pak (pak 0) or SPRITE2.pak (any other value) and parses it into
   * sprite bank slot, replacing what the bank held. readEntry closes the archive before parsing.
   * Always returns 1.
   */
  public static final int loadSpriteSheet(int entry, int slot, int pak) {
    byte[] data = null;

    if (pak == 0)
      loadPak("/SPRITE1.pak");
    else {
      loadPak("/SPRITE2.pak");
    }
    data = readEntry(entry);
    closePak();
    parseSprite((short)slot, data);

    System.gc();
    return 1;
  }

  /**
   * Releases a sprite bank and empties the whole image cache. Bank 0, the font, is never released.
   */
  public static final void unloadSprite(int sprite) {
    if (sprite == 0)
      return;

    spriteWidths[sprite] = null;
    spriteHeights[sprite] = null;
    spriteOps[sprite] = null;
    spriteOffsets[sprite] = null;
    spriteCmds[sprite] = null;
    spriteCounts[sprite] = null;
    spriteFrameIdx[sprite] = null;
    spriteFrameData[sprite] = null;
    spriteFrameShapes[sprite] = null;
    spriteRle[sprite] = null;
    spriteRleOffset[sprite] = null;

    spriteCacheIdx[sprite] = null;
    cacheBytes = 0;
    // Drop every cached image; entries of other sprites get their index reset
    for (int i = 0; i < cacheCount; i++)
    {
      int slot = (cacheHead + i) % 100;
      int owner;
      if ((owner = cacheKeys[slot] & 0xFF) != sprite)
      {
        // Each cache key holds its bank in the low byte and its module in the top byte. For
        // another bank that is still loaded, every scale and palette index of that module is
        // cleared, because the buffers they point at are dropped below.
        int module = cacheKeys[slot] >> 24 & 0xFF;
        if (spriteWidths[owner] != null)
        {
          for (int scale = 0; scale < 3; scale++)
          {
            for (int palette = 0; palette < 7; palette++)
            {
              // Example: with 10 modules, module 2 at scale 1 and palette 3 sits at 2 + 1×10×7 +
              // 3×10 = 102.
              spriteCacheIdx[owner][module + scale * spriteRowBytes[owner] * 7 + palette * spriteRowBytes[owner]] = -1;
            }
          }
        }
      }
      cacheBuffers[slot] = null;
    }
    // The ring restarts empty; cacheBytes was zeroed above.
    cacheHead = 0;
    cacheCount = 0;
  }

  /**
   * One loading step, called by updateGame with subState 0–7 in states 1 and 2. Step 3 does
   * nothing.
   */
  public static final void loadScreen(int step) {
    switch (step) {
    case 0:
      // The font, texts and key map are read only on the first boot; after a race they are still
      // loaded.
      if (gameState == 1)
      {
        loadSprite(2, 0);

        loadPak("/SPRITE1.pak");
        // readEntry closes the stream after each read, but seekEntry reopens it from pakPath with
        // the offset tables loadPak kept, so several entries can be read after one loadPak. Entry
        // 16 is read and discarded.
        fontMap = readEntry(14);
        keyMap = readEntry(15);
        readEntry(16);
        closePak();
        loadPak("/TEXT.pak");
        textData = readEntry(0);
      }

      // The backdrop image is recreated on every pass, because state 8 drops it before a race.
      mapImage = Image.createImage(96, 65);
      backGraphics = mapImage.getGraphics();
      backDirect = DirectUtils.getDirectGraphics(backGraphics);
      return;
    case 1:
      loadSprite(5, 17);
      // Slot 6, which draws the menu cursor and arrows, uses bank 17.
      slotState[6] = 17;
      return;
    case 2:
      // Fills the sine table over one full period of sinFixed, where tauFixed is half a period.
      // Example: i = 512 gives angle tauFixed×1024/2048 = halfTau, the peak.
      sinTable = new short[2048];
      for (int i = 0; i < 2048; i++) {
        int angle = i * tauFixed * 2 / 2048;
        sinTable[i] = (short)(sinFixed(angle) >> 1);
      }
      break;
    case 3:
      return;
    case 4:
      // Bank 27, which holds the menu backdrop frames, comes from SPRITE2.pak.
      loadSpriteSheet(1, 27, 1);
      return;
    case 5:
      loadCarData();
      return;
    case 6:
      loadSprite(13, 26);
      return;
    case 7:
      loadSprite(12, 25);
      break;
    default:
      break;
    }
  }

  /**
   * Releases the car graphics: first the banks whose numbers sit in slots 0–4, then every
   * carSprites row.
   */
  public static final void freeCars()
  {
    for (int i = 0; i < 5; i++)
    {
      // unloadSprite ignores bank 0, so an empty slot is skipped.
      unloadSprite(slotState[0 + i]);
      slotState[0 + i] = 0;
    }

    for (int i = 0; i < 5; i++)
    {
      if ((carSprites[i] != null) && (carSprites != null))
      {
        for (int j = 0; j < carSprites[i].length; j++)
          carSprites[i][j] = null;
      }

      carSprites[i] = null;
    }
    carSprites = null;
    System.gc();
  }

  /**
   * Creates the 113×35 backdrop image once. It is kept across races, and only freeBuffer drops it.
   */
  public static final void createBuffer() {
    if (roadImage == null)
    {
      roadImage = Image.createImage(113, 35);
      roadGraphics = roadImage.getGraphics();
      roadDirect = DirectUtils.getDirectGraphics(roadGraphics);
    }
  }

  public static final void freeBuffer() {
    if (roadImage != null)
    {
      roadImage = null;
      roadGraphics = null;
      roadDirect = null;
      System.gc();
    }
  }

  /**
   * Reads the second part of each of the five CAR.pak entries into carSprites: a six-value header,
   * 32 triples of shorts and a counted list of ints. Errors are swallowed per car, leaving that
   * car's remaining rows null.
   */
  public static final void loadCarData() {
    carSprites = new int[5][][];

    loadPak("/CAR.pak");
    for (int i = 0; i < 5; i++)
    {
      carSprites[i] = new int[34][];

      seekEntry(i);
      try
      {
        // The 24 bytes skipped here are the ones loadCar reads.
        pakStream.skip(24L);

        carSprites[i][0] = new int[6];
        carSprites[i][0][0] = readShort();
        carSprites[i][0][1] = pakStream.read() & 0xFF;
        carSprites[i][0][2] = pakStream.read() & 0xFF;
        carSprites[i][0][3] = pakStream.read() & 0xFF;
        carSprites[i][0][4] = readShort();
        carSprites[i][0][5] = readShort();

        for (int j = 1; j < 33; j++)
        {
          carSprites[i][j] = new int[3];
          for (int k = 0; k < 3; k++)
            carSprites[i][j][k] = readShort();
        }
        // A read past the end of the stream gives -1; the negative array size then throws into the
        // catch, leaving row 33 null.
        int count = pakStream.read();
        carSprites[i][33] = new int[count];
        for (int j = 0; j < count; j++)
          carSprites[i][33][j] = readInt();
      }
      catch (Exception e)
      {
      }
    }
    closePak();
  }

  /**
   * Draws the two softkey labels at the bottom corners. On the car, track and unlock menus (6, 4
   * and 5), the left label becomes text 241 when the highlighted item fails its price or unlock
   * test.
   */
  public static final void drawLevelInfo(int leftText, int rightText) {
    boolean enabled = false;

    if (((gameState == 6) && (((menuState == 6) && (menuItems[menuSelection] >> 16) * 100 <= coins) || ((menuState == 4) && (menuItems[menuSelection] >> 16) * 100 <= (coins / 100 & 1 << selectedTrack) * 100) || ((menuState == 5) && (!canUnlockTrack(selectedTrack, selectedCar))))) || ((gameState == 6) && (menuState != 6) && (menuState != 4) && (menuState != 5)) || (gameState != 6))
      enabled = true;

    drawText(enabled ? getText(leftText) : getText(241), 2, 65, 36);
    drawText(getText(rightText), 94, 65, 40);
  }

  /**
   * Saves the current game state, menu, selection and sub-state, and resets the selection to 1 for
   * the next screen. The stack holds 8 levels.
   */
  public static final void pushState() {
    stackDepth += 1;
    stackState[stackDepth] = gameState;
    stackMenu[stackDepth] = menuState;
    stackSel[stackDepth] = menuSelection;
    stackSub[stackDepth] = menuSub;
    menuSelection = 1;
    stateTicks = 0;
  }

  /**
   * Restores the last pushed state; an empty stack is ignored. A saved menu below 0 means the push
   * happened during a race, when menuState is -1, so only gameState is restored.
   */
  public static final void popState() {
    if (stackDepth <= -1) {
      return;
    }
    gameState = stackState[stackDepth];
    if (stackMenu[stackDepth] >= 0)
    {
      // enterState also repaints the backdrop for the restored menu.
      enterState(stackMenu[stackDepth], stackSel[stackDepth]);

      menuSub = stackSub[stackDepth];
    }
    stackDepth -= 1;
    stateTicks = 0;
  }

  /**
   * The two option items carry their current setting in the label: 199 adds text 210 or 211 for
   * the speed unit, and 198 adds text 203 or 204 for sound.
   */
  public static final String getLabel(int textId)
  {
    if (textId == 199)
      return new StringBuffer().append(getText(199)).append(" ").append(getText(210 + (speedInKmh ? 0 : 1))).toString();

    if (textId == 198)
      return new StringBuffer().append(getText(198)).append(" ").append(getText(203 + (sfxOn ? 1 : 0))).toString();

    return getText(textId);
  }

  /**
   * Opens a menu: loads its stateTable row, sets the selection, clears the sub-state and page
   * index, and repaints the backdrop image. stateTicks 0 makes the next frame redraw.
   */
  private static void enterState(int state, int selection)
  {
    stateTicks = 0;
    menuState = state;
    menuSelection = selection;
    menuSub = 0;
    menuIndex = 0;
    menuItems = stateTable[state];
    setupMenuScene();
  }

  /**
   * Draws the current menu around row top: an optional wrapped title, then a vertical list with a
   * cursor on the selected item. Menus 2 and 18 instead show only the selected item, between two
   * arrows.
   */
  private static void drawMenu(int top) {
    // The list is centred on top. Example: a row of 10 entries has 7 item places, so y starts 31
    // pixels above top; it then moves 4 up, or 8 down when a title is shown.
    int y = top - (menuItems.length - 3) * 9 / 2;
    if ((menuItems[0] & 0xFFFF) != 241)
    {
      y += 12;
      drawAltFrame = 0;
      // Anchor 17 is horizontal centre plus top.
      drawWrappedText(getLabel(menuItems[0] & 0xFFFF), 48, y - 20 + 5, 90, 17);
      drawAltFrame = 0;
    }
    y -= 4;

    if ((menuState != 2) && (menuState != 18))
    {
      int row = 1;
      for (int k = 1; k <= menuItems.length - 3; k++)
      {
        int item;
        // An empty item (241) ends the list.
        if (((item = menuItems[k]) & 0xFFFF) == 241)
          return;

        String str = getLabel(item & 0xFFFF);

        if (menuSelection == k)
        {
          setAnimState(6, 1);

          // The cursor is placed left of the text using an estimate of 5 pixels per character, and
          // kept at x ≥ 2. Menus 7 and 8 show no cursor.
          int x = (96 - str.length() * 5) / 2 - (menuItems == stateTable[7] ? 3 : 4);
          if ((menuState != 7) && (menuState != 8)) {
            playAnim(6, x > 2 ? x : 2, y + row * 9 + 3 - 1);
          }
          // The selected item is drawn with palette 3.
          drawAltFrame = 3;
        }
        drawText(str, 48, y + row * 9, 17);
        drawAltFrame = 0;
        row++;
      }
      return;
    }

    // Single-item selector with arrows on both sides
    int item;
    String str = getLabel((item = menuItems[menuSelection]) & 0xFFFF);
    // Example: a 6-character label gives (96-30-4)/2 = 31, so the arrows sit at x 31 and 65. Long
    // labels keep them at least 5 pixels from the edges.
    int x = (96 - str.length() * 5 - 4) / 2 > 5 ? (96 - str.length() * 5 - 4) / 2 : 5;
    setAnimState(6, 0);
    playAnim(6, x, 48);
    setAnimState(6, 1);
    playAnim(6, 96 - x, 48);
    drawText(getLabel(item & 0xFFFF), 48, 45, 17);
  }

  /**
   * Applies one frame of menu keys. Vertical bits 0x2/0x4 and horizontal bits 0x8/0x10 move the
   * selection, with wrap-around, in the menus that allow them. Bit 0x200 runs the left softkey
   * action, 0x100 the right one, and 0x80 the selected item. It reads keysPressed, so each press
   * acts once.
   */
  private static void handleInput() {
    int count;
    switch (menuState)
    {
    case 6:
      count = menuItems.length - 3;
      break;
    default:
      count = menuItems.length - 3;
      break;
    }

    // Vertical moves wrap: moving back from 1 lands on the last item, and moving forward past the
    // last lands on 1.
    if ((keysPressed & 0x6) != 0)
    {
      if ((menuState != 6) && (menuState != 4) && (menuState != 18) && (menuState != 19) && (menuState != 2) && (menuState != 0))
      {
        stateTicks = 1;
        playSound(5);

        if ((keysPressed & 0x2) != 0)
        {
          menuSelection -= 1;
          if (menuSelection <= 0)
            menuSelection = count;
        }
        else
        {
          menuSelection += 1;
          if (menuSelection > count) {
            menuSelection = 1;
          }
        }
      }
    }
    else if (((keysPressed & 0x18) != 0) && (menuState != 11) && (menuState != 7) && (menuState != 8) && (menuState != 3) && (menuState != 15) && (menuState != 17) && (menuState != 12) && (menuState != 13) && (menuState != 14) && (menuState != 16) && (menuState != 0))
    {
      // Horizontal moves set stateTicks to 1 so that state 6 redraws this frame.
      playSound(5);
      stateTicks = 1;

      if ((keysPressed & 0x8) != 0)
      {
        menuSelection -= 1;
        // On the track menu a left or right move is kept only when it lands next to the track
        // drawn last frame (selectedTrack is the selection minus 1); a kept move resets idleTimer.
        if ((menuState == 4) && (selectedTrack - menuSelection != 0)) {
          menuSelection += 1;
        } else if ((menuState == 4) && (selectedTrack - menuSelection == 0)) {
          idleTimer = 0;
        }

        if (menuSelection <= 0) {
          menuSelection = count;
        }
      }
      else
      {
        menuSelection += 1;
        if ((menuState == 4) && (menuSelection - selectedTrack != 2))
          menuSelection -= 1;
        else if ((menuState == 4) && (menuSelection - selectedTrack == 2)) {
          idleTimer = 0;
        }
        if (menuSelection > count) {
          menuSelection = 1;
        }
      }
      // On the car menu the choice is stored at once in saveData[0].
      if (menuState == 6)
        saveData[0] = menuSelection - 1;
    }
    if ((keysPressed & 0x200) != 0)
    {
      // On a text page the left key turns the page.
      if (menuState == 9)
      {
        stateTicks = 0;
        // Past the last page the page screen returns to its menu when it is next drawn.
        menuIndex += 1;
        return;
      }

      // The left action runs only while menuIndex is 0, and on menus 6, 4 and 5 only when their
      // price or unlock test passes; other menus always pass.
      if ((menuIndex == 0) && ((((menuState == 6) || (menuState == 4)) && ((menuItems[menuSelection] >> 16) * 100 <= (coins / 100 & 1 << selectedTrack) * 100) && (idleTimer == 0)) || ((menuState == 5) && (!canUnlockTrack(selectedTrack, selectedCar))) || ((menuState != 6) && (menuState != 4) && (menuState != 5))))
      {
        handleAction(menuItems[menuItems.length - 2]);
        if ((menuItems[menuItems.length - 2] & 0xFFFF) == 191)
        {
          playSound(4);
          return;
        }
      }
    }
    else
    {
      if ((keysPressed & 0x100) != 0)
      {
        // Leaving the track menu saves progress first.
        if (menuState == 4)
          saveRecord(1);

        handleAction(menuItems[menuItems.length - 1]);
        return;
      }
      if ((keysPressed & 0x80) != 0)
      {
        // Fire on an affordable track starts the race directly. It stores the track in saveData[1]
        // and 0 in saveData[2], clears the matching new flags, frees the car graphics and switches
        // to loading state 8.
        if ((menuState == 4) && ((menuItems[menuSelection] >> 16) * 100 <= (coins / 100 & 1 << selectedTrack) * 100))
        {
          playSound(4);
          stopSounds();
          saveData[1] = menuSelection - 1;
          clearNew(menuSelection - 1);
          menuSelection = 1;
          saveData[2] = menuSelection - 1;
          clearNew(6 + selectedTrack * 4 + (menuSelection - 1));
          freeCars();
          menuState = -1;
          randomRange(0, 4, -1);
          drawLoading(0, 3);
          gameState = 8;
          return;
        }
        // Fire acts as the confirm action 191 on the car menu when the car is affordable, on the
        // unlock menu when canUnlockTrack is false, and on menu 14.
        if (((menuState == 6) && ((menuItems[menuSelection] >> 16) * 100 <= coins)) || ((menuState == 5) && (!canUnlockTrack(selectedTrack, selectedCar))) || (menuState == 14))
        {
          handleAction(191);
          return;
        }

        // Otherwise fire runs the highlighted item's action.
        handleAction(menuItems[menuSelection]);
        if ((menuItems[menuItems.length - 2] & 0xFFFF) == 191)
        {
          playSound(4);
        }
      }
    }
  }

  /**
   * Returns true while coins are below unlockThresholds[track][car]×100, and also for indexes
   * above the checked bounds. handleInput and drawLevelInfo act only on false.
   */
  private static boolean canUnlockTrack(int track, int car) {
    if ((track <= 6) && (car <= 4)) {
      if (coins < unlockThresholds[track][car] * 100)
        return true;

      return false;
    }
    return true;
  }

  /**
   * Runs one menu action id, the low 16 bits of a stateTable entry. Ids that open screens push the
   * current state first, so 192 can pop back. The yes/no ids 22, 23, 149 and 150 that no menu
   * claims fall through to the answer switch below. 191 confirms the current menu and 241 does
   * nothing.
   */
  private static void handleAction(int action) {
    if ((action & 0xFFFF) == 241) {
      return;
    }
    // Example: an entry with high bits 2 requires (coins/100 & 1<<selectedTrack) × 100 to reach
    // 200. Entries with zero high bits always pass.
    if ((action >> 16) * 100 > (coins / 100 & 1 << selectedTrack) * 100)
    {
      return;
    }
    int id;
    handled:
    {
      switch (id = action & 0xFFFF) {
      case 22:
      case 150:
        break;
      case 23:
      case 149:
        switch (menuState)
        {
        // Yes on menu 12 saves and sets gameState -1, which ends the run loop and destroys the
        // app.
        case 12:
          saveRecord(1);
          gameState = -1;
          return;
        // Yes on menu 13 abandons the race: it clears the stack and goes to teardown state 15.
        case 13:
          stackDepth = -1;
          saveData[2] = -1;
          gameState = 15;
          freeBuffer();
          skipToMenu = false;
          return;
        // Yes on menu 15 pops both pushed screens and restarts the race in state 11.
        case 15:
          popState();
          popState();
          gameState = 11;
          return;
        // Yes on menu 16 resets all progress to defaults and saves at once.
        case 16:
          speedInKmh = true;
          coins = 0;
          for (int j = 0; j < 44; j++) {
            saveData[j] = 0;
          }
          for (int j = 0; j < 24; j++)
          {
            bestTimes[j] = 0;
            bestScores[j] = 0;
          }
          for (int j = 0; j < 35; j++)
            unlockFlags[j] = 0;

          tutorialShown = false;
          saveRecord(1);
          popState();
          return;
        default:
          break;
        }
        break;
      case 36:
      case 153:
        pushState();
        enterState(16, 2);
        break handled;
      case 48:
        // Paged text of two pages starting at text 43, titled with text 48.
        menuTextBase = 43;
        menuIndex = 0;
        pushState();
        menuCount = 2;
        enterState(9, 1);
        playSound(4);
        titleTextId = 48;
        break handled;
      case 121:
        pushState();
        // From menu 11 this item opens a three-page text; elsewhere it opens the car menu.
        if (menuState == 11)
        {
          menuTextBase = 37;
          menuIndex = 0;
          menuCount = 3;
          enterState(9, 1);
          playSound(4);
          titleTextId = 121;
          break handled;
        }
        enterState(6, 1);
        break handled;
      case 122:
        pushState();
        // From menu 11 this item opens a text; elsewhere it opens the championship screen and
        // turns on skipToMenu.
        if (menuState == 11)
        {
          menuTextBase = 40;
          menuIndex = 0;
          menuCount = 3;
          enterState(9, 1);
          playSound(4);
          titleTextId = 122;
          break handled;
        }
        enterState(18, 1);
        skipToMenu = true;
        break handled;
      case 123:
        pushState();
        if (menuState == 11)
        {
          menuTextBase = 45;
          menuIndex = 0;
          menuCount = 3;
          enterState(9, 1);
          playSound(4);
          titleTextId = 123;
          break handled;
        }
        enterState(19, 1);
        break handled;
      case 124:
        pushState();
        // From menu 2 this opens menu 7 titled with text 124; elsewhere it opens menu 8.
        if (menuState == 2)
        {
          enterState(7, 1);
          titleTextId = 124;
          break handled;
        }
        enterState(8, 1);
        break handled;
      case 125:
        pushState();
        enterState(11, 1);
        break handled;
      case 126:
        // 71 pages of text starting at text 49.
        menuTextBase = 49;
        menuCount = 71;
        menuIndex = 0;
        pushState();
        enterState(9, 1);
        playSound(4);
        titleTextId = 126;
        break handled;
      case 127:
        pushState();
        enterState(12, 2);
        break handled;
      case 154:
        // Championship race: the track index comes from bestTimes[3], the number of races done, so
        // the championship runs the tracks in order. The launch then proceeds as from the track
        // menu.
        saveData[0] = 0;
        selectedTrack = bestTimes[3];
        saveData[1] = selectedTrack;
        clearNew(selectedTrack);
        menuSelection = 1;
        saveData[2] = menuSelection - 1;
        clearNew(6 + selectedTrack * 4 + (menuSelection - 1));
        stopSounds();
        freeCars();
        menuState = -1;
        randomRange(0, 4, -1);
        drawLoading(0, 3);
        gameState = 8;
        break handled;
      case 191:
        // Confirm: on the track menu it starts the race, on the car menu it moves on to the track
        // menu, and on menu 14 it restarts (selection 1) or leaves the race. Elsewhere it runs the
        // selected item.
        switch (menuState)
        {
        case 4:
          saveData[1] = menuSelection - 1;
          clearNew(menuSelection - 1);
          menuSelection = 1;
          saveData[2] = menuSelection - 1;
          clearNew(6 + selectedTrack * 4 + (menuSelection - 1));
          stopSounds();
          freeCars();
          menuState = -1;
          randomRange(0, 4, -1);
          drawLoading(0, 3);
          gameState = 8;
          break;
        case 6:
          saveData[0] = menuSelection - 1;
          // Car new flags live at unlockFlags[30 + car].
          clearNew(menuSelection - 1 + 6 + 24);
          pushState();
          enterState(4, 1);
          break;
        case 14:
          if (menuSelection == 1)
          {
            gameState = 11;
            return;
          }
          stackDepth = -1;
          saveData[2] = -1;
          gameState = 15;
          freeBuffer();
          return;
        default:
          handleAction(menuItems[menuSelection]);
          break;
        }
        break handled;
      case 196:
        // 196 asks drawHud for a full repaint and then falls through into 192, so both pop back.
        needsRepaint = false;
        needsRedraw = true;
      case 192:
        if ((menuState == 18) || (menuState == 20))
        {
          skipToMenu = false;
        }
        if (menuState == 20)
        {
          // Leaving menu 20 plays sound 0.
          playSound(0);
        }
        popState();
        break handled;
      case 197:
        menuTextBase = 205;
        menuCount = 1;
        menuIndex = 0;
        pushState();
        enterState(10, 1);
        playSound(4);
        titleTextId = 197;
        break handled;
      case 198:
        stateTicks = 0;
        // Toggling sound off also stops whatever is playing.
        sfxOn = !sfxOn;
        if (!sfxOn)
        {
          stopSounds();
        }
        break handled;
      case 199:
        stateTicks = 0;
        speedInKmh = !speedInKmh;
        break handled;
      case 200:
        pushState();
        enterState(15, 2);
        break handled;
      case 201:
        pushState();
        enterState(13, 2);
        break handled;
      default:
        break handled;
      }

      // Yes/no answers that were not handled above
      switch (menuState)
      {
      case 3:
        // On menu 3 the answer sets sfxOn (23 turns it on). The intro backdrop is then drawn into
        // the off-screen image and state 4 starts.
        sfxOn = (id == 23);
        gameState = 4;
        // The draw target is switched to the backdrop image for these frames and then back to the
        // screen.
        drawDirect = backDirect;
        drawFrame((short)27, 1, 0, 0, 0);
        drawFrame((short)27, 0, 0, 0, 0);
        drawFrame((short)27, 2, 0, 0, 0);
        drawFrame((short)27, 3, 0, 0, 0);
        drawFrame((short)27, 4, 0, 0, 0);
        drawDirect = screenDirect;
        break;
      case 12:
      case 13:
      case 15:
      case 16:
        popState();
        return;
      default:
        // Any other unclaimed answer returns to main menu 2.
        enterState(2, 1);
        break;
      }
    }
    // The confirm click is played after the action.
    if ((id & 0xFFFF) == 191)
      playSound(4);
  }

  /**
   * Returns string index from textData, whose strings use single-byte characters. The scan stops
   * where the next string begins, and the terminator is left out. Example: for "AB\0CD\0EF\0" and
   * index 1, start is 3, length 3 is found at position 6, and bytes 3–4 give "CD".
   */
  public static final String getText(int index)
  {
    short wanted = (short)index;

    short start = -1;
    short length = 0;
    short count = 0;

    // Strings are stored zero-separated; find the start and length of the wanted one
    for (short pos = 0; pos < textData.length; pos++)
    {
      if ((start == -1) && (count == wanted)) {
        start = pos;
      }
      if ((count == wanted + 1) || (pos == textData.length - 1))
      {
        length = (short)(pos - start);
        break;
      }

      if (textData[pos] == 0) {
        count++;
      }
    }
    String text = new String();
    for (short pos = start; pos < start + length - 1; pos++)
    {
      text = new StringBuffer().append(text).append((char)(textData[pos] & 0xFF)).toString();
    }
    // A "~" is replaced with the MIDlet-Version application property.
    if (text.indexOf("~") != -1)
    {
      text = new StringBuffer().append(text.substring(0, text.indexOf("~"))).append(((MIDlet)GloftF12D.midlet).getAppProperty("MIDlet-Version")).append(text.substring(text.indexOf("~") + 1, text.length())).toString();
    }

    return text;
  }

  /**
   * Loads track index from TRACK.pak into the road, colour, scenery, object and racer tables, in
   * the file's fixed order. A read error is swallowed and filling stops at that point.
   */
  public static final void loadTrack(int index)
  {
    loadPak("/TRACK.pak");

    seekEntry(index);
    trackHeader = new int[6];
    try
    {
      // The first byte selects the backdrop frame drawn in state 8 and the road palette chosen in
      // state 10.
      int read = pakStream.read();
      trackHeader[0] = read;
      skyColor = readInt();
      groundColor = readInt();
      // Widths stored in the file are halved here, as are most x values below.
      roadHalfWidth = readShort() / 2;
      roadShoulderBase = readShort() / 2;
      readShort();
      laneCount = (byte)(pakStream.read() & 0x7F);
      byte maskByte = (byte)pakStream.read();
      // Example: half width 500 gives shoulder 80. With 2 lanes, laneWidth is (420<<1)/2 = 420 and
      // laneOffset is -420 + 210 = -210, the centre of the first lane.
      shoulderWidth = roadHalfWidth * 16 / 100;
      laneWidth = (roadHalfWidth - shoulderWidth << 1) / laneCount;
      if (laneCount == 2)
        laneOffset = -laneWidth;
      else if (laneCount == 3)
        laneOffset = -laneWidth - (laneWidth >> 1);
      else if (laneCount == 4)
        laneOffset = -2 * laneWidth;
      laneOffset += laneWidth / 2;
      // The mask byte's high nibble becomes leftMask and its low nibble rightMask. Over the first
      // laneCount bits, leftLanes counts the set bits of rightMask, and rightLanes counts those of
      // rightMask that are missing from leftMask.
      leftMask = (byte)((maskByte & 0xF0) >>> 4) & 0xF;
      rightMask = (byte)(maskByte & 0xF);
      leftLanes = 0;
      rightLanes = 0;
      for (int i = 0; i < laneCount; i++)
      {
        if ((rightMask >> i & 0x1) == 1)
          leftLanes += 1;
      }
      for (int i = 0; i < laneCount; i++)
      {
        if (((rightMask & ~leftMask) >> i & 0x1) == 1) {
          rightLanes += 1;
        }
      }
      // Three bytes per segment. Curve and height are multiplied by 4 and kept in a signed byte,
      // so 10 becomes 40 and 40 becomes -96.
      segmentCount = readShort();
      segmentCurve = new byte[segmentCount];
      segmentHeight = new byte[segmentCount];
      segmentFlag = new byte[segmentCount];
      for (int i = 0; i < segmentCount; i++)
      {
        segmentCurve[i] = (byte)(pakStream.read() << 2);
        segmentHeight[i] = (byte)(pakStream.read() << 2);
        segmentFlag[i] = (byte)pakStream.read();
      }
      colorA = readInt();
      colorB = readInt();
      colorC = readInt();
      colorD = readInt();
      colorE = readInt();
      // roadStep and rumbleStep set the height of tunnel frames and of their borders in drawCars;
      // rumbleWidth sets the border width in thousandths of the opening.
      roadStep = readShort();
      rumbleStep = readShort();
      rumbleWidth = readShort() / 2;
      carWidthScale = readShort() * 2 / 3;
      readShort();
      readShort();
      readShort();
      // Roadside block types, each with a colour, a half width and a height.
      carsCount = readShort();
      if (carsCount != 0)
      {
        spriteColor = new int[carsCount];
        spriteWidth = new short[carsCount];
        spriteHeight = new short[carsCount];
        for (int i = 0; i < carsCount; i++)
        {
          spriteColor[i] = readInt();
          spriteWidth[i] = (short)(readShort() / 2);
          spriteHeight[i] = readShort();
        }
      }
      else
      {
        spriteColor = null;
        spriteWidth = null;
        spriteHeight = null;
      }
      short pickupTotal;
      // Four header bytes per object type. The first two, unless the first is -1, name its sprite
      // bank and animation; the other two, unless both are -1, go to pickupInfo.
      pickupOffsetX = new int[pickupTotal = readShort()];
      pickupWidth = new int[pickupTotal];
      pickupDepth = new int[pickupTotal];
      pickupTypeA = new byte[pickupTotal];
      pickupTypeB = new byte[pickupTotal];
      soundTriggers = new byte[pickupTotal][];
      pickupInfo = new byte[pickupTotal][];
      for (int i = 0; i < pickupTotal; i++)
      {
        byte first = (byte)pakStream.read();
        byte second = (byte)pakStream.read();
        byte third = (byte)pakStream.read();
        byte fourth = (byte)pakStream.read();
        if (first != -1)
        {
          soundTriggers[i] = new byte[3];
          soundTriggers[i][1] = first;
          soundTriggers[i][2] = second;
        }
        if ((third != -1) || (fourth != -1))
        {
          pickupInfo[i] = new byte[3];
          pickupInfo[i][1] = third;
          pickupInfo[i][2] = fourth;
        }
        pickupOffsetX[i] = readShort();
        pickupWidth[i] = readShort();
        pickupDepth[i] = readShort() / 2;
        pickupTypeA[i] = (byte)pakStream.read();
        pickupTypeB[i] = (byte)pakStream.read();
        // Example: a stored width of 100 becomes 100 × 640 × 512 / 8000 = 4096.
        pickupWidth[i] = pickupWidth[i] * 640 * 512 / 8000;
      }
      spriteCount = readShort();
      spriteParts = new byte[spriteCount];
      spriteShapes = new short[spriteCount][][];
      spriteZ = new int[spriteCount];
      for (int i = 0; i < spriteCount; i++)
      {
        // Each part starts with a type byte: 0 is an RGB colour of three bytes, 1 and 3 are four
        // shorts with x halved, and 4 is a sides mask followed by a halved offset.
        spriteParts[i] = (byte)pakStream.read();
        spriteShapes[i] = new short[spriteParts[i]][];
        spriteZ[i] = readShort();
        for (int j = 0; j < spriteParts[i]; j++)
        {
          byte type;
          if ((type = (byte)pakStream.read()) == 0)
          {
            spriteShapes[i][j] = new short[4];
            spriteShapes[i][j][0] = type;
            spriteShapes[i][j][1] = (short)pakStream.read();
            spriteShapes[i][j][2] = (short)pakStream.read();
            spriteShapes[i][j][3] = (short)pakStream.read();
          }
          else if (type == 1)
          {
            spriteShapes[i][j] = new short[5];
            spriteShapes[i][j][0] = type;
            spriteShapes[i][j][1] = (short)(readShort() / 2);
            spriteShapes[i][j][2] = readShort();
            spriteShapes[i][j][3] = (short)(readShort() / 2);
            spriteShapes[i][j][4] = readShort();
          }
          else if (type == 4)
          {
            spriteShapes[i][j] = new short[3];
            spriteShapes[i][j][0] = type;
            spriteShapes[i][j][1] = readShort();
            spriteShapes[i][j][2] = (short)(readShort() / 2);
          }
          else if (type == 3)
          {
            spriteShapes[i][j] = new short[5];
            spriteShapes[i][j][0] = type;
            spriteShapes[i][j][1] = (short)(readShort() / 2);
            spriteShapes[i][j][2] = readShort();
            spriteShapes[i][j][3] = (short)(readShort() / 2);
            spriteShapes[i][j][4] = readShort();
          }
        }
      }
      objectCount = readShort();
      objectType = new byte[objectCount];
      objectOffsetX = new short[objectCount];
      for (int i = 0; i < objectCount; i++)
      {
        objectType[i] = (byte)pakStream.read();
        objectOffsetX[i] = (short)(readShort() / 2);
      }
      // One code per segment; see segmentSprite.
      segmentSprite = new short[segmentCount];
      for (int i = 0; i < segmentCount; i++)
      {
        segmentSprite[i] = readShort();
      }
      // Racer table rows 0 to carCount−1 are filled, and the two extra rows stay zero.
      carCount = (byte)pakStream.read();
      Kart.racerTable = new int[carCount + 2][];
      for (int i = 0; i < carCount + 2; i++)
      {
        Kart.racerTable[i] = new int[7];
      }
      for (int i = 0; i < carCount; i++)
      {
        Kart.racerTable[i][0] = pakStream.read() & 0xFF;
        Kart.racerTable[i][1] = readShort();
        Kart.racerTable[i][2] = pakStream.read() & 0xFF;
        Kart.racerTable[i][5] = pakStream.read() & 0xFF;
        Kart.racerTable[i][3] = readShort();
        Kart.racerTable[i][4] = Kart.racerTable[i][5];
        Kart.racerTable[i][6] = -1;
        // Field 0 is turned from percent into 1/256 units, so 50 becomes 128. Field 4 starts equal
        // to field 5, and field 6 set to -1 means unranked.
        Kart.racerTable[i][0] = (short)((Kart.racerTable[i][0] << 8) / 100);
        Kart.racerTable[i][2] = 0;
      }
      // Per-kart settings read by Kart: one stat byte, skipped bytes, five settings and two shorts
      // each.
      sceneryCount = (byte)pakStream.read();
      Kart.slotStats = new int[sceneryCount][];
      Kart.slotParams = new int[sceneryCount][];
      Kart.trackSettings = new int[sceneryCount][];
      for (int i = 0; i < sceneryCount; i++)
      {
        Kart.slotStats[i] = new int[5];
        Kart.slotStats[i][0] = pakStream.read() & 0xFF;
        pakStream.skip(6L);
        Kart.trackSettings[i] = new int[5];
        for (int j = 0; j < 5; j++)
        {
          Kart.trackSettings[i][j] = pakStream.read() & 0xFF;
        }
        pakStream.skip(3L);
        Kart.slotStats[i][3] = readShort();
        Kart.slotStats[i][4] = readShort();
      }
    }
    catch (Exception e) {
    }
    closePak();
  }

  /**
   * Gives each object type that has a sprite its own animation slot, 16 + type, and then frees the
   * type header table. It is called after loadTrack while a race loads; drawCars draws objects
   * through these slots.
   */
  public static final void freeTrack() {
    for (int i = 0; i < soundTriggers.length; i++) {
      if (soundTriggers[i] != null)
      {
        allocSlot(16 + i);
        // The type's first two bytes name the sprite and animation that draw its objects.
        slotState[16 + i] = soundTriggers[i][1];
        setAnimState(16 + i, soundTriggers[i][2]);
        soundTriggers[i] = null;
      }
    }
    soundTriggers = null;
    System.gc();
  }

  /**
   * Picks a scale step from a projected size and draws the slot there: 360 or more at full size,
   * 195–359 at two thirds, 95–194 at one third, and smaller sizes not at all.
   */
  public static final void setCamera(int slot, int x, int y, int size, int flags) {
    if (size >= 360)
      turnLevel = 0;
    else if (size >= 195)
      turnLevel = 1;
    else if (size >= 95)
      turnLevel = 2;
    else {
      return;
    }
    playAnimAt(slot, x, y, turnLevel, flags);
  }

  /**
   * Multiplies two 16.16 fixed-point numbers through a 64-bit product.
   */
  public static final int fixedMul(int a, int b) {
    if (a == 0) {
      return 0;
    }
    return (int)((long)a * b >> 16);
  }

  // Sine in 16.16 fixed point via a polynomial; the input is folded into the first quadrant
  public static final int sinFixed(int angle) {
    if (angle == 0)
      return 0;

    // A repeated angle reuses the last result.
    if (angle == lastSinInput) {
      return lastSinValue;
    }
    lastSinInput = angle;

    int sign = 1;
    // Folds the angle into the first quarter using sine's symmetry; angles past tauFixed give
    // negated results. Example: an angle of tauFixed + x gives −sin(x).
    if ((angle > halfTau) && (angle <= tauFixed))
      angle = tauFixed - angle;
    else if ((angle > tauFixed) && (angle <= tauFixed + halfTau))
    {
      angle -= tauFixed;
      sign = -1;
    }
    else if (angle > tauFixed + halfTau)
    {
      angle = (tauFixed << 1) - angle;
      sign = -1;
    }

    // Evaluates x·(1 − 10882·x² + 498·x⁴), with the coefficients over 65536, in 16.16: a
    // fifth-degree odd polynomial.
    int square = fixedMul(angle, angle);
    int term = fixedMul(498, square) - 10882;
    lastSinValue = sign * fixedMul(fixedMul(term, square) + 65536, angle);
    return lastSinValue;
  }

  /**
   * Little-endian signed 16-bit value. Example: bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give
   * -1.
   */
  public static final short readShort() throws Exception {
    return (short)(pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8);
  }

  /**
   * Reads three bytes, most significant first, as an opaque colour. Example: 0x12 0x34 0x56 gives
   * 0xFF123456.
   */
  public static final int readInt() throws Exception {
    return 0xFF000000 | (pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 8 | pakStream.read() & 0xFF;
  }

  /**
   * Opens archive path, reads its offset table into entryOffsets and entrySizes, and closes the
   * stream again; seekEntry later reopens it by pakPath. Returns false if the resource is missing
   * or too short.
   */
  public static final boolean loadPak(String path)
  {
    pakPath = path;
    if (pakOpenIndex != -1)
      closePak();

    try
    {
      pakStream = "".getClass().getResourceAsStream(path);

      entryCount = readShort();

      // Example: 5 entries give a header of 2 + 5×4 = 22 bytes; the offsets count from its end.
      headerSize = 2 + (entryCount << 2);
      entryOffsets = new int[entryCount];
      entrySizes = new int[entryCount];
      for (int i = 0; i < entryCount; i++)
      {
        // Offsets are 32-bit little-endian.
        entryOffsets[i] = pakStream.read() & 0xFF | (pakStream.read() & 0xFF) << 8 | ((pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 24);

        // Each size is the gap to the next offset, so the last entry gets no size here.
        if (i != 0) {
          entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
        }
      }
      pakStream.close();
      pakStream = null;
      System.gc();
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads a whole entry into a new array and closes the archive stream. On a read error the array
   * may be null or partly filled.
   */
  public static final byte[] readEntry(int index) {
    byte[] data = null;

    seekEntry(index);

    try
    {
      data = new byte[entrySizes[index]];
      pakStream.read(data);
    }
    catch (Exception e) {
    }
    closePak();

    return data;
  }

  public static final void seekEntry(int index) {
    // Resources are reopened, after the previous stream is closed, and skipped forward in
    // 1024-byte reads, because the stream cannot seek back. The short-read results are not checked.
    int remaining = entryOffsets[index] + headerSize;
    // Example: an entry offset of 3000 with a 22-byte header means 3022 bytes are skipped: two
    // 1024-byte reads, then 974.
    byte[] buffer = new byte[1024];
    closePak();
    try
    {
      pakStream = "".getClass().getResourceAsStream(pakPath);

      for (; remaining > 1024; remaining -= 1024)
      {
        pakStream.read(buffer, 0, 1024);
      }
      if (remaining > 0) {
        pakStream.read(buffer, 0, remaining);
      }
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Closing an already closed or never opened stream is ignored.
   */
  public static final void closePak() {
    try
    {
      pakStream.close();
      pakStream = null;
    }
    catch (Exception e)
    {
    }
    pakOpenIndex = -1;
    System.gc();
  }

  /**
   * Mode 0 loads the record and mode 1 writes it. The 409 bytes, with ints stored big-endian, are:
   * [0] speed unit, [1–4] coins, [5–180] saveData, [181–276] bestTimes, [277–372] bestScores,
   * [373–407] unlockFlags, [408] tutorial flag. Returns false when cheatFlag is set, when the
   * store is empty on load, or on an error.
   */
  public static final boolean saveRecord(int mode)
  {
    if (cheatFlag) {
      return false;
    }
    switch (mode) {
    case 0:
      try
      {
        RecordStore store;
        if ((store = RecordStore.openRecordStore("A4", true)).getNumRecords() >= 1)
        {
          saveBuffer = store.getRecord(1);
          store.closeRecordStore();
          speedInKmh = saveBuffer[0] != 0;
          // Example: bytes 0x00 0x00 0x19 0x64 give 6500 coins.
          coins = saveBuffer[4] & 0xFF | (saveBuffer[3] & 0xFF) << 8 | ((saveBuffer[2] & 0xFF) << 16 | (saveBuffer[1] & 0xFF) << 24);

          for (int i = 0; i < 44; i++)
            saveData[i] = saveBuffer[5 + i * 4 + 3] & 0xFF | (saveBuffer[5 + i * 4 + 2] & 0xFF) << 8 | ((saveBuffer[5 + i * 4 + 1] & 0xFF) << 16 | (saveBuffer[5 + i * 4] & 0xFF) << 24);

          for (int i = 0; i < 24; i++)
            bestTimes[i] = saveBuffer[181 + i * 4 + 3] & 0xFF | (saveBuffer[181 + i * 4 + 2] & 0xFF) << 8 | ((saveBuffer[181 + i * 4 + 1] & 0xFF) << 16 | (saveBuffer[181 + i * 4] & 0xFF) << 24);

          for (int i = 0; i < 24; i++)
            bestScores[i] = saveBuffer[277 + i * 4 + 3] & 0xFF | (saveBuffer[277 + i * 4 + 2] & 0xFF) << 8 | ((saveBuffer[277 + i * 4 + 1] & 0xFF) << 16 | (saveBuffer[277 + i * 4] & 0xFF) << 24);

          for (int i = 0; i < 35; i++)
            unlockFlags[i] = saveBuffer[373 + i];

          tutorialShown = saveBuffer[408] != 0;
          break;
        }
        store.closeRecordStore();
        return false;
      }
      catch (Exception e)
      {
        return false;
      }
    case 1:
      RecordStore store = null;
      try
      {
        store = RecordStore.openRecordStore("A4", true);
        saveBuffer[0] = (byte)(speedInKmh ? 1 : 0);
        saveBuffer[1] = (byte)(coins >>> 24);
        saveBuffer[2] = (byte)(coins >>> 16 & 0xFF);
        saveBuffer[3] = (byte)(coins >>> 8 & 0xFF);
        saveBuffer[4] = (byte)(coins & 0xFF);
        for (int i = 0; i < 44; i++)
        {
          saveBuffer[5 + i * 4] = (byte)(saveData[i] >>> 24);
          saveBuffer[5 + i * 4 + 1] = (byte)(saveData[i] >>> 16 & 0xFF);
          saveBuffer[5 + i * 4 + 2] = (byte)(saveData[i] >>> 8 & 0xFF);
          saveBuffer[5 + i * 4 + 3] = (byte)(saveData[i] & 0xFF);
        }
        for (int i = 0; i < 24; i++)
        {
          saveBuffer[181 + i * 4] = (byte)(bestTimes[i] >>> 24);
          saveBuffer[181 + i * 4 + 1] = (byte)(bestTimes[i] >>> 16 & 0xFF);
          saveBuffer[181 + i * 4 + 2] = (byte)(bestTimes[i] >>> 8 & 0xFF);
          saveBuffer[181 + i * 4 + 3] = (byte)(bestTimes[i] & 0xFF);
        }
        for (int i = 0; i < 24; i++)
        {
          saveBuffer[277 + i * 4] = (byte)(bestScores[i] >>> 24);
          saveBuffer[277 + i * 4 + 1] = (byte)(bestScores[i] >>> 16 & 0xFF);
          saveBuffer[277 + i * 4 + 2] = (byte)(bestScores[i] >>> 8 & 0xFF);
          saveBuffer[277 + i * 4 + 3] = (byte)(bestScores[i] & 0xFF);
        }
        for (int i = 0; i < 35; i++)
          saveBuffer[373 + i] = unlockFlags[i];

        saveBuffer[408] = (byte)(tutorialShown ? 1 : 0);
        // The first save adds record 1; later saves overwrite it.
        if (store.getNumRecords() <= 0) {
          store.addRecord(saveBuffer, 0, saveBuffer.length);
        } else
          store.setRecord(1, saveBuffer, 0, saveBuffer.length);

        store.closeRecordStore();
        break;
      }
      catch (Exception e)
      {
        try
        {
          store.closeRecordStore();
        }
        catch (Exception e2)
        {
        }
        return false;
      }
    default:
      break;
    }
    System.gc();
    return true;
  }

  /**
   * Creates the eight sounds from SFX.pak with a single seek to entry 0, then reads the entries
   * back to back using the sizes from the offset table. An error stops at that sound.
   */
  public static final void loadSounds()
  {
    if (sounds == null)
      sounds = new Sound[8];

    loadPak("/SFX.pak");
    seekEntry(0);
    short s = 0;
    try
    {
      for (; s < 8; s++)
      {
        byte[] data = new byte[entrySizes[s]];
        pakStream.read(data);
        sounds[s] = new Sound(data, 1);
      }
    }
    catch (Exception e) {
    }
    closePak();
  }

  /**
   * When sound is on, plays sound index. Everything is stopped first, the gain is set to 100, the
   * loop count is 0 with loopSfx and 1 otherwise, and currentSfx records the index.
   */
  public static final void playSound(int index) {
    if ((sfxOn) && ((currentSfx != 0) || (sounds[currentSfx].getState() != 0)))
      try
      {
        stopSounds();

        sounds[index].setGain(100);

        if (loopSfx)
          sounds[index].play(0);
        else {
          sounds[index].play(1);
        }
        currentSfx = index;
      }
      catch (Exception e)
      {
      }
  }

  public static final void stopSounds() {
    try {
      if (sounds != null) {
        for (short s = 0; s < 8; s++)
          if (sounds[s] != null)
            sounds[s].stop();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Draws one frame of an animation. The record's byte 0 is the frame, and the low 4 bits of byte
   * 2 are flip bits combined by XOR with the caller's.
   */
  public static final void drawAnimFrame(short sprite, int anim, int frame, int x, int y, int flags) {
    int offset = (spriteFrameIdx[sprite][anim] + frame) * 3;
    drawFrame(sprite, spriteFrameData[sprite][offset] & 0xFF, x, y, flags ^ spriteFrameData[sprite][offset + 2] & 0xF);
  }

  /**
   * Draws every part of a frame; spriteOps holds the part count.
   */
  public static final void drawFrame(short sprite, int frame, int x, int y, int flags) {
    byte count = spriteOps[sprite][frame];
    for (int i = 0; i < count; i++)
      drawFrameModule(sprite, frame, i, x, y, flags);
  }

  /**
   * Draws one part of a frame; its 4-byte command gives the module, x offset, y offset and flags.
   * Flag bits 0x40 and 0x80 mark car colour layers, which on the car screen take their palette
   * from the colour options. The part is scaled by drawAltA and drawAltB and mirrored about the
   * frame origin for flip bits, and drawAltFrame is restored before returning.
   */
  public static final void drawFrameModule(short sprite, int frame, int part, int x, int y, int flags) {
    // The part index is added before the shift, so this is (first part + part) × 4.
    int offset = spriteOffsets[sprite][frame] + part << 2;
    int moduleFlags = spriteCmds[sprite][offset + 3] & 0xFF;

    int savedFrame = drawAltFrame;
    int layerMask = 0;
    // Car customisation layers pick their palette from the saved car settings
    if (useLayers)
    {
      // Option 2 enables 0x40 layers and option 1 enables 0x80 layers.
      if (saveData[4 + saveData[0] * 8 + 2] != 0)
        layerMask = 64;
      if (saveData[4 + saveData[0] * 8 + 1] != 0)
        layerMask |= 0x80;
      if ((moduleFlags & 0x40) != 0) {
        // Option value v picks palette v for 0x40 layers (v − 1 for banks 5 and 14) and palette 3
        // + v for 0x80 layers. Example: option 2 on a 0x80 part gives palette 5.
        drawAltFrame = 1 + (saveData[4 + saveData[0] * 8 + 2] - 1);

        if ((sprite == 5) || (sprite == 14))
          drawAltFrame -= 1;
      }
      if ((moduleFlags & 0x80) != 0) {
        drawAltFrame = 4 + (saveData[4 + saveData[0] * 8 + 1] - 1);
      }
    }

    // A part carrying any bit of 0xEC that is not enabled is skipped. The one exception is a 0x40
    // part with option 2 at zero, which is still drawn, in the saved palette.
    if (((moduleFlags & 0xEC) != 0) && ((moduleFlags & layerMask) == 0))
    {
      drawAltFrame = savedFrame;
      if ((saveData[4 + saveData[0] * 8 + 2] != 0) || ((moduleFlags & 0x40) == 0))
        return;
    }
    byte module = spriteCmds[sprite][offset];

    int width = spriteWidths[sprite][module] & 0xFF;
    int height = spriteHeights[sprite][module] & 0xFF;
    // Each scale step removes a third. Example: width 30 gives 20 at step 1 and 10 at step 2. A
    // result of 0 falls back to the full width.
    int scaledWidth = width - width * drawAltA / 3;
    int scaledHeight = height - height * drawAltB / 3;
    if (scaledWidth == 0)
      scaledWidth = width;
    if (scaledHeight == 0)
      scaledHeight = height;
    int scaleY = (scaledHeight << 16) / height;
    int scaleX = (scaledWidth << 16) / width;

    int fixedX = x << 16;
    // The part is shifted down by the removed height times the scale.
    int fixedY = (y << 16) + (height - scaledHeight) * scaleY;
    int drawX;
    // With horizontal flip, the offset is mirrored and the module width subtracted, so the part's
    // far edge lands at the mirror point.
    if ((flags & 0x1) != 0)
      drawX = fixedX - (spriteCmds[sprite][offset + 1] * scaleX + spriteWidths[sprite][module] * scaleX);
    else {
      drawX = fixedX + spriteCmds[sprite][offset + 1] * scaleX;
    }
    int drawY;
    if ((flags & 0x2) != 0)
      drawY = fixedY - (spriteCmds[sprite][offset + 2] * scaleY + spriteHeights[sprite][module] * scaleY);
    else
      drawY = fixedY + spriteCmds[sprite][offset + 2] * scaleY;
    // The part's own flip bits are XORed with the caller's.
    drawModule(sprite, module, drawX >> 16, drawY >> 16, flags ^ moduleFlags & 0x3, scaledWidth, scaledHeight);

    drawAltFrame = savedFrame;
  }

  /**
   * Draws one module with alpha through drawDirect in the 16-bit 4444 format, taking the pixels
   * from the cache or decoding them first. The cache entry is chosen by module, palette
   * (drawAltFrame) and height scale (drawAltB). A width or height of 0 or less means full size.
   */
  public static final void drawModule(short sprite, int module, int x, int y, int flags, int width, int height)
  {
    int fullWidth = spriteWidths[sprite][module] & 0xFF;
    int fullHeight = spriteHeights[sprite][module] & 0xFF;
    if (width <= 0)
      width = fullWidth;
    if (height <= 0) {
      height = fullHeight;
    }

    if ((spriteCacheIdx[sprite][module + drawAltB * spriteRowBytes[sprite] * 7 + spriteRowBytes[sprite] * drawAltFrame] == -1) && (decodeModule(sprite, module, width, height) == null))
    {
      return;
    }
    short[] pixels = cacheBuffers[spriteCacheIdx[sprite][module + drawAltB * spriteRowBytes[sprite] * 7 + spriteRowBytes[sprite] * drawAltFrame]];
    // transformTable turns the flip bits into a DirectGraphics manipulation.
    drawDirect.drawPixels(pixels, true, 0, width, x, y, width, height, transformTable[flags & 0x7], 4444);
  }

  // Decodes a module into the image cache, evicting the oldest entries when full
  private static short[] decodeModule(short sprite, int module, int width, int height)
  {
    // Pixels are looked up in the bank's palette drawAltFrame.
    short[] palette = spriteFrameShapes[sprite][drawAltFrame];
    int fullWidth = spriteWidths[sprite][module] & 0xFF;
    int fullHeight = spriteHeights[sprite][module] & 0xFF;
    if (width == 0)
      width = fullWidth;
    if (height == 0) {
      height = fullHeight;
    }

    // Seven shorts beyond the full size are reserved, and the full size is charged even when the
    // module is scaled down.
    int size = fullWidth * fullHeight + 7;

    // The oldest entries are evicted first, until the new one fits under 12288 shorts and 100
    // entries. Their index is cleared so drawModule decodes them again.
    while ((cacheCount > 0) && ((cacheBytes + size > 12288) || (cacheCount == 100)))
    {
      int key;
      int keyModule = (key = cacheKeys[cacheHead]) >> 24 & 0xFF;
      int keyScale = key >> 16 & 0xFF;
      int keyPalette = key >> 8 & 0xFF;
      int keySprite = key & 0xFF;

      int keySize = (spriteWidths[keySprite][keyModule] & 0xFF) * (spriteHeights[keySprite][keyModule] & 0xFF) + 7;

      cacheBytes -= keySize;
      spriteCacheIdx[keySprite][keyModule + keyScale * spriteRowBytes[keySprite] * 7 + spriteRowBytes[keySprite] * keyPalette] = -1;

      cacheBuffers[cacheHead] = null;

      cacheHead = (cacheHead + 1) % 100;
      cacheCount -= 1;
    }

    int slot = (cacheHead + cacheCount) % 100;

    cacheCount += 1;
    // Example key: bank 3, palette 1, scale 2 and module 5 give 3 + 256 + 131072 + 83886080.
    cacheKeys[slot] = sprite + (drawAltFrame << 8) + (drawAltB << 16) + (module << 24);

    spriteCacheIdx[sprite][module + drawAltB * spriteRowBytes[sprite] * 7 + spriteRowBytes[sprite] * drawAltFrame] = (byte)slot;

    cacheBuffers[slot] = new short[size];
    cacheBytes += size;

    short[] out = cacheBuffers[slot];
    int src = 0;
    int dst = 0;
    int rowStarted = 0;

    // Steps are source pixels per output pixel in 16.16; the accumulators decide which source
    // pixels are kept.
    int stepX = (fullWidth << 16) / width;
    int stepY = (fullHeight << 16) / height;
    int accX = stepX;
    int accY = 0;

    if (spriteCompression[sprite] == 25840)
    {
      // Run-length encoded: low bits are the colour, high bits the run length
      byte[] data = spriteRle[sprite];
      int pos = spriteRleOffset[sprite][module] & 0xFFFF;
      int total = fullWidth * fullHeight;
      while (src < total) {
        // Example with 4 colours (mask 3, shift 2): byte 13 gives colour 1 and run 3, which writes
        // 4 pixels. The run-length path writes the module at full size.
        int value = data[pos++] & 0xFF;
        short color = palette[value & spriteMask[sprite]];
        int run = value >> spriteShift[sprite];
        while (run-- >= 0) {
          out[src++] = color;
        }
      }
    }
    else {
      // Packed 2 or 4 bit pixels, scaled to the requested size
      byte[] data = spriteRle[sprite];
      int pos = spriteRleOffset[sprite][module] & 0xFFFF;
      int total = fullWidth * fullHeight;
      int bits = 0;
      int mask = 0;
      // 1024 means 2 bits per pixel and 5632 means 4 bits, most significant first.
      switch (spriteCompression[sprite])
      {
      case 1024:
        bits = 2;
        mask = 3;
        break;
      case 5632:
        bits = 4;
        mask = 15;
        break;
      default:
        break;
      }

      int shift = 8 - bits;
      while (src < total)
      {
        src++;

        // At the start of each source row, the whole part of accY + stepY − 1 gives the number of
        // rows to skip; it is added to accX as that many rows of pixels. The output row is padded
        // with colour 0 to a multiple of width.
        if ((rowStarted == 0) && ((src - 1) % fullWidth == 0))
        {
          rowStarted = 1;

          int acc = accY + (stepY - 65536);
          accX += (acc >> 16 << 16) * fullWidth;
          accY = acc - (acc >> 16 << 16);
          while (dst % width != 0) {
            out[dst++] = palette[0];
          }
        }

        // A source pixel is kept when accX falls to 0 or below. Example: at full size (stepX
        // 65536) every pixel is kept; at half width (stepX 131072) every second one is.
        if ((accX -= 65536) <= 0)
        {
          out[dst++] = palette[data[pos] >> shift & mask];

          accX += stepX;
          rowStarted = 0;
        }

        // After the last pixel of a byte, the next byte is read.
        if (shift == 0) {
          pos++;
          shift = 8 - bits;
          continue;
        }
        shift -= bits;
      }
    }

    return out;
  }

  /**
   * Parses a bank in order: module sizes, parts, frames, animation records, animations, palettes,
   * the pixel coding, and each module's length-prefixed pixel data. Counts are 16-bit
   * little-endian, and each section is filled only if its count is above 0. It allocates the cache
   * index for 3 scales × 7 palettes per module, all set to -1.
   */
  public static final void parseSprite(short sprite, byte[] data)
  {
    int pos = 0;

    pos++;
    int low = data[0] & 0xFF;
    pos++;
    short moduleCount = (short)(low + ((data[1] & 0xFF) << 8));
    spriteRowBytes[sprite] = moduleCount;
    if (moduleCount > 0) {
      spriteWidths[sprite] = new byte[moduleCount];
      spriteHeights[sprite] = new byte[moduleCount];
      spriteCacheIdx[sprite] = new byte[moduleCount * 7 * 3];
      for (int k = 0; k < moduleCount * 7 * 3; k++)
        spriteCacheIdx[sprite][k] = -1;

      for (int k = 0; k < moduleCount; k++) {
        spriteWidths[sprite][k] = (byte)(data[pos++] & 0xFF);
        spriteHeights[sprite][k] = (byte)(data[pos++] & 0xFF);
      }
    }

    int partCount;
    if ((partCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0)
    {
      int length = partCount << 2;
      spriteCmds[sprite] = new byte[length];
      System.arraycopy(data, pos, spriteCmds[sprite], 0, length);
      pos += length;
    }

    int frameCount;
    if ((frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0)
    {
      spriteOps[sprite] = new byte[frameCount];
      spriteOffsets[sprite] = new short[frameCount];
      System.arraycopy(data, pos, spriteOps[sprite], 0, frameCount);
      pos += frameCount;
      for (int n = 0; n < frameCount; n++) {
        spriteOffsets[sprite][n] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      }
    }

    int animFrameCount;
    if ((animFrameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0)
    {
      int length = animFrameCount * 3;
      spriteFrameData[sprite] = new byte[length];
      System.arraycopy(data, pos, spriteFrameData[sprite], 0, length);
      pos += length;
    }

    int animCount;
    if ((animCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)) > 0)
    {
      spriteCounts[sprite] = new byte[animCount];
      spriteFrameIdx[sprite] = new short[animCount];
      System.arraycopy(data, pos, spriteCounts[sprite], 0, animCount);
      pos += animCount;
      for (int n = 0; n < animCount; n++) {
        spriteFrameIdx[sprite][n] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      }
    }

    // Palette count and colours per palette. Up to 7 palettes fit, matching the cache index.
    spriteFrameCount[sprite] = data[pos++] & 0xFF;

    int colors = data[pos++] & 0xFF;

    spriteFrameShapes[sprite] = new short[7][];
    for (int p = 0; p < spriteFrameCount[sprite]; p++)
    {
      spriteFrameShapes[sprite][p] = new short[colors];
      for (int c = 0; c < colors; c++) {
        spriteFrameShapes[sprite][p][c] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
      }
    }

    spriteCompression[sprite] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

    // The mask covers the bits needed for colours − 1, and the rest of the byte is the run.
    // Example: 16 colours give mask 15 and shift 4; 5 colours give mask 7 and shift 3.
    if (spriteCompression[sprite] == 25840)
    {
      int remaining = colors - 1;
      spriteMask[sprite] = 1;
      spriteShift[sprite] = 0;
      while (remaining != 0)
      {
        remaining >>= 1;
        spriteMask[sprite] <<= 1;
        spriteShift[sprite] += 1;
      }

      spriteMask[sprite] -= 1;
    }
    // A first pass sums the lengths to size one array and records the offsets; a second pass
    // copies the data. Offsets are stored in shorts and read back as unsigned, up to 65535.
    if (moduleCount > 0) {
      spriteRleOffset[sprite] = new short[moduleCount];
      int total = 0;

      int scan = pos;

      for (int m = 0; m < moduleCount; m++)
      {
        int length = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);

        spriteRleOffset[sprite][m] = (short)total;
        scan += length;
        total += length;
      }

      spriteRle[sprite] = new byte[total];

      for (int m = 0; m < moduleCount; m++)
      {
        int length = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        System.arraycopy(data, pos, spriteRle[sprite], spriteRleOffset[sprite][m] & 0xFFFF, length);
        pos += length;
      }
    }
  }

  /**
   * Returns byte 1 of an animation record, the frame's duration in ticks.
   */
  public static final int spriteFrameIndex(short sprite, int anim, int frame)
  {
    return spriteFrameData[sprite][(spriteFrameIdx[sprite][anim] + frame) * 3 + 1] & 0xFF;
  }

  public static final void drawText(String text, int x, int y, int anchor)
  {
    // Lines start above y by the y offset of bank 0's first part.
    int top = y - spriteCmds[0][2];
    if ((anchor & 0x2B) != 0)
    {
      // Measure first so the text can be aligned
      measuring = true;
      // The measuring pass runs this method with anchor 0, filling textWidth and textHeight
      // without drawing.
      drawText(text, 0, 0, 0);
      if ((anchor & 0x8) != 0)
        x -= textWidth;
      else if ((anchor & 0x1) != 0) {
        x -= textWidth >> 1;
      }
      if ((anchor & 0x20) != 0)
        top -= textHeight;
      else if ((anchor & 0x2) != 0)
        top -= textHeight >> 1;
      measuring = false;
    }

    if (measuring)
    {
      textWidth = 0;
      textHeight = 7;
    }

    int cursorX = x;
    int cursorY = top;

    int start = textStart >= 0 ? textStart : 0;
    int end = textEnd >= 0 ? textEnd : text.length();

    for (int n = start; n < end; n++)
    {
      char c;
      if ((c = text.charAt(n)) > ' ')
      {
        // The glyph's frame gives its first part, whose module width minus one is the advance.
        int glyph = fontMap[c] & 0xFF;
        byte module = spriteCmds[0][spriteOffsets[0][glyph] << 2];

        if (!measuring) {
          drawAnimFrame((short)0, 0, glyph, cursorX, cursorY, 0);
        }
        cursorX += spriteWidths[0][module] - 1;
      }
      else if (c == ' ') {
        cursorX += 3 + spriteCmds[0][1];
      }
      else if (c == '\n')
      {
        if (measuring)
        {
          if (cursorX > textWidth) {
            textWidth = cursorX;
          }
          // The measured height starts at 7 and grows by 8 for each line break.
          textHeight += 8;
        }

        cursorX = x;
        cursorY += 8;
      } else {
        switch (c)
        {
        case '\001':
          drawAltFrame = 1;
          break;
        case '\002':
          drawAltFrame = 0;
          break;
        default:
          break;
        }
      }
    }
    if (measuring)
    {
      if (cursorX > textWidth) {
        textWidth = cursorX;
      }
      // The trailing space offset is removed from the measured width.
      if (textWidth > 0) {
        textWidth -= spriteCmds[0][1];
      }
    }
  }

  public static final void drawWrappedText(String text, int x, int y, int maxWidth, int anchor)
  {
    int lines = 0;
    int length = text.length();
    int[] breaks = new int[100];

    int width = 0;
    int lastSpace = 0;
    for (int m = 0; m < length; m++) {
      if (text.charAt(m) == ' ') {
        lastSpace = m;
      }
      width += charWidth(text.charAt(m)) - 1;

      if ((text.charAt(m) == '\n') || (width >= maxWidth)) {
        // The break is at the newline or at the last space, and scanning restarts just after it.
        breaks[lines++] = text.charAt(m) == '\n' ? m : lastSpace;

        width = 0;
        int next;
        if (text.charAt(m) == '\n') {
          next = m;
        } else {
          next = lastSpace;
          lastSpace++;
        }
        m = next;
      }
    }

    breaks[lines++] = length;

    // The bottom anchor moves the block up by all lines but one, and the centre anchor by half
    // that. Example: 3 lines with the centre anchor start 9 pixels higher.
    if ((anchor & 0x20) != 0)
      y -= 9 * (lines - 1);
    else if ((anchor & 0x2) != 0) {
      y -= 9 * (lines - 1) >> 1;
    }
    for (int m = 0; m < lines; m++)
    {
      // Each line skips the break character that ended the previous one. textStart and textEnd are
      // reset to -1 afterwards, so later drawText calls draw whole strings.
      textStart = m > 0 ? breaks[m - 1] + 1 : 0;
      textEnd = breaks[m];

      drawText(text, x, y + m * 9, anchor);
    }
    textStart = -1;
    textEnd = -1;
  }

  /**
   * Width of a character including its overlap pixel: a glyph's module width, 3 plus the space
   * offset for a space, and 0 for anything else.
   */
  public static final int charWidth(int c)
  {
    if (c > 32)
    {
      int glyph = fontMap[c] & 0xFF;
      return spriteWidths[0][spriteCmds[0][spriteOffsets[0][glyph] << 2]];
    }
    if (c == 32)
    {
      return 3 + spriteCmds[0][1];
    }
    return 0;
  }

  // Projects the next 8 road segments ahead of the camera
  public static final void updateRoad()
  {
    int segment = segmentIndex;
    // Starts from the camera. The heading is the remaining part of the current segment's curve
    // plus camX, and the first segment begins segmentFrac behind the camera.
    int yaw = segmentCurve[segment] * (1024 - segmentFrac) / 1024 + camX;
    int pitch = segmentHeight[segment] - pitchOffset;
    int offsetX = -cameraX;
    int distance = -segmentFrac;
    int offsetZ = -horizonOffset;

    visibleCount = 0;

    for (int i = 0; i < 8; i++)
    {
      hitCount[i] = 0;

      // Each segment is a step in 3D: dx from the sine of the heading, and dz and dy from the
      // cosine and sine of the pitch, each shifted right by 5. Negative angles wrap into the
      // 2048-entry table.
      int dx = -sinTable[(yaw < 0 ? yaw + 2048 : yaw) & 0x7FF] >> 5;
      int dz = sinTable[512 + (pitch < 0 ? pitch + 2048 : pitch) & 0x7FF] >> 5;
      int dy = sinTable[(pitch < 0 ? pitch + 2048 : pitch) & 0x7FF] >> 5;

      int nearZ = distance;
      int farZ = distance + dz;
      int nearX = offsetX;
      int farX = offsetX + dx;
      int nearY = offsetZ;
      int farY = offsetZ + dy;

      // A segment whose far end is nearer than 300 is not projected. One that crosses 300 has its
      // near end moved to 300 along the segment.
      if (farZ >= 300)
      {
        if (nearZ < 300)
        {
          nearX += dx * (300 - distance) / dz;
          nearY += dy * (300 - distance) / dz;
          nearZ = 300;
        }

        // 5242880/z is 80/z in 16.16, so a point at z 800 is scaled by one tenth around screen
        // column 48 and row screenCenterY. Rows are rounded down to even.
        int nearScale = 5242880 / nearZ;
        stripeY1[i] = screenCenterY - (nearY * nearScale >> 16) & ~1;
        stripeX1[i] = 48 + (nearX * nearScale >> 16);
        // The width becomes a band index 0–34 into stripeEnds: (w − 3) × 6610/65536, about (w − 3)
        // × 35/347, which inverts the band width formula used in state 10.
        stripeW1[i] = (2 * roadHalfWidth * nearScale - 196608 >> 16) * 6610 >> 16;

        int farScale = 5242880 / farZ;
        stripeY2[i] = screenCenterY - (farY * farScale >> 16) & ~1;
        stripeX2[i] = 48 + (farX * farScale >> 16);
        stripeW2[i] = (2 * roadHalfWidth * farScale - 196608 >> 16) * 6610 >> 16;
      }

      visSegment[i] = segment;
      visOffsetX[i] = offsetX;
      visDistance[i] = distance;
      visOffsetZ[i] = offsetZ;
      visCurveA[i] = dx;
      visCurveB[i] = dz;
      visCurveC[i] = dy;

      visibleCount += 1;
      segment++;
      if (segment >= segmentCount)
        segment = 0;

      offsetX += dx;
      distance += dz;
      offsetZ += dy;
      yaw += segmentCurve[segment];
      pitch = segmentHeight[segment] - pitchOffset;
    }

    // Joins the first segment's far edge to the second segment's near edge.
    if (stripeY2[0] < stripeY1[1])
      stripeY2[0] = stripeY1[1];
  }

  /**
   * Fills the road segment by segment, one row at a time from each near edge up to its far edge,
   * using the texture row for the interpolated width band. roadBottom ends as the far edge of the
   * last segment drawn, and the next frame's ground fill reads it.
   */
  public static final void drawRoad()
  {
    roadBottom = 56;
    screenGraphics.setColor(16711680);

    for (int j = 0; j < 8; j++)
    {
      int x1 = stripeX1[j];
      int x2 = stripeX2[j];
      int y1 = stripeY1[j];
      int y2 = stripeY2[j];
      int w1 = stripeW1[j];
      int w2 = stripeW2[j];

      // Only segments lying fully within rows 10–56, with the near edge below the far one, are
      // drawn.
      if ((y1 >= 10) && (y2 <= 56) && (y1 >= y2))
      {
        int row = y1;

        if (y1 >= y2)
        {
          // The divisor y2 − y1 − 1 is negative, and each row up subtracts the step. Example: x1
          // 40 and x2 44 over rows 50 to 47 give stepX −1.0 in 16.16, so x is 40, 41, 42 and 43 on
          // rows 50 to 47.
          int stepX = (x2 - x1 << 16) / (y2 - y1 - 1);
          int stepW = (w2 - w1 << 16) / (y2 - y1 - 1);

          int fixedX = (x1 << 16) + (row - y1) * stepX;
          int fixedW = (w1 << 16) + (row - y1) * stepW;

          int band = 0;

          while (row >= y2)
          {
            if ((fixedW >> 16 >= 0) && (fixedW >> 16 < 35))
            {
              int stripe;
              // Example: band 1 spans stripeEnds[0] = 3 to stripeEnds[1] = 15, which is 12 pixels.
              short start = (stripe = fixedW >> 16) > 0 ? stripeEnds[stripe - 1] : 0;
              int width = stripe > 0 ? stripeEnds[stripe] - stripeEnds[stripe - 1] : stripeEnds[stripe];

              int left = (fixedX >> 16) - (width >> 1);

              // The counter cycles 1 to 6 and then 0, so rows alternate between four rows of
              // stripeLeft and three of stripeRight.
              band++;
              if (band > 6)
                band = 0;
              if (band > 2)
                drawDirect.drawPixels(stripeLeft, true, start, start + width, left, row, width, 1, 0, 4444);
              else {
                drawDirect.drawPixels(stripeRight, true, start, start + width, left, row, width, 1, 0, 4444);
              }

              // A 2-pixel white centre mark appears on two segments out of every four.
              if ((segmentIndex + j & 0x3) < 2)
              {
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(left + (width >> 1) - 1, row, 2, 1);
              }
            }

            row--;
            fixedX -= stepX;
            fixedW -= stepW;
          }
          roadBottom = row + 1;
        }
      }
    }
  }

  /**
   * Advances the race by delta milliseconds. It moves the player and rival karts, applies rival
   * avoidance and collisions while the player state is not 9, places the camera 540 units behind
   * the player, updates the places, and derives the camera's lateral offset, pitch and heading.
   */
  public static final void handleMenuTick(int delta)
  {
    playerCar.update(delta);

    for (int i = 0; i < rivalCars.length; i++) {
      rivalCars[i].updateAi(delta);
    }
    if (playerCar.state != 9)
    {
      for (int j = 0; j < rivalCars.length; j++)
        if (rivalCars[j].active)
        {
          if (rivalCars[j].getHealth() > 0) {
            rivalCars[j].avoidObstacles(delta);
          }
          if (rivalCars[j].getHealth() > 0) {
            rivalCars[j].collideWith(playerCar, delta);
          }
          rivalCars[j].tickState(delta);
        }
    }
    if (!raceEnded)
    {
      playerCar.avoidObstacles(delta);
      playerCar.tickState(delta);
    }

    screenCenterY = 34;
    cameraHeight = 540;
    prevSegment = segmentIndex;
    prevFrac = segmentFrac;
    segmentIndex = playerCar.trackIndex;
    // Example: a player offset of 200 in segment 5 puts the camera at frac 200 − 540 + 1024 = 684
    // in segment 4.
    segmentFrac = playerCar.offset - cameraHeight;
    if (segmentFrac < 0) {
      segmentFrac += 1024;
      segmentIndex -= 1;
      if (segmentIndex < 0) {
        segmentIndex += segmentCount;
      }
    }

    // Ranks active racers in table order; racers marked -2 are counted as finished and not ranked.
    // The two rivals' ranks are swapped when their slot order disagrees with their track gap.
    if (laps <= 3)
    {
      int rank = 0;
      int racing = 0;
      int finished = 0;

      for (int i = 0; i < carCount; i++)
      {
        if (Kart.racerTable[i][4] > 0)
        {
          racing++;

          if (Kart.racerTable[i][6] == -2)
            finished++;
          else {
            Kart.racerTable[i][6] = rank;
            rank++;
          }
        }
        else
        {
          Kart.racerTable[i][6] = -1;
        }
      }
      if ((rivalCars[0].active) && (rivalCars[0].slot >= 0) && (rivalCars[0].getHealth() > 0) && (rivalCars[1].active) && (rivalCars[1].slot >= 0) && (rivalCars[1].getHealth() > 0) && (((rivalCars[0].trackGapTo(rivalCars[1]) > 0) && (rivalCars[0].slot > rivalCars[1].slot)) || ((rivalCars[0].trackGapTo(rivalCars[1]) < 0) && (rivalCars[0].slot < rivalCars[1].slot))))
      {
        int swap = Kart.racerTable[rivalCars[0].slot][6];
        Kart.racerTable[rivalCars[0].slot][6] = Kart.racerTable[rivalCars[1].slot][6];
        Kart.racerTable[rivalCars[1].slot][6] = swap;
      }
      // The player's place is the best rank among rivals behind the player (trackGapTo negative),
      // and those rivals move one place down to make room.
      playerPlace = -1;
      for (int n = 0; n < 2; n++)
      {
        if ((rivalCars[n].active) && (rivalCars[n].slot >= 0) && (rivalCars[n].getHealth() > 0) && (rivalCars[n].trackGapTo(playerCar) < 0))
        {
          int place = Kart.racerTable[rivalCars[n].slot][6];

          if ((playerPlace == -1) || (playerPlace > place))
            playerPlace = (byte)place;

          Kart.racerTable[rivalCars[n].slot][6] += 1;
        }
      }
      // With no rival behind the player: if no racer is ranked, the player is first. Otherwise the
      // player follows the worst-ranked rival still on track, or, with none on track, is placed
      // after all unfinished racers.
      if (playerPlace == -1)
      {
        int n;
        for (n = 0; (n < carCount) && ((Kart.racerTable[n][6] < 0) || (Kart.racerTable[n][4] <= 0)); n++) {}

        if (n == carCount)
        {
          playerPlace = 0;
        }
        else
        {
          int best = -1;
          for (int k = 0; k < 2; k++) {
            int place;
            if ((rivalCars[k].active) && (rivalCars[k].slot >= 0) && (rivalCars[k].getHealth() > 0) && ((place = Kart.racerTable[rivalCars[k].slot][6]) > best))
            {
              best = place;
            }
          }
          if (best == -1)
            playerPlace = (byte)(racing - finished);
          else
            playerPlace = (byte)(best + 1);
        }
      }
    }
    byte curve = segmentCurve[segmentIndex];
    // The camera's lateral position is the player's minus two lean terms proportional to
    // segmentFrac: one from camX and a three-quarter one from the segment's curve.
    cameraX = playerCar.position - (cameraHeight * sinTable[(camX < 0 ? camX + 2048 : camX) & 0x7FF] >> 14) * segmentFrac / 1024 - (cameraHeight * sinTable[(curve < 0 ? curve + 2048 : curve) & 0x7FF] >> 14) * segmentFrac / 1024 * 3 / 4;

    int previous;
    if ((previous = segmentIndex - 1) < 0)
      previous += segmentCount;

    int rise = segmentHeight[segmentIndex] - segmentHeight[previous];
    // Pitch is interpolated from the previous segment's height towards this one's by
    // segmentFrac/1000.
    pitchOffset = rise * segmentFrac / 1000 + segmentHeight[previous];

    // The backdrop moves up or down with the pitch.
    roadTop = 10 + (sinFixed(pitchOffset * tauFixed / 360) << 7 >> 16);

    // The heading turns by the curve over the distance covered since the last frame, split across
    // a segment change, and then wraps into 0–5760.
    if (prevSegment == segmentIndex)
    {
      int turn = segmentCurve[prevSegment] * (segmentFrac - prevFrac) / 1000 << 4;
      yawAngle -= turn;
    }
    else
    {
      int turn = segmentCurve[prevSegment] * (1000 - prevFrac) / 1000 << 4;
      yawAngle -= turn;
      int nextTurn = segmentCurve[segmentIndex] * segmentFrac / 1000 << 4;
      yawAngle -= nextTurn;
    }
    while (yawAngle < 0)
      yawAngle += 5760;
    while (yawAngle > 5760)
      yawAngle -= 5760;
    // Example: yawAngle 2880 gives a backdrop scroll of 56.
    roadBandOffset = 113 * yawAngle / 5760;

    while (roadBandOffset < 0)
      roadBandOffset += 113;
    while (roadBandOffset > 113)
      roadBandOffset -= 113;
  }

  /**
   * Computes screen rectangles for tunnel and frame segments (codes 4096 and 4097): the road width
   * by roadStep high, projected at the segment's start, for segments more than 500 away. visType
   * becomes 1 for 4096 and 2 for 4097.
   */
  public static final void projectCars()
  {
    for (int i = visibleCount - 1; i >= 0; i--)
    {
      visType[i] = 0;

      int segment = visSegment[i];

      short sprite;
      if (((sprite = segmentSprite[segment]) == 4096) || (sprite == 4097))
      {
        int left = roadHalfWidth * -1 + visOffsetX[i];
        int right = roadHalfWidth + visOffsetX[i];

        int bottom = 0 + visOffsetZ[i];
        int top = roadStep + visOffsetZ[i];
        int distance;
        if ((distance = visDistance[i]) > 500)
        {
          visType[i] = (sprite & 0x1) + 1;
          int scale = 5242880 / distance;

          visLeft[i] = 48 + (left * scale >> 16);
          visRight[i] = 48 + (right * scale >> 16);
          visTop[i] = screenCenterY - (bottom * scale >> 16);
          visBottom[i] = screenCenterY - (top * scale >> 16);
        }
      }
    }
  }

  /**
   * Paints everything above the road, from the farthest visible row to the nearest, so nearer
   * things cover farther ones. This covers a start banner at segment 0, scenery shapes, roadside
   * blocks, tunnels and frames, the karts in each row, and roadside objects.
   */
  public static final void drawCars()
  {
    screenGraphics.setClip(0, 10, 96, 46);

    for (int i = visibleCount - 1; i >= 0; i--)
    {
      int seg;
      int dist;
      // Checkered start line
      if (((seg = visSegment[i]) == 0) && ((dist = visDistance[i]) > 500)) {
        // The banner spans the road width from 500 to 800 units above the road, as an 8×2 checker.
        int left = roadHalfWidth * -1 + visOffsetX[i];
        int right = roadHalfWidth + visOffsetX[i];
        int low = 500 + visOffsetZ[i];
        int high = 800 + visOffsetZ[i];
        int scale = 5242880 / dist;
        int x1 = 48 + (left * scale >> 16);
        int x2 = 48 + (right * scale >> 16);
        int y1 = screenCenterY - (low * scale >> 16);
        int y2 = screenCenterY - (high * scale >> 16);
        for (int row = 0; row < 2; row++)
        {
          int color = row & 0x1;
          for (int col = 0; col < 8; col++)
          {
            if (color == 0)
              screenGraphics.setColor(0);
            else {
              screenGraphics.setColor(16777215);
            }
            screenGraphics.fillRect(((x2 - x1) * col >> 3) + x1, ((y1 - y2) * row >> 1) + y2, x2 - x1 >> 3, y1 - y2 >> 1);

            color = color + 1 & 0x1;
          }
        }
      }

      short sprite;
      // Scenery is drawn for codes 0x5000 and, using shape 0, for odd-numbered tunnel or frame
      // segments. It is never drawn in the nearest row.
      if (((((sprite = segmentSprite[seg]) & 0xF000) == 20480) || (((visType[i] & 0x3) != 0) && ((visSegment[i] & 0x1) == 1))) && (i != 0) && (i < 15))
      {
        int mirror = sprite & 0x800;
        int shape = sprite & 0x7FF;

        if ((visType[i] & 0x3) != 0) {
          shape = 0;
        }
        int distance = visDistance[i];
        int color = 0;

        if (distance > 500)
        {
          for (int p = 0; p < spriteParts[shape]; p++)
          {
            short[] part;

            if ((part = spriteShapes[shape][p])[0] == 0)
            {
              // Example: parts 255, 128 and 0 give colour 0xFF8000.
              color = part[3] + (part[2] << 8) + (part[1] << 16);
            }
            else if (part[0] == 1)
            {
              int left;
              int right;
              if (mirror != 0)
              {
                // Mirrored shapes negate the x offset and extend to the left.
                left = -part[1] - part[3] + visOffsetX[i];
                right = -part[1] + visOffsetX[i];
              }
              else
              {
                left = part[1] + visOffsetX[i];
                right = part[1] + part[3] + visOffsetX[i];
              }

              int bottom = part[2] + visOffsetZ[i];
              int top = part[2] + part[4] + visOffsetZ[i];

              if (visDistance[i] != 0)
              {
                int scale = 5242880 / visDistance[i];
                int x1 = 48 + (left * scale >> 16);
                int x2 = 48 + (right * scale >> 16);
                int y1 = screenCenterY - (bottom * scale >> 16);
                int y2 = screenCenterY - (top * scale >> 16);

                screenGraphics.setColor(color);
                screenGraphics.fillRect(x1, y2, x2 - x1, y1 - y2);
              }
            }
            else if (part[0] == 3)
            {
              int from = i;
              int to = i;
              int fromZ = part[2];
              int toZ = part[4];
              // The high bit selects the next segment as anchor
              if ((fromZ & 0x8000) != 0) {
                // The high bit of a z value anchors the point on the next visible segment, and the
                // subtraction clears that bit. Segments in row 7 then read the spare row 8.
                from = i + 1;
                fromZ -= -32768;
              }
              if ((toZ & 0x8000) != 0) {
                to = i + 1;
                toZ -= -32768;
              }
              int fromX;
              int toX;
              if (mirror != 0)
              {
                fromX = -part[1] + visOffsetX[from];
                toX = -part[3] + visOffsetX[to];
              }
              else
              {
                fromX = part[1] + visOffsetX[from];
                toX = part[3] + visOffsetX[to];
              }

              if ((visDistance[from] != 0) && (visDistance[to] != 0))
              {
                int fromScale = 5242880 / visDistance[from];
                int toScale = 5242880 / visDistance[to];
                int x1 = 48 + (fromX * fromScale >> 16);
                int x2 = 48 + (toX * toScale >> 16);
                int y1 = screenCenterY - ((fromZ + visOffsetZ[from]) * fromScale >> 16);
                int y2 = screenCenterY - ((toZ + visOffsetZ[to]) * toScale >> 16);

                screenGraphics.setColor(color);
                screenGraphics.drawLine(x1, y1, x2, y2);
              }
            }
            else if (part[0] == 4)
            {
              int sides = part[1];
              short offset = part[2];
              if (mirror != 0) {
                // Mirroring swaps the two side bits. Example: sides 1 becomes 2.
                sides = (sides & 0x1) << 1 | (sides & 0x2) >> 1;
              }

              // Fills from the edge line out to the screen border on each requested side. Row i+1
              // is read, so the last row reads the spare row in the same way.
              if ((visDistance[i] != 0) && (visDistance[i + 1] != 0))
              {
                // Side bit 1 fills towards the right border and bit 2 towards the left. A triangle
                // covers the slanted edge and a rectangle the rest up to the screen edge.
                int nearScale = 5242880 / visDistance[i];
                int farScale = 5242880 / visDistance[i + 1];

                int nearY = screenCenterY - (visOffsetZ[i] * nearScale >> 16);
                int farY = screenCenterY - (visOffsetZ[i + 1] * farScale >> 16);

                screenGraphics.setColor(color);
                if ((sides & 0x1) != 0)
                {
                  int nearX = 48 + ((offset + visOffsetX[i]) * nearScale >> 16);
                  int farX = 48 + ((offset + visOffsetX[i + 1]) * farScale >> 16);
                  int edgeX;
                  int edgeY;
                  if (nearX > farX)
                  {
                    edgeX = nearX;
                    edgeY = farY;
                  }
                  else
                  {
                    edgeX = farX;
                    edgeY = nearY;
                  }

                  drawDirect.fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY, color | 0xFF000000);
                  screenGraphics.fillRect(edgeX, farY, 96 - edgeX, nearY - farY);
                }

                if ((sides & 0x2) != 0)
                {
                  int nearX = 48 + ((-offset + visOffsetX[i]) * nearScale >> 16);
                  int farX = 48 + ((-offset + visOffsetX[i + 1]) * farScale >> 16);
                  int edgeX;
                  int edgeY;
                  if (nearX < farX)
                  {
                    edgeX = nearX;
                    edgeY = farY;
                  }
                  else
                  {
                    edgeX = farX;
                    edgeY = nearY;
                  }

                  drawDirect.fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY, color | 0xFF000000);
                  screenGraphics.fillRect(0, farY, edgeX - 0, nearY - farY);
                }
              }
            }
          }
        }
      }

      int segment = visSegment[i];
      short kind;
      if (((kind = segmentSprite[segment]) & 0xF000) == 8192)
      {
        int mirror = kind & 0x800;
        int index = kind & 0x7FF;

        // Blocks stand just outside the road edge, by carWidthScale. Mirrored ones stand on the
        // left with a negative width, so the rectangle is normalised before filling.
        int offset = roadHalfWidth + carWidthScale;
        int width = spriteWidth[index];

        if (mirror != 0)
        {
          offset *= -1;
          width *= -1;
        }

        int left = offset + visOffsetX[i];
        int right = offset + width + visOffsetX[i];

        int bottom = 0 + visOffsetZ[i];
        int top = spriteHeight[index] + visOffsetZ[i];
        int far;
        if ((far = visDistance[i]) > 500)
        {
          int scale = 5242880 / far;
          int x1 = 48 + (left * scale >> 16);
          int x2 = 48 + (right * scale >> 16);
          int y1 = screenCenterY - (bottom * scale >> 16);
          int y2 = screenCenterY - (top * scale >> 16);

          int color = spriteColor[index];
          screenGraphics.setColor(color);
          if (x1 <= x2)
            screenGraphics.fillRect(x1, y2, x2 - x1, y1 - y2);
          else {
            screenGraphics.fillRect(x2, y2, x1 - x2, y1 - y2);
          }
        }
      }
      else if ((visType[i] & 0x3) == 2)
      {
        int left = visLeft[i];
        int right = visRight[i];
        int floorY = visTop[i];
        int roofY = visBottom[i];
        int wallColor;
        int roofColor;
        // Tunnel colours alternate with segment parity.
        if ((visSegment[i] & 0x1) == 0)
        {
          wallColor = colorA;
          roofColor = colorB;
        }
        else
        {
          wallColor = colorC;
          roofColor = colorD;
        }

        screenGraphics.setColor(wallColor);

        // When the nearer row is also a tunnel, the walls and roof fill the gap between its
        // opening and this one. Otherwise they are filled from the edges of the play area.
        if ((i > 0) && (visType[i - 1] != 0))
        {
          int prevLeft = visLeft[i - 1];
          int prevRight = visRight[i - 1];
          int prevRoof = visBottom[i - 1];

          screenGraphics.fillRect(prevLeft, prevRoof, left - prevLeft, floorY - prevRoof);
          screenGraphics.fillRect(right, prevRoof, prevRight - right, floorY - prevRoof);

          screenGraphics.setColor(roofColor);
          screenGraphics.fillRect(left, prevRoof, right - left, roofY - prevRoof);
        }
        else
        {
          if (left >= 0)
            screenGraphics.fillRect(0, 10, left, floorY - 10);
          if (right < 96)
            screenGraphics.fillRect(right, 10, 96 - right, floorY - 10);
          if (roofY > 10)
          {
            screenGraphics.setColor(roofColor);
            screenGraphics.fillRect(left, 10, right - left, roofY - 10);
          }
        }
      }
      else if ((visType[i] & 0x3) == 1)
      {
        int left = visLeft[i];
        int right = visRight[i];
        int floorY = visTop[i];
        int roofY = visBottom[i];
        // The frame border's width and height scale with the opening. Example: a 40-pixel opening
        // with rumbleWidth 100 gives 4-pixel sides.
        int extra = (right - left) * rumbleWidth / 1000;
        int rise = (floorY - roofY) * rumbleStep / roadStep;

        int outerLeft = left - extra;
        int outerRight = right + extra;
        int outerTop = floorY - rise;

        int color = colorE;

        screenGraphics.setColor(color);
        screenGraphics.fillRect(outerLeft, outerTop, left - outerLeft, floorY - outerTop);
        screenGraphics.fillRect(right, outerTop, outerRight - right, floorY - outerTop);
        screenGraphics.fillRect(left, outerTop, right - left, roofY - outerTop);
      }
      if (hitCount[i] > 0)
      {
        // Rows beyond 12 skip their karts and the rest of the row.
        if (i > 12)
        {
          continue;
        }
        screenGraphics.setClip(0, 10, 96, 46);
        for (int h = 0; h < hitCount[i]; h++)
        {
          short slot;
          // Code 0 is the player. Rival codes carry the rival index from bit 12 up, and only kind
          // 1 is drawn.
          if ((slot = hitSlots[i][h]) == 0)
            playerCar.drawCarBody(i);
          else if ((slot & 0xFFF) == 1) {
            rivalCars[slot >> 12].draw(i);
          }
        }
      }
      if (((kind & 0xF000) == 12288) && (i < 12))
      {
        int index = kind & 0x7FF;
        short offset = objectOffsetX[index];
        int type;
        if (((type = objectType[index] & 0xFF) & 0x80) == 0)
        {
          int objectX = offset + visOffsetX[i];

          int depth = 0;
          if (type != 1)
          {
            // Objects other than type 1 stand 512 units farther along.
            depth = 512;
          }

          int objectZ = visDistance[i] + depth;
          int objectY = visOffsetZ[i] + pickupOffsetX[type];

          if (objectZ > 500)
          {
            // Objects are projected with 80/z around column 48, and the projected size picks the
            // scale step in setCamera.
            int screenX = 48 + objectX * 80 / objectZ;
            int screenY = screenCenterY - objectY * 80 / objectZ;
            int size = pickupWidth[type] * 80 / objectZ;

            setCamera(16 + type, screenX, screenY, size, 0);

            // On track 1, type-1 objects get a mirrored copy on the other side of the road.
            if ((type == 1) && (saveData[1] == 1))
            {
              int mirrored;
              setCamera(16 + type, 48 + ((mirrored = -objectOffsetX[index]) + visOffsetX[i]) * 80 / objectZ, screenY, size, 1);
            }
          }
        }
      }
    }
  }

  /**
   * Repaints the menu backdrop into the off-screen image by pointing drawDirect at it. Menus 0 and
   * 3 get only the base frame; other menus add frames 0 and 2, and menus 2 and 12 also get a
   * title. Does nothing before the image exists.
   */
  public static final void setupMenuScene()
  {
    if (mapImage == null)
    {
      return;
    }
    drawDirect = backDirect;
    backGraphics.setColor(16448250);
    backGraphics.fillRect(0, 0, 96, 65);

    drawFrame((short)27, 1, 0, 0, 0);

    if ((menuState != 3) && (menuState != 0))
    {
      drawFrame((short)27, 0, 0, 0, 0);
      drawFrame((short)27, 2, 0, 0, 0);
      if (menuState == 2)
      {
        drawText(getText(120), 48, 3, 1);

        drawFrame((short)27, 3, 0, 0, 0);
      }
      if (menuState == 12)
      {
        drawText(getText(127), 48, 3, 1);
      }
    }

    drawDirect = screenDirect;
  }

  /**
   * Runs one frame. gameState selects the work: 0 boot, 1 and 2 menu loading, 4 and 5 intro and
   * title, 6 menus, 8 to 10 race loading, 11 race reset, 14 results menu, 15 race teardown, 16
   * racing and 17 countdown.
   */
  public static final void updateGame() {
    frameCounter += 1;

    // frameDelta is the wall time since the previous frame.
    prevFrameTime = lastFrameTime;
    lastFrameTime = System.currentTimeMillis();
    frameDelta = (int)(lastFrameTime - prevFrameTime);
    elapsedMillis += frameDelta;

    stateTicks += 1;
    switch (gameState) {
    case 0:
    {
      // Boot loads the save, draws frame 0 of bank 9 at the centre, and starts the loading steps.
      saveRecord(0);
      gameState = 1;
      subState = 0;
      saveData[2] = -1;

      loadSprite(3, 9);
      drawLoading(subState, 8);
      drawFrame((short)9, 0, 48, 32, 0);
      needsRepaint = false;
      return;
    }
    case 1:
    case 2:
      loadScreen(subState++);
      drawLoading(subState, 8);

      if (gameState == 1)
      {
        drawFrame((short)9, 0, 48, 32, 0);

        // On first boot the sounds are loaded right after step 0.
        if (subState == 1)
          loadSounds();
      }

      if (subState == 8)
      {
        // The first boot goes to intro menu 0; a return from a race goes to main menu 2.
        if (gameState == 1)
          enterState(0, 1);
        else
        {
          enterState(2, 1);
          if (!skipToMenu)
          {
            playSound(0);
          }
        }

        gameState = 6;
        stateTicks = 0;

        // When saveData[2] is not -1 and pauseMode is off, the two pushed screens are popped.
        if ((saveData[2] != -1) && (!pauseMode))
        {
          subState = 0;
          if (!pauseMode)
          {
            popState();
            popState();
          }
          else
          {
            stackDepth = -1;
            enterState(2, 1);
          }
          saveData[2] = -1;
          return;
        }

        // In championship mode the championship screen is opened on top.
        if (skipToMenu)
        {
          pushState();
          enterState(18, 1);
        }

        // Bank 9 is no longer needed.
        unloadSprite(9);

        System.gc();
        return;
      }
      break;
    case 4:
      // About 30 frames of intro text, then the title screen.
      if (introTicks > 30)
      {
        gameState = 5;
        playSound(0);
      }
      else
      {
        introTicks++;
      }

      screenGraphics.setClip(0, 0, 96, 65);
      screenGraphics.setColor(16448250);
      screenGraphics.fillRect(0, 0, 96, 65);

      drawFrame((short)27, 1, 0, 0, 0);
      drawWrappedText(new StringBuffer().append(getText(235)).append(getText(236)).toString(), 48, 32, 90, 3);
      return;
    case 5:
      screenGraphics.setClip(0, 0, 96, 65);
      screenGraphics.setColor(16448250);
      screenGraphics.fillRect(0, 0, 96, 65);

      if (mapImage != null)
      {
        screenGraphics.drawImage(mapImage, 0, 0, 0);
      }

      // Any newly pressed key goes to the main menu, unless the held key is the one keyMap gives
      // for code 10.
      if ((keysHeld != 1 << keyMap[Math.abs(10)]) && (keysPressed != 0))
      {
        gameState = 6;
        enterState(2, 1);
      }

      // The prompt is shown for three frames out of every six.
      if (frameCounter % 6 > 2)
      {
        drawText(getText(19), 48, 45, 1);
        return;
      }
      break;
    case 6:
    {
      if (menuState == 0)
      {
        // Four pages of 10 frames each (texts 237–240), then menu 3.
        if (introTicks > 39)
        {
          enterState(3, 2);
          introTicks = 0;
        }
        else {
          screenGraphics.setClip(0, 0, 96, 65);
          screenGraphics.setColor(16448250);
          screenGraphics.fillRect(0, 0, 96, 65);

          drawFrame((short)27, 1, 0, 0, 0);

          drawWrappedText(getText(237 + introTicks / 10), 48, 32, 90, 3);

          if (237 + introTicks / 10 == 238)
          {
            drawFrame((short)27, 7, 0, 0, 0);
          }

          introTicks++;
        }
      }

      // Key sequence that toggles the cheat mode
      int[] cheatKeys = { 2, 4096, 16, 4 };

      if ((menuState != 17) && (menuState != 9))
      {
        // Each press must match the next key in the sequence, or the count restarts. Completing
        // the sequence toggles cheatEnabled and cheatFlag, and saveRecord skips saving while
        // cheatFlag is set.
        if ((keysPressed & cheatKeys[cheatIndex]) != 0)
          cheatIndex += 1;
        else if (keysPressed != 0) {
          cheatIndex = 0;
        }
        if (cheatIndex == cheatKeys.length)
        {
          cheatIndex = 0;
          cheatEnabled = !cheatEnabled;
          cheatFlag = !cheatFlag;
        }

        // With the cheat on, key bit 0x2000 sets coins to 6300.
        if ((cheatEnabled) && ((keysPressed & 0x2000) != 0))
        {
          coins = 6300;
          stateTicks = 1;
        }
      }

      handleInput();

      // Static menus redraw only on their first frame and after input; the track, unlock and car
      // menus redraw every frame for their animations.
      if ((stateTicks != 1) && (idleTimer == 0) && (menuState != 4) && (menuState != 5) && (menuState != 6)) {
        break;
      }
      screenGraphics.setClip(0, 0, 96, 65);
      screenGraphics.setColor(16448250);
      screenGraphics.fillRect(0, 0, 96, 65);
      if (mapImage != null) {
        screenGraphics.drawImage(mapImage, 0, 0, 0);
      }
      // Example: menu 2 gives menuTop 33, and other menus 27 unless it is changed below.
      int menuTop = 21 + 6 * (menuState == 17 ? 1 : menuState == 2 ? 2 : 1);

      switch (menuState) {
      case 4:
      {
        menuTop = 57;
        drawAltB = 1;
        drawAltB = 0;
        drawText(getText(131), 48, 3, 1);
        int track = menuSelection - 1;
        if (selectedTrack != track) {
          selectedTrack = track;
          idleTimer = 0;
        }

        // A track that fails the price test is drawn with palette 1.
        if ((menuItems[selectedTrack + 1] >> 16) * 100 > (coins / 100 & 1 << selectedTrack) * 100)
        {
          drawAltFrame = 1;
        }

        drawFrame((short)26, 0 + selectedTrack, 48, 14, 1);

        drawAltFrame = 0;
        drawText(getText(1 + selectedTrack), 48, 43, 1);

        setAnimState(6, 0);
        playAnim(6, 8, 27);
        setAnimState(6, 1);
        playAnim(6, 88, 27);
        break;
      }
      case 6:
      {
        // The car screen draws with colour layers on. It has no list, so menuTop -1 skips
        // drawMenu.
        useLayers = true;
        menuTop = -1;

        drawText(getText(186), 48, 3, 1);

        selectedCarId = menuSelection - 1;
        drawFrame((short)25, selectedCarId, 1, 11, 0);

        drawText(getText(174 + selectedCarId), 66, 17, 1);

        setAnimState(6, 0);
        playAnim(6, 43, 20);
        setAnimState(6, 1);
        playAnim(6, 89, 20);

        drawAltFrame = 1;
        drawWrappedText(getText(178 + selectedCarId), 36, 27, 58, 20);
        drawAltFrame = 0;
        break;
      }
      case 9:
        // Page screens draw their page counter, then fall through to the page text and the title.
        drawText(new StringBuffer().append(menuIndex + 1).append("/").append(menuCount).toString(), 48, 65, 33);
      case 10:
        // Past the last page the screen pops back.
        if (menuIndex >= menuCount)
        {
          popState();
          break;
        }

        drawWrappedText(getText(menuTextBase + menuIndex % menuCount), 48, 32, 90, 3);

        if (menuTextBase + menuIndex % menuCount == 57)
        {
          drawFrame((short)27, 7, 0, 0, 0);
        }
      case 7:
      case 11:
        if (menuState == 11)
          titleTextId = 125;

        drawText(getText(titleTextId), 48, 3, 1);
        break;
      case 18:
      {
        // After more than 5 championship races the result screen is shown, counting as a win with
        // more than 10 points, and both counters restart.
        if (bestTimes[3] > 5)
        {
          playerWon = bestTimes[7] > 10;
          bestTimes[3] = 0;
          bestTimes[7] = 0;
          enterState(20, 1);
          break;
        }
        int done = bestTimes[3];
        drawText(getText(122), 48, 3, 1);

        for (int t = 0; t < 6; t++)
        {
          int icon = 5;
          if (t > done)
            icon = 6;

          // Track icons sit in a 3×2 grid, 21 pixels apart, with frame 5 for tracks up to the one
          // done. Example: t = 4 sits at x 22, y 22.
          drawFrame((short)27, icon, 1 + t % 3 * 21, 12 + (t < 3 ? 0 : 10), 0);
          drawText(getText(7 + t), 4 + t % 3 * 21, 12 + (t < 3 ? 0 : 10) + 3, 0);
        }

        screenGraphics.setColor(0);

        int savedFrame = drawAltFrame;
        drawAltFrame = 1;
        drawText(getText(13 + done), 48, 34, 1);
        drawAltFrame = savedFrame;
        break;
      }
      case 19:
      {
        drawText(getText(123), 48, 3, 1);

        int track = menuSelection - 1;
        if (selectedTrack != track) {
          selectedTrack = track;
          idleTimer = 0;
        }
        drawAltFrame = 1;
        drawText(getText(135), 3, 17, 0);
        drawText(getText(1 + selectedTrack), 70, 17, 1);

        drawAltFrame = 0;
        setAnimState(6, 0);
        playAnim(6, 50, 20);
        setAnimState(6, 1);
        playAnim(6, 90, 20);

        drawText(getText(141), 3, 27, 0);
        // Best total time and best lap of the chosen track.
        drawTimeString(bestTimes[selectedTrack * 4], 72, 27, 1);

        drawText(getText(142), 3, 37, 0);
        drawTimeString(bestTimes[selectedTrack * 4 + 1], 72, 37, 1);
        break;
      }
      case 20:
      {
        int textOffset = playerWon ? 0 : 4;

        drawText(getText(172), 48, 3, 1);
        drawText(getText(166 + textOffset), 48, 16, 1);
        drawWrappedText(getText(167 + textOffset), 48, 32, 90, 3);

        // Stops all sounds, then plays sound 1 for a win and sound 2 otherwise.
        stopSounds();
        loopSfx = false;
        if (playerWon)
        {
          playSound(1);
          break;
        }
        playSound(2);
        break;
      }
      default:
        break;
      }
      // Softkey labels, then the menu list unless the screen turned the list off.
      drawLevelInfo(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
      if (menuTop != -1)
      {
        drawMenu(menuTop);
        return;
      }
      break;
    }
    case 8:
      // Race loading steps 1 to 3 run here; a higher subState left over from earlier loading
      // starts again at 1.
      if (subState > 3) {
        subState = 1;
      }

      switch (subState) {
      case 1:
        cursorPos = 0;
        // Banks 1–27 except 17 and 23 are released to free memory before the track loads.
        for (int id = 1; id < 28; id++) {
          if ((id != 17) && (id != 23))
            unloadSprite(id);
        }
        playerPlace = 8;
        lastHud = -1;
        rewardTimer = 0;
        reward = 0;
        pickupPoints = 0;
        pickupBonus = 0;
        pickupCount = 0;
        unloadSprite(27);
        mapImage = null;
        backGraphics = null;
        System.gc();
        break;
      case 2:
        createBuffer();

        loadTrack(saveData[1]);

        // Bank 23 holds the backdrop frames. The track's frame is drawn once into the road image
        // and the bank is released.
        loadSpriteSheet(0, 23, 1);

        roadGraphics.setClip(0, 0, 113, 35);
        roadGraphics.setColor(skyColor);
        roadGraphics.fillRect(0, 0, 113, 35);
        drawDirect = roadDirect;
        drawFrame((short)23, trackHeader[0], 0, 0, 0);
        drawDirect = screenDirect;
        unloadSprite(23);
        System.gc();
        break;
      case 3:
        // Row arrays for the eight visible segments, with room for up to 10 karts per row.
        visSegment = new int[8];
        // A spare ninth row stays at distance 0, so parts anchored on the row past the last are
        // skipped.
        visOffsetX = new int[9];
        visDistance = new int[9];
        visOffsetZ = new int[9];
        visCurveA = new int[8];
        visCurveB = new int[8];
        visCurveC = new int[8];
        hitCount = new short[8];
        hitSlots = new short[8][10];
        hitDepths = new int[8][10];
        stripeX1 = new int[8];
        stripeY1 = new int[8];
        stripeW1 = new int[8];
        stripeY2 = new int[8];
        stripeX2 = new int[8];
        stripeW2 = new int[8];
        visType = new int[8];
        visLeft = new int[8];
        visRight = new int[8];
        visTop = new int[8];
        visBottom = new int[8];

        // freeTrack gives each object type its animation slot.
        freeTrack();
        yawAngle = 0;
        pitchOffset = 0;
        segmentIndex = 0;
        // The camera starts 360 into segment 0.
        segmentFrac = 360;
        cameraX = 0;
        prevSegment = segmentIndex;
        prevFrac = segmentFrac;
        roadBandOffset = 0;
        roadTop = 58;
        screenCenterY = 116;

        lastFrameTime = System.currentTimeMillis();
        elapsedMillis = 0L;

        System.gc();
        nextSegment = 0;
        gameState = 9;
        break;
      default:
        break;
      }

      drawLoading(subState++, 10);
      return;
    case 9:
      switch (subState) {
      case 4:
        // The player kart and its animation slots; posZ takes the kart's width.
        playerCar = new Kart(0, 5);

        allocSlot(playerCar.sprites[0]);
        posZ = playerCar.width;

        loadCar(0 + saveData[0], playerCar, true);
        break;
      case 5:
        // Bank 3 + car is loaded for the player and 3 + (car + 1) mod 5 for the rivals. Example:
        // car 4 loads banks 7 and 3.
        loadSprite(6, 3 + saveData[0]);
        loadSprite(6, 3 + (saveData[0] + 1) % 5);
        slotState[playerCar.sprites[0]] = (short)(3 + saveData[0]);

        allocSlot(playerCar.sprites[2]);
        slotState[playerCar.sprites[2]] = 8;
        allocSlot(playerCar.sprites[4]);
        slotState[playerCar.sprites[4]] = 8;

        allocSlot(playerCar.sprites[1]);
        loadSprite(1, 8);
        slotState[playerCar.sprites[1]] = 8;

        allocSlot(13);
        slotState[13] = 8;
        break;
      case 6:
        // Both rivals get the player's car stats.
        rivalCars = new Kart[2];

        for (int r = 0; r < 2; r++) {
          rivalCars[r] = new Kart(1, 0);
          loadCar(saveData[0], rivalCars[r], false);
        }

        allocSlot(12);
        slotState[12] = (short)(3 + (saveData[0] + 1) % 5);

        gameState = 10;
        break;
      default:
        break;
      }

      drawLoading(subState++, 10);
      return;
    case 10:
      switch (subState) {
      case 7:
        allocSlot(14);
        loadSprite(11, 1);
        loadSprite(4, 2);
        allocSlot(15);
        slotState[15] = 2;
        break;
      case 9:
      {
        int savedFrame = drawAltFrame;

        // Road palette from the track byte: 0–2 are used as they are, 3 gives 2 and 4 gives 1.
        if (trackHeader[0] < 3)
          drawAltFrame = trackHeader[0];
        else {
          drawAltFrame = 5 - trackHeader[0];
        }

        loadSprite(0, 24);

        // Module 0 of bank 24 holds the road texture: row 0 for stripeLeft and row 1 for
        // stripeRight, each curveHalfLen wide.
        curveHalfLen = spriteWidths[24][0] & 0xFF;
        curveTable = decodeModule((short)24, 0, 0, 0);
        drawAltFrame = savedFrame;

        System.gc();

        int fullWidth = curveHalfLen << 1;

        // Pre-scaled road rows for 35 widths, mirrored around the centre
        stripeLeft = new short[6295];
        stripeRight = new short[6295];
        short offset = 0;

        short[] row = new short[350];

        for (int band = 0; band < 35; band++)
        {
          // Band widths run from 3 to 340 pixels. Each row scans twice the module width and
          // mirrors the second half. Example: half length 32 and width 64 read columns 0–31 and
          // then 31–0.
          int width = 3 + 347 * band / 35;

          int step = (fullWidth << 16) / width;

          for (int x = 0; x < width; x++) {
            int source;
            if ((source = x * step >> 16) >= curveHalfLen)
              source = 2 * curveHalfLen - source - 1;

            row[x] = curveTable[source];
          }
          System.arraycopy(row, 0, stripeLeft, offset, width);

          for (int x = 0; x < width; x++) {
            int source;
            if ((source = x * step >> 16) >= curveHalfLen)
              source = 2 * curveHalfLen - source - 1;

            row[x] = curveTable[source + curveHalfLen];
          }
          System.arraycopy(row, 0, stripeRight, offset, width);

          offset += width;
          // stripeEnds holds running totals, which drawRoad reads.
          stripeEnds[band] = offset;
        }

        curveTable = null;
        unloadSprite(24);
        break;
      }
      case 10:
        gameState = 11;
        break;
      default:
        break;
      }

      drawLoading(subState++, 10);
      return;
    case 11:
      // Clears the race scores, resets the karts and racers, and starts the countdown in state 17.
      needsRedraw = true;
      for (int i = 0; i < roundScores.length; i++) {
        roundScores[i] = 0;
      }
      totalScore = 0;
      for (int i = 0; i < 28; i++) {
        lapTimes[i] = 0;
      }
      for (int i = 0; i < 2; i++) {
        rivalCars[i].reset(0, 0);
      }

      Kart.initRacers();
      playerPlace = carCount;
      laps = 0;

      nextSegment = 0;

      playerCar.reset(0, 0);
      posZ = playerCar.width;
      raceTimerMs = 0;
      stateTicks = 0;
      playerPlace = 8;
      lastHud = -1;
      for (int i = 0; i < carCount; i++) {
        Kart.racerTable[i][6] = -1;
      }
      rewardTimer = 0;
      reward = 0;
      pickupPoints = 0;
      pickupBonus = 0;
      pickupCount = 0;
      raceEnded = false;
      gameState = 17;
      // The camera starts on the player.
      cameraX = playerCar.position;
      needsRepaint = false;
      return;
    case 14:
      // The results menu after a race, drawn every frame.
      handleInput();
      screenGraphics.setColor(16448250);
      screenGraphics.fillRect(0, 0, 96, 65);
      drawMenu(32);
      drawLevelInfo(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
      return;
    case 15:
    {
      // Releases all race data, frees every bank except the font, and goes to state 2 to reload
      // the menus.
      screenGraphics.setClip(0, 0, 96, 65);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 96, 65);

      randomRange(0, 4, -1);
      drawLoading(0, 8);

      visSegment = null;
      visOffsetX = null;
      visDistance = null;
      visOffsetZ = null;
      visCurveA = null;
      visCurveB = null;
      visCurveC = null;
      hitCount = null;
      for (int i = 0; i < hitSlots.length; i++) {
        hitSlots[i] = null;
      }
      hitSlots = null;

      for (int i = 0; i < hitDepths.length; i++) {
        hitDepths[i] = null;
      }
      hitDepths = null;
      stripeX1 = null;
      stripeY1 = null;
      stripeW1 = null;
      stripeY2 = null;
      stripeX2 = null;
      stripeW2 = null;
      visType = null;
      visLeft = null;
      visRight = null;
      visTop = null;
      visBottom = null;

      segmentCurve = null;
      segmentHeight = null;
      segmentFlag = null;

      spriteColor = null;
      spriteWidth = null;
      spriteHeight = null;

      pickupOffsetX = null;
      pickupWidth = null;
      pickupDepth = null;
      pickupTypeA = null;
      pickupTypeB = null;

      objectType = null;
      objectOffsetX = null;

      segmentSprite = null;

      spriteZ = null;
      spriteParts = null;
      for (int i = 0; i < spriteShapes.length; i++) {
        for (int j = 0; j < spriteShapes[i].length; j++) {
          spriteShapes[i][j] = null;
        }
        spriteShapes[i] = null;
      }
      spriteShapes = null;

      // Slots 9 and 11 are marked taken with no bank.
      slotState[9] = -1;
      slotState[11] = -1;

      stripeLeft = null;
      stripeRight = null;

      playerCar.release();
      playerCar = null;
      for (int i = 0; i < rivalCars.length; i++) {
        if (rivalCars[i] != null)
        {
          rivalCars[i].release();
          rivalCars[i] = null;
        }
      }
      rivalCars = null;
      for (int i = 0; i < Kart.racerTable.length; i++) {
        if (Kart.racerTable[i] != null)
          Kart.racerTable[i] = null;
      }
      Kart.racerTable = null;
      for (int i = 0; i < Kart.slotStats.length; i++) {
        if (Kart.slotStats[i] != null)
          Kart.slotStats[i] = null;
      }
      Kart.slotStats = null;
      for (int i = 0; i < Kart.slotParams.length; i++) {
        if (Kart.slotParams[i] != null)
          Kart.slotParams[i] = null;
      }
      Kart.slotParams = null;
      for (int i = 0; i < Kart.trackSettings.length; i++) {
        if (Kart.trackSettings[i] != null)
          Kart.trackSettings[i] = null;
      }
      Kart.trackSettings = null;
      for (int i = 22; i < 42; i++) {
        slotState[i] = 0;
      }
      slotState[saveData[0]] = 0;

      for (int i = 1; i < 28; i++) {
        unloadSprite(i);
      }
      System.gc();

      subState = 0;
      gameState = 2;
      return;
    }
    case 16:
    case 17:
    {
      // With the cheat on, key bit 0x2000 ends the race in first place.
      if ((gameState == 16) && (cheatEnabled) && ((keysPressed & 0x2000) != 0))
      {
        laps = 4;
        playerPlace = 0;
      }
      // After the finish, once the kart has stopped and a key in 0x280 is pressed, the records are
      // updated, rewards paid and the game saved.
      if ((laps > 3) && (playerCar.speed == 0) && ((keysPressed & 0x280) != 0))
      {
        if (bestTimes[selectedTrack * 4] == 0)
          bestTimes[selectedTrack * 4] = totalScore;
        else if (bestTimes[selectedTrack * 4] > totalScore) {
          bestTimes[selectedTrack * 4] = totalScore;
        }
        int firstTwo;
        // The best lap is the smallest of r0 + r1 (the first lap includes the run to the line), r2
        // and r3. Example: 30800, 29000 and 31000 give 29000.
        int bestLap = (firstTwo = roundScores[0] + roundScores[1]) > roundScores[2] ? roundScores[2] > roundScores[3] ? roundScores[3] : roundScores[2] : firstTwo > roundScores[3] ? roundScores[3] : firstTwo;

        if (bestTimes[selectedTrack * 4 + 1] == 0)
          bestTimes[selectedTrack * 4 + 1] = bestLap;
        else if (bestTimes[selectedTrack * 4 + 1] > bestLap) {
          bestTimes[selectedTrack * 4 + 1] = bestLap;
        }
        if (playerPlace == 0)
          bestTimes[selectedTrack * 4 + 2] += 65537;
        else
          bestTimes[selectedTrack * 4 + 2] += 1;
        if (skipToMenu)
        {
          bestTimes[3] += 1;
          bestTimes[7] = playerPlace < 2 ? bestTimes[7] + 2 : playerPlace < 3 ? bestTimes[7] + 1 : bestTimes[7] - 1;
        }

        lapTimes[22] = playerPlace;
        updateTimer();
        if (bestScores[selectedTrack * 4 + selectedCar] < reward)
        {
          coins += reward - bestScores[selectedTrack * 4 + selectedCar];
          bestScores[selectedTrack * 4 + selectedCar] = reward;
        }
        if (coins - reward <= 1500)
        {
          updateUnlocks();
        }

        saveRecord(1);

        if (skipToMenu)
        {
          stackDepth = -1;
          saveData[2] = -1;
          gameState = 15;
          freeBuffer();
          return;
        }
        enterState(14, 2);
        gameState = 14;
        return;
      }
      if ((laps <= 3) && (gameState != 17))
      {
        roundScores[laps] += frameDelta;
      }

      if (raceEnded)
      {
        finishTimer += frameDelta;

        if ((finishTimer < 3500) && ((keysPressed & 0x80) == 0))
        {
          frameDelta = 0;
        }
        else {
          playerCar.reset(playerCar.trackIndex, playerCar.offset);
          playerCar.state = 0;
          playerCar.stallTimer = 0;
          raceEnded = false;
          needsRedraw = true;
          clearKeys();
        }
      }
      int delta = frameDelta;
      if (fadeTimer > 0)
      {
        fadeTimer -= delta;
        if (fadeTimer <= 0) {
          needsRedraw = true;
          fadingActive = false;
        } else {
          // Slow motion while fading in and out
          int slow = 8192;
          if (fadeTimer >= 1000) {
            slow = 2048 + (1800 - fadeTimer << 10) / 800 * 6;
          }
          if (fadeTimer <= 800) {
            slow = 2048 + (fadeTimer << 10) / 800 * 6;
          }
          if (slow < 1024) {
            slow = 1024;
          }
          delta = (delta << 10) / slow;
          fadingActive = true;
        }
      }

      if (gameState == 17)
        delta = 0;

      roadPhase += delta;

      if (raceTimer > 0) {
        raceTimer -= delta;
      }
      handleMenuTick(delta);
      updatePickups();

      if (gameState == 17)
        delta = frameDelta > 200 ? 200 : frameDelta;

      updateRoad();
      projectCars();

      if (!fadingActive) {
        drawHud();
      }

      if ((gameState == 16) || (gameState == 17))
      {
        int groundTop;
        if ((groundTop = roadTop + 35) > roadBottom)
          groundTop = roadBottom;

        if (groundTop < 10)
          groundTop = 10;

        screenGraphics.setColor(skyColor);
        screenGraphics.setClip(0, 10, 96, 46);
        if (roadTop > 10)
          screenGraphics.fillRect(0, 10, 96, roadTop - 10);

        screenGraphics.setClip(0, roadTop < 10 ? 10 : roadTop, 96, groundTop - (roadTop < 10 ? 10 : roadTop));

        screenGraphics.drawImage(roadImage, roadBandOffset * -1, roadTop, 0);

        if (roadBandOffset != 0) {
          screenGraphics.drawImage(roadImage, roadBandOffset * -1 + 113, roadTop, 0);
        }
        screenGraphics.setClip(0, 10, 96, 46);

        screenGraphics.setClip(0, groundTop, 96, 56 - groundTop);
        screenGraphics.setColor(groundColor);
        screenGraphics.fillRect(0, groundTop, 96, 56 - groundTop);

        drawRoad();

        // Register the cars on the visible segments they occupy
        for (int r = 0; r < rivalCars.length; r++)
        {
          if (rivalCars[r].active)
          {
            int row;
            if ((row = rivalCars[r].trackIndex - segmentIndex) < 0) {
              row = rivalCars[r].trackIndex + segmentCount - segmentIndex;
            }

            if ((row >= 0) && (row < visibleCount))
            {
              short n = hitCount[row];

              hitSlots[row][n] = (short)(rivalCars[r].kind + (r << 12));

              hitDepths[row][n] = rivalCars[r].offset;
              hitCount[row] += 1;
            }
          }
        }

        int playerRow;
        if ((playerRow = playerCar.trackIndex - segmentIndex) < 0)
          playerRow = playerCar.trackIndex + segmentCount - segmentIndex;

        if ((playerRow >= 0) && (playerRow < visibleCount))
        {
          short n = hitCount[playerRow];

          hitSlots[playerRow][n] = 0;

          hitDepths[playerRow][n] = playerCar.offset;
          hitCount[playerRow] = (short)(n + 1);
        }

        // Sort each segment's cars far to near
        for (int r = 0; r < visibleCount; r++)
          if (hitCount[r] > 1)
            for (int first = 0; first < hitCount[r] - 1; first++)
              for (int second = first + 1; second < hitCount[r]; second++)
                if (hitDepths[r][first] < hitDepths[r][second])
                {
                  short slot = hitSlots[r][first];
                  hitSlots[r][first] = hitSlots[r][second];
                  hitSlots[r][second] = slot;

                  int depth = hitDepths[r][first];
                  hitDepths[r][first] = hitDepths[r][second];
                  hitDepths[r][second] = depth;
                }
        drawCars();

        screenGraphics.setClip(0, 10, 96, 46);

        if (gameState == 17)
        {
          // Camera swoop followed by the start countdown
          int countdown = -1;
          if (raceTimerMs < 1000) {
            horizonOffset = 150;
            int inverse;
            int ease = (inverse = 1024 - ((raceTimerMs > 600 ? 600 : raceTimerMs) << 10) / 600) * inverse >> 10;

            horizonOffset += 800 * ease >> 10;
            if (raceTimerMs + delta >= 1000)
              raceTimerMs = 1000;
          } else if (raceTimerMs <= 1400) {
            countdown = 0;
            subState = 1400;
          } else if (raceTimerMs <= 2400) {
            if (subState != 2400) {
              playSound(6);
            }
            countdown = 1;
            subState = 2400;
          } else if (raceTimerMs <= 3400) {
            if (subState != 3400) {
              playSound(6);
            }
            countdown = 2;
            subState = 3400;
          } else if (raceTimerMs <= 4400) {
            if (subState != 4400)
              playSound(6);
            countdown = 3;
            subState = 4400;
          } else if (raceTimerMs <= 5400) {
            if (subState != 5400)
              playSound(6);
            countdown = 4;
            subState = 5400;
          } else if (raceTimerMs <= 6400) {
            if (subState != 6400)
              playSound(6);
            countdown = 5;
            subState = 6400;
          } else if (raceTimerMs <= 7400) {
            if (subState != 7400)
              playSound(7);
            countdown = 6;
            subState = 7400;
          }
          else {
            needsRedraw = true;
            horizonOffset = 150;
            gameState = 16;
          }

          if (countdown != -1) {
            drawFrame((short)1, countdown, 48, 16, 0);
          }
          raceTimerMs += delta;
        }

        if (laps > 3)
        {
          if (laps == 5) {
            stopSounds();
            loopSfx = false;
            playSound(3);
          }

          if (laps < 6)
          {
            laps += 1;
          }
          screenGraphics.setColor(0);
          screenGraphics.setClip(0, 0, 96, 65);
          screenGraphics.fillRect(10, 1, 48, 9);
          drawText(getText(221), 11, 2, 0);
          screenGraphics.fillRect(10, 15, 76, 9);
          drawText(getText(224), 11, 16, 0);
          drawText(getText(225), 30, 16, 0);

          screenGraphics.setColor(16448250);
          int place = 0;
          for (int y = 25; y < 55; y += 10) {
            screenGraphics.fillRect(10, y, 76, 9);

            if ((place != playerPlace) && ((playerPlace <= 2) || (place != 2)))
            {
              drawText(getText(212 + (totalScore + place) % 9), 30, y + 1, 0);
              drawAltFrame = 3;
              place++;
              drawText(new StringBuffer().append("").append(place).toString(), 14, y + 1, 0);
            }
            else
            {
              drawAltFrame = 1;
              drawText(getText(174 + selectedCarId), 30, y + 1, 0);
              drawAltFrame = 3;
              place++;
              drawText(new StringBuffer().append("").append(playerPlace + 1).toString(), 14, y + 1, 0);
            }
            drawAltFrame = 0;
          }
        }
      }
      if (((keysPressed & 0x200) == 0) && (!needsRepaint))
      {
        break;
      }
      needsRepaint = false;
      pushState();
      enterState(17, 1);
      gameState = 6;
      stopSounds();
      loopSfx = false;
      break;
    }
    default:
      break;
    }
  }

  public static final void updatePickups() {
    for (int i = 0; i < visibleCount; i++) {
      while (((visSegment[0] >= nextSegment) && (visSegment[0] - nextSegment < segmentCount >> 1)) || (nextSegment - visSegment[0] > segmentCount >> 1))
      {
        if ((nextSegment == 1) && (laps <= 3)) {
          laps += 1;
          raceTimer = 3000;
        }

        short sprite;
        if (((sprite = segmentSprite[nextSegment]) & 0xF000) == 24576)
        {
          int index = sprite & 0x7FF;
          int type = objectType[index] & 0xFF;

          if ((pickupInfo[type][2] == 1) && (laps != 3) && (randomRange(0, 5, -1) >= laps))
          {
            nextSegment += 1;

            if (nextSegment == segmentCount) {
              nextSegment = 0;
            }
            continue;
          }
        }

        nextSegment += 1;

        if (nextSegment == segmentCount)
          nextSegment = 0;
      }
    }
  }

  public static final void updateTimer()
  {
    if (playerPlace < 3)
    {
      reward = 100 * (1 << selectedTrack);
      return;
    }
    reward = 0;
  }

  public static final void updateUnlocks()
  {
    int i = 0;
    unlockFlags[0] |= 1;
    i++;
    for (int track = 1; track < 6; track++) {
      if ((coins >= unlockThresholds[track][0] * 100) && (unlockFlags[i] == 0))
        unlockFlags[i] |= 2;
      i++;
    }
    for (int track = 0; track < 6; track++) {
      for (int car = 0; car < 4; car++) {
        if ((coins >= unlockThresholds[track][car] * 100) && (unlockFlags[i] == 0))
        {
          unlockFlags[i] |= 2;
          if ((track != 0) || (car != 0))
          {
            unlockFlags[track] &= ~1;
            unlockFlags[track] |= 2;
          }
        }
        i++;
      }
    }

    unlockFlags[6] &= ~2;
    unlockFlags[6] |= 1;

    unlockFlags[i] |= 1;
    i++;

    if ((coins >= 200) && (unlockFlags[i] == 0)) {
      unlockFlags[i] |= 2;
    }
    i++;
    if ((coins >= 300) && (unlockFlags[i] == 0)) {
      unlockFlags[i] |= 2;
    }
    i++;
    if ((coins >= 600) && (unlockFlags[i] == 0)) {
      unlockFlags[i] |= 2;
    }
    i++;
    if ((coins >= 600) && (unlockFlags[i] == 0))
      unlockFlags[i] |= 2;
  }

  public static final void clearNew(int index)
  {
    if ((unlockFlags[index] & 0x2) != 0)
    {
      unlockFlags[index] &= ~2;
      unlockFlags[index] |= 1;
    }
  }

  public RaceCanvas()
  {
    Kart.racerTable = null;
    Kart.slotStats = null;
    gameState = 0;
    needsRepaint = false;
    random = null;
    randomValue = 0;
    fadeTimer = 0;
    fadingActive = false;
    coins = 0;
    lapTimes = new int[28];
    horizonOffset = 150;
    saveData = new int[44];
    bestTimes = new int[24];
    bestScores = new int[24];
    unlockFlags = new byte[35];
    speedInKmh = true;
    sfxOn = false;
  }

  public final void hideNotify() {
    savedIntroTicks = introTicks;
  }

  public final void showNotify() {
    needsRepaint = true;
    stateTicks = 0;
    lastFrameTime = System.currentTimeMillis();
    if ((menuState == 12) || (menuState == 13) || (menuState == 3) || (menuState == 13) || (menuState == 15) || (menuState == 14) || (menuState == 16)) {
      menuSelection = 2;
    }

    if ((menuState == 2) || (gameState == 5)) {
      playSound(0);
    }
    loopSfx = false;
    introTicks = savedIntroTicks;
  }

  public final void hideDisplay() {
    Display.getDisplay(GloftF12D.midlet).setCurrent(null);
  }

  public final void run() {
    random = new Random(System.currentTimeMillis());
    while (gameState != -1) {
      Thread.yield();
      frameStart = System.currentTimeMillis();
      repaint();
      serviceRepaints();
      Thread.yield();
      while (System.currentTimeMillis() - frameStart < 100L)
        Thread.yield();
    }
    GloftF12D.midlet.destroyApp(true);
  }

  public final void paint(Graphics graphics) {
    try {
      keysPressed = ~keysPrev & keysHeld;
      keysPrev = keysHeld;
      screenGraphics = graphics;
      screenDirect = DirectUtils.getDirectGraphics(screenGraphics);
      drawDirect = screenDirect;
      try
      {
        updateGame();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      if (keysReleased != 0)
        keysHeld = 0;

      keysReleased = 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      gameState = -1;
    }
  }

  public static final int randomRange(int min, int max, int excluded) {
    if (max != min)
    {
      do {
        randomValue = random.nextInt();
        if (randomValue < 0)
          randomValue *= -1;
      }
      while (min + randomValue % (max - min) == excluded);

      return min + randomValue % (max - min);
    }
    return max;
  }

  public static final void drawLoading(int progress, int total)
  {
    screenGraphics.setClip(0, 0, 96, 65);

    screenGraphics.setColor(16448250);
    screenGraphics.fillRect(0, 0, 96, 65);

    int y = 20;
    if (gameState == 1) {
      y = 52;
    }
    screenGraphics.setColor(4737096);
    screenGraphics.fillRect(23, y, 50, 2);

    if (progress > 0)
    {
      screenGraphics.setColor(16711680);
      screenGraphics.fillRect(23, y, progress * 50 / total, 2);
    }

    if (textData != null)
    {
      if (gameState == 1)
      {
        drawText(getText(194), 48, y + 5, 17);
        return;
      }
      drawText(getText(194), 48, y - 10, 17);
    }
  }

  static
  {
    stateTable = new int[][] { { 241, 241, 241 }, { 241, 0, 241 }, { 241, 121, 122, 123, 124, 125, 126, 127, 191, 241 }, { 21, 23, 22, 191, 241 }, { 241, 241, 131313, 262385, 524529, 1048817, 2097393, 191, 192 }, { 241, 241, 131313, 327921, 721137, 191, 192 }, { 241, 241, 241, 191, 192 }, { 241, 199, 198, 36, 191, 192 }, { 124, 199, 198, 191, 192 }, { 241, 0, 192 }, { 241, 241, 192 }, { 241, 48, 121, 122, 123, 191, 192 }, { 20, 23, 22, 191, 192 }, { 20, 23, 22, 191, 192 }, { 209, 23, 22, 191, 241 }, { 20, 23, 22, 191, 192 }, { 148, 149, 150, 191, 192 }, { 241, 196, 200, 124, 197, 201, 127, 191, 241 }, { 241, 154, 153, 191, 192 }, { 241, 241, 241, 241, 241, 241, 241, 241, 192 }, { 241, 241, 192 } };

    introTicks = 0;
    savedIntroTicks = 0;

    slotState = new short[42];
    slotDone = new boolean[42];
    slotAnim = new byte[42];
    slotFrame = new int[42];
    slotSeq = new int[42];
    slotIndex = new int[42];
    slotTicks = new int[42];
    needsRedraw = true;

    keysPrev = (keysPressed = keysHeld = keysReleased = 0);
    stackState = new int[8];
    stackMenu = new int[8];
    stackSel = new int[8];
    stackSub = new int[8];

    stackDepth = -1;

    tauFixed = 205887;
    halfTau = tauFixed >> 1;
    lastSinInput = -1;
    lastSinValue = -1;
    saveBuffer = new byte[409];
    cheatFlag = false;

    currentSfx = 0;

    spriteMask = new int[28];
    spriteShift = new int[28];
    cacheBytes = 0;

    spriteCacheIdx = new byte[28][];
    cacheKeys = new int[100];
    cacheBuffers = new short[100][];
    spriteRowBytes = new int[28];
    spriteWidths = new byte[28][];
    spriteHeights = new byte[28][];
    spriteOps = new byte[28][];
    spriteOffsets = new short[28][];
    spriteCmds = new byte[28][];
    spriteCounts = new byte[28][];
    spriteFrameIdx = new short[28][];
    spriteFrameData = new byte[28][];
    spriteFrameShapes = new short[28][][];
    spriteFrameCount = new int[28];
    spriteCompression = new short[28];
    spriteRle = new byte[28][];
    spriteRleOffset = new short[28][];

    useLayers = false;
    transformTable = new int[] { 0, 8192, 16384, 24576, 270, 8282, 16474, 90 };

    textWidth = -1;
    textStart = (textEnd = -1);
    measuring = false;
    fontMap = null;

    roundScores = new int[7];
    selectedTrack = 0;
    selectedCar = 0;
    selectedCarId = 0;
    idleTimer = 0;
    unlockThresholds = new int[][] { { 0, 2, 5, 11 }, { 1, 3, 7, 13 }, { 4, 6, 9, 15 }, { 4, 6, 9, 15 }, { 4, 6, 9, 15 }, { 4, 6, 9, 15 } };

    rewardTimer = 0;

    pauseMode = false;
    skipToMenu = false;
    tutorialShown = false;
  }
}
