/**
 * The ghost runs around on the screen and does basic terrain movement,
 * preferring directions that lead towards the player. It can carry a loose
 * tile and falls into holes.
 */
public class Ghost extends Actor {
	public static final byte[] framesLeft = { 0, 1 }, framesRight = { 2, 3 }, framesHanging = { 4, 5 }, framesFalling = { 5 },
			framesClimbing = { 6, 7 }, framesClimbingOut = { 6, 7 };

	public byte[] currentFrames = null; // the set of frames currently in use
	public int nextDirection; // the next direction we should go in (1 = up, 2 = down, 4 = left, 8 = right, -1 = free)
	// the current state (0 = walking, 1 = climbing, 2 = on a bar, 3 = falling, 4 = in a hole, 5 = climbing out)
	public byte mode = 0;
	/**
	 * speed and moveStep must divide 16, or the "% 16 == 0" alignment checks are never reached.
	 */
	public short speed = 4; // falling speed, a quarter of a tile
	public short moveStep = 2; // walking and climbing speed
	public byte frameIndex = 0; // animation frame index
	public long lastTick = 0; // a clock timestamp
	public CellFlash hole = null; // the hole we are stuck in
	public byte carriedTile = -1; // the type of tile that we're carrying (-1 = not carrying a tile)
	public FrameSprite carried = null; // the sprite for whatever tile we picked up
	public int frameDelay = 200; // the rate at which we change frames
	public long frameStartTime = 0;

	/**
	 * Creates a new enemy out of the given frame data. The enemy starts aligned
	 * to the cell containing the given position
	 */
	public Ghost(LevelScreen map, Sprite[] frames, int z, int startX, int startY, int startDir) {
		// Besides the registration in Actor, the ghost is added to map.ghosts below. The player's
		// collision loop casts every element of that list to Ghost.
		super(map, frames, (short) z);

		// Align to the cell of the starting position
		super.posX = (short) (startX / 16 * 16);
		// Integer division snaps to the cell, so startX 37 gives 32.
		super.posY = (short) (startY / 16 * 16);
		nextDirection = startDir; // which way to move first
		currentFrames = framesLeft; // just some default

		// Add us to the list of ghosts
		map.ghosts.addElement(this);
	}

	/**
	 * Updates the state of the enemy for a single frame: picks a direction when
	 * aligned with a cell, moves, and advances the animation.
	 */
	public void update(int prev) {

		// Record the position we are starting from
		short oldX = super.posX, oldY = super.posY;
		short targetX = world.player.posX, targetY = world.player.posY;

		// What to do next depends on what the enemy was doing before
		switch (mode) {

		case 0:
		case 1:
		case 2:
			int x = posX / 16, y = posY / 16;

			// Only decide on a new direction when aligned with a cell
			if ((nextDirection == 1 || nextDirection == 2) && posY % 16 == 0
					|| (nextDirection == 4 || nextDirection == 8) && posX % 16 == 0
					|| nextDirection == -1) {
				// Decisions only happen when aligned on the axis of travel, or when no direction
				// is set (-1). With -1, the ghost retries every tick until a move is found.
				pickUpTile(x, y);

				// If there is something to stand or hold on to, choose a direction
				if (world.hasProperty(2, x, y) || world.hasProperty(1, x, y)
						|| world.hasProperty(0, x, y + 1)) {
					// Make list of potential directions and their scores
					int[] bestDirList = new int[5];
					// Scoring starts each direction at 30, takes 20 off for reversing (leaving 10)
					// and 10 off for heading away from the player (leaving 20). Only the best
					// score is kept, ties are collected, and one tie is picked at random. Moving
					// right with the player level and to the right, right scores 30, left 10 and
					// up 20, so right wins alone.
					int bestDirCount = 1;
					bestDirList[0] = -1; // the default of no direction found
					// Every possible direction scores at least 10, so the first one always
					// replaces the -1 placeholder. If none is possible, nextDirection becomes -1
					// and the ghost does not move.
					int bestScoreFound = 0;

					// See if we can climb up
					if (world.hasProperty(1, x, y - 1) && world.hasProperty(1, x, y)) {
						// Start with a default score
						int score = 30;

						// Turning back is the least favourable
						if (nextDirection == 2)
							score -= 20;

						// If we're not below the player, going up is less useful
						else if (posY - targetY <= 0)
							score -= 10;

						// If the current score beats the best score, set it as the ONLY element
						if (score > bestScoreFound) {
							bestScoreFound = score; // require at least this score to consider others
							bestDirList[0] = 1; // the current option is the only option
							bestDirCount = 1; // only one element in the list
						}
						// If the score ties the best, add this element to the options array
						else if (score == bestScoreFound) {
							bestDirList[bestDirCount] = 1; // next direction to pick from
							bestDirCount++; // expand the list
						}
					}

					// It might be possible to move down
					if (world.hasProperty(3, x, y + 1) || world.hasProperty(1, x, y + 1)) {
						int score = 30;

						// Turning back is the least favourable
						if (nextDirection == 1)
							score -= 20;

						// If the player isn't below us, going down is less useful
						else if (targetY - posY <= 0)
							score -= 10;

						// If the current score beats the best score, set it as the ONLY element
						if (score > bestScoreFound) {
							bestScoreFound = score; // require at least this score to consider others
							bestDirList[0] = 2; // the current option is the only option
							bestDirCount = 1; // only one element in the list
						}
						// If the score ties the best, add this element to the options array
						else if (score == bestScoreFound) {
							bestDirList[bestDirCount] = 2; // next direction to pick from
							bestDirCount++; // expand the list
						}
					}

					// We might be able to move left
					if (x > 0 && (
					// While climbing, there must be support on the left and the left cell must be open
							(mode == 1 && (world.hasProperty(0, x - 1, y + 1)
									|| world.hasProperty(1, x - 1, y)
									|| world.tileMap[x - 1][y + 1] == LevelScreen.holeTile)
									&& world.hasProperty(3, x - 1, y))
									// Otherwise the left cell only has to be open
									|| (mode != 1 && world.hasProperty(3, x - 1, y)))) {
						// Start with a default score
						int score = 30;

						// It's highly unlikely we want to backtrack
						if (nextDirection == 8)
							score -= 20;

						// If we don't need to move left, this probably isn't the way
						else if (posX - targetX <= 0)
							score -= 10;

						// If the current score beats the best score, set it as the ONLY element
						if (score > bestScoreFound) {
							bestScoreFound = score; // require at least this score to consider others
							bestDirList[0] = 4; // the current option is the only option
							bestDirCount = 1; // only one element in the list
						}
						// If the score ties the best, add this element to the options array
						else if (score == bestScoreFound) {
							bestDirList[bestDirCount] = 4; // next direction to pick from
							bestDirCount++; // expand the list
						}
					}

					// Check right direction for openness
					if (x < world.mapColumns - 1 && (
					// While climbing, there must be support on the right and the right cell must be open
							(mode == 1 && (world.hasProperty(0, x + 1, y + 1)
									|| world.hasProperty(1, x + 1, y)
									|| world.tileMap[x + 1][y + 1] == LevelScreen.holeTile)
									&& world.hasProperty(3, x + 1, y))
									// Otherwise the right cell only has to be open
									|| (mode != 1 && world.hasProperty(3, x + 1, y)))) {
						int score = 30;

						// It's highly unlikely we want to backtrack
						if (nextDirection == 4)
							score -= 20;

						// this is not the direction we need to be going
						else if (targetX - posX <= 0)
							score -= 10;

						// If the current score beats the best score, set it as the ONLY element
						if (score > bestScoreFound) {
							bestScoreFound = score; // require at least this score to consider others
							bestDirList[0] = 8; // the current option is the only option
							bestDirCount = 1; // only one element in the list
						}
						// If the score ties the best, add this element to the options array
						else if (score == bestScoreFound) {
							bestDirList[bestDirCount] = 8; // next direction to pick from
							bestDirCount++; // expand the list
						}
					}

					// If there is only a single option for direction, pick that. Else randomize
					if (bestDirCount == 1)
						nextDirection = bestDirList[0];
					else
						nextDirection = bestDirList[Math.abs(world.random.nextInt()) % bestDirCount];
				}

				// Nothing to stand or hold on to, start falling
				else {
					mode = 3;
					// This break leaves the outer mode switch, so the ghost does not move this
					// tick and starts falling on the next.
					break;
				}
			}

			// Move in the current direction
			switch (nextDirection) {

			case 1:
				nextDirection = 1;
				posY -= moveStep;
				mode = 1; // climbing
				break;

			case 2:
				nextDirection = 2;

				// Climb down a ladder if there is one
				if (world.hasProperty(1, x, y) || world.hasProperty(1, x, y + 1)) {
					mode = 1; // climbing
					posY += moveStep;
				}

				// Otherwise drop down
				else {
					// Dropping moves by speed (4) rather than moveStep (2).
					posY += speed;
					mode = 3; // falling
				}
				break;

			case 4:
				nextDirection = 4;
				// x and y still name the cell before this step, so the new mode is chosen from the
				// starting cell's surroundings.
				posX -= moveStep;

				// Pick the new state from the cells around us
				if (world.hasProperty(1, x, y))
					mode = 1;
				else if (world.hasProperty(0, x + 1, y + 1))
					mode = 0;
				else if (world.hasProperty(2, x, y))
					mode = 2;
				break;

			case 8:
				nextDirection = 8;
				posX += moveStep;

				// Pick the new state from the cells around us
				if (world.hasProperty(1, x + 1, y))
					mode = 1;
				else if (world.hasProperty(0, x, y + 1))
					mode = 0;
				else if (world.hasProperty(2, x + 1, y))
					mode = 2;
				break;
			}
			break;

		// We are falling
		case 3:
			// Cells below are only checked on row boundaries; between them the ghost keeps
			// dropping by speed.
			if (posY % 16 == 0) {
				// Look at the cell below
				x = posX / 16;
				y = posY / 16 + 1;

				// If nothing is in the way, keep falling
				if (!world.hasProperty(0, x, y)) {
					posY += speed;

					// Falling into a holeTile cell turns it into trappedTile and clamps the timer
					// of the hole found there. The ghost keeps falling into that cell.
					if (world.tileMap[x][y] == LevelScreen.holeTile) {
						world.tileMap[x][y] = LevelScreen.trappedTile;

						// Find the hole we're falling into
						hole = world.findHole(x, y);
						hole.clampTimer();
					}
				}

				// Something is below us, go back to walking
				else
					mode = 0;
			}

			// Keep falling until we reach a cell boundary
			else {
				posY += speed;

				// If this is a cell boundary, pick up any tile that is here
				if (posY % 16 == 0) {
					x = posX / 16;
					y = posY / 16;

					// pick up one tile
					pickUpTile(x, y);

					// Catch a bar
					if (world.hasProperty(2, x, y))
						mode = 2;

					// we've reached the bottom or a hole, drop the tile over there
					else if (y == world.mapRows - 1 || world.tileMap[x][y] == LevelScreen.trappedTile) {
						// Award points while time remains
						if (world.timeRemaining > 0)
							world.addScore(2);

						// The cell becomes trappedTile whether the ghost reached the bottom row or
						// a hole. A carried tile goes into the cell above unless test 4 already
						// holds there, and its sprite is removed.
						world.tileMap[x][y] = LevelScreen.trappedTile;

						// If we're carrying a tile, dump it
						if (carriedTile > -1 && !world.hasProperty(4, x, y - 1)) {
							// Unload the tile we're currently carrying
							world.tileMap[x][y - 1] = carriedTile;
							carriedTile = -1; // we aren't carrying anything anymore

							// Get rid of the unused sprite
							GameScreen.game.removeSprite(carried);
							carried = null;
						}

						// Stuck in the hole
						mode = 4;
					}

					// Landed on something, go back to walking
					else if (world.hasProperty(0, x, y + 1)) {
						// Landing sets the direction to down, so the next decision treats going up
						// as reversing.
						nextDirection = 2;
						mode = 0;
					}
				}
			}
			break;

		// Waiting in a hole
		case 4:
			// Climb out when the hole reaches state 2. A ghost caught by the bottom row has no hole
			// and stays there.
			if (hole != null && hole.state == 2) {
				pickUpTile(hole.column, hole.row - 1);
				// Stepping up by moveStep first takes posY off the boundary. Mode 5 stops as soon
				// as posY is aligned, so without this step the ghost would leave the hole without
				// rising. With moveStep 2, climbing out takes 8 ticks.
				posY -= moveStep;
				mode = 5;
			}
			break;

		// Climbing out of a hole, keep moving up until aligned with a cell
		case 5:
			if (posY % 16 == 0) {
				// start wandering
				nextDirection = 1;
				// Leaving with nextDirection 1 makes a downward choice count as reversing on the
				// next decision.
				mode = 0;
				hole = null;
			}

			// Not there yet, so keep moving
			else {
				posY -= moveStep;
			}
			break;
		}

		// Set the frame set to the default pose
		byte[] next = framesRight;

		// Update the display according to the new mode
		switch (mode) {
		case 0:
			// Other directions keep the framesRight default.
			if (nextDirection == 4)
				next = framesLeft;
			else if (nextDirection == 8)
				next = framesRight;
			frameDelay = 200;
			break;

		case 1:
			next = framesClimbing;
			frameDelay = 200;
			break;

		case 2:
			next = framesHanging;
			frameDelay = 200;
			break;

		case 3:
			next = framesFalling;
			frameDelay = 200;
			break;

		case 4:
			next = framesFalling;
			// A delay of 0 lets the frame advance on every tick the ghost moves.
			frameDelay = 0;
			break;

		case 5:
			next = framesClimbingOut;
			frameDelay = 0;
			break;
		}

		// If the animation cycle changed, update it
		if (next != currentFrames) {
			frameIndex = 0; // start at first frame
			currentFrames = next; // use new set of frames
			// Resetting the timestamp to 0 lets the next move advance the frame without waiting a
			// full frameDelay.
			frameStartTime = 0;
		}

		// If we've moved and waited long enough, switch frames
		if ((oldX != posX || oldY != posY) && super.world.currentTime - frameStartTime >= frameDelay) {
			frameIndex = (byte) ((frameIndex + 1) % currentFrames.length);
			frameStartTime = super.world.currentTime;
		}

		// Use the next frame in the animation cycle
		super.frame = currentFrames[frameIndex];

		// Move the carried tile sprite along with us
		if (carried != null)
			carried.setPosition(posX, posY - 16);
	}

	/**
	 * Picks up the tile at the given position. The tile is shown as a separate
	 * sprite above the ghost while it is carried
	 */
	public void pickUpTile(int x, int y) {
		// We are not carrying anything, is there a loose tile to pick up
		if (carriedTile < 0 && world.hasProperty(4, x, y)) {
			// Only one tile can be carried, and -1 marks "none", so tile values must be
			// non-negative. The cell is emptied and the tile is shown as its own sprite until it
			// is dropped.
			carriedTile = world.tileMap[x][y]; // what is in that cell
			world.tileMap[x][y] = LevelScreen.emptyTile; // now there is nothing in that cell

			Sprite[] frames = new Sprite[1]; // the image of the carried tile
			frames[0] = world.tileImages[carriedTile];
			// One image taken from tileImages. update keeps this sprite 16 px above the ghost.
			carried = new FrameSprite(frames, z);
			GameScreen.game.addSprite(carried); // queue up the tile renderer
		}
	}
}
