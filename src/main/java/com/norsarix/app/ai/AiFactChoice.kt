/*
 * Pairs a retained item detail with the text shown for it as one selectable value.
 */
package com.norsarix.app.ai

data class AiFactChoice(val detail: RetainedItemDetail, val display: String)
