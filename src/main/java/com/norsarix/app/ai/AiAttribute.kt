package com.norsarix.app.ai

/** One named attribute of an AI suggestion, as the service returned it. */
data class AiAttribute(val name: String, val value: String)
