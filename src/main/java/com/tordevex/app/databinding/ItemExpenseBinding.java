/*
 * Binds one expense list item: a MaterialCardView root holding an alert icon, amount and title
 * labels, a meta row with its text, and a selection checkbox. bind looks up these six children by
 * ID in a fixed order and returns a binding only when every one is present. The first child found
 * absent is named in a NullPointerException. Both inflate overloads produce the card and route it
 * through bind, so each path yields a binding with all fields set.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.tordevex.app.R;

public final class ItemExpenseBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView alertIcon;

    @NonNull
    public final TextView amountText;

    @NonNull
    public final LinearLayout metaRow;

    @NonNull
    public final TextView metaText;

    @NonNull
    public final CheckBox selectCheck;

    @NonNull
    public final TextView titleText;

    private ItemExpenseBinding(@NonNull MaterialCardView rootView, @NonNull ImageView alertIcon,
            @NonNull TextView amountText, @NonNull LinearLayout metaRow, @NonNull TextView metaText,
            @NonNull CheckBox selectCheck, @NonNull TextView titleText) {
        this.rootView = rootView;
        this.alertIcon = alertIcon;
        this.amountText = amountText;
        this.metaRow = metaRow;
        this.metaText = metaText;
        this.selectCheck = selectCheck;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemExpenseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemExpenseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets the card's layout_ attributes become
        // layout params. Adding the card is left to the addView below, and only when
        // attachToParent is true, which then needs a non-null parent.
        View root = inflater.inflate(R.layout.item_expense, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemExpenseBinding bind(@NonNull View rootView) {
                  // Holds the ID being looked up, so that after a break the message names the
                  // exact child that failed.
                  int id;
  // Labeled block: a full pass returns from inside it, so the lines after it run only when some
  // lookup broke out.
  missingId: {
                                // Lookups stop at the first failure. If both alertIcon and
                                // titleText were absent, only alertIcon would be reported.
                                id = R.id.alertIcon;
      ImageView alertIcon = ViewBindings.findChildViewById(rootView, id);
      if (alertIcon == null) {
        break missingId;
      }

      id = R.id.amountText;
      TextView amountText = ViewBindings.findChildViewById(rootView, id);
      if (amountText == null) {
        break missingId;
      }

      id = R.id.metaRow;
      LinearLayout metaRow = ViewBindings.findChildViewById(rootView, id);
      if (metaRow == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.selectCheck;
      // A view with this ID that is not a CheckBox throws ClassCastException on assignment, not
      // the missing-view error below.
      CheckBox selectCheck = ViewBindings.findChildViewById(rootView, id);
      if (selectCheck == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // amountText, metaText and titleText are all TextViews, so their order here must match the
      // constructor's parameters or they would be swapped without a compile error. The cast
      // requires the item's root to be a MaterialCardView.
      return new ItemExpenseBinding((MaterialCardView) rootView, alertIcon, amountText, metaRow,
          metaText, selectCheck, titleText);
    }
                // Turns the failing ID into its package:type/entry name, for example one ending in
                // :id/metaText, for the message.
                String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
