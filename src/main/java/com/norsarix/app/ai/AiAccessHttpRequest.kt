/*
 * Wraps the AI Inventory id sent with an AI access request.
 */
package com.norsarix.app.ai

data class AiAccessHttpRequest(
    val inventory: AiInventoryId,
)
