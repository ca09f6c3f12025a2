/*
 * Builds the navigation action from the document screen to signing, carrying the PIN, user id and
 * document URI. The constructor stores them in a map. getArguments copies them into a bundle under
 * the keys that SignFragmentArgs.fromBundle reads. getActionId names R.id.toSignFragment.
 */
package ru.ralvitor.demoshift.ui.document;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

import ru.ralvitor.demoshift.R;

public class DocumentFragmentDirections {
  private DocumentFragmentDirections() {
  }

  @NonNull
  public static ToSignFragment toSignFragment(@NonNull String pin, int userId,
      @NonNull Uri documentUri) {
    return new ToSignFragment(pin, userId, documentUri);
  }

  public static class ToSignFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ToSignFragment(@NonNull String pin, int userId, @NonNull Uri documentUri) {
      // These null checks catch Java callers; Kotlin callers see the @NonNull parameters as
      // non-null types.
      if (pin == null) {
        throw new IllegalArgumentException("Argument \"pin\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("pin", pin);
      this.arguments.put("user_id", userId);
      if (documentUri == null) {
        throw new IllegalArgumentException("Argument \"document_uri\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("document_uri", documentUri);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The constructor sets every key, so each containsKey check here passes.
      if (arguments.containsKey("pin")) {
        String pin = (String) arguments.get("pin");
        __result.putString("pin", pin);
      }
      if (arguments.containsKey("user_id")) {
        int userId = (int) arguments.get("user_id");
        __result.putInt("user_id", userId);
      }
      if (arguments.containsKey("document_uri")) {
        Uri documentUri = (Uri) arguments.get("document_uri");
        // The Uri goes in as a Parcelable, which SignFragmentArgs reads back with get and a cast.
        __result.putParcelable("document_uri", documentUri);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.toSignFragment;
    }
  }
}
