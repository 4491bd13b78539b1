import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet on MicroEmulator's headless host, then restarts it through startApp before
 * each test with empty record stores. The view's timer is stopped, so tests move time with tick.
 */
public abstract class GameHarness {
	static GameMidlet midlet;
	GameView game;

	@Before
	public void startGame() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
			midlet = GameMidlet.instance;
			GameScreen.game.shutdown();
		}
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
		GameMidlet.instance = null;
		midlet.startApp();
		game = GameScreen.game;
		game.shutdown();
		waitFor(game);
		// the timer may have ticked once or twice before it stopped
		((MenuScreen) game.currentScreen).elapsed = 0;
	}

	/** Waits until d is on the display; setCurrent takes effect on the event thread. */
	void waitFor(Displayable d) throws InterruptedException {
		for (int i = 0; i < 500 && game.display.getCurrent() != d; i++)
			Thread.sleep(10);
		if (game.display.getCurrent() != d)
			throw new AssertionError("not shown: " + d + ", shown: " + game.display.getCurrent());
	}

	void tick(int times) {
		for (int i = 0; i < times; i++)
			game.tick();
	}

	/** Ticks until the screen is no longer the loading screen that a worker thread fills. */
	void tickPastLoading() throws InterruptedException {
		for (int i = 0; i < 1000 && game.currentScreen instanceof LoadingScreen; i++) {
			game.tick();
			Thread.sleep(2);
		}
	}

	/** Presses and holds a key for the given ticks, then releases it. */
	void hold(int keyCode, int ticks) {
		game.keyPressed(keyCode);
		tick(ticks);
		game.keyReleased(keyCode);
	}

	/** Presses and releases a key around one tick. */
	void key(int keyCode) {
		hold(keyCode, 1);
	}
}
