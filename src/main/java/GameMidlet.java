/*
 * MIDlet entry point: the first startApp loads the string table and shows a GameView canvas, and
 * exit shuts the application down through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance = null;

     public void startApp() {
		if(instance == null) {
			instance = this;
			// Load the strings from the embedded file
			try {
				// Strings must load first, because GameView's screens read them while they are
				// being built.
				Strings.load("/local.bin");
		        Display.getDisplay(this).setCurrent(new GameView(this));
			} catch (Exception err) {
				err.printStackTrace();				
			}
		}
    }
    
    public void destroyApp(boolean unconditional) {
    }
    
    public void pauseApp() {
    }
    
    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
