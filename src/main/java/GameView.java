/*
 * Full-screen Nokia canvas that hosts the current GameScreen. A java.util.Timer calls tick every
 * 50 ms, which runs the screen's update while this canvas is on display, and paint runs the
 * screen's draw. Key events are folded into the keyState bit mask that screens poll. It also keeps
 * a z-ordered sprite list and holds the tone sounds, whose on/off flags MenuScreen loads and
 * saves.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameView extends FullCanvas {		
	public Display display = null;	    
	public int width;
	public int height;
	public GameScreen currentScreen;
    public static boolean sfxEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean vibrationOn = true;
    public HighScoreScreen highScores;
    
	private GameTickTask tickTask;
	public java.util.Timer timer=null;
	
	public int keyState= 0;	
	
	public Vector sprites = new Vector();
	
  /**
   * Order matters here: GameScreen.game must be set before MenuScreen is built, because its
   * constructor reads game.height.
   */
  public GameView(MIDlet main) throws Exception {
    
		width = getWidth ();
		height = getHeight ();
    ResourceLoader.load("/res0.pak");
    highScores = new HighScoreScreen();    
    loadSounds();
    display = Display.getDisplay (main); 
    GameScreen.game= this;
    FrameSprite.director = this;
    currentScreen = new MenuScreen(true);    
    tickTask = new GameTickTask(this);    
    timer = new java.util.Timer();             
    timer.schedule(tickTask , 0l, 50l);	 	
	}

	
	
	public void hideNotify() {
    // Game paused/suspended
    keyState = 0;
	}

	public void showNotify() {
    // Game resumed
    keyState = 0;
		// Each time the canvas becomes visible again, the current screen gets onEnter, and
		// HighScoreScreen loads its images there.
		currentScreen.onEnter();
	}
	
	public void resetKeys() {
		keyState = 0;
	}
	
	  /**
	   * Keeps sprites sorted by ascending z by inserting before the first entry whose z is greater
	   * or equal. For example, z list [1,3,3] plus a new 3 gives [1,3(new),3,3], so a newcomer
	   * goes behind sprites of equal z.
	   */
	  public void addSprite(FrameSprite sprite) {
	  for (int i=0; i < sprites.size (); ++i) {
	  FrameSprite s = (FrameSprite) sprites.elementAt(i);
	  if (sprite.z <= s.z) {
	  sprites.insertElementAt(sprite, i);
	  return;
	  }
	  }
	  // Add to end
	  sprites.addElement(sprite);
	  }
	  
	  public void removeSprite(FrameSprite sprite) {
	  sprites.removeElement(sprite);
	  }
	  	  
	  public void clearSprites() {
	  sprites.removeAllElements();
	  }
	  

	  /**
	   * Draws in list order, so higher z ends up on top; sprites whose flashOn is cleared are
	   * skipped.
	   */
	  public void drawSprites(Graphics g, int offX, int offY) {
	  for (int i=0; i < sprites.size (); ++i) {
	  FrameSprite s = (FrameSprite) sprites.elementAt(i);         
    if(s.flashOn){
    	s.images[s.frame].draw(g, s.posX+offX, s.posY+offY, Graphics.TOP|Graphics.LEFT);
    }
	  }
	  }
	
	public void paint(Graphics g) {		
		currentScreen.draw(g);      
	}
	
	/**
	 * Maps keys to single bits of keyState: 1 up, 2 down, 4 left, 8 right, 16 fire, 64/128/256/512
	 * for keys 1/3/7/9, 1024/2048 for the soft keys, 4096 star and 8192 pound. Keys 2, 8, 4 and 6
	 * share bits with up, down, left and right, and unmapped keys give 0.
	 */
	public int getGameAction(int keyCode) {
		switch(keyCode) {
			case KEY_SOFTKEY2:	return 2048;
			case KEY_SOFTKEY1:	return 1024;
			case KEY_POUND:	return 8192;
			case KEY_STAR:	return 4096;			
			case KEY_NUM1:	return 64;
			case KEY_NUM2:	return 1;
			case KEY_NUM3:	return 128;
			case KEY_NUM4:	return 4;
			case KEY_NUM6:	return 8;
			case KEY_NUM7:	return 256;
			case KEY_NUM8:	return 2;
			case KEY_NUM9:	return 512;
		}
    		
		switch (super.getGameAction(keyCode)) {
		case UP:
			return 1;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case DOWN:
			return 2;
		case FIRE:
			return 16;
		default:
			return 0;
		}
	}
	
	public void keyPressed(int keyCode) {

    int ac=getGameAction(keyCode);
    // OR-ing the bit lets several keys be held at once; keyReleased clears only its own bit.
    keyState |= ac;
	}
	
	public void keyReleased(int keyCode) {
    int ga = getGameAction(keyCode);
		clearKeyState(ga);
	}
	
	public void clearKeyState(int ga) {
    keyState &= (~ga);
	}
		  
		/**
		 * Displays an acknowledgment screen when a fatal error occurs.
		 * @param error fatal error to be displayed
		 */
		public void showFatalError(final String error) {
			shutdown ();
      
			Alert alert = new Alert ("fatal error!", error, null, AlertType.ERROR);
			alert.setTimeout (Alert.FOREVER);
			display.setCurrent (alert);
		}
	
		/**
		 * Stops the game timer and does a garbage collection.
		 */
		public void shutdown () {
			timer.cancel();
			tickTask = null;
			System.gc ();
		}





	public void tick() {
    // Update is skipped while a Form, List or Alert is on display, so screens pause behind the
    // menus.
    if(currentScreen != null && display.getCurrent() == this) {
      try {
        currentScreen.update();
      } catch(Exception err) {
        // Any exception from a screen's update stops the timer and replaces the display with an
        // alert.
        showFatalError(err.toString());
        shutdown();
      } 
    }
	}
	


  public static Sound[] sounds;
	
	public static void loadSounds(){
    try {    
		// playSound treats slot 0 as music and slots 1 to 6 as effects; a failure here is
		// swallowed and leaves the array partly filled.
		sounds = new Sound[7];
		sounds[0] = new Sound(hexToBytes("024A3A59B58DD1BDB99404007B20618698558598618698718A22C20C26822C49A41041C61B61C61B61C61861A61C6106288A12698610410618698558598618698718A22C20C26822C49A410428AB0A30AB0A30AB12618698A22C20C28826C22400"), Sound.FORMAT_TONE);
		sounds[1] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000B22620720A27000"), Sound.FORMAT_TONE);
		sounds[2] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000B304605E04605E000"), Sound.FORMAT_TONE);
		sounds[3] = new Sound(hexToBytes("024A3A59B58DD1BDB99404001320A23049981C81881B81780000"), Sound.FORMAT_TONE);
		sounds[4] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000D205606A0A2502A8000"), Sound.FORMAT_TONE);
		sounds[5] = new Sound(hexToBytes("024A3A59B58DD1BDB99404001B1CA27021049A8289C0BC08409C0BC0D20000"), Sound.FORMAT_TONE);
		sounds[6] = new Sound(hexToBytes("024A3A59B58DD1BDB99404001D345205605A05E06206606A06E0720A230250270000"), Sound.FORMAT_TONE);
    }catch (Exception err) {
    }
	}
  
  public static void playSound(int soundNum, int repeat){
	try{	
		// Music starts only when it isn't already playing, so repeated calls don't restart it;
		// effects play on every call while sfx are on. Exceptions are ignored.
		if (soundNum == 0) {
			if (musicEnabled) {
				if (sounds[soundNum].getState() == Sound.SOUND_STOPPED) {
					sounds[soundNum].play(repeat);
				} 
			}
		}else{					
				if (sfxEnabled) sounds[soundNum].play(repeat);
			}				
		} catch (Exception err) {
		}
  }
  
  public static void stopSound(int soundNum){
    sounds[soundNum].stop();
  }
  
  //// ---- Sound management
	private static byte[] hexToBytes(String input){
		byte b[] = new byte[input.length() /2];
		byte a,b2;

		for(int i = 0; i < input.length(); i+=2){
			
			a = (byte)input.charAt(i+1);

			if(a >= '0' && a <= '9')
				b2 = (byte)(a - '0');
			else
				b2 = (byte)(a - 'A' + 10);

			a = (byte)input.charAt(i);
			if(a >= (byte)'0' && a <= (byte)'9')
				b2 += (a - '0') * 16;
			else
				b2 += (a - 'A' + 10) * 16;

			b[i / 2] = b2;
		}

		return b;		
	}
	
}
