/*
 * Opens a module, and a session on the first slot that holds a token, before each test. Afterwards
 * it closes the session first and then the module. The tests expect the stored PIN to show two
 * certificates whose keys make SHA256withRSA signatures. They expect a wrong PIN to fail with
 * CKR_PIN_INCORRECT, and an attribute read to survive a first buffer that is too small.
 */
package ru.ralvitor.pkcs11wrapper.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.util.MutableLong;

// Through the wrapper, JNA and the PKCS#11 library stand-in with the token folder the build makes.
public class Pkcs11SessionTest {
    private Pkcs11Module mModule;
    private Pkcs11Session mSession;

    @Before
    public void open() {
        mModule = new Pkcs11Module();
        // If no slot holds a token, indexing the empty array throws here, before any test body
        // runs.
        mSession = mModule.openSession(mModule.getSlotsWithToken()[0]);
    }

    @After
    public void close() {
        mSession.close();
        mModule.close();
    }

    @Test
    public void certificatesAreListedAndTheirKeysSign() throws Exception {
        mSession.login(Files.readString(Path.of(System.getenv("PKCS11_TOKEN_DIR"), "pin")));
        List<Pkcs11Session.Certificate> certificates = mSession.getCertificates();
        assertEquals(2, certificates.size());
        byte[] data = "a document".getBytes();
        for (Pkcs11Session.Certificate certificate : certificates) {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.value));
            // Both certificates must carry the organization in their subject. Each signature is
            // checked with the public key of its own certificate.
            assertTrue(x509.getSubjectX500Principal().getName().contains("O=Demo Organization"));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(x509.getPublicKey());
            verifier.update(data);
            assertTrue(verifier.verify(mSession.sign(certificate, data)));
        }
    }

    @Test
    public void wrongPinIsIncorrect() {
        Pkcs11Exception e = assertThrows(Pkcs11Exception.class, () -> mSession.login("0000"));
        // assertSame, because the exception must carry the very constant and not just an equal
        // code.
        assertSame(Pkcs11ReturnValue.CKR_PIN_INCORRECT, e.getReturnValue());
    }

    @Test
    public void shortBufferIsRetried() {
        Pkcs11Session.Certificate certificate = mSession.getCertificates().get(0);
        List<IPkcs11ReturnValue> results = new ArrayList<>();
        // An AttributeCall bound to this session reads the certificate's value. Its first length
        // query is forced to 8, and every fill result is recorded.
        byte[] value = mSession.new AttributeCall(certificate.handle, Pkcs11Session.CKA_VALUE) {
            private int mCalls;

            @Override
            protected int getLength() {
                // Reports 8 once, which the test expects to be too small for the certificate, then
                // uses the real length for the retry.
                return mCalls++ == 0 ? 8 : super.getLength();
            }

            @Override
            protected IPkcs11ReturnValue fillValues(byte[] values, MutableLong valuesLength) {
                results.add(super.fillValues(values, valuesLength));
                return results.get(results.size() - 1);
            }
        }.call().values;
        assertEquals(List.of(Pkcs11ReturnValue.CKR_BUFFER_TOO_SMALL, Pkcs11ReturnValue.CKR_OK), results);
        assertArrayEquals(certificate.value, value);
    }
}
