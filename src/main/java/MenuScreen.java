/*
 * Splash, title and menu screen. The constructor loads the menu graphics, restores the settings
 * flags and the level count from two one-byte record stores, and builds the main menu, level list
 * and forms, with this object as their command listener. On the canvas, update counts time in 50
 * ms steps: it moves from the logo splash to the title after 1.5 s and then bobs the key prompt. A
 * soft key opens the main menu, whose commands start the story or a level, show high scores or a
 * form, or exit.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuScreen extends GameScreen implements CommandListener {
        
        // Current state: 0 = splash, 1 = waiting for a key press
        public byte state;
        /**
         * Both commands use type BACK, so commandAction tells them apart by identity, not by type.
         */
        public static Command backCommand = new Command(Strings.get(18), Command.BACK, 1);
        public static Command okCommand = new Command(Strings.get(17), Command.BACK, 1);        
        private Command menuCommand = new Command(Strings.get(19), Command.CANCEL, 1);
	
	public static List mainMenu;
        /**
         * Menu choices are matched by comparing the selected string with these entries, so their
         * order decides each item's action.
         */
        public static String[]menuItems = new String[]{Strings.get(9), Strings.get(10), Strings.get(11), Strings.get(12), Strings.get(14), Strings.get(15), Strings.get(16)};
	public boolean menuActive = false;        

	public static Form settingsForm;
	public static Form helpForm;
	public static Form aboutForm;
	public static ChoiceGroup optionsGroup;
        
        public static Image levelIcon;
	private List levelList;
        
        private int blinkPhase;
        private long lastTime;
        // Text positioning
        public short textX = 2;
        public short textY;
        public int elapsed;
        
        public Sprite logo;
        public Sprite splash;        
        public Sprite pressPrompt;        
        
        public MenuScreen(boolean showSplash) throws Exception {
    		int i;
    		ResourceLoader.load("/res0.pak");
    		// Without the splash, the screen starts in the title state and the menu becomes active
    		// at the end of the constructor.
    		if(showSplash) {
    			state = 0;
    			logo = new Sprite("brand_logo.png");                                
    		}else{
    			state = 1;
    		}   
  
                byte[] bi = ResourceLoader.readBytes("icons.png");
                Image sp = Image.createImage(bi, 0, bi.length);                                
    		// The icon sheet is a row of 16 px cells: cells 0-6 serve the seven menu items, cell 1
    		// also serves levels, and cells 7-9 serve the settings options.
    		Image[] icons = new Image[7];  
                icons[0] = cropImage(sp, 0, 0, 16, 16);
                icons[1] = cropImage(sp, 1, 0, 16, 16);
                icons[2] = cropImage(sp, 2, 0, 16, 16);
                icons[3] = cropImage(sp, 3, 0, 16, 16);
                icons[4] = cropImage(sp, 4, 0, 16, 16);
                icons[5] = cropImage(sp, 5, 0, 16, 16);         
                icons[6] = cropImage(sp, 6, 0, 16, 16);
                levelIcon = icons[1];
                
                pressPrompt = new Sprite("press.png");
                splash = new Sprite("splash.png");
                textY = (short)(GameScreen.game.height - pressPrompt.height);
		
		// Any store failure skips the rest of this block, leaving the flags and level as they
		// were.
		try{
		RecordStore settings = RecordStore.openRecordStore("settings", true);
		byte[] rec;
		// Settings are one byte of flags (1 music, 2 effects, 4 vibration), and a new store gets
		// 7, all on.
		if(settings.getNumRecords() == 0){
			rec = new byte[1];
			rec[0] = 7;          
			settings.addRecord(rec, 0, 1);
		}		
		else rec = settings.getRecord(1);
		
		settings.closeRecordStore();
		
		GameView.musicEnabled = (rec[0] & 1)!=0;
		GameView.sfxEnabled = (rec[0] & 2)!=0;
		GameView.vibrationOn = (rec[0] & 4)!=0;
	
		
		RecordStore levels = RecordStore.openRecordStore("levels", true);
		
		if(levels.getNumRecords() == 0){
			rec = new byte[1];
			rec[0] = 0;          
			levels.addRecord(rec, 0, 1);
		}		
		else rec = levels.getRecord(1);
		
		levels.closeRecordStore();
		
		LevelProgress.maxLevel = rec[0];		
		}catch(Exception ex){
                }
		
		// These forms and lists are static, so each new MenuScreen replaces the ones built before.
		settingsForm = new Form("Settings");
		optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		i=0;
                Image opIco = cropImage(sp, 7, 0, 16, 16);
		optionsGroup.append(Strings.get(22), opIco);
	  // Options are appended as music, effects, vibration, and saveSettings reads them back by
	  // index 0, 1 and 2.
	  optionsGroup.setSelectedIndex(i, GameView.musicEnabled);
	  i++;
                opIco = cropImage(sp, 8, 0, 16, 16);
		optionsGroup.append(Strings.get(23), opIco);
	  optionsGroup.setSelectedIndex(i, GameView.sfxEnabled);
	  i++;
                opIco = cropImage(sp, 9, 0, 16, 16);
		optionsGroup.append(Strings.get(24), opIco);
	  optionsGroup.setSelectedIndex(i, GameView.vibrationOn);
		settingsForm.append(optionsGroup);
  	  settingsForm.addCommand(okCommand);
		settingsForm.setCommandListener(this);
		
		helpForm = new Form(Strings.get(14));
		helpForm.append(Strings.get(20));
                helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		
		aboutForm = new Form(Strings.get(15));
		aboutForm.append(Strings.get(21));
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
		
		mainMenu = new List(Strings.get(8), List.IMPLICIT, menuItems, icons);
		mainMenu.setCommandListener(this);
		
		if(state == 1) {
			menuActive = true;
			GameView.playSound(0, 0);
		}
}

/**
 * x and y are cell indices, not pixels: the source is drawn shifted by -x*w and -y*h into a w by h
 * image, so x=3 with w=16 copies pixels 48-63. The second createImage makes an immutable copy for
 * List and ChoiceGroup.
 */
public Image cropImage(Image src, int x, int y, int w, int h){
    Image temp = Image.createImage(w, h);
    temp.getGraphics().drawImage(src, -x*w, -y*h, Graphics.LEFT | Graphics.TOP);
    temp = Image.createImage(temp);
    return temp;
}



public static void saveSettings(){
	// Writes only when a checkbox differs from the current flags, and relies on record 1 having
	// been created by the constructor.
	if(optionsGroup.isSelected(0) != GameView.musicEnabled || optionsGroup.isSelected(1) != GameView.sfxEnabled || optionsGroup.isSelected(2) != GameView.vibrationOn){
		GameView.musicEnabled = optionsGroup.isSelected(0);
		GameView.sfxEnabled = optionsGroup.isSelected(1);
		GameView.vibrationOn = optionsGroup.isSelected(2);
		try{
		RecordStore settings = RecordStore.openRecordStore("settings", true);
		
		byte[] rec = new byte[]{0};

		if(GameView.musicEnabled) rec[0] |= 1;
		if(GameView.sfxEnabled) rec[0] |= 2;
		if(GameView.vibrationOn) rec[0] |= 4;		
		
		settings.setRecord(1, rec, 0, 1);
		
		settings.closeRecordStore();
		 }catch(Exception ex){
			ex.printStackTrace();			}
	}		
}

public static void saveLevel(){
	try{
	RecordStore levels = RecordStore.openRecordStore("levels", true);
	// Stores maxLevel as the single byte the constructor reads back.
	levels.setRecord(1, new byte[]{LevelProgress.maxLevel}, 0, 1);
	levels.closeRecordStore();	
	}catch(Exception ex){ex.printStackTrace();}
}

public void commandAction(Command c, Displayable d){
	// Every exception raised while handling a command is swallowed.
	try{
	if (c == backCommand) {
		GameScreen.game.display.setCurrent(mainMenu);
	} else
	
	if(c == okCommand){
		// After saving, music follows the new setting at once; playSound won't restart a track
		// that is already playing.
		saveSettings();
		if(!GameView.musicEnabled) GameView.stopSound(0);
		else GameView.playSound(0, 0);
		GameScreen.game.display.setCurrent(mainMenu);
		return;
	}
	
	if (c == menuCommand) {
		GameScreen.game.display.setCurrent(mainMenu);
		return;
	}

	if (c == List.SELECT_COMMAND) {
		
		// The level list always returns to the canvas; a level starts only when an entry is
		// selected, and the menu's images are released after that.
		if(d == levelList) {
			if (levelList.getSelectedIndex() >= 0) {
				GameView.stopSound(0);
				GameScreen.game.currentScreen = new WorldMap(levelList.getSelectedIndex(),null);
				releaseAssets();

			}

			GameScreen.game.display.setCurrent(GameScreen.game);
			return;
		} else
		
		{
		
		String sel = mainMenu.getString(mainMenu.getSelectedIndex());
		if(sel.equals(menuItems[0])) {
			releaseAssets();
			new StoryScene((byte)0);
			GameScreen.game.display.setCurrent(GameScreen.game);
			return;
		} else if(sel.equals(menuItems[1])) {
			// One entry per reachable level, 0 to maxLevel, numbered from 1, so maxLevel 2 gives
			// three entries.
			String[] levelNames = new String[LevelProgress.maxLevel+1];
			Image[] levelIcons = new Image[LevelProgress.maxLevel+1];
			for(int i=0;i<LevelProgress.maxLevel+1;i++){
				levelIcons[i] = levelIcon;
				levelNames[i] = Strings.get(29, new String[]{(i+1)+""});
			}
			levelList = new List(Strings.get(10), List.IMPLICIT, levelNames, levelIcons);
			levelList.addCommand(backCommand);
			levelList.setCommandListener(this);
			GameScreen.game.display.setCurrent(levelList);
			return;
		} else if(sel.equals(menuItems[2])) {
			// returnTo makes the table current with this screen and mainMenu as return targets, so
			// a key press there comes back to the menu.
			GameScreen.game.highScores.returnTo(mainMenu, this);
		} else if(sel.equals(menuItems[3])) {
			GameScreen.game.display.setCurrent(settingsForm);
		} else if(sel.equals(menuItems[4])) {
			GameScreen.game.display.setCurrent(helpForm);
		} else if(sel.equals(menuItems[5])) {
			GameScreen.game.display.setCurrent(aboutForm);
		} else if(sel.equals(menuItems[6])) {
			GameMidlet.exit();
		}
		
	   }           
	}}catch(Exception ex){
		
	}
	
}        

public void update() throws Exception {

		// Time is counted in ticks, 50 ms each as scheduled by GameView, not read from a clock.
		elapsed+=50;
		// Matches keyState exactly, so a soft key opens the menu only when no other key is held
		// and only after the splash. The keys are cleared so the same press isn't seen again.
		switch (game.keyState) {
                    // Soft keys open the main menu
                    case 1024:
                    case 2048:							
			   if (menuActive){
				GameScreen.game.display.setCurrent(mainMenu);
			    GameScreen.game.resetKeys();
			   }
			    break;	

		}
		
		// Determine update action based on state
		switch (state) {
		// Splash screen: after 1.5 s switch to the title screen
		case 0:
                        // After 30 ticks the logo is dropped, the title state begins and music
                        // starts; lastTime starts the prompt's timing.
                        if(elapsed >= 1500){
                            try{
                                logo = null;
                                state = 1;
                                menuActive = true;
                                game.repaint();
                                lastTime = elapsed;
                                GameView.playSound(0, 0);
                            }catch(Exception ex){}
                        }
                        break;

		// Title screen: let the prompt bob every 250 ms
		case 1:
			  			 // Every 250 ms (five ticks) the prompt's offset flips between 0 and 2 px,
			  			 // and the screen is repainted at once.
			  			 if (elapsed - lastTime >= 250)
			  {

			     if(blinkPhase == 0)
				blinkPhase = 2;
			    else
				blinkPhase = 0;
			  game.repaint();
			  game.serviceRepaints();
			  lastTime = elapsed;
			  }
		break;
		}

	}

	public void draw(Graphics g) {

		switch (state) {
		// If the splash screen is active, set the font (bold) and
		// fill initial screen with white
		case 0:
			Font brandFont = Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		    	Font smallFont = Font.getFont(Font.FACE_SYSTEM,
    					Font.STYLE_PLAIN, Font.SIZE_SMALL);
		    	g.setFont(brandFont);
			g.setColor(0xffffff);
                        g.fillRect(0, 0, GameScreen.game.width, GameScreen.game.height);

			g.setColor(0x000000);

			// Centres a block of the logo height plus two font heights. For example, height 208,
			// logo 60 and fonts of 16 and 12 give y = 104 - 44 = 60, with the text at 130; the
			// small font contributes only its height.
			final int y = (GameScreen.game.height / 2) - ((logo.height + brandFont.getHeight() + smallFont.getHeight()) / 2);
			logo.draw(g, GameScreen.game.width / 2, y, Graphics.TOP | Graphics.HCENTER);

			final int y_text = y + (logo.height + 10);
			g.setFont(brandFont);
			g.drawString(Strings.get(32), GameScreen.game.width / 2, y_text,
					Graphics.HCENTER | Graphics.TOP);

			break;

		// If we're waiting for the user to press a key, clear the screen
		// with bg image and draw the prompt
		case 1:

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameScreen.game.width, GameScreen.game.height);

			splash.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
			pressPrompt.draw(g, textX, textY+blinkPhase, Graphics.TOP | Graphics.LEFT );			

			break;
		}
	
	}

/**
 * Drops the menu's images, the level list and menuCommand once a game scene takes over.
 */
public void releaseAssets(){
	logo = null;
        splash = null;
        pressPrompt = null;
        menuCommand = null;
	levelList = null;	

}
}
