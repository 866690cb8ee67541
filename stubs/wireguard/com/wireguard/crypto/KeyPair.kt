// Stand-in for the WireGuard Android library's com.wireguard.crypto.KeyPair: a Curve25519 key
// pair whose public key is X25519(private key, base point 9), computed by the JDK's XDH.
package com.wireguard.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPrivateKeySpec
import java.security.spec.XECPublicKeySpec
import javax.crypto.KeyAgreement

class KeyPair(val privateKey: Key) {
    /** A new random pair; the private key is clamped as X25519 expects. */
    constructor() : this(randomPrivateKey())

    val publicKey: Key = publicKeyOf(privateKey)

    private companion object {
        // The JDK's own provider is named, so a provider installed ahead of it (such as
        // Conscrypt under Robolectric) does not get keys it cannot take.
        const val PROVIDER = "SunEC"

        fun randomPrivateKey(): Key {
            val bytes = ByteArray(Key.LENGTH).also(SecureRandom()::nextBytes)
            bytes[0] = (bytes[0].toInt() and 248).toByte()
            bytes[31] = (bytes[31].toInt() and 127 or 64).toByte()
            return Key.fromBytes(bytes)
        }

        fun publicKeyOf(privateKey: Key): Key {
            val factory = KeyFactory.getInstance("XDH", PROVIDER)
            // The scalar bytes are taken as they are; XDH clamps them itself.
            val scalar = factory.generatePrivate(XECPrivateKeySpec(NamedParameterSpec.X25519, privateKey.bytes()))
            val basePoint = factory.generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9)))
            val agreement = KeyAgreement.getInstance("XDH", PROVIDER)
            agreement.init(scalar)
            agreement.doPhase(basePoint, true)
            return Key.fromBytes(agreement.generateSecret())
        }
    }
}
