/*
 * Checks, at the level of single rules, the physics and bookkeeping the puzzle screen rests on:
 * resting and riding contacts, overlap pushing, rope cutting, the goal check, try-weighted grading
 * and its unlock limits. A custom class loader re-defines GameAssets so that its resource reads
 * arrive in 2-byte pieces, which shows the loader fills the whole buffer. The remaining tests call
 * GameEngine, KeyMapper and Sprite directly, and they restore any static key set they change.
 */
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the puzzle jobs rest on: collision, rides and cuts, the clear check, rating and
 * unlocking, reading the resources, and the engine's maths, text and keys.
 */
public class RulesTest {
	static final int FIRE = -5, RIGHT_SOFT = -7, POUND = 35;
	static final MapScreen map = GameEngine.mapScreen;

	@Before
	public void boot() throws Exception {
		Phone.boot();
	}

	@Test
	public void aFallingBallComesToRestOnAWall() throws Exception {
		// a bowling ball (frame 3, no rebound) over a long caution wall
		Phone.puzzle(60, 144, 176, new int[][] { { 7, 40, 40, 3, 0 }, { 4, 40, 132, 2, 0 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(POUND);
		Phone.ticks(50);
		Actor ball = PuzzleTest.part(0), wall = PuzzleTest.part(1);
		// With a frame-3 ball that does not rebound, the ball's bottom must end within 256 (1 px)
		// of the wall's top, with no sideways drift.
		assertEquals(wall.posY - wall.radiusY, ball.posY + ball.radiusY, 256);
		assertEquals(ball.homeX, ball.posX);
	}

	@Test
	public void aBallRidingUpAnAcceleratorStopsUnderABox() throws Exception {
		// the box sits on the top end of the accelerator
		Phone.puzzle(60, 144, 176, new int[][] { { 0, 40, 100, 3, 0 }, { 7, 40, 104, 3, 0 }, { 15, 40, 66, 0, 0 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(POUND);
		Phone.ticks(30);
		Actor ball = PuzzleTest.part(1), box = PuzzleTest.part(2);
		// A facing of -1 shows the ball is moving up the accelerator; it must stop with its top
		// exactly against the box's bottom.
		assertEquals(-1, ball.facing);
		assertEquals(box.posY + box.radiusY + ball.radiusY, ball.posY);
	}

	@Test
	public void hedgeTrimmersCutARopeHangingStraightDownAcrossThem() throws Exception {
		// a bucket hung straight under a box, the trimmers across its rope, a ball to drop on them
		Phone.puzzle(60, 144, 176, new int[][] { { 15, 40, 24, 0, 0 }, { 10, 48, 64, 0, 0 }, { 12, 40, 112, 0, 0, 0 }, { 7, 66, 26, 3, 0 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(POUND);
		Actor bucket = PuzzleTest.part(2);
		// The bucket's link value 0 ties it to the box, and its rope target is a kind-50 actor.
		// Once the dropped ball trips the trimmers into state 2, the target is cleared.
		assertEquals(50, bucket.target.kind);
		Phone.ticks(20);
		assertEquals(2, PuzzleTest.part(1).state);
		assertNull(bucket.target);
	}

	@Test
	public void overlapIsResolvedOnTheShallowAxisAwayFromTheOtherBox() throws Exception {
		Phone.puzzle(60, 144, 176, new int[][] { { 7, 40, 40, 3, 0 } });
		Phone.play(1, 60);
		Actor ball = PuzzleTest.part(0);
		// Setting lastY 2 px above makes the last move downward, which fixes the direction used to
		// push the ball back out.
		ball.lastX = ball.posX;
		ball.lastY = ball.posY - 512;
		// a box 20 px below: 4 px deep in y, 24 px in x
		assertTrue(ball.overlapsBox(ball.posX, ball.posY + (20 << 8), 3072, 3072));
		int y = ball.posY;
		ball.moveStep();
		assertEquals(y - 1024, ball.posY);
		assertFalse(ball.overlapsBox(ball.posX + (40 << 8), ball.posY, 3072, 3072));
	}

	@Test
	public void aGoalCountsWhenDoneOrGoneButNotAHotAirBalloonStillTied() throws Exception {
		Phone.puzzle(60, 144, 176, new int[][] { { 33, 40, 40, 0, 0x80 }, { 15, 80, 40, 0, 0x80 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(POUND);
		// Bit 0x10 marks a goal part as gone and state 2 as done, and either one counts toward a
		// clear.
		PuzzleTest.part(0).flags |= 0x10;
		PuzzleTest.part(1).setState((byte) 2);
		Phone.press(FIRE);
		assertEquals(GameAssets.getText(151), Phone.field(map, "resultText"));

		Phone.puzzle(61, 144, 176, new int[][] { { 38, 40, 80, 0, 0x80, 1 }, { 15, 40, 40, 0, 0 } });
		Phone.play(1, 61);
		Phone.press(FIRE);
		Phone.press(POUND);
		Actor balloon = PuzzleTest.part(0);
		// A balloon in state 2 that still has its tether target does not count, so the run fails
		// with text 62.
		balloon.setState((byte) 2);
		assertNotNull(balloon.target);
		Phone.press(FIRE);
		assertEquals(GameAssets.getText(62), Phone.field(map, "resultText"));
	}

	/**
	 * Runs a story row to its end: FIRE stops the run, FIRE passes the result, and the right soft
	 * key turns down the replay so the rating is applied.
	 */
	static void clearStoryLevel(int row) {
		Phone.play(0, row);
		Phone.press(FIRE);
		Phone.press(POUND);
		Phone.press(FIRE);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
	}

	@Test
	public void ratingWeighsTheTriesAndUnlocksNoFurtherThanTheLists() throws Exception {
		Phone.puzzle(7, 144, 176, new int[][] { { 15, 40, 120, 0, 0x80 } });
		MapScreen.bestGrade = 0;
		MapScreen.unlockedBackgrounds = MapScreen.unlockedTracks = 1;
		// 2 levels at the first try, 1 at the second, and this one at the fifth, which scores
		// nothing: 3 + 3 + 2 = 8, grade 1
		MapScreen.roundCounts = new int[] { 2, 1, 0, 0, 0 };
		Phone.play(0, 7);
		Phone.press(FIRE);
		// Each of the four passes runs, stops and resets the unsolved puzzle, using up one try;
		// the fifth clear is then recorded in roundCounts[4].
		for (int i = 0; i < 4; i++) {
			Phone.press(POUND);
			Phone.press(FIRE);
			Phone.press(FIRE);
		}
		Phone.press(POUND);
		PuzzleTest.part(0).setState((byte) 2);
		Phone.press(FIRE);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		assertEquals(1, MapScreen.roundCounts[4]);
		assertEquals(1, MapScreen.bestGrade);
		assertEquals(2, MapScreen.unlockedBackgrounds);

		// far past the top grade: neither the grade nor the unlocks move
		Phone.puzzle(8, 144, 176, new int[0][]);
		MapScreen.roundCounts = new int[] { 100, 0, 0, 0, 0 };
		clearStoryLevel(8);
		assertEquals(1, MapScreen.bestGrade);
		assertEquals(2, MapScreen.unlockedBackgrounds);
		assertEquals(2, MapScreen.unlockedTracks);
	}

	@Test
	public void aPuzzleIsReadWholeFromAStreamThatComesInPieces() throws Exception {
		final byte[] code = Files.readAllBytes(Paths.get(GameAssets.class.getResource("/GameAssets.class").toURI()));
		// GameAssets again, on a phone whose resource streams give 2 bytes a read and say no more is there
		ClassLoader phone = new ClassLoader(GameAssets.class.getClassLoader()) {
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals("GameAssets"))
					return super.loadClass(name, resolve);
				Class c = findLoadedClass(name);
				return c != null ? c : defineClass(name, code, 0, code.length);
			}

			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int available() throws IOException {
						return Math.min(2, super.available());
					}

					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(2, len));
					}
				};
			}
		};
		Method loadResource = phone.loadClass("GameAssets").getMethod("loadResource", int.class);
		byte[] file = Files.readAllBytes(Paths.get(GameAssets.class.getResource("/Puzzle_001.sen").toURI()));
		// Resource id 155 must come back byte for byte equal to Puzzle_001.sen, even though each
		// read returns at most 2 bytes.
		assertArrayEquals(file, (byte[]) loadResource.invoke(null, 155));
	}

	@Test
	public void squareRootAndDistanceAreExactIntegers() {
		assertEquals(0, GameEngine.sqrt(0));
		assertEquals(3, GameEngine.sqrt(15));
		assertEquals(4, GameEngine.sqrt(16));
		// sqrt returns the floor: 3037000499 squared fits in a long, while 3037000500 squared
		// would exceed Long.MAX_VALUE.
		assertEquals(3037000499L, GameEngine.sqrt(Long.MAX_VALUE));
		// A 3-4-5 triangle in 8-bit fixed point gives 5 << 8, which is 1280.
		assertEquals(5 << 8, GameEngine.distance(0, 0, 3 << 8, -4 << 8));
	}

	@Test
	public void wrapTextKeepsLinesNarrowAndBreaksAtNewlines() {
		String[] lines = GameEngine.wrapText(GameAssets.getText(51) + "\n\n" + GameAssets.getText(52), 60);
		int blank = 0;
		for (int i = 0; i < lines.length; i++) {
			assertTrue(the_inc_machine.font.stringWidth(lines[i]) <= 60);
			if (lines[i].length() == 0)
				blank++;
		}
		// The "\n\n" between the texts must produce exactly one empty line, with every line kept
		// within 60 px.
		assertEquals(1, blank);
		assertTrue(lines[0].length() > 0 && GameAssets.getText(51).startsWith(lines[0]));
	}

	@Test
	public void keyMapperTurnsEachPhonesKeysIntoTheFeeScreensCodes() {
		// Key set 0 maps the soft keys to 10 and 11, fire to 12 and up to 15, and passes other
		// codes through unchanged. Key set 1 maps -20 to fire instead, and it is set back to 0
		// because the set is static.
		KeyMapper.setKeySet((byte) 0);
		assertEquals(10, KeyMapper.mapKey(-6));
		assertEquals(11, KeyMapper.mapKey(-7));
		assertEquals(12, KeyMapper.mapKey(-5));
		assertEquals(15, KeyMapper.mapKey(-1));
		assertEquals(-2, KeyMapper.mapKey(-2));
		assertEquals(53, KeyMapper.mapKey(53));
		KeyMapper.setKeySet((byte) 1);
		assertEquals(12, KeyMapper.mapKey(-20));
		assertEquals(-2, KeyMapper.mapKey(-6));
		KeyMapper.setKeySet((byte) 0);
	}

	@Test
	public void anAnimationWrapsAfterItsLastPicture() {
		Sprite wick = ImageFrame.frameTable[43].createSprite();
		assertEquals(4, wick.frameCount);
		assertFalse(wick.stepFrame());
		assertFalse(wick.stepFrame());
		assertFalse(wick.stepFrame());
		// stepFrame returns true only on the step that wraps the 4-frame animation back to index
		// 0.
		assertTrue(wick.stepFrame());
		assertEquals(0, wick.frameIndex);
	}
}
