/*
 * Rebuilds the sign screen's three required arguments, PIN, user id and document URI, from the
 * bundle written by DocumentFragmentDirections.ToSignFragment. fromBundle throws
 * IllegalArgumentException for any missing key and for a null PIN or URI, so the non-null getters
 * hold. The user id is only checked for presence.
 */
package ru.ralvitor.demoshift.ui.sign;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class SignFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private SignFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SignFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SignFragmentArgs __result = new SignFragmentArgs();
    // The class loader is set before reading, so the Uri parcelable can be unmarshalled.
    bundle.setClassLoader(SignFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("pin")) {
      String pin;
      pin = bundle.getString("pin");
      if (pin == null) {
        throw new IllegalArgumentException("Argument \"pin\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("pin", pin);
    } else {
      throw new IllegalArgumentException("Required argument \"pin\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("user_id")) {
      int userId;
      // Only presence matters here; getInt returns 0 if the key holds a non-int value.
      userId = bundle.getInt("user_id");
      __result.arguments.put("user_id", userId);
    } else {
      throw new IllegalArgumentException("Required argument \"user_id\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("document_uri")) {
      Uri documentUri;
      // get with a cast accepts any stored Parcelable; a value of another type fails here with
      // ClassCastException.
      documentUri = (Uri) bundle.get("document_uri");
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("document_uri", documentUri);
    } else {
      throw new IllegalArgumentException("Required argument \"document_uri\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getPin() {
    return (String) arguments.get("pin");
  }

  @SuppressWarnings("unchecked")
  public int getUserId() {
    return (int) arguments.get("user_id");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Uri getDocumentUri() {
    return (Uri) arguments.get("document_uri");
  }
}
