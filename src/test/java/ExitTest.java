import static org.junit.Assert.*;

import org.junit.Test;

/** Exit ends the MIDlet; it runs in a JVM of its own, as every test class does. */
public class ExitTest extends GameHarness {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		MenuScreen menu = openMenu();
		choose(menu, MenuScreen.mainMenu, 6);
		assertNull(GameMidlet.instance);
		for (int i = 0; i < 500 && org.microemu.MIDletBridge.getCurrentMIDlet() == midlet; i++)
			Thread.sleep(10);
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
