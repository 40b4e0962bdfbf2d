/*
 * Input to ObjectHttpCodec.begin: attempt id, descriptor fields and target.
 */
package com.norsarix.sync

data class ObjectUpload(
    val attempt: ObjectAttempt,
    val descriptor: ObjectDescriptor,
    val target: ObjectUploadTarget,
)
