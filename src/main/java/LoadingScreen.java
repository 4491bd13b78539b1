/*
 * Shows a centered "Loading" text with cycling dots while a worker thread prepares the next
 * screen. The worker sets nextScreen and calls setProgress(100). update then switches
 * game.currentScreen once progress is 100 and at least 2000 ms of ticks have passed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends GameScreen {
  private int percent = 0;
  private int lastPercent = 0;
  private int color = 0x00FF0000;
  private long elapsed = 0;
  private long progressTime = 0;
  private long lastAnimTime = 0;

  public GameScreen nextScreen;

  private boolean ready = false;
  private boolean done = false;

  private byte dotFrame = 0;

  public LoadingScreen() throws Exception {
  }

  public void setProgress(int percentage) {
    lastPercent = percent;
    percent = percentage;
    progressTime = elapsed;
  }

  public void update() {
    // Each update call counts as one 50 ms tick, so the 2000 ms minimum takes 40 calls.
    elapsed += 50;
    if (percent >= 100 && elapsed >= 2000) {
      finish();
      game.currentScreen = nextScreen;
      return;
    }
    if (elapsed-lastAnimTime >= 150) {
      dotFrame = (byte)((dotFrame+1) % 4);
      game.repaint();
      game.serviceRepaints();
      lastAnimTime = elapsed;
    }
  }

  public void draw(Graphics g) {
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    g.setClip(0, 0, game.width, game.height);
    g.setColor(0xFFFFFFFF);
    g.fillRect(0, 0, game.width, game.height);
    String text = "Loading . . .";
    int x = (game.width - f.stringWidth(text)) / 2;
    // x is measured on the full string so the text does not shift; dotFrame 0 to 3 keeps 7 to 13
    // characters, from no dots to all three.
    text = text.substring(0, 7+dotFrame*2);
    int y = (game.height - f.getHeight()) / 2;
    g.setColor(0xFF000000);
    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public void finish() {
  }
}
