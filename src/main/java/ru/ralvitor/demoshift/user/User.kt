package ru.ralvitor.demoshift.user

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** A user as its card shows it; [certificate] (DER) finds the user's key on the token. */
class User(
    val id: Int,
    val fullName: String,
    val position: String,
    val organization: String,
    val expires: Long,
    val certificate: ByteArray
)

/** The user a certificate names: subject CN, title and O, and the end of its validity. */
fun userOf(certificate: ByteArray): User {
    val x509 = CertificateFactory.getInstance("X.509")
        .generateCertificate(certificate.inputStream()) as X509Certificate
    val subject = X500Name.getInstance(x509.subjectX500Principal.encoded)
    fun rdn(type: ASN1ObjectIdentifier) =
        subject.getRDNs(type).firstOrNull()?.first?.value?.toString().orEmpty()
    return User(0, rdn(BCStyle.CN), rdn(BCStyle.T), rdn(BCStyle.O), x509.notAfter.time, certificate)
}
