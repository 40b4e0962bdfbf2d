package com.norsarix.app.ai

/** One refinement turn. */
data class AiTurn(val role: AiRole, val content: String)
