/*
 * Bundles session metadata, device info, the current view and events, and turns them into org.json
 * objects.
 */
package feedback.kit

import org.json.JSONArray
import org.json.JSONObject

data class SessionDump(
    val sessionId: String,
    val appId: String,
    val startedAt: Long,
    val capturedAt: Long,
    val device: DeviceInfo,
    val current: CurrentView,
    val events: List<SessionEvent>,
) {
    /**
     * Device and current become nested objects, args and state maps become objects, and the back
     * stack and events become arrays.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("sessionId", sessionId)
        .put("appId", appId)
        .put("startedAt", startedAt)
        .put("capturedAt", capturedAt)
        .put("device", JSONObject()
            .put("manufacturer", device.manufacturer)
            .put("model", device.model)
            .put("sdk", device.sdk)
            .put("gitCommit", device.gitCommit)
            .put("screenPx", device.screenPx))
        .put("current", JSONObject()
            .put("route", current.route)
            .put("args", JSONObject(current.args))
            .put("backStack", JSONArray(current.backStack))
            .put("state", JSONObject(current.state)))
        .put("events", JSONArray(events.map {
            // Each event becomes an object with ts, type, name and attrs keys, with attrs built
            // from its map.
            JSONObject().put("ts", it.ts).put("type", it.type).put("name", it.name).put("attrs", JSONObject(it.attrs))
        }))

    /**
     * Compact string with no indentation.
     */
    fun toJsonString(): String = toJson().toString()
}
