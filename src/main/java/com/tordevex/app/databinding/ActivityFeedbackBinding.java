/*
 * Exposes the views of the feedback screen layout as typed fields: the title and details inputs,
 * the add-images button with the horizontal row that holds the images, a review card with its
 * title, details and images text, the hint text, the toolbar and the send button. Callers get an
 * instance through inflate, which inflates R.layout.activity_feedback and calls bind, or by
 * calling bind on an existing root. bind checks the twelve child views one by one in a fixed order
 * and builds the binding only when each one was found, so no field is ever null.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.tordevex.app.R;

/**
 * Every field is final and set once, so a binding keeps pointing at the same views for as long as
 * it is held.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton addImagesButton;

  @NonNull
  public final EditText detailsInput;

  @NonNull
  public final TextView feedbackHint;

  @NonNull
  public final LinearLayout imageRow;

  @NonNull
  public final HorizontalScrollView imageScroll;

  @NonNull
  public final MaterialCardView reviewCard;

  @NonNull
  public final TextView reviewDetails;

  @NonNull
  public final TextView reviewImages;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final MaterialButton sendButton;

  @NonNull
  public final EditText titleInput;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so bind is the only way to create an instance. The parameter order must follow the
   * call in bind, since several TextView and EditText parameters could be swapped without a
   * compile error.
   */
  private ActivityFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton addImagesButton, @NonNull EditText detailsInput,
      @NonNull TextView feedbackHint, @NonNull LinearLayout imageRow,
      @NonNull HorizontalScrollView imageScroll, @NonNull MaterialCardView reviewCard,
      @NonNull TextView reviewDetails, @NonNull TextView reviewImages,
      @NonNull TextView reviewTitle, @NonNull MaterialButton sendButton,
      @NonNull EditText titleInput, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.addImagesButton = addImagesButton;
    this.detailsInput = detailsInput;
    this.feedbackHint = feedbackHint;
    this.imageRow = imageRow;
    this.imageScroll = imageScroll;
    this.reviewCard = reviewCard;
    this.reviewDetails = reviewDetails;
    this.reviewImages = reviewImages;
    this.reviewTitle = reviewTitle;
    this.sendButton = sendButton;
    this.titleInput = titleInput;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent set to false, so the result is a detached
    // view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false every time. The parent, when given, only supplies layout
    // parameters, and the addView below does any attaching, so bind gets the inflated root rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFeedbackBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Each failed lookup breaks out of this block with id naming the missing view. For example, if
    // titleInput is absent, every lookup before it has passed and id equals R.id.titleInput.
    missingId: {
      id = R.id.addImagesButton;
      // Searches below rootView for the id and yields null when no view has it.
      MaterialButton addImagesButton = ViewBindings.findChildViewById(rootView, id);
      if (addImagesButton == null) {
        break missingId;
      }

      id = R.id.detailsInput;
      EditText detailsInput = ViewBindings.findChildViewById(rootView, id);
      if (detailsInput == null) {
        break missingId;
      }

      id = R.id.feedbackHint;
      TextView feedbackHint = ViewBindings.findChildViewById(rootView, id);
      if (feedbackHint == null) {
        break missingId;
      }

      id = R.id.imageRow;
      LinearLayout imageRow = ViewBindings.findChildViewById(rootView, id);
      if (imageRow == null) {
        break missingId;
      }

      id = R.id.imageScroll;
      HorizontalScrollView imageScroll = ViewBindings.findChildViewById(rootView, id);
      if (imageScroll == null) {
        break missingId;
      }

      id = R.id.reviewCard;
      MaterialCardView reviewCard = ViewBindings.findChildViewById(rootView, id);
      if (reviewCard == null) {
        break missingId;
      }

      id = R.id.reviewDetails;
      TextView reviewDetails = ViewBindings.findChildViewById(rootView, id);
      if (reviewDetails == null) {
        break missingId;
      }

      id = R.id.reviewImages;
      TextView reviewImages = ViewBindings.findChildViewById(rootView, id);
      if (reviewImages == null) {
        break missingId;
      }

      id = R.id.reviewTitle;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.sendButton;
      MaterialButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.titleInput;
      EditText titleInput = ViewBindings.findChildViewById(rootView, id);
      if (titleInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed. The cast assumes rootView is this layout's
      // top LinearLayout and throws a ClassCastException otherwise.
      return new ActivityFeedbackBinding((LinearLayout) rootView, addImagesButton, detailsInput,
          feedbackHint, imageRow, imageScroll, reviewCard, reviewDetails, reviewImages, reviewTitle,
          sendButton, titleInput, toolbar);
    }
    // A NullPointerException with the resource name is thrown instead of returning a partly filled
    // binding. For example, a missing send button is reported as
    // "com.tordevex.app:id/sendButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
