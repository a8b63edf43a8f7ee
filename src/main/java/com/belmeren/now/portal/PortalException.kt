/*
 * A portal failure whose message is shown to the user as it is. requiresLogin marks a session the
 * portal no longer accepts, so the user has to sign in again.
 */
package com.belmeren.now.portal

class PortalException(message: String, val requiresLogin: Boolean = false) : Exception(message)
