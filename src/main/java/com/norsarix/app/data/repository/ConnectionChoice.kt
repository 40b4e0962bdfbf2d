/*
 * The three outcomes a connection attempt can be classed as.
 */
package com.norsarix.app.data.repository

enum class ConnectionChoice { FirstConnection, SignInOnly, Collision }
