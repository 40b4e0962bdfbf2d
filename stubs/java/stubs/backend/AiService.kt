// Stand-in for the backend's AI endpoints (/api/inventories/<id>/ai/access and
// /ai/requests/{analyze|placement|refine|crop}) in the shapes app/ai/AiHttpCodec checks. No model
// can be had here: the suggestion is worked out from the request itself, the photo's main colour
// and the box of what stands out from its background, named with a kind of the Inventory's Setup;
// a placement files that one Item in the requested parent, else in the first Item that may hold its
// kind. AI needs a cloud Inventory and an AI entitlement of the Person ([entitled]).
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.norsarix.reconciliation.Containment
import com.norsarix.reconciliation.KindId
import com.norsarix.reconciliation.toWire
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.sqrt
import okhttp3.mockwebserver.MockResponse
import stubs.Call

object AiService {
    private val colours = mapOf(
        "black" to 0x202020, "white" to 0xf0f0f0, "grey" to 0x808080, "red" to 0xd03030, "orange" to 0xf08020,
        "yellow" to 0xe8d030, "green" to 0x40a040, "blue" to 0x3050d0, "purple" to 0x8040b0, "pink" to 0xf090c0, "brown" to 0x805030,
    )

    /** The Persons granted the AI entitlement; emptied when the stand-ins start afresh. */
    val entitled = mutableSetOf<String>()

    fun serve(call: Call, identity: IdentityService, replicas: ReplicaService): MockResponse? = try {
        val person = checkNotNull(identity.caller(call).person)
        val inventory = call.segments[2]
        val cloud = replicas.isCloud(person, inventory)
        when {
            call.segments.size == 5 && call.segments[4] == "access" && call.method == "GET" ->
                call.json(200, """{"state":"${if (!cloud) "cloud_inventory_required" else if (person in entitled) "available" else "entitlement_required"}"}""")
            call.segments.size == 6 && call.segments[4] == "requests" && call.method == "POST" -> when {
                !cloud -> call.json(403, """{"code":"ai_cloud_inventory_required"}""")
                person !in entitled -> call.json(403, """{"code":"ai_entitlement_required"}""")
                else -> runCatching { answer(call.segments[5], JsonParser.parseString(call.body.decodeToString()).asJsonObject, replicas, person, inventory) }
                    .fold({ call.json(200, it.toString()) }, { call.json(400, """{"code":"ai_request_invalid"}""") })
            }
            else -> null
        }
    } catch (refusal: IdentityService.Refusal) {
        call.json(refusal.status, """{"code":"${refusal.code}"}""")
    }

    private fun answer(action: String, request: JsonObject, replicas: ReplicaService, person: String, inventory: String): JsonObject {
        require(action in setOf("analyze", "placement", "refine", "crop"))
        val image = checkNotNull(ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(request["image_base64"].asString)))) { "Unreadable image" }
        val parent = request["parent_id"].takeUnless { it.isJsonNull }?.asString
        val snapshot = replicas.host.inventorySnapshot(person, inventory)
        val setup = snapshot.setup
        // The catch-all kind, else the first kind that holds nothing.
        val kindId = setup.metadata.catchAll ?: setup.metadata.kindOrder.firstOrNull { (setup.kinds.getValue(it).contains as? Containment.Selected)?.kinds?.isEmpty() == true }
            ?: setup.metadata.kindOrder.first()
        val kind = setup.kinds.getValue(kindId)
        // The corners give the background; pixels far from it are the subject.
        val step = max(1, max(image.width, image.height) / 200)
        fun rgb(x: Int, y: Int) = image.getRGB(x, y) and 0xffffff
        val corners = listOf(rgb(0, 0), rgb(image.width - 1, 0), rgb(0, image.height - 1), rgb(image.width - 1, image.height - 1))
        val background = intArrayOf(16, 8, 0).map { shift -> corners.sumOf { (it shr shift) and 0xff } / 4 }
        var left = image.width; var top = image.height; var right = -1; var bottom = -1
        val subject = mutableListOf<Int>()
        for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
            val pixel = rgb(x, y)
            if (distance(pixel, background) > 60) {
                subject += pixel; left = minOf(left, x); top = minOf(top, y); right = maxOf(right, x); bottom = maxOf(bottom, y)
            }
        }
        val pixels = subject.ifEmpty { listOf(corners[0]) }
        val names = pixels.map(::colourOf)
        val colour = names.groupingBy { it }.eachCount().maxBy { it.value }.key
        val share = names.count { it == colour }.toDouble() / names.size
        val bounds = JsonObject().apply {
            val box = if (right > left && bottom > top) listOf(left, top, right + 1, bottom + 1) else listOf(0, 0, image.width, image.height)
            addProperty("left", box[0] * 1000.0 / image.width); addProperty("top", box[1] * 1000.0 / image.height)
            addProperty("right", box[2] * 1000.0 / image.width); addProperty("bottom", box[3] * 1000.0 / image.height)
        }
        val message = request["message"]?.takeUnless { it.isJsonNull }?.asString?.trim()?.removeSuffix(".")
        val named = action == "refine" && !message.isNullOrBlank()
        val suggestion = JsonObject().apply {
            addProperty("name", if (named) message else "${colour.replaceFirstChar(Char::uppercase)} ${kind.label.lowercase()}")
            addProperty("kind_id", kindId.value)
            addProperty("description", "A mostly $colour ${kind.label.lowercase()}, photographed at ${image.width}×${image.height}.")
            add("attributes", JsonArray().apply { add(JsonObject().apply { addProperty("name", "Colour"); addProperty("value", colour) }) })
            addProperty("confidence", 0.5 + 0.45 * share)
            addProperty("reasoning", if (named) "Named as asked: $message." else "${(share * 100).toInt()}% of what stands out from the background is $colour.")
            add("bounds", bounds)
        }
        val suggestions = JsonArray()
        if (action == "placement") {
            // One placement for the one Item found: in an Item that may hold the kind, the requested parent first.
            fun holds(itemKind: String) = when (val contains = setup.kinds[KindId(itemKind)]?.contains) {
                Containment.AnyKind -> true
                is Containment.Selected -> kindId in contains.kinds
                null -> false
            }
            snapshot.items.values.filter { holds(it.kindId) }.sortedBy { if (it.id == parent) "" else it.name }.take(1).forEach { item ->
                suggestions.add(JsonObject().apply {
                    addProperty("parent_id", item.id); addProperty("parent_path", snapshot.pathLabels(item.id).joinToString(" / ")); add("item", suggestion)
                })
            }
            if (suggestions.isEmpty && kind.root) suggestions.add(JsonObject().apply {
                add("parent_id", JsonNull.INSTANCE); addProperty("parent_path", snapshot.name); add("item", suggestion)
            })
        } else suggestions.add(suggestion)
        return JsonObject().apply { add("suggestions", suggestions); add("source_setup", setup.toWire()) }
    }

    private fun distance(pixel: Int, rgb: List<Int>) =
        sqrt(intArrayOf(16, 8, 0).mapIndexed { i, shift -> ((pixel shr shift and 0xff) - rgb[i]).let { (it * it).toDouble() } }.sum())

    private fun colourOf(pixel: Int) = colours.minBy { (_, value) -> distance(pixel, intArrayOf(16, 8, 0).map { value shr it and 0xff }) }.key
}
