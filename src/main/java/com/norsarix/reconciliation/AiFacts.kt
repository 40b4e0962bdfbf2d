/*
 * Turns AI-proposed name/value facts into a detail proposal for one item kind. Each fact's name is
 * normalized and matched to the kind's detail definitions. If exactly one non-retired definition
 * matches and the raw value fits its control, the fact becomes a standard detail; otherwise it
 * becomes an extra text detail. Facts are grouped by normalized name in first-seen order. A group
 * with one option becomes a detail, and a group with several becomes a conflict. The JSON overload
 * decodes the setup and the facts, then delegates.
 */
package com.norsarix.reconciliation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.DateTimeException
import java.time.LocalDate
import java.time.YearMonth

object AiFacts {

    fun propose(
        setup: Setup,
        kindId: String,
        facts: List<AiFact>,
    ): AiFactProposal {
        // An unknown kind id throws Invalid("missing_kind") before any fact is read.
        val kind = setup.kinds[KindId(kindId)] ?: throw Invalid("missing_kind")
        // Definitions are grouped by normalized label. If two definitions share a label, the list
        // has two entries, and singleOrNull below matches neither.
        val definitions = kind.details.groupBy { DetailLabels.normalized(it.label) }
        val seenIds = mutableSetOf<DetailId>()
        val seenFacts = mutableSetOf<Pair<String, String>>()
        val groups = linkedMapOf<String, Group>()

        for (fact in facts) {
            val id = DetailId(fact.id)
            // The id check runs before the name/value dedupe, so a reused id is caught even when
            // its pair repeats an earlier fact.
            requireWire(seenIds.add(id), "duplicate_detail_id")
            val nameKey = DetailLabels.normalized(fact.name)
            requireWire(nameKey.isNotEmpty(), "blank_detail_label")
            // The dedupe key is the normalized name plus the raw value. Repeated identical pairs
            // are dropped silently, but values that differ in any way stay and can form a
            // conflict.
            if (!seenFacts.add(nameKey to fact.value)) continue

            // A retired or ambiguous definition yields null, which makes the fact an Extra detail.
            val definition = definitions[nameKey]?.singleOrNull()?.takeIf { !it.retired }
            val value = definition?.let { compatible(it, fact.value) }
            // The group label is the original spelling of the first fact seen under this
            // normalized name.
            val group = groups.getOrPut(nameKey) { Group(fact.name) }
            group.rawValues += fact.value
            // value is non-null only when a definition was found, so checkNotNull here always
            // holds.
            group.options += ItemDetail(
                id = id,
                origin = if (value == null) DetailOrigin.Extra(fact.name)
                else DetailOrigin.Standard(checkNotNull(definition).id),
                value = value ?: DetailValue.Text(fact.value),
                choices = null,
                opaqueFields = emptyMap(),
            )
        }
        val details = mutableListOf<ItemDetail>()
        val conflicts = mutableListOf<AiFactConflict>()
        for (group in groups.values) {
            // For example, ("Color","red") and ("color","blue") share a key, give two options, and
            // become one conflict instead of a detail.
            if (group.options.size == 1) {
                details += group.options.single()
            } else {
                conflicts += AiFactConflict(
                    label = group.label,
                    values = group.rawValues.toList(),
                    options = group.options.toList(),
                )
            }
        }
        return AiFactCodec.encode(AiFactProposalModel(details, conflicts))
    }

    internal fun propose(setup: JsonObject, kindId: String, facts: JsonArray): AiFactProposal =
        propose(Setups.readSetup(setup), kindId, facts.map(AiFactCodec::decode))

    /**
     * Returns null when raw does not fit the control, which the caller treats as falling back to
     * an Extra text detail.
     */
    private fun compatible(definition: DetailDefinition, raw: String): DetailValue? {
        return when (definition.control) {
            DefinitionControl.Text -> DetailValue.Text(raw)
            // Only values that normalize to "yes" or "no" count as booleans; anything else is
            // incompatible.
            DefinitionControl.Boolean -> when (DetailLabels.normalized(raw)) {
                "yes" -> DetailValue.Boolean(true)
                "no" -> DetailValue.Boolean(false)
                else -> null
            }

            is DefinitionControl.Number -> {
                // Only a plain decimal, optionally followed by a single unit word, is accepted.
                val parsed = Regex("(-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?)(?: ([A-Za-z]+))?")
                    .matchEntire(raw) ?: return null
                // For example, "12.5 kg" gives decimal "12.5" and unit "kg", while "012" or "1e3"
                // fail the regex.
                val decimal = parsed.groupValues[1]
                val unit = parsed.groupValues[2].ifEmpty { null }
                // Decimals longer than 256 characters are rejected even when the pattern matches.
                if (decimal.length > 256) return null
                if (unit != null) {
                    // A unit must be in the compatible set for the definition's quantity, and a
                    // bare number skips this check.
                    val quantity = (definition.control as DefinitionControl.Number).quantity
                    if (unit !in DetailValues.compatibleUnits(quantity?.wireName)) return null
                }
                DetailValue.Number(decimal, unit)
            }

            DefinitionControl.Date -> {
                val valid = try {
                    when {
                        // A year, a year-month or a full date is accepted. A value such as a day
                        // past the end of its month makes parse throw DateTimeException, giving
                        // false.
                        raw.matches(Regex("[0-9]{4}")) ->
                            raw.toInt().let { it in 1..9999 }
                        raw.matches(Regex("[0-9]{4}-[0-9]{2}")) ->
                            YearMonth.parse(raw).year in 1..9999
                        raw.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")) ->
                            LocalDate.parse(raw).year in 1..9999
                        else -> false
                    }
                } catch (_: DateTimeException) {
                    false
                }
                if (valid) DetailValue.Date(raw) else null
            }

            is DefinitionControl.Choice -> {
                // Options are matched by normalized label. Duplicate labels give no single match,
                // and a retired match is also rejected.
                val matches = (definition.control as DefinitionControl.Choice).options.filter {
                    DetailLabels.normalized(it.label) == DetailLabels.normalized(raw)
                }
                val option = matches.singleOrNull()
                if (option == null || option.retired == true) null
                else DetailValue.Choice(option.id)
            }
        }
    }

    /**
     * Gathers, per normalized name, the candidate details and their raw values in arrival order.
     */
    private data class Group(
        val label: String,
        val options: MutableList<ItemDetail> = mutableListOf(),
        val rawValues: MutableList<String> = mutableListOf(),
    )
}
