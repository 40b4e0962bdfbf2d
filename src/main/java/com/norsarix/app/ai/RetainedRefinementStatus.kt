/*
 * Four states a refinement can be in, from Pending through Applied.
 */
package com.norsarix.app.ai

enum class RetainedRefinementStatus {
    Pending,
    Ready,
    NeedsAttention,
    Applied,
}
