/*
 * Wraps the sign screen layout, a LinearLayout root holding a nested toolbar and a
 * WorkProgressView, in an object whose fields point at those views. Both inflate overloads build
 * the view tree and hand it to bind, which finds the two children by id, wraps the toolbar in a
 * ToolbarBinding and throws if either child is absent.
 */
package ru.ralvitor.demoshift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ralvitor.demoshift.R;
import ru.ralvitor.demoshift.ui.workprogress.WorkProgressView;

@SuppressWarnings("unused")
public final class FragmentSignBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToolbarBinding toolbarLayout;

  @NonNull
  public final WorkProgressView workProgress;

  /**
   * Private, so instances come only from bind, which has already checked every view for null.
   */
  private FragmentSignBinding(@NonNull LinearLayout rootView,
      @NonNull ToolbarBinding toolbarLayout, @NonNull WorkProgressView workProgress) {
    this.rootView = rootView;
    this.toolbarLayout = toolbarLayout;
    this.workProgress = workProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater give the root the parent's layout params, while false keeps
    // it detached; with attachToParent true the parent must be non-null, since addView is then
    // called on it.
    View root = inflater.inflate(R.layout.fragment_sign, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.toolbarLayout;
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbarLayout = ToolbarBinding.bind(toolbarLayout);

      id = R.id.workProgress;
      WorkProgressView workProgress = ViewBindings.findChildViewById(rootView, id);
      if (workProgress == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; a root of another type throws
      // ClassCastException here.
      return new FragmentSignBinding((LinearLayout) rootView, binding_toolbarLayout,
          workProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
