/*
 * Wraps the views of the activity_voice_add layout in one object, so callers reach each view as a
 * typed, non-null field instead of looking up ids themselves. Callers get an instance from either
 * inflate overload or from bind. inflate builds the view tree and always ends in bind, which looks
 * up all 22 child views by id in a fixed order. bind either builds the binding or throws on the
 * first view it cannot find. Once built, the object only holds references; it keeps no other state
 * and does no work of its own.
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
 * Final with only a private constructor, so instances come only from bind, which ensures every
 * field below is non-null.
 */
public final class ActivityVoiceAddBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot; it is typed LinearLayout because bind casts the
   * view it is given, so a layout whose top view is another type fails there with
   * ClassCastException after all lookups pass.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and assigned once in the constructor, and holds the view found
   * under its own id, so reading one never triggers a new lookup.
   */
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
  public final TextView listenHint;

  @NonNull
  public final LinearLayout metaCard;

  @NonNull
  public final MaterialButton micButton;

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
  public final TextView queryPreview;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout typeToggle;

  @NonNull
  public final LinearLayout voiceCard;

  private ActivityVoiceAddBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout amountCard, @NonNull EditText amountInput,
      @NonNull Spinner categorySpinner, @NonNull EditText commentInput,
      @NonNull MaterialButton expenseButton, @NonNull LinearLayout formRoot,
      @NonNull TextView heroAmount, @NonNull LinearLayout heroCard,
      @NonNull MaterialButton incomeButton, @NonNull TextView listenHint,
      @NonNull LinearLayout metaCard, @NonNull MaterialButton micButton,
      @NonNull EditText newCategoryInput, @NonNull LinearLayout noteCard,
      @NonNull EditText payeeInput, @NonNull Spinner paymentModeSpinner,
      @NonNull TextView personHint, @NonNull TextView queryPreview,
      @NonNull MaterialButton saveButton, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout typeToggle, @NonNull LinearLayout voiceCard) {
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
    this.listenHint = listenHint;
    this.metaCard = metaCard;
    this.micButton = micButton;
    this.newCategoryInput = newCategoryInput;
    this.noteCard = noteCard;
    this.payeeInput = payeeInput;
    this.paymentModeSpinner = paymentModeSpinner;
    this.personHint = personHint;
    this.queryPreview = queryPreview;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
    this.typeToggle = typeToggle;
    this.voiceCard = voiceCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that was passed to bind, the view whose children all the fields
    // point into.
    return rootView;
  }

  @NonNull
  public static ActivityVoiceAddBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent: with null and false the root gets no layout params
    // generated from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVoiceAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching is wanted, because with true LayoutInflater would return
    // the parent rather than the new root, and bind would then search the wrong view; a non-null
    // parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_voice_add, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Hands the fresh root to bind, so a layout file lacking one of the ids fails here at inflate
    // time rather than later when a field is read.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere, for example by setContentView; that view must be a
   * LinearLayout and must contain every listed id.
   */
  @NonNull
  public static ActivityVoiceAddBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Each step sets id before its lookup, so when a check jumps out, id still names the missing
    // view; for example, if amountCard and amountInput are found but categorySpinner is not, the
    // exit happens with id equal to R.id.categorySpinner and the later lookups never run.
    missingId: {
      id = R.id.amountCard;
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

      id = R.id.listenHint;
      TextView listenHint = ViewBindings.findChildViewById(rootView, id);
      if (listenHint == null) {
        break missingId;
      }

      id = R.id.metaCard;
      LinearLayout metaCard = ViewBindings.findChildViewById(rootView, id);
      if (metaCard == null) {
        break missingId;
      }

      id = R.id.micButton;
      MaterialButton micButton = ViewBindings.findChildViewById(rootView, id);
      if (micButton == null) {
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

      id = R.id.queryPreview;
      TextView queryPreview = ViewBindings.findChildViewById(rootView, id);
      if (queryPreview == null) {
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

      id = R.id.voiceCard;
      LinearLayout voiceCard = ViewBindings.findChildViewById(rootView, id);
      if (voiceCard == null) {
        break missingId;
      }

      // Reached only when all 22 lookups succeeded; the argument order must match the
      // constructor's parameter order, because several neighbours share a type and a swap would
      // still compile.
      return new ActivityVoiceAddBinding((LinearLayout) rootView, amountCard, amountInput,
          categorySpinner, commentInput, expenseButton, formRoot, heroAmount, heroCard,
          incomeButton, listenHint, metaCard, micButton, newCategoryInput, noteCard, payeeInput,
          paymentModeSpinner, personHint, queryPreview, saveButton, toolbar, typeToggle, voiceCard);
    }
    // Converts the numeric id into its full resource name, such as
    // com.tordevex.app:id/amountCard, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers of bind or inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
