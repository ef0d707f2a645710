/*
 * Gives typed, non-null references to the views of the activity_main layout, so callers avoid
 * repeated lookups by id and casts. The inflate overloads turn the layout resource into a view
 * tree and hand its root to bind, and bind is the only path to the private constructor. bind looks
 * up every required child by id in a fixed order and builds the object only when all of them are
 * found. Otherwise it throws and names the first id it could not find. One child is an included
 * layout, and it is wrapped in its own binding object rather than stored as a plain view.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tordevex.app.DonutChartView;
import com.tordevex.app.R;

/**
 * Immutable holder: every field is final and set once in the constructor. Instances come only from
 * bind, directly or through inflate, so a caller never holds a half-filled binding.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding interface requires. It is the
   * same object that bind received, cast to CoordinatorLayout.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView activeFiltersText;

  @NonNull
  public final AppCompatImageButton addButton;

  /**
   * Typed as plain View, so any view class placed under this id satisfies the lookup. The other
   * fields need the exact class, or a subclass, named in their declaration.
   */
  @NonNull
  public final View addButtonShadow;

  @NonNull
  public final TextView approvalBadge;

  @NonNull
  public final ImageButton approvalButton;

  @NonNull
  public final LinearLayout balanceCard;

  @NonNull
  public final TextView balanceValue;

  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final NestedScrollView dashboardContent;

  /**
   * Holds a binding for the included layout, not the raw view found under the dashboardShimmer id.
   * Children of that include are reached through this object's own fields.
   */
  @NonNull
  public final IncludeDashboardShimmerBinding dashboardShimmer;

  @NonNull
  public final TextView detailsButton;

  @NonNull
  public final Button emptyAddButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final TextView greetingText;

  @NonNull
  public final LinearLayout headerBar;

  /**
   * Uses the app's own chart class. The view declared under homeExpenseChart must be that class or
   * a subclass of it, or the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final DonutChartView homeExpenseChart;

  @NonNull
  public final TextView homeSpentLabel;

  @NonNull
  public final LinearLayout legendGrid;

  @NonNull
  public final LinearLayout mainColumn;

  @NonNull
  public final LinearLayout navHome;

  @NonNull
  public final LinearLayout navReport;

  @NonNull
  public final LinearLayout navSettings;

  @NonNull
  public final TextView netValue;

  @NonNull
  public final TextView periodMonth;

  @NonNull
  public final TextView periodWeek;

  @NonNull
  public final TextView periodYear;

  @NonNull
  public final ImageButton profileButton;

  @NonNull
  public final LinearLayout receivedCard;

  @NonNull
  public final TextView receivedValue;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final MaterialButton selectionCancelButton;

  @NonNull
  public final TextView selectionCountText;

  @NonNull
  public final MaterialButton selectionDeleteButton;

  @NonNull
  public final MaterialButton selectionSelectAllButton;

  @NonNull
  public final CardView setupCard;

  @NonNull
  public final TextView setupMessageText;

  @NonNull
  public final MaterialButton setupPayButton;

  @NonNull
  public final Button setupSettingsButton;

  @NonNull
  public final TextView setupTitleText;

  @NonNull
  public final TextView spendingTitle;

  @NonNull
  public final LinearLayout spentCard;

  @NonNull
  public final TextView spentValue;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView todaySpentSummary;

  @NonNull
  public final RecyclerView transactionList;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull TextView activeFiltersText, @NonNull AppCompatImageButton addButton,
      @NonNull View addButtonShadow, @NonNull TextView approvalBadge,
      @NonNull ImageButton approvalButton, @NonNull LinearLayout balanceCard,
      @NonNull TextView balanceValue, @NonNull LinearLayout bottomNav,
      @NonNull NestedScrollView dashboardContent,
      @NonNull IncludeDashboardShimmerBinding dashboardShimmer, @NonNull TextView detailsButton,
      @NonNull Button emptyAddButton, @NonNull TextView emptyState, @NonNull TextView greetingText,
      @NonNull LinearLayout headerBar, @NonNull DonutChartView homeExpenseChart,
      @NonNull TextView homeSpentLabel, @NonNull LinearLayout legendGrid,
      @NonNull LinearLayout mainColumn, @NonNull LinearLayout navHome,
      @NonNull LinearLayout navReport, @NonNull LinearLayout navSettings,
      @NonNull TextView netValue, @NonNull TextView periodMonth, @NonNull TextView periodWeek,
      @NonNull TextView periodYear, @NonNull ImageButton profileButton,
      @NonNull LinearLayout receivedCard, @NonNull TextView receivedValue,
      @NonNull EditText searchInput, @NonNull LinearLayout selectionBar,
      @NonNull MaterialButton selectionCancelButton, @NonNull TextView selectionCountText,
      @NonNull MaterialButton selectionDeleteButton,
      @NonNull MaterialButton selectionSelectAllButton, @NonNull CardView setupCard,
      @NonNull TextView setupMessageText, @NonNull MaterialButton setupPayButton,
      @NonNull Button setupSettingsButton, @NonNull TextView setupTitleText,
      @NonNull TextView spendingTitle, @NonNull LinearLayout spentCard,
      @NonNull TextView spentValue, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView todaySpentSummary, @NonNull RecyclerView transactionList) {
    this.rootView = rootView;
    this.activeFiltersText = activeFiltersText;
    this.addButton = addButton;
    this.addButtonShadow = addButtonShadow;
    this.approvalBadge = approvalBadge;
    this.approvalButton = approvalButton;
    this.balanceCard = balanceCard;
    this.balanceValue = balanceValue;
    this.bottomNav = bottomNav;
    this.dashboardContent = dashboardContent;
    this.dashboardShimmer = dashboardShimmer;
    this.detailsButton = detailsButton;
    this.emptyAddButton = emptyAddButton;
    this.emptyState = emptyState;
    this.greetingText = greetingText;
    this.headerBar = headerBar;
    this.homeExpenseChart = homeExpenseChart;
    this.homeSpentLabel = homeSpentLabel;
    this.legendGrid = legendGrid;
    this.mainColumn = mainColumn;
    this.navHome = navHome;
    this.navReport = navReport;
    this.navSettings = navSettings;
    this.netValue = netValue;
    this.periodMonth = periodMonth;
    this.periodWeek = periodWeek;
    this.periodYear = periodYear;
    this.profileButton = profileButton;
    this.receivedCard = receivedCard;
    this.receivedValue = receivedValue;
    this.searchInput = searchInput;
    this.selectionBar = selectionBar;
    this.selectionCancelButton = selectionCancelButton;
    this.selectionCountText = selectionCountText;
    this.selectionDeleteButton = selectionDeleteButton;
    this.selectionSelectAllButton = selectionSelectAllButton;
    this.setupCard = setupCard;
    this.setupMessageText = setupMessageText;
    this.setupPayButton = setupPayButton;
    this.setupSettingsButton = setupSettingsButton;
    this.setupTitleText = setupTitleText;
    this.spendingTitle = spendingTitle;
    this.spentCard = spentCard;
    this.spentValue = spentValue;
    this.swipeRefresh = swipeRefresh;
    this.todaySpentSummary = todaySpentSummary;
    this.transactionList = transactionList;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the root passed to bind, not a fresh lookup, so repeated calls give the same
    // instance.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false. The root is inflated without layout params from any parent
    // and is left detached; the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, even when the caller asked to attach. A non-null
    // parent still supplies the layout params for the root. Attaching is then done by hand on the
    // next lines, so the root returned by inflate is the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it.
    // The view is added before bind runs, so a bind failure leaves it already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing child makes bind throw here, so inflate either returns a complete binding or
    // propagates that NullPointerException.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is reassigned just before each lookup. When a check breaks out, id still holds the id
    // that failed, and the code after the block turns it into a name. The lookups run in a fixed
    // order and stop at the first null. For example, if both addButton and searchInput are
    // missing, only addButton is reported.
    missingId: {
      id = R.id.activeFiltersText;
      // findChildViewById searches the views below rootView and returns null when none has the id.
      // Its generic return type is inferred from the local variable, so a view of an unrelated
      // class under this id fails with a ClassCastException on assignment rather than with the
      // missing-view error.
      TextView activeFiltersText = ViewBindings.findChildViewById(rootView, id);
      if (activeFiltersText == null) {
        break missingId;
      }

      id = R.id.addButton;
      AppCompatImageButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.addButtonShadow;
      View addButtonShadow = ViewBindings.findChildViewById(rootView, id);
      if (addButtonShadow == null) {
        break missingId;
      }

      id = R.id.approvalBadge;
      TextView approvalBadge = ViewBindings.findChildViewById(rootView, id);
      if (approvalBadge == null) {
        break missingId;
      }

      id = R.id.approvalButton;
      ImageButton approvalButton = ViewBindings.findChildViewById(rootView, id);
      if (approvalButton == null) {
        break missingId;
      }

      id = R.id.balanceCard;
      LinearLayout balanceCard = ViewBindings.findChildViewById(rootView, id);
      if (balanceCard == null) {
        break missingId;
      }

      id = R.id.balanceValue;
      TextView balanceValue = ViewBindings.findChildViewById(rootView, id);
      if (balanceValue == null) {
        break missingId;
      }

      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.dashboardContent;
      NestedScrollView dashboardContent = ViewBindings.findChildViewById(rootView, id);
      if (dashboardContent == null) {
        break missingId;
      }

      id = R.id.dashboardShimmer;
      // Looked up as plain View because the include is handled as its own binding on the following
      // lines, not as a single widget.
      View dashboardShimmer = ViewBindings.findChildViewById(rootView, id);
      if (dashboardShimmer == null) {
        break missingId;
      }
      // Building the nested binding relies on IncludeDashboardShimmerBinding.bind, which receives
      // the include's root view. Whatever it requires of its own children is checked there, after
      // the outer lookups before it have already succeeded.
      IncludeDashboardShimmerBinding binding_dashboardShimmer = IncludeDashboardShimmerBinding.bind(dashboardShimmer);

      id = R.id.detailsButton;
      TextView detailsButton = ViewBindings.findChildViewById(rootView, id);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.emptyAddButton;
      Button emptyAddButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyAddButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.greetingText;
      TextView greetingText = ViewBindings.findChildViewById(rootView, id);
      if (greetingText == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.homeExpenseChart;
      // Same lookup as the others, but the inferred type is the app's chart class.
      DonutChartView homeExpenseChart = ViewBindings.findChildViewById(rootView, id);
      if (homeExpenseChart == null) {
        break missingId;
      }

      id = R.id.homeSpentLabel;
      TextView homeSpentLabel = ViewBindings.findChildViewById(rootView, id);
      if (homeSpentLabel == null) {
        break missingId;
      }

      id = R.id.legendGrid;
      LinearLayout legendGrid = ViewBindings.findChildViewById(rootView, id);
      if (legendGrid == null) {
        break missingId;
      }

      id = R.id.mainColumn;
      LinearLayout mainColumn = ViewBindings.findChildViewById(rootView, id);
      if (mainColumn == null) {
        break missingId;
      }

      id = R.id.navHome;
      LinearLayout navHome = ViewBindings.findChildViewById(rootView, id);
      if (navHome == null) {
        break missingId;
      }

      id = R.id.navReport;
      LinearLayout navReport = ViewBindings.findChildViewById(rootView, id);
      if (navReport == null) {
        break missingId;
      }

      id = R.id.navSettings;
      LinearLayout navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.netValue;
      TextView netValue = ViewBindings.findChildViewById(rootView, id);
      if (netValue == null) {
        break missingId;
      }

      id = R.id.periodMonth;
      TextView periodMonth = ViewBindings.findChildViewById(rootView, id);
      if (periodMonth == null) {
        break missingId;
      }

      id = R.id.periodWeek;
      TextView periodWeek = ViewBindings.findChildViewById(rootView, id);
      if (periodWeek == null) {
        break missingId;
      }

      id = R.id.periodYear;
      TextView periodYear = ViewBindings.findChildViewById(rootView, id);
      if (periodYear == null) {
        break missingId;
      }

      id = R.id.profileButton;
      ImageButton profileButton = ViewBindings.findChildViewById(rootView, id);
      if (profileButton == null) {
        break missingId;
      }

      id = R.id.receivedCard;
      LinearLayout receivedCard = ViewBindings.findChildViewById(rootView, id);
      if (receivedCard == null) {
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

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.selectionCancelButton;
      MaterialButton selectionCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionCancelButton == null) {
        break missingId;
      }

      id = R.id.selectionCountText;
      TextView selectionCountText = ViewBindings.findChildViewById(rootView, id);
      if (selectionCountText == null) {
        break missingId;
      }

      id = R.id.selectionDeleteButton;
      MaterialButton selectionDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionDeleteButton == null) {
        break missingId;
      }

      id = R.id.selectionSelectAllButton;
      MaterialButton selectionSelectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (selectionSelectAllButton == null) {
        break missingId;
      }

      id = R.id.setupCard;
      CardView setupCard = ViewBindings.findChildViewById(rootView, id);
      if (setupCard == null) {
        break missingId;
      }

      id = R.id.setupMessageText;
      TextView setupMessageText = ViewBindings.findChildViewById(rootView, id);
      if (setupMessageText == null) {
        break missingId;
      }

      id = R.id.setupPayButton;
      MaterialButton setupPayButton = ViewBindings.findChildViewById(rootView, id);
      if (setupPayButton == null) {
        break missingId;
      }

      id = R.id.setupSettingsButton;
      Button setupSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (setupSettingsButton == null) {
        break missingId;
      }

      id = R.id.setupTitleText;
      TextView setupTitleText = ViewBindings.findChildViewById(rootView, id);
      if (setupTitleText == null) {
        break missingId;
      }

      id = R.id.spendingTitle;
      TextView spendingTitle = ViewBindings.findChildViewById(rootView, id);
      if (spendingTitle == null) {
        break missingId;
      }

      id = R.id.spentCard;
      LinearLayout spentCard = ViewBindings.findChildViewById(rootView, id);
      if (spentCard == null) {
        break missingId;
      }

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

      id = R.id.todaySpentSummary;
      TextView todaySpentSummary = ViewBindings.findChildViewById(rootView, id);
      if (todaySpentSummary == null) {
        break missingId;
      }

      id = R.id.transactionList;
      // Last lookup. Once it passes, all 46 child views and the nested binding are in hand.
      RecyclerView transactionList = ViewBindings.findChildViewById(rootView, id);
      if (transactionList == null) {
        break missingId;
      }

      // The cast to CoordinatorLayout happens only on this success path, after all children are
      // found. A layout whose root is another class would fail here with a ClassCastException, not
      // with the missing-view message.
      return new ActivityMainBinding((CoordinatorLayout) rootView, activeFiltersText, addButton,
          addButtonShadow, approvalBadge, approvalButton, balanceCard, balanceValue, bottomNav,
          dashboardContent, binding_dashboardShimmer, detailsButton, emptyAddButton, emptyState,
          greetingText, headerBar, homeExpenseChart, homeSpentLabel, legendGrid, mainColumn,
          navHome, navReport, navSettings, netValue, periodMonth, periodWeek, periodYear,
          profileButton, receivedCard, receivedValue, searchInput, selectionBar,
          selectionCancelButton, selectionCountText, selectionDeleteButton, selectionSelectAllButton,
          setupCard, setupMessageText, setupPayButton, setupSettingsButton, setupTitleText,
          spendingTitle, spentCard, spentValue, swipeRefresh, todaySpentSummary, transactionList);
    }
    // Turns the numeric id into its full resource name, of the form package:id/entry. For example,
    // a missing transactionList is reported with a name ending in id/transactionList instead of a
    // bare integer. rootView must be attached to resources, since getResources is called on it.
    String missingId = rootView.getResources().getResourceName(id);
    // Only reached by a break out of the labeled block. Callers of bind and inflate see a
    // NullPointerException whose message carries the resolved name, such as "Missing required view
    // with ID: " followed by the package:id/entry name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
