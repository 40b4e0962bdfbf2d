package com.norsarix.app.session

import feedback.kit.FeedbackKit
import feedback.kit.SessionRecorder

/**
 * A custom getter with no backing field, so FeedbackKit.recorder is read on every access, not
 * cached.
 */
val session: SessionRecorder get() = FeedbackKit.recorder

/** The same recorder as [session], for callers written against its getter. */
@JvmName("currentSession")
fun getSession(): SessionRecorder = session

/** Records [value] on [session]; the same as session.state(value), with the recorder passed in. */
fun state(session: SessionRecorder, value: StateObservation) = session.state(value)
