/*
 * Four states a composable can track for access to the camera.
 */
package com.norsarix.app.ui.components

enum class CameraAccess { Reason, Requesting, Denied, Granted }
