/*
 * Names the two kinds of analysis request, Analyze and Placement.
 */
package com.norsarix.storage

enum class AnalysisAction {
    Analyze,
    Placement,
}
