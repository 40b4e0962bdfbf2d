/*
 * Stages of person deletion; the confirmation state reports closed at Recovery.
 */
package com.norsarix.app.ui.identity

enum class PersonDeletionStep {
    Authenticate,
    CloudLoss,
    DeviceLoss,
    Recovery
}
