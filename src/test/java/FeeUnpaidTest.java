import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The fee screen at start-up, with the billing stand-in, which never pays.
 */
public class FeeUnpaidTest {
	static Graphics g;

	static void waitForMenu(AppCanvas fee) throws Exception {
		// Each attempt starts at the session's start stage with a countdown of 30.
		assertEquals(fee.session.stageStart, fee.session.getState());
		assertEquals(30, fee.countdown);
		// Runs refreshTask by hand instead of waiting on a timer; the loop ends only once run has
		// brought the countdown to 0.
		while (fee.countdown > 0)
			fee.refreshTask.run();
		// Polls up to 250 times 20 ms, about five seconds, for the session to reach its menu
		// stage.
		for (int i = 0; i < 250 && fee.session.getState() != fee.session.stageMenu; i++)
			Thread.sleep(20);
		assertEquals(fee.session.stageMenu, fee.session.getState());
		fee.paint(g);
	}

	@Test
	public void anAttemptEndsUnpaidAndTheGameGoesOnLocked() throws Exception {
		Phone.boot();
		g = Image.createImage(240, 320).getGraphics();
		AppCanvas fee = Phone.fee;
		fee.paint(g);
		// a tap on "是"
		fee.pointerPressed(8, fee.getHeight() - 4);
		assertEquals(fee.modeOne, fee.state);
		fee.paint(g);
		waitForMenu(fee);
		assertEquals("返回", fee.menuItems[1]);
		// retry, by key
		fee.keyPressed(-5);
		waitForMenu(fee);
		// back, by a tap on its row
		fee.pointerPressed(120, fee.getHeight() / 2 + fee.font.getHeight() + fee.font.getHeight() / 2);
		for (int i = 0; i < 250 && GameEngine.screen != 1; i++)
			Thread.sleep(20);
		assertEquals(1, GameEngine.screen);
		assertSame(Phone.engine, Phone.current());
		assertTrue(GameEngine.progressLocked);
		assertEquals(1, MapScreen.unlockedBackgrounds);
	}

	@Test
	public void upAndDownScrollALongNotice() throws Exception {
		Phone.boot();
		g = Image.createImage(240, 320).getGraphics();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
			text.append("本游戏需激活&。");
		AppCanvas notice = new AppCanvas(FeeActivator.midlet, Phone.engine, text.toString(), -6, -7, -5);
		notice.state = notice.modeTwo;
		notice.paint(g);
		assertTrue(notice.lines.length > notice.maxLines);
		notice.keyPressed(-2);
		notice.keyPressed(-2);
		assertEquals(2, notice.textLineNum);
		notice.keyPressed(-1);
		assertEquals(1, notice.textLineNum);
		for (int i = 0; i < notice.lines.length; i++)
			notice.keyPressed(-2);
		// However many downs are pressed, textLineNum stops at lines.length - maxLines.
		assertEquals(notice.lines.length - notice.maxLines, notice.textLineNum);
	}
}
