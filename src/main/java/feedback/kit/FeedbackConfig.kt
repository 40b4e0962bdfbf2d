/*
 * Immutable server, app and build settings; data class gives value equality and copy().
 */
package feedback.kit

data class FeedbackConfig(
    val serverUrl: String,
    val appId: String,
    val gitCommit: String,
)
