/*
 * Lists the two roles a conversation turn can come from.
 */
package com.norsarix.storage

enum class AnalysisTurnRole { User, Assistant }
