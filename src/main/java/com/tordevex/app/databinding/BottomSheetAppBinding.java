/*
 * Holds the four child views of the bottom_sheet_app layout, plus its LinearLayout root, as typed
 * fields. inflate builds the tree and passes its root to bind, which looks up sheetActions,
 * sheetCancel, sheetMessage and sheetTitle in that order and throws on the first one that is
 * absent. A returned object therefore always has every field set.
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

public final class BottomSheetAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sheetActions;

  @NonNull
  public final MaterialButton sheetCancel;

  @NonNull
  public final TextView sheetMessage;

  @NonNull
  public final TextView sheetTitle;

  private BottomSheetAppBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sheetActions, @NonNull MaterialButton sheetCancel,
      @NonNull TextView sheetMessage, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.sheetActions = sheetActions;
    this.sheetCancel = sheetCancel;
    this.sheetMessage = sheetMessage;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater returning the inflated root instead of the parent;
    // attaching is done by hand below and needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAppBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // On a failed check the jump leaves id set to the missing view's id; if sheetMessage were
    // absent, id would be R.id.sheetMessage and sheetTitle would never be looked up.
    missingId: {
      id = R.id.sheetActions;
      LinearLayout sheetActions = ViewBindings.findChildViewById(rootView, id);
      if (sheetActions == null) {
        break missingId;
      }

      id = R.id.sheetCancel;
      MaterialButton sheetCancel = ViewBindings.findChildViewById(rootView, id);
      if (sheetCancel == null) {
        break missingId;
      }

      id = R.id.sheetMessage;
      TextView sheetMessage = ViewBindings.findChildViewById(rootView, id);
      if (sheetMessage == null) {
        break missingId;
      }

      id = R.id.sheetTitle;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout, otherwise it throws
      // ClassCastException.
      return new BottomSheetAppBinding((LinearLayout) rootView, sheetActions, sheetCancel,
          sheetMessage, sheetTitle);
    }
    // getResourceName turns the int id into a readable name, such as
    // com.tordevex.app:id/sheetCancel, for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
