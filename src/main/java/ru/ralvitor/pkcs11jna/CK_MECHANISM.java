/*
 * JNA mirror of PKCS#11's CK_MECHANISM for mechanisms without parameters: the pointer stays null
 * and the length defaults to zero.
 */
package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"mechanism", "pParameter", "ulParameterLen"})
public class CK_MECHANISM extends Structure {
    public NativeLong mechanism;
    public Pointer pParameter;
    public NativeLong ulParameterLen = new NativeLong(0);

    public CK_MECHANISM(long mechanism) {
        this.mechanism = new NativeLong(mechanism);
    }
}
