/*
 * The codec writes Handled as "exception" and Crash as "crash".
 */
package com.norsarix.app.telemetry

enum class ExceptionKind { Handled, Crash }
