package feedback.kit

/** The app's current route with its arguments, back stack and state. */
data class CurrentView(
    val route: String,
    val args: Map<String, String>,
    val backStack: List<String>,
    val state: Map<String, Any?>,
)
