package com.norsarix.app.ai

/**
 * Lists the AI access states, each with the user-facing explanation for that state.
 */
enum class AiAccess(val explanation: String) {
    Available("AI is available."),
    SignInRequired("Sign in to identify Items from photos with AI. AI also requires a connected Inventory and an AI entitlement."),
    CloudInventoryRequired("Connect this Inventory to use AI. Local-only Inventories keep their data on this device."),
    /**
     * Signing in is separate from this state: AI also needs an entitlement for the Person.
     */
    EntitlementRequired("AI access requires an entitlement for your Person. Signing in alone does not grant AI access."),
    Unavailable("AI is unavailable. Check your connection and try again."),
    PersonDeleted("This Person has been deleted. AI access has ended."),
}
