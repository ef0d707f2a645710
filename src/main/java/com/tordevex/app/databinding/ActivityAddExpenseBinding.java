/*
 * Holds typed references to the views of the add-expense screen layout: the amount, category,
 * payee, payment-mode, new-category and comment inputs, the income and expense buttons, and the
 * save button. Callers get an instance from one of the inflate methods, which inflate
 * R.layout.activity_add_expense and pass the result to bind, or they call bind on a view inflated
 * elsewhere. bind resolves every id under the given root in a fixed order. It calls the private
 * constructor only once all of them are found, so each public field is non-null for the binding's
 * whole life. getRoot returns the layout's top LinearLayout.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tordevex.app.R;

/**
 * Every field is final and set once in the constructor, so the references never change after bind
 * returns. Adding a view to the layout needs a new field, a constructor parameter and a lookup
 * step in bind.
 */
public final class ActivityAddExpenseBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which the ViewBinding interface requires; it is
   * the same view that was passed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout amountCard;

  @NonNull
  public final EditText amountInput;

  @NonNull
  public final Spinner categorySpinner;

  @NonNull
  public final EditText commentInput;

  @NonNull
  public final MaterialButton expenseButton;

  @NonNull
  public final LinearLayout formRoot;

  @NonNull
  public final TextView heroAmount;

  @NonNull
  public final LinearLayout heroCard;

  @NonNull
  public final MaterialButton incomeButton;

  @NonNull
  public final LinearLayout metaCard;

  @NonNull
  public final EditText newCategoryInput;

  @NonNull
  public final LinearLayout noteCard;

  @NonNull
  public final EditText payeeInput;

  @NonNull
  public final Spinner paymentModeSpinner;

  @NonNull
  public final TextView personHint;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout typeToggle;

  /**
   * Private, so instances come only from bind after every lookup has succeeded. The argument order
   * must match the call in bind, since many parameters share a type and a swap would compile but
   * mix up the views.
   */
  private ActivityAddExpenseBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout amountCard,
      @NonNull EditText amountInput, @NonNull Spinner categorySpinner,
      @NonNull EditText commentInput, @NonNull MaterialButton expenseButton,
      @NonNull LinearLayout formRoot, @NonNull TextView heroAmount,
      @NonNull LinearLayout heroCard, @NonNull MaterialButton incomeButton,
      @NonNull LinearLayout metaCard, @NonNull EditText newCategoryInput,
      @NonNull LinearLayout noteCard, @NonNull EditText payeeInput,
      @NonNull Spinner paymentModeSpinner, @NonNull TextView personHint,
      @NonNull MaterialButton saveButton, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout typeToggle) {
    this.rootView = rootView;
    this.amountCard = amountCard;
    this.amountInput = amountInput;
    this.categorySpinner = categorySpinner;
    this.commentInput = commentInput;
    this.expenseButton = expenseButton;
    this.formRoot = formRoot;
    this.heroAmount = heroAmount;
    this.heroCard = heroCard;
    this.incomeButton = incomeButton;
    this.metaCard = metaCard;
    this.newCategoryInput = newCategoryInput;
    this.noteCard = noteCard;
    this.payeeInput = payeeInput;
    this.paymentModeSpinner = paymentModeSpinner;
    this.personHint = personHint;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
    this.typeToggle = typeToggle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddExpenseBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the new view tree stands alone and no container's layout parameters are
    // applied during inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddExpenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent, when given, only lets the root's
    // layout parameters be generated for that container, and the addView below does any attaching,
    // so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_add_expense, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddExpenseBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Each failed lookup jumps out of this labeled block to the error code after it, with id still
    // holding the id that failed. For example, if amountInput is found but categorySpinner is not,
    // id equals R.id.categorySpinner when the block is left.
    missingId: {
      id = R.id.amountCard;
      // Looks the id up among the views under rootView and yields null when none has it.
      LinearLayout amountCard = ViewBindings.findChildViewById(rootView, id);
      if (amountCard == null) {
        break missingId;
      }

      id = R.id.amountInput;
      EditText amountInput = ViewBindings.findChildViewById(rootView, id);
      if (amountInput == null) {
        break missingId;
      }

      id = R.id.categorySpinner;
      Spinner categorySpinner = ViewBindings.findChildViewById(rootView, id);
      if (categorySpinner == null) {
        break missingId;
      }

      id = R.id.commentInput;
      EditText commentInput = ViewBindings.findChildViewById(rootView, id);
      if (commentInput == null) {
        break missingId;
      }

      id = R.id.expenseButton;
      MaterialButton expenseButton = ViewBindings.findChildViewById(rootView, id);
      if (expenseButton == null) {
        break missingId;
      }

      id = R.id.formRoot;
      LinearLayout formRoot = ViewBindings.findChildViewById(rootView, id);
      if (formRoot == null) {
        break missingId;
      }

      id = R.id.heroAmount;
      TextView heroAmount = ViewBindings.findChildViewById(rootView, id);
      if (heroAmount == null) {
        break missingId;
      }

      id = R.id.heroCard;
      LinearLayout heroCard = ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      id = R.id.incomeButton;
      MaterialButton incomeButton = ViewBindings.findChildViewById(rootView, id);
      if (incomeButton == null) {
        break missingId;
      }

      id = R.id.metaCard;
      LinearLayout metaCard = ViewBindings.findChildViewById(rootView, id);
      if (metaCard == null) {
        break missingId;
      }

      id = R.id.newCategoryInput;
      EditText newCategoryInput = ViewBindings.findChildViewById(rootView, id);
      if (newCategoryInput == null) {
        break missingId;
      }

      id = R.id.noteCard;
      LinearLayout noteCard = ViewBindings.findChildViewById(rootView, id);
      if (noteCard == null) {
        break missingId;
      }

      id = R.id.payeeInput;
      EditText payeeInput = ViewBindings.findChildViewById(rootView, id);
      if (payeeInput == null) {
        break missingId;
      }

      id = R.id.paymentModeSpinner;
      Spinner paymentModeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (paymentModeSpinner == null) {
        break missingId;
      }

      id = R.id.personHint;
      TextView personHint = ViewBindings.findChildViewById(rootView, id);
      if (personHint == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.typeToggle;
      LinearLayout typeToggle = ViewBindings.findChildViewById(rootView, id);
      if (typeToggle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null. The cast assumes rootView is the
      // LinearLayout at the top of this layout; any other root type fails here with a
      // ClassCastException.
      return new ActivityAddExpenseBinding((LinearLayout) rootView, amountCard, amountInput,
          categorySpinner, commentInput, expenseButton, formRoot, heroAmount, heroCard,
          incomeButton, metaCard, newCategoryInput, noteCard, payeeInput, paymentModeSpinner,
          personHint, saveButton, toolbar, typeToggle);
    }
    // Turns the numeric id into a readable name. For example, a missing toolbar gives "Missing
    // required view with ID: com.tordevex.app:id/toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view is reported and later ids are never checked, so fixing one
    // missing view can reveal the next one on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
