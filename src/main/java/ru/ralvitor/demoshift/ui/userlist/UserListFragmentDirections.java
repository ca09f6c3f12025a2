/*
 * Builds the two navigation actions leaving the user list: one to the document screen carrying an
 * int "user_id", and one to the certificate list carrying a non-null String "pin". Each action
 * object keeps its argument in a map and lets the caller replace it through a setter that returns
 * the same object. The argument becomes a Bundle when getArguments is called. The action id comes
 * from each destination's R.id resource, and equals and hashCode include both the argument and
 * that id.
 */
package ru.ralvitor.demoshift.ui.userlist;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import java.util.HashMap;

import ru.ralvitor.demoshift.R;

public class UserListFragmentDirections {
  private UserListFragmentDirections() {
  }

  @NonNull
  public static ToDocumentFragment toDocumentFragment(int userId) {
    return new ToDocumentFragment(userId);
  }

  @NonNull
  public static ToCertificateListFragment toCertificateListFragment(@NonNull String pin) {
    return new ToCertificateListFragment(pin);
  }

  public static class ToDocumentFragment implements NavDirections {
    /**
     * Holds the user id boxed as an Integer. The constructor always fills it, so getUserId can
     * unbox it without a null check.
     */
    private final HashMap arguments = new HashMap();

    private ToDocumentFragment(int userId) {
      this.arguments.put("user_id", userId);
    }

    @NonNull
    public ToDocumentFragment setUserId(int userId) {
      this.arguments.put("user_id", userId);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // Always true because the constructor puts the key. Each call builds a new Bundle, so
      // changing one bundle does not affect later calls.
      if (arguments.containsKey("user_id")) {
        int userId = (int) arguments.get("user_id");
        __result.putInt("user_id", userId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.toDocumentFragment;
    }

    @SuppressWarnings("unchecked")
    public int getUserId() {
      return (int) arguments.get("user_id");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ToDocumentFragment that = (ToDocumentFragment) object;
      if (arguments.containsKey("user_id") != that.arguments.containsKey("user_id")) {
        return false;
      }
      // The values are compared as primitives after unboxing.
      if (getUserId() != that.getUserId()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For userId 5 the first step gives 31*1+5 = 36, and the second gives 36*31 plus the action
      // id, that is 1116 plus the action id.
      result = 31 * result + getUserId();
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ToDocumentFragment(actionId=" + getActionId() + "){"
          + "userId=" + getUserId()
          + "}";
    }
  }

  public static class ToCertificateListFragment implements NavDirections {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    private ToCertificateListFragment(@NonNull String pin) {
      // The null check runs at run time as well, because the annotation alone does not stop a
      // caller passing null.
      if (pin == null) {
        throw new IllegalArgumentException("Argument \"pin\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("pin", pin);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ToCertificateListFragment setPin(@NonNull String pin) {
      if (pin == null) {
        throw new IllegalArgumentException("Argument \"pin\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("pin", pin);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("pin")) {
        String pin = (String) arguments.get("pin");
        // Written with putString, so the destination reads it back as a String under "pin".
        __result.putString("pin", pin);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.toCertificateListFragment;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getPin() {
      return (String) arguments.get("pin");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ToCertificateListFragment that = (ToCertificateListFragment) object;
      if (arguments.containsKey("pin") != that.arguments.containsKey("pin")) {
        return false;
      }
      // Null-safe, though the pin is never null here because both the constructor and setPin
      // refuse it.
      if (getPin() != null ? !getPin().equals(that.getPin()) : that.getPin() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getPin() != null ? getPin().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ToCertificateListFragment(actionId=" + getActionId() + "){"
          + "pin=" + getPin()
          + "}";
    }
  }
}
