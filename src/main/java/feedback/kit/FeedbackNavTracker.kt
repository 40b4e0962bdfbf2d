/*
 * Forwards each navigation change on a NavController to FeedbackKit.onNavigated as the current
 * route, filtered string arguments and a trimmed back stack.
 */
package feedback.kit

import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import androidx.navigation.NavDestination

object FeedbackNavTracker {

    /**
     * Installs the tracker on a [NavController]. Call once, after the NavHost
     * is set up.
     */
    fun install(navController: NavController) {
        // A null argument bundle yields an empty map; each value is stored as its toString, or
        // null.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            val rawArgs = arguments?.keySet()
                ?.associateWith { key -> arguments.get(key)?.toString() }
                ?: emptyMap()

            val navArgs = NavCapture.filterArgs(rawArgs)

            // If reading the back stack throws, only the current destination's route is kept.
            val rawBackStack = try {
                // Drops entries below CREATED and entries without a route.
                controller.currentBackStack.value
                    .filter { it.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) }
                    .mapNotNull { it.destination.route }
            } catch (_: Throwable) {
                listOfNotNull(destination.route)
            }

            // Destinations without a route are reported by their numeric id as text.
            val route = destination.route ?: destination.displayName()
            val backStack = NavCapture.trimBackStack(rawBackStack, route)

            FeedbackKit.onNavigated(route, navArgs, backStack)
        }
    }

    private fun NavDestination.displayName(): String = route ?: id.toString()
}
