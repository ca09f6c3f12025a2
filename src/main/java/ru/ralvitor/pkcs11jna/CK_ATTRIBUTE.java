/*
 * JNA mirror of PKCS#11's CK_ATTRIBUTE. The field order matches the C struct, and NativeLong gives
 * CK_ULONG its platform width. set fills all three fields and returns this for chaining.
 */
package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"type", "pValue", "ulValueLen"})
public class CK_ATTRIBUTE extends Structure {
    public NativeLong type;
    public Pointer pValue;
    public NativeLong ulValueLen;

    /**
     * A null value asks C_GetAttributeValue for the length.
     */
    public CK_ATTRIBUTE set(long type, Pointer value, long length) {
        this.type = new NativeLong(type);
        this.pValue = value;
        this.ulValueLen = new NativeLong(length);
        return this;
    }
}
