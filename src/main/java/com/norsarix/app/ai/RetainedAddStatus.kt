/*
 * RetainedAddDraft treats Saved and Discarded as resolved, leaving Editing and NeedsAttention
 * open.
 */
package com.norsarix.app.ai

enum class RetainedAddStatus { Editing, NeedsAttention, Saved, Discarded }
