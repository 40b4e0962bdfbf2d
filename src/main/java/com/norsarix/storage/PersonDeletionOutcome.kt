package com.norsarix.storage

/** How the service settled a Person deletion that this Client admitted. */
enum class PersonDeletionOutcome {
    Accepted,
    Cancelled,
}
