/*
 * Binds the selection bar layout: a LinearLayout root that is itself the selectionBar field,
 * holding cancel, delete and select-all buttons and a count label. bind checks the four child IDs
 * in a fixed order and throws a NullPointerException naming the first one absent. Otherwise it
 * passes them, together with the root, to the private constructor. Because getRoot and
 * selectionBar return the same object, any change made through either one affects the same view.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tordevex.app.R;

public final class IncludeSelectionBarBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final LinearLayout selectionBar;

    @NonNull
    public final MaterialButton selectionCancelButton;

    @NonNull
    public final TextView selectionCountText;

    @NonNull
    public final MaterialButton selectionDeleteButton;

    @NonNull
    public final MaterialButton selectionSelectAllButton;

    /**
     * Receives the root twice, as rootView and as selectionBar, so both fields point at one view.
     */
    private IncludeSelectionBarBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout selectionBar, @NonNull MaterialButton selectionCancelButton,
            @NonNull TextView selectionCountText, @NonNull MaterialButton selectionDeleteButton,
            @NonNull MaterialButton selectionSelectAllButton) {
        this.rootView = rootView;
        this.selectionBar = selectionBar;
        this.selectionCancelButton = selectionCancelButton;
        this.selectionCountText = selectionCountText;
        this.selectionDeleteButton = selectionDeleteButton;
        this.selectionSelectAllButton = selectionSelectAllButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeSelectionBarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeSelectionBarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params for the root. addView runs only when
        // attachToParent is true, and then parent must be non-null.
        View root = inflater.inflate(R.layout.include_selection_bar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeSelectionBarBinding bind(@NonNull View rootView) {
                  // Keeps the ID of the current lookup, so the message after the block names
                  // whichever child was absent.
                  int id;
  missingId: {
                                // The bar is the root view itself, not a child, so it is taken by
                                // a cast instead of a lookup; findChildViewById searches only
                                // beneath the root and would not match it.
                                LinearLayout selectionBar = (LinearLayout) rootView;
                          id = R.id.selectionCancelButton;
      MaterialButton selectionCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionCancelButton == null) {
        break missingId;
      }

      id = R.id.selectionCountText;
      TextView selectionCountText = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountText == null) {
        break missingId;
      }

      id = R.id.selectionDeleteButton;
      MaterialButton selectionDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionDeleteButton == null) {
        break missingId;
      }

      id = R.id.selectionSelectAllButton;
      MaterialButton selectionSelectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionSelectAllButton == null) {
        break missingId;
      }

      // The three MaterialButtons share a type, so swapping cancel, delete or select-all here
      // would compile but bind the wrong buttons. The order must follow the constructor.
      return new IncludeSelectionBarBinding((LinearLayout) rootView, selectionBar,
          selectionCancelButton, selectionCountText, selectionDeleteButton,
          selectionSelectAllButton);
    }
                // Reached only through a break. If the count label is absent, for example, the
                // name ends in :id/selectionCountText.
                String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
