/*
 * Binds the 31 required child views of the dialog_expense_detail layout to typed public fields.
 * These include the amount, date, payee, UPI, SMS and comment texts with their rows and labels,
 * the approve and reject review buttons, the delete, edit, invoice and share actions, an
 * unapproved banner and a scroll container. Both inflate overloads end in bind, which looks up
 * every child by ID, casts each to its field's type, and builds the object only when all are
 * present. A single missing view makes bind throw NullPointerException naming it, so the layout
 * cannot leave out any of these views.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tordevex.app.MaxHeightScrollView;
import com.tordevex.app.R;

public final class DialogExpenseDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detailAmount;

  @NonNull
  public final MaterialButton detailApproveButton;

  @NonNull
  public final TextView detailCategory;

  /**
   * Typed as plain View, so only View methods such as background or visibility changes are
   * available without a cast.
   */
  @NonNull
  public final View detailCategoryDot;

  @NonNull
  public final LinearLayout detailCategoryRow;

  @NonNull
  public final ImageButton detailCloseButton;

  @NonNull
  public final TextView detailComment;

  @NonNull
  public final TextView detailCommentLabel;

  @NonNull
  public final TextView detailDate;

  /**
   * Though named as a button, this is a LinearLayout, as are the edit, invoice and share actions.
   * Only ViewGroup methods apply to it, not button ones such as setText.
   */
  @NonNull
  public final LinearLayout detailDeleteButton;

  @NonNull
  public final LinearLayout detailEditButton;

  @NonNull
  public final LinearLayout detailInvoiceButton;

  @NonNull
  public final TextView detailPayee;

  /**
   * This label is a LinearLayout, unlike detailCommentLabel and detailSmsLabel, which are
   * TextViews, so it has no setText; the same holds for detailUpiLabel.
   */
  @NonNull
  public final LinearLayout detailPayeeLabel;

  @NonNull
  public final TextView detailPayment;

  @NonNull
  public final LinearLayout detailPaymentRow;

  @NonNull
  public final TextView detailPerson;

  @NonNull
  public final LinearLayout detailPersonRow;

  @NonNull
  public final MaterialButton detailRejectButton;

  @NonNull
  public final LinearLayout detailReviewActions;

  @NonNull
  public final MaxHeightScrollView detailScroll;

  @NonNull
  public final LinearLayout detailShareButton;

  @NonNull
  public final TextView detailSms;

  @NonNull
  public final TextView detailSmsLabel;

  @NonNull
  public final TextView detailSource;

  @NonNull
  public final LinearLayout detailSourceRow;

  @NonNull
  public final TextView detailTitle;

  @NonNull
  public final TextView detailTypeBadge;

  @NonNull
  public final LinearLayout detailUnapprovedBanner;

  @NonNull
  public final TextView detailUpi;

  @NonNull
  public final LinearLayout detailUpiLabel;

  /**
   * The 31 parameters follow field order, and many share a type (fourteen TextViews and twelve
   * LinearLayouts). An argument placed in the wrong slot would still compile but bind, for
   * example, detailPayee to the payment text.
   */
  private DialogExpenseDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView detailAmount, @NonNull MaterialButton detailApproveButton,
      @NonNull TextView detailCategory, @NonNull View detailCategoryDot,
      @NonNull LinearLayout detailCategoryRow, @NonNull ImageButton detailCloseButton,
      @NonNull TextView detailComment, @NonNull TextView detailCommentLabel,
      @NonNull TextView detailDate, @NonNull LinearLayout detailDeleteButton,
      @NonNull LinearLayout detailEditButton, @NonNull LinearLayout detailInvoiceButton,
      @NonNull TextView detailPayee, @NonNull LinearLayout detailPayeeLabel,
      @NonNull TextView detailPayment, @NonNull LinearLayout detailPaymentRow,
      @NonNull TextView detailPerson, @NonNull LinearLayout detailPersonRow,
      @NonNull MaterialButton detailRejectButton, @NonNull LinearLayout detailReviewActions,
      @NonNull MaxHeightScrollView detailScroll, @NonNull LinearLayout detailShareButton,
      @NonNull TextView detailSms, @NonNull TextView detailSmsLabel,
      @NonNull TextView detailSource, @NonNull LinearLayout detailSourceRow,
      @NonNull TextView detailTitle, @NonNull TextView detailTypeBadge,
      @NonNull LinearLayout detailUnapprovedBanner, @NonNull TextView detailUpi,
      @NonNull LinearLayout detailUpiLabel) {
    this.rootView = rootView;
    this.detailAmount = detailAmount;
    this.detailApproveButton = detailApproveButton;
    this.detailCategory = detailCategory;
    this.detailCategoryDot = detailCategoryDot;
    this.detailCategoryRow = detailCategoryRow;
    this.detailCloseButton = detailCloseButton;
    this.detailComment = detailComment;
    this.detailCommentLabel = detailCommentLabel;
    this.detailDate = detailDate;
    this.detailDeleteButton = detailDeleteButton;
    this.detailEditButton = detailEditButton;
    this.detailInvoiceButton = detailInvoiceButton;
    this.detailPayee = detailPayee;
    this.detailPayeeLabel = detailPayeeLabel;
    this.detailPayment = detailPayment;
    this.detailPaymentRow = detailPaymentRow;
    this.detailPerson = detailPerson;
    this.detailPersonRow = detailPersonRow;
    this.detailRejectButton = detailRejectButton;
    this.detailReviewActions = detailReviewActions;
    this.detailScroll = detailScroll;
    this.detailShareButton = detailShareButton;
    this.detailSms = detailSms;
    this.detailSmsLabel = detailSmsLabel;
    this.detailSource = detailSource;
    this.detailSourceRow = detailSourceRow;
    this.detailTitle = detailTitle;
    this.detailTypeBadge = detailTypeBadge;
    this.detailUnapprovedBanner = detailUnapprovedBanner;
    this.detailUpi = detailUpi;
    this.detailUpiLabel = detailUpiLabel;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use LinearLayout
   * methods on the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExpenseDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached, so the
    // caller must place getRoot() into a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExpenseDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given with attachToRoot false only so LayoutInflater can derive the root's
    // layout params; attaching, if requested, happens through addView.
    View root = inflater.inflate(R.layout.dialog_expense_detail, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExpenseDetailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing ID is reported.
    int id;
    // The 31 lookups run in alphabetical order of field name and stop at the first null, so at
    // most one missing ID is ever reported per call.
    missingId: {
      id = R.id.detailAmount;
      // findChildViewById is generic, so the cast to TextView happens at this assignment. A view
      // with the right ID but a different class throws ClassCastException here instead of yielding
      // null.
      TextView detailAmount = ViewBindings.findChildViewById(rootView, id);
      if (detailAmount == null) {
        break missingId;
      }

      id = R.id.detailApproveButton;
      MaterialButton detailApproveButton = ViewBindings.findChildViewById(rootView, id);
      if (detailApproveButton == null) {
        break missingId;
      }

      id = R.id.detailCategory;
      TextView detailCategory = ViewBindings.findChildViewById(rootView, id);
      if (detailCategory == null) {
        break missingId;
      }

      id = R.id.detailCategoryDot;
      // Found as a plain View, so any view class carrying this ID satisfies the lookup.
      View detailCategoryDot = ViewBindings.findChildViewById(rootView, id);
      if (detailCategoryDot == null) {
        break missingId;
      }

      id = R.id.detailCategoryRow;
      LinearLayout detailCategoryRow = ViewBindings.findChildViewById(rootView, id);
      if (detailCategoryRow == null) {
        break missingId;
      }

      id = R.id.detailCloseButton;
      ImageButton detailCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (detailCloseButton == null) {
        break missingId;
      }

      id = R.id.detailComment;
      TextView detailComment = ViewBindings.findChildViewById(rootView, id);
      if (detailComment == null) {
        break missingId;
      }

      id = R.id.detailCommentLabel;
      TextView detailCommentLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailCommentLabel == null) {
        break missingId;
      }

      id = R.id.detailDate;
      TextView detailDate = ViewBindings.findChildViewById(rootView, id);
      if (detailDate == null) {
        break missingId;
      }

      id = R.id.detailDeleteButton;
      LinearLayout detailDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (detailDeleteButton == null) {
        break missingId;
      }

      id = R.id.detailEditButton;
      LinearLayout detailEditButton = ViewBindings.findChildViewById(rootView, id);
      if (detailEditButton == null) {
        break missingId;
      }

      id = R.id.detailInvoiceButton;
      LinearLayout detailInvoiceButton = ViewBindings.findChildViewById(rootView, id);
      if (detailInvoiceButton == null) {
        break missingId;
      }

      id = R.id.detailPayee;
      TextView detailPayee = ViewBindings.findChildViewById(rootView, id);
      if (detailPayee == null) {
        break missingId;
      }

      id = R.id.detailPayeeLabel;
      LinearLayout detailPayeeLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailPayeeLabel == null) {
        break missingId;
      }

      id = R.id.detailPayment;
      TextView detailPayment = ViewBindings.findChildViewById(rootView, id);
      if (detailPayment == null) {
        break missingId;
      }

      id = R.id.detailPaymentRow;
      LinearLayout detailPaymentRow = ViewBindings.findChildViewById(rootView, id);
      if (detailPaymentRow == null) {
        break missingId;
      }

      id = R.id.detailPerson;
      TextView detailPerson = ViewBindings.findChildViewById(rootView, id);
      if (detailPerson == null) {
        break missingId;
      }

      id = R.id.detailPersonRow;
      LinearLayout detailPersonRow = ViewBindings.findChildViewById(rootView, id);
      if (detailPersonRow == null) {
        break missingId;
      }

      id = R.id.detailRejectButton;
      MaterialButton detailRejectButton = ViewBindings.findChildViewById(rootView, id);
      if (detailRejectButton == null) {
        break missingId;
      }

      id = R.id.detailReviewActions;
      LinearLayout detailReviewActions = ViewBindings.findChildViewById(rootView, id);
      if (detailReviewActions == null) {
        break missingId;
      }

      id = R.id.detailScroll;
      // The assignment casts to the app's MaxHeightScrollView, so a plain ScrollView with this ID
      // would throw ClassCastException rather than bind.
      MaxHeightScrollView detailScroll = ViewBindings.findChildViewById(rootView, id);
      if (detailScroll == null) {
        break missingId;
      }

      id = R.id.detailShareButton;
      LinearLayout detailShareButton = ViewBindings.findChildViewById(rootView, id);
      if (detailShareButton == null) {
        break missingId;
      }

      id = R.id.detailSms;
      TextView detailSms = ViewBindings.findChildViewById(rootView, id);
      if (detailSms == null) {
        break missingId;
      }

      id = R.id.detailSmsLabel;
      TextView detailSmsLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailSmsLabel == null) {
        break missingId;
      }

      id = R.id.detailSource;
      TextView detailSource = ViewBindings.findChildViewById(rootView, id);
      if (detailSource == null) {
        break missingId;
      }

      id = R.id.detailSourceRow;
      LinearLayout detailSourceRow = ViewBindings.findChildViewById(rootView, id);
      if (detailSourceRow == null) {
        break missingId;
      }

      id = R.id.detailTitle;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      id = R.id.detailTypeBadge;
      TextView detailTypeBadge = ViewBindings.findChildViewById(rootView, id);
      if (detailTypeBadge == null) {
        break missingId;
      }

      id = R.id.detailUnapprovedBanner;
      LinearLayout detailUnapprovedBanner = ViewBindings.findChildViewById(rootView, id);
      if (detailUnapprovedBanner == null) {
        break missingId;
      }

      id = R.id.detailUpi;
      TextView detailUpi = ViewBindings.findChildViewById(rootView, id);
      if (detailUpi == null) {
        break missingId;
      }

      id = R.id.detailUpiLabel;
      // Getting past this last check means all 31 lookups returned non-null views.
      LinearLayout detailUpiLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailUpiLabel == null) {
        break missingId;
      }

      // The root cast throws ClassCastException for a non-LinearLayout root even when every child
      // was found. The argument order must match the constructor's parameter order exactly.
      return new DialogExpenseDetailBinding((LinearLayout) rootView, detailAmount,
          detailApproveButton, detailCategory, detailCategoryDot, detailCategoryRow,
          detailCloseButton, detailComment, detailCommentLabel, detailDate, detailDeleteButton,
          detailEditButton, detailInvoiceButton, detailPayee, detailPayeeLabel, detailPayment,
          detailPaymentRow, detailPerson, detailPersonRow, detailRejectButton, detailReviewActions,
          detailScroll, detailShareButton, detailSms, detailSmsLabel, detailSource, detailSourceRow,
          detailTitle, detailTypeBadge, detailUnapprovedBanner, detailUpi, detailUpiLabel);
    }
    // Example: if detailPayment and detailSms are both missing, lookups stop at detailPayment
    // because it sorts first, id stays R.id.detailPayment, and the message names only that view.
    // detailSms is reported only once detailPayment is present again.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
