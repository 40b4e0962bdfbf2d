package com.norsarix.app.batch

import com.norsarix.app.portrait.CropBox
import java.io.File

/**
 * One shot in a batch.
 *
 * @param id       identifies the shot across status changes.
 * @param photo    the file on disk.
 * @param status   where this shot is in the flow.
 * @param name     what the AI thought the subject was. Empty by default.
 * @param typeId   resolved type id. Empty by default.
 * @param description AI-suggested description. Empty by default.
 * @param parentId resolved place id; null when none.
 * @param parentPath path the AI suggested. Empty by default.
 * @param sessionId id of any session the AI offered to fold this shot into.
 * @param reason   free-text reason for the shot's status. Empty by default.
 * @param box      crop for the shot, or null.
 */
data class BatchShot(
    val id: String,
    val photo: File,
    val status: ShotStatus,
    val name: String = "",
    val typeId: String = "",
    val description: String = "",
    val parentId: String? = null,
    val parentPath: String = "",
    val sessionId: String? = null,
    val reason: String = "",
    val box: CropBox? = null,
)
