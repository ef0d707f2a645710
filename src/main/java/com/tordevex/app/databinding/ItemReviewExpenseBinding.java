/*
 * Wraps the expense review card, which shows a title, amount, meta line and alert icon, plus
 * approve, delete and edit buttons. A caller gets an instance from either inflate overload, and
 * both of them hand the inflated root to bind. bind checks the seven children one by one, and the
 * first absent one stops the lookup with an exception. Once it is built, every field is final and
 * non-null, so callers can wire click listeners and text without null checks.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.tordevex.app.R;

public final class ItemReviewExpenseBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView alertIcon;

  @NonNull
  public final TextView amountText;

  @NonNull
  public final MaterialButton approveButton;

  @NonNull
  public final MaterialButton deleteButton;

  @NonNull
  public final MaterialButton editButton;

  @NonNull
  public final TextView metaText;

  @NonNull
  public final TextView titleText;

  private ItemReviewExpenseBinding(@NonNull MaterialCardView rootView, @NonNull ImageView alertIcon,
      @NonNull TextView amountText, @NonNull MaterialButton approveButton,
      @NonNull MaterialButton deleteButton, @NonNull MaterialButton editButton,
      @NonNull TextView metaText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.alertIcon = alertIcon;
    this.amountText = amountText;
    this.approveButton = approveButton;
    this.deleteButton = deleteButton;
    this.editButton = editButton;
    this.metaText = metaText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewExpenseBinding inflate(@NonNull LayoutInflater inflater) {
    // A convenience overload with no parent. The card is returned unattached and without
    // parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewExpenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the card rather than the parent. When attachToParent
    // is true, the card is then added as the parent's last child.
    View root = inflater.inflate(R.layout.item_review_expense, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewExpenseBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this block and skips the return, so the checks run in field
    // order. Only the first missing child is ever reported, even if several are absent.
    missingId: {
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

      id = R.id.approveButton;
      // The same approveButton ID is looked up in the skipped-item layout as well. Each binding
      // searches only within its own root, so the two do not collide.
      MaterialButton approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      MaterialButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.metaText;
      TextView metaText = ViewBindings.findChildViewById(rootView, id);
      if (metaText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed.
      return new ItemReviewExpenseBinding((MaterialCardView) rootView, alertIcon, amountText,
          approveButton, deleteButton, editButton, metaText, titleText);
    }
    // id is the last value assigned before the break. getResourceName turns it into a readable
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
