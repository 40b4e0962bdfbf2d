/*
 * Names optional analysis draft parts that a draft records in optionalFields.
 */
package com.norsarix.storage

enum class AnalysisOptionalField {
    SourceImage,
    Items,
    Batch,
    FirstOnly,
    RefinementText,
    Refinement,
    History,
}
