/*
 * Marks each batch shot as retained or discarded.
 */
package com.norsarix.app.ai

enum class RetainedBatchShotStatus { Retained, Discarded }
