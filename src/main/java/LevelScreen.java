import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class LevelScreen extends GameScreen implements CommandListener {
    // constants - first tile index that is not drawn; empty map cells use it
    public static byte emptyTile;

    // constants - tile index following emptyTile: a dug hole
    public static byte holeTile;

    // constants - tile index following holeTile: a hole with a ghost in it
    public static byte trappedTile;

    // tile properties, indexed by tile and query
    public boolean[][] tileProperties;

    // constants - query results outside the map
    public static final boolean[] outOfBoundsProperties = new boolean[] {false, false, false, false, false, false};

    // constants - maximum level number
    public static byte finalLevel = 13;

    public static byte globalState = 0;

    public static Command backCommand = new Command(Strings.get(18), Command.BACK, 1);

    private List levelList;

    private boolean active = true;

    // viewport origin
    public short viewX;
    public short viewY;

    // distance of the focus point from the viewport edge
    public short scrollMarginX;
    public short scrollMarginY;

    // map size in pixels
    public short scrollWidth;
    public short scrollHeight;

    // current scroll offset
    public short scrollX;
    public short scrollY;

    public short lastX;
    public short lastY;

    // panel position
    public short detailsX;
    public short detailsY;

    // offset of the focus point from the player position
    public short panOffsetX;
    public short panOffsetY;

    // variables - map size in tiles
    public byte mapColumns;
    public byte mapRows;

    // resources
    private Font currentFont;
    private Sprite readyImage;
    private Sprite gameOverImage;
    private Sprite panelImage;

    // background tiles
    private Sprite[] backgroundTiles;

    public Sprite cloudImage;
    public Sprite[] doorSignImages;
    public Sprite[] goalImages;
    public Sprite[] playerImages;
    public Sprite[] boboImages;
    public Sprite[] playerIcons;
    public Sprite[] enemyImages;
    public Sprite[] tileImages;
    public Sprite playerIcon;

    public Random random;

    // variables - game tile map
    public byte[][] tileMap;

    // 1 running, 2 paused, 3 death, 4 ready, 6 level end
    public byte gameState;

    private short levelNumber;
    private short prevLevel;
    private int highScore;

    public static int score = 0;
    public static int lifeScore = 0;
    public int timeRemaining = 200;
    public byte lives = 2;

    // variables - item count
    private short pelletsRemaining;

    // exit door position
    private short doorX;
    private short doorY;

    // bonus level entrance position
    private short bonusX;
    private short bonusY;

    public short[] secretPos;

    // timers
    public long levelStart = 0L;
    public long currentTime = 0L;
    public long lastTime = 0L;
    public long blinkerStart = 0L;

    public boolean repaintHUD = true;

    // clouds
    private byte cloudCount = 2;
    private int[] cloudX = {0, 88};

    // door and door sign
    public FrameSprite goal;
    public FrameSprite doorSign;
    public short arrowOffset = 1;

    public PlayerSprite player;

    public Vector animated = new Vector();
    public Vector holes = new Vector();
    public Vector ghosts = new Vector();

    // camera focus point
    private int focusX;
    private int focusY;

    private int defaultMarginX = 64;
    private int defaultMarginY = 56;

    private Actor activeActor;

    // level transition variables
    private boolean levelEnd = false;
    private boolean finalizing = false;
    private int resultsX = 0;

    // current frame of the running animation on the results screen
    private byte animFrame;

    public LevelScreen(int level) throws Exception {
	ResourceLoader.load("/res1.pak");
	System.gc();
	int i;

	score = 0;

	lifeScore = 0;
	
	MenuScreen.mainMenu.removeCommand(backCommand);
	MenuScreen.mainMenu.addCommand(backCommand);
	MenuScreen.mainMenu.setCommandListener(this);
	MenuScreen.settingsForm.setCommandListener(this);

	// initialize resources
	currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	cloudImage = new Sprite("cloud.png");
	gameOverImage = new Sprite("gameover.png");
	panelImage = new Sprite("panel.png");
	readyImage = new Sprite("ready.png");

	// read tile properties
	final ByteArrayInputStream propertyStream = new ByteArrayInputStream(ResourceLoader
		.readBytes("tiles.prop"));
	final DataInputStream propertyData = new DataInputStream(propertyStream);

	// tiles.prop holds two shorts, the tile count and the query count, then one byte per tile and
	// query, all queries of a tile together; any nonzero byte reads as true.
	final short tiles = propertyData.readShort();
	final short properties = propertyData.readShort();

	tileProperties = new boolean[tiles][properties];

	for (byte tile = 0; tile < tiles; tile++)
	    for (byte property = 0; property < properties; property++)
		tileProperties[tile][property] = propertyData.readByte() != 0;

	propertyStream.close();
	propertyData.close();

	// the last three tiles are special
	emptyTile = (byte) (tiles - 3);
	// With 20 tiles, emptyTile is 17 and these are 18 and 19; only indices below 17 get images
	// and are drawn.
	holeTile = (byte) (emptyTile + 1);
	trappedTile = (byte) (emptyTile + 2);

	// background tiles
	final Sprite backgroundImage = new Sprite("background.png");
	backgroundTiles = new Sprite[3];

	for (i = 0; i < backgroundTiles.length; i++)
	    backgroundTiles[i] = new Sprite(backgroundImage, i, 0, 40, 40);

	// Each entry takes cell i of the sheet at 16 by 16 pixels.
	Sprite sheet = new Sprite("bobo.png");
	boboImages = new Sprite[13];

	for (i = 0; i < boboImages.length; i++)
	    boboImages[i] = new Sprite(sheet, i, 0, 16, 16);

	sheet = null;

	// get goal images
	goalImages = new Sprite[1];
	goalImages[0] = new Sprite("door.png");

	doorSignImages = new Sprite[1];
	doorSignImages[0] = new Sprite("arrow.png");

	playerIcons = new Sprite[2];
	playerIcons[0] = new Sprite("icon_yogi.png");
	playerIcons[1] = new Sprite("icon_bobo.png");

	// get enemy images
	Sprite enemySheet = new Sprite("ranger.png");
	enemyImages = new Sprite[8];

	for (i = 0; i < enemyImages.length; i++)
	    enemyImages[i] = new Sprite(enemySheet, i, 0, 16, 16);

	enemySheet = null;

	// get tileset images
	tileImages = new Sprite[emptyTile];

	// Names are padded to two digits: index 7 loads tile07.png, index 12 loads tile12.png.
	for (i = 0; i < tileImages.length; i++)
	    if (i < 10)
		tileImages[i] = new Sprite("tile0" + i + ".png");
	    else
		tileImages[i] = new Sprite("tile" + i + ".png");

	// get player images
	sheet = new Sprite("yogi.png");
	playerImages = new Sprite[13];

	for (i = 0; i < playerImages.length; i++)
	    playerImages[i] = new Sprite(sheet, i, 0, 16, 16);

	sheet = null;

	System.gc();

	// focus offset from the player position
	panOffsetX = 8;
	panOffsetY = 8;

	// Half of the 128 by 112 view, so an unclamped focus point sits in the view centre.
	scrollMarginX = 64;
	scrollMarginY = 56;
	
	// update
	startLevel(level);
    }

    public void onEnter() {
	repaintHUD = true;
    }

    /**
     * Points scale by 250, so a pellet's 10 gives 2500. Every 400000 earned gives a life;
     * lifeScore restarts at 0, dropping any excess.
     */
    public void addScore(int points) {
	score += points * 250;
	lifeScore += points * 250;
	if (lifeScore >= 400000) {
	    lives++;
	    lifeScore = 0;
	    GameView.playSound(6, 1);
	}
	repaintHUD = true;
    }

    /**
     * Every map must contain a player start object, because loadMap builds player from it and
     * player.startBlinking() and the camera setup use it. prevLevel is taken before levelNumber changes
     * because loadMap reads it on level 14.
     */
    public void startLevel(int level) throws Exception {
	// initialize random number generator
	random = new Random();

	prevLevel = levelNumber;
	levelNumber = (short) level;

	// set up level tile map
	loadMap(levelNumber);

	// reset timer
	timeRemaining = 200;

	player.startBlinking();

	// ready state
	gameState = 4;

	// reset times for level pause and timer
	lastTime = levelStart = currentTime;
    }

    /**
     * Serves the main menu, settings form and level list; any exception ends in a fatal error
     * screen.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
	try {
	    if (command == MenuScreen.backCommand)
		GameScreen.game.display.setCurrent(MenuScreen.mainMenu);
	    else if (command == MenuScreen.okCommand) {
		MenuScreen.saveSettings();
		GameScreen.game.display.setCurrent(MenuScreen.mainMenu);
	    } else if (command == backCommand) {
		// resume if paused
		if (gameState == 2)
		    gameState = 1;

		// Restarts the pause timers that count from levelStart.
		levelStart = currentTime;
		GameScreen.game.display.setCurrent(GameScreen.game);
	    } else if (command == List.SELECT_COMMAND) {
		if (displayable == levelList) {
			// A negative index means nothing is selected; the list is left either way. WorldMap
			// receives the 0-based index.
			if (levelList.getSelectedIndex() >= 0) {
			    GameScreen.game.currentScreen = new WorldMap(levelList.getSelectedIndex(), this);
			    MenuScreen.mainMenu.removeCommand(backCommand);
			    MenuScreen.mainMenu.addCommand(backCommand);
			    score = 0;
                lifeScore = 0;

			    lives = 2;
			}
			GameScreen.game.display.setCurrent(GameScreen.game);
		} else {
		    // Menu items are matched by text, so each entry must equal its menuItems string
		    // exactly.
		    String itemText = MenuScreen.mainMenu.getString(MenuScreen.mainMenu.getSelectedIndex());

		    // items
		    if (itemText.equals(MenuScreen.menuItems[0])) {
				// story
				releaseResources();
				new StoryScene((byte) 0);
				
				GameScreen.game.display.setCurrent(GameScreen.game);
		    } else if (itemText.equals(MenuScreen.menuItems[1])) {
				// level select
				final String[] levels = new String[finalLevel + 1];
				final Image[] levelIcons = new Image[finalLevel + 1];
	
				// One entry per level from 0 to finalLevel, labelled from 1.
				for (int i = 0; i < levels.length; i++) {
				    levelIcons[i] = MenuScreen.levelIcon;
				    levels[i] = Strings.get(29, new String[] {"" + (i + 1)});
				}
				
				levelList = new List(Strings.get(10), List.IMPLICIT, levels, levelIcons);
				levelList.addCommand(MenuScreen.backCommand);
				levelList.setCommandListener(this);
				GameScreen.game.display.setCurrent(levelList);
		    } else if (itemText.equals(MenuScreen.menuItems[2])) {
				// high scores
				GameScreen.game.highScores.returnTo(MenuScreen.mainMenu, this);
		    } else if (itemText.equals(MenuScreen.menuItems[3]))
				GameScreen.game.display.setCurrent(MenuScreen.settingsForm);
		    else if (itemText.equals(MenuScreen.menuItems[4]))
				GameScreen.game.display.setCurrent(MenuScreen.helpForm);
		    else if (itemText.equals(MenuScreen.menuItems[5]))
				GameScreen.game.display.setCurrent(MenuScreen.aboutForm);
		    else if (itemText.equals(MenuScreen.menuItems[6])) {
				// exit
				GameMidlet.exit();
		    }
		}
	    }
	} catch (Exception exception) {

	    GameScreen.game.showFatalError(exception.toString());

	}
    }

    /**
     * Map file layout: int columns, int rows, then one tile byte per cell with all rows of a
     * column before the next column; then a count of 4-byte entries that are skipped; then an int
     * object count and the objects, each a type byte followed by decimal numbers as UTF strings.
     * Columns and rows are cast to byte, so both must stay below 128.
     */
    public void loadMap(short levelNumber) throws Exception {
	int i;

	System.gc();

	animated.removeAllElements();
	holes.removeAllElements();
	ghosts.removeAllElements();
	GameScreen.game.clearSprites();

	// reset item count
	pelletsRemaining = 0;

	// read tiles
	final ByteArrayInputStream mapStream = new ByteArrayInputStream(ResourceLoader.readBytes(levelNumber
		+ ".map"));
	final DataInputStream mapData = new DataInputStream(mapStream);

	// allocate tile map
	mapColumns = (byte) mapData.readInt();
	mapRows = (byte) mapData.readInt();
	tileMap = new byte[mapColumns][mapRows];

	// count number of items
	for (int col = 0; col < mapColumns; col++)
	    for (int row = 0; row < mapRows; row++) {
		tileMap[col][row] = mapData.readByte();

		// -1 marks an empty cell. It is stored as emptyTile, so it is never drawn and never
		// counted as a pellet.
		if (tileMap[col][row] == -1) {
		    tileMap[col][row] = emptyTile;
		} else if (hasProperty(4, col, row))
		    pelletsRemaining++;
	    }

	// skip unused block
	mapStream.skip(mapData.readInt() * 4);

	// read objects
	bonusX = bonusY = -1;

	// The skip above works on mapStream directly. This keeps both streams in step because
	// DataInputStream keeps no buffer of its own.
	int objectCount = mapData.readInt();

	for (i = 0; i < objectCount; i++)
	    switch (mapData.readByte()) {
	    case 0: // player start
		// The bonus level keeps the character of the level it was entered from: even levels use
		// playerImages and icon 0, odd ones boboImages and icon 1.
		if (levelNumber == 14) {
		    if (prevLevel % 2 == 0) {
			player = new PlayerSprite(this, playerImages, (short) 6);
			playerIcon = playerIcons[0];
		    } else {
			player = new PlayerSprite(this, boboImages, (short) 6);
			playerIcon = playerIcons[1];
		    }
		} else if (levelNumber % 2 == 0) {
		    player = new PlayerSprite(this, playerImages, (short) 6);
		    playerIcon = playerIcons[0];
		} else {
		    player = new PlayerSprite(this, boboImages, (short) 6);
		    playerIcon = playerIcons[1];
		}

		// Coordinates snap down to the 16-pixel grid, so 37 becomes 32; the door, bonus and pickup
		// checks compare positions exactly.
		player.setPosition((Integer.parseInt(mapData.readUTF()) / 16) * 16, (Integer.parseInt(mapData
			.readUTF()) / 16) * 16);
		activeActor = player;
		break;

	    case 1: // ghost
		new Ghost(this, enemyImages, 5, Integer.parseInt(mapData.readUTF()), Integer.parseInt(mapData
			.readUTF()), Integer.parseInt(mapData.readUTF()));

		break;

	    case 2: // next level door
		// The door x snaps to 4 pixels and y to 16 plus 4: 50 and 70 give 48 and 68.
		doorX = (short) ((Integer.parseInt(mapData.readUTF()) / 4) * 4);
		doorY = (short) ((Integer.parseInt(mapData.readUTF()) / 16) * 16 + 4);
		
		goal = new FrameSprite(goalImages, (short) 0);
		doorSign = new FrameSprite(doorSignImages, (short) 0);
		
		GameScreen.game.addSprite(goal);
		// Centres the sign over the door with a 1-pixel gap above it.
		doorSign.setPosition(doorX + (goal.getWidth() - doorSign.getWidth()) / 2, doorY
			- doorSign.getHeight() - 1);
		goal.setPosition(doorX, doorY);
		goal.setFrame(0);
		// From here doorX and doorY hold the exact spot the player must reach, 52 and 80 in
		// the example above.
		doorX += 4;
		doorY += 12;
		break;

	    case 3: // bonus level entrance
		// Taken unsnapped; update compares it exactly with the player position, so the map must
		// give values the player can stand on.
		bonusX = (short) Integer.parseInt(mapData.readUTF());
		bonusY = (short) Integer.parseInt(mapData.readUTF());
		break;

	    default:
		// Any other type byte aborts the load.
		throw new Exception("unknown object");
	    }

	secretPos = null;

	// Only the bonus level shows the sign from the start and holds the extra-life pickup at 112,
	// 464.
	if (levelNumber == 14) {
	    GameScreen.game.addSprite(doorSign);
	    
	    secretPos = new short[2];
	    secretPos[0] = 112;
	    secretPos[1] = 464;
	}

	// update camera parameters for the new map size
	scrollWidth = (short) (mapColumns * 16);
	scrollHeight = (short) (mapRows * 16);

	viewX = 0;
	viewY = 0;

	detailsX = viewX;
	// The HUD panel sits directly below the 112-pixel play area.
	detailsY = (short) (viewY + 112);

	focusX = player.posX + panOffsetX;
	focusY = player.posY + panOffsetY;

	// Maps no wider than the 128-pixel view are centred: a 96-pixel map gives scrollX 16.
	// Otherwise scrollX stays between 128 - scrollWidth and 0, e.g. -192 to 0 for a 320-pixel map.
	if (scrollWidth <= 128)
	    scrollX = (short) ((128 - scrollWidth) / 2);
	else if (focusX <= scrollMarginX)
	    scrollX = 0;
	else if (focusX >= scrollWidth - scrollMarginX)
	    scrollX = (short) (128 - scrollWidth);
	else
	    scrollX = (short) (scrollMarginX - focusX);

	if (scrollHeight <= 112)
	    scrollY = (short) ((112 - scrollHeight) / 2);
	else if (focusY <= scrollMarginY)
	    scrollY = 0;
	else if (focusY >= scrollHeight - scrollMarginY)
	    scrollY = (short) (112 - scrollHeight);
	else
	    scrollY = (short) (scrollMarginY - focusY);

	lastX = (short) (scrollX + scrollWidth);
	lastY = (short) (scrollY + scrollHeight);

	// repaint hud
	repaintHUD = true;
    }

    public void update() throws Exception {
	// Each call advances game time by a fixed 50 ms, so every timer counts updates, not wall time:
	// 20 calls make one second.
	currentTime += 50;

	// check for end level
	if (gameState == 6) {
	    updateLevelEnd();

	    return;
	}

	// update clouds
	for (byte cloud = 0; cloud < cloudCount; cloud++) {
	    cloudX[cloud]++;

	    // Clouds wrap from the right edge to just off the left, so they re-enter from the left.
	    if (cloudX[cloud] >= 128)
		cloudX[cloud] = -cloudImage.width;
	}

	// check for death pause
	if (gameState == 3) {
	    // lives reaches -1 on the last death. Until then the level restarts after 1.5 s; after it,
	    // any key leaves for high-score entry or the main menu.
	    if (lives >= 0) {
		if (currentTime - levelStart >= 1500) {
		    startLevel(levelNumber);
		    
		    levelStart = currentTime;
		}

		GameScreen.game.repaint();
		GameScreen.game.serviceRepaints();
	    } else {
		if (GameScreen.game.keyState != 0) {
		    MenuScreen.mainMenu.removeCommand(backCommand);
		
		    if (GameScreen.game.highScores.qualifies(score))
			GameScreen.game.highScores.insertScore(score, MenuScreen.mainMenu, this);
		    else
			GameScreen.game.display.setCurrent(MenuScreen.mainMenu);
		}
	    }

	    return;
	}

	// check for level pause
	if (gameState == 4) {
	    if (currentTime - levelStart >= 1000) {
		gameState = 1;
		levelStart = currentTime;
	    }

	    GameScreen.game.repaint();
	    GameScreen.game.serviceRepaints();

	    return;
	}

	// update keys
	switch (GameScreen.game.keyState) {
	// Compared with the whole key state, so the menu opens only when that key is held alone.
	case 1024:
	case 2048:
	    // menu
	    GameScreen.game.display.setCurrent(MenuScreen.mainMenu);
		
	    break;
	default:
	    break;
	}

	// update actors and holes
	for (byte i = 0; i < animated.size(); i++)
	    ((Animated) animated.elementAt(i)).tick();

	// check to lose time and update timer display
	if (timeRemaining > 0) {
	    // lastTime moves on only after a whole second has passed, so leftover milliseconds carry
	    // into the next count.
	    final int timeElapsed = (int) (currentTime - lastTime) / 1000;

	    if (timeElapsed > 0) {
		timeRemaining -= timeElapsed;
		
		repaintHUD = true;
		lastTime = currentTime;
	    }
	}

	updateCamera();

	GameScreen.game.repaint();
	GameScreen.game.serviceRepaints();

	// check for bonus level entrance
	if (bonusX != -1) {
	    // trigger warp
	    if (player.posX == bonusX && player.posY == bonusY) {
		// The return skips the rest of this tick, which would otherwise test the new level's
		// positions.
		GameView.playSound(5, 1);
		startLevel(14);

        return;
	    }
	}

	// check for pickup
	if (secretPos != null)
	    if (player.posX == secretPos[0] && player.posY == secretPos[1]) {
		// Clearing secretPos hides the pickup and makes the life a one-time gain.
		secretPos = null;
		lives++;
		
		// update HUD
		repaintHUD = true;
		GameView.playSound(6, 1);
	    }

	// The door opens once all pellets are taken and is always open on the bonus level.
	if (levelNumber == 14 || pelletsRemaining <= 0) {
	    // bob the door sign
	    if ((currentTime - blinkerStart) >= 150) {
		// The sign moves one pixel every 150 ms, three updates, bobbing between two positions.
		if (arrowOffset == 1)
		    arrowOffset = -1;
		else
		    arrowOffset = 1;
		
		doorSign.setPosition(doorSign.posX, doorSign.posY + arrowOffset);
		blinkerStart = currentTime;
	    }

	    // check for end level
	    if (player.posX == doorX && player.posY == doorY) {
		GameView.playSound(5, 1);

		startLevelEnd();
	    }
	}
    }

    // moves the focus point with the keys, or back towards the player
    private void updateCamera() {
	// A held key moves the focus 6 px per update, at most 30 px from the player centre; with no
	// key it returns 8 px per update and stops exactly on the centre.
	final int oldFocusX = player.posX + 8;

	if ((GameScreen.game.keyState & 0x2000) != 0) {
	    focusX += 6;

	    if (focusX > oldFocusX + 30)
		focusX = oldFocusX + 30;
	} else if ((GameScreen.game.keyState & 0x1000) != 0) {
	    focusX -= 6;

	    if (focusX < oldFocusX - 30)
		focusX = oldFocusX - 30;
	} else {
	    // approach from right
	    if (focusX > oldFocusX) {
		focusX -= 8;

		if (focusX < oldFocusX)
		    focusX = oldFocusX;
		// approach from left
	    } else if (focusX < oldFocusX) {
		focusX += 8;

		if (focusX > oldFocusX)
		    focusX = oldFocusX;
	    }
	}

	final int oldFocusY = player.posY + 8;

	// Bits 0x100 and 0x200 push the focus down, 0x40 and 0x80 push it up.
	if ((GameScreen.game.keyState & 0x100) != 0 || (GameScreen.game.keyState & 0x200) != 0) {
	    focusY += 6;
	    
	    if (focusY > oldFocusY + 30)
		focusY = oldFocusY + 30;
	} else if ((GameScreen.game.keyState & 0x40) != 0 || (GameScreen.game.keyState & 0x80) != 0) {
	    focusY -= 6;
	    
	    if (focusY < oldFocusY - 30)
		focusY = oldFocusY - 30;
	} else {
	    // rise from below
	    if (focusY > oldFocusY) {
		focusY -= 8;
		
		if (focusY < oldFocusY)
		    focusY = oldFocusY;
		// sink from above
	    } else if (focusY < oldFocusY) {
		focusY += 8;
		
		if (focusY > oldFocusY)
		    focusY = oldFocusY;
	    }
	}

	centerCamera(focusX, focusY);
    }

    /**
     * Keeps scrollX between 128 - scrollWidth and 0 so nothing past the map edge shows; the 0
     * bound is checked first.
     */
    public void centerCamera(int pivotX, int pivotY) {
	// set horizontal scroll
	scrollX = (short) (scrollMarginX - pivotX);

	if (scrollX > 0)
	    scrollX = 0;
	else if (scrollX < 128 - scrollWidth)
	    scrollX = (short) (128 - scrollWidth);

	// set vertical scroll
	scrollY = (short) (scrollMarginY - pivotY);

	if (scrollY > 0)
	    scrollY = 0;
	else if (scrollY < 112 - scrollHeight)
	    scrollY = (short) (112 - scrollHeight);
    }

    // initializes all variables associated with level end sequence
    public void startLevelEnd() {
	animFrame = 0;

	resultsX = 0;

	levelEnd = false;
	finalizing = false;

	// clear remaining sprites, keep only the player
	GameScreen.game.clearSprites();
	// Only the player stays drawn on the results screen. It starts at -16, just off the left edge,
	// and at y 80 its 16-pixel height stands on the ground row drawn at 96.
	GameScreen.game.addSprite(player);

	// set player properties
	player.setPosition(-16, 80);
	player.setFrame(PlayerSprite.framesRight[0]);

	// enter level end state
	gameState = 6;
    }

    /**
     * Phases: run in and turn the time into score; once levelEnd is set, run off to x 128 and
     * save; on the next update go to the world map, or resume after the bonus level.
     */
    public void updateLevelEnd() throws Exception {
	// run the player to the middle, then scroll the ground until the time is
	// counted down, then run off screen
	if (!levelEnd) {
	    if (player.posX + 8 >= 64) {
		resultsX -= player.stepSize;

		// Wraps after one tile width, so the ground loop in paintResults always starts within 16
		// px left of the edge.
		if (resultsX <= -16)
		    resultsX = 0;
	    } else
		player.setPosition(player.posX + player.stepSize, player.posY);
	} else {
	    if (finalizing) {
		if (levelNumber != 14) {
		    // clear level and go to world map
		    tileMap = null;
		    player = null;
		    holes.removeAllElements();
		    animated.removeAllElements();
		    ghosts.removeAllElements();
		    GameScreen.game.clearSprites();
		    
		    prevLevel = levelNumber;
		    levelNumber++;
		    GameScreen.game.currentScreen = new WorldMap(levelNumber, this);
		    
		    return;
		} else {
		    // The bonus level continues with the level after the one it was entered from.
		    levelNumber = (short) (prevLevel + 1);
        	    
		    startLevel(levelNumber);
		    
		    levelStart = currentTime;
		    
		    return;
		}
	    } else if (player.posX >= 128) {
		finalizing = true;
		levelStart = currentTime;
		
		// raise the progress to the level that play goes on with
		final int nextLevel = Math.min((levelNumber == 14 ? prevLevel : levelNumber) + 1, finalLevel);
		if (LevelProgress.maxLevel < nextLevel)
		    LevelProgress.maxLevel = (byte) nextLevel;
		MenuScreen.saveLevel();
		
		return;
	    }

	    player.setPosition(player.posX + player.stepSize, player.posY);
	}

	// update running animation
	animFrame = (byte) ((animFrame + 1) % PlayerSprite.framesRight.length);
	player.setFrame(PlayerSprite.framesRight[animFrame]);

	// convert remaining time into score
	if (timeRemaining < 4) {
	    // Each update turns 4 seconds into addScore(8), 500 points per second; a remainder under 4
	    // gives 2 points per second. With 10 s left: 8 + 8 + 4 = 20, i.e. 5000 score.
	    addScore(timeRemaining * 2);

	    timeRemaining = 0;
	    levelEnd = true;
	} else {
	    timeRemaining -= 4;
	    addScore(8);
	}

	if (score > highScore)
	    highScore = score;

	GameScreen.game.repaint();
	GameScreen.game.serviceRepaints();
    }

    public void paintResults(Graphics g) {
	// set clip
	g.setClip(viewX, viewY, 128, 112);

	// fill background
	paintBackground(g);

	// paint ground tiles
	for (int x = resultsX; x < 128; x += 16)
	    tileImages[4].draw(g, x, 96, Graphics.LEFT | Graphics.TOP);

	// draw player
	GameScreen.game.drawSprites(g, 0, 0);

	g.setFont(currentFont);
	g.setColor(0x000000);

	int startY = viewY + 10;

	int offsetX = GameScreen.game.width / 2;

	if (levelNumber == 14)
	    g.drawString(Strings.get(30), offsetX, 2, Graphics.HCENTER | Graphics.TOP);
	else
	    g.drawString(Strings.get(28, new String[] {"" + (levelNumber + 1)}), offsetX, 2,
		    Graphics.HCENTER | Graphics.TOP);

	startY += 18;

	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
	g.drawString(Strings.get(11) + ":", offsetX, startY, Graphics.HCENTER | Graphics.TOP);

	startY += 12;

	g.drawString("" + highScore, offsetX, startY, Graphics.HCENTER | Graphics.TOP);

	startY += 14;

	g.drawString(Strings.get(31) + ":", offsetX, startY, Graphics.HCENTER | Graphics.TOP);

	startY += 12;

	g.drawString("" + score, offsetX, startY, Graphics.HCENTER | Graphics.TOP);

	// paint HUD
	paintHud(g);
    }

    // draws the visible part of the tile map
    private void paintTiles(Graphics g) {
	// Draws columns left to left + 8 and rows top to top + 8, one more than the 8 by 7 tiles in
	// view, for the partly visible edge tile. Java's % keeps the sign, so scrollX -40 starts at
	// column 2 drawn from x -8.
	byte left = (byte) (-scrollX / 16);
	byte top = (byte) (-scrollY / 16);
	byte right;
	byte bottom;

	if (left < 0)
	    left = 0;

	if (top < 0)
	    top = 0;

	right = (byte) (left + 8);
	bottom = (byte) (top + 7 + 1);

	if (right >= mapColumns)
	    right = (byte) (mapColumns - 1);

	if (bottom >= mapRows)
	    bottom = (byte) (mapRows - 1);

	int rowStartX;
	int positionY;

	if (scrollX < 0)
	    rowStartX = scrollX % 16 + viewX;
	else
	    rowStartX = scrollX + viewX;

	if (scrollY < 0)
	    positionY = scrollY % 16 + viewY;
	else
	    positionY = scrollY + viewY;

	for (byte row = top; row <= bottom; row += 1) {
	    int positionX = rowStartX;

	    for (byte col = left; col <= right; col += 1) {
		// Indices from emptyTile up have no image and are skipped.
		if (tileMap[col][row] < emptyTile)
		    tileImages[tileMap[col][row]].draw(g, positionX, positionY, Graphics.LEFT | Graphics.TOP);

		positionX += 16;
	    }

	    positionY += 16;
	}
    }
    
    public void paintBackground(Graphics g) {
	g.setColor(0xBDCFEF);
	g.fillRect(viewX, viewY, 128, 112);

	int y = -8;

	if (y < 0)
	    y = 0;

	for (int x = 0; x < GameScreen.game.width; x += 40) {
	    backgroundTiles[0].draw(g, x, 0, Graphics.LEFT | Graphics.TOP);
	    backgroundTiles[1].draw(g, x, y + 40, Graphics.LEFT | Graphics.TOP);
	    backgroundTiles[2].draw(g, x, y + 80, Graphics.LEFT | Graphics.TOP);
	}
    }

    private void paintHud(Graphics g) {
	// drawing options
	final byte drawOptions = Graphics.LEFT | Graphics.TOP;

	// draw area
	g.setClip(0, 0, GameScreen.game.width, GameScreen.game.height);

	// draw panel
	panelImage.draw(g, 0, detailsY, drawOptions);

	playerIcon.draw(g, 50, detailsY - 2, drawOptions);
	g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
	g.setColor(0x000000);

	// pellets remaining
	g.drawString(pelletsRemaining + "", 23, detailsY + 1, drawOptions);

	// lives remaining
	byte visualLives = lives;

	// Shown as 0 while lives is -1 after the final death.
	if (visualLives < 0)
	    visualLives = 0;

	g.drawString(visualLives + "", 69, detailsY + 1, drawOptions);

	// time remaining
	g.drawString(timeRemaining + "", 104, detailsY + 1, drawOptions);
    }

    public void draw(Graphics g) {
	if (gameState == 6) {
	    paintResults(g);

	    return;
	}

	// set clip
	g.setClip(viewX, viewY, 128, 112);

	// draw background and clouds, or black on the bonus level
	if (levelNumber != 14) {
	    paintBackground(g);

	    for (int cloud = 0; cloud < cloudCount; cloud++)
		cloudImage.draw(g, cloudX[cloud], 0, Graphics.LEFT | Graphics.TOP);
	} else {
	    g.setColor(0x000000);
	    g.fillRect(viewX, viewY, 128, 112);
	}

	// draw tiles
	paintTiles(g);

	// draw sprites
	GameScreen.game.drawSprites(g, scrollX, scrollY);

	// draw secret
	if (secretPos != null)
	    playerIcon.draw(g, secretPos[0] + scrollX, secretPos[1] + scrollY, Graphics.LEFT | Graphics.TOP);

	// draw frame
	g.setClip(0, 0, GameScreen.game.width, GameScreen.game.height);

	// draw panel only when it changed
	if (repaintHUD) {
	    // The panel is painted only when flagged, so anything that changes score, lives, time or
	    // pellets must set repaintHUD.
	    paintHud(g);
	    repaintHUD = false;
	}

	// draw front-end elements
	switch (gameState) {
	case 2:
	    g.drawString("Paused", GameScreen.game.width / 2, viewY + scrollMarginY, Graphics.HCENTER | Graphics.TOP);

	    break;

	case 3:
	    if (lives < 0)
		gameOverImage.draw(g, GameScreen.game.width / 2, viewY + scrollMarginY, Graphics.HCENTER
			| Graphics.TOP);

	    break;

	case 4:
	    readyImage.draw(g, GameScreen.game.width / 2, viewY + scrollMarginY, Graphics.HCENTER | Graphics.TOP);

	    break;

	default:
	    break;
	}
    }

    /**
     * property selects the property column and must be below both the query count from tiles.prop
     * and 6. Cells outside the map answer from outOfBoundsProperties, all false.
     */
    public boolean hasProperty(int property, int column, int row) {
	if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows)
	    return tileProperties[tileMap[column][row]][property];

	return outOfBoundsProperties[property];
    }

    /**
     * lives may reach -1, which update treats as game over; starting from 2 this gives three
     * tries.
     */
    public void loseLife() {
	gameState = 3;
	lives--;
	repaintHUD = true;

	GameScreen.game.repaint();
	GameScreen.game.serviceRepaints();

	levelStart = currentTime;
    }

    public void collectTile(int column, int row) {
	// Only cells answering query 4 count as pellets, the same test loadMap counts with. The cell
	// becomes the empty tile, which stops a second pickup as long as that tile answers false to
	// query 4.
	if (hasProperty(4, column, row)) {
	    pelletsRemaining--;
	    addScore(10);

	    tileMap[column][row] = emptyTile;

        repaintHUD = true;
	
        // show the door sign once everything is collected
        if (pelletsRemaining == 0) {
        	// The sign appears only when the count reaches exactly 0.
        	GameScreen.game.addSprite(doorSign);
        	GameView.playSound(4, 1);
        } else
        	GameView.playSound(1, 1);
	}
    }

    /**
     * Returns the first hole at the given cell, or null.
     */
    public CellFlash findHole(int column, int row) {
	for (byte position = 0; position < holes.size(); position++) {
	    final CellFlash hole = (CellFlash) holes.elementAt(position);

	    if (hole.column == column && hole.row == row)
		return hole;
	}

	return null;
    }

    /**
     * After this, the screen cannot update or draw; it is called before the story scene.
     */
    public void releaseResources() {
	MenuScreen.mainMenu.removeCommand(backCommand);
	    
	tileProperties = null;
	
	levelList = null;
	
	currentFont = null;
	readyImage = null;
	gameOverImage = null;
	panelImage = null;
	backgroundTiles = null;
	playerImages = null;
	boboImages = null;
	enemyImages = null;
	tileImages = null;
	cloudImage = null;
	goalImages = null;
	doorSignImages = null;
	playerIcons = null;
	playerIcon = null;

	random = null;
	tileMap = null;
	player = null;
	
	animated = null;
	holes = null;
	ghosts = null;
    }
}
