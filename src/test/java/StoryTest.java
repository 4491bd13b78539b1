/*
 * Plays the cutscenes by pressing the first soft key until the story leaves the screen, recording
 * each state in the order it first appears, then checks where the game lands. The finale test goes
 * on through the name form and the menu and back into the first level.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The cutscenes: the story from the menu, and the finale after the last level. */
public class StoryTest extends GameHarness {
	/**
	 * At most 100 presses are made, so a story that never ends fails the sequence check instead of
	 * hanging the test.
	 */
	Vector playStory(StoryScene story) throws Exception {
		Vector states = new Vector();
		for (int i = 0; i < 100 && game.currentScreen == story; i++) {
			Object state = field(story, "state");
			if (!states.contains(state))
				states.addElement(state);
			key(GameView.KEY_SOFTKEY1);
		}
		return states;
	}

	@Test
	public void newGamePlaysTheStoryAndEndsOnTheWorldMap() throws Exception {
		MenuScreen menu = openMenu();
		choose(menu, MenuScreen.mainMenu, 0);
		waitFor(game);
		tickPastLoading();
		assertEquals("[0, 4, 1, 5, 2, 6, 3]", playStory((StoryScene) game.currentScreen).toString());
		assertTrue(game.currentScreen instanceof WorldMap);
		assertEquals(0, field(game.currentScreen, "level"));

		// The new scene is not kept; after loading, the second soft key skips straight to the
		// world map.
		new StoryScene((byte) 0);
		tickPastLoading();
		key(GameView.KEY_SOFTKEY2);
		assertTrue(game.currentScreen instanceof WorldMap);
	}

	@Test
	public void finishingTheLastLevelRunsTheFinale() throws Exception {
		LevelScreen level = playLevel(13);
		removeGhosts(level);
		takeAllPellets(level);
		// The door's position is read from the level, so the player is placed on it without
		// walking; the world map at level 14 then gives way to the finale's loading screen.
		level.player.setPosition((Short) field(level, "doorX"), (Short) field(level, "doorY"));
		assertTrue(tickUntil(() -> game.currentScreen instanceof WorldMap, 400));
		assertEquals(14, field(game.currentScreen, "level"));
		assertTrue(tickUntil(() -> game.currentScreen instanceof LoadingScreen, 100));
		tickPastLoading();
		assertEquals("[7, 8]", playStory((StoryScene) game.currentScreen).toString());
		assertTrue(waitPast(game) instanceof Form);
		assertSame(game.highScores, game.currentScreen);
		assertEquals(LevelScreen.score, game.highScores.scores[0]);

		HighScoreScreen table = game.highScores;
		table.commandAction((Command) field(table, "okCommand"), game.display.getCurrent());
		waitFor(game);
		key(keyOf(Canvas.FIRE));
		waitFor(MenuScreen.mainMenu);
		// The listener is read from the list, because this test holds no MenuScreen of its own.
		choose(listenerOf(MenuScreen.mainMenu), MenuScreen.mainMenu, 1);
		List levels = (List) waitPast(MenuScreen.mainMenu);
		choose(listenerOf(levels), levels, 0);
		waitFor(game);
		key(keyOf(Canvas.FIRE));
		tickPastLoading();
		LevelScreen first = (LevelScreen) game.currentScreen;
		// After the finale, level select's first item starts level 0 again, in state 1 after
		// twenty ticks.
		assertEquals((short) 0, field(first, "levelNumber"));
		tick(20);
		assertEquals(1, first.gameState);
	}
}
