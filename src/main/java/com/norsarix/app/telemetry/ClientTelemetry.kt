/*
 * Captures diagnostic events (exceptions, ANRs, HTTP calls) and analytics events, keeps
 * diagnostics in a persisted store, and uploads both streams to the API origin. Each capture path
 * takes a Permit holding the diagnostics mode and generation under lock, and record drops the
 * event if either has changed by the time it is stored. Retained diagnostics become exportable
 * only in Live mode and only for the current generation, while analytics sit in an in-memory queue
 * with its own generation counter. The coroutine launched by start waits on a conflated wake
 * channel and calls flush, which snapshots batches, rechecks eligibility before and after each
 * upload, and marks or removes accepted events. Changing a preference bumps that stream's
 * generation and cancels its in-flight upload.
 */
package com.norsarix.app.telemetry

import android.content.Context
import android.os.Looper
import com.norsarix.app.util.ServiceEndpoints
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

@Singleton
class ClientTelemetry internal constructor(
    directory: File,
    private val uploader: OkHttpClient,
    apiOrigin: String = ServiceEndpoints.builtIn.apiOrigin,
) {
  /**
   * The injected uploader follows no redirects, never retries on connection failure, and gives up
   * after five seconds; state is stored under noBackupFilesDir.
   */
  @Inject
  constructor(
      @ApplicationContext context: Context
  ) : this(
      directory = File(context.noBackupFilesDir, "telemetry"),
      uploader =
          OkHttpClient.Builder()
              .followRedirects(false)
              .followSslRedirects(false)
              .retryOnConnectionFailure(false)
              .callTimeout(5, TimeUnit.SECONDS)
              .build(),
  )

  /**
   * Builds a new client whose requests pass through [interceptor]. The diagnostics preference is
   * read when each request is issued.
   */
  fun httpClient(timeoutSeconds: Long): OkHttpClient =
      OkHttpClient.Builder()
          .followRedirects(false)
          .followSslRedirects(false)
          .retryOnConnectionFailure(false)
          .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
          .addInterceptor(interceptor())
          .build()

  /**
   * Guards saved, pendingAnalytics, the ANR fields, exporter, activeExport and
   * analyticsGeneration; network calls run outside it.
   */
  private val lock = Any()
  /**
   * Serializes whole flushes so two exports never upload the same snapshot concurrently.
   */
  private val exportLock = Any()
  private val exportOrigin = "${apiOrigin.trimEnd('/')}/"
  private val endpointOrigin = exportOrigin.toHttpUrl()
  private val storage = TelemetryStore(directory)
  private var saved = storage.read()
  private val pendingAnalytics = mutableListOf<QueuedAnalytics>()
  private val mutablePreferences = MutableStateFlow(saved.preferences)
  /**
   * Conflated, so any number of wakeups sent while the exporter is busy collapse into one pending
   * flush.
   */
  private val wakeExporter = Channel<Unit>(Channel.CONFLATED)

  // One ANR is retained for an ongoing main-thread block. It clears only after the main thread
  // makes forward progress and polling observes the response state again.
  private var anrGeneration = saved.generation
  private var ongoingAnr = false

  /**
   * Kept so that start can return the running job instead of launching a second loop.
   */
  private var exporter: Job? = null
  /**
   * The one upload currently in flight, exposed so setDiagnostics and setAnalytics can cancel it.
   */
  private var activeExport: ActiveExport? = null
  /**
   * In memory only; each toggle of analytics bumps it, so a batch snapshotted before the toggle is
   * no longer eligible.
   */
  private var analyticsGeneration = 0L

  /**
   * Updated by write after every successful store write, so collectors only see persisted
   * preferences.
   */
  val preferences: StateFlow<TelemetryPreferences> = mutablePreferences.asStateFlow()

  /**
   * Snapshot taken before an event is built; record rejects it if either the mode or the
   * generation has moved on meanwhile.
   */
  private data class Permit(
      val mode: DiagnosticsMode,
      val generation: Long,
  )

  private data class QueuedAnalytics(
      val id: UUID,
      val event: AnalyticsEvent,
  )

  /**
   * An immutable batch snapshot; ids is rebuilt from events on each access and selects which
   * entries to mark or remove after acceptance.
   */
  private sealed interface Export {
    val generation: Long
    val ids: Set<UUID>
    val stream: Stream

    data class Diagnostics(
        override val generation: Long,
        val events: List<RetainedDiagnostic>,
    ) : Export {
      override val stream = Stream.Diagnostics
      override val ids: Set<UUID>
        get() = events.map { it.id }.toSet()
    }

    data class Analytics(
        override val generation: Long,
        val events: List<QueuedAnalytics>,
    ) : Export {
      override val stream = Stream.Analytics
      override val ids: Set<UUID>
        get() = events.map { it.id }.toSet()
    }
  }

  private data class ActiveExport(
      val stream: Stream,
      val call: Call,
  )

  private enum class Stream {
    Diagnostics,
    Analytics,
  }

  fun exception(
      failure: Throwable,
      fatal: Boolean = false,
  ) {
    // Capture is off: no permit, and the event supplier is never evaluated.
    val permit =
        synchronized(lock) {
          saved.preferences.diagnostics
              .takeIf { it != DiagnosticsMode.Off }
              ?.let { Permit(it, saved.generation) }
        } ?: return
    record(permit, exportOrigin) {
      DiagnosticEvent.Exception(
          if (fatal) ExceptionKind.Crash else ExceptionKind.Handled,
          System.currentTimeMillis().toULong(),
          failure.javaClass.name,
          CodeLocation.capture(failure.stackTrace),
      )
    }
  }

  /**
   * Records a caught exception on the IO dispatcher, but only if the diagnostics generation read
   * on entry is still current.
   */
  suspend fun handledException(failure: Throwable) {
    // Cancellation is rethrown before any lock is taken, so coroutine cancellation is never
    // recorded as a handled exception.
    if (failure is CancellationException) throw failure
    val boundary = synchronized(lock) {
      if (saved.preferences.diagnostics == DiagnosticsMode.Off) return
      saved.generation
    }
    withContext(Dispatchers.IO) {
      synchronized(lock) {
        // Checked again after the dispatcher switch: if diagnostics were toggled while switching,
        // the generation differs and nothing is recorded. The lock is reentrant, so exception can
        // take it again.
        if (saved.generation == boundary) exception(failure)
      }
    }
  }

  /** Polls the main thread's responsiveness and records one ANR per ongoing stall. */
  fun observeAnr(isNotResponding: () -> Boolean) {
    val boundary = synchronized(lock) { saved.generation }
    val reported =
        try {
          isNotResponding()
        } catch (_: Exception) {
          // A failing probe leaves the ANR state untouched, as if this poll had not happened.
          return
        }
    synchronized(lock) {
      if (boundary != saved.generation) return@synchronized
      // After a generation change the first poll just adopts the current state: a stall already in
      // progress is treated as reported and produces no event.
      if (anrGeneration != boundary) ongoingAnr = reported
      anrGeneration = boundary
      // Only the transition from responsive to not responding records; later polls during the same
      // stall see ongoingAnr already true.
      if (reported && !ongoingAnr && saved.preferences.diagnostics != DiagnosticsMode.Off) {
        record(Permit(saved.preferences.diagnostics, boundary), exportOrigin) {
          DiagnosticEvent.Anr(
              System.currentTimeMillis().toULong(),
              CodeLocation.capture(Looper.getMainLooper().thread.stackTrace),
          )
        }
      }
      ongoingAnr = reported
    }
  }

  @Suppress("TooGenericExceptionCaught")
  fun <T> observeHttp(
      method: String,
      url: HttpUrl,
      statusCode: (T) -> Int,
      execute: () -> T,
  ): T {
    val permit =
        synchronized(lock) {
          saved.preferences.diagnostics
              .takeIf { it != DiagnosticsMode.Off }
              ?.let { Permit(it, saved.generation) }
        }
    // With diagnostics off the call runs without timing or any event supplier.
    if (permit == null) return execute()

    val started = System.nanoTime()
    var status = 0
    var errorClass: String? = null
    fun event(): DiagnosticEvent {
      // A status outside the UShort range throws here; record catches it and drops the event.
      require(status in 0..65_535)
      return DiagnosticEvent.Http(
          System.currentTimeMillis().toULong(),
          ((System.nanoTime() - started) / 1_000_000).toULong(),
          method,
          url.encodedPath,
          status.toUShort(),
          errorClass,
      )
    }

    try {
      val response = execute()
      status = statusCode(response)
      return response
    } catch (failure: Exception) {
      // Only the exception's simple class name is kept; status stays 0 when execute or statusCode
      // throws.
      errorClass = failure.javaClass.simpleName
      throw failure
    } finally {
      // Runs on success and failure alike; the event is built lazily inside record, so the
      // duration covers execute plus statusCode.
      record(permit, exportOrigin, ::event)
    }
  }

  /**
   * Starts the export loop once. Each wakeup flushes, then retries every two seconds until nothing
   * exportable is pending.
   */
  fun start(scope: CoroutineScope): Job =
      synchronized(lock) {
        exporter
            ?.takeIf(Job::isActive)
            ?.let {
              return it
            }
        scope
            .launch {
              // Primes the channel so the loop flushes once on launch even if nothing has sent a
              // wakeup yet.
              wakeExporter.trySend(Unit)
              for (wake in wakeExporter) {
                while (true) {
                  ensureActive()
                  flush()
                  val drained =
                      synchronized(lock) {
                        // Pending analytics only keep the loop retrying while analytics is
                        // enabled, because disabled analytics are never exported.
                        pendingDiagnostics().isEmpty() &&
                            (!saved.preferences.analytics || pendingAnalytics.isEmpty())
                      }
                  if (drained) break
                  // Something is still pending: try again after a pause.
                  delay(2_000)
                }
              }
            }
            .also { exporter = it }
      }

  fun interceptor(): Interceptor = Interceptor { chain ->
    val original = chain.request()
    // Trace-context and session headers never leave with an outgoing request.
    val request =
        original
            .newBuilder()
            .removeHeader("traceparent")
            .removeHeader("tracestate")
            .removeHeader("baggage")
            .removeHeader("X-Session-Id")
            .build()
    // The diagnostics upload endpoint itself is excluded, so exporting never records a new HTTP
    // event that would need exporting.
    if (TelemetryEndpoint.Diagnostics.matches(endpointOrigin, request.url)) {
      // Diagnostics uploads pass through unobserved.
      return@Interceptor chain.proceed(request)
    }
    observeHttp<Response>(request.method, request.url, { it.code }) { chain.proceed(request) }
  }

  fun diagnostics(): String = synchronized(lock) {
    // Every retained event is returned, including ones already uploaded or captured in Local-style
    // modes.
    DiagnosticCodec.batch(saved.events.map(RetainedDiagnostic::event))
  }

  fun setDiagnostics(mode: DiagnosticsMode) {
    synchronized(lock) {
      // Setting the same mode again is a no-op: no store write and no generation bump.
      if (mode == saved.preferences.diagnostics) return
      write(
          saved.copy(
              preferences = saved.preferences.copy(diagnostics = mode),
              generation = saved.generation + 1,
              events = if (mode == DiagnosticsMode.Off) emptyList() else saved.events,
          )
      )
      // The bumped generation already makes the in-flight batch ineligible; cancelling also stops
      // its network call.
      activeExport?.takeIf { it.stream == Stream.Diagnostics }?.call?.cancel()
    }
  }

  fun setAnalytics(enabled: Boolean) {
    synchronized(lock) {
      if (enabled == saved.preferences.analytics) return
      write(saved.copy(preferences = saved.preferences.copy(analytics = enabled)))
      analyticsGeneration += 1
      pendingAnalytics.clear()
      // Clearing the queue and bumping analyticsGeneration together make a batch snapshotted
      // earlier both stale and unremovable.
      activeExport?.takeIf { it.stream == Stream.Analytics }?.call?.cancel()
    }
  }

  /** Queues an analytics event while analytics is enabled, keeping at most 500. */
  fun analytics(event: AnalyticsEvent) {
    synchronized(lock) {
      if (!saved.preferences.analytics) return
      pendingAnalytics += QueuedAnalytics(UUID.randomUUID(), event)
      // One over the cap drops the oldest entry: the 501st event evicts the first queued one.
      if (pendingAnalytics.size > 500) pendingAnalytics.removeAt(0)
      wakeExporter.trySend(Unit)
    }
  }

  /**
   * The supplier runs under lock, after the permit is checked, so an event is never built once its
   * permit is stale.
   */
  private fun record(permit: Permit, source: String, event: () -> DiagnosticEvent) {
    synchronized(lock) {
      if (
          permit.generation != saved.generation || permit.mode != saved.preferences.diagnostics
      ) {
        return
      }
      try {
        val retained = event()
        // Only Live-mode events are tagged with the generation that makes them exportable; others
        // keep null and stay local.
        val shareGeneration = permit.generation.takeIf { permit.mode == DiagnosticsMode.Live }
        write(
            saved.copy(
                events =
                    (saved.events +
                            RetainedDiagnostic(
                                source = source,
                                event = retained,
                                shareGeneration = shareGeneration,
                                id = UUID.randomUUID(),
                            ))
                        .takeLast(500)
            )
        )
        if (permit.mode == DiagnosticsMode.Live) wakeExporter.trySend(Unit)
      } catch (_: Exception) {
        // A failing event supplier or store drops the event.
      }
    }
  }

  /**
   * Events tagged in an earlier generation or from another origin are never exported, even after
   * switching back to Live.
   */
  private fun pendingDiagnostics(): List<RetainedDiagnostic> =
      saved.events.filter {
        saved.preferences.diagnostics == DiagnosticsMode.Live &&
            it.shareGeneration == saved.generation &&
            it.source == exportOrigin
      }

  /** Uploads pending diagnostics and analytics; only one flush runs at a time. */
  fun flush() {
    synchronized(exportLock) {
      val batches =
          synchronized(lock) {
            buildList {
              // Eligibility is rechecked twice later, because preferences can change between this
              // snapshot and the upload.
              pendingDiagnostics().takeIf(List<*>::isNotEmpty)?.let {
                add(Export.Diagnostics(saved.generation, it))
              }
              if (saved.preferences.analytics && pendingAnalytics.isNotEmpty()) {
                add(Export.Analytics(analyticsGeneration, pendingAnalytics.toList()))
              }
            }
          }
      batches.forEach { batch ->
        var prepared: Call? = null
        try {
          // Requests are built outside lock; only call creation and result handling take it.
          val upload =
              when (batch) {
                is Export.Diagnostics ->
                    TelemetryEndpoint.Diagnostics.prepare(
                        endpointOrigin,
                        batch.events.map(RetainedDiagnostic::event),
                    )
                is Export.Analytics ->
                    TelemetryEndpoint.Analytics.prepare(
                        endpointOrigin,
                        batch.events.map { it.event },
                    )
              }
          val call =
              synchronized(lock) {
                // Registering the call under the same lock as the recheck ensures that a
                // preference change either sees this call to cancel or makes the batch ineligible
                // first.
                if (!eligible(batch)) return@synchronized null
                uploader.newCall(upload.request).also {
                  activeExport = ActiveExport(batch.stream, it)
                  prepared = it
                }
              }
              ?: return@forEach
          call.execute().use {
            if (upload.decode(it) == TelemetryUploadResult.Accepted) {
              synchronized(lock) {
                // An accepted response still changes nothing if the stream was disabled or its
                // generation bumped during the upload.
                if (!eligible(batch)) return@synchronized
                val ids = batch.ids
                when (batch.stream) {
                  Stream.Diagnostics ->
                      write(
                          saved.copy(
                              events = saved.events.map { retained ->
                                  if (retained.id in ids) {
                                    // Clearing shareGeneration removes the event from
                                    // pendingDiagnostics while keeping it retained locally.
                                    retained.copy(shareGeneration = null)
                                  } else {
                                    retained
                                  }
                              }
                          )
                      )
                  // Removal is by id, so events queued during the upload remain for the next
                  // flush.
                  Stream.Analytics -> pendingAnalytics.removeAll { it.id in ids }
                }
              }
            }
          }
        } catch (_: Exception) {
          // A failed or cancelled upload leaves its events retained or queued for a later flush.
        } finally {
          synchronized(lock) {
            // Compared by identity so a call registered by a later batch is not cleared by this
            // one.
            if (activeExport?.call === prepared) activeExport = null
          }
        }
      }
    }
  }

  private fun eligible(batch: Export): Boolean =
      when (batch.stream) {
        Stream.Diagnostics ->
            saved.preferences.diagnostics == DiagnosticsMode.Live &&
                batch.generation == saved.generation
        Stream.Analytics ->
            saved.preferences.analytics && batch.generation == analyticsGeneration
      }

  /**
   * The store is written first; if it throws, saved and the preferences flow keep their previous
   * values.
   */
  private fun write(next: SavedTelemetry) {
    storage.write(next)
    saved = next
    mutablePreferences.value = next.preferences
  }
}
