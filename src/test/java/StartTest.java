import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theEmulatorStartsTheGameCanvasBehindTheFeeNotice() throws Exception {
		Phone.boot();
		assertTrue(Phone.fee.isShown() || Phone.current() == Phone.fee);
		// "否" on the fee notice goes on to the game
		Phone.fee.keyPressed(-7);
		for (int i = 0; i < 100 && GameEngine.screen != 1; i++)
			Thread.sleep(50);
		assertSame(Phone.engine, Phone.current());
		assertEquals(1, GameEngine.screen);
		assertEquals(7, GameCore.page);
	}
}
