/*
 * Drives the title, the main menu and its screens through the harness. Each test starts from a
 * restarted game, moves the splash on with ticks and keys, and picks list items through the menu's
 * own listener. It waits for the display to change before it checks screens, stored records or
 * painted pixels. Settings and level progress are checked in the record stores and again by
 * reading them back into a new menu or a restarted game.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

/** The title, the main menu and the screens it opens. */
public class MenuTest extends GameHarness {
	@Test
	public void splashThenTitleThenMenu() throws Exception {
		MenuScreen menu = (MenuScreen) game.currentScreen;
		// Twenty-nine ticks leave the splash in state 0 and the thirtieth moves it to state 1, so
		// the thirty ticks in openMenu always reach the title.
		tick(29);
		assertEquals(0, menu.state);
		tick(1);
		assertEquals(1, menu.state);
		key(GameView.KEY_SOFTKEY2);
		waitFor(MenuScreen.mainMenu);
		assertEquals(7, MenuScreen.mainMenu.size());
		// The last of the seven items is string 16, the item that ExitTest picks to end the
		// MIDlet.
		assertEquals(Strings.get(16), MenuScreen.mainMenu.getString(6));
	}

	@Test
	public void settingsAreStoredAndReadBack() throws Exception {
		MenuScreen menu = openMenu();
		assertEquals(Sound.SOUND_PLAYING, GameView.sounds[0].getState());
		choose(menu, MenuScreen.mainMenu, 3);
		waitFor(MenuScreen.settingsForm);
		// Unchecking option 0 before OK must stop sound 0 and set the first byte of record 1 in
		// the settings store.
		MenuScreen.optionsGroup.setSelectedIndex(0, false);
		menu.commandAction(MenuScreen.okCommand, MenuScreen.settingsForm);
		waitFor(MenuScreen.mainMenu);
		assertEquals(Sound.SOUND_STOPPED, GameView.sounds[0].getState());
		RecordStore settings = RecordStore.openRecordStore("settings", false);
		assertEquals(6, settings.getRecord(1)[0]);
		settings.closeRecordStore();
		GameView.musicEnabled = true;
		// The flag is set to true first, so only the constructor's read of the store can turn it
		// false again.
		new MenuScreen(false);
		assertFalse(GameView.musicEnabled);
		assertTrue(GameView.sfxEnabled);
		assertFalse(MenuScreen.optionsGroup.isSelected(0));
	}

	@Test
	public void helpAndAboutReturnToTheMenu() throws Exception {
		MenuScreen menu = openMenu();
		choose(menu, MenuScreen.mainMenu, 4);
		waitFor(MenuScreen.helpForm);
		menu.commandAction(MenuScreen.backCommand, MenuScreen.helpForm);
		waitFor(MenuScreen.mainMenu);
		choose(menu, MenuScreen.mainMenu, 5);
		waitFor(MenuScreen.aboutForm);
		menu.commandAction(MenuScreen.backCommand, MenuScreen.aboutForm);
		waitFor(MenuScreen.mainMenu);
	}

	@Test
	public void highScoresShowAndAKeyReturns() throws Exception {
		MenuScreen menu = openMenu();
		choose(menu, MenuScreen.mainMenu, 2);
		waitFor(game);
		assertSame(game.highScores, game.currentScreen);
		assertNotNull(game.highScores.titleImage);
		// painted as the 128x128 window paints it: the title image, then the text of each entry
		game.width = game.height = 128;
		Image screen = Image.createImage(128, 128);
		game.paint(screen.getGraphics());
		int[] pixels = new int[128 * 128];
		screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
		int title = game.highScores.titleImage.height;
		// With a title image 30 pixels high, this is pixel 15 * 128 + 64: the middle column at
		// half the title's height, which must not be 0xBDCFEF.
		assertNotEquals(0xBDCFEF, pixels[title / 2 * 128 + 64] & 0xFFFFFF);
		for (int entry = 0; entry < 5; entry++) {
			boolean text = false;
			// Each entry has a 20-pixel band below the title, and rows 8 to 19 of that band must
			// hold a black pixel; with a 30-pixel title, entry 1 scans rows 58 to 69.
			for (int i = (title + entry * 20 + 8) * 128; i < (title + entry * 20 + 20) * 128 && !text; i++)
				text = (pixels[i] & 0xFFFFFF) == 0;
			assertTrue("entry " + entry, text);
		}
		// Ticks alone leave the table up, and only a key returns to the menu.
		tick(5);
		assertSame(game.highScores, game.currentScreen);
		key(keyOf(javax.microedition.lcdui.Canvas.FIRE));
		waitFor(MenuScreen.mainMenu);
		assertSame(menu, game.currentScreen);
	}

	@Test
	public void levelSelectOffersTheSavedProgress() throws Exception {
		RecordStore levels = RecordStore.openRecordStore("levels", false);
		// Record 1 of the levels store is read only on start, hence the restart; the list then
		// offers three levels, the third labelled with string 29 filled with "3".
		levels.setRecord(1, new byte[] {2}, 0, 1);
		levels.closeRecordStore();
		restart();
		MenuScreen menu = openMenu();
		choose(menu, MenuScreen.mainMenu, 1);
		List list = (List) waitPast(MenuScreen.mainMenu);
		assertEquals(3, list.size());
		assertEquals(Strings.get(29, new String[] {"3"}), list.getString(2));
		choose(menu, list, 2);
		waitFor(game);
		assertTrue(game.currentScreen instanceof WorldMap);
		key(keyOf(javax.microedition.lcdui.Canvas.FIRE));
		tickPastLoading();
		LevelScreen level = (LevelScreen) game.currentScreen;
		assertEquals(2, ((Short) field(level, "levelNumber")).intValue());
		assertEquals(12, level.mapRows);
	}
}
