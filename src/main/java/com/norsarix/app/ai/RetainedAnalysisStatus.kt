/*
 * Lists the stages a retained analysis can be in.
 */
package com.norsarix.app.ai

enum class RetainedAnalysisStatus { Pending, Ready, NeedsAttention }
