import javax.microedition.lcdui.Graphics;

/**
 * An animated picture: an image cut into pictures by its .ani data (see ImageFrame), played one
 * animation at a time. Actor calls an animation a frame, MapScreen an action; both pick one the
 * same way.
 */
public class Sprite {
	// collision size of the current animation, in pixels
	public int tileW, tileH;
	// drawn size of the current animation: its first picture
	public int width, height;
	// size of the picture showing now
	public int frameWidth, frameHeight;
	// position in and length of the current animation
	public int frameIndex, frameCount;
	public boolean mirrored;

	private ImageFrame data;
	// tileW, tileH, then the picture numbers of the current animation
	private short[] action;

	public Sprite(int imageId, int aniId) {
		this(new ImageFrame(imageId, aniId));
	}

	public Sprite(ImageFrame data) {
		this.data = data;
		data.load();
		setFrame(0);
	}

	/**
	 * Picks animation n at its first picture.
	 */
	public void setFrame(int n) {
		action = data.actions[n];
		tileW = action[0];
		tileH = action[1];
		frameCount = action.length - 2;
		setVariant(0);
		width = frameWidth;
		height = frameHeight;
	}

	public void setAction(int n) {
		setFrame(n);
	}

	/**
	 * Shows picture v of the current animation.
	 */
	public void setVariant(int v) {
		frameIndex = v;
		int p = action[2 + frameIndex] << 2;
		frameWidth = data.pictures[p + 2];
		frameHeight = data.pictures[p + 3];
	}

	/**
	 * An outlet or switch shows picture n when n plugs are in.
	 */
	public void setSlots(int n) {
		setVariant(n);
	}

	/**
	 * Moves on one picture; true when the animation has run through and starts again.
	 */
	public boolean stepFrame() {
		boolean wrapped = frameIndex + 1 >= frameCount;
		setVariant(wrapped ? 0 : frameIndex + 1);
		return wrapped;
	}

	public void update() {
		stepFrame();
	}

	/**
	 * Draws the picture with its top-left corner at x, y.
	 */
	public void drawFrame(Graphics g, int x, int y) {
		int p = action[2 + frameIndex] << 2;
		GameAssets.drawClippedRegion(g, data.image, data.pictures[p], data.pictures[p + 1], frameWidth, frameHeight,
				mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the picture centred at x, y.
	 */
	public void draw(Graphics g, int x, int y) {
		drawFrame(g, x - (frameWidth >> 1), y - (frameHeight >> 1));
	}
}
