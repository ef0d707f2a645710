/*
 * Binds the six required views of the activity_review layout to final fields of one object; one of
 * them is an included layout wrapped in its own binding. inflate inflates the layout and passes
 * its root to bind. bind resolves each id under that root in a fixed order and throws naming the
 * first one missing. The object holds only these references plus the root returned by getRoot.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.tordevex.app.R;

public final class ActivityReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyState;

  /**
   * This field is a nested binding built in bind from the included layout's root, not a View.
   */
  @NonNull
  public final IncludeListShimmerBinding listShimmer;

  @NonNull
  public final RecyclerView reviewList;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityReviewBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyState,
      @NonNull IncludeListShimmerBinding listShimmer, @NonNull RecyclerView reviewList,
      @NonNull TextView summaryText, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.emptyState = emptyState;
    this.listShimmer = listShimmer;
    this.reviewList = reviewList;
    this.summaryText = summaryText;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent. The inflater itself never attaches, so the
   * returned binding always wraps the layout root.
   */
  @NonNull
  public static ActivityReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReviewBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // If emptyState is present but the listShimmer root is not, id is R.id.listShimmer at the
    // break, and that is the name reported.
    missingId: {
      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.listShimmer;
      View listShimmer = ViewBindings.findChildViewById(rootView, id);
      if (listShimmer == null) {
        break missingId;
      }
      // The include is wrapped straight after its own null check, so anything
      // IncludeListShimmerBinding.bind throws propagates before reviewList and the later ids are
      // checked.
      IncludeListShimmerBinding binding_listShimmer = IncludeListShimmerBinding.bind(listShimmer);

      id = R.id.reviewList;
      RecyclerView reviewList = ViewBindings.findChildViewById(rootView, id);
      if (reviewList == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Every lookup has passed at this point, but the cast still requires the root itself to be a
      // LinearLayout.
      return new ActivityReviewBinding((LinearLayout) rootView, emptyState, binding_listShimmer,
          reviewList, summaryText, swipeRefresh, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
