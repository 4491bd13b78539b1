/**
 * An Actor is a sprite that lives on the game map and is driven by a
 * controller, or by its own rules when it has none.
 */
public abstract class Actor extends FrameSprite implements Animated {
	public static byte defaultStep = 4; // the default movement step for this sprite

	public LevelScreen world; // the map data that this guy can query
	public Controller controller; // the controller that provides input for this actor

	/**
	 * Creates a new Actor on the given map and registers it with the map and the
	 * list of animated sprites.
	 */
	public Actor(LevelScreen map, Sprite[] frames, short z) {
		super(frames, z); // initialize the sprite
		world = map; // actors need to query the map themselves
		// Every Actor, the player included, is added to world.animated and to the game's sprite
		// list on construction. Creating one therefore has side effects even if it is never used.
		world.animated.addElement(this); // register with the map's animated list
		GameScreen.game.addSprite(this); // add the sprite to the list of all animated sprites
	}

	/** Performs a single tick of this object */
	public void tick() {
		// No controller, so move according to rules
		if (controller == null)
			update(0); // use the keys without a controller
		else
			update(controller.readInput()); // ask for input for the controller
	}

	/**
	 * Updates this actor for one tick.
	 * 
	 * @param inputMask bitmask of the pressed controls
	 */
	public abstract void update(int inputMask);

	/**
	 * This method indicates whether this sprite is touching the other one. Returns
	 * false iff the two sprites don't overlap
	 * 
	 * @param other the other sprite to collide with
	 * @return true if and only if the two sprites overlap
	 */
	public boolean collidesWith(Actor other) {
		// Each sprite counts as a 16 px box shrunk by 2 px per side, so two actors touch only when
		// both offsets are under 14 px. At 13 px apart they overlap; at 14 px they do not. The
		// test is symmetric.
		if (posY < other.posY + 16 - 2 &&
		// Anything above the margins, or below them is missing
				posY + 16 > other.posY + 2 &&

				posX < other.posX + 16 - 2 &&
				// Anything left of the margins or right of them is missing
				posX + 16 > other.posX + 2)
			// Inside the margins, we're touching
			return true;
		return false; // either above, left, right or below
	}
}
