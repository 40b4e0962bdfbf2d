/*
 * Pairs the target inventory with the AI request posted to it.
 */
package com.norsarix.app.ai

data class AiModelHttpRequest(val inventory: AiInventoryId, val request: AiRequest)
