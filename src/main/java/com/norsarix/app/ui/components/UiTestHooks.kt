package com.norsarix.app.ui.components

import coil.EventListener
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test-only hooks for the Android UI tests. All defaults are inert.
 *
 * - [autoShutter]: when true, the camera delivers a pending photo automatically.
 * - [offerPhoto]/[consumePendingPhoto]: queue photo files and take them out in order.
 * - [coilInFlight]/[coilEvents]: count Coil image requests that have not finished yet.
 */
object UiTestHooks {

    /** When true, the camera auto-delivers a pending photo. */
    @Volatile var autoShutter: Boolean = false

    /** When true, the UI renders sample preview content. */
    @Volatile var useSamplePreview: Boolean = false

    /** FIFO of photo files offered by tests and consumed in order. */
    val pendingPhotos: ConcurrentLinkedQueue<File> = ConcurrentLinkedQueue()

    /**
     * Number of Coil image requests in flight. [coilEvents] increments it on
     * [EventListener.onStart] and decrements it on the request's terminal event
     * ([EventListener.onSuccess], [EventListener.onError] or [EventListener.onCancel]),
     * never going below 0.
     */
    val coilInFlight: AtomicInteger = AtomicInteger(0)

    val coilEvents: EventListener = object : EventListener {
        // Each started request counts once; one that never reaches a terminal event keeps the
        // count above 0.
        override fun onStart(request: ImageRequest) { coilInFlight.incrementAndGet() }
        override fun onSuccess(request: ImageRequest, result: SuccessResult) { coilDone() }
        override fun onError(request: ImageRequest, result: ErrorResult) { coilDone() }
        override fun onCancel(request: ImageRequest) { coilDone() }
        private fun coilDone() {
            // Clamped at 0 so a terminal event arriving after reset(), whose onStart was already
            // zeroed, cannot push the count negative.
            coilInFlight.updateAndGet { if (it > 0) it - 1 else 0 }
        }
    }

    /** Clears the queue, the auto-shutter flag and the in-flight counter. */
    fun reset() {
        pendingPhotos.clear()
        autoShutter = false
        // useSamplePreview is not touched here and keeps whatever value a test set.
        coilInFlight.set(0)
    }

    fun offerPhoto(file: File) { pendingPhotos.add(file) }
    /**
     * Returns null when the queue is empty; files come out in offer order.
     */
    fun consumePendingPhoto(): File? = pendingPhotos.poll()
    fun hasPendingPhoto(): Boolean = pendingPhotos.isNotEmpty()
}
