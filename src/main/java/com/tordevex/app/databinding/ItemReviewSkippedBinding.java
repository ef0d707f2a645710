/*
 * Binds the card for a skipped item: its sender, body and reason texts, plus approve, dismiss and
 * edit buttons. inflate builds the view tree and passes its root to bind. bind resolves the six
 * children in a fixed order and either returns a fully populated holder or throws a
 * NullPointerException that names the missing ID. The holder does not change after construction,
 * and getRoot exposes the card for the caller to display.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.tordevex.app.R;

public final class ItemReviewSkippedBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton approveButton;

  @NonNull
  public final MaterialButton dismissButton;

  @NonNull
  public final MaterialButton editButton;

  @NonNull
  public final TextView skippedBody;

  @NonNull
  public final TextView skippedReason;

  @NonNull
  public final TextView skippedSender;

  private ItemReviewSkippedBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton approveButton, @NonNull MaterialButton dismissButton,
      @NonNull MaterialButton editButton, @NonNull TextView skippedBody,
      @NonNull TextView skippedReason, @NonNull TextView skippedSender) {
    this.rootView = rootView;
    this.approveButton = approveButton;
    this.dismissButton = dismissButton;
    this.editButton = editButton;
    this.skippedBody = skippedBody;
    this.skippedReason = skippedReason;
    this.skippedSender = skippedSender;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReviewSkippedBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attach. The caller must add getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReviewSkippedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so that the root's layout attributes are resolved
    // against it. Attaching here would make the inflater return the parent instead of the card.
    View root = inflater.inflate(R.layout.item_review_skipped, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReviewSkippedBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // findChildViewById searches only among rootView's children, so the card itself can never
    // satisfy one of these IDs.
    missingId: {
      id = R.id.approveButton;
      MaterialButton approveButton = ViewBindings.findChildViewById(rootView, id);
      if (approveButton == null) {
        break missingId;
      }

      id = R.id.dismissButton;
      MaterialButton dismissButton = ViewBindings.findChildViewById(rootView, id);
      if (dismissButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      MaterialButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.skippedBody;
      TextView skippedBody = ViewBindings.findChildViewById(rootView, id);
      if (skippedBody == null) {
        break missingId;
      }

      id = R.id.skippedReason;
      TextView skippedReason = ViewBindings.findChildViewById(rootView, id);
      if (skippedReason == null) {
        break missingId;
      }

      id = R.id.skippedSender;
      TextView skippedSender = ViewBindings.findChildViewById(rootView, id);
      if (skippedSender == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a MaterialCardView; a different root type throws
      // ClassCastException here.
      return new ItemReviewSkippedBinding((MaterialCardView) rootView, approveButton, dismissButton,
          editButton, skippedBody, skippedReason, skippedSender);
    }
    // Because every break leaves id at the failing lookup, a missing skippedReason, for instance,
    // produces a message ending in that view's resource name. Views found earlier are simply
    // discarded.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
