/*
 * Binds a card layout whose root is a MaterialCardView holding four text views. bind treats the
 * root itself as userCardView, looks up the four text views beneath it in order, and throws with
 * the resource name of the first missing one. The inflate overloads create the card from
 * R.layout.user_card and pass it to bind, so each instance covers one inflated card.
 */
package ru.ralvitor.demoshift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.ralvitor.demoshift.R;

@SuppressWarnings("unused")
public final class UserCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as rootView, since bind takes the card from the root rather than searching for it.
   */
  @NonNull
  public final MaterialCardView userCardView;

  @NonNull
  public final TextView userCertificateExpires;

  @NonNull
  public final TextView userFullName;

  @NonNull
  public final TextView userOrganization;

  @NonNull
  public final TextView userPosition;

  private UserCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView userCardView, @NonNull TextView userCertificateExpires,
      @NonNull TextView userFullName, @NonNull TextView userOrganization,
      @NonNull TextView userPosition) {
    this.rootView = rootView;
    this.userCardView = userCardView;
    this.userCertificateExpires = userCertificateExpires;
    this.userFullName = userFullName;
    this.userOrganization = userOrganization;
    this.userPosition = userPosition;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static UserCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent supplies layout params for the card root; attaching stays manual and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.user_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The root is cast before any id lookup, so a root that is not a card throws
      // ClassCastException rather than the missing-view exception.
      MaterialCardView userCardView = (MaterialCardView) rootView;

      // Checks start with userCertificateExpires; if it and userFullName are present but
      // userOrganization is not, id holds R.id.userOrganization at the break and the message names
      // it.
      id = R.id.userCertificateExpires;
      TextView userCertificateExpires = ViewBindings.findChildViewById(rootView, id);
      if (userCertificateExpires == null) {
        break missingId;
      }

      id = R.id.userFullName;
      TextView userFullName = ViewBindings.findChildViewById(rootView, id);
      if (userFullName == null) {
        break missingId;
      }

      id = R.id.userOrganization;
      TextView userOrganization = ViewBindings.findChildViewById(rootView, id);
      if (userOrganization == null) {
        break missingId;
      }

      id = R.id.userPosition;
      TextView userPosition = ViewBindings.findChildViewById(rootView, id);
      if (userPosition == null) {
        break missingId;
      }

      // rootView is cast again here and yields the same object as userCardView.
      return new UserCardBinding((MaterialCardView) rootView, userCardView,
          userCertificateExpires, userFullName, userOrganization, userPosition);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
