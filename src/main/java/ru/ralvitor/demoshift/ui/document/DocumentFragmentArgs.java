/*
 * Reads the document screen's required user id from a navigation bundle; fromBundle throws if the
 * key is absent.
 */
package ru.ralvitor.demoshift.ui.document;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

public class DocumentFragmentArgs implements NavArgs {
  private final HashMap arguments = new HashMap();

  private DocumentFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static DocumentFragmentArgs fromBundle(@NonNull Bundle bundle) {
    DocumentFragmentArgs __result = new DocumentFragmentArgs();
    bundle.setClassLoader(DocumentFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("user_id")) {
      int userId;
      // Only presence is checked: an int cannot be null, and getInt returns 0 for a key that holds
      // another type.
      userId = bundle.getInt("user_id");
      __result.arguments.put("user_id", userId);
    } else {
      throw new IllegalArgumentException("Required argument \"user_id\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  public int getUserId() {
    return (int) arguments.get("user_id");
  }
}
