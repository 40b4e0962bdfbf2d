/*
 * Two-value enum of speaker roles, User and Assistant.
 */
package com.norsarix.app.ai

enum class AiRole {
    User,
    Assistant,
}
