/*
 * Rebuilds the certificate list's one required argument, the PIN, from a navigation bundle.
 * fromBundle rejects a missing key or a null value, so getPin's non-null promise holds.
 */
package ru.ralvitor.demoshift.ui.certificatelist;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class CertificateListFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private CertificateListFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CertificateListFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CertificateListFragmentArgs __result = new CertificateListFragmentArgs();
    // The class loader is set before any read, so parcelable values can be unmarshalled with this
    // app's classes.
    bundle.setClassLoader(CertificateListFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("pin")) {
      String pin;
      pin = bundle.getString("pin");
      // containsKey is true even for a key stored with a null value, so this check is still
      // needed.
      if (pin == null) {
        throw new IllegalArgumentException("Argument \"pin\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("pin", pin);
    } else {
      throw new IllegalArgumentException("Required argument \"pin\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPin() {
    return (String) arguments.get("pin");
  }
}
