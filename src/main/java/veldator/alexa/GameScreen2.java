/*
 * Runs one level of a tile-map shooter and draws it. Each update polls keys and advances the hero,
 * a pool of ten projectiles and the items in GameScreen.mapItems. drawScene paints the background,
 * tiles, items, hero and HUD through a fixed-point camera that follows the hero. Most state is
 * static and shared with GameScreen, Hero and MapItem, and all timers measure against
 * elapsedMillis, which only updateInGame advances. After construction or loadLevel, the first
 * S_GAME update runs finishLevelSetup, and drawScene draws nothing until then. The MIDlet
 * constructor instead decrypts an embedded packet into a splash image and twenty strings, shows
 * the splash while run counts frames, and then raises loadState and hands control to the MIDlet.
 */
package veldator.alexa;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Serves two roles. The no-argument constructor builds the play screen, which is updated and drawn
 * from outside through update and drawScene. The MIDlet constructor builds the splash canvas,
 * whose run loop and paint are used only while loadState is 0.
 */
public final class GameScreen2 extends Canvas implements Runnable {
  public static byte pad = 10;

  /**
   * Height in pixels of the black HUD strip at the top of the screen, which drawScene fills and
   * clips to on every frame.
   */
  public static byte topBarHeight = 36;

  public static byte margin = 20;

  /**
   * Copied from topBarHeight when the class initialises, so later changes to topBarHeight do not
   * reach it; drawHealthBar uses it as its clip height.
   */
  public static final int barHeight = topBarHeight;

  /**
   * Screen y where the play view begins, directly under the HUD strip.
   */
  public static byte viewTop = topBarHeight;

  /**
   * Height of the play view on the 320-pixel screen: 320 - 36 = 284 pixels.
   */
  public static final int viewHeight = 320 - viewTop;

  /**
   * Cleared by loadLevel at the start of every level, together with stageResetFlag.
   */
  public static boolean stageFlag = false;

  public static boolean stageResetFlag = false;

  public static boolean spareFlag = false;

  /**
   * In this state update returns at once, so nothing moves.
   */
  private static final byte S_GAMESTART = 0;

  /**
   * The only state in which update reads input and advances the level, and the only one in which
   * onKeyReleased forwards keys.
   */
  private static final byte S_GAME = 2;

  // the pause menu's result for its Main menu entry
  private static final byte PAUSE_MAIN_MENU = 2;

  /**
   * Cleared by loadLevel.
   */
  public static boolean dialogOpen;

  /**
   * Recomputed after each S_GAME update: true while a type 7 map item lies under the hero's
   * position.
   */
  public static boolean nearTarget;

  /**
   * Set by startPulse and cleared 3000 ms later by updateInGame. While it is set, triggerSpawns
   * runs every frame and drawScene blinks the red border.
   */
  public static boolean pulseActive;

  /**
   * Last item found by findHitTarget, or null when its probe found nothing.
   */
  public static MapItem hitItem = null;

  /**
   * Target point that findHitTarget, findFacingTarget and adjustFallTarget compute for the hero.
   * finishLevelSetup sets scrollTargetY to 0, and adjustFallTarget treats 0 as not yet set.
   */
  public static int scrollTargetX;

  public static int scrollTargetY;

  public static boolean paused = false;

  /**
   * Game clock in milliseconds. loadLevel does not reset it, so levels keep counting from where
   * the previous one stopped, and every state start time is compared against it.
   */
  private static long elapsedMillis;

  /**
   * Value of elapsedMillis when the current pulse began.
   */
  private static long pulseStart;

  /**
   * Set by requestScreen together with screenValue.
   */
  private static boolean screenChanged;

  private static byte screenValue;

  /**
   * One of S_GAMESTART, S_GAME or 1. State 1, set by handleActionState, matches no case in update.
   */
  private byte gameState;

  /**
   * Camera limits in world pixels. setMapBounds always sets the minimums to 0 and the maximums to
   * the map size.
   */
  private static int boundMinX;

  private static int boundMinY;

  private static int boundMaxX;

  private static int boundMaxY;

  /**
   * Ring indexes into the mapRows by mapCols buffers. applyScroll advances them with wraparound,
   * and resetScroll sets them to 0.
   */
  private int tileRow;

  private int tileCol;

  /**
   * Camera tile column and row as recorded by initView or applyScroll. computeMoveFlags measures
   * how far the camera has moved from them.
   */
  private int camTileX;

  private int camTileY;

  /**
   * Camera position in 1/1024 pixel units. getCameraX and getCameraY shift by 10 to get whole
   * pixels, so 102400 means 100.
   */
  private static int camX;

  /**
   * Vertical camera position in the same 1/1024 pixel units as camX.
   */
  private static int camY;

  /**
   * Camera target in whole pixels, written only by clampCamera. updateCamera moves camX and camY
   * toward it each frame.
   */
  private static int camTargetX;

  private static int camTargetY;

  /**
   * Play view size in pixels, set by initView to 240 by viewHeight.
   */
  private static int viewW;

  private static int viewH;

  private static int halfViewH;

  /**
   * Horizontal offsets of the hero inside the view. For a width of 240, focusRightX is 160 and
   * focusLeftX is 80.
   */
  private static int focusRightX;

  private static int focusLeftX;

  /**
   * Vertical offsets of the hero inside the view. For a height of 284, focusY is 94 (one third)
   * and focusCenterY is 142 (half).
   */
  private static int focusY;

  private static int focusCenterY;

  /**
   * Shake phase in 1/1024 degree units. Starting from 61440 (60 degrees) and adding 545 each
   * frame, it passes 130 whole degrees after 134 frames and then jumps back to 60.
   */
  private int shakeAngle;

  private int shakeStep;

  private int shakeAmount;

  /**
   * Popup animation state, set by setTextAnim. textVisible stays true until the banner animation
   * reports its end.
   */
  private byte textKind;

  private boolean textVisible;

  private long textStart;

  private int textX;

  private int textY;

  public static Hero hero;

  /** The hero's weapons, saved with the game. */
  public static SaveData model;

  /** Owned weapon slots and ammunition of each slot when a level starts. */
  public static int initialValue = 5;

  /**
   * On-screen message raised by actionFlags[0]. The level completes once 2000 ms have passed since
   * messageStart while hasMessage is set.
   */
  private String messageText;

  private long messageStart;

  private boolean messageShown;

  private boolean hasMessage;

  /**
   * True from construction or loadLevel until the first S_GAME frame has run finishLevelSetup.
   * While it is true, drawScene returns before drawing anything.
   */
  private boolean initPending;

  /**
   * Start of the aim line in world pixels, recomputed by drawAimLine each time it draws.
   */
  private int aimX;

  private int aimY;

  /**
   * The ten projectiles handed out through spritePool; no other projectiles are ever created, so
   * at most ten fly at once.
   */
  private Projectile[] sprites;

  private SpritePool spritePool;

  /**
   * Set by findGroundBelow: true when the ground it found is a layer 0 value 9, false for the two
   * layer 1 cases.
   */
  public static boolean flipX;

  /**
   * One-shot requests raised outside this class and consumed by handleActionFlags. Flag 0 shows a
   * message and later completes the level, flags 2 and 4 stop updating, and flags 1 and 3 are only
   * cleared.
   */
  public static boolean[] actionFlags = new boolean[5];

  /**
   * Hero spawn point in world pixels. loadLevel and finishLevelSetup place both the hero and the
   * camera from it.
   */
  public static int startX;

  public static int startY;

  /**
   * Number of pulses started this level. loadLevel resets it.
   */
  public static byte hitCount = 0;

  /**
   * Alpha of the black fade drawn over a dying hero, rising from 0 to 255 over 4000 ms.
   */
  private int fadeAlpha;

  /**
   * Coins collected this level, worth 10 points each in the level bonus.
   */
  public static int coins = 0;

  /**
   * Time at which coinFlash was raised. drawHud clears coinFlash 1500 ms later.
   */
  public static long coinFlashTime = 0L;

  /**
   * Kills this level, worth 100 points each in the level bonus.
   */
  public static int kills = 0;

  public static boolean coinFlash = false;

  /**
   * Scratch values for applyScroll, holding the new and previous ring indexes of the last scroll
   * on each axis.
   */
  int newRow;

  int newCol;

  int prevRow;

  int prevCol;

  /**
   * Tangent of each whole degree scaled by 1024, read by tanOf with an index from 0 to 359. The
   * pattern repeats every 180 entries, index 45 holds 1023, and the vertical angles hold
   * Integer.MAX_VALUE.
   */
  public static final int[] tanTable = new int[]{0, 17, 35, 53, 71, 89, 107, 125, 143, 162, 180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372,
      393, 413, 434, 455, 477, 499, 521, 544, 567, 591, 615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890,
      922, 954, 988, 1023, 1060, 1098, 1137, 1177, 1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638, 1704,
      1773, 1847, 1925, 2009, 2099, 2195, 2299, 2412, 2534, 2667, 2813, 2973, 3151, 3349, 3571, 3821, 4107,
      4435, 4817, 5268, 5807, 6465, 7286, 8339, 9742, 11704, 14643, 19539, 29323, 58664, Integer.MAX_VALUE,
      -58664, -29323, -19539, -14643, -11704, -9742, -8339, -7286, -6465, -5807, -5268, -4817, -4435, -4107,
      -3821, -3571, -3349, -3151, -2973, -2813, -2667, -2534, -2412, -2299, -2195, -2099, -2009, -1925, -1847,
      -1773, -1704, -1638, -1576, -1518, -1462, -1409, -1358, -1310, -1264, -1220, -1177, -1137, -1098, -1060,
      -1024, -988, -954, -922, -890, -859, -829, -800, -771, -743, -717, -690, -664, -639, -615, -591, -567,
      -544, -521, -499, -477, -455, -434, -413, -393, -372, -352, -332, -313, -293, -274, -255, -236, -217,
      -199, -180, -162, -143, -125, -107, -89, -71, -53, -35, -17, 0, 17, 35, 53, 71, 89, 107, 125, 143, 162,
      180, 199, 217, 236, 255, 274, 293, 313, 332, 352, 372, 393, 413, 434, 455, 477, 499, 521, 544, 567, 591,
      615, 639, 664, 690, 717, 743, 771, 800, 829, 859, 890, 922, 954, 988, 1023, 1060, 1098, 1137, 1177,
      1220, 1264, 1310, 1358, 1409, 1462, 1518, 1576, 1638, 1704, 1773, 1847, 1925, 2009, 2099, 2195, 2299,
      2412, 2534, 2667, 2813, 2973, 3151, 3349, 3571, 3821, 4107, 4435, 4817, 5268, 5807, 6465, 7286, 8339,
      9742, 11704, 14643, 19539, 29323, 58664, Integer.MAX_VALUE, -58664, -29323, -19539, -14643, -11704,
      -9742, -8339, -7286, -6465, -5807, -5268, -4817, -4435, -4107, -3821, -3571, -3349, -3151, -2973, -2813,
      -2667, -2534, -2412, -2299, -2195, -2099, -2009, -1925, -1847, -1773, -1704, -1638, -1576, -1518, -1462,
      -1409, -1358, -1310, -1264, -1220, -1177, -1137, -1098, -1060, -1024, -988, -954, -922, -890, -859,
      -829, -800, -771, -743, -717, -690, -664, -639, -615, -591, -567, -544, -521, -499, -477, -455, -434,
      -413, -393, -372, -352, -332, -313, -293, -274, -255, -236, -217, -199, -180, -162, -143, -125, -107,
      -89, -71, -53, -35, -17};

  // sine of 0..90 degrees, scaled by 1024
  public static final int[] sinTable = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350,
      366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671,
      685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904,
      912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014,
      1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};

  /**
   * Seeded from the clock, so randomRange gives different values on each run.
   */
  private static Random random = new Random(System.currentTimeMillis());

  /**
   * Per level (indexes 0 to 7), flat x,y pairs of target points that drawTargets draws. Every list
   * is empty here, so drawTargets draws nothing.
   */
  public static final int[][] enemySpawnPos = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

  /**
   * Banner animation for each level's targets; -1 means draw none.
   */
  public static final byte[] enemySpawnType = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};

  /**
   * Per level, the width and height shared by all of that level's targets.
   */
  public static final int[][] enemySpawnSize = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

  /**
   * Six byte sequences laid end to end. The xSequenceStart constants below give where each one
   * begins.
   */
  public static final byte[][] sequences = new byte[][]{{0, 9, 0}, {0, 9, 0}, {0, 11, 0, 11, 0, 11}, {9, 5}, {5, 0, 5, 0, 5, 0, 5, 0, 11, 0, 11, 0},
      {0, 11}};

  /**
   * Sequences are counted from offset 14, so this is 14 + 3 = 17. The later starts follow as 20,
   * 26, 28 and 40.
   */
  public static final byte secondSequenceStart = (byte) (14 + sequences[0].length);

  public static final byte thirdSequenceStart = (byte) (secondSequenceStart + sequences[1].length);

  public static final byte fourthSequenceStart = (byte) (thirdSequenceStart + sequences[2].length);

  public static final byte fifthSequenceStart = (byte) (fourthSequenceStart + sequences[3].length);

  public static final byte sixthSequenceStart = (byte) (fifthSequenceStart + sequences[4].length);

  /**
   * Frame period of the splash loop in milliseconds.
   */
  private int frameMillis;

  /**
   * Splash duration in counted milliseconds. At 64 ms per frame, the loop ends after 2048 / 64 =
   * 32 frames that were shown.
   */
  private long runLimit;

  /**
   * Splash clock advanced by run, which also enters into every checkKey comparison.
   */
  private static long elapsedTime;

  /**
   * Set only by the splash constructor. currentDisplayable, loadStrings and runGameLoop depend on
   * it.
   */
  private static MIDlet midlet = null;

  /**
   * Image decoded from the decrypted packet, from byte 80 onward, and centred by paint.
   */
  private Image splashImage;

  /**
   * How many obfStrings entries paint has passed through unscramble, up to 20.
   */
  private int paintCount = 0;

  /**
   * Filled by loadStrings with the decimal text of 20 big-endian ints from the decrypted packet.
   * paint then rewrites them one per call through unscramble.
   */
  private static String[] obfStrings = new String[20];

  /**
   * Required first byte of the packet, checked by decryptPayload.
   */
  private byte magicByte = 2;

  /**
   * Encrypted packet. loadStrings replaces it with the decrypted content and then sets it to null
   * once the image has been built.
   */
  private static byte[] payload = {
      2, 89, -80, 124, -11, -114, -42, -106, -94, -51, 83, 60, 69, 125, 23, -32,
      2, 40, 126, 14, 54, -38, 40, 108, -97, -72, 27, -4, 62, -108, -112, -61,
      -82, -30, -18, -31, 126, 56, 113, -32, -67, 102, -77, -114, 24, -117, 79, -83,
      94, 120, -24, 74, -84, 23, -92, 71, 45, 71, 38, 24, -115, -25, 59, -99,
      21, 18, -97, 5, 89, 66, -74, -61, -73, 79, 41, -78, 80, -48, -66, -95,
      37, -60, 109, -81, -28, 38, 84, 31, 38, 29, -3, 117, -122, 40, 104, -31,
      -40, 21, 58, 121, -94, -37, 35, 48, -2, -58, -10, 81, -4, 60, 120, 26,
      57, 118, -59, -15, -110, 118, -4, -68, 36, -40, 17, 7, -107, -38, 22, 108,
      24, -23, 55, 0, 110, 51, 113, 1, 27, 54, 65, -58, 89, -81, -113, -22,
      1, 86, 118, 35, -38, 52, -82, -2, 71, -3, -113, 114, 25, -77, -62, -20,
      85, -22, 3, -81, -46, 119, 53, -121, 54, 108, 37, -51, -16, -4, -94, 126,
      73, -1, -75, -74, -40, 109, 66, 11, -91, -92, 51, 74, 72, -17, 49, -57,
      50, 56, 53, -71, -77, -11, 65, -65, 33, 38, -111, 70, -6, -123, -125, 106,
      -127, -47, 60, 25, -12, -40, -17, 114, 12, 52, -11, 75, 3, -42, -56, -86,
      125, 31, -83, -20, 32, -86, -86, 70, -120, 17, -114, -19, -80, -95, -78, -121,
      88, -38, -111, 123, 121, -123, -42, -29, -111, 63, -114, -43, 120, 121, 2, 113,
      101, -4, 73, 1, 18, 120, -53, -86, -4, 115, -44, 27, 8, -36, -71, 58,
      27, 115, -127, -116, -118, -4, 46, -33, 22, -72, -125, -89, -65, -120, 3, -128,
      31, -77, 61, -100, -87, -29, 77, -12, 4, 13, 49, 101, -24, -101, 56, -2,
      -107, -1, 10, -125, 103, 89, -38, 92, 16, 125, -75, -18, -9, 117, -16, -97,
      -7, -6, 79, 8, -113, -61, 34, -25, 113, -47, 24, -26, -125, 5, -96, 112,
      -8, 90, -5, 69, -47, 18, -100, -55, 43, -86, 54, -116, -61, -20, -47, 116,
      107, 11, -56, -120, -113, -24, -85, 110, 41, 118, 33, 109, -21, 6, -25, -14,
      102, -2, 18, -106, 67, 85, 89, 89, -70, 32, -20, -28, -13, 90, -7, 86,
      109, -100, -101, 22, 71, 28, 89, 90, -58, 34, -42, -98, 19, 77, 125, 96,
      -21, 30, -83, -20, -43, -86, -18, 33, 43, 21, 99, 79, 91, -55, -5, -48,
      57, -76, -85, 41, -5, -101, 4, 86, 27, -128, 30, 69, 117, -50, 57, -120,
      -43, -59, -7, 13, 22, 32, -19, -96, -103, -27, 94, -20, -1, -21, -123, -87,
      78, -107, 57, -87, 15, 109, -108, -75, 108, 22, 52, 17, 42, -9, -33, 21,
      -118, -109, -59, 94, 36, -110, 68, 73, -73, -86, -62, 118, -17, -107, -124, -81,
      -24, 77, -26, -107, 90, -74, 69, -104, 98, 52, -105, 52, 9, 1, -117, -84,
      -34, 103, -80, -118, -56, 95, -1, 97, -93, 6, 11, 55, 63, -90, 97, 77,
      -68, 27, 16, 36, 49, 90, 58, 84, 37, 88, -30, -63, 116, 82, -25, -114,
      -51, -1, 37, 59, 67, 79, 62, 104, 22, -35, 80, 60, -51, 44, 89, -4,
      65, 7, 118, 2, 70, 21, 48, 66, -33, 85, 99, 52, 12, -19, 68, -126,
      -14, 9, 96, 81, 112, -23, 15, 63, -5, 7, 69, 53, 103, -33, -72, 119,
      -65, 13, -12, -18, -36, -2, 13, -112, -116, -50, 96, 88, 21, 13, -121, -38,
      -1, 2, 113, -39, 21, 27, 6, -95, -34, 112, 100, 36, -109, 72, 81, -8,
      -90, 37, 2, -89, -66, -91, -27, -105, -33, 43, -48, 27, 7, -99, 74, 125,
      -99, -60, -68, -51, -72, 5, -4, 16, -94, -46, 10, 71, -78, 91, 85, 4,
      -15, -124, 103, 47, 51, 112, -90, -79, 0, 75, 39, -46, -5, 77, -112, 116,
      -42, 48, 80, 23, -74, -10, -24, -62, -95, 43, 4, -69, 40, 2, 34, -53,
      124, 13, -82, 55, -77, -26, 38, -75, -85, -21, -30, 44, -67, 77, 70, -125,
      -70, 15, -50, 23, 60, 14, -86, -101, -25, 1, -104, -113, -70, 6, -44, 104,
      57, -81, -114, -29, 4, 9, 4, 106, 117, -5, -115, -73, 63, -112, 127, -18,
      -97, 126, 19, -46, 115, -32, -83, -84, -69, 36, 76, 125, -12, 118, -84, -118,
      -41, 62, -36, 29, -99, 66, -116, 104, -102, 93, -112, 6, 51, 31, -10, -50,
      -109, -19, -33, 81, 83, 17, 61, -123, -102, 0, 46, 103, 77, 58, -45, -111,
      -114, 11, -86, -76, 118, 73, 29, 28, 114, 55, -28, 126, -89, -32, 8, 32,
      -123, -90, 92, -11, 110, 123, -38, 46, -126, 52, 97, 64, -55, 0, 24, 116,
      -46, -97, 68, -24, 82, -98, -4, 113, 29, 21, -99, -124, -66, 83, 40, 107,
      9, -110, -10, -47, -54, 5, 86, -45, 43, -102, -18, -51, 111, 67, 101, -113,
      53, -68, -28, -52, 46, -65, 117, -81, -54, 58, -1, 48, 36, -54, 93, -47,
      -108, -77, -13, -36, 72, 86, 23, -125, -78, 27, 58, -60, 80, 8, 4, -128,
      31, 32, 35, 47, 83, -108, 25, 33, 18, 73, 88, -13, -46, -102, 127, -117,
      -19, 49, 13, -113, -7, -87, 76, -117, -56, 19, -119, -79, 75, 76, -101, -125,
      38, 60, 36, 126, 30, 4, 30, 120, 90, 62, -107, 20, -120, 22, 21, 5,
      45, -66, 122, 74, 71, -6, -97, 58, -39, -11, 28, -62, -32, 32, 98, -88,
      -85, -105, -32, -40, 73, -20, 98, -74, -5, -28, 10, -2, -32, -116, -7, -4,
      -5, 59, -8, -46, 57, 38, -65, -70, 105, -4, -73, -95, 101, -63, -48, 105,
      24, -115, 47, 73, 104, -121, -60, 3, -46, -50, 2, -69, 30, 64, -99, -110,
      44, -63, -86, 67, -106, -122, -12, 11, -57, -10, 120, -13, 41, -103, -125, 125,
      83, 101, -57, 93, 90, 105, 12, -39, 77, -16, -108, 49, -4, -26, 48, 9,
      -58, -105, -71, -86, 120, 57, -31, -109, -85, 87, -81, -100, 114, 93, 64, -118,
      -79, -88, -71, -3, -41, 92, 74, -100, 121, -59, -61, 56, -46, 124, 34, -72,
      -38, 16, 62, -29, -6, -124, -37, 84, 4, 97, -71, 90, -102, 48, -119, -10,
      96, -74, -67, 75, -53, -84, -31, 97, -107, 119, 115, 33, -83, -6, 105, 60,
      22, 125, 34, 110, -63, -95, -14, 106, -121, 5, -91};

  /**
   * RC4 permutation of 0 to 255 built by rc4Init. rc4Apply uses it together with the two indexes
   * below.
   */
  private final byte[] rc4State = new byte[256];

  private int rc4I;

  private int rc4J;

  /**
   * SHA-1 chaining words. shaCount holds the bits already compressed, and shaBuffer holds
   * shaBufLen bytes still waiting for a full 64-byte block.
   */
  private int shaH0;

  private int shaH1;

  private int shaH2;

  private int shaH3;

  private int shaH4;

  private long shaCount;

  private int shaBufLen;

  private byte[] shaBuffer;

  private int[] shaWords;

  /**
   * 0 while the splash runs and 1 after run finishes. currentTimeMillis, openResource,
   * currentDisplayable and paint all change behaviour at 1.
   */
  private static int loadState = 0;

  /**
   * Expected values for the checkKey methods. checkKey0, checkKey1 and checkKey2 compare
   * checkValue6, checkValue15 and checkValue3 against hashName of obfStrings entries 6, 15 and 3,
   * minus elapsedTime.
   */
  private static int checkValue0 = 318171201;

  private static long checkValue1 = 19546;

  private static int checkValue2 = 19526;

  private static long checkValue3 = -2125584492;

  private static int checkValue4 = 19526;

  private static long checkValue5 = -779149751;

  private static int checkValue6 = 1333439271;

  private static long checkValue7 = -140614749;

  private static int checkValue8 = -1477866064;

  private static long checkValue9 = -118880052;

  private static int checkValue10 = -531976851;

  private static long checkValue11 = 337966546;

  private static int checkValue12 = -93731927;

  private static long checkValue13 = 285017570;

  private static int checkValue14 = 183730398;

  private static long checkValue15 = 2041371898;

  private static int checkValue16 = 19526;

  private static long checkValue17 = -140614749;

  private static int checkValue18 = 1319798952;

  private static long checkValue19 = 285017570;

  /**
   * Play-screen constructor. It leaves the splash fields alone and makes sure the shared hero,
   * model and projectile pool exist.
   */
  public GameScreen2() {
    initPending = true;
    initModel();
  }

  /**
   * Level bonus of 100 points per kill, so 7 kills give 700.
   */
  public static final int getKillBonus() {
    return kills * 100;
  }

  /**
   * Checks health in this order: exactly 50 gives 100, 66 or more gives 50, 33 to 65 gives 25, and
   * anything lower or no hero gives 0. For example, 40 health gives 25.
   */
  public static final int getHealthBonus() {
    if (hero == null) {
      return 0;
    }
    if (hero.getHealth() == 50) {
      return 100;
    }
    if (hero.getHealth() >= 66) {
      return 50;
    }
    if (hero.getHealth() < 66 && hero.getHealth() >= 33) {
      return 25;
    }
    return 0;
  }

  public static final int getCoinBonus() {
    return coins * 10;
  }

  /**
   * Adds a flat 500 plus the three bonuses to the score. With 12 coins, 70 health and 3 kills that
   * is 500 + 120 + 50 + 300 = 970.
   */
  private static void addLevelBonus() {
    GameScreen.score += 500;
    GameScreen.score += getCoinBonus();
    GameScreen.score += getHealthBonus();
    GameScreen.score += getKillBonus();
  }

  /**
   * Restarts the shake at 60 degrees (61440 / 1024), stepping about half a degree per frame.
   */
  private final void resetShake() {
    shakeAngle = 61440;
    shakeStep = 545;
    shakeAmount = 6;
  }

  /**
   * Creates hero and model only when missing. Because they are static, every GameScreen2 shares
   * them and they keep their state across new instances.
   */
  private void initModel() {
    if (hero == null) {
      hero = new Hero();
    }
    if (model == null) {
      model = new SaveData();
    }
    initSpritePool();
  }

  /**
   * Builds the ten projectiles and their pool on the first call only; later calls keep the
   * existing pool.
   */
  private void initSpritePool() {
    if (sprites == null) {
      sprites = new Projectile[10];
      for (int i = 0; i < 10; i++) {
        sprites[i] = new Projectile();
      }
      spritePool = new SpritePool(sprites);
    }
  }

  /**
   * Deactivates every pooled projectile and returns it to the pool, so no shot from the previous
   * level survives into the next one.
   */
  private void releaseAllSprites() {
    BaseSprite sprite = spritePool.first();
    while (sprite != null) {
      sprite.setActive(false);
      releaseSprite((Projectile) sprite);
      sprite = sprite.getNext();
    }
  }

  /**
   * Called at the end of each frame, so a projectile deactivated during the frame is free again on
   * the next one.
   */
  private void releaseInactiveSprites() {
    BaseSprite sprite = spritePool.first();
    while (sprite != null) {
      if (!sprite.isActive()) {
        releaseSprite((Projectile) sprite);
      }
      sprite = sprite.getNext();
    }
  }

  private void releaseSprite(Projectile sprite) {
    spritePool.release(sprite);
  }

  /**
   * Converts the map size to pixels for the camera limits; for example, 40 columns at scale 24
   * give boundMaxX 960.
   */
  public static void setMapBounds(int maxX, int maxY, byte scaleX, byte scaleY) {
    boundMinX = 0;
    boundMinY = 0;
    boundMaxX = maxX * scaleX;
    boundMaxY = maxY * scaleY;
  }

  /**
   * Setting state 1 leaves both S_GAMESTART and S_GAME, so update stops updating.
   */
  private void handleActionState() {
    // Any state other than S_GAMESTART and S_GAME makes update do nothing, which freezes the
    // level.
    gameState = 1;
    currentTimeMillis();
    // A hero in state 2 or 3 switches to state 39 with animation 0 over 51, started at the current
    // game time.
    switch (hero.getState()) {
      case 2:
      case 3:
        hero.setState((byte) 39, elapsedMillis);
        hero.playAnimation((byte) 0, 51, true);
        break;
    }
  }

  /**
   * Lets outside code move between S_GAMESTART and S_GAME; update acts only on those two values.
   */
  public final void setGameState(byte state) {
    gameState = state;
  }

  /**
   * Polled every frame, so held keys act continuously. Each direction is served by two key codes,
   * and left wins over right and up over down, while the horizontal and vertical axes work
   * independently.
   */
  private void handleInput() {
    // A pending level-complete message blocks all input until completeLevel runs.
    if (hasMessage) {
      return;
    }
    if (GameScreen.keyDown[2] || GameScreen.keyDown[11]) {
      hero.holdLeft(elapsedMillis);
    } else if (GameScreen.keyDown[3] || GameScreen.keyDown[13]) {
      hero.holdRight(elapsedMillis);
    }
    if (GameScreen.keyDown[0] || GameScreen.keyDown[9]) {
      hero.holdUp(elapsedMillis);
    } else if (GameScreen.keyDown[1] || GameScreen.keyDown[15]) {
      hero.holdDown(elapsedMillis);
    }
    // Fire is checked first, so pause, the special key and keys 17 and 18 are ignored in any frame
    // in which fire is held.
    if (GameScreen.keyDown[12] || GameScreen.keyDown[4]) {
      hero.holdFire(elapsedMillis);
    } else if (GameScreen.keyDown[5]
        && hero.getState() != 40
        && hero.getState() != 41) {
      showPauseMenu();
      GameScreen.keyDown[5] = false;
    } else if (GameScreen.keyDown[17]) {
      GameScreen.keyDown[17] = false;
    } else if (GameScreen.keyDown[18]) {
      GameScreen.keyDown[18] = false;
    } else if (GameScreen.keyDown[7]) {
      // The special action is edge-triggered: the flag is cleared so that one press acts once.
      hero.pressSpecial(elapsedMillis);
      GameScreen.keyDown[7] = false;
    }
  }

  /**
   * Music is paused around the modal dialog. PAUSE_MAIN_MENU leads to the screen reset in
   * quitToMainMenu. The game track resumes only when GameScreen.state is GAME.
   */
  private void showPauseMenu() {
    int res;
    if (GameMIDlet.soundEnabled) {
      Audio.getInstance().pause();
    }
    // runDialog blocks until the player chooses. Any result other than PAUSE_MAIN_MENU simply
    // returns to play.
    res = Dialog
        .runDialog(5, 6, null, GameScreen.texts[80].toCharArray(), GameScreen.font, GameMIDlet.dialogParams, 5);
    switch (res) {
    case PAUSE_MAIN_MENU:
      quitToMainMenu();
      break;
    }
    if (GameMIDlet.soundEnabled) {
      Audio.getInstance().resume(true);
      GameScreen.playMusic(GameScreen.state != GameScreen.GAME ? GameScreen.menuMusicId
          : GameScreen.gameMusicId);
    }
  }

  /**
   * S_GAMESTART returns at once, and any other value falls through both cases. nearTarget is
   * computed after the frame has moved the hero.
   */
  public final void update(long elapsed) {
    switch (gameState) {
      case S_GAMESTART:
        return;
      case S_GAME:
        handleInput();
        updateInGame(elapsed);
        nearTarget = null != findSpriteAt(hero.getX(), hero.getY());
        break;
    }
  }

  private void updateInGame(long elapsed) {
    // Setup runs here rather than in loadLevel, so timed items restart from the clock of the first
    // real frame.
    if (initPending) {
      finishLevelSetup();
      initPending = false;
    }
    elapsedMillis += elapsed;
    switch (hero.getState()) {
      // State 41 is the dying state. The hero and items are frozen, the fade rises, and after 4000
      // ms the game-over dialog runs. At 2000 ms the fade is lerpInt(0, 255, 2000, 4000) = 127.
      case 41:
        long sinceStart = elapsedMillis - hero.getStateStartTime();
        if (sinceStart > 4000L) {
          showGameOver();
          return;
        }
        fadeAlpha = lerpInt(0, 255, elapsedMillis - hero.getStateStartTime(), 4000L);
        return;
      default:
        // Order matters: the hero moves first, then projectiles, then contact damage and item
        // updates, so collisions see this frame's positions.
        hero.update(elapsedMillis);
        updateShake();
        updateProjectiles();
        checkSpriteContact();
        tickActiveSprites(elapsedMillis);
        // A trigger starts a pulse only when none is running, so the 3000 ms window is never
        // extended.
        if (checkTriggers()) {
          if (!pulseActive) {
            startPulse();
            triggerSpawns();
          }
        }
        if (pulseActive) {
          triggerSpawns();
          if (elapsedMillis - pulseStart > 3000L) {
            pulseActive = false;
          }
        }
        handleActionFlags();
        // The message lasts 2000 ms. completeLevel then runs once because hasMessage is cleared
        // right after it.
        if (elapsedMillis - messageStart > 2000L) {
          if (hasMessage) {
            completeLevel();
            hasMessage = false;
          }
          messageShown = false;
          messageText = null;
        }
        releaseInactiveSprites();
        break;
    }
  }

  /**
   * Unlocks the next level only when the player has just finished the furthest unlocked level and
   * its index is below 7. For example, level 2 with 3 unlocked raises the count to 4.
   */
  private final void completeLevel() {
    if (GameScreen.levelIndex == GameScreen.levelsUnlocked - 1
        && GameScreen.levelIndex < 7) {
      GameScreen.levelsUnlocked++;
    }
    addLevelBonus();
    // Records screen 12 before saving so that the save includes it, then asks GameScreen to
    // reload.
    GameScreen.pendingScreen = 12;
    GameScreen.pendingArg = 1;
    GameScreen.saveGame();
    GameScreen.pendingScreen = 12;
    GameScreen.requestReload();
    GameScreen.requestReload();
  }

  /**
   * Dropping the old items before collectGarbage lets them be collected before the next level's
   * items load. The file name is "level" plus the index plus ".map.items".
   */
  public final void loadLevel() {
    // Setting initPending first keeps drawScene from painting the half-built level.
    initPending = true;
    GameScreen.mapItems = null;
    collectGarbage();
    GameScreen.mapItems = LevelMap.loadItems("level" + GameScreen.levelIndex + ".map.items");
    // The hero is reset before being placed, so the reset cannot move it off the spawn point.
    hero.reset();
    hero.setPosition(startX, startY);
    resetShake();
    hitCount = 0;
    pulseActive = false;
    stageFlag = false;
    stageResetFlag = false;
    hasMessage = false;
    dialogOpen = false;
    nearTarget = false;
    // Places the camera at once at its target for the spawn point, with no glide.
    initView(startX, startY, 240, viewHeight);
    resetScroll();
    coins = 0;
    coinFlash = false;
    kills = 0;
  }

  /**
   * Restarts the current level in place.
   */
  private void startLevel() {
    loadLevel();
  }

  /**
   * A life is spent before the dialog opens. Result 1 retries the level, result 2 resets the whole
   * game, and any other result leaves the hero in the dying state.
   */
  private final void showGameOver() {
    GameScreen.lives--;
    int res = Dialog.runDialog(1, 3, GameScreen.texts[78].toCharArray(), "".toCharArray(),
        GameScreen.font, GameMIDlet.dialogParams, 3);
    switch (res) {
    case 1:
      startLevel();
      return;
    case 2:
      resetGame();
      break;
    }
  }

  /**
   * Starts over from level 0 with 3 lives and no score, saves this, and moves to screen 10.
   */
  private static void resetGame() {
    GameScreen.score = 0;
    GameScreen.levelIndex = 0;
    GameScreen.lives = 3;
    GameScreen.saveGame();
    GameScreen.pendingScreen = 10;
    GameScreen.pendingArg = 1;
    GameScreen.requestReload();
  }

  /**
   * Saves the current progress and moves to screen 0 with argument 5.
   */
  private static void quitToMainMenu() {
    GameScreen.pendingScreen = 0;
    GameScreen.pendingArg = 5;
    GameScreen.saveGame();
    GameScreen.requestReload();
  }

  /**
   * Each flag is cleared after it is handled, so every request acts once. Flag 0 records
   * messageStart from the clock that this frame has already advanced.
   */
  private final void handleActionFlags() {
    if (actionFlags[1]) {
      actionFlags[1] = false;
    }
    if (actionFlags[4]) {
      handleActionState();
      actionFlags[4] = false;
    }
    if (actionFlags[0]) {
      messageText = GameScreen.texts[73];
      messageStart = elapsedMillis;
      messageShown = true;
      hasMessage = true;
      actionFlags[0] = false;
    }
    if (actionFlags[3]) {
      actionFlags[3] = false;
    }
    if (actionFlags[2]) {
      handleActionState();
      actionFlags[2] = false;
    }
  }

  /**
   * Runs on the first S_GAME frame after a load. It restarts timed items, puts hero and camera
   * back at the spawn point, clears the vertical target and empties the projectile pool.
   */
  private final void finishLevelSetup() {
    updateTimedItems(elapsedMillis);
    placeHeroAtStart();
    initView(startX, startY, 240, viewHeight);
    resetScroll();
    scrollTargetY = 0;
    releaseAllSprites();
  }

  private static void placeHeroAtStart() {
    hero.setX(startX);
    hero.setY(startY);
  }

  /**
   * Each on-screen type 0 spawner with status 10 moves to status 11 before spawning, so it fires
   * only once. The new type 43 item gets direction 1 when the spawner lies right of the hero,
   * otherwise 0.
   */
  private static final void triggerSpawns() {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (GameScreen.mapItems[i].getType() == 0) {
        if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
            GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
          if (GameScreen.mapItems[i].getStatus() == 10) {
            GameScreen.mapItems[i].setStatus((byte) 11);
            int flip;
            if (GameScreen.mapItems[i].getX() > hero.getX()) {
              flip = 1;
            } else {
              flip = 0;
            }
            spawnItem(GameScreen.mapItems[i].getX(), GameScreen.mapItems[i].getY(),
                (byte) 43, (byte) flip);
          }
        }
      }
    }
  }

  /**
   * Grows mapItems by one slot on every call by copying the whole array, then initialises the new
   * last item at (x, y) with the level's spawn settings and the current game time.
   */
  private static void spawnItem(int x, int y, byte type, byte dir) {
    GameScreen.mapItems = growArray(GameScreen.mapItems, 1);
    GameScreen.mapItems[GameScreen.mapItems.length - 1] = new MapItem();
    GameScreen.mapItems[GameScreen.mapItems.length - 1].init(type, getSpawnType(),
        (byte) 31, dir, getSpawnCount(), getSpawnDelay(), x, y,
        (byte) 22);
    GameScreen.mapItems[GameScreen.mapItems.length - 1].setEnabled((byte) 1);
    GameScreen.mapItems[GameScreen.mapItems.length - 1].moveTo(x, y, 0);
    GameScreen.mapItems[GameScreen.mapItems.length - 1].setStartTime(elapsedMillis);
  }

  /**
   * Spawn delay by level: 3000 ms for levels 0 and 1, 2500 ms for levels 2 to 4, 2000 ms for later
   * levels.
   */
  private static final int getSpawnDelay() {
    switch (GameScreen.levelIndex) {
      case 0:
      case 1:
        return 3000;
      case 2:
      case 3:
      case 4:
        return 2500;
      default:
        return 2000;
    }
  }

  /**
   * Spawn count by level: 10, then 20 for levels 2 to 4, then 40.
   */
  private static final int getSpawnCount() {
    switch (GameScreen.levelIndex) {
      case 0:
      case 1:
        return 10;
      case 2:
      case 3:
      case 4:
        return 20;
      default:
        return 40;
    }
  }

  /**
   * Spawn type by level: 0 for levels 0 and 1, 2 for levels 2 to 4, 1 for later levels.
   */
  private static final byte getSpawnType() {
    switch (GameScreen.levelIndex) {
      case 0:
      case 1:
        return 0;
      case 2:
      case 3:
      case 4:
        return 2;
      default:
        return 1;
    }
  }

  /**
   * Restarts the timers of type 13 items through setStartTime and of type 2 items through
   * initTime; all other types are skipped.
   */
  private static void updateTimedItems(long elapsed) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      switch (GameScreen.mapItems[i].getType()) {
        case 13:
          GameScreen.mapItems[i].setStartTime(elapsed);
          break;
        case 2:
          GameScreen.mapItems[i].initTime(elapsed);
          break;
        default:
          continue;
      }
    }
  }

  /**
   * The hero's shots need hero.canShoot and use it up. With all 10 pooled projectiles in use,
   * nothing fires and canShoot is kept.
   */
  public final void spawnShot(int x, int y, int vx, int vy, byte owner) {
    if (owner == Projectile.OWNER_HERO && !hero.canShoot)
      return;
    Projectile proj = acquireSprite();
    if (proj != null) {
      proj.initShot(x, y, vx, vy, owner);
      if (owner == Projectile.OWNER_HERO && hero.canShoot)
        hero.canShoot = false;
    }
  }

  /**
   * A drop is silently skipped when all ten projectiles are in use.
   */
  public final void spawnDrop(int x, int y, int vx, int vy) {
    Projectile proj = acquireSprite();
    if (proj != null)
      proj.initDrop(x, y, vx, vy);
  }
  
  /**
   * Returns null when the pool is empty, so callers must check the result before using it.
   */
  public final Projectile spawnBomb(int x, int y, int vx, int vy, byte owner, int height) {
    Projectile proj = acquireSprite();
    if (proj != null) {
      proj.initBomb(x, y, vx, vy, owner, height);     
    }
    return proj;
  }

  /**
   * Callers treat a null result as no free projectile.
   */
  private Projectile acquireSprite() {
    return (Projectile) spritePool.obtain();
  }

  /**
   * Only active projectiles move. Deactivated ones wait for releaseInactiveSprites at the end of
   * the frame.
   */
  private void updateProjectiles() {
    BaseSprite sprite = spritePool.first();
    while (sprite != null) {
      if (sprite.isActive()) {
        updateProjectile(sprite);
      }
      sprite = sprite.getNext();
    }
  }

  /**
   * Items off screen are not updated at all. Type 2 items use a window widened by 20 pixels on
   * each side, so they start updating just before they scroll into view.
   */
  private static void tickActiveSprites(long elapsed) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (GameScreen.mapItems[i].isActive()) {
        switch (GameScreen.mapItems[i].getType()) {
          case 2:
            if (!isOnScreen(GameScreen.mapItems[i].getLeft() - 20,
                GameScreen.mapItems[i].getTop(),
                GameScreen.mapItems[i].getWidth() + 40, GameScreen.mapItems[i].getHeight())) {
              continue;
            }
            break;
          default:
            if (!isOnScreen(GameScreen.mapItems[i].getLeft(),
                GameScreen.mapItems[i].getTop(),
                GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
              continue;
            }
            break;
        }
        GameScreen.mapItems[i].update(elapsed);
      }
    }
  }

  /**
   * Also counts the pulse in hitCount.
   */
  public static final void startPulse() {
    pulseActive = true;
    pulseStart = elapsedMillis;
    hitCount++;
  }

  /**
   * Starts the impact popup at the given world point. drawPopupText plays it until the banner
   * animation ends.
   */
  private final void setTextAnim(int x, int y, long start, byte kind) {
    textX = x;
    textY = y;
    textStart = start;
    textVisible = true;
    textKind = kind;
  }

  /**
   * Advances the projectile first, then tests it. Projectiles leaving the view are removed, except
   * bombs.
   */
  private final void updateProjectile(BaseSprite sprite) {
    Projectile bullet = (Projectile) sprite;
    bullet.update(elapsedMillis);
    // The test requires the whole projectile to lie inside the view, so a shot is removed as soon
    // as any part leaves it.
    if (!isInView(bullet.getX(), bullet.getY(), bullet.getWidth(), bullet.getHeight())
        && bullet.getType() != Projectile.TYPE_BOMB) {
      bullet.remove();
      return;
    }
    // The hero's projectiles hit map items or solid tiles and are removed. Owner 1 projectiles are
    // deactivated instead, which releaseInactiveSprites then returns to the pool.
    switch (bullet.getOwner()) {
      case Projectile.OWNER_HERO:
        if (collidesWithSprite(bullet)) {
          setTextAnim(bullet.getX(), bullet.getY(), elapsedMillis, bullet.getType());
          bullet.remove();
          return;
        }
        if (isSolid(bullet.getX(), bullet.getY())) {
          // With weapon 3, the popup appears at the hero's aim point rather than where the
          // projectile stopped.
          if (hero.getWeapon() == 3)
            setTextAnim(hero.aimPoint[0], hero.aimPoint[1], elapsedMillis, bullet.getType());
          else
            setTextAnim(bullet.getX(), bullet.getY(), elapsedMillis, bullet.getType());
          bullet.remove();
          return;
        }
        break;
      case 1:
        // The hero's box is tested first, so an enemy shot overlapping both the hero and an item
        // hurts the hero.
        if (rectsOverlap(hero.getLeft(), hero.getTop(),
            hero.getWidth(), hero.getHeight(), sprite.getLeft(),
            sprite.getTop(), sprite.getWidth(), sprite.getHeight())) {
          // The hero is immune in state 19; the projectile keeps flying and can still hit the hero
          // in a later frame.
          if (hero.getState() == 19) {
            return;
          }
          setTextAnim(bullet.getX(), bullet.getY(), elapsedMillis,
              bullet.getType());
          // A bomb costs 10 health, and any other type costs 34.
          if (bullet.getType() == Projectile.TYPE_BOMB)
            hero.addHealth(-10);
          else
            hero.addHealth(-34);
          // On a fatal hit the hero starts dying at the current game time, which updateInGame uses
          // to time the fade.
          if (hero.isDead()) {
            hero.die(elapsedMillis);
            GameScreen.titleSprite.setAction(0);
          }
          bullet.setActive(false);
          return;
        }
        if (collidesWithSprite(bullet)) {
          setTextAnim(bullet.getX(), bullet.getY(), elapsedMillis, bullet.getType());
          if (bullet.getOwner() != Projectile.OWNER_HERO)
            bullet.setActive(false);
          return;
        }
        if (isSolid(bullet.getX(), bullet.getY())) {
          setTextAnim(bullet.getX(), bullet.getY(), elapsedMillis, bullet.getType());
          if (bullet.getOwner() != Projectile.OWNER_HERO)
            bullet.setActive(false);
          return;
        }
        break;
    }
  }

  /**
   * Only the first on-screen hittable item overlapping the projectile is affected. Types 14, 18
   * and 80 hit by the hero's projectiles are triggered and take no damage.
   */
  private final boolean collidesWithSprite(Projectile bullet) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
          GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
        if (GameScreen.mapItems[i].isHittable()
            && rectsOverlap(
                bullet.getLeft(), bullet.getTop(), bullet.getWidth(), bullet.getHeight(),
                GameScreen.mapItems[i].getLeft(),
                GameScreen.mapItems[i].getTop(),
                GameScreen.mapItems[i].getWidth(),
                GameScreen.mapItems[i].getHeight())) {
          // The popup x is taken at the item's edge on the side given by the projectile's facing,
          // through computeOffset.
          setTextAnim(
              computeOffset(bullet.getFacing(),
                  GameScreen.mapItems[i].getX(),
                  GameScreen.mapItems[i].getWidth()),
              bullet.getY(), elapsedMillis, bullet.getType());
          if (bullet.getOwner() != Projectile.OWNER_HERO)
            bullet.setActive(false);
          if (bullet.getOwner() == Projectile.OWNER_HERO
              && GameScreen.mapItems[i].getType() == 14) {
            ((BreakableItem) GameScreen.mapItems[i]).activate();
            return true;
          }
          if (bullet.getOwner() == Projectile.OWNER_HERO
              && GameScreen.mapItems[i].getType() == 18) {
            ((TargetItem) GameScreen.mapItems[i]).activate();
            return true;
          }
          if (bullet.getOwner() == Projectile.OWNER_HERO
              && GameScreen.mapItems[i].getType() == 80) {
            GameScreen.mapItems[i].hitPhase = 2;
            GameScreen.mapItems[i].collidable = false;
            return true;
          }
          if (GameScreen.mapItems[i].isDamageable()) {
            MapItem target;
            byte amount;
            // Weapon 2 against an item with status 14 removes all of its hit points at once.
            if (bullet.getOwner() == Projectile.OWNER_HERO
                && GameScreen.mapItems[i].getStatus() == 14
                && hero.getWeapon() == 2) {
              target = GameScreen.mapItems[i];
              amount = (byte) -GameScreen.mapItems[i].getHitPoints();
            } else {
              // Otherwise damage follows the hero's current weapon: weapon 0 takes 1, weapon 1
              // takes 2, weapon 2 takes 3, weapons 3 and 4 take all hit points, and any other
              // weapon takes 1.
              switch (hero.getWeapon()) {
                case 1:
                  target = GameScreen.mapItems[i];
                  amount = -2;
                  break;
                case 0:
                  target = GameScreen.mapItems[i];
                  amount = -1;
                  break;
                case 2:
                  target = GameScreen.mapItems[i];
                  amount = (byte) -3;
                  break;
                case 3:
                  target = GameScreen.mapItems[i];
                  amount = (byte) -GameScreen.mapItems[i].getHitPoints();
                  break;
                case 4:
                  target = GameScreen.mapItems[i];
                  amount = (byte) -GameScreen.mapItems[i].getHitPoints();
                  break;
                default:
                  target = GameScreen.mapItems[i];
                  amount = -1;
                  break;
              }
            }
            target.changeHealth(amount);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Wraps once the whole-degree part exceeds 130, keeping the phase between 60 and 130 degrees.
   */
  private void updateShake() {
    shakeAngle += shakeStep;
    if (shakeAngle >> 10 > 130) {
      shakeAngle = 61440;
    }
  }

  /**
   * Key releases reach the hero only in S_GAME, through the press methods, using the same key
   * pairs as handleInput.
   */
  public final void onKeyReleased(int key) {
    switch (key) {
      case 0:
      case 9:
        switch (gameState) {
          case S_GAME:
            hero.pressUp(elapsedMillis);
            break;
        }
        return;
      case 2:
      case 11:
        switch (gameState) {
          case S_GAME:
            hero.pressLeft(elapsedMillis);
            break;
        }
        return;
      case 3:
      case 13:
        switch (gameState) {
          case S_GAME:
            hero.pressRight(elapsedMillis);
            break;
        }
        return;
      case 1:
      case 15:
        switch (gameState) {
          case S_GAME:
            hero.pressDown(elapsedMillis);
            break;
        }
        return;
      case 4:
      case 12:
        switch (gameState) {
          case S_GAME:
            hero.pressFire(elapsedMillis);
            break;
        }
        return;
    }
  }

  /**
   * Drops the 10 fraction bits, so for example camX 102400 gives pixel 100.
   */
  public static final int getCameraX() {
    return camX >> 10;
  }

  private static int getCameraY() {
    return camY >> 10;
  }

  /**
   * Integer tile index under the camera's left edge; camera x 100 with 24-pixel tiles gives column
   * 4.
   */
  private static int getTileColumn() {
    return getCameraX() / GameScreen.levelMap.getTileWidth();
  }

  private static int getTileRow() {
    return getCameraY() / GameScreen.levelMap.getTileHeight();
  }

  /**
   * Pixel offset of the camera inside the tile it was last anchored to; for example 100 - 4 * 24 =
   * 4.
   */
  public final int getOffsetX() {
    return getCameraX() - camTileX * GameScreen.levelMap.getTileWidth();
  }

  public final int getOffsetY() {
    return getCameraY() - camTileY * GameScreen.levelMap.getTileHeight();
  }

  /**
   * Moves the camera toward its target at a fixed speed in 1/1024 pixels per step: 2044 (just
   * under 2 pixels) across, doubled in hero states 3 and 35, and 2307 down or up, doubled in
   * states 33 and 24. Speed scales with GameScreen.stepsThisFrame, and each axis snaps to its
   * target once it reaches or passes it. For example, at 100 px toward 105 with 2 steps, camX
   * gains 8176 and reads 107 px, which snaps to 105.
   */
  private static void updateCamera() {
    int speedXBase = (hero.getState() == 3 || hero.getState() == 35) ? 4088
        : 2044;
    int speedYBase = (hero.getState() == 33 || hero.getState() == 24) ? 4614
        : 2307;
    int stepX = speedXBase * GameScreen.stepsThisFrame;
    int stepY = speedYBase * GameScreen.stepsThisFrame;
    if (getCameraX() != camTargetX) {
      if (getCameraX() < camTargetX) {
        camX += stepX;
        if (getCameraX() >= camTargetX) {
          camX = camTargetX << 10;
        }
      } else {
        camX -= stepX;
        if (getCameraX() < camTargetX) {
          camX = camTargetX << 10;
        }
      }
    }
    // The vertical axis returns early while still short of the target; otherwise it falls through
    // to the snap.
    if (getCameraY() != camTargetY) {
      if (getCameraY() < camTargetY) {
        camY += stepY;
        if (getCameraY() < camTargetY) {
          return;
        }
      } else {
        camY -= stepY;
        if (getCameraY() >= camTargetY) {
          return;
        }
      }
      camY = camTargetY << 10;
    }
  }

  /**
   * Writes into deltas the tile change since the last anchor and returns a direction mask: 1 for
   * left, 2 for right, 4 for up, 8 for down. For example, moving from column 4 to 5 gives
   * deltas[0] = 1 and flags 2.
   */
  public final int computeMoveFlags(byte[] deltas) {
    int flags = 0;
    int tileX = getTileColumn();
    int tileY = getTileRow();
    deltas[0] = (byte) (tileX - camTileX);
    deltas[1] = (byte) (tileY - camTileY);
    switch (deltas[0]) {
      case 0:
        break;
      default:
        if (deltas[0] > 0) {
          flags |= 2;
        } else {
          flags |= 1;
        }
        break;
    }
    switch (deltas[1]) {
      case 0:
        break;
      default:
        if (deltas[1] > 0) {
          flags |= 8;
        } else {
          flags |= 4;
        }
        break;
    }
    return flags;
  }

  /**
   * Puts both ring indexes back at the start of the tile buffers.
   */
  private void resetScroll() {
    tileRow = 0;
    tileCol = 0;
  }

  /**
   * Advances the ring indexes with wraparound. A negative delta is corrected by adding the size
   * only once, so it assumes the magnitude never exceeds mapRows or mapCols.
   */
  public final void applyScroll(byte[] deltas) {
    // Example: tileRow 0 with mapRows 14 and a delta of -1 gives row 13; tileRow 13 with a delta
    // of +2 gives (13 + 2) % 14 = 1.
    if (deltas[1] != 0) {
      if (deltas[1] > 0) {
        newRow = (tileRow + deltas[1]) % GameScreen.mapRows;
      } else {
        newRow = tileRow + deltas[1];
        if (newRow < 0) {
          newRow += GameScreen.mapRows;
        }
      }
      prevRow = tileRow;
      tileRow = newRow;
    }
    if (deltas[0] != 0) {
      if (deltas[0] > 0) {
        newCol = (tileCol + deltas[0]) % GameScreen.mapCols;
      } else {
        newCol = tileCol + deltas[0];
        if (newCol < 0) {
          newCol += GameScreen.mapCols;
        }
      }
      prevCol = tileCol;
      tileCol = newCol;
    }
    // The anchors are refreshed only on axes that moved, so the next computeMoveFlags measures
    // from this scroll.
    if (deltas[1] != 0) {
      if (deltas[1] <= 0) {
        spinY(deltas[1]);
      }
      camTileY = getTileRow();
    }
    if (deltas[0] != 0) {
      if (deltas[0] <= 0) {
        spinX(deltas[0]);
      }
      camTileX = getTileColumn();
    }
  }

  private final void spinX(byte dir) {
    for (int i = 0; i < Math.abs(dir); i++) {
    }
  }

  private final void spinY(byte dir) {
    for (int i = 0; i < Math.abs(dir); i++) {
    }
  }

  /**
   * Edges count as inside, so x equal to boundMaxX is still in bounds; any negative coordinate is
   * out.
   */
  private static boolean inBounds(int x, int y) {
    if (x < 0 || y < 0) {
      return false;
    }
    if (x > boundMaxX || y > boundMaxY) {
      return false;
    }
    return true;
  }

  /**
   * Solid means layer 0 type 1, 2, 3, 9 or 12, or layer 1 type 5, 6, 7, 8 or 10. Points off the
   * map read as 0 and are never solid.
   */
  private static boolean isSolid(int x, int y) {
    byte tile = getTileValue(x, y, 0);
    byte flags = getTileValue(x, y, 1);
    switch (tile) {
      case 1:
      case 2:
      case 3:
      case 9:
      case 12:
        return true;
    }
    switch (flags) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
        return true;
      default:
        return false;
    }
  }

  /**
   * Walks the ray one pixel at a time along its dominant axis, starting with the origin itself at
   * step 0. It returns true at the first solid point and false on leaving the bounds or using up
   * its steps, always writing the last point tested into out. For example, at 30 degrees and
   * distance 100 it takes 100 * 886 >> 10 = 86 steps, and at step 10 it rises 10 * 591 >> 10 = 5
   * pixels.
   */
  public static final boolean castRay(int startX, int startY, int dist,
      int angle, int[] out) {
    int endX = startX;
    int endY = startY;
    int normalized = (angle + 360) % 360;
    int dir;
    int steps;
    // non-zero when the ray is stepped along the x axis
    int stepAlongX;
    if ((normalized >= 0 && normalized <= 45)
        || (normalized >= 315 && normalized < 360)) {
      steps = Math.abs(dist * cosOf(normalized) >> 10);
      dir = 1;
      stepAlongX = 1;
    } else if (normalized > 45 && normalized < 135) {
      steps = Math.abs(dist * sinOf(normalized) >> 10);
      dir = 1;
      stepAlongX = 0;
    } else if (normalized >= 135 && normalized <= 225) {
      steps = Math.abs(dist * cosOf(normalized) >> 10);
      dir = -1;
      stepAlongX = 1;
    } else {
      steps = Math.abs(dist * sinOf(normalized) >> 10);
      dir = -1;
      stepAlongX = 0;
    }
    // On the four axis angles the step count is the full distance rather than the scaled one.
    if (normalized == 90 || normalized == 270 || normalized == 0
        || normalized == 180) {
      steps = dist;
    }
    for (int i = 0; i < steps; i++) {
      if (stepAlongX != 0) {
        endX = startX + dir * i;
        // Along x, the cross offset comes from the tangent of the angle; along y it comes from the
        // tangent of the complementary angle.
        endY = startY + (dir * i * tanOf(normalized) >> 10);
      } else {
        endY = startY + dir * i;
        endX = startX + (dir * i * tanOf(90 - normalized) >> 10);
      }
      if (!inBounds(endX, endY)) {
        out[0] = endX;
        out[1] = endY;
        return false;
      }
      if (isSolid(endX, endY)) {
        out[0] = endX;
        out[1] = endY;
        return true;
      }
    }
    out[0] = endX;
    out[1] = endY;
    return false;
  }

  /**
   * Plain integer division. getTileValue rejects negative coordinates before calling it, so it
   * never has to round a negative value.
   */
  public static final int divideCells(int value, int div) {
    return value / div;
  }

  public static final int divideUnits(int value, int div) {
    return value / div;
  }

  /**
   * Maps a world pixel to the tile type of that cell in the given layer. It returns 0 off the map,
   * while tilesets is null, or for an empty cell. For example, (50, 30) with 24-pixel tiles and 40
   * columns reads row 1, column 2, index 42.
   */
  public static final byte getTileValue(int x, int y, int layer) {
    if ((x < 0)
        || (y < 0)
        || (y >= (GameScreen.levelMap.getRows() * GameScreen.levelMap.getTileHeight()))
        || (x >= (GameScreen.levelMap.getColumns() * GameScreen.levelMap.getTileWidth()))) {
      return 0;
    }
    if (GameScreen.tilesets != null) {
      int row = divideUnits(y, GameScreen.levelMap.getTileHeight());
      int col = divideCells(x, GameScreen.levelMap.getTileWidth());
      int idx = row * GameScreen.levelMap.getColumns() + col;
      byte value = GameScreen.levelMap.getTile(layer, idx);
      if (value == 0) {
        return 0;
      }
      // The stored value is turned into a 1-based tileset index, and its type is looked up at
      // index - 1.
      byte index = LevelMap.toTileIndex(value);
      if (index > 0) {
        return GameScreen.tilesets[layer].getTileType(index - 1);
      }
    }
    return 0;
  }

  public static final boolean isTileValue(int x, int y, int layer, byte value) {
    if (getTileValue(x, y, layer) == value) {
      return true;
    }
    return false;
  }

  /**
   * Returns the first active, on-screen type 13 item that overlaps the hero, or null when there is
   * none.
   */
  public static final MapItem findCollectable() {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (GameScreen.mapItems[i].getType() == 13
          && GameScreen.mapItems[i].isActive()) {
        if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
            GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
          if (spritesOverlap(hero, GameScreen.mapItems[i])) {
            return GameScreen.mapItems[i];
          }
        }
      }
    }
    return null;
  }

  /**
   * A narrower test than isSolid: only layer 0 types 1 to 3 and layer 1 types 2 and 3 block.
   */
  public static final boolean isBlockedTile(int x, int y) {
    byte tile = getTileValue(x, y, 0);
    byte flags = getTileValue(x, y, 1);
    switch (tile) {
      case 1:
      case 2:
      case 3:
        return true;
    }
    switch (flags) {
      case 2:
      case 3:
        return true;
      default:
        return false;
    }
  }

  public static final boolean findHitTarget() {
    // Probes a 2 by 6 box starting 1 pixel left of and 3 pixels above the hero's point.
    hitItem = findInteractable(hero.getX() - 1, hero.getY() - 3, 2, 6);
    if (hitItem != null) {
      scrollTargetX = hero.getX();
      // Types 13 and 80 lose all their hit points at once, and the target becomes the item's
      // bottom.
      if (hitItem.getType() == 13 || hitItem.getType() == 80) {
        hitItem.changeHealth((byte) (-hitItem.getHitPoints()));
        scrollTargetY = hitItem.getBottom();
      } else {
        if (hitItem.getType() == 18
            || hitItem.getType() == 16
            || hitItem.getType() == 14) {
          // Types 18, 16 and 14 put the target beside the item, clear of the hero's half-width
          // plus 2. An item whose left edge is 200, with a 20-pixel-wide hero, gives 200 - 10 - 2
          // = 188.
          scrollTargetX = hitItem.getLeft() > hero.getLeft()
              ? hitItem.getLeft() - hero.getWidth() / 2 - 2
              : hitItem.getRight() + hero.getWidth() / 2 + 2;
          scrollTargetY = hitItem.getBottom();
        } else {
          scrollTargetY = hitItem.getTop();
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Probes one point at the hero's leading edge, using the left edge when facing is 1. On a hit,
   * the target goes 20 pixels above the found item's bottom.
   */
  public static final boolean findFacingTarget() {
    BaseSprite target = findSpriteAt(
        hero.getFacing() == 1 ? hero.getLeft() : hero.getRight(), hero.getY());
    if (target != null) {
      scrollTargetX = hero.getX();
      scrollTargetY = target.getBottom() - 20;
      return true;
    }
    return false;
  }

  /**
   * Looks just below the hero's leading foot. If the tile there is open, it sets a target at that
   * tile row's top and a column edge beside the hero and returns false. For example, a bottom of
   * 70 with 24-pixel tiles gives row top 72, and facing 1 with footX 130 and width 20 gives x 5 *
   * 24 + 24 + 10 = 154.
   */
  public static final boolean adjustFallTarget() {
    int footX = hero.getFacing() == 1 ? hero.getLeft() : hero.getRight();
    if (!isBlockedTile(footX, hero.getBottom() + 2)) {
      int nextCell = (divideUnits(hero.getBottom() + 2, GameScreen.levelMap.getTileHeight()))
          * GameScreen.levelMap.getTileHeight();
      if (isBlockedTile(footX, nextCell)
          || hero.getBottom() == nextCell
          || scrollTargetY == 0) {
        scrollTargetY = nextCell;
      }
      scrollTargetX = hero.getFacing() == 1
          ? divideCells(footX, GameScreen.levelMap.getTileWidth()) * GameScreen.levelMap.getTileWidth()
              + GameScreen.levelMap.getTileWidth() + (hero.getWidth() >> 1)
          : divideCells(footX, GameScreen.levelMap.getTileWidth()) * GameScreen.levelMap.getTileWidth()
              - (hero.getWidth() >> 1);
      return false;
    }
    // When the foot is blocked, the result is true only if the cell at the hero's top is clear and
    // isFreeBelow passes; otherwise the target stays at the hero's current y.
    if (isClearCell(footX, hero.getTop())
        && isFreeBelow(footX, hero.getBottom())) {
      return true;
    }
    scrollTargetY = hero.getY();
    scrollTargetX = hero.getFacing() == 1
        ? divideCells(footX, GameScreen.levelMap.getTileWidth()) * GameScreen.levelMap.getTileWidth()
            + GameScreen.levelMap.getTileWidth() + (hero.getWidth() >> 1)
        : divideCells(footX, GameScreen.levelMap.getTileWidth()) * GameScreen.levelMap.getTileWidth()
            - (hero.getWidth() >> 1);
    return false;
  }

  /**
   * Tests a 1-pixel-wide column as tall as the hero and ending at y against on-screen rideable
   * items. The first match snaps the hero's x to that item's centre.
   */
  public static final boolean tryRide(int x, int y) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
          GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
        if (GameScreen.mapItems[i].isRideable()) {
          if (rectsOverlap(
              x, y - hero.getHeight(), 1, hero.getHeight(),
              GameScreen.mapItems[i].getLeft(),
              GameScreen.mapItems[i].getTop(),
              GameScreen.mapItems[i].getWidth(),
              GameScreen.mapItems[i].getHeight())) {
            hero.setX(GameScreen.mapItems[i].getLeft()
                + (GameScreen.mapItems[i].getWidth() >> 1));
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Tests the two cells at y minus one and minus two tile heights, and fails if either holds value
   * 12 or 2 in either layer.
   */
  public static final boolean isFreeBelow(int x, int y) {
    y -= GameScreen.levelMap.getTileHeight();
    for (int i = 0; i < 2; i++) {
      if (isTileValue(x, y, 0, (byte) 12)
          || isTileValue(x, y, 0, (byte) 2)
          || isTileValue(x, y, 1, (byte) 2)
          || isTileValue(x, y, 1, (byte) 12)) {
        return false;
      }
      y -= GameScreen.levelMap.getTileHeight();
    }
    return true;
  }

  /**
   * True unless the cell holds value 12 or 2 in layer 0 or layer 1.
   */
  public static final boolean isClearCell(int x, int y) {
    if (!isTileValue(x, y, 0, (byte) 12)
        && !isTileValue(x, y, 0, (byte) 2)
        && !isTileValue(x, y, 1, (byte) 2)
        && !isTileValue(x, y, 1, (byte) 12)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * True when the second point lies at or left of the first and at or below it.
   */
  public static final boolean containsPoint(int x1, int y1, int x2, int y2) {
    if (x2 <= x1 && y2 >= y1)
      return true;
    else
      return false;
  }

  /**
   * Returns the first on-screen type 7 item that covers the point, with edges counting as hits.
   */
  public static final MapItem findSpriteAt(int x, int y) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
          GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
        if (GameScreen.mapItems[i].getType() == 7) {
          if (rectsOverlap(x, y, 1, 1,
              GameScreen.mapItems[i].getLeft(),
              GameScreen.mapItems[i].getTop(),
              GameScreen.mapItems[i].getWidth(),
              GameScreen.mapItems[i].getHeight())) {
            return GameScreen.mapItems[i];
          }
        }
      }
    }
    return null;
  }

  /**
   * Every attack box overlapping the hero costs 1 health per frame, so damage grows with how many
   * frames the overlap lasts.
   */
  private static void checkSpriteContact() {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
          GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
        if (GameScreen.mapItems[i].hasAttackBox()) {
          if (rectsOverlap(hero.getLeft(), hero.getTop(), hero.getWidth(),
              hero.getHeight(),
              GameScreen.mapItems[i].getAttackX(),
              GameScreen.mapItems[i].getAttackY(),
              GameScreen.mapItems[i].getAttackWidth(),
              GameScreen.mapItems[i].getAttackHeight())) {
            hero.addHealth(-1);
          }
        }
      }
    }
  }

  /**
   * Types 14, 15, 18 and 19 are tested against the hero's whole box instead of the probe. Types 15
   * and 19 are switched on while overlapped and off otherwise, and are never returned, so the scan
   * goes on past them. The first other match is returned and ends the scan, leaving later switches
   * unchanged for that call.
   */
  public static final MapItem findInteractable(int x, int y, int w,
      int h) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (isOnScreen(GameScreen.mapItems[i].getLeft(), GameScreen.mapItems[i].getTop(),
          GameScreen.mapItems[i].getWidth(), GameScreen.mapItems[i].getHeight())) {
        if (GameScreen.mapItems[i].isInteractable()) {
          int probeX = x;
          int probeY = y;
          int probeW = w;
          int probeH = h;
          if (14 == GameScreen.mapItems[i].getType() ||
              15 == GameScreen.mapItems[i].getType() ||
              18 == GameScreen.mapItems[i].getType() ||
              19 == GameScreen.mapItems[i].getType()
          ) {
            probeX = hero.getLeft();
            probeY = hero.getTop();
            probeW = hero.getWidth();
            probeH = hero.getHeight();
          }
          if (rectsOverlap(probeX, probeY, probeW, probeH,
              GameScreen.mapItems[i].getLeft(),
              GameScreen.mapItems[i].getTop(),
              GameScreen.mapItems[i].getWidth(),
              GameScreen.mapItems[i].getHeight())) {
            if (15 == GameScreen.mapItems[i].getType()) {
              ((SwitchItem) GameScreen.mapItems[i])
                  .setPressed((byte) 1);
            } else if (19 == GameScreen.mapItems[i].getType()) {
              ((ToggleItem) GameScreen.mapItems[i]).activate();
            } else {
              return GameScreen.mapItems[i];
            }
          } else {
            if (15 == GameScreen.mapItems[i].getType()) {
              ((SwitchItem) GameScreen.mapItems[i])
                  .setPressed((byte) 0);
            }
            if (19 == GameScreen.mapItems[i].getType()) {
              ((ToggleItem) GameScreen.mapItems[i]).deactivate();
            }
          }
        }
      }
    }
    return null;
  }

  public static final boolean findGroundBelow(int startX, int y,
      int[] out) {
    int row = y;
    // Checks up to three cells, moving up one tile height each time. out[0] gets the found cell's
    // bottom edge plus 8 for layer 1 value 5, or plus 17 for layer 1 value 7 or layer 0 value 9.
    // For example, y 100 with 24-pixel tiles finds row 76 and gives 72 + 24 + 8 = 104.
    for (int i = 0; i < 3; i++) {
      row -= GameScreen.levelMap.getTileHeight();
      if (isTileValue(startX, row, 1, (byte) 5)) {
        out[0] = divideUnits(row,
            GameScreen.levelMap.getTileHeight()) * GameScreen.levelMap.getTileHeight()
            + GameScreen.levelMap.getTileHeight() + 8;
        flipX = false;
        return true;
      }
      if (isTileValue(startX, row, 1, (byte) 7)) {
        out[0] = divideUnits(row,
            GameScreen.levelMap.getTileHeight()) * GameScreen.levelMap.getTileHeight()
            + GameScreen.levelMap.getTileHeight() + 17;
        flipX = false;
        return true;
      }
      if (isTileValue(startX, row, 0, (byte) 9)) {
        out[0] = divideUnits(row,
            GameScreen.levelMap.getTileHeight()) * GameScreen.levelMap.getTileHeight()
            + GameScreen.levelMap.getTileHeight() + 17;
        flipX = true;
        return true;
      }
    }
    out[0] = 0;
    return false;
  }

  /**
   * Only angles 0 and 180 can return true. The ray's path is turned into a 1-pixel-tall strip,
   * starting at the origin for 0 and at the ray's end for 180, and tested against the hero's box.
   * A dead hero or one in state 19 can never be hit.
   */
  public static final boolean canShootAt(int originX, int originY,
      int dist, int angle) {
    int[] end = new int[2];
    if (hero.isDead() || hero.getState() == 19) {
      return false;
    }
    castRay(originX, originY, dist, angle, end);
    switch (angle) {
      case 180:
        return rectsOverlap(end[0], end[1],
            Math.abs(originX - end[0]), 1,
            hero.getLeft(), hero.getTop(),
            hero.getWidth(), hero.getHeight());
      case 0:
        return rectsOverlap(originX, originY,
            Math.abs(originX - end[0]), 1,
            hero.getLeft(), hero.getTop(),
            hero.getWidth(), hero.getHeight());
    }
    return false;
  }

  /**
   * Reports the hero's mode, not the hero's state.
   */
  public static final byte getPlayerState() {
    return hero.getMode();
  }

  /**
   * Draws a 2-pixel red frame inside the play view; the alpha byte of -65536 is ignored, which
   * leaves pure red.
   */
  private static void drawBorder(Graphics g) {
    g.setColor(-65536);
    g.setClip(0, viewTop, 240, viewHeight);
    g.fillRect(0, viewTop, 240, 2);
    g.fillRect(0, viewTop + viewHeight - 2, 240, 2);
    g.fillRect(0, viewTop, 2, viewHeight);
    g.fillRect(238, viewTop, 2, viewHeight);
  }

  /**
   * Draws the layers in this order: background, tiles, targets, the first item passes, hero and
   * projectiles, the remaining back-layer items, popup, pulse border, message and death fade. It
   * then draws the HUD strip and footer over the top.
   */
  public final void drawScene(Graphics g, int offsetX, int offsetY) {
    if (initPending) {
      return;
    }
    int y = viewTop;
    updateVisibleRange();
    g.setClip(0, y, 240, viewHeight);
    // The background scrolls in proportion to how far the camera has moved across the map. For a
    // 480-pixel image, a 960-pixel map and a 240-pixel view, camera x 360 draws the image at -240
    // * 360 / 720 = -120.
    g.drawImage(GameScreen.levelImages[GameScreen.levelIndex],
        -(GameScreen.levelImages[GameScreen.levelIndex].getWidth() - 240)
            * getCameraX()
            / (GameScreen.levelMap.getColumns() * GameScreen.levelMap.getTileWidth() - viewW),
        -(GameScreen.levelImages[GameScreen.levelIndex].getHeight() - 320)
            * getCameraY()
            / (GameScreen.levelMap.getRows() * GameScreen.levelMap.getTileHeight() - viewH),
        0);
    drawTileLayers(g, offsetX, offsetY);
    g.setClip(0, y, 240, viewHeight);
    drawTargets(g, getCameraX(), getCameraY()
        - viewTop);
    drawSpriteLayer(g, elapsedMillis,
        getCameraX(), getCameraY() - y);
    drawPlayerLayer(g, getCameraX(),
        getCameraY() - y);
    drawBackLayer(g, elapsedMillis,
        getCameraX(), getCameraY() - y);
    // The popup clears itself once draw returns -1 at the end of its animation.
    if (textVisible)
    {
      g.setClip(0, y, 240, viewHeight);
      drawPopupText(g, getCameraX(),
          getCameraY() - viewTop);
    }
    if (pulseActive) {
      // The border shows in one 50 ms slot out of every three; for example, at 1234 ms, 24 % 3 =
      // 0, so it is drawn.
      int blink = (int) ((elapsedMillis / 50L) % 3L);
      if (blink == 0) {
        drawBorder(g);
      }
    }
    if (messageShown && messageText != null) {
      GameScreen.font.drawText(g, messageText,
          0, 0, 240, 320, 3);
    }
    switch (hero.getState()) {
      case 41:
        // Builds a new 240 by 320 black image at the current fade alpha every frame, then draws
        // the hero again over it so that the hero stays visible.
        g.drawImage(createSolidImage(240, 320,
            fadeAlpha, 0), 0, 0, Graphics.TOP | Graphics.LEFT);
        hero.paint(g, elapsedMillis,
            getCameraX(), getCameraY() - y);
        break;
    }
    g.setColor(0, 0, 0);
    g.setClip(0, 0, 240, topBarHeight);
    g.fillRect(0, 0, 240, topBarHeight);
    g.setClip(0, 0, 240, 320);
    drawHud(g);
    drawOverlay(g);
    g.setColor(0x000000);
    g.drawLine(0, 320, 240, 320);
  }

  /**
   * Copies a mapRows by mapCols window of both tile layers, starting at the camera's tile.
   * Indexes past the last row or column clamp to it, so edge tiles repeat beyond the map.
   */
  private void updateVisibleRange() {
    int rowIndex = getTileRow();
    if (rowIndex >= GameScreen.levelMap.getRows()) {
      rowIndex = GameScreen.levelMap.getRows() - 1;
    }
    for (int i = 0; i < GameScreen.mapRows; i++) {
      int colIndex = getTileColumn();
      if (colIndex >= GameScreen.levelMap.getColumns()) {
        colIndex = GameScreen.levelMap.getColumns() - 1;
      }
      for (int j = 0; j < GameScreen.mapCols; j++) {
        int tileRowIndex = rowIndex * GameScreen.levelMap.getColumns() + colIndex;
        for (int k = 0; k < 2; k++) {
          GameScreen.tileLayers[k][i][j] = GameScreen.levelMap.getTile(k,
              tileRowIndex);
          GameScreen.flagLayers[k][i][j] = GameScreen.levelMap.tileFlags[k][tileRowIndex];
        }
        colIndex++;
        if (colIndex >= GameScreen.levelMap.getColumns()) {
          colIndex = GameScreen.levelMap.getColumns() - 1;
        }
      }
      rowIndex++;
      if (rowIndex >= GameScreen.levelMap.getRows()) {
        rowIndex = GameScreen.levelMap.getRows() - 1;
      }
    }
  }

  /**
   * Empty cells and cells with no positive tileset index are skipped. While
   * GameScreen.loadingLevel is set, no tile is drawn, although the loops still run.
   */
  private static void drawTileLayers(Graphics g, int offsetX,
      int offsetY) {
    for (int layer = 0; layer < GameScreen.tileLayers.length; layer++) {
      for (int row = 0; row < GameScreen.tileLayers[layer].length; row++) {
        for (int col = 0; col < GameScreen.tileLayers[layer][row].length; col++) {
          byte val = GameScreen.tileLayers[layer][row][col];
          if (val == 0) {
            continue;
          }
          byte tileIndex = LevelMap.toTileIndex(val);
          if (tileIndex <= 0) {
            continue;
          }
          if (GameScreen.loadingLevel)
            continue;
          GameScreen.tilesets[layer].drawTile(g,
              offsetX + col * GameScreen.levelMap.getTileWidth(),
              offsetY + row * GameScreen.levelMap.getTileHeight(),
              tileIndex - 1,
              GameScreen.flagLayers[layer][row][col]);
        }
      }
    }
  }

  /**
   * The aim line is drawn first, so the hero covers it. A hero in state 19 is drawn by
   * drawSpriteLayer instead, between that method's two passes.
   */
  private final void drawPlayerLayer(Graphics g, int osX,
      int distY) {
    g.setClip(0, viewTop, 240, viewHeight);
    if (hero.isAiming()) {
      drawAimLine(g, osX, distY);
    }
    if (hero.getState() != 19) {
      hero.paint(g, elapsedMillis, osX,
          distY);
    }
    paintSpriteList(g, elapsedMillis, osX,
        distY);
  }

  /**
   * Arrow and bomb impacts play banner animation 0 and every other kind plays 3, 10 pixels below
   * the impact point. Timing is measured from textStart.
   */
  private final void drawPopupText(Graphics g, int osX, int distY) {
    g.setClip(0, viewTop, 240, viewHeight);
    int popResult;
    switch (textKind) {
      case Projectile.TYPE_ARROW:
      case Projectile.TYPE_BOMB:
        popResult = GameScreen.bannerSprite.draw(g, 0, elapsedMillis
            - textStart, textX - osX, textY - distY + 10,
            (byte) 0,
            false);
        break;
      default:
        popResult = GameScreen.bannerSprite.draw(g, 3, elapsedMillis
            - textStart, textX - osX, textY - distY + 10,
            (byte) 0,
            false);
        break;
    }
    if (popResult == -1) {
      textVisible = false;
    }
  }

  /**
   * Health is drawn against a full value of 50. The coin icon plays animation 2 for 1500 ms after
   * coinFlash is raised, and animation 1 otherwise.
   */
  private final void drawHud(Graphics g) {
    drawHealthBar(g, hero.getHealth(), 50);
    g.setClip(0, 0, 240, topBarHeight);
    GameScreen.displaySprite.drawPart(g, 0, 120,
        GameScreen.displaySprite.getPartSize(0), (byte) 0);
    GameScreen.frSprite.draw(g, 0, elapsedMillis,
        58, 25, (byte) 0, true);
    if (coinFlash) {
      GameScreen.frSprite.draw(g, 2, elapsedMillis,
          159, 17, (byte) 0, true);
      GameScreen.font.drawString(g, Integer.toString(coins),
          178, 17, 3);
      if (elapsedMillis - coinFlashTime > 1500L) {
        coinFlash = false;
      }
    } else {
      GameScreen.frSprite.draw(g, 1, elapsedMillis,
          159, 17, (byte) 0, true);
      GameScreen.font.drawString(g, Integer.toString(coins),
          178, 17, 3);
    }
  }

  /**
   * Fills seven 2-pixel stripes as wide as current/total of 70 pixels, then fills the rest of the
   * 14-pixel bar with a dark colour. For example, 25 of 50 gives lerpInt(0, 70, 25, 50) = 35
   * pixels, and health above total is held at the full 70.
   */
  private static void drawHealthBar(Graphics g, int current,
      int total) {
    g.setClip(60, 12, 240, barHeight);
    int barWidth = lerpInt(0, 70, current, total);
    g.setColor(16715021);
    g.fillRect(60, 12, barWidth, 2);
    g.setColor(16725261);
    g.fillRect(60, 14, barWidth, 2);
    g.setColor(16149013);
    g.fillRect(60, 16, barWidth, 2);
    g.setColor(16159253);
    g.fillRect(60, 18, barWidth, 2);
    g.setColor(16163098);
    g.fillRect(60, 20, barWidth, 2);
    g.setColor(16039971);
    g.fillRect(60, 22, barWidth, 2);
    g.setColor(16049454);
    g.fillRect(60, 24, barWidth, 2);
    g.setColor(8007174);
    g.fillRect(60 + barWidth, 12, 70 - barWidth, 14);
  }

  private final void drawOverlay(Graphics g) {
    g.setClip(0, 0, 240, 320);
    drawFooter(g);
  }

  /**
   * The first pass paints front-layer items that are not of types 55, 13, 2, 9, 80 or 7. Next
   * comes a hero in state 19, then every item of those six types whatever its layer. Both passes
   * use a 20-pixel margin, so items partly off screen are still drawn.
   */
  private static void drawSpriteLayer(Graphics g, long elapsed,
      int osX, int distY) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (GameScreen.mapItems[i] != null
          && GameScreen.mapItems[i].getType() != 55 && GameScreen.mapItems[i]
              .getType() != 13
          && GameScreen.mapItems[i].getType() != 2 && GameScreen.mapItems[i]
              .getType() != 9
          && GameScreen.mapItems[i].getType() != 80 && GameScreen.mapItems[i]
              .getType() != 7) {
        if (isOnScreen(GameScreen.mapItems[i].getLeft() - 20,
            GameScreen.mapItems[i].getTop() - 20,
            GameScreen.mapItems[i].getWidth() + 40,
            GameScreen.mapItems[i].getHeight() + 40)) {
          if (GameScreen.mapItems[i].isFrontLayer()) {
            GameScreen.mapItems[i].paint(g, elapsed, osX,
                distY);
          }
        }
      }
    }
    if (hero.getState() == 19) {
      hero.paint(g, elapsed, osX, distY);
    }
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (GameScreen.mapItems[i] != null
          && (GameScreen.mapItems[i].getType() == 55 || GameScreen.mapItems[i]
              .getType() == 13
              || GameScreen.mapItems[i].getType() == 2 || GameScreen.mapItems[i]
              .getType() == 9
              || GameScreen.mapItems[i].getType() == 80 || GameScreen.mapItems[i]
              .getType() == 7)) {
        if (isOnScreen(GameScreen.mapItems[i].getLeft() - 20,
            GameScreen.mapItems[i].getTop() - 20,
            GameScreen.mapItems[i].getWidth() + 40,
            GameScreen.mapItems[i].getHeight() + 40)) {
          GameScreen.mapItems[i].paint(g, elapsed, osX, distY);
        }
      }
    }
  }

  /**
   * Paints non-front items, skipping types 13, 2 and 9 because drawSpriteLayer has already painted
   * those. It has no margin, so only items overlapping the view are drawn.
   */
  private static void drawBackLayer(Graphics g, long elapsed,
      int osX, int distY) {
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (GameScreen.mapItems[i] != null
          && GameScreen.mapItems[i].getType() != 13 && GameScreen.mapItems[i]
              .getType() != 2
          && GameScreen.mapItems[i].getType() != 9
          && isOnScreen(GameScreen.mapItems[i].getLeft(),
              GameScreen.mapItems[i].getTop(),
              GameScreen.mapItems[i].getWidth(),
              GameScreen.mapItems[i].getHeight())) {
        if (!GameScreen.mapItems[i].isFrontLayer()) {
          GameScreen.mapItems[i].paint(g, elapsed, osX,
              distY);
        }
      }
    }
  }

  private static void drawFooter(Graphics g) {
    GameScreen.displaySprite.drawPart(g, 10, -80, 312, (byte) 0);
  }

  /**
   * Runs from the hero's position plus its aim offset to hero.aimPoint, drawn in red in screen
   * coordinates.
   */
  private void drawAimLine(Graphics g, int osX, int distY) {
    aimX = hero.getX() + hero.getAimOffsetX();
    aimY = hero.getY() + hero.getAimOffsetY();
    g.setColor(-65536);
    g.drawLine(aimX - osX, aimY - distY, hero.aimPoint[0] - osX,
        hero.aimPoint[1] - distY);
  }

  /**
   * Paints only active projectiles, in pool order.
   */
  private void paintSpriteList(Graphics g, long elapsed,
      int osX, int distY) {
    BaseSprite sprite = spritePool.first();
    while (sprite != null) {
      if (sprite.isActive()) {
        sprite.paint(g, elapsed, osX, distY);
      }
      sprite = sprite.getNext();
    }
  }

  public static final long getElapsedMillis() {
    return elapsedMillis;
  }

  /**
   * Each on-screen type 2 item carries a segment from getLinePoint 0 to 3. If the segment crosses
   * the hero's box edges while the item is dangerous and the hero is not in state 19, the hero
   * loses 1 health for that frame. The method returns false on every path.
   */
  private static boolean checkTriggers() {
    if (hero.isDead())
      return false;
    for (int i = 0; i < GameScreen.mapItems.length; i++) {
      if (isOnScreen(GameScreen.mapItems[i].getLeft(),
          GameScreen.mapItems[i].getTop(),
          GameScreen.mapItems[i].getWidth(),
          GameScreen.mapItems[i].getHeight())) {
        switch (GameScreen.mapItems[i].getType()) {
          case 2:
            boolean hitOk = rectsIntersect(GameScreen.mapItems[i]
                .getLinePoint(
                    0),
                GameScreen.mapItems[i].getLinePoint(1),
                GameScreen.mapItems[i].getLinePoint(2),
                GameScreen.mapItems[i].getLinePoint(3),
                hero.getLeft(),
                hero.getTop(),
                hero.getWidth(),
                hero.getHeight());
            boolean canTrigger = hero.getState() != 19 && GameScreen.mapItems[i].isDangerous();
            if (hitOk && canTrigger) {
              hero.addHealth(-1);
            }
            break;
          default:
            break;
        }
      }
    }
    return false;
  }

  /**
   * Axis 0 gives the left edge and axis 1 the right edge of a span centred on coord; any other
   * axis gives 0. For example, coord 100 and size 30 give 85 or 115.
   */
  public static final int computeOffset(byte axis,
      int coord, int size) {
    switch (axis) {
      case 0:
        return coord - (size >> 1);
      case 1:
        return coord + (size >> 1);
    }
    return 0;
  }

  /**
   * Derives the focus offsets from the view size, then sets the camera directly to its clamped
   * target and records the tile anchors, so a new level starts with no camera glide.
   */
  private void initView(int startXPos, int startYPos, int width,
      int height) {
    viewW = width;
    viewH = height;
    halfViewH = viewH >> 1;
    focusCenterY = halfViewH;
    focusRightX = 2 * viewW / 3;
    focusY = viewH / 3;
    focusLeftX = viewW / 3;
    centerCamera(startXPos, startYPos);
    camX = camTargetX << 10;
    camY = camTargetY << 10;
    camTileX = getTileColumn();
    camTileY = getTileRow();
  }

  /**
   * A negative position is moved to the minimum bound (0), and a view that would run past the
   * map's right or bottom edge is pulled back. For example, x 800 with boundMaxX 960 and a view
   * 240 wide gives 720.
   */
  private static void clampCamera(int x, int y) {
    camTargetX = x < 0 ? boundMinX : x;
    camTargetY = y < 0 ? boundMinY : y;
    if (x + viewW > boundMaxX) {
      camTargetX = boundMaxX - viewW;
    }
    if (y + viewH > boundMaxY) {
      camTargetY = boundMaxY - viewH;
    }
  }

  /**
   * State 42 centres the hero horizontally. Otherwise facing 1 puts the hero 160 pixels from the
   * view's left edge and the other facing puts it 80 pixels in. Vertically, states 31 and 34 place
   * the hero's top at one third of the view, and every other state places it at half.
   */
  private void centerCamera(int x, int y) {
    int left = 0;
    if (hero.getState() == 42) {
      left = x - (viewW >> 1);
    } else if (hero.getFacing() == 1) {
      left = x - focusRightX;
    } else {
      left = x - focusLeftX;
    }
    int top = (hero.getState() == 31
        || hero.getState() == 34) ? y - focusY
            : y - focusCenterY;
    clampCamera(left, top);
  }

  /**
   * The camera first moves toward last frame's target and only then gets a new target from the
   * hero, so it trails the hero by one frame.
   */
  public final void updateCameraFollow() {
    updateCamera();
    centerCamera(hero.getX(),
        hero.getTop());
  }

  /**
   * True only when the box lies wholly inside the view, unlike isOnScreen, which accepts any
   * overlap, including touching edges.
   */
  private static boolean isInView(int x, int y, int w, int h) {
    if (getCameraX() <= x && getCameraX() + viewW >= x + w
        && getCameraY() <= y && getCameraY() + viewH >= y + h) {
      return true;
    }
    return false;
  }

  public static final boolean isOnScreen(int x, int y, int w, int h) {
    return rectsOverlap(x, y, w, h, getCameraX(),
        getCameraY(), viewW, viewH);
  }

  /**
   * Brings the angle into one turn, then folds it onto the 0 to 90 table. For example, 200 gives
   * -sinTable[20] = -350 and 300 gives -sinTable[60] = -886. An angle of -360 becomes 360, which
   * folds to sinTable[0].
   */
  public static final int sinOf(int angle) {
    if (angle < 0) {
      angle = 360 + angle % 360;
    } else if (angle >= 360) {
      angle = angle % 360;
    }
    if (angle > 270) {
      return -sinTable[360 - angle];
    }
    if (angle > 180) {
      return -sinTable[angle - 180];
    }
    if (angle > 90) {
      return sinTable[180 - angle]; // (90-(angle-90))
    }
    return sinTable[angle];
  }

  /**
   * Example: cos 30 = sin 60 = 886, which stands for about 0.865.
   */
  public static final int cosOf(int angle) {
    return sinOf(90 - angle);
  }

  private static int tanOf(int angle) {
    if (angle < 0) {
      angle = 360 + angle % 360;
    } else if (angle >= 360) {
      angle = angle % 360;
    }
    return tanTable[angle];
  }

  /**
   * Blocks the calling thread for 400 ms after asking for collection, giving the collector time
   * before large allocations.
   */
  public static final void collectGarbage() {
    System.gc();
    try {
      Thread.sleep(400);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Both ends are included; for example, min 3 and max 5 give r % 3 + 3, which is 3, 4 or 5.
   */
  public static final int randomRange(int min, int max) {
    int r = Math.abs(random.nextInt());
    return r % (max - min + 1) + min;
  }

  /**
   * Clamps to a at or before 0 and to b at or after total. Between them it interpolates with 10
   * fraction bits; for example, t 2000 of 4000 from 0 to 255 gives 512 * 255 >> 10 = 127.
   */
  public static int lerpInt(int a, int b, long t,
      long total) {
    if (t <= 0L) {
      return a;
    }
    if (t >= total) {
      return b;
    }
    return (int) (a + ((t << 10) / total * (b - a) >> 10));
  }

  /**
   * Edges are inclusive, so boxes that only touch count as overlapping; a box at x 0 of width 10
   * overlaps one starting at x 10.
   */
  public static final boolean rectsOverlap(int ax, int ay, int aw,
      int ah, int bx, int by, int bw, int bh) {
    if (by + bh < ay || by > ay + ah) {
      return false;
    }
    if (bx + bw < ax || bx > ax + aw) {
      return false;
    }
    return true;
  }

  private static boolean spritesOverlap(BaseSprite a, BaseSprite b) {
    return rectsOverlap(a.getLeft(), a.getTop(), a.getWidth(),
        a.getHeight(), b.getLeft(), b.getTop(), b.getWidth(), b.getHeight());
  }

  /**
   * Returns a larger copy holding the same item references, with the new slots left null for the
   * caller to fill.
   */
  public static final MapItem[] growArray(
      MapItem[] src, int extra) {
    MapItem[] result = new MapItem[src.length + extra];
    System.arraycopy(src, 0, result, 0, src.length);
    return result;
  }

  /**
   * The range includes min and excludes max.
   */
  public static final boolean inRange(int min, int max, int value) {
    if (value >= min && value < max) {
      return true;
    }
    return false;
  }

  // tests the segment against each edge of the rectangle
  private static boolean rectsIntersect(int x1, int y1, int x2,
      int y2, int left, int top, int width, int height) {
    if (segmentsIntersect(x1, y1, x2, y2, left, top, left + width, top)) {
      return true;
    }
    if (segmentsIntersect(x1, y1, x2, y2, left, top, left,
        top + height)) {
      return true;
    }
    if (segmentsIntersect(x1, y1, x2, y2, left + width,
        top, left + width, top + height)) {
      return true;
    }
    if (segmentsIntersect(x1, y1, x2, y2, left,
        top + height, left + width, top + height)) {
      return true;
    }
    return false;
  }

  /**
   * The endpoints are swapped so the first segment runs left to right. A zero denominator means
   * parallel segments and counts as no hit; a negative one is turned with both numerators.
   */
  private static boolean segmentsIntersect(long x1, long y1, long x2,
      long y2, long x3, long y3, long x4, long y4) {
    long tmp;
    if (x2 < x1) {
      tmp = x1;
      x1 = x2;
      x2 = tmp;
      tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    boolean r = false;
    long denom = (x2 - x1) * (y4 - y3) - (y2 - y1)
        * (x4 - x3);
    if (denom != 0L) {
      long numerA = (y1 - y3) * (x4 - x3)
          - (x1 - x3) * (y4 - y3);
      long numerB = (y1 - y3) * (x2 - x1)
          - (x1 - x3) * (y2 - y1);
      if (denom < 0L) {
        denom = -denom;
        numerA = -numerA;
        numerB = -numerB;
      }
      // This tests both intersection parameters against 0 to 1 without dividing, by comparing the
      // numerators with the now positive denominator.
      if (numerA >= 0L && numerA <= denom && numerB >= 0L
          && numerB <= denom) {
        r = true;
      }
    }
    return r;
  }

  /**
   * Puts alpha in the top byte over the given colour and keeps it, since processAlpha is true;
   * alpha 128 over black gives 0x80000000 for every pixel.
   */
  public static final Image createSolidImage(int width, int height, int alpha,
      int rgb) {
    int[] data = new int[width * height];
    int color = alpha << 24 | rgb;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        data[y * width + x] = color;
      }
    }
    return Image.createRGBImage(data, width, height, true);
  }

  private static void drawTargets(Graphics g, int osX, int distY) {
    // Each level lists its targets as x,y pairs and uses one animation and one size for all of
    // them. Each point is the bottom centre of its target's box.
    for (int i = 0; i < enemySpawnPos[GameScreen.levelIndex].length >> 1; i++) {
      byte spawnIndex = enemySpawnType[GameScreen.levelIndex];
      int spawnX = enemySpawnPos[GameScreen.levelIndex][i << 1];
      int spawnY = enemySpawnPos[GameScreen.levelIndex][(i << 1) + 1];
      int spawnW = enemySpawnSize[GameScreen.levelIndex][0];
      int spawnH = enemySpawnSize[GameScreen.levelIndex][1];
      if (isOnScreen(spawnX - (spawnW >> 1), spawnY - spawnH,
          spawnW, spawnH)
          && spawnIndex != -1) {
        GameScreen.bannerSprite.draw(g, spawnIndex,
            elapsedMillis, spawnX - osX,
            spawnY - distY,
            true);
      }
    }
  }

  /**
   * Records the requested screen and marks that a change is pending.
   */
  public static final void requestScreen(byte screen, byte arg) {
    screenChanged = true;
    screenValue = screen;
  }

  /**
   * RC4 key schedule, cycling the key bytes. Signed byte values still yield a correct index
   * because the whole sum is masked to 0 to 255.
   */
  private void rc4Init(byte[] key) {
    for (int i = 0; i < 256; i++) {
      rc4State[i] = (byte) i;
    }
    int j = 0;
    for (int i = 0; i < 256; i++) {
      // Operator precedence makes & 0xff apply to the whole sum, not only to the key byte.
      j = j + rc4State[i] + key[i % key.length] & 0xff;
      byte tmp = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = tmp;
    }
    rc4I = 0;
    rc4J = 0;
  }

  /**
   * Hashes the string's bytes from last to first, multiplying by 147 and xoring in each byte. For
   * the single character A (65) the result is 147 * 147 ^ 65 = 21609 ^ 65 = 21544.
   */
  private static final int hashName(String str) {
    byte[] data = str.getBytes();
    int h = 147;
    try {
      int k = data.length;
      while (k > 0) {
        k--;
        h = h * 147 ^ data[k];
      }
      return h;
    } catch (Exception ex) {
      return h;
    }
  }

  /**
   * Returns 0 until the splash has finished and loadState has reached 1.
   */
  public static long currentTimeMillis() {
    if (loadState >= 1) {
      return System.currentTimeMillis();
    }
    return 0L;
  }

  /**
   * Returns null until loadState reaches 1. Without a class it adds a leading slash and loads
   * through String's class, so the name is read from the root of the resources.
   */
  public static InputStream openResource(Class cls, String name) {
    if (loadState >= 1) {
      if (cls != null) {
        return cls.getResourceAsStream(name);
      }
      if (!name.startsWith("/")) {
        name = new StringBuffer().append("/").append(name).toString();
      }
      return "".getClass().getResourceAsStream(name);
    }
    return null;
  }

  /**
   * Subtracts 1 from each character and xors it with its position. For example, 'c' (99) at
   * position 2 becomes 98 ^ 2 = 96.
   */
  private String unscramble(String str) {
    char[] out = new char[str.length()];
    str.getChars(0, str.length(), out, 0);
    int key = 0;
    for (int i = 0; i < out.length; i++) {
      out[i] = (char) ((out[i] - 1) ^ key++);
    }
    return new String(out);
  }

  /**
   * Continues the keystream from the saved indexes, so calling it twice on two halves of the data
   * gives the same result as one call on the whole.
   */
  private void rc4Apply(byte[] data, int in, byte[] out, int outOff,
      int len) {
    int i = rc4I;
    int j = rc4J;
    for (int n = 0; n < len; n++) {
      i = i + 1 & 0xff;
      j = j + rc4State[i] & 0xff;
      byte tmp = rc4State[i];
      rc4State[i] = rc4State[j];
      rc4State[j] = tmp;
      out[outOff + n] = (byte) (data[in + n] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]);
    }
    rc4I = i;
    rc4J = j;
  }

  /**
   * Loads the standard SHA-1 start values and allocates the buffers. shaFinish drops those
   * buffers, so each new hash must begin here.
   */
  private final void shaInit() {
    shaH0 = 0x67452301;
    shaH1 = 0xefcdab89;
    shaH2 = 0x98badcfe;
    shaH3 = 0x10325476;
    shaH4 = 0xc3d2e1f0;
    shaCount = 0;
    shaBufLen = 0;
    shaBuffer = new byte[64];
    shaWords = new int[80];
  }

  /**
   * Stores the int big-endian, most significant byte first.
   */
  private static void putInt(byte[] buf, int pos, int val) {
    buf[pos] = (byte) (val >>> 24);
    buf[pos + 1] = (byte) (val >>> 16);
    buf[pos + 2] = (byte) (val >>> 8);
    buf[pos + 3] = (byte) val;
  }

  /**
   * SHA-1 compression of one 64-byte block. The last two round constants appear as subtractions:
   * -0x70e44324 and -0x359d3e2a equal 0x8f1bbcdc and 0xca62c1d6 in 32-bit arithmetic.
   */
  private void shaBlock(byte[] block, int off) {
    int[] w = shaWords;
    for (int i = 0; i < 16; i++) {
      w[i] = (block[off] << 24) | ((block[off + 1] & 0xff) << 16)
          | ((block[off + 2] & 0xff) << 8) | (block[off + 3] & 0xff);
      off += 4;
    }
    for (int i = 16; i < 80; i++) {
      int t = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
      w[i] = (t << 1) | (t >>> 31);
    }
    int a = shaH0;
    int b = shaH1;
    int c = shaH2;
    int d = shaH3;
    int e = shaH4;
    int i;
    for (i = 0; i < 20; i++) {
      int tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i]
          + 0x5a827999;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    for (; i < 40; i++) {
      int tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 0x6ed9eba1;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    for (; i < 60; i++) {
      int tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e
          + w[i] - 0x70e44324;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    for (; i < 80; i++) {
      int tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] - 0x359d3e2a;
      e = d;
      d = c;
      c = (b << 30) | (b >>> 2);
      b = a;
      a = tmp;
    }
    shaH0 += a;
    shaH1 += b;
    shaH2 += c;
    shaH3 += d;
    shaH4 += e;
    // Counts only whole blocks; shaFinish adds the bits of the bytes still buffered.
    shaCount += 512L;
  }

  /**
   * Pads with 0x80 and zeros to byte 56, then appends the 64-bit bit length. If the 0x80 leaves
   * more than 56 bytes, an extra block is compressed first; for example, 60 buffered bytes become
   * 61, are padded to 64 and compressed, and a second block carries the length. Once finished, the
   * buffer is gone, and later calls only write out the stored hash again.
   */
  private final void shaFinish(byte[] out, int off) {
    byte[] buf = shaBuffer;
    if (buf != null) {
      int len = shaBufLen;
      long bits = shaCount + (len << 3);
      buf[len++] = (byte) 0x80;
      if (len > 56) {
        while (len < 64)
          buf[len++] = 0;
        shaBlock(buf, 0);
        len = 0;
      }
      while (len < 56)
        buf[len++] = 0;
      putInt(buf, 56, (int) (bits >> 32));
      putInt(buf, 60, (int) bits);
      shaBlock(buf, 0);
      shaBuffer = null;
      shaWords = null;
    }
    putInt(out, off, shaH0);
    putInt(out, off + 4, shaH1);
    putInt(out, off + 8, shaH2);
    putInt(out, off + 12, shaH3);
    putInt(out, off + 16, shaH4);
  }

  /**
   * Returns the 20-byte SHA-1 of everything passed to shaUpdate since shaInit.
   */
  private final byte[] shaDigest() {
    byte[] out = new byte[20];
    shaFinish(out, 0);
    return out;
  }

  /**
   * First tops up a partly filled buffer, then compresses whole blocks straight from the input and
   * buffers the rest. For example, with 10 bytes pending and 100 new ones, 54 complete a block and
   * 46 stay buffered.
   */
  private final void shaUpdate(byte[] in, int off, int len) {
    if (shaBufLen > 0) {
      int remaining = 64 - shaBufLen;
      if (len >= remaining) {
        System.arraycopy(in, off, shaBuffer, shaBufLen, remaining);
        shaBlock(shaBuffer, 0);
        shaBufLen = 0;
        off += remaining;
        len -= remaining;
      }
    }
    while (len >= 64) {
      shaBlock(in, off);
      off += 64;
      len -= 64;
    }
    System.arraycopy(in, off, shaBuffer, shaBufLen, len);
    shaBufLen += len;
  }

  /**
   * Returns null while nothing is shown or while the splash is still running.
   */
  public static Displayable currentDisplayable() {
    if (Display.getDisplay(midlet).getCurrent() == null) {
      return null;
    }
    if (loadState < 1) {
      return null;
    }
    return (Displayable) Display.getDisplay(midlet).getCurrent();
  }

  private void incLoadState() {
    loadState++;
  }

  /**
   * Reads four bytes as a big-endian int, the inverse of putInt.
   */
  private static int readInt(byte[] data, int off) {
    return ((data[off] & 0xff) << 24) | ((data[off + 1] & 0xff) << 16)
        | ((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff);
  }

  // RC4 keyed with SHA-1 of the header and key; the trailing 20 bytes hold a SHA-1 check of the body
  private byte[] decryptPayload(byte[] key, byte[] packet) {
    // The packet must be at least 36 bytes (an 8-byte header, an 8-byte body header and a 20-byte
    // digest) and must start with magicByte.
    int packetLen = packet.length;
    if (packetLen < 36 || packet[0] != magicByte) {
      throw new IllegalArgumentException();
    }
    shaInit();
    shaUpdate(packet, 1, 7);
    shaUpdate(key, 0, key.length);
    // The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the caller's key.
    rc4Init(shaDigest());
    byte[] body = new byte[packetLen - 8];
    rc4Apply(packet, 8, body, 0, packetLen - 8);
    // The check hash covers the whole header and the decrypted body except its last 20 bytes; for
    // a 100-byte packet that is 8 + 72 bytes.
    shaInit();
    shaUpdate(packet, 0, 8);
    shaUpdate(body, 0, packetLen - 28);
    byte[] digest = shaDigest();
    for (int i = 0; i < 20; i++) {
      if (digest[i] != body[packetLen - 28 + i]) {
        throw new IllegalArgumentException();
      }
    }
    // The body starts with the content length and a marker that must be -1. The copy moves
    // packetLen - 36 bytes, so a stored length smaller than that makes arraycopy throw.
    int length = readInt(body, 0);
    int check = readInt(body, 4);
    byte[] content = new byte[length];
    if (check != -1) {
      throw new IllegalArgumentException();
    }
    System.arraycopy(body, 8, content, 0, packetLen - 36);
    return content;
  }

  /**
   * Builds a 16-byte key from two 8-byte strings and decrypts the packet. Any failure, including a
   * bad marker or digest, yields null.
   */
  private byte[] loadPayload() {
    try {
      byte i = 0;
      byte[] payloadKey = new byte[16];
      System.arraycopy(unscramble("3:<f1bf4").getBytes(), i, payloadKey, i, 8);
      System.arraycopy(unscramble("d177122g").getBytes(), i, payloadKey, 8, 8);
      return decryptPayload(payloadKey, payload);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Reads the first 80 decrypted bytes as twenty big-endian ints written as decimal text, and
   * decodes the remaining bytes as the splash image. If decryption returned null, the first read
   * throws, and the MIDlet is destroyed through the catch.
   */
  private void loadStrings() {
    try {
      int offset = 0;
      payload = loadPayload();
      for (int i = 0; i < obfStrings.length; i++) {
        obfStrings[i] = new StringBuffer().append(
            (payload[offset] & 0xff) << 24 | (payload[offset + 1] & 0xff) << 16
                | (payload[offset + 2] & 0xff) << 8 | payload[offset + 3] & 0xff)
            .append("").toString();
        offset += 4;
      }
      splashImage = Image.createImage(payload, 80, payload.length - 80);
      payload = null;
      if (splashImage == null) {
        midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      payload = null;
      midlet.notifyDestroyed();
    }
  }

  /**
   * Draws white text with a 1-pixel black outline by first drawing it offset in four directions.
   */
  private static final void DrawEffect(Graphics g, String str, int x, int y) {
    g.setColor(0);
    g.drawString(str, x, y - 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(str, x - 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
    g.drawString(str, x, y + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(16777215);
    g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Casts midlet to GameMIDlet, so the splash constructor must be given a GameMIDlet. Finishes the
   * splash and starts the game.
   */
  public void runGameLoop() throws Exception {
    ((GameMIDlet) midlet).finishSplash();
    ((GameMIDlet) midlet).startGame();
  }

  /**
   * Returns true when the hash of obfStrings[6], minus elapsedTime, differs from checkValue6. The
   * result depends on whether paint has already passed that entry through unscramble.
   */
  public static boolean checkKey0() {
    return checkValue6 != hashName(obfStrings[6]) - elapsedTime;
  }

  private void tick() {
  }

  /**
   * Same comparison as checkKey0, using obfStrings[15] and checkValue15.
   */
  public static boolean checkKey1() {
    return checkValue15 != hashName(obfStrings[15]) - elapsedTime;
  }

  /**
   * Same comparison as checkKey0, using obfStrings[3] and checkValue3.
   */
  public static boolean checkKey2() {
    return checkValue3 != hashName(obfStrings[3]) - elapsedTime;
  }

  /**
   * Splash constructor. The packet is decrypted before the canvas is shown, so a failed load
   * destroys the MIDlet before anything appears.
   */
  public GameScreen2(MIDlet midlet) {
    frameMillis = 64;
    runLimit = 2048L;
    elapsedTime = 0L;
    GameScreen2.midlet = midlet;
    loadStrings();
    setFullScreenMode(true);
    Display.getDisplay(GameScreen2.midlet).setCurrent(this);
  }

  /**
   * Counts frameMillis for every frame that was shown, however long it really took, so the splash
   * lasts 32 shown frames. It then raises loadState to 1 and starts the game, ignoring any
   * exception.
   */
  public void run() {
    while (GameScreen2.elapsedTime < runLimit) {
      boolean shown;
      shown = isShown();
      if (shown) {
        long startMillis;
        startMillis = System.currentTimeMillis();
        tick();
        repaint();
        serviceRepaints();
        int elapsed;
        elapsed = (int) (System.currentTimeMillis() - startMillis);
        if (elapsed < frameMillis) {
          try {
            Thread.sleep(frameMillis - elapsed);
          } catch (Exception e) {
          }
          GameScreen2.elapsedTime += frameMillis;
        } else {
          GameScreen2.elapsedTime += frameMillis;
        }
      } else {
        // A frame's pause while the canvas is not shown yet; without it a compiled loop may never
        // see isShown change and spin forever.
        try {
          Thread.sleep(frameMillis);
        } catch (Exception e) {
        }
      }
    }
    incLoadState();
    try {
      runGameLoop();
    } catch (Exception e) {
    }
  }

  /**
   * Starts run on a new thread, leaving the caller's thread free.
   */
  public void start2() {
    (new Thread(this)).start();
  }

  /**
   * Draws only while loadState is 0, after which the canvas stays blank. Each call passes one more
   * obfStrings entry through unscramble until all 20 are done, then clears to black and centres
   * the splash image.
   */
  public void paint(Graphics g) {
    if (loadState < 1) {
      if (paintCount < 20) {
        obfStrings[paintCount] = unscramble(obfStrings[paintCount]);
        paintCount++;
      }
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setColor(0xffffff);
      if (splashImage != null) {
        g.drawImage(splashImage, getWidth() / 2, getHeight() / 2,
            Graphics.HCENTER | Graphics.VCENTER);
      }
    }
  }
}
