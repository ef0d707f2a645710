/*
 * Gives typed access to the ten required views of the activity_profile layout: a nested
 * LinearLayout, two text views, three EditText inputs, three MaterialButtons and a toolbar.
 * Control enters through inflate, which inflates the layout and calls bind, or directly through
 * bind with a root the caller already has. bind resolves each id under that root in a fixed order
 * and throws on the first one it cannot find. Only then does it build the object, so a returned
 * binding always holds every view.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.tordevex.app.R;

public final class ActivityProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * accountBar is its own LinearLayout found under the root, separate from rootView. The root's
   * type is checked only by the cast in bind.
   */
  @NonNull
  public final LinearLayout accountBar;

  @NonNull
  public final TextView googleAccountText;

  @NonNull
  public final MaterialButton googleSignInButton;

  @NonNull
  public final MaterialButton googleSignOutButton;

  /**
   * The EditText fields give access to the input widgets only; this class reads and stores no text
   * from them.
   */
  @NonNull
  public final EditText nameInput;

  @NonNull
  public final TextView salaryHintText;

  @NonNull
  public final EditText salaryNameInput;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final EditText upiIdInput;

  private ActivityProfileBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout accountBar,
      @NonNull TextView googleAccountText, @NonNull MaterialButton googleSignInButton,
      @NonNull MaterialButton googleSignOutButton, @NonNull EditText nameInput,
      @NonNull TextView salaryHintText, @NonNull EditText salaryNameInput,
      @NonNull MaterialButton saveButton, @NonNull MaterialToolbar toolbar,
      @NonNull EditText upiIdInput) {
    this.rootView = rootView;
    this.accountBar = accountBar;
    this.googleAccountText = googleAccountText;
    this.googleSignInButton = googleSignInButton;
    this.googleSignOutButton = googleSignOutButton;
    this.nameInput = nameInput;
    this.salaryHintText = salaryHintText;
    this.salaryNameInput = salaryNameInput;
    this.saveButton = saveButton;
    this.toolbar = toolbar;
    this.upiIdInput = upiIdInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params come from no container and nothing is
   * attached.
   */
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the method can return the layout root and bind it. Any
    // requested attachment is done by hand next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one breaks out to the error below.
    int id;
    // Assigning id before each lookup is what lets the throw below name the right view. After a
    // break, id still holds the value of the lookup that came back null; for example, it is
    // R.id.nameInput when the first four lookups succeed and nameInput is absent.
    missingId: {
      id = R.id.accountBar;
      LinearLayout accountBar = ViewBindings.findChildViewById(rootView, id);
      if (accountBar == null) {
        break missingId;
      }

      id = R.id.googleAccountText;
      TextView googleAccountText = ViewBindings.findChildViewById(rootView, id);
      if (googleAccountText == null) {
        break missingId;
      }

      id = R.id.googleSignInButton;
      MaterialButton googleSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (googleSignInButton == null) {
        break missingId;
      }

      id = R.id.googleSignOutButton;
      MaterialButton googleSignOutButton = ViewBindings.findChildViewById(rootView, id);
      if (googleSignOutButton == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.salaryHintText;
      TextView salaryHintText = ViewBindings.findChildViewById(rootView, id);
      if (salaryHintText == null) {
        break missingId;
      }

      id = R.id.salaryNameInput;
      EditText salaryNameInput = ViewBindings.findChildViewById(rootView, id);
      if (salaryNameInput == null) {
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

      id = R.id.upiIdInput;
      EditText upiIdInput = ViewBindings.findChildViewById(rootView, id);
      if (upiIdInput == null) {
        break missingId;
      }

      // All ten lookups returned non-null to get here, but the LinearLayout cast can still throw
      // if the root is some other view type.
      return new ActivityProfileBinding((LinearLayout) rootView, accountBar, googleAccountText,
          googleSignInButton, googleSignOutButton, nameInput, salaryHintText, salaryNameInput,
          saveButton, toolbar, upiIdInput);
    }
    // This line is reached only through a break, never after the return above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
