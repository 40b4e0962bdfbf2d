package feedback.kit

/**
 * Handle positions for a selection rectangle: [Move] drags the whole rect,
 * the others its edges and corners.
 */
enum class SnipHandle {
    /**
     * N, S, E, W are single edges; two-letter names are corners.
     */
    Move, N, S, E, W, NE, NW, SE, SW
}
