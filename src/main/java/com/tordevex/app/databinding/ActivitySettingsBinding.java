/*
 * Connects the views of the activity_settings layout to typed fields, so callers reach them
 * without repeated lookups. A caller either inflates the layout through an inflate overload, which
 * hands the new root to bind, or passes an already inflated root straight to bind. bind looks up
 * all twelve child views by ID and stops at the first one that is absent. It builds the object
 * only after every lookup succeeds, so each public field is set once and never null.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.tordevex.app.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the layout, kept private and returned only through getRoot, which narrows the
   * ViewBinding return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView checkUpdateRow;

  @NonNull
  public final MaterialCardView contactSupportRow;

  @NonNull
  public final TextView copyrightText;

  @NonNull
  public final MaterialCardView debugLogsRow;

  @NonNull
  public final MaterialCardView longPressRow;

  @NonNull
  public final MaterialCardView reportBugRow;

  @NonNull
  public final MaterialCardView requestFeatureRow;

  @NonNull
  public final LinearLayout settingsList;

  @NonNull
  public final MaterialCardView syncRow;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final MaterialCardView voiceRow;

  /**
   * Private, so instances come only from bind, which has already checked that each argument
   * exists; the constructor only stores the references and checks nothing itself.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView checkUpdateRow, @NonNull MaterialCardView contactSupportRow,
      @NonNull TextView copyrightText, @NonNull MaterialCardView debugLogsRow,
      @NonNull MaterialCardView longPressRow, @NonNull MaterialCardView reportBugRow,
      @NonNull MaterialCardView requestFeatureRow, @NonNull LinearLayout settingsList,
      @NonNull MaterialCardView syncRow, @NonNull MaterialToolbar toolbar,
      @NonNull TextView versionText, @NonNull MaterialCardView voiceRow) {
    this.rootView = rootView;
    this.checkUpdateRow = checkUpdateRow;
    this.contactSupportRow = contactSupportRow;
    this.copyrightText = copyrightText;
    this.debugLogsRow = debugLogsRow;
    this.longPressRow = longPressRow;
    this.reportBugRow = reportBugRow;
    this.requestFeatureRow = requestFeatureRow;
    this.settingsList = settingsList;
    this.syncRow = syncRow;
    this.toolbar = toolbar;
    this.versionText = versionText;
    this.voiceRow = voiceRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and attachToParent false, so the inflater
   * has no parent from which to build layout params for the root.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the inflater returns the layout's own root
    // rather than the parent; a non-null parent still lets it create matching layout params for
    // that root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching is done by hand here instead of by the inflater; parent must be non-null whenever
    // attachToParent is true, because it is dereferenced directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Takes a root the caller already holds and checks views in the fixed order below; the root must
   * be a LinearLayout for the final cast to succeed.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the ID of the first missing view.
    int id;
    // Each failed lookup leaves id holding the view just tried and jumps past the return to the
    // throw below; reaching the return means all twelve lookups succeeded.
    missingId: {
      id = R.id.checkUpdateRow;
      MaterialCardView checkUpdateRow = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateRow == null) {
        break missingId;
      }

      id = R.id.contactSupportRow;
      MaterialCardView contactSupportRow = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportRow == null) {
        break missingId;
      }

      id = R.id.copyrightText;
      TextView copyrightText = ViewBindings.findChildViewById(rootView, id);
      if (copyrightText == null) {
        break missingId;
      }

      id = R.id.debugLogsRow;
      MaterialCardView debugLogsRow = ViewBindings.findChildViewById(rootView, id);
      if (debugLogsRow == null) {
        break missingId;
      }

      id = R.id.longPressRow;
      MaterialCardView longPressRow = ViewBindings.findChildViewById(rootView, id);
      if (longPressRow == null) {
        break missingId;
      }

      id = R.id.reportBugRow;
      MaterialCardView reportBugRow = ViewBindings.findChildViewById(rootView, id);
      if (reportBugRow == null) {
        break missingId;
      }

      id = R.id.requestFeatureRow;
      MaterialCardView requestFeatureRow = ViewBindings.findChildViewById(rootView, id);
      if (requestFeatureRow == null) {
        break missingId;
      }

      id = R.id.settingsList;
      LinearLayout settingsList = ViewBindings.findChildViewById(rootView, id);
      if (settingsList == null) {
        break missingId;
      }

      id = R.id.syncRow;
      MaterialCardView syncRow = ViewBindings.findChildViewById(rootView, id);
      if (syncRow == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.voiceRow;
      MaterialCardView voiceRow = ViewBindings.findChildViewById(rootView, id);
      if (voiceRow == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, checkUpdateRow,
          contactSupportRow, copyrightText, debugLogsRow, longPressRow, reportBugRow,
          requestFeatureRow, settingsList, syncRow, toolbar, versionText, voiceRow);
    }
    // Example: if only syncRow is missing, the first eight lookups pass and id holds R.id.syncRow
    // at the break. The message then ends with that ID's full resource name, and toolbar,
    // versionText and voiceRow are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
