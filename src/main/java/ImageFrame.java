import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * The art of one kind of part: its image and its .ani data, read once and shared by every Sprite
 * made from it.
 *
 * The .ani data is a DataInputStream of: short pictures, then x, y, w, h (shorts) of each picture
 * in the image; short animations, then for each: short tileW, short tileH, short n and n picture
 * numbers.
 */
public class ImageFrame {
	// Position of each kind's art in GameAssets: image id 306 + n, .ani id 235 + n; -1 = no art.
	private static final int[] ART = {
			46, 47, -1, 0,
			1, 48, 2, 3,
			4, -1, 6, 44,
			45, 40, 41, 7,
			8, 42, 9, 10,
			11, 12, 22, 13,
			23, 37, 38, 14,
			15, 39, 16, 24,
			17, 18, 25, 19,
			26, 27, 28, 29,
			30, 31, 32, 33,
			34, 35, 36, 20,
			21, 43, 5,
	};

	public static ImageFrame[] frameTable = new ImageFrame[51];

	static {
		for (int kind = 0; kind < 51; kind++) {
			if (ART[kind] != -1)
				frameTable[kind] = new ImageFrame(306 + ART[kind], 235 + ART[kind]);
		}
	}

	public Image image;
	// x, y, w, h of each picture
	public short[] pictures;
	// per animation: tileW, tileH, then its picture numbers
	public short[][] actions;
	private int imageId;
	private int aniId;

	public ImageFrame(int imageId, int aniId) {
		this.imageId = imageId;
		this.aniId = aniId;
	}

	public void load() {
		if (actions != null)
			return;
		image = GameAssets.loadImage(imageId);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameAssets.loadResource(aniId)));
			pictures = new short[in.readShort() << 2];
			for (int i = 0; i < pictures.length; i++)
				pictures[i] = in.readShort();
			short[][] list = new short[in.readShort()][];
			for (int i = 0; i < list.length; i++) {
				short w = in.readShort();
				short h = in.readShort();
				list[i] = new short[2 + in.readShort()];
				list[i][0] = w;
				list[i][1] = h;
				for (int j = 2; j < list[i].length; j++)
					list[i][j] = in.readShort();
			}
			actions = list;
		} catch (Exception e) {
		}
	}

	public Sprite createSprite() {
		return new Sprite(this);
	}
}
