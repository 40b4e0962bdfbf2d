/*
 * Exception carrying an AiAccess, with that access's explanation as its message.
 */
package com.norsarix.app.ai

class AiFailure(val access: AiAccess) : Exception(access.explanation)
