import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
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
		restart();
	}

	/** Starts the game again as the phone does, keeping the record stores. */
	void restart() throws Exception {
		GameMidlet.instance = null;
		midlet.startApp();
		game = GameScreen.game;
		game.shutdown();
		waitFor(game);
		// the timer may have ticked once or twice before it stopped
		((MenuScreen) game.currentScreen).elapsed = 0;
	}

	/**
	 * Waits until d is on the display; setCurrent takes effect on the event thread, which then
	 * queues the hide and show notices that clear the held keys, so those are waited for too.
	 */
	void waitFor(Displayable d) throws InterruptedException {
		for (int i = 0; i < 500 && game.display.getCurrent() != d; i++)
			Thread.sleep(10);
		if (game.display.getCurrent() != d)
			throw new AssertionError("not shown: " + d + ", shown: " + game.display.getCurrent());
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			game.display.callSerially(done::countDown);
			done.await(5, TimeUnit.SECONDS);
		}
	}

	/** Waits until the display leaves d, and returns what it shows then. */
	Displayable waitPast(Displayable d) throws InterruptedException {
		for (int i = 0; i < 500 && game.display.getCurrent() == d; i++)
			Thread.sleep(10);
		return game.display.getCurrent();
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

	/** Ticks until the condition holds, at most the given ticks; returns whether it held. */
	boolean tickUntil(java.util.function.BooleanSupplier condition, int most) {
		for (int i = 0; i < most && !condition.getAsBoolean(); i++)
			game.tick();
		return condition.getAsBoolean();
	}

	/** Takes the ghosts off the level, so that play goes on undisturbed. */
	void removeGhosts(LevelScreen level) {
		for (int i = 0; i < level.ghosts.size(); i++) {
			level.animated.removeElement(level.ghosts.elementAt(i));
			game.removeSprite((FrameSprite) level.ghosts.elementAt(i));
		}
		level.ghosts.removeAllElements();
	}

	/** Takes every pellet of the level as the player does on reaching it. */
	void takeAllPellets(LevelScreen level) {
		for (int col = 0; col < level.mapColumns; col++)
			for (int row = 0; row < level.mapRows; row++)
				level.collectTile(col, row);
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

	int keyOf(int gameAction) {
		return game.getKeyCode(gameAction);
	}

	/** Leaves the splash and opens the main menu with the left soft key. */
	MenuScreen openMenu() throws Exception {
		MenuScreen menu = (MenuScreen) game.currentScreen;
		tick(30);
		key(GameView.KEY_SOFTKEY1);
		waitFor(MenuScreen.mainMenu);
		return menu;
	}

	/** Picks an item of a list as the phone's select key does, through the list's listener. */
	void choose(CommandListener listener, List list, int item) {
		list.setSelectedIndex(item, true);
		listener.commandAction(List.SELECT_COMMAND, list);
	}

	/** Opens the world map of a level from level select's way in, then plays the level. */
	LevelScreen playLevel(int level) throws Exception {
		game.currentScreen = new WorldMap(level, null);
		game.display.setCurrent(game);
		waitFor(game);
		key(keyOf(Canvas.FIRE));
		tickPastLoading();
		LevelScreen screen = (LevelScreen) game.currentScreen;
		tick(20);
		return screen;
	}

	/** The listener that the display hands a displayable's commands to. */
	static CommandListener listenerOf(Displayable d) throws Exception {
		java.lang.reflect.Method get = Displayable.class.getDeclaredMethod("getCommandListener");
		get.setAccessible(true);
		return (CommandListener) get.invoke(d);
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
