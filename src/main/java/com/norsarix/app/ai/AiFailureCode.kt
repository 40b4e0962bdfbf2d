/*
 * Eight failure codes; reordering them changes each constant's ordinal and natural sort order.
 */
package com.norsarix.app.ai

enum class AiFailureCode { EntitlementUnavailable, RequestInvalid, ModelUnavailable, CloudInventoryRequired, EntitlementRequired, IdentityConflict, IdentityUnbound, PersonDeleted }
