/*
 * Base for the canvas screens: GameView calls update on each tick and draw on each paint of
 * whichever screen is current.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
  public static GameView game;

  public void onEnter() {
		
  }

  public abstract void draw(Graphics g);

  public abstract void update() throws Exception;
}
