/*
 * Connects the activity_today layout to typed fields: eleven child references, two of which,
 * listShimmer and selectionPanel, hold nested bindings instead of raw views. The inflate overloads
 * create the root and pass it to bind. bind resolves each ID in order and wraps the two nested
 * roots as it reaches them. It constructs the object only once nothing is missing, so every public
 * field holds a non-null value.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.tordevex.app.R;

public final class ActivityTodayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateLabel;

  @NonNull
  public final TextView emptyState;

  /**
   * Nested binding: bind finds the view with ID listShimmer and hands it to
   * IncludeListShimmerBinding.bind, keeping only the result.
   */
  @NonNull
  public final IncludeListShimmerBinding listShimmer;

  @NonNull
  public final TextView netValue;

  @NonNull
  public final TextView receivedValue;

  @NonNull
  public final EditText searchInput;

  /**
   * Built the same way as listShimmer, from the view with ID selectionPanel passed to
   * IncludeSelectionBarBinding.bind.
   */
  @NonNull
  public final IncludeSelectionBarBinding selectionPanel;

  @NonNull
  public final TextView spentValue;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final RecyclerView transactionList;

  /**
   * Reachable only from bind, after every lookup has succeeded; it stores the references without
   * checking them.
   */
  private ActivityTodayBinding(@NonNull LinearLayout rootView, @NonNull TextView dateLabel,
      @NonNull TextView emptyState, @NonNull IncludeListShimmerBinding listShimmer,
      @NonNull TextView netValue, @NonNull TextView receivedValue, @NonNull EditText searchInput,
      @NonNull IncludeSelectionBarBinding selectionPanel, @NonNull TextView spentValue,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull MaterialToolbar toolbar,
      @NonNull RecyclerView transactionList) {
    this.rootView = rootView;
    this.dateLabel = dateLabel;
    this.emptyState = emptyState;
    this.listShimmer = listShimmer;
    this.netValue = netValue;
    this.receivedValue = receivedValue;
    this.searchInput = searchInput;
    this.selectionPanel = selectionPanel;
    this.spentValue = spentValue;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
    this.transactionList = transactionList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so the root receives no parent-derived layout
   * params.
   */
  @NonNull
  public static ActivityTodayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTodayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns this layout's root, which bind needs, rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_today, parent, false);
    // parent is used directly here, so it must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTodayBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the ID of the first missing view.
    int id;
    // A null lookup sets id and breaks out of this block to the throw; only a full pass reaches
    // the return.
    missingId: {
      id = R.id.dateLabel;
      TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.listShimmer;
      // Typed as a plain View because the field keeps the wrapper built from it on the next line.
      View listShimmer = ViewBindings.findChildViewById(rootView, id);
      if (listShimmer == null) {
        break missingId;
      }
      // The nested bind runs before netValue is checked, so any exception it raises comes ahead of
      // a missing-view error for a later ID.
      IncludeListShimmerBinding binding_listShimmer = IncludeListShimmerBinding.bind(listShimmer);

      id = R.id.netValue;
      TextView netValue = ViewBindings.findChildViewById(rootView, id);
      if (netValue == null) {
        break missingId;
      }

      id = R.id.receivedValue;
      TextView receivedValue = ViewBindings.findChildViewById(rootView, id);
      if (receivedValue == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.selectionPanel;
      View selectionPanel = ViewBindings.findChildViewById(rootView, id);
      if (selectionPanel == null) {
        break missingId;
      }
      IncludeSelectionBarBinding binding_selectionPanel = IncludeSelectionBarBinding.bind(selectionPanel);

      id = R.id.spentValue;
      TextView spentValue = ViewBindings.findChildViewById(rootView, id);
      if (spentValue == null) {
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

      id = R.id.transactionList;
      RecyclerView transactionList = ViewBindings.findChildViewById(rootView, id);
      if (transactionList == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other type throws ClassCastException
      // even when every view was found.
      return new ActivityTodayBinding((LinearLayout) rootView, dateLabel, emptyState,
          binding_listShimmer, netValue, receivedValue, searchInput, binding_selectionPanel,
          spentValue, swipeRefresh, toolbar, transactionList);
    }
    // Example: with emptyState absent, dateLabel passes, id holds R.id.emptyState, and the message
    // names that ID's full resource name; listShimmer and every later view go unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
