/**
 * Player sprite driven by its own key input. Directions use the same bit values as the input mask
 * (1 up, 2 down, 4 left, 8 right), and 16 is the grab key. Every cell test assumes 16 px cells and
 * a stepSize that divides 16. With 4, a cell takes four steps, so positions land exactly on the
 * multiples of 16 that the "% 16 == 0" checks wait for.
 */
public class PlayerSprite extends Actor implements Controller {
	public static final byte[] framesLeft = { 0, 1 }, framesRight = { 2, 3 }, framesHanging = { 4, 5 },
			framesFalling = { 4 }, framesClimbing = { 11, 12 }, framesGrabbingLeft = { 9, 10 },
			framesGrabbingRight = { 7, 8 }, framesDead = { 6 };
	private byte[] currentFrames; // the current set of frames used for animating
	private byte frameIndex = 0; // the current frame index being used
	/**
	 * Must divide 16. The ladder-margin tests in mode 3 also assume the player is at most one step
	 * off a column.
	 */
	public int stepSize = defaultStep; // the player's movement speed
	public byte direction; // which way the player is facing (1 = up, 2 = down, 4 = left, 8 = right)
	// the current state of the player (0 = on the ground, 1 = climbing, 2 = falling,
	// 3 = hanging from a bar, 4 = grabbing a tile, 5 = dying)
	public byte mode;

	public boolean blinking = false; // whether the player is currently blinking
	public CellFlash grabbed = null; // the tile we are currently grabbing, if any
	public int frameDelay = 150; // the pause between animation frames in milliseconds
	public long lastFrameTime; // the last time an animation cycle was performed
	public long blinkStart; // the clock time at which blinking began
	public int fallSpeed = -8; // the speed that the player is falling

	public PlayerSprite(LevelScreen map, Sprite[] frames, short z) {
		super(map, frames, z); // initialize the sprite
		super.controller = this; // player takes their own input
		mode = 2; // player starts out falling
		currentFrames = framesLeft; // frames used until the player changes direction
		direction = 4; // player faces to the left when we spawn
		blinking = true; // this enables blinking right after spawning
		lastFrameTime = map.currentTime; // record the time this sprite was created
	}

	/**
	 * This method is called at the start of every frame. It gets the player's
	 * controls based on key states.
	 * 
	 * @return a bitmask indicating which keys are pressed
	 */
	public int readInput() {
		// The mask is the game-wide key state, the same value whose grab bit is cleared after a
		// grab.
		return GameScreen.game.keyState; // return the key state
	}

	// Sets the sprite's position
	public void setPosition(int x, int y) {
		// Positions are stored as short, so larger ints are truncated to 16 bits.
		super.posX = (short) x;
		super.posY = (short) y;
	}

	// Starts a new blinking period
	public void startBlinking() {
		blinking = true; // set the blinking flag
		blinkStart = super.world.currentTime; // save the moment when blinking began
	}

	/**
	 * This function updates the player's state, using an input bitmask and the
	 * surrounding world. It performs all collision detection and movement.
	 * 
	 * @param inputMask bitmask indicating which controls are pressed
	 */
	public void update(int inputMask) {

		// If we're blinking, toggle flashing
		if (blinking) {
			// See if the blinking period is over
			if (super.world.currentTime - blinkStart >= 3000) {
				// Blinking lasts 3000 ms from blinkStart, and flashOn toggles on every update
				// in between. flashOn is forced true at the end so the sprite is never left
				// hidden.
				blinking = false;
				flashOn = true; // show the sprite
			}
			// Still blinking
			else
				flashOn = !flashOn; // toggle whether the sprite is being drawn
		}

		// If we've gone off the bottom, we dead
		if (posY >= super.world.scrollHeight) {
			// If we just died, play a sound
			if (mode != 5)
				GameView.playSound(3, 1);
			// And end the game
			super.world.loseLife();
			// Returning skips movement and animation. loseLife runs on every tick while posY stays
			// at or beyond mapHeight. The sound is skipped in mode 5 because the switch into mode
			// 5 already played it.
			return;
		}

		// Check whether something kills the player
		if (mode != 5) {
			// Check for a deadly tile
			int xCell = posX / 16, yCell = posY / 16;
			// A deadly cell only counts when the sprite is aligned on both axes, so passing
			// through part of a cell never triggers it.
			if (world.hasProperty(5, xCell, yCell) && posX % 16 == 0 && posY % 16 == 0) {
				mode = 5; // start dying
				GameView.playSound(3, 1); // play falling sound
			}

			// Otherwise check for touching a ghost
			else {
				for (int i = 0; i < super.world.ghosts.size(); i++) {
					// Every element of ghosts is cast to Ghost, so that list may hold only Ghost
					// instances. Any other type throws ClassCastException here.
					if (collidesWith((Ghost) super.world.ghosts.elementAt(i))) {
						mode = 5; // touched a ghost, start dying
						GameView.playSound(3, 1); // play falling sound
					}
				}
			}
		}

		// Update the player's position and direction (or die, depending)
		short prevX = posX, prevY = posY; // the frame will animate unless we stand still

		// Check if the player is falling
		if (mode == 2) {
			// Cells below are only examined on row boundaries; in between, the sprite keeps
			// dropping. When posX is not a multiple of 16 the sprite spans two columns (posX 20
			// covers columns 1 and 2), so both cells below must be free to keep falling.
			if (posY % 16 == 0) {

				// Look at the cell below the player
				int yCell = posY / 16 + 1, xCell = posX / 16;

				// Collect a tile if we're aligned with a cell
				if (super.posX % 16 == 0)
					super.world.collectTile(xCell, yCell - 1);

				// Catch a bar if there is one
				if (super.world.hasProperty(2, xCell, yCell - 1))
					mode = 3;

				// If we're not on top of something, keep falling
				else if (!super.world.hasProperty(0, xCell, yCell)
						&& (super.posX % 16 == 0 || !super.world.hasProperty(0, xCell + 1, yCell)))
					moveDown();

				else
					mode = 0; // we have something to stand on

			} else
				moveDown();
		}

		// If we're hanging from a bar, change directions and position
		else if (mode == 3) {

			// See if we're climbing up
			if ((inputMask & 1) != 0) {

				// See if we're at the very center already
				int xRemainder = posX % 16;
				if (xRemainder == 0) {
					int yCell = (posY - stepSize) / 16, xCell = posX / 16;

					// We're still inside the boundaries, so see if we can move
					if (posY - stepSize >= 0 && world.hasProperty(1, xCell, yCell)) {
						direction = 1; // we are facing up
						mode = 1; // start climbing
						moveUp(); // advance forward
					}
				}

				// Check at the left margin of the ladder
				else if (xRemainder == stepSize) {
					int yCell = (posY - stepSize) / 16, xCell = (posX - stepSize) / 16;

					// We're still inside the boundaries, so see if we can move
					if (posY - stepSize >= 0 && world.hasProperty(1, xCell, yCell)) {
						direction = 1; // we are facing up
						mode = 1; // start climbing
						moveLeft(); // climb back onto the ladder
					}
				}

				// Check at the right margin of the ladder
				else if (xRemainder == 16 - stepSize) {
					int yCell = (posY - stepSize) / 16, xCell = (posX + stepSize) / 16;

					// We're still inside the boundaries, so see if we can move
					if (posY - stepSize >= 0 && world.hasProperty(1, xCell, yCell)) {
						direction = 1; // we are facing up
						mode = 1; // start climbing
						moveRight(); // climb back onto the ladder
					}
				}
			}

			// Check if we're letting go
			else if ((inputMask & 2) != 0) {
				// Find the potential destination tile
				int y = posY / 16 + 1, x = posX / 16;

				// Only drop if there isn't an obstacle
				if (!world.hasProperty(0, x, y)
						&& (posX % 16 == 0 || !world.hasProperty(0, x + 1, y))) {
					// The step off the boundary has to come before the switch to falling. At an
					// aligned posY the falling branch would find the bar in the current cell and
					// switch straight back to hanging.
					posY += stepSize;
					mode = 2; // start falling
				} else
					mode = 0; // there is floor below, stand on it
			}

			// The player is moving left along the bar
			else if ((inputMask & 4) != 0) {
				direction = 4; // we are facing left
				// Leaving a column on a bar needs a column to the left and a passable neighbour.
				// At the next boundary the player stands if there is floor below, or drops when no
				// bar continues further left.
				if (posX % 16 == 0) {

					// If we're not touching the left wall, see if we can move
					if (posX / 16 > 0) {
						int yCell = posY / 16, xCell = posX / 16 - 1;

						if (world.hasProperty(3, xCell, yCell))
							moveLeft();
					}
				} else {

					moveLeft();

					// If the player hit a cell boundary, check the surroundings
					if (posX % 16 == 0) {
						int x = posX / 16, y = posY / 16;

						// Collect a tile if we're free
						super.world.collectTile(x, y);

						// Stand on the floor below, or fall if the bar ends
						if (world.hasProperty(0, x, y + 1))
							mode = 0;
						else if (!world.hasProperty(2, x - 1, y))
							mode = 2;
					}
				}
			}

			// The player is moving right along the bar
			else if ((inputMask & 8) != 0) {
				direction = 8; // we are facing right

				if (posX % 16 == 0) {

					// If we're not yet at the right wall, see if we can move
					if (posX / 16 + 1 < super.world.mapColumns) {
						int yCell = posY / 16, xCell = posX / 16 + 1;

						if (world.hasProperty(3, xCell, yCell))
							moveRight();
					}
				} else {

					moveRight();

					// If the player hit a cell boundary, check the surroundings
					if (posX % 16 == 0) {
						int x = posX / 16, y = posY / 16;

						// Collect a tile if we're free
						super.world.collectTile(x, y);

						// Stand on the floor below, or fall if the bar ends
						if (world.hasProperty(0, x, y + 1))
							mode = 0;
						else if (!world.hasProperty(2, x + 1, y))
							mode = 2;
					}
				}
			}
		}

		// The player is grabbing a tile, wait until it is done
		else if (mode == 4) {
			// The mode only returns to 0 once the CellFlash reports state 1. grabbed is cleared so
			// tryGrabAdjacent can start another grab.
			if (grabbed != null && grabbed.state == 1) {
				mode = 0; // back to normal
				grabbed = null; // done grabbing
			}
		}

		// If the player is climbing, handle updating position
		else if (mode == 1) {

			// Check if we're climbing up
			if ((inputMask & 1) != 0) {
				direction = 1; // we are facing up

				// see if we're touching at the top of the cell
				if (posY % 16 == 0) {

					// If we can still move up, do so
					if (posY / 16 > 0) {
						// find the cell in question
						int yCell = posY / 16 - 1, xCell = posX / 16;

						// climb upwards if we can
						if (world.hasProperty(1, xCell, yCell))
							moveUp();
					}
				}

				// We're between cells, keep moving up
				else
					moveUp();
			}

			// Check if we're climbing down
			else if ((inputMask & 2) != 0) {
				direction = 2; // we are facing down

				// Check if we have touched a tile yet
				if (posY % 16 == 0) {

					// If we can still move down, do so
					if (posY / 16 + 1 < super.world.mapRows) {
						int yCell = posY / 16 + 1, xCell = posX / 16;

						// Descending from a boundary needs the row below to exist inside mapRows
						// and the cell below to pass test 3.
						if (world.hasProperty(3, xCell, yCell))
							moveDown();
					}
				} else {

					moveDown();

					// When we reach a cell boundary, see what we're on now
					if (posY % 16 == 0) {
						// On reaching the next row, a bar there means hanging and a cell that
						// fails test 0 means falling. Otherwise the player stays in climbing mode.
						int xCell = posX / 16, yCell = posY / 16;

						if (world.hasProperty(2, xCell, yCell))
							mode = 3; // hanging from a bar
						else if (!world.hasProperty(0, xCell, yCell))
							mode = 2; // nothing here, fall
					}
				}
			}

			// Check if we're moving left off the ladder
			else if ((inputMask & 4) != 0) {
				int yCell = posY / 16, xCell = posX / 16 - 1;

				// Check if we are at the left edge of the tile
				if (posX % 16 == 0) {
					// Between rows the sprite overlaps two cells, so stepping off needs both cells
					// on that side open. If only one is open, the player is nudged up or down
					// toward it and can step off once aligned.
					if (posY % 16 == 0) {
						// Step off the ladder if the left cell is open
						if (world.hasProperty(3, xCell, yCell)) {
							direction = 4;
							mode = 0;
							moveLeft();
						}
					} else {
						// Between two rows, check both cells to the left
						boolean upperOpen = world.hasProperty(3, xCell, yCell);
						boolean lowerOpen = world.hasProperty(3, xCell, yCell + 1);
						if (upperOpen && lowerOpen) {
							direction = 4;
							mode = 0;
							moveLeft();
						} else if (upperOpen) {
							direction = 1;
							moveUp();
						} else if (lowerOpen) {
							direction = 2;
							moveDown();
						}
					}
				}

				// We're between cells, keep moving
				else
					moveLeft();
			}

			// Check if we're moving right off the ladder
			else if ((inputMask & 8) != 0) {
				int yCell = posY / 16, xCell = posX / 16 + 1;

				// Check if we are at the left edge of the tile
				if (posX % 16 == 0) {
					// Same rule as the left side, mirrored.
					if (posY % 16 == 0) {
						// Step off the ladder if the right cell is open
						if (world.hasProperty(3, xCell, yCell)) {
							mode = 0;
							direction = 8;
							moveRight();
						}
					} else {
						// Between two rows, check both cells to the right
						boolean upperOpen = world.hasProperty(3, xCell, yCell);
						boolean lowerOpen = world.hasProperty(3, xCell, yCell + 1);
						if (upperOpen && lowerOpen) {
							direction = 8;
							mode = 0;
							moveRight();
						} else if (upperOpen) {
							direction = 1;
							moveUp();
						} else if (lowerOpen) {
							direction = 2;
							moveDown();
						}
					}
				}

				// We're between cells, keep moving
				else
					moveRight();
			}
		}

		// If we're on the ground, handle grabbing and walking
		else if (mode == 0) {

			// If the player is pressing the grab key, try to grab a nearby tile
			if ((inputMask & 16) != 0) {
				tryGrabAdjacent();
				// Clearing the bit in the shared key state means a held key does not retry the
				// grab on later ticks.
				GameScreen.game.clearKeyState(16); // only one grab per key press
			}

			// Check if we're climbing up
			if ((inputMask & 1) != 0) {
				// yCell is the row above the feet. When aligned on both axes the ladder must be in
				// that row; between rows the test moves to the current row (yCell + 1). When not
				// column-aligned, posX / 16 is the left one of the two overlapped columns, and the
				// player first slides sideways before climbing.
				int yCell = posY / 16 - 1, xCell = posX / 16;
				if (posX % 16 == 0) {
					if (posY % 16 == 0) {
						if (world.hasProperty(1, xCell, yCell)) {
							direction = 1;
							mode = 1;
							moveUp();
						}
					} else if (world.hasProperty(1, xCell, yCell + 1)) {
						direction = 1;
						mode = 1;
						moveUp();
					}
				}

				// Not aligned with the ladder, slide towards it
				else if (world.hasProperty(1, xCell, yCell)) {
					direction = 4;
					moveLeft();
				} else if (world.hasProperty(0, xCell + 1, yCell)) {
					direction = 8;
					moveRight();
				}
			}

			// Check if we're climbing down
			else if ((inputMask & 2) != 0) {
				// Going down from the ground needs the cell below to pass test 3 and a ladder
				// either there or in the current row.
				int yCell = posY / 16 + 1, xCell = posX / 16;
				if (posX % 16 == 0) {
					if (world.hasProperty(3, xCell, yCell)
							&& (world.hasProperty(1, xCell, yCell) || world.hasProperty(1, xCell, yCell - 1))) {
						direction = 2;
						mode = 1;
						moveDown();
					}
				}

				// Not aligned with the ladder, slide towards it
				else if (world.hasProperty(1, xCell, yCell)) {
					direction = 4;
					moveLeft();
				} else if (world.hasProperty(0, xCell + 1, yCell)) {
					direction = 8;
					moveRight();
				}
			}

			// The player is running left
			else if ((inputMask & 4) != 0) {
				// A press opposite to the current facing only turns the player this tick. Movement
				// starts on the next tick.
				if (direction != 4)
					direction = 4; // turn around first
				else if (posX % 16 == 0) {

					// If we're not touching the left wall, see if we can move
					if (posX / 16 > 0) {
						int yCell = posY / 16, xCell = posX / 16 - 1;

						if (world.hasProperty(3, xCell, yCell))
							moveLeft();
					}
				} else {

					moveLeft();

					// If the player hit a cell boundary, check the surroundings
					if (posX % 16 == 0) {
						// At a boundary, catching a bar needs row alignment, no floor below and a
						// bar in this cell. Failing that, the player falls when there is neither a
						// ladder here nor floor below.
						int x = posX / 16, y = posY / 16;

						// Collect a tile if we're free
						super.world.collectTile(x, y);

						// Catch a bar if there is no floor below
						if (posY % 16 == 0 && !world.hasProperty(0, x, y + 1)
								&& world.hasProperty(2, x, y))
							mode = 3;

						// Fall if there is neither ladder nor floor
						else if (!world.hasProperty(1, x, y) && !world.hasProperty(0, x, y + 1))
							mode = 2;
					}
				}
			}

			// The player is running right
			else if ((inputMask & 8) != 0) {
				if (direction != 8)
					direction = 8; // turn around first
				else if (posX % 16 == 0) {

					// If we're not yet at the right wall, see if we can move
					if (posX / 16 + 1 < super.world.mapColumns) {
						int yCell = posY / 16, xCell = posX / 16 + 1;

						if (world.hasProperty(3, xCell, yCell))
							moveRight();
					}
				} else {

					moveRight();

					// If the player hit a cell boundary, check the surroundings
					if (posX % 16 == 0) {
						int x = posX / 16, y = posY / 16;

						// Collect a tile if we're free
						super.world.collectTile(x, y);

						// Catch a bar if there is no floor below
						if (posY % 16 == 0 && !world.hasProperty(0, x, y + 1)
								&& world.hasProperty(2, x, y))
							mode = 3;

						// Fall if there is neither ladder nor floor
						else if (!world.hasProperty(1, x, y) && !world.hasProperty(0, x, y + 1))
							mode = 2;
					}
				}
			}
		}

		// If the player is dying, drop off the screen
		else if (mode == 5) {
			// The death motion starts upward. fallSpeed goes -7, -6, ... 0 over eight ticks,
			// lifting the sprite 28 px. It then falls a little faster each tick, up to 8 px per
			// tick.
			fallSpeed++; // increase the speed
			if (fallSpeed > 8) // but cap the fall speed
				fallSpeed = 8;
			posY += fallSpeed; // update the position
		}

		// Pick the frames for the current state
		byte[] frames = framesLeft;
		switch (mode) {
		// Any direction other than 4 or 8 keeps the framesLeft default.
		case 0:
			if (direction == 4)
				frames = framesLeft;
			else if (direction == 8)
				frames = framesRight;
			break;
		case 1:
			// We are climbing a ladder
			frames = framesClimbing;
			break;
		case 2:
			// We are falling
			frames = framesFalling;
			break;
		case 3:
			// We are hanging from a bar
			frames = framesHanging;
			break;
		case 4:
			if (direction == 4)
				frames = framesGrabbingLeft;
			else if (direction == 8)
				frames = framesGrabbingRight;

			// While grabbing, animate even without moving
			if (super.world.currentTime - lastFrameTime >= 100) {
				// Mode 4 advances on its own 100 ms clock even while standing still, because the
				// general advance below requires movement.
				frameIndex = (byte) ((frameIndex + 1) % currentFrames.length);
				lastFrameTime = super.world.currentTime;
			}
			break;
		case 5:
			// The player is dying
			frames = framesDead;
			break;
		}

		// Check if we need to update the frames being used
		if (frames != currentFrames) {
			// Resetting to 0 keeps the index in range when the new set is shorter, as when
			// switching from a two-frame set to framesFalling.
			frameIndex = 0; // start from the first frame
			currentFrames = frames; // set the target frames
		}

		// Every so many milliseconds, cycle forwards in the frame list
		if ((prevX != posX || prevY != posY) && super.world.currentTime - lastFrameTime >= frameDelay) {
			// The frame only advances when the position changed this tick and frameDelay (150 ms)
			// has passed, so a player standing still keeps its pose. The modulo wraps the index,
			// giving 0, 1, 0 for a two-frame set.
			frameIndex = (byte) ((frameIndex + 1) % currentFrames.length);
			lastFrameTime = super.world.currentTime;
		}

		// Use the next frame in the animation cycle
		super.frame = currentFrames[frameIndex];
	}

	// Moves the player up by one unit
	private void moveUp() {
		posY -= stepSize;
	}

	// Moves the player down by one unit
	private void moveDown() {
		posY += stepSize;
	}

	// Moves the player left by one unit
	private void moveLeft() {
		posX -= stepSize;
	}

	// Moves the player right by one step
	private void moveRight() {
		posX += stepSize;
	}

	// Tries to grab a tile from the given position while standing in the given cell
	private boolean tryGrab(int grabX, int grabY, int floorX, int floorY) {
		// Enters mode 4 and returns true only when all four checks pass. The grabbed cell and the
		// standing cell are passed separately because the player may end up on either side of its
		// current column.
		if (super.world.hasProperty(3, floorX, floorY) // the cell we stand in is open
				&& super.world.hasProperty(0, floorX, floorY + 1) // floor is beneath us
				&& super.world.hasProperty(5, grabX, grabY) // the tile can be grabbed
				&& !super.world.hasProperty(0, grabX, grabY - 1)) { // nothing on top of it

			mode = 4; // start grabbing
			// Snapping to the standing column can shift the player by up to 12 px. tileMap is
			// indexed column first, as [x][y].
			super.posX = (short) (floorX * 16); // align with the cell we stand in
			super.world.collectTile(floorX, floorY);
			grabbed = new CellFlash(super.world, grabX, grabY, super.world.tileMap[grabX][grabY]); // grab the tile
			GameView.playSound(2, 1); // play the grab sound

			// We successfully grabbed a tile
			return true;
		}
		// Couldn't grab
		return false;
	}

	// Try to grab a tile below the player on the left or right side, depending on direction
	private void tryGrabAdjacent() {
		// Only bother if we're not grabbing right now
		if (grabbed == null) {
			// Grabs only happen when facing left or right, and only with posY on a row boundary.
			// Any other direction does nothing.
			switch (direction) {
			case 4:
				// See if we're on the floor
				if (posY % 16 == 0) {
					// The grabbed row is always the one below the feet (posY / 16 + 1), and the
					// player stands beside the grabbed cell. The comparison with panOffsetX only
					// picks which of two candidate columns is tried first. Facing left at posX 36,
					// the candidates are column 1 (standing in 2) and column 2 (standing in 3).
					if (posX % 16 < super.world.panOffsetX) {
						int xCell = posX / 16 - 1, yCell = posY / 16 + 1;

						// see if we can grab the tile and stand to its right
						if (!tryGrab(xCell, yCell, xCell + 1, yCell - 1)) {
							// Try again one cell further right
							xCell = posX / 16;

							tryGrab(xCell, yCell, xCell + 1, yCell - 1);
						}
					}

					else {
						int xCell = posX / 16, yCell = posY / 16 + 1;

						// see if we can grab the tile and stand to its right
						if (!tryGrab(xCell, yCell, xCell + 1, yCell - 1)) {
							// Try again one cell further left
							xCell = posX / 16 - 1;

							tryGrab(xCell, yCell, xCell + 1, yCell - 1);
						}
					}
				}
				break;

			case 8:
				// See if we're on the floor
				if (posY % 16 == 0) {
					// Facing right, the candidates are posX / 16 + 1 (standing in posX / 16) and
					// posX / 16 + 2 (standing in posX / 16 + 1). They are tried in the order set
					// by the same panOffsetX test.
					if (posX % 16 < super.world.panOffsetX) {
						int xCell = posX / 16 + 1, yCell = posY / 16 + 1;

						// see if we can grab the tile and stand to its left
						if (!tryGrab(xCell, yCell, xCell - 1, yCell - 1)) {
							// Try again one cell further right
							xCell = posX / 16 + 2;

							tryGrab(xCell, yCell, xCell - 1, yCell - 1);
						}
					}

					else {
						int xCell = posX / 16 + 2, yCell = posY / 16 + 1;

						// see if we can grab the tile and stand to its left
						if (!tryGrab(xCell, yCell, xCell - 1, yCell - 1)) {
							// Try again one cell further left
							xCell = posX / 16 + 1;

							tryGrab(xCell, yCell, xCell - 1, yCell - 1);
						}
					}
				}
				break;
			}
		}
	}
}
