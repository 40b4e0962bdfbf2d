/*
 * Two statuses: Ready comes from AiRefinement.Ready and NeedsAttention from Pending.
 */
package com.norsarix.app.ai

enum class AiRefinementStatus { Ready, NeedsAttention }
