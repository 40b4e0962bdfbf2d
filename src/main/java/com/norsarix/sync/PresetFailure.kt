/*
 * Three plain failure kinds that carry no detail beyond the constant itself.
 */
package com.norsarix.sync

enum class PresetFailure {
    PersonDeleted,
    IdentityChanged,
    Other,
}
