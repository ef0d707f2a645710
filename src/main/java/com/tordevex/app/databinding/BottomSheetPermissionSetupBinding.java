/*
 * Binds the bottom_sheet_permission_setup layout, exposing its LinearLayout root and fourteen
 * child views as non-null fields: eight TextViews, four LinearLayout rows and two MaterialButtons.
 * inflate creates the tree and always passes its root to bind, and bind can also be called on a
 * root built elsewhere. bind looks the ids up one after another in a fixed order and builds the
 * object only when all fourteen are present; otherwise it throws, naming the first missing view.
 * The binding itself holds only references and keeps no other state.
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

/**
 * Final with a private constructor, so bind is the only source of instances and every field is
 * set.
 */
public final class BottomSheetPermissionSetupBinding implements ViewBinding {
  /**
   * Private and returned by getRoot; its LinearLayout type depends on the cast in bind succeeding.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and assigned once, so it points at the same view for the binding's
   * whole life.
   */
  @NonNull
  public final TextView permAutostartDetail;

  /**
   * Declared as TextView like the other ...Icon fields, so the view with this id must be a
   * TextView or subclass; any other type fails in bind with ClassCastException.
   */
  @NonNull
  public final TextView permAutostartIcon;

  @NonNull
  public final TextView permAutostartNote;

  @NonNull
  public final LinearLayout permAutostartRow;

  @NonNull
  public final TextView permBatteryIcon;

  @NonNull
  public final LinearLayout permBatteryRow;

  @NonNull
  public final MaterialButton permContinueButton;

  @NonNull
  public final TextView permRestrictedIcon;

  @NonNull
  public final LinearLayout permRestrictedRow;

  @NonNull
  public final MaterialButton permSkipButton;

  @NonNull
  public final TextView permSmsIcon;

  @NonNull
  public final LinearLayout permSmsRow;

  @NonNull
  public final TextView permStatus;

  @NonNull
  public final TextView permSubtitle;

  /**
   * Only copies the fourteen references; bind ensures none is null before calling it.
   */
  private BottomSheetPermissionSetupBinding(@NonNull LinearLayout rootView,
      @NonNull TextView permAutostartDetail, @NonNull TextView permAutostartIcon,
      @NonNull TextView permAutostartNote, @NonNull LinearLayout permAutostartRow,
      @NonNull TextView permBatteryIcon, @NonNull LinearLayout permBatteryRow,
      @NonNull MaterialButton permContinueButton, @NonNull TextView permRestrictedIcon,
      @NonNull LinearLayout permRestrictedRow, @NonNull MaterialButton permSkipButton,
      @NonNull TextView permSmsIcon, @NonNull LinearLayout permSmsRow, @NonNull TextView permStatus,
      @NonNull TextView permSubtitle) {
    this.rootView = rootView;
    this.permAutostartDetail = permAutostartDetail;
    this.permAutostartIcon = permAutostartIcon;
    this.permAutostartNote = permAutostartNote;
    this.permAutostartRow = permAutostartRow;
    this.permBatteryIcon = permBatteryIcon;
    this.permBatteryRow = permBatteryRow;
    this.permContinueButton = permContinueButton;
    this.permRestrictedIcon = permRestrictedIcon;
    this.permRestrictedRow = permRestrictedRow;
    this.permSkipButton = permSkipButton;
    this.permSmsIcon = permSmsIcon;
    this.permSmsRow = permSmsRow;
    this.permStatus = permStatus;
    this.permSubtitle = permSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that was passed to bind, the view whose children all the fields
    // point into.
    return rootView;
  }

  @NonNull
  public static BottomSheetPermissionSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetPermissionSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the new root instead of parent, so bind searches the
    // right tree; a given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.bottom_sheet_permission_setup, parent, false);
    // Adding by hand needs parent to be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetPermissionSetupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each id is set before its lookup, so a break leaves it naming the missing view; for example,
    // if the first six are found and permContinueButton is not, id equals R.id.permContinueButton
    // and the remaining seven lookups are skipped.
    missingId: {
      id = R.id.permAutostartDetail;
      TextView permAutostartDetail = ViewBindings.findChildViewById(rootView, id);
      if (permAutostartDetail == null) {
        break missingId;
      }

      id = R.id.permAutostartIcon;
      TextView permAutostartIcon = ViewBindings.findChildViewById(rootView, id);
      if (permAutostartIcon == null) {
        break missingId;
      }

      id = R.id.permAutostartNote;
      TextView permAutostartNote = ViewBindings.findChildViewById(rootView, id);
      if (permAutostartNote == null) {
        break missingId;
      }

      id = R.id.permAutostartRow;
      LinearLayout permAutostartRow = ViewBindings.findChildViewById(rootView, id);
      if (permAutostartRow == null) {
        break missingId;
      }

      id = R.id.permBatteryIcon;
      TextView permBatteryIcon = ViewBindings.findChildViewById(rootView, id);
      if (permBatteryIcon == null) {
        break missingId;
      }

      id = R.id.permBatteryRow;
      LinearLayout permBatteryRow = ViewBindings.findChildViewById(rootView, id);
      if (permBatteryRow == null) {
        break missingId;
      }

      id = R.id.permContinueButton;
      MaterialButton permContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (permContinueButton == null) {
        break missingId;
      }

      id = R.id.permRestrictedIcon;
      TextView permRestrictedIcon = ViewBindings.findChildViewById(rootView, id);
      if (permRestrictedIcon == null) {
        break missingId;
      }

      id = R.id.permRestrictedRow;
      LinearLayout permRestrictedRow = ViewBindings.findChildViewById(rootView, id);
      if (permRestrictedRow == null) {
        break missingId;
      }

      id = R.id.permSkipButton;
      MaterialButton permSkipButton = ViewBindings.findChildViewById(rootView, id);
      if (permSkipButton == null) {
        break missingId;
      }

      id = R.id.permSmsIcon;
      TextView permSmsIcon = ViewBindings.findChildViewById(rootView, id);
      if (permSmsIcon == null) {
        break missingId;
      }

      id = R.id.permSmsRow;
      LinearLayout permSmsRow = ViewBindings.findChildViewById(rootView, id);
      if (permSmsRow == null) {
        break missingId;
      }

      id = R.id.permStatus;
      TextView permStatus = ViewBindings.findChildViewById(rootView, id);
      if (permStatus == null) {
        break missingId;
      }

      id = R.id.permSubtitle;
      TextView permSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (permSubtitle == null) {
        break missingId;
      }

      // Runs only after all fourteen checks pass; the arguments follow the constructor's parameter
      // order, and a swap between views of the same type would not be caught at compile time.
      return new BottomSheetPermissionSetupBinding((LinearLayout) rootView, permAutostartDetail,
          permAutostartIcon, permAutostartNote, permAutostartRow, permBatteryIcon, permBatteryRow,
          permContinueButton, permRestrictedIcon, permRestrictedRow, permSkipButton, permSmsIcon,
          permSmsRow, permStatus, permSubtitle);
    }
    // Turns the numeric id into its full name, such as com.tordevex.app:id/permStatus, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
