import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus, the soft key bar, and the two lists that progress unlocks: backgrounds and music
 * tracks.
 *
 * Pages: 7 main menu, 8 story, 9 start the story again?, 10 about, 11 help, 12 options, 13 exit?,
 * 15 free mode.
 */
public class GameCore {
	// Soft key labels are frames of softkey.ani: -1 none, 0 confirm, 2 pause, 4 back.
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;
	public static int softKeyHeight = 20;
	public static Sprite statusSprite;

	// Image ids of tile01.png to tile10.png.
	public static int[] backgrounds = { 385, 386, 387, 388, 389, 390, 391, 392, 393, 394 };
	// Resource ids of the music_*.mid tracks.
	public static int[] musicTracks = { 295, 296, 297, 298, 299, 300, 301, 302, 303, 304, 305 };
	public static int chosenBackground = 0;
	public static int chosenTrack = 0;

	public static int page;
	// text ids of the page's rows, the highlighted row, and the first row or line shown
	private static int[] rows;
	private static int item;
	private static int top;
	private static String title;
	private static String[] lines;
	// entries shown on the options page, which may be past the unlocked ones
	private static int shownBackground;
	private static int shownTrack;
	private static boolean assetsLoaded;
	private static Sprite softKeys;

	public static void open(int newPage) {
		page = newPage;
		item = 0;
		top = 0;
		title = null;
		lines = null;
		rows = new int[0];
		leftSoftKey = 0;
		rightSoftKey = 4;
		switch (page) {
		case 7:
			title = GameAssets.getText(63);
			rows = new int[] { 109, 56, 107, 57, 0, 55 };
			rightSoftKey = -1;
			break;
		case 8:
			title = GameAssets.getText(109);
			// The story has 60 levels; once they are all done it can only start again.
			rows = MapScreen.currentRound < 60 ? new int[] { 117, 115 } : new int[] { 115 };
			break;
		case 9:
			lines = GameEngine.wrapText(GameAssets.getText(53), 180);
			rows = new int[] { 152, 103 };
			break;
		case 10:
			title = GameAssets.getText(0);
			lines = GameEngine.wrapText(GameAssets.getText(1), 180);
			break;
		case 11:
			title = GameAssets.getText(57);
			lines = GameEngine.wrapText(GameAssets.getText(58), 180);
			break;
		case 12:
			title = GameAssets.getText(107);
			rows = new int[] { 119, 3, 142 };
			shownBackground = chosenBackground;
			shownTrack = chosenTrack;
			break;
		case 13:
			lines = GameEngine.wrapText(GameAssets.getText(2), 180);
			rows = new int[] { 152, 103 };
			break;
		case 15:
			title = GameAssets.getText(56);
			// free mode is levelTable rows 60 to 79
			rows = new int[20];
			break;
		}
	}

	public static void update() {
		int keys = GameEngine.keysPressed;
		// how many rows, or on a text page lines, fit between the first one and the bar
		int room = (320 - softKeyHeight - 16 - firstRowY() + GameEngine.lineHeight - 1) / GameEngine.lineHeight;
		if (rows.length == 0) {
			if ((keys & 4) != 0 && top > 0)
				top--;
			else if ((keys & 8) != 0 && top < lines.length - room)
				top++;
			else if ((keys & 0x70) != 0)
				open(7);
			return;
		}
		if ((keys & 4) != 0 && item > 0)
			item--;
		else if ((keys & 8) != 0 && item < rows.length - 1)
			item++;
		else if ((keys & 0x30) != 0)
			choose();
		else if ((keys & 0x40) != 0 && page != 7)
			open(page == 9 ? 8 : 7);
		else if (page == 12 && (keys & 3) != 0)
			change((keys & 1) != 0 ? -1 : 1);
		if (item < top)
			top = item;
		else if (item >= top + room)
			top = item - room + 1;
	}

	/**
	 * The baseline of the first row: under the title and, on a page with rows, under its text.
	 */
	private static int firstRowY() {
		int y = 40;
		if (title != null)
			y += GameEngine.lineHeight + 10;
		if (lines != null && rows.length != 0)
			y += lines.length * GameEngine.lineHeight + 10;
		return y;
	}

	private static void choose() {
		int id = rows[item];
		if (page == 15) {
			play(1, 60 + item);
		} else if (page == 9 || page == 13) {
			if (id == 103)
				open(page == 9 ? 8 : 7);
			else if (page == 9) {
				MapScreen.resetRound();
				play(0, MapScreen.currentRound);
			} else
				GameEngine.nextScreen = 4;
		} else if (page == 12) {
			if (id == 119)
				change(1);
		} else {
			switch (id) {
			case 109:
				open(8);
				break;
			case 56:
				open(15);
				break;
			case 107:
				open(12);
				break;
			case 57:
				open(11);
				break;
			case 0:
				open(10);
				break;
			case 55:
				open(13);
				break;
			case 117:
				play(0, MapScreen.currentRound);
				break;
			case 115:
				open(9);
				break;
			}
		}
	}

	/**
	 * Options: turns sound on or off, or shows the next or previous background or track. Only an
	 * unlocked entry is chosen; a locked one is shown as locked.
	 */
	private static void change(int step) {
		switch (rows[item]) {
		case 119:
			GameEngine.setSound(!GameEngine.soundOn);
			GameEngine.playSound(0);
			break;
		case 3:
			shownBackground = (shownBackground + step + backgrounds.length) % backgrounds.length;
			if (shownBackground < MapScreen.unlockedBackgrounds) {
				chosenBackground = shownBackground;
				GameEngine.setMap(createMap());
			}
			break;
		case 142:
			shownTrack = (shownTrack + step + musicTracks.length) % musicTracks.length;
			if (shownTrack < MapScreen.unlockedTracks) {
				chosenTrack = shownTrack;
				loadSounds();
				GameEngine.playSound(1);
			}
			break;
		}
	}

	private static void play(int mode, int index) {
		MapScreen.gameMode = mode;
		MapScreen.levelIndex = index;
		if (!assetsLoaded) {
			GameEngine.mapScreen.loadAssets();
			assetsLoaded = true;
		}
		GameEngine.mapScreen.resetLevel();
		GameEngine.playSound(1);
		GameEngine.nextScreen = 2;
	}

	private static String label(int i) {
		String s;
		int shown;
		int unlocked;
		switch (page) {
		case 15:
			return GameAssets.getText(111) + " " + GameEngine.numberString(61 + i);
		case 12:
			s = GameAssets.getText(rows[i]) + GameAssets.getText(153);
			if (rows[i] == 119)
				return s + GameAssets.getText(GameEngine.soundOn ? 106 : 105);
			shown = rows[i] == 3 ? shownBackground : shownTrack;
			unlocked = rows[i] == 3 ? MapScreen.unlockedBackgrounds : MapScreen.unlockedTracks;
			s += "#" + GameEngine.numberString(shown + 1);
			return shown < unlocked ? s : s + " " + GameAssets.getText(61);
		default:
			return GameAssets.getText(rows[i]);
		}
	}

	public static void paint(Graphics g) {
		int bottom = 320 - softKeyHeight;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x6f3316);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xba7c52);
		g.fillRect(10, 10, 220, bottom - 20);
		g.setColor(0x331a10);
		g.drawRect(10, 10, 219, bottom - 21);

		int y = 40;
		if (title != null) {
			center(g, title, y);
			y += GameEngine.lineHeight + 10;
		}
		if (lines != null) {
			for (int i = rows.length == 0 ? top : 0; i < lines.length && y < bottom - 16; i++) {
				center(g, lines[i], y);
				y += GameEngine.lineHeight;
			}
			y += 10;
		}
		for (int i = top; i < rows.length && y < bottom - 16; i++) {
			if (i == item) {
				g.setColor(0xFFEBA3);
				g.fillRect(20, y - 15, 200, 18);
			}
			center(g, label(i), y);
			// a cleared free-mode puzzle is marked
			if (page == 15 && (MapScreen.earnedStars & 1 << i) != 0) {
				g.setColor(0xffd700);
				g.fillArc(28, y - 12, 12, 12, 0, 360);
			}
			y += GameEngine.lineHeight;
		}
		drawSoftKeys(g, true);
	}

	private static void center(Graphics g, String s, int y) {
		GameEngine.drawString(g, s, 240 - GameEngine.stringWidth(g, s) >> 1, y);
	}

	/**
	 * The bar at the bottom, with the labels leftSoftKey and rightSoftKey name.
	 */
	public static void drawSoftKeys(Graphics g, boolean bar) {
		g.setClip(0, 0, 240, 320);
		if (bar) {
			g.setColor(0x331a10);
			g.fillRect(0, 320 - softKeyHeight, 240, softKeyHeight);
		}
		if (softKeys == null)
			softKeys = new Sprite(380, 290);
		if (leftSoftKey != -1) {
			softKeys.setFrame(leftSoftKey);
			softKeys.drawFrame(g, 2, 320 - softKeyHeight + (softKeyHeight - softKeys.frameHeight >> 1));
		}
		if (rightSoftKey != -1) {
			softKeys.setFrame(rightSoftKey);
			softKeys.drawFrame(g, 238 - softKeys.frameWidth, 320 - softKeyHeight + (softKeyHeight - softKeys.frameHeight >> 1));
		}
	}

	/**
	 * The chosen background.
	 */
	public static Image createMap() {
		return GameAssets.loadImage(backgrounds[chosenBackground]);
	}

	/**
	 * Sound buffers: 0 the menus' music (the first track), 1 the puzzles' music (the chosen
	 * track), 2 the tune of a cleared level.
	 */
	public static void loadSounds() {
		GameAssets.clearBuffers();
		GameAssets.storeBuffer(GameAssets.loadResource(musicTracks[0]));
		GameAssets.storeBuffer(GameAssets.loadResource(musicTracks[chosenTrack]));
		GameAssets.storeBuffer(GameAssets.loadResource(306));
	}
}
