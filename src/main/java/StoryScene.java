/*
 * Plays the story cutscenes as a state machine that update steps once per 50 ms tick and draw
 * renders. The constructor puts up a LoadingScreen and loads sprites on a worker thread, which
 * then hands this scene to that loading screen. Mode 0 runs the sign, then the opening, scene and
 * ending dialogues joined by sliding transitions, and ends on the world map. Mode 1 runs the
 * finale dialogue and a last picture, and ends on the menu. Lines are wrapped to 116 pixels by
 * wrapText and shown five rows at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StoryScene extends GameScreen implements Runnable {
  /**
   * Current step of the cutscene: mode 0 moves through 0, 4, 1, 5, 2, 6, 3 and mode 1 through 7,
   * 8; both update and draw switch on it.
   */
  private byte state;
  private static final String
    openingLines[] = {
      Strings.get(0),
      Strings.get(1),
      Strings.get(2)
    },
    sceneLines[] = {
      Strings.get(3),
      Strings.get(4)
    },
    endingLines[] = {
      Strings.get(5)
    },
    finaleLines[] = {
      Strings.get(6),
      Strings.get(7)
    };
  /**
   * Speaker for each dialogue line, read by draw with lineIndex: 0 draws Yogi's mouth and 1
   * Bobo's. sceneLines has no entry here because state 2 draws the ranger without reading
   * currentSpeakers.
   */
  private static final byte
    openingSpeakers[] = {0, 1, 0},
    endingSpeakers[] = {0},
    finaleSpeakers[] = {1, 0};
  private String currentLines[] = null;
  private byte currentSpeakers[] = null;
  /**
   * Rows of the current line after wrapping; textOffset is the first row on screen and moves in
   * steps of five.
   */
  private String wrappedText[] = null;
  private int textOffset = 0;
  private byte lineIndex = 0;
  /**
   * Offset of the sliding pictures during transitions, moved 6 pixels per tick between 0 and -220.
   */
  private int slideX = 0;
  private boolean mouthOpen = false;
  private int elapsedTime = 0, lastMouthTime = 0, lastArrowTime = 0;
  private byte mode;
  private short arrowFrame = 0;
  private Sprite signSprite, yogiSpeech, boboSpeech, rangerSpeech, speechBackground, familyImage, yogiMouth, boboMouth, rangerMouth, theEndImage;
  private Font font;

  /**
   * mode must be set and the LoadingScreen installed before the thread starts, because run reads
   * mode through loadSprites and casts game.currentScreen to LoadingScreen.
   */
  public StoryScene(byte mode) throws Exception {
    ResourceLoader.load("/res0.pak");
    this.mode = mode;
    game.currentScreen = new LoadingScreen();
    new Thread(this).start();
  }

  public void loadSprites() throws Exception {
    // Mode 0 starts on the sign screen with no text, since its transitions choose the lines; mode
    // 1 starts straight in the finale dialogue, so it picks its lines here.
    if (mode == 0) {
      state = 0;
      boboMouth = new Sprite("bobo_mouth.png");
      boboSpeech = new Sprite("bobo_speech.png");
      rangerMouth = new Sprite("ranger_mouth.png");
      rangerSpeech = new Sprite("ranger_speech.png");
      signSprite = new Sprite("sign.png");
      speechBackground = new Sprite("speech_bg0.png");
      yogiMouth = new Sprite("yogi_mouth.png");
      yogiSpeech = new Sprite("yogi_speech.png");
      GameView.playSound(0, 0);
    } else if (mode == 1) {
      currentLines = finaleLines;
      currentSpeakers = finaleSpeakers;
      state = 7;
      boboMouth = new Sprite("bobo_mouth.png");
      boboSpeech = new Sprite("bobo_speech.png");
      familyImage = new Sprite("family.png");
      speechBackground = new Sprite("speech_bg1.png");
      theEndImage = new Sprite("theend.png");
      yogiMouth = new Sprite("yogi_mouth.png");
      yogiSpeech = new Sprite("yogi_speech.png");
    }
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // the finale's first line, which no transition wraps
    if (mode == 1)
      wrappedText = wrapText(currentLines[0], 116, font);
  }

  public void update() throws Exception {
    elapsedTime += 50;
    boolean needsRepaint = false;
    // A keyState of 2048 leaves at once from any state, taking the same exit the mode reaches at
    // its end; the keys are reset before the next screen runs.
    if (game.keyState == 2048) {
      if (mode == 0) {
        GameView.stopSound(0);
        releaseSprites();
        game.currentScreen = new WorldMap(0, null);
      } else if (mode == 1) {
        releaseSprites();
        MenuScreen.mainMenu.removeCommand(LevelScreen.backCommand);
        game.currentScreen = new MenuScreen(false);
        game.highScores.insertScore(LevelScreen.score, MenuScreen.mainMenu, game.currentScreen);
      }
      game.resetKeys();
      return;
    }
    // small arrow animation
    if (elapsedTime-lastArrowTime >= 250) {
      if (arrowFrame == 0)
        arrowFrame = 2;
      else
        arrowFrame = 0;
      lastArrowTime = elapsedTime;
      needsRepaint = true;
    }
    // update animation
    switch (state) {
      case 0: // sign screen, wait for key
        if (game.keyState == 1024) {
          state = 4;
          game.resetKeys();
        }
        needsRepaint = true;
        break;
      /////////////// cutscene sequences
      case 1: // opening sequence
        // text
        if (game.keyState == 1024) {
          // Page through the wrapped rows first, and only on the last page change line or end the
          // sequence. With 12 rows the offset goes 0, 5, 10; at 10 the test 15 < 12 fails, so the
          // next press changes line.
          if (textOffset+5 < wrappedText.length) {
            textOffset += 5;
            needsRepaint = true;
          } else {
            if (lineIndex >= openingLines.length-1) {
              lineIndex = 0;
              state = 5;
            } else {
              lineIndex++;
              wrappedText = wrapText(currentLines[lineIndex], 116, font);
              textOffset = 0;
              needsRepaint = true;
            }
          }
          game.resetKeys();
        }
        // mouth
        if (elapsedTime-lastMouthTime >= 200) {
          mouthOpen = !mouthOpen;
          lastMouthTime = elapsedTime;
          needsRepaint = true;
        }
        break;
      case 2: // scene sequence
        // text
        if (game.keyState == 1024) {
          if (textOffset+5 < wrappedText.length) {
            textOffset += 5;
            needsRepaint = true;
          } else {
            if (lineIndex >= sceneLines.length-1) {
              lineIndex = 0;
              // State 6 slides back from -220 to 0, so the offset is set to its start here.
              slideX = -220;
              state = 6;
            } else {
              lineIndex++;
              wrappedText = wrapText(currentLines[lineIndex], 116, font);
              textOffset = 0;
              needsRepaint = true;
            }
          }
          game.resetKeys();
        }
        // mouth
        if (elapsedTime-lastMouthTime >= 200) {
          mouthOpen = !mouthOpen;
          lastMouthTime = elapsedTime;
          needsRepaint = true;
        }
        break;
      case 3: // ending sequence
        // text
        if (game.keyState == 1024) {
          if (textOffset+5 < wrappedText.length) {
            textOffset += 5;
            needsRepaint = true;
          } else {
            if (lineIndex >= endingLines.length-1) {
              // Stop the music started in loadSprites before the world map takes over; returning
              // skips this scene's repaint.
              GameView.stopSound(0);
              lineIndex = 0;
              releaseSprites();
              //return to world map
              game.currentScreen = new WorldMap(0, null);
              return;
            } else {
              lineIndex++;
              wrappedText = wrapText(currentLines[lineIndex], 116, font);
              textOffset = 0;
              needsRepaint = true;
            }
          }
          game.resetKeys();
        }
        // mouth
        if (elapsedTime-lastMouthTime >= 200) {
          mouthOpen = !mouthOpen;
          lastMouthTime = elapsedTime;
          needsRepaint = true;
        }
        break;
      /////////////// cutscene transitions
      case 4: // opening sequence transition
        // The sign slides left while Yogi and Bobo, drawn 220 pixels to the right, slide in. From
        // 0 it takes 37 ticks to pass -220 (-216 after 36, -222 after 37), and a press cuts it
        // short.
        slideX -= 6;
        if (slideX <= -220 || game.keyState == 1024) {
          currentLines = openingLines;
          currentSpeakers = openingSpeakers;
          state = 1;
          wrappedText = wrapText(currentLines[0], 116, font);
          textOffset = 0;
          slideX = 0;
          game.resetKeys();
          // Restarting the mouth timer makes the first flip come a full 200 ms after the dialogue
          // appears.
          lastMouthTime = elapsedTime;
        }
        needsRepaint = true;
        break;
      case 5: // scene sequence transition
        slideX -= 6;
        // Yogi and Bobo slide out left from their dialogue spots while the ranger, drawn 300
        // pixels right of slideX, slides in to x 80.
        if (slideX <= -220 || game.keyState == 1024) {
          currentLines = sceneLines;
          state = 2;
          wrappedText = wrapText(currentLines[0], 116, font);
          textOffset = 0;
          slideX = -220;
          game.resetKeys();
          lastMouthTime = elapsedTime;
        }
        needsRepaint = true;
        break;
      case 6: // ending sequence transition
        slideX += 6;
        // Reverse slide: the mirrored Yogi moves in from the left to x 20 while the ranger moves
        // out to the right.
        if (slideX >= 0 || game.keyState == 1024) {
          currentLines = endingLines;
          currentSpeakers = endingSpeakers;
          wrappedText = wrapText(currentLines[0], 116, font);
          textOffset = 0;
          state = 3;
          slideX = 0;
          game.resetKeys();
          lastMouthTime = elapsedTime;
        }
        needsRepaint = true;
        break;
      case 7: // The End sequence
        if (game.keyState == 1024) {
          if (textOffset+5 < wrappedText.length) {
            textOffset += 5;
            needsRepaint = true;
          } else {
            // After the last finale line the scene shows the closing picture and plays sound 0
            // with argument 1; only a later press leaves.
            if (lineIndex >= finaleLines.length-1) {
              lineIndex = 0;
              state = 8;
              GameView.playSound(0, 1);
            } else {
              lineIndex++;
              wrappedText = wrapText(currentLines[lineIndex], 116, font);
              textOffset = 0;
              needsRepaint = true;
            }
          }
          game.resetKeys();
        }
        // mouth
        if (elapsedTime-lastMouthTime >= 200) {
          mouthOpen = !mouthOpen;
          lastMouthTime = elapsedTime;
          needsRepaint = true;
        }
        break;
      case 8: // last key
        if (game.keyState == 1024) {
          releaseSprites();
          MenuScreen.mainMenu.removeCommand(LevelScreen.backCommand);
          game.currentScreen = new MenuScreen(false);
          game.highScores.insertScore(LevelScreen.score, MenuScreen.mainMenu, game.currentScreen);
          return;
        }
        break;
    }
    // Repaint only when something changed; serviceRepaints waits until the requested paint is done
    // before returning.
    if (needsRepaint) {
      game.repaint();
      game.serviceRepaints();
    }
  }

  /**
   * Paints the olive background, then the pictures for the current state, then a black bar from y
   * 118 down with the next and skip labels.
   */
  public void draw(Graphics g) {
    g.setFont(font);
    g.setColor(140, 154, 49);
    g.fillRect(0, 0, game.width, game.height);
    if (state == 0) {
      // sign screen
      speechBackground.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
      signSprite.draw(g, 0, 6, Graphics.LEFT|Graphics.TOP);
    } else if (state == 1 || state == 3 || state == 7) {
      // Yogi and Bobo dialogue
      speechBackground.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
      if (state == 3)
        yogiSpeech.drawWithTransform(g, 20, 58, Graphics.LEFT | Graphics.TOP, Sprite.FLAG_MIRROR_X);
      else {
        yogiSpeech.draw(g, 78, 58, Graphics.LEFT | Graphics.TOP);
        boboSpeech.draw(g, 0, 73, Graphics.LEFT | Graphics.TOP);
      }
      g.setColor(0xFFFFFFFF);
      // Speech box at (3,1), 120 by 50 pixels; drawText writes inside it from x 6, y 4, which fits
      // the 116-pixel wrap width.
      g.fillRect(3, 1, 120, 50);
      g.setColor(0xFF000000);
      g.drawRect(3, 1, 120, 50);
      switch (currentSpeakers[lineIndex]) {
        case 0: // Yogi speaks
          if (mouthOpen) {
            if (state == 3)
              yogiMouth.drawWithTransform(g, 45, 84, Graphics.LEFT | Graphics.TOP, Sprite.FLAG_MIRROR_X);
            else
              yogiMouth.draw(g, 95, 83, Graphics.LEFT | Graphics.TOP);
          }
          drawText(g);
          break;
        case 1: // Bobo speaks
          if (mouthOpen)
            boboMouth.draw(g, 32, 100, Graphics.LEFT | Graphics.TOP);
          drawText(g);
          break;
      }
    } else if (state == 2) {
      // scene sequence
      speechBackground.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
      rangerSpeech.draw(g, 80, 58, Graphics.LEFT | Graphics.TOP);
      g.setColor(0xFFFFFFFF);
      g.fillRect(3, 1, 120, 50);
      g.setColor(0xFF000000);
      g.drawRect(3, 1, 120, 50);
      if (mouthOpen) {
        rangerMouth.draw(g, 104, 84, Graphics.LEFT | Graphics.TOP);
      }
      drawText(g);
    } else if (state == 4) {
      // opening sequence transition
      speechBackground.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
      signSprite.draw(g, 0+slideX, 6, Graphics.LEFT|Graphics.TOP);
      // Adding 220 puts Yogi and Bobo off the right edge at slideX 0, and at their dialogue
      // positions, x 78 and 0, at slideX -220.
      yogiSpeech.draw(g, 220+slideX+78, 58, Graphics.LEFT | Graphics.TOP);
      boboSpeech.draw(g, 220+slideX+0, 73, Graphics.LEFT | Graphics.TOP);
    } else if (state == 5 || state == 6) {
      // scene sequence transition
      speechBackground.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
      if (state == 6)
        yogiSpeech.drawWithTransform(g, 20+slideX, 58, Graphics.LEFT | Graphics.TOP, Sprite.FLAG_MIRROR_X);
      else {
        yogiSpeech.draw(g, 78+slideX, 58, Graphics.LEFT | Graphics.TOP);
        boboSpeech.draw(g, 0+slideX, 73, Graphics.LEFT | Graphics.TOP);
      }
      rangerSpeech.draw(g, 220+slideX+80, 58, Graphics.LEFT | Graphics.TOP);
    } else if (state == 8) {
      // last screen
      speechBackground.draw(g, 0, 0, Graphics.LEFT|Graphics.TOP);
      theEndImage.draw(g, 15, 10, Graphics.LEFT | Graphics.TOP);
      familyImage.draw(g, 17, 35, Graphics.LEFT | Graphics.TOP);
    }
    g.setColor(0xFF000000);
    g.fillRect(0, 118, game.width, game.height-118);
    g.setColor(0xFFFFFFFF);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString("skip", 103, 118, Graphics.LEFT | Graphics.TOP);
    g.drawString("next", 5, 118, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws at most five rows from textOffset, clipped to the array end, each one font height lower;
   * with 7 rows and offset 5 only rows 5 and 6 appear.
   */
  private void drawText(Graphics g) {
    int maxlines = textOffset+5;
    if (maxlines >= wrappedText.length)
      maxlines = wrappedText.length;
    int drawy = 4;
    for (int i=textOffset ; i < maxlines ; i++) {
      g.drawString(wrappedText[i], 6, drawy, Graphics.LEFT | Graphics.TOP);
      drawy += font.getHeight();
    }
  }

  /**
   * Builds one line per outer pass. The inner loop keeps adding the next piece from findBreak
   * while the trimmed text fits width, falls back to the previous fit when a piece overflows, and
   * cuts at a newline. The next line then starts where this one ended.
   */
  public static String[] wrapText(String text, int width, Font font) {
    Vector lines = new Vector();
    int i, start = 0, end = 0;
    int length = text.length();
    String line = null, lastLine;
    do {
      i = start;
      int newline = text.indexOf('\n', start);
      do {
        lastLine = line;
        end = findBreak(text, i);
        // Does the new line contain a newline char.? If so, cut off there.
        if (newline > -1 && newline < end) {
          end = newline;
        }
        line = text.substring(start, end).trim();
        // Is the text wider than width, i.e. too long for one line?
        if (font.stringWidth(line) > width) {
          // If the first piece alone is too wide, the longest prefix that fits becomes the line
          // and the rest starts the next one.
          if (i == start) {
            // The current line already exceeds width.
            // We must insert a break.
            int j = line.length() - 1;
            String shorter;
            while (j > 0) {
              shorter = line.substring(0, j);
              if (font.stringWidth(shorter) <= width) {
                end = i + j; // offset position
                line = shorter;
                break; // while
              }
              j--;
            }
            break; // do-while
          } else {
            // The overflowing piece is left for the next line, which starts at its offset i.
            end = i; // offset position
            line = lastLine;
            break; // do-while
          }
        }
        // end sits on the newline here; stepping past it keeps the newline out of the next line.
        if (end == newline) { // we are right in front of a newline
          end++;
          break; // do-while
        }
        i = end;
      } while (end < length);
      lines.addElement(line);
      start = end;
    } while (end < length);
    String lineArray[] = new String[lines.size()];
    lines.copyInto(lineArray);
    return lineArray;
  }

  /**
   * Returns the end of the next piece: just past the next space, which trim later drops, or the
   * text end if there is no space. A CJK character ends a piece before itself and stands alone at
   * the start. For "ab cd" from 0 the result is 3.
   */
  private static int findBreak(String str, int start) {
    if (isCjk(str.charAt(start))) {
      return start + 1; // chinese characters are individually broken by word
    }
    int nextSpace;
    while ((nextSpace = str.indexOf(' ', start)) == 0) start = start + 1; // skip a space at the very beginning of the text
    if (nextSpace == -1) {
      nextSpace = str.length();
    } else {
      nextSpace++;
    }
    // break before the first CJK character found up to nextSpace
    for (int i=start+1 ; i < nextSpace ; i++) {
      if (isCjk(str.charAt(i))) {
        return i;
      }
    }
    return nextSpace;
  }

  private static boolean isCjk(int ch) {
    if (ch >= 0x2E80  && ch < 0xAC00  || // Chinese/Japanese/Korean punctuation and letters
        ch >= 0xF900  && ch < 0xFB00  || // CJK compatibility characters
        ch >= 0xFF00  && ch < 0xFFE0) { // full-width forms
            return true;
    }
    return false;
  }

  /**
   * Drops all sprite references so their images can be reclaimed before the next screen loads its
   * own.
   */
  public void releaseSprites() {
    yogiSpeech = null;
    boboSpeech = null;
    rangerSpeech = null;
    signSprite = null;
    speechBackground = null;
    familyImage = null;
    yogiMouth = null;
    boboMouth = null;
    rangerMouth = null;
    theEndImage = null;
  }

  /**
   * Runs on the thread from the constructor; once the sprites are loaded, the loading screen is
   * told to switch to this scene. Errors are only printed.
   */
  public void run() {
    try {
      loadSprites();
      ((LoadingScreen)game.currentScreen).nextScreen = this;
      ((LoadingScreen)game.currentScreen).setProgress(100);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
