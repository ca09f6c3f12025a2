/*
 * Holds typed references to the user list screen: a CoordinatorLayout root containing a floating
 * action button, two text views, a nested toolbar, an inner CoordinatorLayout and a RecyclerView.
 * bind looks up the six children in a fixed order, stops at the first absent one and throws with
 * its resource name; the nested toolbar gets its own ToolbarBinding. The inflate overloads build
 * the tree from R.layout.fragment_user_list and pass it to bind, so every public field is non-null
 * on any returned instance.
 */
package ru.ralvitor.demoshift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.ralvitor.demoshift.R;

@SuppressWarnings("unused")
public final class FragmentUserListBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton addUserButton;

  @NonNull
  public final TextView chooseUserTextView;

  @NonNull
  public final TextView emptyUserListTextView;

  @NonNull
  public final ToolbarBinding toolbarLayout;

  /**
   * A second CoordinatorLayout inside the root, separate from rootView and found by its own id.
   */
  @NonNull
  public final CoordinatorLayout userListLayout;

  @NonNull
  public final RecyclerView usersRecyclerView;

  private FragmentUserListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton addUserButton, @NonNull TextView chooseUserTextView,
      @NonNull TextView emptyUserListTextView, @NonNull ToolbarBinding toolbarLayout,
      @NonNull CoordinatorLayout userListLayout, @NonNull RecyclerView usersRecyclerView) {
    this.rootView = rootView;
    this.addUserButton = addUserButton;
    this.chooseUserTextView = chooseUserTextView;
    this.emptyUserListTextView = emptyUserListTextView;
    this.toolbarLayout = toolbarLayout;
    this.userListLayout = userListLayout;
    this.usersRecyclerView = usersRecyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching is done by hand below when asked, and
    // then parent must not be null.
    View root = inflater.inflate(R.layout.fragment_user_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserListBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.addUserButton;
      // findChildViewById searches the views below rootView, so the root's own id is never
      // matched; the result is cast to the declared type on assignment, and a view of another
      // class under this id throws ClassCastException.
      FloatingActionButton addUserButton = ViewBindings.findChildViewById(rootView, id);
      if (addUserButton == null) {
        break missingId;
      }

      id = R.id.chooseUserTextView;
      TextView chooseUserTextView = ViewBindings.findChildViewById(rootView, id);
      if (chooseUserTextView == null) {
        break missingId;
      }

      id = R.id.emptyUserListTextView;
      TextView emptyUserListTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyUserListTextView == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      // The toolbar is checked for presence before it is wrapped, and the lookup moves on to
      // userListLayout only after ToolbarBinding.bind succeeds.
      ToolbarBinding binding_toolbarLayout = ToolbarBinding.bind(toolbarLayout);

      id = R.id.userListLayout;
      CoordinatorLayout userListLayout = ViewBindings.findChildViewById(rootView, id);
      if (userListLayout == null) {
        break missingId;
      }

      id = R.id.usersRecyclerView;
      RecyclerView usersRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (usersRecyclerView == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the cast requires the layout's top view to be
      // a CoordinatorLayout.
      return new FragmentUserListBinding((CoordinatorLayout) rootView, addUserButton,
          chooseUserTextView, emptyUserListTextView, binding_toolbarLayout, userListLayout,
          usersRecyclerView);
    }
    // Gives the full name, e.g. ru.ralvitor.demoshift:id/usersRecyclerView, for the id whose lookup
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
