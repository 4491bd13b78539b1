/*
 * Plays levels through the harness's ticks and held keys, checking positions, modes and tiles, the
 * score, lives, the level clock and the stored progress after each step. Most tests begin with
 * start, which caches the key codes of the five game actions and enters a level from the world
 * map. Several tests remove the ghosts or place actors by hand so that each path is fixed. A last
 * test swaps in a screen whose update throws, and checks that the failure reaches the display as
 * an alert.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** From the world map into a level, and what happens there. */
public class PlayTest extends GameHarness {
	int up, down, left, right, fire;

	/**
	 * Returns only once the player is in mode 0, the mode that the walking checks below begin
	 * from.
	 */
	LevelScreen start(int level) throws Exception {
		up = keyOf(Canvas.UP);
		down = keyOf(Canvas.DOWN);
		left = keyOf(Canvas.LEFT);
		right = keyOf(Canvas.RIGHT);
		fire = keyOf(Canvas.FIRE);
		LevelScreen screen = playLevel(level);
		tick(1);
		assertEquals(0, screen.player.mode);
		return screen;
	}

	@Test
	public void aKeyOnTheWorldMapLoadsTheLevel() throws Exception {
		MenuScreen menu = openMenu();
		choose(menu, MenuScreen.mainMenu, 0);
		tickPastLoading();
		// The second soft key skips the story that a new game opens, so fire then acts on the
		// world map.
		key(GameView.KEY_SOFTKEY2);
		key(keyOf(Canvas.FIRE));
		assertTrue(game.currentScreen instanceof LoadingScreen);
		tickPastLoading();
		LevelScreen level = (LevelScreen) game.currentScreen;
		assertEquals(0, ((Short) field(level, "levelNumber")).intValue());
		// After loading, the level stays in state 4 for nineteen ticks and enters state 1 on the
		// twentieth.
		tick(19);
		assertEquals(4, level.gameState);
		tick(1);
		assertEquals(1, level.gameState);
	}

	@Test
	public void walkClimbHangFallCollectAndDig() throws Exception {
		LevelScreen level = start(0);
		removeGhosts(level);
		PlayerSprite player = level.player;
		// Fire starts a dig in mode 4; four ticks later tile [0][2] is a hole, and two ticks after
		// that the player is back in mode 0.
		key(fire);
		assertEquals(4, player.mode);
		tick(4);
		assertEquals(LevelScreen.holeTile, level.tileMap[0][2]);
		tick(2);
		assertEquals(0, player.mode);

		// Nine ticks of walking right carry the player to x 48 over one pellet, so the score is
		// 2500 and six pellets are left.
		hold(right, 9);
		assertEquals(48, player.posX);
		assertEquals(2500, LevelScreen.score);
		assertEquals(6, ((Short) field(level, "pelletsRemaining")).intValue());
		hold(down, 20);
		assertEquals(80, player.posY);
		assertEquals(1, player.mode);
		hold(up, 8);
		assertEquals(48, player.posY);
		// Four ticks right reach x 64 in mode 3. One tick of down then gives mode 2, and within
		// eight ticks the player lands at y 80 in mode 0 with a second pellet, 5000 in all.
		hold(right, 4);
		assertEquals(64, player.posX);
		assertEquals(3, player.mode);
		hold(down, 1);
		assertEquals(2, player.mode);
		tick(8);
		assertEquals(80, player.posY);
		assertEquals(0, player.mode);
		assertEquals(5000, LevelScreen.score);

		// The dug tile refills by itself within 100 ticks, and afterwards twenty ticks take
		// exactly one unit off the clock.
		assertTrue(tickUntil(() -> level.tileMap[0][2] == 0, 100));
		int time = level.timeRemaining;
		tick(20);
		assertEquals(time - 1, level.timeRemaining);
	}

	@Test
	public void ghostsChaseFallIntoHolesAndKill() throws Exception {
		LevelScreen level = start(0);
		// A seeded Random makes the ghost's choices repeat, so the direction 8 and the tile
		// positions asserted below hold on every run.
		level.random = new Random(1);
		Ghost ghost = (Ghost) level.ghosts.elementAt(0);
		PlayerSprite player = level.player;
		player.setPosition(64, 16);
		key(fire);
		assertEquals(80, player.posX);
		ghost.setPosition(16, 16);
		ghost.nextDirection = -1;
		tick(1);
		assertEquals(8, ghost.nextDirection);
		// The ghost first picks up a tile, which leaves [2][1] empty. It then falls into the hole,
		// which turns [4][2] into trappedTile, puts 7 in [4][1] and scores 500.
		assertTrue(tickUntil(() -> ghost.carriedTile >= 0, 20));
		assertEquals(LevelScreen.emptyTile, level.tileMap[2][1]);
		int score = LevelScreen.score;
		assertTrue(tickUntil(() -> ghost.mode == 4, 40));
		assertEquals(LevelScreen.trappedTile, level.tileMap[4][2]);
		assertEquals(7, level.tileMap[4][1]);
		assertEquals(score + 500, LevelScreen.score);
		long fell = level.currentTime;
		assertTrue(tickUntil(() -> ghost.mode == 5, 100));
		// The ghost reaches mode 5 no more than 1550 of the level's time after its fall.
		assertTrue(level.currentTime - fell <= 1550);

		// The ghost then kills the player: state 3 with one life left, then thirty ticks later
		// state 4 with the player back at x 16.
		assertTrue(tickUntil(() -> level.gameState == 3, 300));
		assertEquals(1, level.lives);
		tick(30);
		assertEquals(4, level.gameState);
		assertEquals(16, level.player.posX);

		tick(21);
		removeGhosts(level);
		// The player is read again, so the steps below use the player that the level holds after
		// the restart.
		player = level.player;
		key(fire);
		tick(6);
		// Digging and walking left leave the player at y 32, and with no ghost on the level the
		// last life is still lost within 300 ticks.
		hold(left, 4);
		tick(4);
		assertEquals(32, player.posY);
		assertTrue(tickUntil(() -> level.gameState == 3, 300));
		assertEquals(0, level.lives);
	}

	@Test
	public void aGhostFallingThroughAGapInTheFloorStaysAtTheBottom() throws Exception {
		LevelScreen level = start(0);
		Ghost ghost = (Ghost) level.ghosts.elementAt(0);
		// With tile [5][6] emptied, a ghost set falling in mode 3 at (80, 64) reaches mode 4 and
		// turns that tile into trappedTile.
		level.tileMap[5][6] = LevelScreen.emptyTile;
		ghost.setPosition(80, 64);
		ghost.mode = 3;
		assertTrue(tickUntil(() -> ghost.mode == 4, 20));
		assertEquals(LevelScreen.trappedTile, level.tileMap[5][6]);
		tick(5);
		// waitFor confirms that the game is still on the display, and the ghost is still in mode 4
		// five ticks later.
		waitFor(game);
		assertEquals(4, ghost.mode);
	}

	@Test
	public void theDoorEndsTheLevelAndSavesTheProgress() throws Exception {
		LevelScreen level = start(0);
		removeGhosts(level);
		takeAllPellets(level);
		assertTrue(game.sprites.contains(level.doorSign));
		level.player.setPosition(80, 16);
		level.player.direction = 8;
		// With every pellet taken, four ticks of walking right from (80, 16) reach the door and
		// put the level in state 6.
		hold(right, 4);
		assertEquals(6, level.gameState);
		int time = level.timeRemaining;
		assertTrue(tickUntil(() -> game.currentScreen instanceof WorldMap, 200));
		// The score is seven pellets at 2500 each plus 500 for each unit of time left; with 100
		// units left that is 17500 + 50000 = 67500.
		assertEquals(7 * 2500 + time * 500, LevelScreen.score);
		assertEquals(1, field(game.currentScreen, "level"));
		assertEquals(1, LevelProgress.maxLevel);
		RecordStore levels = RecordStore.openRecordStore("levels", false);
		assertEquals(1, levels.getRecord(1)[0]);
		levels.closeRecordStore();
		// Fire on the world map reuses the same LevelScreen object, now holding level 1 with
		// twelve columns.
		key(fire);
		assertSame(level, game.currentScreen);
		assertEquals(12, level.mapColumns);
	}

	@Test
	public void theBonusLevelGivesALifeAndLeadsOn() throws Exception {
		LevelScreen level = start(3);
		// On level 3, stepping right at (208, 16) leads into level 14, the bonus level; at (96,
		// 464) the player gains a third life and secretPos becomes null.
		level.player.setPosition(208, 16);
		level.player.direction = 8;
		hold(right, 4);
		assertEquals(14, ((Short) field(level, "levelNumber")).intValue());
		tick(21);
		level.player.setPosition(96, 464);
		level.player.direction = 8;
		hold(right, 4);
		assertEquals(3, level.lives);
		assertNull(level.secretPos);
		level.player.direction = 4;
		hold(left, 28);
		assertEquals(6, level.gameState);
		Font title = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// String 30 must fit in 128 pixels in the bold medium system font.
		assertTrue(title.stringWidth(Strings.get(30)) <= 128);
		// The expected total adds 500 for each unit of time left, taken before the level moves on.
		// Level 4 then starts with ten columns, the player at x 16, 200 units of time, and
		// maxLevel 4.
		int score = LevelScreen.score + level.timeRemaining * 500;
		assertTrue(tickUntil(() -> level.gameState == 4, 200));
		assertEquals(4, ((Short) field(level, "levelNumber")).intValue());
		assertEquals(10, level.mapColumns);
		assertEquals(16, level.player.posX);
		assertEquals(200, level.timeRemaining);
		assertEquals(score, LevelScreen.score);
		assertEquals(4, LevelProgress.maxLevel);
	}

	@Test
	public void gameOverAsksForANameAndKeepsTheScore() throws Exception {
		LevelScreen level = start(0);
		// Collecting tile (2, 1) gives the 2500 points that the reread table must hold at its top.
		level.collectTile(2, 1);
		level.lives = 0;
		Ghost ghost = (Ghost) level.ghosts.elementAt(0);
		ghost.setPosition(level.player.posX, level.player.posY);
		assertTrue(tickUntil(() -> level.gameState == 3, 100));
		tick(5);
		// State 3 holds through five ticks, and only fire opens the name form.
		assertEquals(3, level.gameState);
		key(fire);
		assertTrue(waitPast(game) instanceof Form);
		HighScoreScreen table = game.highScores;
		// An empty name is stored as a single space, which the new HighScoreScreen reads back.
		table.nameField.setString("");
		table.commandAction((Command) field(table, "okCommand"), game.display.getCurrent());
		waitFor(game);
		assertSame(table, game.currentScreen);
		HighScoreScreen reread = new HighScoreScreen();
		assertEquals(" ", reread.names[0]);
		assertEquals(2500, reread.scores[0]);
		key(fire);
		waitFor(MenuScreen.mainMenu);
	}

	@Test
	public void theSoftKeyOpensTheMenuAndBackResumes() throws Exception {
		LevelScreen level = start(0);
		key(GameView.KEY_SOFTKEY1);
		waitFor(MenuScreen.mainMenu);
		long time = level.currentTime;
		// While the menu shows, ticks do not move the level's clock; after back, five ticks add
		// 250, fifty per tick, and play resumes in state 1.
		tick(5);
		assertEquals(time, level.currentTime);
		level.commandAction(LevelScreen.backCommand, MenuScreen.mainMenu);
		waitFor(game);
		tick(5);
		assertEquals(time + 250, level.currentTime);
		assertEquals(1, level.gameState);
	}

	@Test
	public void aFailingUpdateStopsTheGameWithAnAlert() throws Exception {
		// This screen throws on its first update, and one tick is enough for the display to move
		// to an Alert whose text holds the exception's message.
		game.currentScreen = new GameScreen() {
			public void update() throws Exception {
				throw new Exception("broken screen");
			}

			public void draw(Graphics g) {
			}
		};
		tick(1);
		Alert alert = (Alert) waitPast(game);
		assertTrue(alert.getString().indexOf("broken screen") >= 0);
	}
}
