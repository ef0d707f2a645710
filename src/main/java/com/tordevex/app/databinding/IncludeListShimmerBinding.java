/*
 * Binds the list shimmer layout: a FrameLayout root around a required ShimmerFrameLayout, exposed
 * as shimmer. Each inflate overload ends in bind, which returns a binding only when that child is
 * found. Otherwise bind throws a NullPointerException whose message carries the ID's resource
 * name.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.tordevex.app.R;

public final class IncludeListShimmerBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ShimmerFrameLayout shimmer;

    private IncludeListShimmerBinding(@NonNull FrameLayout rootView,
            @NonNull ShimmerFrameLayout shimmer) {
        this.rootView = rootView;
        this.shimmer = shimmer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeListShimmerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeListShimmerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent without attaching lets the root's layout_ attributes take
        // effect, while the addView below is called only when the caller asks for it; a true
        // attachToParent with a null parent throws there.
        View root = inflater.inflate(R.layout.include_list_shimmer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeListShimmerBinding bind(@NonNull View rootView) {
                  // The child is searched among the root's descendants. A view with this ID but
                  // another class throws ClassCastException on assignment rather than producing
                  // null.
                  int id = R.id.shimmer;
        ShimmerFrameLayout shimmer = ViewBindings.findChildViewById(rootView, id);
        if (shimmer == null) {
                        String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // A root that is not a FrameLayout fails this cast with ClassCastException.
        return new IncludeListShimmerBinding((FrameLayout) rootView, shimmer);
    }
}
