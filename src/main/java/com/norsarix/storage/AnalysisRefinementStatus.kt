/*
 * Lists the states of a refinement, which are the analysis states plus Applied.
 */
package com.norsarix.storage

enum class AnalysisRefinementStatus { Pending, Ready, NeedsAttention, Applied }
