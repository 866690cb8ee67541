// Stand-in for the WireGuard Android library's com.wireguard.config.BadConfigException: thrown
// by the configuration builders of this folder when a value does not parse or is out of range.
package com.wireguard.config

class BadConfigException(message: String, cause: Throwable? = null) : Exception(message, cause)
