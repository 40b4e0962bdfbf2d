/*
 * Groups the competing candidate values offered for one labelled field.
 */
package com.norsarix.app.ai

data class AiFactConflict(val label: String, val choices: List<AiFactChoice>)
