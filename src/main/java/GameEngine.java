import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: the loop that updates and paints the screen shown, the keys, and the services
 * the screens share (time, text, sound, maths and the scrolling background).
 */
public class GameEngine extends Canvas implements Runnable {
	// One update and one paint a tick, about 15 a second: the physics counts in ticks.
	public static final int TICK = 66;

	// The notice the fee screen shows at start-up; '&' stands for the game's name.
	private static final String FEE_NOTICE = "欢迎进入&！激活正式版需发送一条短信，信息费按运营商标准收取，激活后可开启全部背景和音乐。是否激活？";

	public static MapScreen mapScreen = new MapScreen();
	public static boolean progressLocked;

	// The screen shown: 0 none yet, 1 the menus (GameCore), 2 the puzzle (MapScreen), 4 the end.
	public static int screen;
	public static int nextScreen;
	public static int nextScreenArg;

	// One bit a key: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20 left soft key, 0x40 right
	// soft key, 0x80 #, 0x100 *, 0x200 1, 0x400 7, 0x800 9, 0x2000 3.
	public static int keysPressed;
	public static int keysHeld;
	private static int keysNew;
	private static int keysDown;
	private static int keysLast;
	private static final Object keyLock = new Object();

	public static boolean soundOn = true;
	// the looping sound buffer last started, or -1
	private static int music = -1;

	public static int fontHeight;
	public static int lineHeight;

	private static Image map;
	private static boolean mapVisible;
	private static int mapX;
	private static int mapY;

	private the_inc_machine midlet;

	public GameEngine(the_inc_machine midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		fontHeight = the_inc_machine.font.getHeight();
		lineHeight = fontHeight + 4;
		GameAssets.allocateBuffers(3);
		GameCore.loadSounds();
	}

	public void run() {
		AppCanvas fee = new AppCanvas(midlet, this, FEE_NOTICE, -6, -7, -5);
		if (fee.showAndWait()) {
			MapScreen.initLimits();
			progressLocked = false;
		} else {
			progressLocked = true;
		}
		nextScreen = 1;
		nextScreenArg = 7;
		while (screen != 4) {
			long start = getTime();
			step();
			repaint();
			serviceRepaints();
			long wait = TICK - (getTime() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * One tick: hands the screen one new key, updates it, then opens the screen it asked for.
	 */
	public static void step() {
		synchronized (keyLock) {
			keysPressed = keysNew & -keysNew;
			keysNew &= ~keysPressed;
			// A new key counts as held in its own tick; kept down, it is held again from the
			// tick after next, so a tap moves a part one step.
			keysHeld = keysPressed | (keysDown & ~keysLast);
			keysLast = keysPressed;
		}
		if (screen == 1)
			GameCore.update();
		else if (screen == 2)
			mapScreen.update();
		keysPressed = 0;

		if (nextScreen != 0) {
			screen = nextScreen;
			nextScreen = 0;
			if (screen == 1) {
				GameCore.open(nextScreenArg);
				playSound(0);
			}
		}
	}

	protected void paint(Graphics g) {
		if (screen == 1) {
			GameCore.paint(g);
		} else if (screen == 2) {
			mapScreen.paint(g);
		} else {
			g.setColor(0x6f3316);
			g.fillRect(0, 0, 240, 320);
			String s = GameAssets.getText(154);
			g.setColor(0xffffff);
			g.setFont(the_inc_machine.font);
			g.drawString(s, 240 - stringWidth(g, s) >> 1, 160, Graphics.BASELINE | Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (keyLock) {
			keysNew |= bit;
			keysDown |= bit;
		}
	}

	// A key held down repeats as new presses.
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (keyLock) {
			keysDown &= ~bit;
		}
	}

	private static int keyBit(int keyCode) {
		switch (keyCode) {
		case -3:
		case KEY_NUM4:
			return 1;
		case -4:
		case KEY_NUM6:
			return 2;
		case -1:
		case KEY_NUM2:
			return 4;
		case -2:
		case KEY_NUM8:
			return 8;
		case -5:
		case KEY_NUM5:
			return 0x10;
		case -6:
			return 0x20;
		case -7:
			return 0x40;
		case KEY_POUND:
			return 0x80;
		case KEY_STAR:
			return 0x100;
		case KEY_NUM1:
			return 0x200;
		case KEY_NUM7:
			return 0x400;
		case KEY_NUM9:
			return 0x800;
		case KEY_NUM3:
			return 0x2000;
		default:
			return 0;
		}
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Plays sound buffer n (see GameCore.loadSounds) when sound is on: 0 and 1 are music and loop,
	 * 2 plays once.
	 */
	public static void playSound(int n) {
		if (!soundOn)
			return;
		if (n < 2)
			music = n;
		GameAssets.playBuffer(n, n < 2);
	}

	public static void setSound(boolean on) {
		soundOn = on;
		if (!on)
			GameAssets.stopMusic(0);
	}

	public static void pause() {
		GameAssets.stopMusic(0);
	}

	public static void resume() {
		if (music >= 0)
			playSound(music);
	}

	/**
	 * Draws s in black with its left edge at x and its baseline at y.
	 */
	public static void drawString(Graphics g, String s, int x, int y) {
		g.setFont(the_inc_machine.font);
		g.setColor(0);
		g.drawString(s, x, y, Graphics.BASELINE | Graphics.LEFT);
	}

	public static int stringWidth(Graphics g, String s) {
		return the_inc_machine.font.stringWidth(s);
	}

	public static String numberString(int n) {
		return String.valueOf(n);
	}

	/**
	 * Cuts s into lines no wider than width pixels, at each '\n' and between characters.
	 */
	public static String[] wrapText(String s, int width) {
		Font font = the_inc_machine.font;
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
			} else if (i > start && font.substringWidth(s, start, i + 1 - start) > width) {
				lines.addElement(s.substring(start, i));
				start = i;
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Integer square root: the largest r with r * r <= n.
	 */
	public static long sqrt(long n) {
		long root = 0;
		long bit = 1L << 62;
		while (bit > n)
			bit >>= 2;
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	public static long distance(int x1, int y1, int x2, int y2) {
		long dx = x2 - x1;
		long dy = y2 - y1;
		return sqrt(dx * dx + dy * dy);
	}

	/**
	 * The background under the puzzle: one tile image repeated, scrolled with the camera.
	 */
	public static void setMap(Image tile) {
		map = tile;
	}

	public static void setMapView(int layer, boolean visible) {
		mapVisible = visible;
	}

	public static void setMapOffset(int x, int y) {
		mapX = x;
		mapY = y;
	}

	public static void drawMap(Graphics g) {
		if (map == null || !mapVisible)
			return;
		int w = map.getWidth();
		int h = map.getHeight();
		int left = mapX % w;
		if (left > 0)
			left -= w;
		int top = mapY % h;
		if (top > 0)
			top -= h;
		for (int y = top; y < 320; y += h) {
			for (int x = left; x < 240; x += w) {
				g.drawImage(map, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
