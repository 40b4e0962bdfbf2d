/*
 * A singleton hub that sends change and local-intent events, which carry no data, to collectors of
 * two shared flows.
 */
package com.norsarix.app.data.repository

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class DataChangeNotifier @Inject constructor() {
    /**
     * One buffer slot lets tryEmit succeed while collectors are busy; once it is full, further
     * signals are dropped.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()
    private val _localIntents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val localIntents: SharedFlow<Unit> = _localIntents.asSharedFlow()

    /**
     * A local intent also fires a general change.
     */
    fun notifyLocalIntent() {
        _localIntents.tryEmit(Unit)
        notifyChanged()
    }

    fun notifyChanged() {
        _changes.tryEmit(Unit)
    }
}
