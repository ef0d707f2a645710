/*
 * Connects the activity_type_list layout to eight typed fields, two of which, listShimmer and
 * selectionPanel, hold nested bindings. An inflate overload creates the root and passes it to
 * bind, or a caller calls bind on an existing root. bind resolves each ID in order and throws at
 * the first gap. It constructs the object only when all views are present, so no public field is
 * ever null.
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

public final class ActivityTypeListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView emptyState;

  /**
   * Nested binding produced by IncludeListShimmerBinding.bind from the view with ID listShimmer.
   */
  @NonNull
  public final IncludeListShimmerBinding listShimmer;

  @NonNull
  public final IncludeSelectionBarBinding selectionPanel;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView totalText;

  @NonNull
  public final RecyclerView transactionList;

  /**
   * Only bind calls this, after confirming each argument exists; it simply stores the references.
   */
  private ActivityTypeListBinding(@NonNull LinearLayout rootView, @NonNull TextView countText,
      @NonNull TextView emptyState, @NonNull IncludeListShimmerBinding listShimmer,
      @NonNull IncludeSelectionBarBinding selectionPanel, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar, @NonNull TextView totalText,
      @NonNull RecyclerView transactionList) {
    this.rootView = rootView;
    this.countText = countText;
    this.emptyState = emptyState;
    this.listShimmer = listShimmer;
    this.selectionPanel = selectionPanel;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.totalText = totalText;
    this.transactionList = transactionList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and attachToParent false, so nothing is attached and no
   * parent-derived layout params are applied.
   */
  @NonNull
  public static ActivityTypeListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTypeListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns this layout's root for bind, instead of the
    // parent.
    View root = inflater.inflate(R.layout.activity_type_list, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTypeListBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the ID of the first missing view.
    int id;
    // A null result stops the block with id set to the missing view's ID; falling through to the
    // return means all eight were found.
    missingId: {
      id = R.id.countText;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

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
      // Runs before selectionPanel is checked, so an exception from this nested bind propagates
      // ahead of any later missing-view error.
      IncludeListShimmerBinding binding_listShimmer = IncludeListShimmerBinding.bind(listShimmer);

      id = R.id.selectionPanel;
      View selectionPanel = ViewBindings.findChildViewById(rootView, id);
      if (selectionPanel == null) {
        break missingId;
      }
      IncludeSelectionBarBinding binding_selectionPanel = IncludeSelectionBarBinding.bind(selectionPanel);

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

      id = R.id.totalText;
      TextView totalText = ViewBindings.findChildViewById(rootView, id);
      if (totalText == null) {
        break missingId;
      }

      id = R.id.transactionList;
      RecyclerView transactionList = ViewBindings.findChildViewById(rootView, id);
      if (transactionList == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws even after every lookup has passed.
      return new ActivityTypeListBinding((LinearLayout) rootView, countText, emptyState,
          binding_listShimmer, binding_selectionPanel, swipeRefresh, toolbar, totalText,
          transactionList);
    }
    // Example: if totalText is missing, the first six lookups succeed and id holds R.id.totalText.
    // The message ends with that ID's full resource name, and transactionList is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
