/*
 * Binds a sheet choice row, which holds a name text and a meta text under a LinearLayout root. The
 * inflate overloads create the row and pass it to bind. bind looks up both texts and throws,
 * naming the first ID it cannot find.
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

import com.tordevex.app.R;

public final class ItemSheetChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sheetMetaText;

  @NonNull
  public final TextView sheetNameText;

  private ItemSheetChoiceBinding(@NonNull LinearLayout rootView, @NonNull TextView sheetMetaText,
      @NonNull TextView sheetNameText) {
    this.rootView = rootView;
    this.sheetMetaText = sheetMetaText;
    this.sheetNameText = sheetNameText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSheetChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSheetChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the row itself, which is what bind expects. Attaching,
    // when requested, is done by addView afterwards.
    View root = inflater.inflate(R.layout.item_sheet_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSheetChoiceBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // sheetMetaText is checked before sheetNameText. If both are missing, only sheetMetaText is
    // named in the exception.
    missingId: {
      id = R.id.sheetMetaText;
      TextView sheetMetaText = ViewBindings.findChildViewById(rootView, id);
      if (sheetMetaText == null) {
        break missingId;
      }

      id = R.id.sheetNameText;
      TextView sheetNameText = ViewBindings.findChildViewById(rootView, id);
      if (sheetNameText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemSheetChoiceBinding((LinearLayout) rootView, sheetMetaText, sheetNameText);
    }
    // id holds whichever of the two IDs failed, and it is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
