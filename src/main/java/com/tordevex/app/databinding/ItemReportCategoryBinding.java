/*
 * Keeps direct references to the views of the report category card, so a caller can fill in the
 * amount, progress bar, meta text, name and color dot without looking each one up again. Both
 * inflate overloads end in bind. bind finds every child by ID and then either builds the immutable
 * holder or throws, naming the first ID it could not find. getRoot returns the card, which is then
 * used as the item's view.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.tordevex.app.R;

public final class ItemReportCategoryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView categoryAmount;

  @NonNull
  public final ProgressBar categoryBar;

  @NonNull
  public final TextView categoryMeta;

  @NonNull
  public final TextView categoryName;

  @NonNull
  public final View colorDot;

  private ItemReportCategoryBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView categoryAmount, @NonNull ProgressBar categoryBar,
      @NonNull TextView categoryMeta, @NonNull TextView categoryName, @NonNull View colorDot) {
    this.rootView = rootView;
    this.categoryAmount = categoryAmount;
    this.categoryBar = categoryBar;
    this.categoryMeta = categoryMeta;
    this.categoryName = categoryName;
    this.colorDot = colorDot;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReportCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the root gets no LayoutParams from a parent and stays
    // detached until the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReportCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the root itself rather than the
    // parent. bind needs that root, and any attaching happens separately below.
    View root = inflater.inflate(R.layout.item_report_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReportCategoryBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.categoryAmount;
      TextView categoryAmount = ViewBindings.findChildViewById(rootView, id);
      if (categoryAmount == null) {
        break missingId;
      }

      id = R.id.categoryBar;
      ProgressBar categoryBar = ViewBindings.findChildViewById(rootView, id);
      if (categoryBar == null) {
        break missingId;
      }

      id = R.id.categoryMeta;
      TextView categoryMeta = ViewBindings.findChildViewById(rootView, id);
      if (categoryMeta == null) {
        break missingId;
      }

      id = R.id.categoryName;
      TextView categoryName = ViewBindings.findChildViewById(rootView, id);
      if (categoryName == null) {
        break missingId;
      }

      id = R.id.colorDot;
      View colorDot = ViewBindings.findChildViewById(rootView, id);
      if (colorDot == null) {
        break missingId;
      }

      // This cast only succeeds if the layout's root is a MaterialCardView; any other root type
      // fails here with a ClassCastException.
      return new ItemReportCategoryBinding((MaterialCardView) rootView, categoryAmount,
          categoryBar, categoryMeta, categoryName, colorDot);
    }
    // This line is reached only through a break, so id still holds the ID that failed. For
    // example, if categoryAmount is found but categoryBar is not, the message ends with
    // categoryBar's resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
