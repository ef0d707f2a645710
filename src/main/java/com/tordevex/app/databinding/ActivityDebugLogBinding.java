/*
 * Gives the debug log screen typed, non-null references to its toolbar, its three action buttons
 * and the scrolling text view that shows the log. The inflate methods inflate
 * R.layout.activity_debug_log and hand the root to bind. bind looks up each of the six views under
 * that root and builds the binding only when all of them are present.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tordevex.app.R;

public final class ActivityDebugLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this, after all six lookups succeed. btnClear, btnCopy and btnRefresh share a
   * type, so their argument order must match the call in bind.
   */
  private ActivityDebugLogBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnCopy, @NonNull MaterialButton btnRefresh,
      @NonNull ScrollView logScroll, @NonNull TextView logText,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnCopy = btnCopy;
    this.btnRefresh = btnRefresh;
    this.logScroll = logScroll;
    this.logText = logText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDebugLogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_debug_log, parent, false);
    // The view is added to parent here rather than by the inflater, so bind always receives the
    // inflated root itself and not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugLogBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // On a failed lookup, the break leaves id set to that view's id, which the code after the
    // block turns into a resource name.
    missingId: {
      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.logScroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the bound root to be a LinearLayout, as the top of this layout is;
      // another root type throws a ClassCastException.
      return new ActivityDebugLogBinding((LinearLayout) rootView, btnClear, btnCopy, btnRefresh,
          logScroll, logText, toolbar);
    }
    // For example, a missing copy button is reported as "com.tordevex.app:id/btnCopy".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
