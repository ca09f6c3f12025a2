/*
 * Runs the signing once per view model, from init. On the IO dispatcher it reads the document,
 * finds the chosen user's stored certificate, builds the CMS inside a logged-in token session and
 * PEM-encodes it. The result or the error is then posted back on the main thread.
 */
package ru.ralvitor.demoshift.ui.sign

import android.content.ContentResolver
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.SignerInfoGeneratorBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemWriter
import ru.ralvitor.demoshift.user.Token
import ru.ralvitor.demoshift.user.UserStore
import ru.ralvitor.pkcs11wrapper.main.Pkcs11Session
import java.io.ByteArrayOutputStream
import java.io.StringWriter

/** Signs the document with the user's token key off the main thread: a detached CMS signature (PEM) or the error. */
class SignViewModel(
    pin: String,
    userId: Int,
    documentUri: Uri,
    resolver: ContentResolver,
    store: UserStore
) : ViewModel() {
    val signature = MutableLiveData<String>()
    val error = MutableLiveData<String>()

    init {
        viewModelScope.launch {
            try {
                signature.value = withContext(Dispatchers.IO) {
                    // A null stream throws NullPointerException, which the catch turns into the
                    // error text; the whole document is held in memory.
                    val document = resolver.openInputStream(documentUri)!!.use { it.readBytes() }
                    // first throws NoSuchElementException if no stored user has this id.
                    val certificate = store.users().first { it.id == userId }.certificate
                    val cms = Token.withSession(pin) { session -> cms(session, certificate, document) }
                    // Closing the PemWriter flushes the "CMS" block into the StringWriter before
                    // toString reads it.
                    StringWriter().also { PemWriter(it).use { w -> w.writeObject(PemObject("CMS", cms)) } }.toString()
                }
            } catch (e: Exception) {
                error.value = e.message ?: e.toString()
            }
        }
    }

    private fun cms(session: Pkcs11Session, certificate: ByteArray, document: ByteArray): ByteArray {
        // The key pairs with the token's certificate that equals the user's.
        val tokenCertificate = session.certificates.first { it.value.contentEquals(certificate) }
        val signer = object : ContentSigner {
            // The generator streams the DER of the signed attributes here, which hold the
            // document's SHA-256 digest; getSignature hands those bytes to the token.
            val signed = ByteArrayOutputStream()
            override fun getAlgorithmIdentifier() = DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA")
            override fun getOutputStream() = signed
            // The token hashes with SHA-256 and signs.
            override fun getSignature(): ByteArray = session.sign(tokenCertificate, signed.toByteArray())
        }
        val holder = X509CertificateHolder(certificate)
        return CMSSignedDataGenerator().apply {
            addSignerInfoGenerator(
                SignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer, holder)
            )
            addCertificate(holder)
        }.generate(CMSProcessableByteArray(document), false).encoded
    }
}
