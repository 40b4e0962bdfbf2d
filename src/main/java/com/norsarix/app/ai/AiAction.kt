/*
 * Four plain AI action kinds, with no behaviour defined here.
 */
package com.norsarix.app.ai

enum class AiAction { Analyze, Placement, Refine, Crop }
