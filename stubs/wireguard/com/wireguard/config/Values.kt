// Part of the stand-in for the WireGuard Android library's com.wireguard.config: the parsing and
// checks its builders share (IP literals, networks in CIDR form, endpoints, comma lists, keys).
package com.wireguard.config

import com.wireguard.crypto.Key
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

internal class InetNetwork(val address: InetAddress, val mask: Int)

internal class InetEndpoint(val host: String, val port: Int)

internal fun bad(message: String, cause: Throwable? = null): Nothing = throw BadConfigException(message, cause)

/** Comma-separated entries with blanks around them; an empty entry is refused. */
internal fun splitList(value: String): List<String> =
    value.split(',').map { it.trim() }.onEach { if (it.isEmpty()) bad("Empty entry in \"$value\"") }

internal fun keyOf(value: String): Key =
    try { Key.fromBase64(value.trim()) } catch (e: IllegalArgumentException) { bad("Invalid key", e) }

/** An IPv4 dotted quad or an IPv6 literal; never a host name, so nothing is looked up. */
internal fun inetAddressOf(value: String): InetAddress {
    if (':' in value) {
        if (!value.matches(Regex("[0-9A-Fa-f:][0-9A-Fa-f:.]*"))) bad("Invalid IPv6 address \"$value\"")
        return try { InetAddress.getByName(value) } catch (e: UnknownHostException) { bad("Invalid IPv6 address \"$value\"", e) }
    }
    val parts = value.split('.')
    if (parts.size != 4 || parts.any { !it.matches(Regex("[0-9]{1,3}")) || it.toInt() > 255 }) bad("Invalid IPv4 address \"$value\"")
    return InetAddress.getByAddress(ByteArray(4) { parts[it].toInt().toByte() })
}

/** address/prefix, or a bare address meaning a single host. */
internal fun networkOf(value: String): InetNetwork {
    val address = inetAddressOf(value.substringBefore('/'))
    val longest = if (address is Inet4Address) 32 else 128
    if ('/' !in value) return InetNetwork(address, longest)
    val mask = value.substringAfter('/').takeIf { it.matches(Regex("[0-9]{1,3}")) }?.toInt()
    if (mask == null || mask > longest) bad("Invalid prefix length in \"$value\"")
    return InetNetwork(address, mask)
}

/** host:port, where an IPv6 host is written in brackets: [2001:db8::1]:51820. */
internal fun endpointOf(value: String): InetEndpoint {
    val separator = if (value.startsWith("[")) value.indexOf("]:") + 1 else value.lastIndexOf(':')
    if (separator <= 0) bad("Endpoint \"$value\" has no port")
    val port = value.substring(separator + 1).takeIf { it.matches(Regex("[0-9]{1,5}")) }?.toInt()
    if (port == null || port !in 1..65535) bad("Invalid endpoint port in \"$value\"")
    val host = value.substring(0, separator)
    if (host.startsWith("[")) {
        val literal = host.substring(1, host.length - 1)
        if (':' !in literal) bad("Only an IPv6 address goes in brackets: \"$value\"")
        inetAddressOf(literal)
        return InetEndpoint(literal, port)
    }
    if (':' in host) bad("An IPv6 endpoint needs brackets: \"$value\"")
    if (host.matches(Regex("[0-9.]+"))) inetAddressOf(host)
    else if (host.length > 253 || !host.matches(Regex("([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)*[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?"))) {
        bad("Invalid endpoint host \"$host\"")
    }
    return InetEndpoint(host, port)
}
