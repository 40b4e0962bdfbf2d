/*
 * Access result, null until a check finishes, plus a checking flag.
 */
package com.norsarix.app.ai

data class AiAccessState(
    val access: AiAccess? = null,
    val checking: Boolean = true
)
