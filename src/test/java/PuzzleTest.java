/*
 * Drives the puzzle screen through its states by pressing key codes, ticking and painting through
 * the Phone harness, on small puzzles each test writes with Phone.puzzle. Every part row is {kind,
 * x, y, frame, flags, link}. The tests read private fields by name through Phone.field, and they
 * check the shared static MapScreen and GameCore values after each step. Part lists are walked
 * from the map's actor head, so part(n) matches the n-th row written.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The puzzle screen's jobs, played with the phone's keys on puzzles the tests write.
 */
public class PuzzleTest {
	/**
	 * Negative values are the phone's soft, fire and arrow codes; the others are the character
	 * codes of '#', '*', '1', '3', '7' and '9'.
	 */
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int POUND = 35, STAR = 42, KEY1 = 49, KEY3 = 51, KEY7 = 55, KEY9 = 57;
	/**
	 * One static screen instance is shared by every test, which is why boot must reset its static
	 * progress each time.
	 */
	static final MapScreen map = GameEngine.mapScreen;

	@Before
	public void boot() throws Exception {
		Phone.boot();
		// Progress is reset before each test so that grades and unlocks start from none;
		// roundCounts keeps one slot per try number, where index 0 counts first-try clears and
		// index 4 the fifth.
		MapScreen.currentRound = 0;
		MapScreen.bestGrade = 0;
		MapScreen.unlockedBackgrounds = MapScreen.unlockedTracks = 1;
		MapScreen.roundCounts = new int[5];
	}

	/**
	 * The actor list is circular and starts after the head, so part(0) is the first row given to
	 * Phone.puzzle.
	 */
	static Actor part(int n) {
		Actor a = map.getActorHead().next;
		for (int i = 0; i < n; i++)
			a = a.next;
		return a;
	}

	@Test
	public void briefingShowsTheGoalThenFireStartsThePuzzle() throws Exception {
		Phone.puzzle(60, 144, 176, new int[][] { { 7, 40, 40, 0, 0x40 } });
		Phone.play(1, 60);
		assertEquals(5, Phone.state());
		// Row r of levelTable takes three entries: r*3+1 holds the goal text's id and r*3+2 the
		// run's tick limit.
		assertEquals(GameAssets.getText(MapScreen.levelTable[60 * 3 + 1]), ((String[]) Phone.field(map, "messageLines"))[0]);
		Phone.paint();
		Phone.press(FIRE);
		assertEquals(1, Phone.state());
	}

	@Test
	public void tutorialTakesTheBallToItsMarkAndIntoTheBox() throws Exception {
		Phone.play(0, 0);
		assertTrue(map.tutorial);
		Phone.press(FIRE);
		assertEquals(6, Phone.state());
		Phone.press(STAR);
		Phone.press(FIRE);
		assertEquals(13, Phone.state());
		Phone.press(FIRE);
		assertEquals(3, Phone.state());
		Actor ball = part(0);
		for (int i = 0; i < 4; i++)
			Phone.press(LEFT);
		// Five UP steps leave the ball one step short, and the sixth snaps it onto its mark, so
		// posX equals homeX.
		for (int i = 0; i < 5; i++)
			Phone.press(UP);
		// one step short of the mark the place is still wrong
		assertEquals(3, Phone.state());
		Phone.paint();
		Phone.press(UP);
		assertEquals(15, Phone.state());
		assertEquals(ball.homeX, ball.posX);
		Phone.press(FIRE);
		assertEquals(16, Phone.state());
		Phone.press(POUND);
		assertEquals(4, Phone.state());
		// Enough ticks pass for the ball to reach the box; text 151 is the cleared result, and the
		// box (part 1) is in state 2.
		Phone.ticks(81);
		assertEquals(7, Phone.state());
		assertEquals(GameAssets.getText(151), Phone.field(map, "resultText"));
		assertEquals(2, part(1).state);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		assertEquals(8, Phone.state());
		Phone.press(FIRE);
		assertEquals(1, MapScreen.levelIndex);
		assertEquals(5, Phone.state());
	}

	@Test
	public void toolboxBrowsesAndPicksAPartOrSaysItIsEmpty() throws Exception {
		Phone.puzzle(60, 144, 176, new int[][] { { 7, 40, 40, 0, 0x40 }, { 15, 80, 40, 0, 0x40 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(STAR);
		assertEquals(2, Phone.state());
		Phone.press(RIGHT);
		// The second RIGHT leaves the index at 1, because it stops at the last of the two toolbox
		// parts and does not wrap.
		assertEquals(1, ((Integer) Phone.field(map, "selectedIndex")).intValue());
		Phone.press(RIGHT);
		assertEquals(1, ((Integer) Phone.field(map, "selectedIndex")).intValue());
		Phone.paint();
		Phone.press(FIRE);
		assertEquals(3, Phone.state());
		Actor box = part(1);
		assertSame(box, Phone.field(map, "selected"));
		// Of the 0x60 bits, 0x40 marks a part in the toolbox and 0x20 one the player has placed.
		assertEquals(0x20, box.flags & 0x60);

		Phone.puzzle(61, 144, 176, new int[][] { { 15, 40, 40, 0, 0 } });
		Phone.play(1, 61);
		Phone.press(FIRE);
		Phone.press(STAR);
		// No part carries 0x40, so the candidate list is empty and FIRE only closes the toolbox.
		assertEquals(0, ((Actor[]) Phone.field(map, "candidates")).length);
		Phone.paint();
		Phone.press(FIRE);
		assertEquals(1, Phone.state());

		// a cleat, the one kind with no name to show
		Phone.puzzle(62, 144, 176, new int[][] { { 50, 40, 40, 0, 0x40 } });
		Phone.play(1, 62);
		Phone.press(FIRE);
		Phone.press(STAR);
		Phone.paint();
		Phone.press(FIRE);
		assertEquals(3, Phone.state());
	}

	@Test
	public void placingMovesSizesRotatesAndReturnsAPart() throws Exception {
		// a brick wall in the toolbox and a box standing at 60,60 px
		Phone.puzzle(60, 144, 176, new int[][] { { 3, 40, 40, 0, 0x40 }, { 15, 40, 40, 0, 0 }, { 7, 40, 120, 0, 0x40 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(STAR);
		Phone.press(FIRE);
		Actor wall = part(0);
		int x = wall.posX;
		Phone.press(LEFT);
		// Positions use 8 fractional bits, so one arrow step of 3072 moves the part by 12 px.
		assertEquals(x - 3072, wall.posX);
		Phone.press(RIGHT);
		Phone.press(KEY1);
		assertEquals(1, wall.frame);
		Phone.press(KEY7);
		assertEquals(4, wall.frame);
		assertEquals(3, wall.facing);
		Phone.paint();
		// over the box the frame turns red and the part cannot be confirmed
		while (wall.posY > part(1).posY)
			Phone.press(UP);
		while (wall.posX > part(1).posX)
			Phone.press(LEFT);
		assertNotNull(Phone.field(map, "collidingActor"));
		// A leftSoftKey of -1 means no confirm label is shown while the part overlaps another.
		assertEquals(-1, GameCore.leftSoftKey);
		Phone.press(FIRE);
		assertEquals(3, Phone.state());
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		assertNull(Phone.field(map, "collidingActor"));
		Phone.press(FIRE);
		assertEquals(1, Phone.state());
		// Confirming a placement makes it the part's new home, which a failed run returns to.
		assertEquals(wall.posX, wall.homeX);

		// a second part placed, 3 and 1 pick the next and previous placed part
		Phone.press(STAR);
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(DOWN);
		Phone.press(FIRE);
		Actor ball = part(2);
		assertSame(ball, Phone.field(map, "selected"));
		// With only two placed parts, 3 (next) and 1 (previous) each land on the other part.
		Phone.press(KEY3);
		assertSame(wall, Phone.field(map, "selected"));
		Phone.press(KEY1);
		assertSame(ball, Phone.field(map, "selected"));

		// 9 puts the part back in the toolbox
		Phone.press(FIRE);
		Phone.press(KEY9);
		assertEquals(1, Phone.state());
		// The returned ball has its 0x40 bit back, and the selection falls to the remaining placed
		// part.
		assertEquals(0x40, ball.flags & 0x60);
		assertSame(wall, Phone.field(map, "selected"));
	}

	@Test
	public void placementOffTheMapIsInvalid() throws Exception {
		Phone.puzzle(60, 144, 176, new int[][] { { 7, 40, 40, 0, 0x40 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(STAR);
		Phone.press(FIRE);
		Actor ball = part(0);
		// the ball is stopped 8 px from the edge; one more step would leave the map
		while (ball.posX - ball.radiusX >= 2048)
			Phone.press(LEFT);
		assertTrue(ball.posX - ball.radiusX >= 0);
		assertNull(Phone.field(map, "collidingActor"));
		ball.posX -= 3072;
		Phone.press(DOWN);
		assertNotNull(Phone.field(map, "collidingActor"));
	}

	@Test
	public void everyKindRunsWithItsAnimationsAndTheCameraScrolls() throws Exception {
		// one part of every kind with art on a map larger than the screen, but the kinds other
		// parts make as they run (30, 31, 35, 43, 50); the remote (42) and the springboard (18) are
		// linked to the part after them
		int[][] parts = new int[44][];
		int n = 0;
		// Kinds 0 to 49 without six skipped ones give 44 rows. They are laid out seven to a row at
		// 64 px spacing from 48, so the last one, n = 43, sits at 112,432, inside the 480 px map.
		for (int kind = 0; kind < 50; kind++) {
			if (kind == 2 || kind == 9 || kind == 30 || kind == 31 || kind == 35 || kind == 43)
				continue;
			// The sixth field links a remote or springboard to the index of the row that follows
			// it.
			int link = kind == 42 || kind == 18 ? n + 1 : -1;
			parts[n] = new int[] { kind, 48 + (n % 7) * 64, 48 + (n / 7) * 64, 0, 0, link };
			n++;
		}
		Phone.puzzle(60, 480, 480, parts);
		Phone.play(1, 60);
		Phone.press(FIRE);
		// the '1' and '7' keys' size and turn steps on every part
		for (Actor a = part(0); a != map.getActorHead(); a = a.next) {
			if (a.kind > 50)
				continue;
			// Flag bit 2 allows size frames and bits 1 or 4 allow turns; the loops cap the steps
			// at three and four.
			for (int i = 0; i < 3 && (a.flags & 2) != 0; i++)
				a.nextFrame();
			for (int i = 0; i < 4 && (a.flags & 5) != 0; i++)
				a.advance();
		}
		Phone.press(POUND);
		assertEquals(4, Phone.state());
		for (int i = 0; i < 40; i++) {
			Phone.ticks(1);
			Phone.paint();
		}
		// every part switched on, then on to its next stage (the ball only rides what it hits)
		for (int stage = 2; stage <= 3; stage++) {
			for (Actor a = part(0); a != map.getActorHead(); a = a.next) {
				if (a.kind != 7 && a.state < stage)
					a.setState((byte) stage);
			}
			for (int i = 0; i < 20; i++) {
				Phone.ticks(1);
				Phone.paint();
			}
		}
		// Because the 480 px map is larger than the screen, both axes scroll, and an arrow key
		// moves the camera 24 units during a run.
		assertTrue(MapScreen.scrollX && MapScreen.scrollY);
		int x = MapScreen.cameraX;
		Phone.press(RIGHT);
		assertEquals(x + 24, MapScreen.cameraX);
		// fire ends the run early
		Phone.press(FIRE);
		assertEquals(7, Phone.state());
	}

	@Test
	public void aFailedRunPutsThePartsBackHome() throws Exception {
		// a goal box nothing reaches, and the player's ball beside it
		Phone.puzzle(60, 144, 176, new int[][] { { 15, 40, 120, 0, 0x80 }, { 7, 100, 40, 0, 0x20 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(POUND);
		// One tick past the level's limit ends the run unsolved, which shows text 62.
		Phone.ticks(MapScreen.levelTable[60 * 3 + 2] + 1);
		assertEquals(7, Phone.state());
		assertEquals(GameAssets.getText(62), Phone.field(map, "resultText"));
		Actor ball = part(1);
		assertTrue(ball.posY > ball.homeY);
		Phone.press(FIRE);
		assertEquals(1, Phone.state());
		assertEquals(ball.homeY, ball.posY);
	}

	@Test
	public void aClearedRunReplaysThenRatesRecordsAndGoesOn() throws Exception {
		// four levels cleared at the first try before: this one makes the grade 2
		MapScreen.roundCounts[0] = 3;
		Phone.puzzle(5, 144, 176, new int[][] { { 15, 40, 120, 0, 0 } });
		Phone.play(0, 5);
		Phone.press(FIRE);
		Phone.press(POUND);
		Phone.ticks(61);
		assertEquals(GameAssets.getText(151), Phone.field(map, "resultText"));
		Phone.press(FIRE);
		assertEquals(10, Phone.state());
		// State 10 offers a replay with text 114: FIRE runs the machine again and the right soft
		// key goes on to the grade.
		assertEquals(GameAssets.getText(114), Phone.field(map, "resultText"));
		// fire runs the machine again, and the end of that run asks again
		Phone.press(FIRE);
		assertEquals(4, Phone.state());
		Phone.ticks(61);
		assertEquals(10, Phone.state());
		Phone.press(RIGHT_SOFT);
		assertEquals(8, Phone.state());
		long shown = ((Long) Phone.field(map, "gradeShowTime")).longValue();
		// The grade appears only after a delay of more than 900 ms from now.
		assertTrue(shown > GameEngine.getTime() + 900);
		Phone.paint();
		assertEquals(2, MapScreen.bestGrade);
		assertEquals(3, MapScreen.unlockedBackgrounds);
		assertEquals(3, MapScreen.unlockedTracks);
		assertEquals(6, MapScreen.currentRound);
		Phone.press(FIRE);
		assertEquals(9, Phone.state());
		Phone.paint();
		Phone.press(FIRE);
		assertEquals(6, MapScreen.levelIndex);
		assertEquals(5, Phone.state());
	}

	@Test
	public void afterTheLastStoryLevelTheMenuOpens() throws Exception {
		Phone.puzzle(59, 144, 176, new int[][] { { 15, 40, 120, 0, 0 } });
		Phone.play(0, 59);
		Phone.press(FIRE);
		Phone.press(POUND);
		Phone.ticks(MapScreen.levelTable[59 * 3 + 2] + 1);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		Phone.press(FIRE);
		// Row 59 is the last story level, so instead of going to row 60 the screen shows text 51
		// and then opens menu page 10.
		assertEquals(11, Phone.state());
		assertEquals(GameAssets.getText(51), ((String[]) Phone.field(map, "messageLines"))[0]);
		Phone.paint();
		Phone.press(FIRE);
		assertEquals(1, GameEngine.screen);
		assertEquals(10, GameCore.page);
	}

	@Test
	public void pauseMenuTogglesSoundShowsTheGoalAndLeavesBehindItsWarnings() throws Exception {
		Phone.puzzle(60, 144, 176, new int[][] { { 7, 40, 40, 0, 0x40 } });
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		assertTrue(MapScreen.paused);
		Phone.press(DOWN);
		boolean sound = GameEngine.soundOn;
		Phone.press(FIRE);
		assertEquals(!sound, GameEngine.soundOn);
		Phone.press(DOWN);
		Phone.press(FIRE);
		// The pause menu's entries open the panels with indices 82, 80 and 81, and the right soft
		// key returns to the list at index 3.
		assertEquals(82, ((Integer) Phone.field(map, "menuIndex")).intValue());
		Phone.paint();
		Phone.press(FIRE);
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(80, ((Integer) Phone.field(map, "menuIndex")).intValue());
		Phone.press(RIGHT_SOFT);
		assertEquals(3, ((Integer) Phone.field(map, "menuIndex")).intValue());
		Phone.press(DOWN);
		Phone.press(FIRE);
		assertEquals(81, ((Integer) Phone.field(map, "menuIndex")).intValue());
		Phone.press(RIGHT_SOFT);
		Phone.press(UP);
		Phone.press(FIRE);
		Phone.press(FIRE);
		assertEquals(1, GameEngine.screen);
		assertEquals(7, GameCore.page);

		// The same exit keys pressed from a freshly opened pause end on screen 4 instead of page
		// 7.
		Phone.play(1, 60);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		Phone.press(UP);
		Phone.press(FIRE);
		Phone.press(FIRE);
		assertEquals(4, GameEngine.screen);
	}
}
