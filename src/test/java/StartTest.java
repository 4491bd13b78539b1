import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void splashThenTitleThenMenu() throws Exception {
		MenuScreen menu = (MenuScreen) game.currentScreen;
		assertEquals(0, menu.state);
		tick(29);
		assertEquals(0, menu.state);
		tick(1);
		assertEquals(1, menu.state);
		key(GameView.KEY_SOFTKEY1);
		waitFor(MenuScreen.mainMenu);
		assertEquals(7, MenuScreen.mainMenu.size());
		assertEquals(Strings.get(9), MenuScreen.mainMenu.getString(0));
	}
}
