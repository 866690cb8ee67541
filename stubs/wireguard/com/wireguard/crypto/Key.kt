// Stand-in for the WireGuard Android library's com.wireguard.crypto.Key (no registry here serves
// that library): a 32-byte Curve25519 key in WireGuard's padded base64 form.
package com.wireguard.crypto

import java.util.Base64

class Key private constructor(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    internal fun bytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is Key && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        internal const val LENGTH = 32

        /** Throws IllegalArgumentException unless the text is the canonical base64 of 32 bytes. */
        fun fromBase64(base64: String): Key {
            require(base64.length == 44) { "A key is 44 base64 characters" }
            val key = fromBytes(Base64.getDecoder().decode(base64))
            require(key.toBase64() == base64) { "Key is not canonical base64" }
            return key
        }

        internal fun fromBytes(bytes: ByteArray): Key {
            require(bytes.size == LENGTH) { "A key is $LENGTH bytes" }
            return Key(bytes.copyOf())
        }
    }
}
