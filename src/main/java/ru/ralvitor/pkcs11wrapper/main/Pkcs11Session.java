/*
 * Works inside one open PKCS#11 session: it logs the user in, lists certificates with their DER
 * value and CKA_ID, and signs with the private key whose CKA_ID matches a certificate's.
 * findObjects runs the C_FindObjectsInit, C_FindObjects and C_FindObjectsFinal sequence.
 * AttributeCall and the anonymous signer split each read into a length step and a fill step.
 * Before login, private objects are hidden from the search, so sign then falls back to handle 0.
 */
package ru.ralvitor.pkcs11wrapper.main;

import static ru.ralvitor.pkcs11wrapper.main.Pkcs11Module.check;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.ralvitor.pkcs11jna.CK_ATTRIBUTE;
import ru.ralvitor.pkcs11jna.CK_MECHANISM;
import ru.ralvitor.pkcs11jna.Pkcs11;
import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.util.MutableLong;
import ru.ralvitor.pkcs11wrapper.util.callconvention.ByteArrayCallConvention;

/**
 * A session with the token; closing the last session logs the user out.
 */
public class Pkcs11Session implements AutoCloseable {
    static final long CKA_CLASS = 0x0, CKA_VALUE = 0x11, CKA_ID = 0x102;
    private static final long CKO_CERTIFICATE = 1, CKO_PRIVATE_KEY = 3, CKU_USER = 1, CKM_SHA256_RSA_PKCS = 0x40;
    /**
     * Number of handles fetched per C_FindObjects call; larger results take several calls.
     */
    private static final int FIND_BATCH = 16;

    /**
     * A certificate on the token: its DER value and its CKA_ID, which its private key shares.
     */
    public static class Certificate {
        public final byte[] value;
        public final byte[] id;
        final NativeLong handle;

        Certificate(byte[] value, byte[] id, NativeLong handle) {
            this.value = value;
            this.id = id;
            this.handle = handle;
        }
    }

    private final Pkcs11 mPkcs11;
    private final NativeLong mSession;

    Pkcs11Session(Pkcs11 pkcs11, NativeLong session) {
        mPkcs11 = pkcs11;
        mSession = session;
    }

    public void login(String pin) {
        // The length counts bytes, not characters: "1234" is 4, but "é" alone is 2 in UTF-8.
        byte[] bytes = pin.getBytes(StandardCharsets.UTF_8);
        check(mPkcs11.C_Login(mSession, new NativeLong(CKU_USER), bytes, new NativeLong(bytes.length)), "C_Login");
    }

    public List<Certificate> getCertificates() {
        List<Certificate> certificates = new ArrayList<>();
        // A null id leaves CKA_ID out of the template, so every certificate the session can see
        // matches.
        for (NativeLong handle : findObjects(CKO_CERTIFICATE, null)) {
            // Each attribute costs two C_GetAttributeValue calls. A Pkcs11Exception from the
            // length step propagates, so one unreadable certificate ends the whole listing.
            certificates.add(new Certificate(new AttributeCall(handle, CKA_VALUE).call().values,
                    new AttributeCall(handle, CKA_ID).call().values, handle));
        }
        return certificates;
    }

    /**
     * Signs data with CKM_SHA256_RSA_PKCS (the token hashes) by the private key with the certificate's CKA_ID.
     */
    public byte[] sign(Certificate certificate, byte[] data) {
        // If several keys share the id, the first one found is used.
        List<NativeLong> keys = findObjects(CKO_PRIVATE_KEY, certificate.id);
        // With no key, CK_INVALID_HANDLE (0) has C_SignInit report CKR_KEY_HANDLE_INVALID.
        NativeLong key = keys.isEmpty() ? new NativeLong(0) : keys.get(0);
        check(mPkcs11.C_SignInit(mSession, new CK_MECHANISM(CKM_SHA256_RSA_PKCS), key), "C_SignInit");
        NativeLong dataLength = new NativeLong(data.length);
        return new ByteArrayCallConvention("C_Sign") {
            @Override
            protected int getLength() {
                NativeLongByReference length = new NativeLongByReference();
                // Per PKCS#11, a null pSignature only returns the needed length and leaves the
                // signing operation active for the next C_Sign.
                check(mPkcs11.C_Sign(mSession, data, dataLength, null, length), "C_Sign");
                return length.getValue().intValue();
            }

            @Override
            protected IPkcs11ReturnValue fillValues(byte[] values, MutableLong valuesLength) {
                // ulSignatureLen goes in as the buffer size and comes back as the length of the
                // signature the library produced.
                NativeLongByReference length = new NativeLongByReference(new NativeLong(valuesLength.value));
                IPkcs11ReturnValue rv = Pkcs11.returnValue(mPkcs11.C_Sign(mSession, data, dataLength, values, length));
                valuesLength.value = length.getValue().longValue();
                return rv;
            }
        }.call().values;
    }

    @Override
    public void close() {
        check(mPkcs11.C_CloseSession(mSession), "C_CloseSession");
    }

    private static CK_ATTRIBUTE[] template(int count) {
        // Structure.toArray lays the attributes out contiguously, as a native CK_ATTRIBUTE array
        // must be.
        return (CK_ATTRIBUTE[]) new CK_ATTRIBUTE().toArray(count);
    }

    private List<NativeLong> findObjects(long objectClass, byte[] id) {
        CK_ATTRIBUTE[] template = template(id == null ? 1 : 2);
        // CKA_CLASS is a CK_ULONG, so its value is written as a native long of NativeLong.SIZE
        // bytes.
        Memory classValue = new Memory(NativeLong.SIZE);
        classValue.setNativeLong(0, new NativeLong(objectClass));
        template[0].set(CKA_CLASS, classValue, NativeLong.SIZE);
        if (id != null) {
            // The template holds a pointer, so the id is copied into native memory rather than
            // pointing at the Java array.
            Memory idValue = new Memory(id.length);
            idValue.write(0, id, 0, id.length);
            template[1].set(CKA_ID, idValue, id.length);
        }
        check(mPkcs11.C_FindObjectsInit(mSession, template, new NativeLong(template.length)), "C_FindObjectsInit");

        List<NativeLong> objects = new ArrayList<>();
        Memory handles = new Memory((long) FIND_BATCH * NativeLong.SIZE);
        NativeLongByReference count = new NativeLongByReference();
        // Keeps calling until a call returns no handles: 20 matches take calls returning 16, 4 and
        // 0.
        do {
            check(mPkcs11.C_FindObjects(mSession, handles, new NativeLong(FIND_BATCH), count), "C_FindObjects");
            for (int i = 0; i < count.getValue().intValue(); i++)
                objects.add(handles.getNativeLong((long) i * NativeLong.SIZE));
        } while (count.getValue().intValue() > 0);
        // Ends the search; PKCS#11 allows only one active search per session.
        check(mPkcs11.C_FindObjectsFinal(mSession), "C_FindObjectsFinal");
        return objects;
    }

    /**
     * C_GetAttributeValue for one attribute of an object.
     */
    class AttributeCall extends ByteArrayCallConvention {
        private final NativeLong mObject;
        private final long mType;

        AttributeCall(NativeLong object, long type) {
            super("C_GetAttributeValue");
            mObject = object;
            mType = type;
        }

        @Override
        protected int getLength() {
            CK_ATTRIBUTE[] template = template(1);
            // With no buffer and zero length, the library only reports the attribute's length in
            // ulValueLen.
            template[0].set(mType, null, 0);
            check(mPkcs11.C_GetAttributeValue(mSession, mObject, template, new NativeLong(1)), "C_GetAttributeValue");
            // JNA reads the structure array back after the call, so ulValueLen holds the length
            // the library wrote.
            return template[0].ulValueLen.intValue();
        }

        @Override
        protected IPkcs11ReturnValue fillValues(byte[] values, MutableLong valuesLength) {
            Memory value = new Memory(values.length);
            CK_ATTRIBUTE[] template = template(1);
            template[0].set(mType, value, valuesLength.value);
            IPkcs11ReturnValue rv = Pkcs11.returnValue(
                    mPkcs11.C_GetAttributeValue(mSession, mObject, template, new NativeLong(1)));
            valuesLength.value = template[0].ulValueLen.longValue();
            // Copies the whole native buffer; valuesLength, not the array length, tells how many
            // bytes are the value.
            value.read(0, values, 0, values.length);
            return rv;
        }
    }
}
