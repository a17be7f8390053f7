import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

/**
 * The MIDlet: starts the game canvas and its loop.
 */
public class the_inc_machine extends FeeActivator {
	// the game's text font
	public static Font font;

	private GameEngine engine;

	protected void startApp() {
		if (engine != null)
			return;
		midlet = this;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		engine = new GameEngine(this);
		Display.getDisplay(this).setCurrent(engine);
		new Thread(engine).start();
	}

	protected void pauseApp() {
		GameEngine.pause();
	}

	protected void destroyApp(boolean unconditional) {
		GameAssets.stopMusic(0);
	}

	/**
	 * The game's name: the first line of the about text.
	 */
	public String getPlaceholderText() {
		String about = GameAssets.getText(1);
		return about.substring(0, about.indexOf('\n'));
	}

	public void returnToGame() {
		Display.getDisplay(this).setCurrent(engine);
	}
}
