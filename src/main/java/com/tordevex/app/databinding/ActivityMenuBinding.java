/*
 * Holds typed references to the views of the activity_menu layout, so callers can use them without
 * doing their own lookups. A caller either uses one of the inflate overloads, both of which end in
 * bind, or passes an already inflated root straight to bind. bind looks up fifteen required views
 * under that root. It either builds the object from all of them or throws an exception naming the
 * first one it could not find. A built object holds only final references to those views, and
 * getRoot returns the LinearLayout the lookups ran against.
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

/**
 * Implementing ViewBinding means code written against that interface can reach this layout's root
 * through getRoot.
 */
public final class ActivityMenuBinding implements ViewBinding {
  /**
   * This is the root the lookups in bind were made from. bind casts it to LinearLayout, so the
   * layout's top-level element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public view field is assigned once from bind's lookups and is never null in a built
   * object, because bind throws before construction if any lookup fails.
   */
  @NonNull
  public final MaterialCardView checkUpdateRow;

  @NonNull
  public final MaterialCardView contactSupportRow;

  @NonNull
  public final MaterialCardView debugLogsRow;

  @NonNull
  public final TextView longPressHint;

  @NonNull
  public final MaterialCardView longPressRow;

  @NonNull
  public final TextView menuGreeting;

  @NonNull
  public final TextView menuStatus;

  @NonNull
  public final TextView reviewBadge;

  @NonNull
  public final TextView reviewHint;

  @NonNull
  public final MaterialCardView reviewRow;

  @NonNull
  public final MaterialCardView settingsRow;

  @NonNull
  public final MaterialCardView syncRow;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final MaterialCardView voiceRow;

  /**
   * The constructor is private, so bind is the only way to create an instance, which keeps the
   * non-null guarantee on every field.
   */
  private ActivityMenuBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView checkUpdateRow, @NonNull MaterialCardView contactSupportRow,
      @NonNull MaterialCardView debugLogsRow, @NonNull TextView longPressHint,
      @NonNull MaterialCardView longPressRow, @NonNull TextView menuGreeting,
      @NonNull TextView menuStatus, @NonNull TextView reviewBadge, @NonNull TextView reviewHint,
      @NonNull MaterialCardView reviewRow, @NonNull MaterialCardView settingsRow,
      @NonNull MaterialCardView syncRow, @NonNull MaterialToolbar toolbar,
      @NonNull TextView versionText, @NonNull MaterialCardView voiceRow) {
    this.rootView = rootView;
    this.checkUpdateRow = checkUpdateRow;
    this.contactSupportRow = contactSupportRow;
    this.debugLogsRow = debugLogsRow;
    this.longPressHint = longPressHint;
    this.longPressRow = longPressRow;
    this.menuGreeting = menuGreeting;
    this.menuStatus = menuStatus;
    this.reviewBadge = reviewBadge;
    this.reviewHint = reviewHint;
    this.reviewRow = reviewRow;
    this.settingsRow = settingsRow;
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
   * This shortcut passes no parent, so the inflated root gets no layout params from a container
   * and is not attached anywhere.
   */
  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent as true requires a non-null parent, since parent.addView is called on
   * it directly.
   */
  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, even when attachment is requested, so the inflater returns the
    // layout's own root rather than the parent. The parent only supplies layout params, and the
    // add happens by hand below.
    View root = inflater.inflate(R.layout.activity_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Either way the lookups run on the inflated root, so a layout that lacks one of the ids fails
    // here rather than later at first use.
    return bind(root);
  }

  @NonNull
  public static ActivityMenuBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // The label lets any failed lookup jump past the constructor call, while id keeps the value of
    // the lookup that failed. For example, if both debugLogsRow and voiceRow were absent, the jump
    // happens at debugLogsRow because the checks run in this fixed order, so that is the only name
    // reported.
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

      id = R.id.debugLogsRow;
      MaterialCardView debugLogsRow = ViewBindings.findChildViewById(rootView, id);
      if (debugLogsRow == null) {
        break missingId;
      }

      id = R.id.longPressHint;
      TextView longPressHint = ViewBindings.findChildViewById(rootView, id);
      if (longPressHint == null) {
        break missingId;
      }

      id = R.id.longPressRow;
      MaterialCardView longPressRow = ViewBindings.findChildViewById(rootView, id);
      if (longPressRow == null) {
        break missingId;
      }

      id = R.id.menuGreeting;
      TextView menuGreeting = ViewBindings.findChildViewById(rootView, id);
      if (menuGreeting == null) {
        break missingId;
      }

      id = R.id.menuStatus;
      TextView menuStatus = ViewBindings.findChildViewById(rootView, id);
      if (menuStatus == null) {
        break missingId;
      }

      id = R.id.reviewBadge;
      TextView reviewBadge = ViewBindings.findChildViewById(rootView, id);
      if (reviewBadge == null) {
        break missingId;
      }

      id = R.id.reviewHint;
      TextView reviewHint = ViewBindings.findChildViewById(rootView, id);
      if (reviewHint == null) {
        break missingId;
      }

      id = R.id.reviewRow;
      MaterialCardView reviewRow = ViewBindings.findChildViewById(rootView, id);
      if (reviewRow == null) {
        break missingId;
      }

      id = R.id.settingsRow;
      MaterialCardView settingsRow = ViewBindings.findChildViewById(rootView, id);
      if (settingsRow == null) {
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

      // This is reached only when all fifteen lookups succeeded. The cast still throws
      // ClassCastException if rootView is not a LinearLayout.
      return new ActivityMenuBinding((LinearLayout) rootView, checkUpdateRow, contactSupportRow,
          debugLogsRow, longPressHint, longPressRow, menuGreeting, menuStatus, reviewBadge,
          reviewHint, reviewRow, settingsRow, syncRow, toolbar, versionText, voiceRow);
    }
    // id comes from R, so it resolves to a full name such as "com.tordevex.app:id/toolbar" even
    // though the view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing NullPointerException, rather than returning null, is the only failure signal, so
    // callers never receive a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
