import static org.junit.Assert.*;

import org.junit.Test;

public class FeePaidTest {
	@Test
	public void aPaidActivationRaisesEveryLimit() throws Exception {
		Phone.boot();
		AppCanvas fee = Phone.fee;
		fee.keyPressed(-5);
		// the billing stand-in never pays; only this test puts its session in the paid stage
		fee.session.setStage(fee.session.stageAgreement);
		fee.keyPressed(-5);
		for (int i = 0; i < 250 && GameEngine.screen != 1; i++)
			Thread.sleep(20);
		assertEquals(1, GameEngine.screen);
		assertFalse(GameEngine.progressLocked);
		assertEquals(GameCore.backgrounds.length, MapScreen.unlockedBackgrounds);
		assertEquals(GameCore.musicTracks.length, MapScreen.unlockedTracks);
		assertEquals(60, MapScreen.bestRound);
	}
}
