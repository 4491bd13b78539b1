/**
 * Anything that GameScreen2 advances once per update through its enemies list.
 */
public interface Animated {
	/** Performs a single tick of this object */
	public void tick();
}
