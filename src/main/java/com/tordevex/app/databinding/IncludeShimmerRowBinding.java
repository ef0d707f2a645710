/*
 * Binds a row layout whose LinearLayout root has no child views bound to fields, so the binding
 * exposes only that root through getRoot. The inflate overloads pass the inflated root to bind.
 * bind rejects null and casts the view, so a top view that is not a LinearLayout throws
 * ClassCastException there.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.tordevex.app.R;

public final class IncludeShimmerRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private IncludeShimmerRowBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeShimmerRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeShimmerRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params for the row. The row is added to it below only
        // when attachToParent is true, which requires a non-null parent.
        View root = inflater.inflate(R.layout.include_shimmer_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeShimmerRowBinding bind(@NonNull View rootView) {
    // A null here would otherwise pass the cast and yield a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

                                return new IncludeShimmerRowBinding((LinearLayout) rootView);
  }
}
