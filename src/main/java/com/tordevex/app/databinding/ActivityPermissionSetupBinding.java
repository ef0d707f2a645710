/*
 * Binds the nine required views of the activity_permission_setup layout to final fields: three
 * buttons, five text views and a toolbar. The inflate overloads inflate that layout and hand its
 * root to bind. bind looks up each view under the root in a fixed order, then either constructs
 * the object or throws naming the first absent id. Nothing is shared or cached between instances;
 * each call to bind does a fresh set of lookups.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.tordevex.app.R;

public final class ActivityPermissionSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Three fields are plain Buttons rather than Material types, and bind's lookups are typed to
   * match. A view of some other type under one of these ids therefore throws ClassCastException at
   * its lookup.
   */
  @NonNull
  public final Button primaryButton;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final Button skipButton;

  @NonNull
  public final TextView stepBody;

  @NonNull
  public final TextView stepHint;

  @NonNull
  public final TextView stepIndicator;

  @NonNull
  public final TextView stepStatus;

  @NonNull
  public final TextView stepTitle;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this constructor, and only after every lookup has returned non-null.
   */
  private ActivityPermissionSetupBinding(@NonNull LinearLayout rootView,
      @NonNull Button primaryButton, @NonNull Button secondaryButton, @NonNull Button skipButton,
      @NonNull TextView stepBody, @NonNull TextView stepHint, @NonNull TextView stepIndicator,
      @NonNull TextView stepStatus, @NonNull TextView stepTitle, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.skipButton = skipButton;
    this.stepBody = stepBody;
    this.stepHint = stepHint;
    this.stepIndicator = stepIndicator;
    this.stepStatus = stepStatus;
    this.stepTitle = stepTitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must not be null because addView is called on it. With false,
   * the parent only lends layout params to the inflated root, which is returned unattached.
   */
  @NonNull
  public static ActivityPermissionSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_permission_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionSetupBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // Checks run from primaryButton through toolbar. If skipButton and stepTitle were both
    // missing, the block exits at skipButton and only that id is reported.
    missingId: {
      id = R.id.primaryButton;
      Button primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.skipButton;
      Button skipButton = ViewBindings.findChildViewById(rootView, id);
      if (skipButton == null) {
        break missingId;
      }

      id = R.id.stepBody;
      TextView stepBody = ViewBindings.findChildViewById(rootView, id);
      if (stepBody == null) {
        break missingId;
      }

      id = R.id.stepHint;
      TextView stepHint = ViewBindings.findChildViewById(rootView, id);
      if (stepHint == null) {
        break missingId;
      }

      id = R.id.stepIndicator;
      TextView stepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stepIndicator == null) {
        break missingId;
      }

      id = R.id.stepStatus;
      TextView stepStatus = ViewBindings.findChildViewById(rootView, id);
      if (stepStatus == null) {
        break missingId;
      }

      id = R.id.stepTitle;
      TextView stepTitle = ViewBindings.findChildViewById(rootView, id);
      if (stepTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws even after all nine lookups
      // have passed.
      return new ActivityPermissionSetupBinding((LinearLayout) rootView, primaryButton,
          secondaryButton, skipButton, stepBody, stepHint, stepIndicator, stepStatus, stepTitle,
          toolbar);
    }
    // getResourceName turns the numeric id, still holding the value from the failed lookup, into a
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
