package torretro.music.classikya;

/**
 * The enum has exactly three constants, with NONE meaning no swipe.
 */
public enum SwipeDirection {

	/**
	 * No direction
	 *
	 */
    NONE,
    
	/**
	 * Swipe down
	 *
	 */
    DOWN,
    
	/**
	 * Swipe up
	 *
	 */
    UP;
}
