/*
 * Builds the action from signing to the result screen, carrying the document URI and the PEM
 * signature text. The constructor refuses nulls and keeps both values in a map. getArguments
 * copies them into a bundle under "document_uri" and "signature", and getActionId names
 * R.id.toSignResultFragment.
 */
package ru.ralvitor.demoshift.ui.sign;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

import ru.ralvitor.demoshift.R;

public class SignFragmentDirections {
  private SignFragmentDirections() {
  }

  @NonNull
  public static ToSignResultFragment toSignResultFragment(@NonNull Uri documentUri,
      @NonNull String signature) {
    return new ToSignResultFragment(documentUri, signature);
  }

  /**
   * SignFragment builds this once the signature LiveData fires.
   */
  public static class ToSignResultFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ToSignResultFragment(@NonNull Uri documentUri, @NonNull String signature) {
      // These checks catch Java callers that ignore the @NonNull annotations.
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("document_uri", documentUri);
      if (signature == null) {
        throw new IllegalArgumentException("Argument \"signature\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("signature", signature);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("document_uri")) {
        Uri documentUri = (Uri) arguments.get("document_uri");
        // The URI travels as a Parcelable and the signature as a plain String.
        __result.putParcelable("document_uri", documentUri);
      }
      if (arguments.containsKey("signature")) {
        String signature = (String) arguments.get("signature");
        __result.putString("signature", signature);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.toSignResultFragment;
    }
  }
}
