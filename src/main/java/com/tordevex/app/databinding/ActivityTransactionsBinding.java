/*
 * Connects the activity_transactions layout, whose root is a CoordinatorLayout, to twelve typed
 * fields. Two fields, listShimmer and selectionPanel, wrap nested bindings. Unlike the settings,
 * today and type-list bindings, toolbar here is a LinearLayout, and the back and filter controls
 * are ImageButtons. Callers either inflate through an inflate overload, which passes the root on
 * to bind, or call bind with an existing root. bind checks every ID in a fixed order and builds
 * the object only when all are present.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordevex.app.R;

public final class ActivityTransactionsBinding implements ViewBinding {
  /**
   * Private root, typed as CoordinatorLayout, and exposed through getRoot with that narrowed type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView activeFiltersText;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final TextView filterBadge;

  @NonNull
  public final ImageButton filterButton;

  /**
   * Holds the binding that IncludeListShimmerBinding.bind builds from the view with ID
   * listShimmer, not that view itself.
   */
  @NonNull
  public final IncludeListShimmerBinding listShimmer;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final IncludeSelectionBarBinding selectionPanel;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView titleText;

  /**
   * A LinearLayout, not a MaterialToolbar, so toolbar-specific methods are unavailable on this
   * field.
   */
  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final RecyclerView transactionList;

  /**
   * Called only by bind, once every argument has been found; it assigns the fields and performs no
   * checks.
   */
  private ActivityTransactionsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView activeFiltersText, @NonNull ImageButton backButton,
      @NonNull TextView emptyState, @NonNull TextView filterBadge,
      @NonNull ImageButton filterButton, @NonNull IncludeListShimmerBinding listShimmer,
      @NonNull EditText searchInput, @NonNull IncludeSelectionBarBinding selectionPanel,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView titleText,
      @NonNull LinearLayout toolbar, @NonNull RecyclerView transactionList) {
    this.rootView = rootView;
    this.activeFiltersText = activeFiltersText;
    this.backButton = backButton;
    this.emptyState = emptyState;
    this.filterBadge = filterBadge;
    this.filterButton = filterButton;
    this.listShimmer = listShimmer;
    this.searchInput = searchInput;
    this.selectionPanel = selectionPanel;
    this.swipeRefresh = swipeRefresh;
    this.titleText = titleText;
    this.toolbar = toolbar;
    this.transactionList = transactionList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to the three-argument form with a null parent and attachToParent false.
   */
  @NonNull
  public static ActivityTransactionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the returned view is this layout's root; a supplied parent still lets
    // the inflater create matching layout params for it.
    View root = inflater.inflate(R.layout.activity_transactions, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * bind does no inflation, so the root it receives must already contain the activity_transactions
   * views, and it must be a CoordinatorLayout to pass the cast.
   */
  @NonNull
  public static ActivityTransactionsBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the ID of the first missing view.
    int id;
    // Every failed lookup breaks out with id naming the view tried; getting to the return means
    // none were missing.
    missingId: {
      id = R.id.activeFiltersText;
      TextView activeFiltersText = ViewBindings.findChildViewById(rootView, id);
      if (activeFiltersText == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.filterBadge;
      TextView filterBadge = ViewBindings.findChildViewById(rootView, id);
      if (filterBadge == null) {
        break missingId;
      }

      id = R.id.filterButton;
      ImageButton filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.listShimmer;
      // Held as a plain View, since only the nested binding made from it on the next line is
      // stored.
      View listShimmer = ViewBindings.findChildViewById(rootView, id);
      if (listShimmer == null) {
        break missingId;
      }
      IncludeListShimmerBinding binding_listShimmer = IncludeListShimmerBinding.bind(listShimmer);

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
      // Runs before swipeRefresh is checked; if this nested bind throws, its exception propagates
      // instead of the missing-view error for a later ID.
      IncludeSelectionBarBinding binding_selectionPanel = IncludeSelectionBarBinding.bind(selectionPanel);

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transactionList;
      RecyclerView transactionList = ViewBindings.findChildViewById(rootView, id);
      if (transactionList == null) {
        break missingId;
      }

      return new ActivityTransactionsBinding((CoordinatorLayout) rootView, activeFiltersText,
          backButton, emptyState, filterBadge, filterButton, binding_listShimmer, searchInput,
          binding_selectionPanel, swipeRefresh, titleText, toolbar, transactionList);
    }
    // Example: if backButton is missing, activeFiltersText passes, id holds R.id.backButton, and
    // the exception message carries that ID's full resource name; emptyState and every later view
    // are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
