package veldator.alexa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.veldator.j2me.util.KeyMapper;
import com.veldator.j2me.util.ResourceLoader;

/**
 * Main game canvas. Manages the splash sequence, menus, loading screens,
 * level gameplay, dialogs and input handling.
 *
 * <p>
 * Game logic runs in fixed 30 ms steps; text entry uses multi-tap key input.
 * </p>
 *
 */
public final class GameScreen extends Canvas implements Runnable {

	private static final int FRAME_MS = 30;
	private static final int TOTAL_LEVELS = 8;
	private static final int NO_KEY = -1;
	private static final int MAX_LAYERS = 2;

	private static final int MAIN_W = 240;
	private static final int MAIN_H = 320;

	public static char[][] keyLetters = {
		{'0'},
		{'1'},
		{'A', 'B', 'C', '2'},
		{'D', 'E', 'F', '3'},
		{'G', 'H', 'I', '4'},
		{'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6'},
		{'P', 'Q', 'R', 'S', '7'},
		{'T', 'U', 'V', '8'},
		{'W', 'X', 'Y', 'Z', '9'},
		{},
		{}
	};

	public static final String[] musicFiles = {"music0.mid", "music1.mid"};

	public static int menuMusicId, gameMusicId;
	private static final int SPLASH = 0;
	public static final int MENU = 1;
	public static final int GAME = 2;
	public static final int TRANSITION = 3;
	public static final int LOADING = 4;
	public static byte state = SPLASH;
	public static byte pendingScreen;
	public static byte pendingArg;
	public static boolean transitionPending = false;
	public static final int MAX_CHEATS = 5;
	public static final int[][] cheatCodes = {
		{8, 8, 8},
		{10, 10, 10},
		{14, 14, 14},
		{16, 16, 16},
		{7, 7, 7}
	};
	public static byte cheatIndex;
	public static byte cheatStep;
	public static boolean[] cheatUnlocked;
	public static final int CHEAT_UNLOCK_LEVELS = 0;
	public static final int CHEAT_GOD_MODE = 1;
	public static final int CHEAT_ALL_WEAPONS = 2;
	public static final int CHEAT_UNLIMITED_AMMO = 3;
	public static final int CHEAT_FAKE_HIGHSCORES = 4;
	public static final int PHASE_APPEAR = 0;
	public static final int PHASE_WAIT_1 = 1;
	public static final int PHASE_FILL = 2;
	public static final int PHASE_WAIT_2 = 3;
	public static final int PHASE_COMPLETE = 4;
	public static int clipBottom;
	public static byte textState;
	public static long phaseStartTime;
	public static byte menuId = 0;
	private static final int SPLASH_LOGO_START = 0;
	private static final int SPLASH_LOGO_SHOW = 1;
	private static final int SPLASH_CUSTOM_START = 2;
	private static final int SPLASH_ZOOM = 3;
	private static final int SPLASH_DONE = 4;
	static Image splashImage;
	private static final int SPLASH_LOGO_WIDTH = 126;
	public static int splashX, splashY;
	public static int splashHeight;
	public static int splashWidth = SPLASH_LOGO_WIDTH;
	static Image logoImage;
	public static int logoX, logoY;
	public static int logoWidth, logoHeight;
	private static final int ZOOM_SHIFT = 10;
	private static final int ZOOM_STEP = 1843;
	public static int zoomFactor;
	public static long lastStepTime;
	public static int subState = SPLASH_LOGO_START;
	private long waitStart;
	public static String[] texts;
	public static BitmapFont font;

	public static final String[] backgroundFiles = {
		"bg2.png",
		"bg4.png",
		"bg4.png",
		"bg2.png",
		"bg4.png",
		"bg4.png",
		"bg4.png",
		"bg2.png"
	};

	public static Image menuBackground;
	public static Image splashScreen;
	public static Image loseImage;
	public static Image dialogImage;
	public static Image pointerImage;
	public static Image lockImage;
	public static GameScreen2 gameWorld;
	public static byte[][][] tileLayers;
	public static byte[][][] flagLayers;

	public static Image[] levelImages = new Image[TOTAL_LEVELS];
	public static int mapCols;
	public static int mapRows;
	public static int levelsUnlocked = 1;
	public static Tileset[] tilesets;
	public static LevelMap levelMap;
	public static MapItem[] mapItems;
	public static byte levelIndex;
	public static int score = 0;
	public static BitmapFont2 spareSprite;
	public static boolean loadingLevel;
	public static byte lives = 3;
	public static BitmapFont2 titleSprite;
	public static BitmapFont2 heroSprite;
	public static BitmapFont2 archerSprite;
	public static BitmapFont2 arrowSprite;
	public static BitmapFont2 heroAltSprite;
	public static BitmapFont2 bannerSprite;
	public static BitmapFont2 bossSprite;
	public static BitmapFont2 displaySprite;
	public static BitmapFont2 frSprite;
	public static BitmapFont2 soldierSprite;
	public static final String[] bannerFiles = {"07_1.aej", "07_1.aej", "07_1.aej"};
	public static final String[] bossFiles = {"08.aej", "08.aej", "08.aej"};
	public static byte bossIndex;
	public static byte menuFlags = 0;

	// Text indices of the entries of each menu screen
	public static short[][] menuItems = {
		{7, 17, 11, 13},
		{15, 14},
		{17},
		GameMIDlet.customMenu,
		{19, 20},
		{12, 23, 25},
		{22, 21},
		{42, 43, 44, 45, 46, 47, 48, 49}
	};

	public short[] currentMenu;
	public int firstVisible = 0;
	public int lastVisible = 0;
	public int selectedIndex = 0;
	public int firstRowY;
	private static final int maxVisible = 6;
	private static final int SPACING = 7;
	private static final int ITEM_HEIGHT = 23;
	private static final byte historyCapacity = 4;
	public byte[] historyScreen = new byte[historyCapacity];
	public byte[] historyFlags = new byte[historyCapacity];
	public byte[] historyPos = new byte[historyCapacity];
	public int historyDepth = -1;

	public static int loadProgress = 0;
	public static int loadTotal = 0;
	public static boolean loading = false;
	public static final StringBuffer typedText = new StringBuffer();

	public static boolean[] keyDown = new boolean[20];
	public static byte[] keyPresses = new byte[20];
	public static byte[] keyPending = new byte[20];
	public static long lastKeyTime;
	public static int letterIndex;
	public static int lastLetterKey;
	public static int maxTextLength = 16;
	public static boolean textInputMode = false;

	public Dialog overlay = null;
	public MIDlet midlet = null;
	public boolean menuLoaded = false;
	private boolean levelResourcesLoaded;
	private boolean displayResourcesLoaded;
	boolean splashReady;

	public static long gameTime = 0;
	public static boolean running = false;
	public static boolean frameRendered = false;

	public static long lastInputTime = 0, totalElapsed = 0;
	public static long lastFrameTime;

	public static int frameAccumulator;

	public static int stepsThisFrame;

	private boolean quitRequested = false;
	
	public static long lastActivityTime;
	private static final int INACTIVITY_PAUSE_MS = 10000;

	// Touch areas as {x, y, width, height}: left soft key, right soft key, whole screen
	int[] touchZones = {
		0, 432, 320, 48,
		320, 432, 320, 48,
		0, 0, 640, 480
	};

	public GameScreen(MIDlet midlet) {
		enableFullScreen();
		resetCheats();
		state = SPLASH;
		menuId = 0;
		this.midlet = midlet;
	}

	private static void resetCheats() {
		if (cheatUnlocked == null) {
			cheatUnlocked = new boolean[MAX_CHEATS];
		}
		for (int i = 0; i < MAX_CHEATS; i++) {
			cheatUnlocked[i] = false;
		}
		cheatIndex = 0;
		cheatStep = 0;
	}

	// Cheat sequences are only entered in the menu
	private static void checkCheatCode() {
		if (state != MENU) return;
		int pressed = findPressedKey();
		if (pressed == NO_KEY) return;
		if (cheatCodes[cheatIndex][cheatStep] == pressed) {
			advanceCheatStep();
		} else {
			findMatchingCheat(pressed);
		}
	}

	// Returns the highest key slot pressed in this step
	private static int findPressedKey() {
		int found = NO_KEY;
		for (int i = 0; i < 20; ++i) {
			if (keyPresses[i] > 0) {
				found = i;
			}
		}
		return found;
	}

	private static void advanceCheatStep() {
		++cheatStep;
		if (cheatStep == cheatCodes[cheatIndex].length) {
			onCheatComplete();
		}
	}

	private static void onCheatComplete() {
		switch (cheatIndex) {
			case CHEAT_UNLOCK_LEVELS:
				levelsUnlocked = TOTAL_LEVELS;
				System.out.println("CHEAT_UNLOCK_LEVELS");
				break;
			case CHEAT_GOD_MODE:
				System.out.println("CHEAT_GOD_MODE");
				break;
			case CHEAT_ALL_WEAPONS:
				System.out.println("CHEAT_ALL_WEAPONS");
				break;
			case CHEAT_UNLIMITED_AMMO:
				System.out.println("CHEAT_UNLIMITED_AMMO");
				break;
			case CHEAT_FAKE_HIGHSCORES:
				System.out.println("CHEAT_FAKE_HIGHSCORES");
				break;
		}

		cheatUnlocked[cheatIndex] = true;
		cheatStep = 0;
		cheatIndex = (byte) 0;
	}

	// Restarts matching with the first cheat whose first key is the pressed one
	private static void findMatchingCheat(int pressed) {
		cheatIndex = 0;
		cheatStep = 0;
		for (int i = 0; i < MAX_CHEATS; i++) {
			if (cheatCodes[cheatIndex][cheatStep] != pressed) {
				cheatIndex = (byte) ((cheatIndex + 1) % MAX_CHEATS);
			} else {
				break;
			}
		}
		if (cheatCodes[cheatIndex][cheatStep] == pressed) {
			cheatStep = (byte) (cheatStep + 1);
		} else {
			cheatIndex = 0;
			cheatStep = 0;
		}
	}

	private void enableFullScreen() {
		setFullScreenMode(true);
	}

	private void loadSplashImages() {
		loading = true;
		loadTotal = 3;
		loadProgress = 0;
		tickLoading();
		logoImage = ResourceLoader.getInstance().loadImage("veldator.png");
		logoWidth = logoImage.getWidth();
		logoHeight = logoImage.getHeight();
		logoX = MAIN_W / 2 - (logoWidth >> 1);
		logoY = MAIN_H / 2 - (logoHeight >> 1);
		tickLoading();
		if (GameMIDlet.showSecondLogo) {
			splashImage = ResourceLoader.getInstance().loadImage("zed.png");
		} else {
			splashImage = logoImage;
			splashWidth = splashImage.getWidth();
		}
		splashHeight = splashImage.getHeight();
		splashX = MAIN_W / 2 - (splashWidth >> 1);
		splashY = MAIN_H / 2 - (splashHeight >> 1);
		tickLoading();
		loading = false;
	}

	private static void releaseSplashImages() {
		logoImage = null;
		splashImage = null;
		GameScreen2.collectGarbage();
	}

	private static void loadLanguage() {
		texts = readLines("lang.dat");
	}

	private void loadFontAndIntro() {
		font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
		titleSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("01.aej"), -1);
		titleSprite.setFrameColors(2, 0xFF000000, 0);
		titleSprite.setAction(2);
		titleSprite.setFrameColors(1, 0xFF009900, 0x9900);
		titleSprite.setAction(0);
		loadMusic();
	}

	private void loadMenuImages() {
		if (menuLoaded) {
			return;
		}
		loading = true;
		if (titleSprite != null) {
			titleSprite.setAction(0);
		}
		loadTotal = 3;
		loadProgress = 0;
		tickLoading();
		tickLoading();
		menuBackground = ResourceLoader.getInstance().loadImage("m_bg.png");
		splashScreen = ResourceLoader.getInstance().loadImage("splash.png");
		loseImage = ResourceLoader.getInstance().loadImage("lose.png");
		dialogImage = loseImage;
		if (null == pointerImage) {
			pointerImage = ResourceLoader.getInstance().loadImage("pointer.png");
		}
		if (null == lockImage) {
			lockImage = ResourceLoader.getInstance().loadImage("lock.png");
		}
		tickLoading();
		tickLoading();
		menuLoaded = true;
		loading = false;
	}

	// Advances the loading bar and repaints it immediately
	private void tickLoading() {
		if (loading) {
			loadProgress++;
			repaint();
			serviceRepaints();
		}
		GameScreen2.collectGarbage();
	}

	private void unloadMenuImages() {
		menuBackground = null;
		splashScreen = null;
		loseImage = null;
		dialogImage = null;
		lockImage = null;
		clearDialog();
		GameScreen2.collectGarbage();
		menuLoaded = false;
	}

	private void loadLevel(byte level) {
		loading = true;
		titleSprite.setAction(0);
		loadTotal = 10;
		loadProgress = 0;
		loadLevelData(level);
		loadDisplayResources();
		titleSprite.setAction(0);
		loading = false;
		lastFrameTime = GameScreen2.currentTimeMillis();
	}

	private static final int PALETTE_SIZE = 1;

	private final void loadLevelData(byte level) {
		if (levelResourcesLoaded) {
			for (int i = 0; i < 5; i++) {
			tickLoading();}
			return;
		}
		levelImages[level] = ResourceLoader.getInstance().loadImage(backgroundFiles[level]);
		int[] palette = new int[PALETTE_SIZE];
		levelMap = LevelMap.load("level" + level + ".map");
		tickLoading();
		if (tilesets == null) {
			tilesets = new Tileset[MAX_LAYERS];
		}
		tickLoading();
		loadingLevel = false;
		for (byte j = 0; j < MAX_LAYERS; j++) {
			tilesets[j] = new Tileset("tileset" + levelMap.getTilesetId(j) + ".png", levelMap.getTileWidth(), levelMap.getTileHeight());
			Tileset.loadInfo("graphicSet" + levelMap.getTilesetId(j) + ".nfo", tilesets[j]);
			tickLoading();
		}
		archerSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("archer.aej"), palette, false, 3000);
		arrowSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("arrow.aej"), palette, false, 3000);
		switch (levelIndex) {
			case 0:
			case 1:
			case 2:
			case 3:
			default:
				heroSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("03.aej"), palette, false, 3000);
				break;
		}

		switch (levelIndex) {
			case 2:
			case 7:
				heroAltSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("03.aej"), -1);
				break;
			default:
				heroAltSprite = null;
				break;
		}
		switch (levelMap.getTilesetId((byte) 0)) {
			case 0:
			case 1:
				bossIndex = 0;
				break;
			case 2:
			case 3:
				bossIndex = 1;
				break;
			case 4:
			case 5:
				bossIndex = 2;
				break;
			default:
				bossIndex = 0;
				break;
		}
		bossSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes(bossFiles[bossIndex]), palette, false, -1);
		frSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("fr.aej"), palette, false, -1);
		soldierSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("soldier.aej"), palette, false, -1);
		mapItems = LevelMap.loadItems("level" + level + ".map.items");
		bannerSprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes(bannerFiles[bossIndex]), palette, false, -1);
		tickLoading();
		levelResourcesLoaded = true;
	}

	private final void loadDisplayResources() {
		if (displayResourcesLoaded) {
			for (int i = 0; i < 5; i++) {
			tickLoading();}
			return;
		}
		int[] palette = new int[PALETTE_SIZE];
		initMapSize(MAIN_W, GameScreen2.viewHeight, (byte) 20, (byte) 20);
		tickLoading();
		if (gameWorld == null) {
			gameWorld = new GameScreen2();
		}
		GameScreen2.setMapBounds(levelMap.getColumns(), levelMap.getRows(), levelMap.getTileWidth(), levelMap.getTileHeight());
		gameWorld.loadLevel();
		tickLoading();
		displaySprite = new BitmapFont2(ResourceLoader.getInstance().loadBytes("display.aej"), palette, false, -1);
		tickLoading();
		tickLoading();
		displayResourcesLoaded = true;
		tickLoading();
	}

	// Number of tiles needed to cover the area, plus a spare row/column for scrolling
	private static void initMapSize(int width, int height, byte tileWidth, byte tileHeight) {
		mapCols = width / tileWidth + (width % tileWidth == 0 ? 1 : 2);
		mapRows = height / tileHeight + (height % tileHeight == 0 ? 1 : 2);
		tileLayers = new byte[MAX_LAYERS][mapRows][mapCols];
		flagLayers = new byte[MAX_LAYERS][mapRows][mapCols];
	}

	private static void clearMapLayers() {
		tileLayers = null;
		flagLayers = null;
	}

	private void unloadGame() {
		unloadDisplay();
		unloadLevel();
	}

	private final void unloadLevel() {
		if (levelResourcesLoaded) {
			levelImages[levelIndex] = null;
			levelMap = null;
			mapItems = null;
			tilesets = null;
			heroSprite = null;
			heroAltSprite = null;
			bannerSprite = null;
			archerSprite = null;
			arrowSprite = null;
			bossSprite = null;
			frSprite = null;
			soldierSprite = null;
			levelResourcesLoaded = false;
			GameScreen2.collectGarbage();
		}
	}

	private final void unloadDisplay() {
		if (displayResourcesLoaded) {
			font = null;
			font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
			clearMapLayers();
			gameWorld = null;
			displaySprite = null;
			displayResourcesLoaded = false;
			GameScreen2.collectGarbage();
		}
	}

	private static void loadMusic() {
		menuMusicId = Audio.getInstance().load(musicFiles[0]);
		gameMusicId = Audio.getInstance().load(musicFiles[1]);
	}

	private static String replaceAll(String source, String find, String replacement) {
		if (source.length() == 0) {
			return source;
		}
		int findLength = find.length();
		if (findLength == 0) {
			return source;
		}
		StringBuffer buffer = new StringBuffer();
		int foundAt;
		for (; (foundAt = source.indexOf(find)) != -1; source = source.substring(foundAt + findLength)) {
			if (foundAt != 0) {
				buffer.append(source.substring(0, foundAt) + replacement);
			} else {
				buffer.append(replacement);
			}
		}
		buffer.append(source);
		return buffer.toString();
	}

	// Splits a UTF-8 resource into lines; '^' in a line stands for a line break
	private static String[] readLines(String fileName) {
		String[] lines;
		try {
			byte[] bs = ResourceLoader.getInstance().loadBytes(fileName);
			Vector vector = new Vector();
			ByteArrayInputStream stream = new ByteArrayInputStream(bs);
			ByteArrayOutputStream lineStream = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read()) != -1) {
				if (read != '\n') {
					lineStream.write(read);
				}
				if (read == '\n') {
					vector.addElement(new String(lineStream.toByteArray(), "UTF-8"));
					lineStream.reset();
				}
			}
			if (lineStream.size() > 0) {
				vector.addElement(new String(lineStream.toByteArray(), "UTF-8"));
			}
			lines = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				lines[i] = (String) vector.elementAt(i);
				lines[i] = replaceAll(lines[i], "^", "\n");
				if (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i].length() - 1);
				}
			}
			stream.close();
			lineStream.close();
		} catch (Exception e) {
			return null;
		}
		GameScreen2.collectGarbage();
		return lines;
	}

	private static final void writeSettings(DataOutputStream stream) {
		try {
			for (int slot = 0; slot < 5; slot++) {
				stream.writeBoolean(cheatUnlocked[CHEAT_ALL_WEAPONS] ? true : (slot == 0));
				stream.writeInt(cheatUnlocked[CHEAT_UNLIMITED_AMMO] ? 99 : 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("alexaDA", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				store.deleteRecord(enumeration.nextRecordId());
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(stream);
			dataStream.writeByte(levelIndex);
			dataStream.writeByte(levelsUnlocked);
			dataStream.writeInt(score);
			if (GameScreen2.model != null) {
				GameScreen2.model.save(dataStream);
			} else {
				writeSettings(dataStream);
			}
			byte[] data = stream.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("alexaDA", false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			ByteArrayInputStream stream = new ByteArrayInputStream(enumeration.nextRecord());
			DataInputStream dataStream = new DataInputStream(stream);
			levelIndex = dataStream.readByte();
			levelsUnlocked = dataStream.readByte();
			score = dataStream.readInt();
			if (GameScreen2.model == null) {
				GameScreen2.model = new SaveData();
			}
			GameScreen2.model.load(dataStream);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public final void hideNotify() {
		if (gameWorld != null && state == GAME && !loading) {
			clearKeyState();
			keyDown[5] = true;
		}
		if (GameMIDlet.soundEnabled)
			Audio.getInstance().stop();
	}

	public final void showNotify() {
		if (gameWorld != null && state == GAME && !loading) {
			clearKeyState();
			keyDown[5] = true;
		}
	}

	public final void paint(Graphics graphics) {
		if (!running) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, MAIN_W, MAIN_H);
			return;
		}
		if (loading) {
			drawLoadingBar(graphics);
			if (loadProgress < loadTotal) {
				return;
			}
			loading = false;
		}
		if (overlay != null) {
			drawMenuBackground(graphics);
			overlay.render(graphics);
			return;
		}
		switch (state) {
			case SPLASH:
				drawBackground(graphics);
				break;
			case MENU:
				if (menuLoaded) {
					drawMenuBackground(graphics);
					drawGameView(graphics);
				}
				break;
			case GAME:
				drawMap(graphics);
				break;
			case TRANSITION:
				drawSplash(graphics);
				break;
			case LOADING:
				break;
			default:
				graphics.setColor(0);
				graphics.fillRect(0, 0, MAIN_W, MAIN_H);
				break;
		}
		graphics.setClip(0, 0, MAIN_W, MAIN_H + 1);
		graphics.setColor(0);
		graphics.fillRect(0, MAIN_H - 1, MAIN_W, MAIN_H + 1);
	}

	// The prompt at the bottom blinks: visible in one of three 300 ms phases
	private static void drawSplash(Graphics graphics) {
		int phase = (int) (System.currentTimeMillis() / 300L % 3L);
		graphics.setClip(0, 0, MAIN_W, MAIN_H);
		graphics.drawImage(splashScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
		switch (phase) {
			case 0:
				graphics.setClip(0, 0, MAIN_W, MAIN_H);
				graphics.setColor(0xB59A3C);
				graphics.fillRect(0, 304, MAIN_W, 16);
				font.drawText(graphics, "- " + texts[50] + " -", 0, 304, MAIN_W, 16, 3);
				break;
			default:
				break;
		}
	}

	private void drawBackground(Graphics graphics) {
		splashReady = false;
		switch (subState) {
			case SPLASH_LOGO_SHOW:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, MAIN_W, MAIN_H);
				graphics.drawImage(logoImage, logoX, logoY, Graphics.TOP | Graphics.LEFT);
				break;
			case SPLASH_CUSTOM_START:
				if (GameMIDlet.showSecondLogo) {
					graphics.setColor(0x9ECE0E);
					graphics.fillRect(0, 0, MAIN_W, MAIN_H);
					graphics.drawImage(splashImage, splashX, splashY, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setColor(0xFF9900);
					graphics.fillRect(0, 0, MAIN_W, MAIN_H);
				}
				break;
			case SPLASH_ZOOM:
				graphics.setColor(0);
				if (GameMIDlet.showSecondLogo) {
					drawSlash(graphics, (splashX + splashWidth) - 24, splashY + splashHeight, 24);
				}
				graphics.drawLine(splashX - (zoomFactor >> ZOOM_SHIFT), splashY, splashX + splashWidth + (zoomFactor >> ZOOM_SHIFT), splashY);
				graphics.drawLine(splashX - (zoomFactor >> ZOOM_SHIFT), splashY + splashHeight, splashX + splashWidth + (zoomFactor >> ZOOM_SHIFT), splashY + splashHeight);
				graphics.drawLine(splashX, splashY - (zoomFactor >> ZOOM_SHIFT), splashX, splashY + splashHeight + (zoomFactor >> ZOOM_SHIFT));
				graphics.drawLine(splashX + splashWidth, splashY - (zoomFactor >> ZOOM_SHIFT), splashX + splashWidth, splashY + splashHeight + (zoomFactor >> ZOOM_SHIFT));
				break;
			default:
				break;
		}
		splashReady = true;
	}

	// Fills a right triangle whose right angle is at (x + len, y)
	private static void drawSlash(Graphics g, int x, int y, int len) {
		for (int i = 0; i < len; i++) {
			g.drawLine(x + i, y - i, x + len, y - i);
		}
	}

	private void drawGameView(Graphics graphics) {
		switch (textState) {
			case PHASE_APPEAR:
				graphics.setClip(0, 0, MAIN_W, clipBottom + 1);
				return;
			case PHASE_WAIT_1:
				graphics.setClip(0, 0, MAIN_W, clipBottom + 1);
				drawAnimatedText(graphics);
				return;
			case PHASE_FILL:
				graphics.setClip(0, 0, MAIN_W, clipBottom + 1);
				drawAnimatedText(graphics);
				return;
			case PHASE_WAIT_2:
				graphics.setClip(0, 0, MAIN_W, clipBottom + 1);
				break;
			case PHASE_COMPLETE:
				graphics.setClip(0, 0, MAIN_W, MAIN_H);
				break;
			default:
				return;
		}
		drawAnimatedText(graphics);
		drawMenuOrScore(graphics);
	}

	private static void drawAnimatedText(Graphics graphics) {
		font.paintAnimation(graphics, System.currentTimeMillis());
	}

	private static void drawScoreScreen(Graphics graphics) {
		int y = 99;
		for (int row = 0; row < 5; row++) {
			graphics.setClip(0, 0, MAIN_W, MAIN_H);
			font.drawString(graphics, texts[73 + row], 6, y, Graphics.TOP | Graphics.LEFT);
			switch (row) {
				case 0:
					font.drawString(graphics, "500", 232, y, 24);
					break;
				case 1:
					font.drawString(graphics, String.valueOf(GameScreen2.getCoinBonus()), 232, y, 24);
					break;
				case 2:
					font.drawString(graphics, String.valueOf(GameScreen2.getHealthBonus()), 232, y, 24);
					break;
				case 3:
					font.drawString(graphics, String.valueOf(GameScreen2.getKillBonus()), 232, y, 24);
					break;
				case 4:
					font.drawString(graphics, "" + score, 232, y, 24);
					break;
			}
			y += 30;
		}
		drawSoftKeys(graphics, menuFlags);
	}

	private final void drawMenuOrScore(Graphics graphics) {
		switch (menuId) {
			case 12:
				drawScoreScreen(graphics);
				return;
			default:
				drawMenuItems(graphics);
				return;
		}
	}

	private final void drawMenuItems(Graphics graphics) {
		int y = firstRowY;
		int iconOffset = ITEM_HEIGHT - font.height >> 1;
		for (int item = firstVisible; item <= lastVisible; item++) {
			if (item == selectedIndex) {
				String[] labels;
				int labelIndex;
				switch (menuId) {
					case 3:
						labels = GameMIDlet.customLabels;
						labelIndex = item;
						break;
					default:
						labels = texts;
						labelIndex = currentMenu[item];
						break;
				}
				drawPointer(graphics, MAIN_W / 2 - (font.charsWidth(labels[labelIndex].toCharArray()) / 2), y - iconOffset);
			}
			graphics.setClip(0, 0, MAIN_W, MAIN_H);
			switch (menuId) {
				case 3:
					font.drawString(graphics, GameMIDlet.customLabels[item], MAIN_W / 2, y, Graphics.HCENTER | Graphics.TOP);
					break;
				default:
					font.drawString(graphics, texts[currentMenu[item]], MAIN_W / 2, y, Graphics.HCENTER | Graphics.TOP);
					break;
			}
			y += 30;
		}
		if (lastVisible + 1 < currentMenu.length) {
			Dialog.drawRibbon(graphics, 0xFF2B83A3);
		}
		drawSoftKeys(graphics, menuFlags);
	}

	private static void drawMenuBackground(Graphics g) {
		if (menuBackground != null) {
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Levels not yet unlocked get a lock symbol instead of the pointer
	private void drawPointer(Graphics graphics, int x, int y) {
		graphics.setClip(0, 0, MAIN_W, MAIN_H);
		Image image;
		int imageX;
		int imageY;
		if (menuId == 7 && selectedIndex >= levelsUnlocked) {
			image = lockImage;
			imageX = x - pointerImage.getWidth();
			imageY = y;
		} else {
			image = pointerImage;
			imageX = x - pointerImage.getWidth();
			imageY = y - (pointerImage.getHeight() / 5);
		}
		graphics.drawImage(image, imageX, imageY, 0);
	}

	public static void drawSoftKeys(Graphics graphics, int flags) {
		graphics.setClip(0, 0, MAIN_W, MAIN_H);
		if ((flags & 1) == 1) {
			font.drawText(graphics, texts[32], 3, MAIN_H - 18, 61, 18, 3);
		}
		if ((flags & 2) == 2) {
			font.drawText(graphics, texts[33], MAIN_W - 64, MAIN_H - 18, 61, 18, 3);
		}
		if ((flags & 4) == 4) {
			font.drawText(graphics, texts[34], MAIN_W - 64, MAIN_H - 18, 61, 18, 3);
		}
		if ((flags & 8) == 8) {
			font.drawText(graphics, texts[35], MAIN_W - 64, MAIN_H - 18, 61, 18, 3);
		}
	}

	private static void drawLoadingBar(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, MAIN_W, MAIN_H);
		graphics.setClip(0, 0, MAIN_W, MAIN_H);
		graphics.setColor(0);
		graphics.drawRect(2, MAIN_H - 8, MAIN_W - 4, 6);
		graphics.setColor(0x86561D);
		graphics.fillRect(4, MAIN_H - 6, loadProgress * ((MAIN_W - 6) / loadTotal), 2);
		lastActivityTime = System.currentTimeMillis();
		if (titleSprite != null) {
			titleSprite.paint(graphics, 0, System.currentTimeMillis(), MAIN_W / 2, MAIN_H / 2, true);
		}
	}

	public final void keyPressed(int keyCode) {
		lastActivityTime = GameScreen2.currentTimeMillis();
		if (running) {
			handleKey(keyCode, true);
			if (!textInputMode) {
				lastKeyTime = GameScreen2.getElapsedMillis();
			}
		}
	}

	public final void keyReleased(int keyCode) {
		lastActivityTime = GameScreen2.currentTimeMillis();
		if (running) {
			int mappedKey = handleKey(keyCode, false);
			switch (state) {
				case GAME:
					gameWorld.onKeyReleased(mappedKey);
					break;
				default:
					break;
			}
		}
	}

	private static void drawMap(Graphics g) {
		if (running && gameWorld != null) {
			int offsetX = -gameWorld.getOffsetX();
			int offsetY = -gameWorld.getOffsetY() + GameScreen2.viewTop;
			gameWorld.drawScene(g, offsetX, offsetY);
		}
	}

	private final void updateFrame() {
		gameTime += FRAME_MS;
		switch (state) {
			case SPLASH:
				updateSplash();
				return;
			case MENU:
				if (GameMIDlet.soundEnabled) {
					if (GameScreen2.currentTimeMillis() - lastInputTime > 38000L) {
						playMusic(menuMusicId);
					}
				}
				if (transitionPending) {
					unloadGame();
					loadMenuImages();
					changeScreen(pendingScreen, pendingArg);
					transitionPending = false;
					if (state != MENU) {
						return;
					}
				}
				updateTextPhase();
				handleMenuKeys();
				return;
			case GAME:
				if (GameMIDlet.soundEnabled) {
					if (GameScreen2.currentTimeMillis() - lastInputTime > 1000L) {
						playMusic(gameMusicId);
					}
				}
				gameWorld.update(FRAME_MS);
				break;
			case TRANSITION:
				updateTransition();
				return;
			default:
				break;
		}
	}

	private final void updateTransition() {
		checkLevelEnd();
		if (gameTime - waitStart > 5000L) {
			state = MENU;
			changeScreen((byte) 0, (byte) 5);
			resetTextTimer();
		}
	}

	private static void advanceSubState(int delta) {
		lastStepTime = gameTime;
		subState += delta;
	}

	private void updateSplash() {
		switch (subState) {
			case SPLASH_LOGO_START:
				loadFontAndIntro();
				loadSplashImages();
				advanceSubState(1);
				return;
			case SPLASH_LOGO_SHOW:
			case SPLASH_CUSTOM_START:
				if (splashReady && gameTime - lastStepTime > 3000L) {
					if (GameMIDlet.showSecondLogo) {
						advanceSubState(1);
						return;
					}
					advanceSubState(2);
					return;
				}
				break;
			case SPLASH_ZOOM:
				zoomFactor += ZOOM_STEP;
				if (zoomFactor >> ZOOM_SHIFT > splashX && zoomFactor >> ZOOM_SHIFT > splashY) {
					advanceSubState(1);
					zoomFactor = 0;
					return;
				}
				break;
			case SPLASH_DONE:
				releaseSplashImages();
				loadMenuImages();
				loadLanguage();
				changeScreen((byte) 4, (byte) 1);
				state = MENU;
				showTitleText();
				break;
		}
	}

	private static void scrollView() {
			byte[] deltas = new byte[2];
			gameWorld.updateCameraFollow();
			if (gameWorld.computeMoveFlags(deltas) != 0) {
				gameWorld.applyScroll(deltas);
			}
	}

	public static final void requestReload() {
		Audio.getInstance().stop();
		state = MENU;
		transitionPending = true;
	}

	private void changeScreen(byte screen, byte flags) {
		switch (screen) {
			case 8:
				if (1 == Dialog.runDialog(1, 0, texts[57].toCharArray(), texts[56].toCharArray(), font, this, 1)) {
					changeScreen((byte) 9, (byte) 1);
				}
				return;
			case 9:
				if (1 == Dialog.runDialog(1, 0, texts[59 + levelIndex].toCharArray(), texts[58].toCharArray(), font, this, 1)) {
					startNewGame();
				}
				return;
			case 10:
				Dialog.runDialogWithImage(0, 5, texts[57].toCharArray(), texts[56].toCharArray(), font, this, 1, loseImage);
				changeScreen((byte) 0, (byte) 5);
				return;
			case 11:
				Dialog.runDialogWithImage(0, 4, (texts[28] + " V." + GameMIDlet.version + texts[29]).toCharArray(), texts[56].toCharArray(), font, this, 1, dialogImage);
				resetCheats();
				changeScreen((byte) 0, (byte) 5);
				return;
			case 12:
				selectedIndex = 0;
				firstVisible = 0;
				menuId = screen;
				menuFlags = flags;
				break;
			default:
				if (screen == 0) {
					historyDepth = -1;
				}
				boolean saveHistory = (flags & 4) == 4;
				if (saveHistory) {
					pushScreen();
				} else {
					historyDepth = -1;
				}
				selectedIndex = 0;
				firstVisible = 0;
				menuId = screen;
				currentMenu = menuItems[screen];
				menuFlags = flags;
				layoutMenu();
				break;
		}
		resetTextTimer();
	}

	private static void resetTextTimer() {
		if (menuId == 0 || menuId == 6 || menuId == 12) {
			phaseStartTime = System.currentTimeMillis();
			textState = PHASE_APPEAR;
			clipBottom = 41;
		}
	}

	public static final void showTitleText() {
		phaseStartTime = System.currentTimeMillis();
		textState = PHASE_COMPLETE;
		clipBottom = 279;
		String[] titles;
		int titleIndex;
		switch (menuId) {
			case 3:
				titles = GameMIDlet.customTitles;
				titleIndex = GameMIDlet.customTitleIndex;
				break;
			case 6:
				titles = texts;
				titleIndex = 9;
				break;
			case 12:
				titles = texts;
				titleIndex = 72;
				break;
			default:
				titles = texts;
				titleIndex = menuId;
				break;
		}
		String title = titles[titleIndex];
		font.setAnimatedText(title, 24, 41, 188, 23, 3);
		font.setAnimationStart(phaseStartTime);
		font.setAnimationSpeed(15);
	}

	// Steps the menu panel animation: open the title bar, then unfold the panel
	private static void updateTextPhase() {
		long now = System.currentTimeMillis();
		long elapsed = now - phaseStartTime;
		byte nextState;
		switch (textState) {
			case PHASE_APPEAR:
				if (elapsed > 0) {
					textState = PHASE_WAIT_1;
					phaseStartTime = now;
					String[] titles;
					int titleIndex;
					switch (menuId) {
						case 3:
							titles = GameMIDlet.customTitles;
							titleIndex = GameMIDlet.customTitleIndex;
							break;
						case 6:
							titles = texts;
							titleIndex = 9;
							break;
						case 12:
							titles = texts;
							titleIndex = 72;
							break;
						default:
							titles = texts;
							titleIndex = menuId;
							break;
					}
					String title = titles[titleIndex];
					clipBottom = 64;
					font.setAnimatedText(title, 24, 41, 188, 23, 3);
					font.setAnimationStart(phaseStartTime);
					font.setAnimationSpeed(15);
					return;
				}
				clipBottom = GameScreen2.lerpInt(41, 64, elapsed, 0L);
				return;
			case PHASE_WAIT_1:
				if (elapsed > 0) {
					nextState = PHASE_FILL;
				} else {
					return;
				}
				break;
			case PHASE_FILL:
				if (elapsed > 0) {
					textState = PHASE_WAIT_2;
					phaseStartTime = now;
					clipBottom = 279;
					return;
				}
				clipBottom = GameScreen2.lerpInt(64, 279, elapsed, 0L);
				return;
			case PHASE_WAIT_2:
				if (elapsed > 1) {
					nextState = PHASE_COMPLETE;
				} else {
					return;
				}
				break;
			default:
				return;
		}
		textState = nextState;
		phaseStartTime = now;
	}

	// History entries pack the first visible row in the high and the selection in the low nibble
	private void popScreen() {
		firstVisible = historyPos[historyDepth] >> 4;
		selectedIndex = historyPos[historyDepth] & 0xF;
		menuId = historyScreen[historyDepth];
		currentMenu = menuItems[historyScreen[historyDepth]];
		menuFlags = historyFlags[historyDepth];
		layoutMenu();
		resetTextTimer();
		historyDepth--;
	}

	// Centres the visible rows vertically inside the menu panel
	private void layoutMenu() {
		updateVisibleRange();
		int count = currentMenu.length;
		if (count > maxVisible) {
			count = maxVisible;
		}
		int totalHeight = count * ITEM_HEIGHT + (count - 1) * SPACING;
		firstRowY = 75 + (204 - totalHeight >> 1);
	}

	private void pushScreen() {
		historyDepth++;
		historyScreen[historyDepth] = menuId;
		historyFlags[historyDepth] = menuFlags;
		historyPos[historyDepth] = (byte) (firstVisible << 4);
		historyPos[historyDepth] = (byte) (historyPos[historyDepth] | selectedIndex & 0xF);
	}

	private void updateVisibleRange() {
		if (GameScreen2.checkKey1()) {
			return;
		}
		lastVisible = (firstVisible + maxVisible - 1 < currentMenu.length ? firstVisible + maxVisible : currentMenu.length) - 1;
	}

	public static void playMusic(int musicId) {
		if (GameMIDlet.soundEnabled) {
			Audio.getInstance().play(musicId);
			lastInputTime = System.currentTimeMillis();
		}
	}

	private final void checkLevelEnd() {
		if (keyPresses[12] + keyPresses[5] + keyPresses[4] > 0) {
			state = MENU;
			changeScreen((byte) 0, (byte) 5);
			resetTextTimer();
		}
	}

	private final void handleMenuKeys() {
		checkCheatCode();
		byte confirmPresses = keyPresses[5];
		byte backPresses = keyPresses[6];
		switch (textState) {
			case PHASE_APPEAR:
			case PHASE_WAIT_1:
			case PHASE_FILL:
			case PHASE_WAIT_2:
				// Confirming during the animation skips it
				if (confirmPresses > 0 || keyPresses[4] > 0 || keyPresses[12] > 0) {
					showTitleText();
					return;
				}
				break;
			case PHASE_COMPLETE:
				int moveUp = keyPresses[0] + keyPresses[9];
				while (moveUp-- > 0) {
					selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
					if (selectedIndex <= firstVisible) {
						firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
						updateVisibleRange();
					}
				}
				int moveDown = keyPresses[1] + keyPresses[15];
				while (moveDown-- > 0) {
					selectedIndex = selectedIndex + 1 < currentMenu.length ? selectedIndex + 1 : currentMenu.length - 1;
					if (selectedIndex >= lastVisible && currentMenu.length > lastVisible + 1) {
						firstVisible = firstVisible + 1 < currentMenu.length - maxVisible ? firstVisible + 1 : currentMenu.length - maxVisible;
						updateVisibleRange();
					}
				}
				if (backPresses > 0 && historyDepth >= 0) {
					if (menuId == 0) {
						handleMenuAction(13);
					} else {
						popScreen();
					}
				}
				if (confirmPresses > 0 || keyPresses[4] > 0 || keyPresses[12] > 0) {
					handleMenuAction(currentMenu[selectedIndex]);
				}
				break;
			default:
				break;
		}
	}

	private final void startNewGame() {
		Audio.getInstance().stop();
		Audio.getInstance().setEnabled(false);
		unloadMenuImages();
		loadLevel(levelIndex);
		GameScreen2.model.init(GameScreen2.initialValue, GameScreen2.initialValue);
		clearKeyState();
		gameWorld.setGameState((byte) 2);
		Audio.getInstance().setEnabled(true);
		playMusic(gameMusicId);
		state = GAME;
	}

	private void handleMenuAction(int action) {
		if (menuId == 3) {
			changeScreen((byte) 4, (byte) 1);
			return;
		} else if (menuId == 12) {
			if (levelIndex == 7) {
				changeScreen((byte) 11, (byte) 1);
				pendingScreen = 11;
				pendingArg = 1;
				return;
			} else {
				levelIndex++;
				byte nextScreen;
				byte nextFlags;
				createDialog(0);
				if (popup.isSatisfied(0)) {
					nextScreen = 9;
					nextFlags = 1;
				} else {
					if (popup.tryPay(0)) {
						nextScreen = 9;
						nextFlags = 1;
					} else {
						nextScreen = 0;
						nextFlags = (byte) 5;
					}
				}
				changeScreen(nextScreen, nextFlags);
				return;
			}
		}
		switch (action) {
			case 7:
				if (loadGame()) {
					changeScreen((byte) 1, (byte) 5);
				} else {
					changeScreen((byte) 7, (byte) 5);
				}
				return;
			case 8:
				changeScreen((byte) 2, (byte) 5);
				return;
			case 9:
				changeScreen((byte) 6, (byte) 5);
				return;
			case 10:
				try {
					GameMIDlet.instance.platformRequest("http://portal.example/g/s?aid=g_index&cid=kjavagame");
					quitRequested = true;
					return;
				} catch (Exception e) {
					changeScreen((byte) 0, (byte) 5);
				}
				return;
			case 11:
				changeScreen((byte) 5, (byte) 5);
				return;
			case 12:
				Dialog.runDialog(1, 0, (texts[28] + " V." + GameMIDlet.version + texts[29]).toCharArray(), texts[12].toCharArray(), font, this, 5);
				return;
			case 13:
				if (Dialog.runDialog(1, 0, texts[38].toCharArray(), texts[13].toCharArray(), font, this, 3) == 1) {
					quitRequested = true;
				}
				return;
			case 14:
				if (Dialog.runDialog(1, 0, texts[16].toCharArray(), null, font, this, 3) == 1) {
					GameMIDlet.deleteRecordStore("alexaDA");
					score = 0;
					if (cheatUnlocked[CHEAT_UNLOCK_LEVELS]) {
					    levelsUnlocked = TOTAL_LEVELS;
					} else {
					    levelsUnlocked = 1;
					}
					score = 0;
					levelIndex = 0;
					lives = 3;
					saveGame();
					changeScreen((byte) 7, (byte) 5);
					historyScreen[historyDepth] = 0;
					historyFlags[historyDepth] = 1;
				} else {
					popScreen();
				}
				return;
			case 15:
				changeScreen((byte) 7, (byte) 5);
				selectedIndex = levelsUnlocked - 1;
				if (selectedIndex >= maxVisible) {
					firstVisible = selectedIndex - maxVisible + 1;
				}
				layoutMenu();
				return;
			case 17:
				changeScreen((byte) 4, (byte) 5);
				return;
			case 18:
				changeScreen((byte) 3, (byte) 5);
				return;
			case 19:
				int musicId;
				if (state != GAME) {
					GameMIDlet.soundEnabled = true;
					Audio.getInstance().setEnabled(true);
					musicId = menuMusicId;
				} else {
					GameMIDlet.soundEnabled = true;
					Audio.getInstance().setEnabled(true);
					musicId = gameMusicId;
				}
				playMusic(musicId);
				lastInputTime = GameScreen2.currentTimeMillis();
				if (historyDepth >= 0) {
					popScreen();
					return;
				} else {
					waitStart = gameTime;
					state = TRANSITION;
					return;
				}
			case 20:
				Audio.getInstance().setEnabled(false);
				GameMIDlet.soundEnabled = false;
				Audio.getInstance().stop();
				if (historyDepth >= 0) {
					popScreen();
					return;
				} else {
					waitStart = gameTime;
					state = TRANSITION;
					return;
				}
			case 21:
			case 22:
				return;
			case 23:
				Dialog.runDialog(1, 0, texts[39].toCharArray(), texts[53].toCharArray(), font, this, 5);
				return;
			case 24:
				Dialog.runDialog(1, 0, texts[40].toCharArray(), texts[54].toCharArray(), font, this, 5);
				return;
			case 25:
				Dialog.runDialog(1, 0, texts[41].toCharArray(), texts[55].toCharArray(), font, this, 5);
				return;
			case 31:
				unloadGame();
				loadMenuImages();
				state = MENU;
				historyDepth = -1;
				changeScreen((byte) 0, (byte) 5);
				playMusic(menuMusicId);
				return;
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
				if (selectedIndex < levelsUnlocked) {
					levelIndex = (byte) selectedIndex;
					byte nextScreen;
					byte nextFlags;
					switch (levelIndex) {
						case 0:
							nextScreen = 8;
							nextFlags = 1;
							break;
						default:
							nextScreen = 9;
							nextFlags = 1;
							break;
					}
					changeScreen(nextScreen, nextFlags);
				}
				return;
			default:
				return;
		}
	}

	// Opens the pause menu after a period without input
	private static void pauseWhenIdle() {
		if (System.currentTimeMillis() - lastActivityTime > INACTIVITY_PAUSE_MS) {
			keyDown[5] = true;
		}
	}

	public final void run() 
	{
		lastFrameTime = GameScreen2.currentTimeMillis();
		lastActivityTime = lastFrameTime;
		frameAccumulator = 0;
		running = true;
		while (running)
		{
			frameRendered = false;
			frameAccumulator += computeFrameDelta();
			stepsThisFrame = 0;
			while (frameAccumulator > FRAME_MS && running) 
			{
				updateKeyStates();
				if (state == GAME) {
					pauseWhenIdle();
				}
				updateFrame();
				frameAccumulator -= FRAME_MS;
				stepsThisFrame++;
				frameRendered = true;
			}
			if (frameRendered) 
			{
				if (state == GAME) 
				{
					scrollView();
				}
				repaint();
				serviceRepaints();
			}

			if (quitRequested) {
				break;
			}
		}
		if (quitRequested) {
			GameMIDlet.instance.quit();
		}
	}

	// Time since the last call, capped at four frames; a long stall pauses the game
	static long computeFrameDelta() 
	{
		long currentTime = System.currentTimeMillis();
		long delta = currentTime - lastFrameTime;
		lastFrameTime = currentTime;
		totalElapsed += delta;
		if (delta > 2000L && gameWorld != null && state == GAME) 
		{
			clearKeyState();
			keyDown[6] = true;
		}
		if(delta<FRAME_MS*4)
			return delta;
		else return FRAME_MS*4;
	}

	private static int keyToDigit(int keyCode) {
		switch (keyCode) {
			case 35:
				return 11;
			case 42:
				return 10;
			case 48:
				return 0;
			case 49:
				return 1;
			case 50:
				return 2;
			case 51:
				return 3;
			case 52:
				return 4;
			case 53:
				return 5;
			case 54:
				return 6;
			case 55:
				return 7;
			case 56:
				return 8;
			case 57:
				return 9;
			default:
				return -1;
		}
	}

	// Maps a key code to an input slot, records it and handles multi-tap text entry
	private static int handleKey(int keyCode, boolean pressed) {
		int slot = -1;
		switch (KeyMapper.mapKey(keyCode)) {
			case '\0':
				slot = 5;
				break;
			case '\u0001':
				slot = 6;
				break;
			case '\u0002':
				slot = 4;
				break;
			case '\u0003':
				slot = 3;
				break;
			case '\u0004':
				slot = 2;
				break;
			case '\u0005':
				slot = 0;
				break;
			case '\u0006':
				slot = 1;
				break;
			case 9:
				slot = 19;
				break;
			default:
				break;
		}
		if (slot == -1) {
			switch (keyCode) {
				case 35:
					slot = 17;
					break;
				case 42:
					slot = 18;
					break;
				case 48:
					slot = 7;
					break;
				case 49:
					slot = 8;
					break;
				case 50:
					slot = 9;
					break;
				case 51:
					slot = 10;
					break;
				case 52:
					slot = 11;
					break;
				case 53:
					slot = 12;
					break;
				case 54:
					slot = 13;
					break;
				case 55:
					slot = 14;
					break;
				case 56:
					slot = 15;
					break;
				case 57:
					slot = 16;
					break;
				default:
					break;
			}
		}
		if (slot != -1) {
			keyDown[slot] = pressed;
		}
		if (pressed) {
			if (slot != -1) {
				keyPending[slot]++;
			}
			if (textInputMode) {
				if (keyCode == 9 && typedText.length() > 0) {
					typedText.deleteCharAt(typedText.length() - 1);
				}
				int digit = keyToDigit(keyCode);
				if (digit != -1) {
					if (slot != -1) {
						keyPending[slot]--;
					}
					long now = System.currentTimeMillis();
					char[] letters = keyLetters[digit];
					if (letters.length != 0) {
						// Pressing the same key again within 500 ms cycles the last letter
						if (now - lastKeyTime < 500 && lastLetterKey == keyCode) {
							letterIndex = (letterIndex + 1) % letters.length;
							typedText.deleteCharAt(typedText.length() - 1);
						} else {
							letterIndex = 0;
						}
						if (typedText.length() < maxTextLength) {
							typedText.append(letters[letterIndex]);
						}
						lastKeyTime = now;
						lastLetterKey = keyCode;
					}
				}
			}

		}
		return slot;
	}

	// Moves the presses collected since the last step into keyPresses
	public static final void updateKeyStates() {
		for (int slot = 0; slot < 20; slot++) {
			keyPresses[slot] = 0;
		}
		for (int slot = 0; slot < 20; slot++) {
			while (keyPending[slot] > 0) {
				keyPresses[slot]++;
				keyPending[slot]--;
			}
		}
	}

	public static void clearKeyState() {
		for (int slot = 0; slot < 20; slot++) {
			keyDown[slot] = false;
			keyPending[slot] = 0;
			keyPresses[slot] = 0;
		}
	}

	private int hitTestZone(int x, int y) {
		for (int zone = 0; zone < touchZones.length / 4; zone++) {
			if (x >= touchZones[zone * 4] && x <= touchZones[zone * 4] + touchZones[zone * 4 + 2] && y >= touchZones[zone * 4 + 1] && y <= touchZones[zone * 4 + 1] + touchZones[zone * 4 + 3]) {
				return zone;
			}
		}
		return -1;
	}

	// Touches act as the left soft key, the right soft key or the '0' key
	public final void pointerPressed(int x, int y) {
		int key;
		switch (hitTestZone(x, y)) {
			case 0:
				key = -6;
				break;
			case 1:
				key = -7;
				break;
			case 2:
				key = 48;
				break;
			default:
				return;
		}
		keyPressed(key);
	}

	public final void pointerReleased(int x, int y) {
		int key;
		switch (hitTestZone(x, y)) {
			case 0:
				key = -6;
				break;
			case 1:
				key = -7;
				break;
			case 2:
				key = 48;
				break;
			default:
				return;
		}
		keyReleased(key);
	}

	private void createDialog(int mode) {
		if (popup == null) {
			popup = new PaymentTask("AQPAYRMS", this, mode);
			popup.reset();
		}
	}

	private void clearDialog() {
		popup = null;
	}

	public PaymentTask popup;

}
