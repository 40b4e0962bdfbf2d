package feedback.kit

/** What of a navigation change goes into the session: the route's own arguments and back stack. */
internal object NavCapture {

    /** Newest back-stack routes kept per navigation event. */
    private const val MAX_BACK_STACK = 20

    /** Drops empty values and the navigation library's own entries (e.g. its deep-link intent). */
    fun filterArgs(args: Map<String, String?>): Map<String, String> =
        args.filterKeys { !it.startsWith("android-support-nav:") }
            .mapNotNull { (key, value) -> value?.let { key to it } }
            .toMap()

    /** The back stack up to [route] (added when missing), at most [MAX_BACK_STACK] newest routes. */
    fun trimBackStack(stack: List<String>, route: String): List<String> {
        val end = stack.lastIndexOf(route)
        return (if (end >= 0) stack.subList(0, end + 1) else stack + route).takeLast(MAX_BACK_STACK)
    }
}
