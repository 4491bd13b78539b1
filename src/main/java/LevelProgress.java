/**
 * The highest level the player may pick in level select, kept in the "levels" record store.
 */
public class LevelProgress {
	public static byte maxLevel = 0;
}
