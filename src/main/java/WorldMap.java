/*
 * Shows the map with the Yogi and Bobo icons on two routes of eight points, where the level number
 * picks which icon moves and to which point. update runs a six-step slide from the previous point,
 * unless the icon starts on its point. Then it blinks the icon and waits for a key to start the
 * level. The level runs on the passed LevelScreen, or on one built behind a LoadingScreen.
 * Reaching the last point on the second route starts the finale cutscene instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMap extends GameScreen implements Runnable {
  private byte side;
  private byte step;
  private byte stage;
  /**
   * Map points in pixels, one per stage; both routes end at (67,64), so the last stage brings the
   * icons together.
   */
  private static final short[][] firstRoute = {{30, 10}, {32, 28}, {56, 16}, {81, 12}, {90, 25}, {73, 38}, {81, 55}, {67, 64}}, secondRoute = {{100, 116}, {93, 103}, {79, 102}, {66, 111}, {40, 117}, {31, 102}, {68, 86}, {67, 64}};
  private int level;
  private LevelScreen levelScreen = null;
  private boolean showIcon = true;
  private Sprite yogiIcon;
  private Sprite boboIcon;
  private Image mapImage;
  private long lastStepTime = 0, elapsedTime = 0;

  /**
   * Even levels move the first-route icon (side 0) and odd levels the second; stage is level/2, so
   * level 5 gives side 1, stage 2. With no levelScreen, or at stage 0, the icon starts on its point
   * because there is no earlier point to move from.
   */
  public WorldMap(int level, LevelScreen levelScreen) throws Exception {
    step = 0;
    ResourceLoader.load("/res1.pak");
    this.levelScreen = levelScreen;
    if (level % 2 == 0)
      side = 0;
    else
      side = 1;
    stage = (byte)(level/2);
    if (levelScreen == null || stage == 0)
      step = 6;
    this.level = level;
    boboIcon = new Sprite("icon_bobo.png");
    yogiIcon = new Sprite("icon_yogi.png");
    ResourceLoader.release();
    mapImage = Image.createImage("/map.png");
  }

  public void update() throws Exception {
    elapsedTime += 50;
    if (step >= 6) {
      // At the last stage, side 0 switches to side 1 and replays the slide from secondRoute[6].
      // Side 1 drops both screens' resources and builds StoryScene(1), which installs its own
      // loading screen.
      if (stage >= firstRoute.length-1) {
        if (side == 0) {
          side = 1;
          step = 0;
        } else {
          showIcon = true;
          if (levelScreen != null)
            levelScreen.releaseResources();
          levelScreen = null;
          releaseResources();
          new StoryScene((byte)1);
          return;
        }
      }
      if (elapsedTime-lastStepTime >= 300) {
        showIcon = !showIcon;
        lastStepTime = elapsedTime;
      }
      if (GameScreen.game.keyState != 0) {
        showIcon = true;
        // Without levelScreen the level screen is built on a worker thread behind a loading screen.
        if (levelScreen == null) {
          releaseResources();
          GameScreen.game.currentScreen = new LoadingScreen();
          new Thread(this).start();
          return;
        } else {
          // Reusing the passed levelScreen skips the loading screen; startLevel is given this
          // level number.
          levelScreen.startLevel(level);
          GameScreen.game.currentScreen = levelScreen;
        }
      }
    } else {
      // One step per 100 ms, so the slide takes 600 ms before the blink and key wait begin.
      if (elapsedTime-lastStepTime >= 100) {
        step++;
        if (step >= 6)
          step = 6;
        lastStepTime = elapsedTime;
      }
    }
    GameScreen.game.repaint();
    GameScreen.game.serviceRepaints();
  }

  public void draw(Graphics g) {
    g.drawImage(mapImage, 0, 0, Graphics.LEFT|Graphics.TOP);
    short[] mapPoint;
    switch (side) {
      case 0: 
        // The icon that is not moving sits still: for side 0, Bobo waits at secondRoute[stage-1],
        // or at its first point on stage 0.
        if (stage == 0)
          mapPoint = secondRoute[stage];
        else
          mapPoint = secondRoute[stage-1];
        boboIcon.draw(g, mapPoint[0]-9, mapPoint[1]-11, Graphics.TOP | Graphics.LEFT);
        mapPoint = new short[2];
        if (step >= 6) {
          mapPoint[0] = firstRoute[stage][0];
          mapPoint[1] = firstRoute[stage][1];
        } else {
          // Linear interpolation in integers, scaled by 100 before dividing by 6. Stage 1, step 3
          // gives x 30 + 200/6*3/100 = 30 and y 10 + 300*3/100 = 19.
          mapPoint[0] = (short)(firstRoute[stage-1][0] + (firstRoute[stage][0] - firstRoute[stage-1][0])*100/6 * step / 100);
          mapPoint[1] = (short)(firstRoute[stage-1][1] + (firstRoute[stage][1] - firstRoute[stage-1][1])*100/6 * step / 100);
        }
        if (showIcon)
          yogiIcon.draw(g, mapPoint[0]-9, mapPoint[1]-11, Graphics.TOP | Graphics.LEFT);
        break;
      case 1: 
        mapPoint = firstRoute[stage];
        yogiIcon.draw(g, mapPoint[0]-9, mapPoint[1]-11, Graphics.TOP | Graphics.LEFT);
        mapPoint = new short[2];
        if (step >= 6) {
          mapPoint[0] = secondRoute[stage][0];
          mapPoint[1] = secondRoute[stage][1];
        } else {
          mapPoint[0] = (short)(secondRoute[stage-1][0] + (secondRoute[stage][0] - secondRoute[stage-1][0])*100/6 * step / 100);
          mapPoint[1] = (short)(secondRoute[stage-1][1] + (secondRoute[stage][1] - secondRoute[stage-1][1])*100/6 * step / 100);
        }
        if (showIcon)
          boboIcon.draw(g, mapPoint[0]-9, mapPoint[1]-11, Graphics.TOP | Graphics.LEFT);
        break;
    }
  }

  public void releaseResources() {
    mapImage = null;
    yogiIcon = null;
    boboIcon = null;
    levelScreen = null;
  }

  /**
   * Builds the level on this worker thread and hands it to the loading screen; a failure is shown
   * as a fatal error.
   */
  public void run() {
    try {
      ((LoadingScreen)GameScreen.game.currentScreen).nextScreen = new LevelScreen(level);
      ((LoadingScreen)GameScreen.game.currentScreen).setProgress(100);
    } catch (Exception e) {
      e.printStackTrace();
      GameScreen.game.showFatalError(e.toString());
    }
  }
}
