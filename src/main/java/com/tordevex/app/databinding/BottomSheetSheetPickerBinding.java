/*
 * Binds the seven required child views of the bottom_sheet_sheet_picker layout to typed public
 * fields, and requires the layout's root to be a LinearLayout. Both inflate overloads end in bind.
 * bind looks up each child by ID, wraps the included shimmer layout in its own binding object, and
 * then either returns a fully populated object or throws NullPointerException. Fields are final
 * and set only in the private constructor, so the views a binding holds never change after bind
 * returns.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tordevex.app.R;

public final class BottomSheetSheetPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton createNewSheetButton;

  @NonNull
  public final MaterialButton linkUrlButton;

  @NonNull
  public final TextView sheetPickerEmpty;

  @NonNull
  public final RecyclerView sheetPickerList;

  /**
   * Unlike the other fields, this holds a binding rather than a View: the included shimmer layout
   * is wrapped, and its root View is reachable through that binding's getRoot().
   */
  @NonNull
  public final IncludeListShimmerBinding sheetPickerShimmer;

  @NonNull
  public final EditText sheetSearchInput;

  @NonNull
  public final EditText sheetUrlInput;

  private BottomSheetSheetPickerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton createNewSheetButton, @NonNull MaterialButton linkUrlButton,
      @NonNull TextView sheetPickerEmpty, @NonNull RecyclerView sheetPickerList,
      @NonNull IncludeListShimmerBinding sheetPickerShimmer, @NonNull EditText sheetSearchInput,
      @NonNull EditText sheetUrlInput) {
    this.rootView = rootView;
    this.createNewSheetButton = createNewSheetButton;
    this.linkUrlButton = linkUrlButton;
    this.sheetPickerEmpty = sheetPickerEmpty;
    this.sheetPickerList = sheetPickerList;
    this.sheetPickerShimmer = sheetPickerShimmer;
    this.sheetSearchInput = sheetSearchInput;
    this.sheetUrlInput = sheetUrlInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetSheetPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere, so
    // the caller must add getRoot() to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetSheetPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so LayoutInflater can build the root's layout
    // params from it while attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.bottom_sheet_sheet_picker, parent, false);
    // Passing true with a null parent reaches parent.addView and throws NullPointerException, so
    // attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetSheetPickerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing ID is reported.
    int id;
    // A break jumps past the whole block with id still holding the ID whose lookup returned null.
    // The label and the String below share a name without clashing because Java keeps labels in a
    // separate namespace.
    missingId: {
      id = R.id.createNewSheetButton;
      MaterialButton createNewSheetButton = ViewBindings.findChildViewById(rootView, id);
      if (createNewSheetButton == null) {
        break missingId;
      }

      id = R.id.linkUrlButton;
      MaterialButton linkUrlButton = ViewBindings.findChildViewById(rootView, id);
      if (linkUrlButton == null) {
        break missingId;
      }

      id = R.id.sheetPickerEmpty;
      TextView sheetPickerEmpty = ViewBindings.findChildViewById(rootView, id);
      if (sheetPickerEmpty == null) {
        break missingId;
      }

      id = R.id.sheetPickerList;
      RecyclerView sheetPickerList = ViewBindings.findChildViewById(rootView, id);
      if (sheetPickerList == null) {
        break missingId;
      }

      id = R.id.sheetPickerShimmer;
      View sheetPickerShimmer = ViewBindings.findChildViewById(rootView, id);
      if (sheetPickerShimmer == null) {
        break missingId;
      }
      // Only the include's root is null-checked here; any exception thrown inside
      // IncludeListShimmerBinding.bind propagates out of this bind.
      IncludeListShimmerBinding binding_sheetPickerShimmer = IncludeListShimmerBinding.bind(sheetPickerShimmer);

      id = R.id.sheetSearchInput;
      EditText sheetSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (sheetSearchInput == null) {
        break missingId;
      }

      id = R.id.sheetUrlInput;
      EditText sheetUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (sheetUrlInput == null) {
        break missingId;
      }

      return new BottomSheetSheetPickerBinding((LinearLayout) rootView, createNewSheetButton,
          linkUrlButton, sheetPickerEmpty, sheetPickerList, binding_sheetPickerShimmer,
          sheetSearchInput, sheetUrlInput);
    }
    // Example: if only sheetPickerList is absent, the three earlier lookups succeed, id holds
    // R.id.sheetPickerList, and the message ends with a resource name such as
    // package:id/sheetPickerList.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
