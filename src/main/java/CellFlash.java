/**
 * A hole dug into the cell at column, row. States: 0 steps forward every 50 ms, 1 holds 3000 ms,
 * 2 steps back every 50 ms, 3 is done.
 */
public class CellFlash implements Animated {

	public LevelScreen board;
	private byte[] frames = new byte[] { 0, 1, 2, 3, LevelScreen.holeTile };
	public short column, row;
	private byte frame = 0;
	public long stepTime = 0;
	public byte state;

	public CellFlash(LevelScreen board, int column, int row, byte dugTile) {
		this.board = board;
		frames[0] = dugTile;
		this.column = (short) column;
		this.row = (short) row;
		this.stepTime = board.currentTime;
		state = 0;
		board.holes.addElement(this);
		// Registered in both lists. State 3 removes it from both.
		board.animated.addElement(this);
	}

	// Cuts the remaining 3000 ms hold down to at most 1500 ms
	public void clampTimer() {
		if (3000 - (board.currentTime - stepTime) > 1500) {
			stepTime = board.currentTime - 1500;
		}
	}

	public void tick() {
		switch (state) {
		case 0:
			if (board.currentTime - stepTime >= 50) {
				frame++;
				if (frame >= frames.length) {
					// Keeps the last index, so the hole tile shows during the hold. dugTile at
					// index 0 is only drawn on the way back.
					frame--;
					state = 1;
				} else {
					board.tileMap[column][row] = frames[frame];
				}
				stepTime = board.currentTime;
			}
			break;
		case 1:
			if (board.currentTime - stepTime >= 3000) {
				state = 2;
				stepTime = board.currentTime;
			}
			break;
		case 2:
			if (board.currentTime - stepTime >= 50) {
				frame--;
				if (frame < 0) {
					state = 3;

					board.animated.removeElement(this);
					board.holes.removeElement(this);
				} else {
					board.tileMap[column][row] = frames[frame];
				}
				stepTime = board.currentTime;
			}
			break;
		case 3:
			break;
		}
	}
}
