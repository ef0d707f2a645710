/*
 * Binds a snackbar content layout made up of an accent view, a logo image and a message text
 * inside a LinearLayout. The inflate overloads produce the root and delegate to bind. bind finds
 * the three children in order and returns a holder whose fields cannot change afterwards. If a
 * child is missing, bind throws and names its ID instead.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordevex.app.R;

public final class SnackbarBrandBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View snackbarAccent;

  @NonNull
  public final ImageView snackbarLogo;

  @NonNull
  public final TextView snackbarMessage;

  private SnackbarBrandBinding(@NonNull LinearLayout rootView, @NonNull View snackbarAccent,
      @NonNull ImageView snackbarLogo, @NonNull TextView snackbarMessage) {
    this.rootView = rootView;
    this.snackbarAccent = snackbarAccent;
    this.snackbarLogo = snackbarLogo;
    this.snackbarMessage = snackbarMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SnackbarBrandBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the returned layout is detached. Whoever places it inside the snackbar
    // must supply the container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SnackbarBrandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the LinearLayout root rather than the parent.
    // Optional attachment happens just below.
    View root = inflater.inflate(R.layout.snackbar_brand, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SnackbarBrandBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The lookups stop at the first null, and every later check is skipped.
    missingId: {
      id = R.id.snackbarAccent;
      View snackbarAccent = ViewBindings.findChildViewById(rootView, id);
      if (snackbarAccent == null) {
        break missingId;
      }

      id = R.id.snackbarLogo;
      ImageView snackbarLogo = ViewBindings.findChildViewById(rootView, id);
      if (snackbarLogo == null) {
        break missingId;
      }

      id = R.id.snackbarMessage;
      TextView snackbarMessage = ViewBindings.findChildViewById(rootView, id);
      if (snackbarMessage == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new SnackbarBrandBinding((LinearLayout) rootView, snackbarAccent, snackbarLogo,
          snackbarMessage);
    }
    // For example, if the accent and logo are found but the message is not, id is still
    // R.id.snackbarMessage, and that is the name the exception carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
