package com.norsarix.app.telemetry

/** Ways an item can be added. */
enum class AnalyticsAddMethod { MANUAL, PHOTOGRAPH, GALLERY, QUICK_ADD, INVENTORIZE, BATCH }
