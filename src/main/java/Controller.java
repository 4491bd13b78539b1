/**
 * Provides the input for an Actor.
 */
public interface Controller {
	/** @return a bitmask of the pressed controls */
	public int readInput();
}
