/*
 * Runs the menu pages one tick per key press, through the same step the game's loop calls. It
 * checks where each row leads: the main menu's pages and back, continuing or restarting the story
 * behind its warning, and a free-mode puzzle that gets marked. It also covers options that only
 * choose unlocked entries, the help page's scrolling and the exit question. Menu state is static,
 * so each check rests on the page and row the presses before it left.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The menus' jobs, through the keys, as the game's loop runs them.
 */
public class MenuTest {
	/**
	 * Through GameEngine.keyBit, LEFT gives bit 1 and RIGHT bit 2, which on the options page step
	 * a list by -1 and +1.
	 */
	static final int FIRE = -5, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, POUND = 35;

	@Before
	public void boot() throws Exception {
		Phone.boot();
		GameEngine.progressLocked = false;
		GameEngine.nextScreen = 1;
		GameEngine.nextScreenArg = 7;
		// This tick applies nextScreen and opens page 7 with its first row highlighted.
		GameEngine.step();
	}

	/**
	 * Every open resets the highlight to the first row, so downs counts rows from the top of the
	 * page now shown.
	 */
	static void choose(int downs) {
		for (int i = 0; i < downs; i++)
			Phone.press(DOWN);
		Phone.press(FIRE);
	}

	@Test
	public void mainMenuOpensEveryPageAndBackReturnsToIt() {
		int[] pages = { 8, 15, 12, 11, 10, 13 };
		for (int i = 0; i < pages.length; i++) {
			choose(i);
			assertEquals(pages[i], GameCore.page);
			assertEquals(4, GameCore.rightSoftKey);
			Phone.paint();
			Phone.press(RIGHT_SOFT);
			assertEquals(7, GameCore.page);
		}
		Phone.paint();
	}

	@Test
	public void storyContinuesOrStartsAgainBehindItsWarning() {
		MapScreen.currentRound = 3;
		MapScreen.roundCounts[0] = 2;
		choose(0);
		choose(0);
		assertEquals(2, GameEngine.screen);
		assertEquals(0, MapScreen.gameMode);
		assertEquals(3, MapScreen.levelIndex);

		GameEngine.nextScreen = 1;
		GameEngine.step();
		// With currentRound 3, under 60, page 8 lists continue then start again; row 1 leads to
		// warning page 9, whose row 1 goes back to page 8.
		choose(0);
		choose(1);
		assertEquals(9, GameCore.page);
		choose(1);
		assertEquals(8, GameCore.page);
		choose(1);
		// locked, starting again keeps the progress
		GameEngine.progressLocked = true;
		choose(0);
		assertEquals(3, MapScreen.levelIndex);
		assertEquals(2, MapScreen.roundCounts[0]);

		GameEngine.progressLocked = false;
		GameEngine.nextScreen = 1;
		GameEngine.step();
		choose(0);
		choose(1);
		choose(0);
		assertEquals(2, GameEngine.screen);
		assertEquals(0, MapScreen.levelIndex);
		assertEquals(0, MapScreen.roundCounts[0]);
	}

	@Test
	public void freeModePlaysARowAndMarksItOnceCleared() throws Exception {
		Phone.puzzle(62, 144, 176, new int[0][]);
		choose(1);
		choose(2);
		assertEquals(2, GameEngine.screen);
		assertEquals(62, MapScreen.levelIndex);
		assertTrue(MapScreen.gameMode != 0);
		Phone.press(FIRE);
		Phone.press(POUND);
		Phone.ticks(MapScreen.levelTable[62 * 3 + 2] + 1);
		Phone.press(FIRE);
		Phone.press(RIGHT_SOFT);
		Phone.press(FIRE);
		assertEquals(1, GameEngine.screen);
		assertEquals(15, GameCore.page);
		// Row 2 was played, and paint marks row i when bit 1 << i is set, so the mark is 4.
		assertEquals(4, MapScreen.earnedStars);
		Phone.paint();
	}

	@Test
	public void optionsChooseOnlyUnlockedBackgroundsAndTracks() {
		MapScreen.unlockedBackgrounds = 2;
		MapScreen.unlockedTracks = 1;
		choose(2);
		boolean sound = GameEngine.soundOn;
		Phone.press(FIRE);
		assertEquals(!sound, GameEngine.soundOn);
		Phone.press(LEFT);
		assertEquals(sound, GameEngine.soundOn);

		Phone.press(DOWN);
		Phone.press(RIGHT);
		assertEquals(1, GameCore.chosenBackground);
		Phone.press(RIGHT);
		// Background 2 is past the two unlocked, so it is only shown and the choice stays at 1.
		assertEquals(1, GameCore.chosenBackground);
		Phone.paint();
		// back past the first entry comes round to the last, which is locked too
		Phone.press(LEFT);
		Phone.press(LEFT);
		Phone.press(LEFT);
		assertEquals(0, GameCore.chosenBackground);

		Phone.press(DOWN);
		Phone.press(RIGHT);
		assertEquals(0, GameCore.chosenTrack);
		MapScreen.unlockedTracks = 11;
		Phone.press(RIGHT);
		// The shown track was 1, locked at the time; with all 11 unlocked, the next step lands on
		// track 2 and chooses it.
		assertEquals(2, GameCore.chosenTrack);
	}

	@Test
	public void helpScrollsToItsLastLineAndBack() throws Exception {
		choose(3);
		int lines = GameEngine.wrapText(GameAssets.getText(58), 180).length;
		for (int i = 0; i < lines; i++)
			Phone.press(DOWN);
		int top = ((Integer) Phone.field(null, "top")).intValue();
		// the last line shows at the bottom, and no further
		assertTrue(top > 0 && top < lines - 5);
		Phone.press(DOWN);
		assertEquals(top, ((Integer) Phone.field(null, "top")).intValue());
		Phone.paint();
		for (int i = 0; i < top; i++)
			Phone.press(UP);
		assertEquals(0, ((Integer) Phone.field(null, "top")).intValue());
		Phone.press(FIRE);
		assertEquals(7, GameCore.page);
	}

	@Test
	public void exitAsksFirst() {
		choose(5);
		choose(1);
		assertEquals(7, GameCore.page);
		choose(5);
		choose(0);
		assertEquals(4, GameEngine.screen);
	}
}
