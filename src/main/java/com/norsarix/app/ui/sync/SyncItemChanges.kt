/*
 * Groups one SyncPatch per Item field; only fileIn and partOf patch nullable strings, while
 * details and photos patch whole lists.
 */
package com.norsarix.app.ui.sync

import com.norsarix.app.ai.RetainedItemDetail
import com.norsarix.app.ai.RetainedPhoto

data class SyncItemChanges(
    val name: SyncPatch<String>,
    val description: SyncPatch<String>,
    val kindId: SyncPatch<String>,
    val ownerId: SyncPatch<String>,
    val fileIn: SyncPatch<String?>,
    val partOf: SyncPatch<String?>,
    val details: SyncPatch<List<RetainedItemDetail>>,
    val photos: SyncPatch<List<RetainedPhoto>>,
)
