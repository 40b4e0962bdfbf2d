/*
 * Defines the closed set of actions for a batch photo flow: captures, analysis and save outcomes,
 * per-shot edits and decisions, plus payload-free commands. Most actions carry a shotId naming the
 * shot they concern; because the interface is sealed, a when over BatchAction can be checked for
 * exhaustiveness.
 */
package com.norsarix.app.batch

import com.norsarix.app.portrait.CropBox
import java.io.File

sealed interface BatchAction {
    /**
     * path defaults to name, so SetStartingPlace("1", "Kitchen") has path "Kitchen".
     */
    data class SetStartingPlace(val id: String, val name: String, val path: String = name) : BatchAction
    data class Capture(val shotId: String, val photo: File) : BatchAction
    data object AddPhotos : BatchAction
    data class AnalysisReady(val shotId: String, val suggestions: List<BatchSuggestion>) : BatchAction
    data class AnalysisFailed(val shotId: String, val reason: String) : BatchAction
    data class EditReady(val shotId: String, val name: String, val typeId: String, val description: String) : BatchAction
    /**
     * parentId may be null, but parentPath is always required.
     */
    data class SetPlace(val shotId: String, val parentId: String?, val parentPath: String) : BatchAction
    data class SetCrop(val shotId: String, val box: CropBox) : BatchAction
    data class SaveSucceeded(val shotId: String) : BatchAction
    data class SaveFailed(val shotId: String, val reason: String) : BatchAction
    data class Approve(val shotId: String) : BatchAction
    data class Discard(val shotId: String) : BatchAction
    data class Retry(val shotId: String) : BatchAction
    data class Open(val shotId: String) : BatchAction
    data object Stay : BatchAction
    data object Back : BatchAction
    data object Done : BatchAction
    data object DiscardRemaining : BatchAction
    data object DropLast : BatchAction
}
