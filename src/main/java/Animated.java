/**
 * Anything that LevelScreen advances once per update through its enemies list.
 */
public interface Animated {
	/** Performs a single tick of this object */
	public void tick();
}
