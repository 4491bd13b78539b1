/*
 * Checks the small rules that the game's larger behaviour rests on, each on a freshly restarted
 * game. They cover key bits, actor collision margins, text wrapping, high-score order, extra lives
 * from score, camera limits, string placeholders and resource reloading. Most tests call one
 * method directly and compare exact numbers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends GameHarness {
	@Test
	public void keysSetAndClearTheirOwnBits() {
		game.keyPressed(keyOf(Canvas.UP));
		game.keyPressed(keyOf(Canvas.FIRE));
		// UP and FIRE together give 17. After FIRE is released the state is 1 + 256, which shows
		// that UP is bit 1 and FIRE bit 16; the second soft key adds 2048 and key 7 adds 256.
		assertEquals(17, game.keyState);
		game.keyPressed(GameView.KEY_SOFTKEY2);
		game.keyPressed(Canvas.KEY_NUM7);
		assertEquals(17 + 2048 + 256, game.keyState);
		game.keyReleased(keyOf(Canvas.FIRE));
		game.keyReleased(GameView.KEY_SOFTKEY2);
		assertEquals(1 + 256, game.keyState);
		// Releasing a key that is already up leaves the state unchanged.
		game.keyReleased(keyOf(Canvas.FIRE));
		assertEquals(1 + 256, game.keyState);
	}

	@Test
	public void actorsTouchInsideTheirMargins() throws Exception {
		LevelScreen level = playLevel(0);
		Actor player = level.player, ghost = (Actor) level.ghosts.elementAt(0);
		// Each row holds an x offset, a y offset and whether the actors should touch. At 13 pixels
		// apart they touch and at 14 they do not, and each case is checked both ways.
		int[][] offsets = {{13, 0, 1}, {14, 0, 0}, {-13, 0, 1}, {-14, 0, 0}, {0, 13, 1}, {0, -14, 0}, {13, 13, 1}};
		for (int i = 0; i < offsets.length; i++) {
			player.setPosition(32, 32);
			ghost.setPosition(32 + offsets[i][0], 32 + offsets[i][1]);
			assertEquals("offset " + i, offsets[i][2] == 1, player.collidesWith(ghost));
			assertEquals("offset " + i, offsets[i][2] == 1, ghost.collidesWith(player));
		}
	}

	@Test
	public void textWrapsAtSpacesNewlinesAndInsideLongWords() {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int two = font.stringWidth("aa bb");
		assertArrayEquals(new String[] {"aa bb"}, StoryScene.wrapText("aa bb", two, font));
		assertArrayEquals(new String[] {"aa bb", "cc"}, StoryScene.wrapText("aa bb cc", two, font));
		assertArrayEquals(new String[] {"aa", "bb"}, StoryScene.wrapText("aa\nbb", two, font));
		int four = font.stringWidth("abcd");
		// A word wider than the line is cut inside itself, so ten letters at the width of four
		// give at least three pieces that join back into the word.
		String[] cut = StoryScene.wrapText("abcdefghij", four, font);
		assertEquals("abcdefghij", cut[0] + cut[1] + cut[2]);
		for (int i = 0; i < cut.length; i++)
			assertTrue(font.stringWidth(cut[i]) <= four);
	}

	@Test
	public void highScoresKeepTheirOrder() {
		HighScoreScreen table = game.highScores;
		int[] scores = {50, 40, 30, 20, 10};
		System.arraycopy(scores, 0, table.scores, 0, 5);
		// A score equal to the lowest entry does not qualify and changes nothing. Then 11 replaces
		// the last 10, a second 40 goes below the first at index 2, and 60 pushes 20 off the end.
		assertFalse(table.qualifies(10));
		table.insertScore(10, null, null);
		assertArrayEquals(scores, table.scores);
		assertTrue(table.qualifies(11));
		table.insertScore(11, null, null);
		assertArrayEquals(new int[] {50, 40, 30, 20, 11}, table.scores);
		table.insertScore(40, null, null);
		assertArrayEquals(new int[] {50, 40, 40, 30, 20}, table.scores);
		assertEquals(2, table.editIndex);
		table.insertScore(60, null, null);
		assertArrayEquals(new int[] {60, 50, 40, 40, 30}, table.scores);
	}

	@Test
	public void everyFourHundredThousandGivesALife() throws Exception {
		LevelScreen level = playLevel(0);
		// 1599 gives 399750 and no life. Two more make 1601 * 250 = 400250, past 400000, so a life
		// is added and lifeScore is back to 0.
		level.addScore(1599);
		assertEquals(2, level.lives);
		level.addScore(2);
		assertEquals(3, level.lives);
		assertEquals(0, LevelScreen.lifeScore);
		assertEquals(1601 * 250, LevelScreen.score);
	}

	@Test
	public void theCameraStopsAtTheMapEdges() throws Exception {
		LevelScreen level = playLevel(7);
		assertEquals(320, level.scrollWidth);
		// Across, x 160 gives 64 - 160 = -96, and x 310 stops at 128 - 320 = -192. Down, on level
		// 2, y 100 gives 56 - 100 = -44, and y 190 stops at -80.
		level.centerCamera(10, 56);
		assertEquals(0, level.scrollX);
		level.centerCamera(160, 56);
		assertEquals(-96, level.scrollX);
		level.centerCamera(310, 56);
		assertEquals(-192, level.scrollX);
		assertEquals(0, level.scrollY);
		level.startLevel(2);
		level.centerCamera(64, 10);
		assertEquals(0, level.scrollY);
		level.centerCamera(64, 100);
		assertEquals(-44, level.scrollY);
		level.centerCamera(64, 190);
		assertEquals(-80, level.scrollY);
	}

	@Test
	public void stringsFillTheirPlaceholders() {
		assertEquals("Level 3", Strings.get(29, new String[] {"3"}));
		String label = Strings.get(27, new String[] {"2", "500"});
		assertTrue(label.indexOf("2") < label.indexOf("500"));
		// With no values the placeholder is copied as written, because get replaces {i} only when
		// i is below values.length.
		assertTrue(Strings.get(29, new String[0]).indexOf("{0}") >= 0);
	}

	@Test
	public void resourcesReloadAfterReleaseAndRefuseUnknownNames() throws Exception {
		ResourceLoader.load("/res1.pak");
		ResourceLoader.release();
		// release drops the entries but keeps the pak current, so readBytes loads it again; a name
		// that the pak lacks throws.
		assertTrue(ResourceLoader.readBytes("14.map").length > 0);
		try {
			ResourceLoader.readBytes("15.map");
			fail("an unknown name is read");
		} catch (Exception expected) {
		}
	}
}
