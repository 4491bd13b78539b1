/*
 * Five-entry high score table, kept in descending order in parallel names and scores arrays and
 * stored as one record of int-plus-UTF pairs. insertScore places a new score and opens a
 * name-entry form, and commandAction stores the name and writes the table back. On the canvas it
 * draws the table, and any key returns to the display and screen saved by insertScore or returnTo.
 * Its images load in onEnter, which runs when the canvas is shown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreScreen extends GameScreen implements CommandListener {

	public final String title = "YogiBear HighScore";	
	public final int maxEntries = 5;
    public Sprite titleImage;
  public Sprite backgroundImage;  
  public String[] names;
  public int[] scores;
  private Command okCommand = new Command(Strings.get(17), Command.BACK, 1);
  public Displayable returnScreen = null;
  public GameScreen returnState = null;
  public int editIndex;
	public TextField nameField;
	
	public HighScoreScreen() {
    names = new String[maxEntries];
    scores = new int[maxEntries];
    RecordStore store = null;
    int i;    
		try {
      store = RecordStore.openRecordStore(title, true);
      // Anything other than exactly one record is treated as missing: the store is recreated with
      // five zero scores under the default name. The table lives in record 1, the first ID of a
      // new store.
      if(store.getNumRecords() != 1) {
        store.closeRecordStore();
        RecordStore.deleteRecordStore(title);
        store = RecordStore.openRecordStore(title, true);
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bas);
        
        String defaultName = Strings.get(25);
        for(i = 0; i < maxEntries; ++i) {
          scores[i] = 0;
          names[i] = defaultName;
          das.writeInt(0);
          das.writeUTF(defaultName);
        }
        
        byte[] b = bas.toByteArray();
        store.addRecord(b, 0, b.length);
        store.closeRecordStore();
      }
      else {
        byte[] b = store.getRecord(1);
        ByteArrayInputStream bas = new ByteArrayInputStream(b);
        DataInputStream das = new DataInputStream(bas);
        
        // If a read fails, the remaining entries keep their Java defaults: a null name and a zero
        // score.
        for(i = 0; i < maxEntries; ++i) {
          scores[i] = das.readInt();
          names[i] = das.readUTF();
        }
        
        store.closeRecordStore();
      } 
		}
		catch (Exception err) {
      System.out.println(err.toString());
      err.printStackTrace();      
		}
	}

  public void onEnter() {
			try {
				// Images are read while the pack is loaded, and the pack is released right after;
				// failures are ignored.
				ResourceLoader.load("/res1.pak");
        backgroundImage = new Sprite("background.png");        
        titleImage = new Sprite("highscores.png");
				ResourceLoader.release();
			} catch (Exception err) {
				
			}
  }
  
  public void commandAction (Command command, Displayable d){
		if (command == okCommand) {
			try {
			if (nameField.getString().length() > 0) {
				names[editIndex] = nameField.getString();
			}else{	
				names[editIndex] = " ";	
			}			
     
			RecordStore store = null;
			int i;
			// Rewrites the whole table into record 1, which the constructor creates when it is
			// missing.
			store = RecordStore.openRecordStore(title, true);
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(bas);        
			for(i = 0; i < maxEntries; ++i) {
				das.writeInt(scores[i]);
				das.writeUTF(names[i]);
			}                
			byte[] b = bas.toByteArray();
			store.setRecord(1, b, 0, b.length);
			store.closeRecordStore();                      
		} catch (Exception err) {
			System.out.println(err.toString());
			err.printStackTrace();
		}         
			// Showing the canvas triggers showNotify, which reloads this screen's images through
			// onEnter, because insertScore made this screen current.
			game.display.setCurrent(game);
		}
  }
	  
  public void draw(Graphics g){
		int x, y, top;
		int i;
		y = 0;
		g.setClip(0, 0, game.width, game.height);
		g.setColor(189, 207, 239);
		g.fillRect(0, 0, game.width, game.height);
    // The background is cut into 40 px bands: source columns 0-40 go at the top, and 40-80 and
    // 80-120 are stacked at the bottom. For example, height 208 puts the bands at y 0, 128 and
    // 168; top is clamped at 0 on screens shorter than 120 px.
    top = game.height - 120;
    if(top < 0) top = 0;
    for(x = 0; x < game.width; x += 40) {
      g.setClip(x, 0, 40, 40);
      backgroundImage.draw(g, x, 0, Graphics.TOP|Graphics.LEFT);
      g.setClip(x, top + 40, 40, 40);
      backgroundImage.draw(g, x - 40, top + 40, Graphics.TOP|Graphics.LEFT);
      g.setClip(x, top + 80, 40, 40);
      backgroundImage.draw(g, x - 80, top + 80, Graphics.TOP|Graphics.LEFT);
    }
    
    g.setClip(0, 0, game.width, game.height);
    
    titleImage.draw(g, 0, 0, Graphics.TOP|Graphics.LEFT);
    y += titleImage.height;
    
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));    
    g.setColor(0x000000);
    for(i = 0; i < maxEntries; ++i) {
			// Rows start 8 px below the title image and are 20 px apart, with scores right-aligned
			// 5 px from the edge.
			g.drawString((i+1) + ". " + names[i], 5, y+8, Graphics.TOP | Graphics.LEFT);
      g.drawString("" + scores[i], game.width-5, y+8, Graphics.TOP | Graphics.RIGHT);    
      y += 20;
    }	 
  }
	  
  /**
   * A score must be strictly greater than some entry, so a tie with the lowest score fails. With
   * [500,400,300,200,100], a score of 100 fails and 101 passes.
   */
  public boolean qualifies(int score) {
    for(byte i=0;i<maxEntries;i++){
      if(score > scores[i]) return true;
    }
    return false;
  }

	  
  public void insertScore(int score, Displayable returnTo, GameScreen returnState) {
			this.returnState = returnState;
			returnScreen = returnTo;
			// Finds the first entry the score beats, shifts it and the entries below down one
			// (dropping the last), and writes the score there. For example, 350 into
			// [500,400,300,200,100] gives [500,400,350,300,200]. The old name stays in that slot
			// until OK replaces it, and nothing is saved before then; a score that beats no entry
			// changes nothing.
			for(byte i = 0; i< maxEntries; ++i) {
				if(score > scores[i]) {
					for(byte n = (byte)(maxEntries - 1); n > i; --n) {
						scores[n] = scores[n - 1];
						names[n] = names[n - 1];
					}
					editIndex = i;
					scores[i] = score;
					Form entryForm = new Form(Strings.get(26));
					String paraText = "" + (i + 1);
					String paraScore = "" + score;
					String[] params = new String[]{paraText, paraScore};
					// The name is limited to 10 characters; string 27 gets the rank and the score
					// as parameters.
					nameField = new TextField(Strings.get(27, params), "", 10, TextField.ANY);
					entryForm.append(nameField);	    
					entryForm.addCommand(okCommand);
					entryForm.setCommandListener(this);   
					game.display.setCurrent(entryForm);
					// Making this screen current means the table is shown once the form closes.
					game.currentScreen = this;
	       return;
				}
			}
  }  
	
  public void returnTo(Displayable returnTo, GameScreen returnState) {
			returnScreen = returnTo;
			this.returnState = returnState;
			game.currentScreen = this;
			game.display.setCurrent(game);	    
  }
	
  public void update() {
    // Any held key leaves the table: its images are dropped, and the saved screen and display are
    // restored.
    if(game.keyState != 0) {
				titleImage = null;
				backgroundImage = null;
			game.currentScreen = returnState;
			game.display.setCurrent(returnScreen);
    }
  }
}
