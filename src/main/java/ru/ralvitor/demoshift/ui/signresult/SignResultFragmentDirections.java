/*
 * Offers the one navigation action leaving the sign-result screen for the user list; it names only
 * the action id and passes no arguments.
 */
package ru.ralvitor.demoshift.ui.signresult;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import ru.ralvitor.demoshift.R;

public class SignResultFragmentDirections {
  private SignResultFragmentDirections() {
  }

  @NonNull
  public static NavDirections toUserListFragment() {
    return new ActionOnlyNavDirections(R.id.toUserListFragment);
  }
}
