/*
 * Holds one message of a conversation, tagged with the role that wrote it.
 */
package com.norsarix.storage

data class AnalysisTurn(val role: AnalysisTurnRole, val content: String)
