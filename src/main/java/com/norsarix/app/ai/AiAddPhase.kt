package com.norsarix.app.ai

/**
 * Workflow phases; AiAddState starts in Camera by default.
 */
internal enum class AiAddPhase { Camera, Analyzing, Results, Error, Done }
