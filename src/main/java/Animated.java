/**
 * Anything that LevelScreen advances once per update through its animated list.
 */
public interface Animated {
	/** Performs a single tick of this object */
	public void tick();
}
