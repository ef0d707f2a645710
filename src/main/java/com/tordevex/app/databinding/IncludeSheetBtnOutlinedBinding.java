/*
 * Binds a layout made of a single MaterialButton root, with no child views to look up, so getRoot
 * is the button. Both inflate overloads feed bind, which rejects a null view and casts the rest to
 * MaterialButton. A top view of another class throws ClassCastException at that cast.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.tordevex.app.R;

public final class IncludeSheetBtnOutlinedBinding implements ViewBinding {
    @NonNull
    private final MaterialButton rootView;

    private IncludeSheetBtnOutlinedBinding(@NonNull MaterialButton rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public MaterialButton getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeSheetBtnOutlinedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeSheetBtnOutlinedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent false the inflater returns the button itself. The parent only lends
        // it layout params, and the optional addView below needs a non-null parent.
        View root = inflater.inflate(R.layout.include_sheet_btn_outlined, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeSheetBtnOutlinedBinding bind(@NonNull View rootView) {
    // Needed because the cast below accepts null. A null rootView throws a NullPointerException
    // whose message is "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

                                return new IncludeSheetBtnOutlinedBinding((MaterialButton) rootView);
  }
}
