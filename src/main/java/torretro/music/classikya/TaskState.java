package torretro.music.classikya;

/**
 * States a PlaylistFileStore or PlaylistExpander passes through; CANCELLED may be set from
 * another thread and is never left.
 */
public enum TaskState {
    /**
     * Ordinals follow this order, so reordering the constants changes ordinal() and compareTo
     * results.
     */
    PENDING,
    READING,
    WRITING,
    BUILDING,
    FINISHED,
    FAILED,
    CANCELLED
}
