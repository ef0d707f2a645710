/*
 * Binds the five required child views of the bottom_sheet_update layout, two MaterialButtons and
 * three TextViews under a LinearLayout root, to public final fields. Inflation always goes through
 * bind, which either returns an object with every field set or throws NullPointerException naming
 * the missing view.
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

public final class BottomSheetUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton updateInstall;

  @NonNull
  public final MaterialButton updateLater;

  @NonNull
  public final TextView updatePrompt;

  @NonNull
  public final TextView updateSubtitle;

  @NonNull
  public final TextView updateTitle;

  /**
   * bind is the only caller. updatePrompt, updateSubtitle and updateTitle share the TextView type,
   * so swapping those arguments would still compile but would wire the wrong views.
   */
  private BottomSheetUpdateBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton updateInstall, @NonNull MaterialButton updateLater,
      @NonNull TextView updatePrompt, @NonNull TextView updateSubtitle,
      @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.updateInstall = updateInstall;
    this.updateLater = updateLater;
    this.updatePrompt = updatePrompt;
    this.updateSubtitle = updateSubtitle;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. attachToParent true needs a non-null parent, or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.bottom_sheet_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetUpdateBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing ID is reported.
    int id;
    // Lookups run in alphabetical order of field name. When several views are missing, the message
    // names the first in that order, so updateInstall is reported before updateLater.
    missingId: {
      id = R.id.updateInstall;
      MaterialButton updateInstall = ViewBindings.findChildViewById(rootView, id);
      if (updateInstall == null) {
        break missingId;
      }

      id = R.id.updateLater;
      MaterialButton updateLater = ViewBindings.findChildViewById(rootView, id);
      if (updateLater == null) {
        break missingId;
      }

      id = R.id.updatePrompt;
      TextView updatePrompt = ViewBindings.findChildViewById(rootView, id);
      if (updatePrompt == null) {
        break missingId;
      }

      id = R.id.updateSubtitle;
      TextView updateSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (updateSubtitle == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // Casting to LinearLayout ties this binding to a layout whose root is a LinearLayout; any
      // other root throws ClassCastException here.
      return new BottomSheetUpdateBinding((LinearLayout) rootView, updateInstall, updateLater,
          updatePrompt, updateSubtitle, updateTitle);
    }
    // Example: if only updateTitle is missing, the four earlier lookups pass, id is
    // R.id.updateTitle, and getResourceName turns it into a name ending in id/updateTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
