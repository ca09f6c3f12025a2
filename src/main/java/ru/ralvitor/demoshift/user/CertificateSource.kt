package ru.ralvitor.demoshift.user

/** The token's certificates (DER), read after logging in with [pin]; throws on a wrong PIN. */
fun interface CertificateSource {
    fun certificates(pin: String): List<ByteArray>
}
