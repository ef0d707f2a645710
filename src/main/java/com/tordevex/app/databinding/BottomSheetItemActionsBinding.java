/*
 * Gives typed access to the eight child views of the bottom_sheet_item_actions layout: four
 * MaterialButtons, a MaterialCheckBox and three TextViews. Callers obtain it through inflate,
 * which always ends in bind, or by calling bind directly on an existing root. bind checks the ids
 * one by one in a fixed order and either returns a fully populated binding or throws, so no field
 * is ever left null.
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
import com.google.android.material.checkbox.MaterialCheckBox;
import com.tordevex.app.R;

/**
 * Final with only a private constructor, so bind is the single place instances are made.
 */
public final class BottomSheetItemActionsBinding implements ViewBinding {
  /**
   * Typed LinearLayout because bind casts the root it receives; a root of another type throws
   * ClassCastException in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton actionAsk;

  @NonNull
  public final MaterialButton actionDelete;

  @NonNull
  public final MaterialButton actionEdit;

  /**
   * Unlike its neighbours this field is a MaterialCheckBox, so the view with this id must be that
   * type or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialCheckBox actionRemember;

  @NonNull
  public final TextView actionRememberHint;

  @NonNull
  public final MaterialButton actionSelect;

  @NonNull
  public final TextView actionSubtitle;

  @NonNull
  public final TextView actionTitle;

  /**
   * Stores references only; bind calls it once all lookups have returned views.
   */
  private BottomSheetItemActionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton actionAsk, @NonNull MaterialButton actionDelete,
      @NonNull MaterialButton actionEdit, @NonNull MaterialCheckBox actionRemember,
      @NonNull TextView actionRememberHint, @NonNull MaterialButton actionSelect,
      @NonNull TextView actionSubtitle, @NonNull TextView actionTitle) {
    this.rootView = rootView;
    this.actionAsk = actionAsk;
    this.actionDelete = actionDelete;
    this.actionEdit = actionEdit;
    this.actionRemember = actionRemember;
    this.actionRememberHint = actionRememberHint;
    this.actionSelect = actionSelect;
    this.actionSubtitle = actionSubtitle;
    this.actionTitle = actionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetItemActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetItemActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false the inflater returns the new root rather than parent, which is the view bind must
    // search; a true attachToParent then adds it by hand and needs parent to be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_item_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetItemActionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Lookups run in the order listed and the first null exits with id naming that view; for
    // example, a missing actionEdit leaves id at R.id.actionEdit and skips the last five checks.
    missingId: {
      id = R.id.actionAsk;
      MaterialButton actionAsk = ViewBindings.findChildViewById(rootView, id);
      if (actionAsk == null) {
        break missingId;
      }

      id = R.id.actionDelete;
      MaterialButton actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.actionEdit;
      MaterialButton actionEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionEdit == null) {
        break missingId;
      }

      id = R.id.actionRemember;
      MaterialCheckBox actionRemember = ViewBindings.findChildViewById(rootView, id);
      if (actionRemember == null) {
        break missingId;
      }

      id = R.id.actionRememberHint;
      TextView actionRememberHint = ViewBindings.findChildViewById(rootView, id);
      if (actionRememberHint == null) {
        break missingId;
      }

      id = R.id.actionSelect;
      MaterialButton actionSelect = ViewBindings.findChildViewById(rootView, id);
      if (actionSelect == null) {
        break missingId;
      }

      id = R.id.actionSubtitle;
      TextView actionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (actionSubtitle == null) {
        break missingId;
      }

      id = R.id.actionTitle;
      TextView actionTitle = ViewBindings.findChildViewById(rootView, id);
      if (actionTitle == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list, since several adjacent
      // parameters are MaterialButton or TextView and a swap would still compile.
      return new BottomSheetItemActionsBinding((LinearLayout) rootView, actionAsk, actionDelete,
          actionEdit, actionRemember, actionRememberHint, actionSelect, actionSubtitle, actionTitle);
    }
    // Reached only through a break, so id always holds the R.id value of the view that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails with NullPointerException carrying the full resource name, for example
    // com.tordevex.app:id/actionAsk.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
