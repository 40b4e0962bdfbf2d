/*
 * Exception saying, with a fixed message, that cloud work needs fresh sign-in.
 */
package com.norsarix.identity

class SignInRequired : Exception("Fresh sign-in is required for cloud work.")
