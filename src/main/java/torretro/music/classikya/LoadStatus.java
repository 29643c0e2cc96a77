package torretro.music.classikya;

/**
 * Status of a playlist manager, persisted by name() and read back with valueOf().
 */
public enum LoadStatus {
    /**
     * A name stored before a constant is renamed or removed makes valueOf throw.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
