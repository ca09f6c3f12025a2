/*
 * Holds the two required navigation arguments for the sign-result screen in a key-value map: a
 * document Uri under "document_uri" and a signature string under "signature". Instances come from
 * reading a Bundle or a SavedStateHandle, where a missing or null value for either key raises
 * IllegalArgumentException. They can also come from the nested Builder, whose constructor demands
 * both values. toBundle and toSavedStateHandle write the same keys back out, so a round trip gives
 * equal arguments, and equals, hashCode and toString all read the values through the getters.
 */
package ru.ralvitor.demoshift.ui.signresult;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import java.io.Serializable;
import java.util.HashMap;

public class SignResultFragmentArgs implements NavArgs {
  /**
   * Keys are the argument names and values are a Uri and a String. Every public way of making an
   * instance fills both keys or throws, so the getters never meet a missing key.
   */
  private final HashMap arguments = new HashMap();

  /**
   * Used only by the two factory methods, which fill the map before returning it or throw.
   */
  private SignResultFragmentArgs() {
  }

  /**
   * Copies the builder's entries, so later setter calls on that builder do not alter an instance
   * already built.
   */
  private SignResultFragmentArgs(HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SignResultFragmentArgs fromBundle(@NonNull Bundle bundle) {
    SignResultFragmentArgs __result = new SignResultFragmentArgs();
    // The bundle gets this class's loader before reading, so the parcelled Uri can be
    // unmarshalled.
    bundle.setClassLoader(SignResultFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("document_uri")) {
      Uri documentUri;
      // android.net.Uri implements Parcelable, so this check passes and the value is read with a
      // plain cast.
      if (Parcelable.class.isAssignableFrom(Uri.class) || Serializable.class.isAssignableFrom(Uri.class)) {
        documentUri = (Uri) bundle.get("document_uri");
      } else {
        throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A key that is present but holds null is rejected just like a missing key, only with a
      // different message.
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("document_uri", documentUri);
    } else {
      throw new IllegalArgumentException("Required argument \"document_uri\" is missing and does not have an android:defaultValue");
    }
    // Checked after the Uri, so a bundle lacking both keys reports the Uri first.
    if (bundle.containsKey("signature")) {
      String signature;
      signature = bundle.getString("signature");
      if (signature == null) {
        throw new IllegalArgumentException("Argument \"signature\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("signature", signature);
    } else {
      throw new IllegalArgumentException("Required argument \"signature\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static SignResultFragmentArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    // Uses the same key names and null rules as fromBundle. SavedStateHandle.get returns the
    // stored object directly, so no class loader or Parcelable check is needed here.
    SignResultFragmentArgs __result = new SignResultFragmentArgs();
    if (savedStateHandle.contains("document_uri")) {
      Uri documentUri;
      documentUri = savedStateHandle.get("document_uri");
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("document_uri", documentUri);
    } else {
      throw new IllegalArgumentException("Required argument \"document_uri\" is missing and does not have an android:defaultValue");
    }
    if (savedStateHandle.contains("signature")) {
      String signature;
      signature = savedStateHandle.get("signature");
      if (signature == null) {
        throw new IllegalArgumentException("Argument \"signature\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("signature", signature);
    } else {
      throw new IllegalArgumentException("Required argument \"signature\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Uri getDocumentUri() {
    // The cast holds because only Uri values are ever stored under this key.
    return (Uri) arguments.get("document_uri");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public String getSignature() {
    return (String) arguments.get("signature");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Stored with putParcelable because Uri implements Parcelable, which is the form fromBundle
    // reads back with bundle.get.
    if (arguments.containsKey("document_uri")) {
      Uri documentUri = (Uri) arguments.get("document_uri");
      if (Parcelable.class.isAssignableFrom(Uri.class) || documentUri == null) {
        __result.putParcelable("document_uri", (Parcelable) Parcelable.class.cast(documentUri));
      } else if (Serializable.class.isAssignableFrom(Uri.class)) {
        __result.putSerializable("document_uri", (Serializable) Serializable.class.cast(documentUri));
      } else {
        throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("signature")) {
      String signature = (String) arguments.get("signature");
      __result.putString("signature", signature);
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // A fresh handle with the same keys, so passing it to fromSavedStateHandle yields arguments
    // equal to this instance.
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("document_uri")) {
      Uri documentUri = (Uri) arguments.get("document_uri");
      if (Parcelable.class.isAssignableFrom(Uri.class) || documentUri == null) {
        __result.set("document_uri", (Parcelable) Parcelable.class.cast(documentUri));
      } else if (Serializable.class.isAssignableFrom(Uri.class)) {
        __result.set("document_uri", (Serializable) Serializable.class.cast(documentUri));
      } else {
        throw new UnsupportedOperationException(Uri.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("signature")) {
      String signature = (String) arguments.get("signature");
      __result.set("signature", signature);
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    SignResultFragmentArgs that = (SignResultFragmentArgs) object;
    // Key presence is compared first, so an instance lacking a key never equals one that has it.
    // Values are then compared with null-safe equals.
    if (arguments.containsKey("document_uri") != that.arguments.containsKey("document_uri")) {
      return false;
    }
    if (getDocumentUri() != null ? !getDocumentUri().equals(that.getDocumentUri()) : that.getDocumentUri() != null) {
      return false;
    }
    if (arguments.containsKey("signature") != that.arguments.containsKey("signature")) {
      return false;
    }
    if (getSignature() != null ? !getSignature().equals(that.getSignature()) : that.getSignature() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int result = 1;
    // Combines the values with a multiplier of 31. For a Uri hash of 7 and a signature hash of 3
    // this gives (31*1+7)*31+3 = 1181, and a null value adds 0.
    result = 31 * result + (getDocumentUri() != null ? getDocumentUri().hashCode() : 0);
    result = 31 * result + (getSignature() != null ? getSignature().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SignResultFragmentArgs{"
        + "documentUri=" + getDocumentUri()
        + ", signature=" + getSignature()
        + "}";
  }

  public static final class Builder {
    /**
     * Filled by either constructor, so build() always has both keys.
     */
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull Uri documentUri, @NonNull String signature) {
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("document_uri", documentUri);
      if (signature == null) {
        throw new IllegalArgumentException("Argument \"signature\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("signature", signature);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull SignResultFragmentArgs original) {
      // Only the entries are copied, so setters on this builder leave the original's map
      // unchanged.
      this.arguments.putAll(original.arguments);
    }

    @NonNull
    public SignResultFragmentArgs build() {
      // Each call returns a new instance holding a snapshot of the current entries, so two calls
      // give equal but distinct objects.
      SignResultFragmentArgs result = new SignResultFragmentArgs(arguments);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setDocumentUri(@NonNull Uri documentUri) {
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("document_uri", documentUri);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setSignature(@NonNull String signature) {
      if (signature == null) {
        throw new IllegalArgumentException("Argument \"signature\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("signature", signature);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Uri getDocumentUri() {
      return (Uri) arguments.get("document_uri");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getSignature() {
      return (String) arguments.get("signature");
    }
  }
}
