/*
 * Binds the sign result layout, a ConstraintLayout root with two buttons, an image and a nested
 * toolbar, to typed fields. bind looks the views up in a fixed order: backToUserListButton,
 * imageView, shareButton, then toolbarLayout, which is wrapped through ToolbarBinding.bind. Both
 * inflate overloads end in bind, so a layout missing any of the four ids fails when the binding is
 * created, not later when a field is used.
 */
package ru.ralvitor.demoshift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ralvitor.demoshift.R;

@SuppressWarnings("unused")
public final class FragmentSignResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backToUserListButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final ToolbarBinding toolbarLayout;

  private FragmentSignResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backToUserListButton, @NonNull ImageView imageView,
      @NonNull Button shareButton, @NonNull ToolbarBinding toolbarLayout) {
    this.rootView = rootView;
    this.backToUserListButton = backToUserListButton;
    this.imageView = imageView;
    this.shareButton = shareButton;
    this.toolbarLayout = toolbarLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching the root; it is added by hand only when
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.fragment_sign_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignResultBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup sets id before searching, so on a break id names the view that failed: with
      // both buttons present but no imageView, the exception names imageView.
      id = R.id.backToUserListButton;
      Button backToUserListButton = ViewBindings.findChildViewById(rootView, id);
      if (backToUserListButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      // ToolbarBinding.bind casts the found view to MaterialToolbar, so the view under this id
      // must be of that type.
      ToolbarBinding binding_toolbarLayout = ToolbarBinding.bind(toolbarLayout);

      return new FragmentSignResultBinding((ConstraintLayout) rootView, backToUserListButton,
          imageView, shareButton, binding_toolbarLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
