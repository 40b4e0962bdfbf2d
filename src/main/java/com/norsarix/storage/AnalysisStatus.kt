/*
 * Lists the three states an analysis result can be in.
 */
package com.norsarix.storage

enum class AnalysisStatus { Pending, Ready, NeedsAttention }
