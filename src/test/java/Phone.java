import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in the emulator, headless, the way the emulator starts it for a player, and
 * presses its keys. Until the fee screen is answered the game's loop waits, so a test can run
 * its ticks itself with GameEngine.step().
 */
public class Phone {
	public static GameEngine engine;
	public static AppCanvas fee;

	public static void boot() throws Exception {
		if (engine != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "the_inc_machine" });
		for (int i = 0; i < 200 && !(current() instanceof AppCanvas); i++)
			Thread.sleep(50);
		fee = (AppCanvas) current();
		engine = (GameEngine) fee.returnCanvas;
	}

	public static Displayable current() {
		return FeeActivator.midlet == null ? null : Display.getDisplay(FeeActivator.midlet).getCurrent();
	}

	/** Presses and releases a phone key, then runs one tick. */
	public static void press(int keyCode) {
		engine.keyPressed(keyCode);
		engine.keyReleased(keyCode);
		GameEngine.step();
	}

	public static void ticks(int n) {
		for (int i = 0; i < n; i++)
			GameEngine.step();
	}

	/** Paints the screen shown onto a 240x320 image. */
	public static void paint() {
		engine.paint(Image.createImage(240, 320).getGraphics());
	}

	/** A private field of a screen (of GameCore when owner is null). */
	public static Object field(Object owner, String name) throws Exception {
		Field f = (owner == null ? GameCore.class : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static int state() throws Exception {
		return ((Integer) field(GameEngine.mapScreen, "state")).intValue();
	}

	/**
	 * Writes a puzzle (map size in file units, then per part: kind, x, y, frame, flags, link) and
	 * makes it the map of levelTable row `row`.
	 */
	public static void puzzle(int row, int w, int h, int[][] parts) throws Exception {
		File file = new File(new File(Phone.class.getResource("/Puzzle_001.sen").toURI()).getParentFile(), "test_" + row + ".sen");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeShort(w);
		out.writeShort(h);
		out.writeShort(parts.length);
		for (int i = 0; i < parts.length; i++) {
			int[] p = parts[i];
			out.writeInt(p[0]);
			out.writeShort(p[1]);
			out.writeShort(p[2]);
			out.writeByte(p[3]);
			out.writeInt(p[4]);
			out.writeShort(p.length > 5 ? p[5] : -1);
			// lasers and mirrors keep their beam direction in dirs[0]
			out.writeShort(1);
			out.writeByte(p[3]);
		}
		out.close();
		GameAssets.resourcePaths[MapScreen.levelTable[row * 3] - 155] = "/" + file.getName();
	}

	/** Opens levelTable row `row` as the menus do. */
	public static void play(int mode, int row) {
		MapScreen.gameMode = mode;
		MapScreen.levelIndex = row;
		GameEngine.mapScreen.loadAssets();
		GameEngine.mapScreen.resetLevel();
		GameEngine.screen = 2;
	}
}
