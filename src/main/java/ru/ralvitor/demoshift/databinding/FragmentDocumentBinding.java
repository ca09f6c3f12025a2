/*
 * Holds typed references to the document screen's PDF view, its two buttons and its
 * unsupported-file text, found once in the inflated layout. bind looks up each required child by
 * ID. If any is absent, it throws and names that ID's resource. inflate hands bind a fresh layout
 * that has no parent.
 */
package ru.ralvitor.demoshift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;

import ru.ralvitor.demoshift.R;

@SuppressWarnings("unused")
public final class FragmentDocumentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PDFView documentPdfView;

  @NonNull
  public final Button selectButton;

  @NonNull
  public final Button signButton;

  @NonNull
  public final TextView unsupportedFileSelected;

  private FragmentDocumentBinding(@NonNull LinearLayout rootView, @NonNull PDFView documentPdfView,
      @NonNull Button selectButton, @NonNull Button signButton,
      @NonNull TextView unsupportedFileSelected) {
    this.rootView = rootView;
    this.documentPdfView = documentPdfView;
    this.selectButton = selectButton;
    this.signButton = signButton;
    this.unsupportedFileSelected = unsupportedFileSelected;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDocumentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller places getRoot in its own container,
    // and the root's XML layout params are not applied.
    return bind(inflater.inflate(R.layout.fragment_document, null, false));
  }

  @NonNull
  public static FragmentDocumentBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so a break out of this labeled block leaves
    // id holding the first missing view's ID for the error message.
    missingId: {
      id = R.id.documentPdfView;
      PDFView documentPdfView = ViewBindings.findChildViewById(rootView, id);
      if (documentPdfView == null) {
        break missingId;
      }

      id = R.id.selectButton;
      Button selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      id = R.id.signButton;
      Button signButton = ViewBindings.findChildViewById(rootView, id);
      if (signButton == null) {
        break missingId;
      }

      id = R.id.unsupportedFileSelected;
      TextView unsupportedFileSelected = ViewBindings.findChildViewById(rootView, id);
      if (unsupportedFileSelected == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a LinearLayout; any other root throws
      // ClassCastException here.
      return new FragmentDocumentBinding((LinearLayout) rootView, documentPdfView, selectButton,
          signButton, unsupportedFileSelected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
