/*
 * Lists the four states an add draft can be in.
 */
package com.norsarix.storage

enum class AddDraftStatus {
    Editing,
    NeedsAttention,
    Saved,
    Discarded,
}
