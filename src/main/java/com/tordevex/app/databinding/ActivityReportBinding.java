/*
 * Wraps the activity_report layout in an object with a final field for each of its twelve required
 * views; one of those fields is itself a binding for an included layout. The inflate overloads
 * inflate the layout and pass its root to bind. bind looks up each view under that root in a fixed
 * order, wraps the included one with IncludeReportShimmerBinding.bind, and throws naming the first
 * id it cannot find. The constructor runs only when every step succeeds, so a caller gets either
 * all views or none.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordevex.app.DonutChartView;
import com.tordevex.app.R;

public final class ActivityReportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final TextView categoryEmpty;

  @NonNull
  public final RecyclerView categoryList;

  /**
   * The two chart fields use DonutChartView from the app package. Their lookups cast to that type,
   * so the layout must place that class under these ids.
   */
  @NonNull
  public final DonutChartView expenseChart;

  @NonNull
  public final TextView expenseTotalText;

  /**
   * fromDateButton and toDateButton are declared as TextView, not Button, so only TextView members
   * are reachable through them.
   */
  @NonNull
  public final TextView fromDateButton;

  @NonNull
  public final DonutChartView incomeChart;

  @NonNull
  public final TextView incomeTotalText;

  @NonNull
  public final LinearLayout reportHeader;

  /**
   * This field holds the binding of an included layout rather than a View; that layout's own views
   * are reached through this object.
   */
  @NonNull
  public final IncludeReportShimmerBinding reportShimmer;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView toDateButton;

  /**
   * bind passes the wrapped include binding for reportShimmer, never the raw View it found.
   */
  private ActivityReportBinding(@NonNull LinearLayout rootView, @NonNull ImageButton backButton,
      @NonNull TextView categoryEmpty, @NonNull RecyclerView categoryList,
      @NonNull DonutChartView expenseChart, @NonNull TextView expenseTotalText,
      @NonNull TextView fromDateButton, @NonNull DonutChartView incomeChart,
      @NonNull TextView incomeTotalText, @NonNull LinearLayout reportHeader,
      @NonNull IncludeReportShimmerBinding reportShimmer, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView toDateButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.categoryEmpty = categoryEmpty;
    this.categoryList = categoryList;
    this.expenseChart = expenseChart;
    this.expenseTotalText = expenseTotalText;
    this.fromDateButton = fromDateButton;
    this.incomeChart = incomeChart;
    this.incomeTotalText = incomeTotalText;
    this.reportHeader = reportHeader;
    this.reportShimmer = reportShimmer;
    this.swipeRefresh = swipeRefresh;
    this.toDateButton = toDateButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Requesting attachment needs a non-null parent for addView. Without attachment, the parent, if
   * any, only shapes the root's layout params.
   */
  @NonNull
  public static ActivityReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_report, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReportBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // Lookups run in name order from backButton to toDateButton. If both categoryList and
    // toDateButton were missing, the exit happens at categoryList and that id is the one reported.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.categoryEmpty;
      TextView categoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (categoryEmpty == null) {
        break missingId;
      }

      id = R.id.categoryList;
      RecyclerView categoryList = ViewBindings.findChildViewById(rootView, id);
      if (categoryList == null) {
        break missingId;
      }

      id = R.id.expenseChart;
      DonutChartView expenseChart = ViewBindings.findChildViewById(rootView, id);
      if (expenseChart == null) {
        break missingId;
      }

      id = R.id.expenseTotalText;
      TextView expenseTotalText = ViewBindings.findChildViewById(rootView, id);
      if (expenseTotalText == null) {
        break missingId;
      }

      id = R.id.fromDateButton;
      TextView fromDateButton = ViewBindings.findChildViewById(rootView, id);
      if (fromDateButton == null) {
        break missingId;
      }

      id = R.id.incomeChart;
      DonutChartView incomeChart = ViewBindings.findChildViewById(rootView, id);
      if (incomeChart == null) {
        break missingId;
      }

      id = R.id.incomeTotalText;
      TextView incomeTotalText = ViewBindings.findChildViewById(rootView, id);
      if (incomeTotalText == null) {
        break missingId;
      }

      id = R.id.reportHeader;
      LinearLayout reportHeader = ViewBindings.findChildViewById(rootView, id);
      if (reportHeader == null) {
        break missingId;
      }

      id = R.id.reportShimmer;
      // The include is found as a plain View because all that is needed here is a root to hand to
      // the nested bind.
      View reportShimmer = ViewBindings.findChildViewById(rootView, id);
      if (reportShimmer == null) {
        break missingId;
      }
      // This runs before the remaining lookups, so an exception thrown by the nested bind
      // propagates directly, ahead of any check on swipeRefresh or toDateButton, and does not pass
      // through the missingId exit.
      IncludeReportShimmerBinding binding_reportShimmer = IncludeReportShimmerBinding.bind(reportShimmer);

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.toDateButton;
      TextView toDateButton = ViewBindings.findChildViewById(rootView, id);
      if (toDateButton == null) {
        break missingId;
      }

      // The constructor takes the nested binding in place of the View. The LinearLayout cast on
      // rootView can still throw if the root is of another type.
      return new ActivityReportBinding((LinearLayout) rootView, backButton, categoryEmpty,
          categoryList, expenseChart, expenseTotalText, fromDateButton, incomeChart,
          incomeTotalText, reportHeader, binding_reportShimmer, swipeRefresh, toDateButton);
    }
    // Resolves the numeric id left by the failed lookup into the name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
