/*
 * Binds the filter dialog's layout to typed fields, so callers reach its spinners, text inputs,
 * date labels, scroll container and buttons without looking them up again. Both inflate overloads
 * end in bind. bind finds each of the seventeen required children by ID in a fixed order and
 * passes them all to the private constructor, so a returned binding has every field set. If any
 * child is absent, bind throws a NullPointerException naming that ID instead of returning a
 * partial binding. The root must be a LinearLayout, and because all fields are final, a binding
 * stays tied to the one view tree it was built from.
 */
package com.tordevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tordevex.app.MaxHeightScrollView;
import com.tordevex.app.R;

public final class DialogFilterBinding implements ViewBinding {
    /**
     * The top view of the inflated layout. It is kept private and reached only through getRoot,
     * and it is the same object that was passed to bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button applyFilterButton;

    @NonNull
    public final ImageButton closeFilterButton;

    @NonNull
    public final LinearLayout customDateRow;

    @NonNull
    public final Spinner filterAmountOp;

    @NonNull
    public final EditText filterAmountValue;

    @NonNull
    public final Spinner filterCategory;

    @NonNull
    public final EditText filterComment;

    @NonNull
    public final TextView filterFromDate;

    @NonNull
    public final EditText filterPayee;

    @NonNull
    public final Spinner filterPayment;

    @NonNull
    public final Spinner filterPeriod;

    @NonNull
    public final Spinner filterPerson;

    @NonNull
    public final MaxHeightScrollView filterScroll;

    @NonNull
    public final View filterScrollFade;

    @NonNull
    public final TextView filterToDate;

    @NonNull
    public final Spinner filterType;

    @NonNull
    public final Button resetFilterButton;

    /**
     * Private, so instances come only from bind. It stores its arguments as given and checks
     * nothing itself, so it depends on bind having already rejected any absent child.
     */
    private DialogFilterBinding(@NonNull LinearLayout rootView, @NonNull Button applyFilterButton,
            @NonNull ImageButton closeFilterButton, @NonNull LinearLayout customDateRow,
            @NonNull Spinner filterAmountOp, @NonNull EditText filterAmountValue,
            @NonNull Spinner filterCategory, @NonNull EditText filterComment,
            @NonNull TextView filterFromDate, @NonNull EditText filterPayee,
            @NonNull Spinner filterPayment, @NonNull Spinner filterPeriod,
            @NonNull Spinner filterPerson, @NonNull MaxHeightScrollView filterScroll,
            @NonNull View filterScrollFade, @NonNull TextView filterToDate, @NonNull Spinner filterType,
            @NonNull Button resetFilterButton) {
        this.rootView = rootView;
        this.applyFilterButton = applyFilterButton;
        this.closeFilterButton = closeFilterButton;
        this.customDateRow = customDateRow;
        this.filterAmountOp = filterAmountOp;
        this.filterAmountValue = filterAmountValue;
        this.filterCategory = filterCategory;
        this.filterComment = filterComment;
        this.filterFromDate = filterFromDate;
        this.filterPayee = filterPayee;
        this.filterPayment = filterPayment;
        this.filterPeriod = filterPeriod;
        this.filterPerson = filterPerson;
        this.filterScroll = filterScroll;
        this.filterScrollFade = filterScrollFade;
        this.filterToDate = filterToDate;
        this.filterType = filterType;
        this.resetFilterButton = resetFilterButton;
    }

    /**
     * Returns the view handed to bind, typed as LinearLayout so callers need no cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout_ attributes get no container to build layout params from,
     * and nothing is attached; the caller must place getRoot() itself.
     */
    @NonNull
    public static DialogFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogFilterBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root, and
        // attaching is always left to the addView below. Passing false here makes inflate return
        // the layout's own root rather than the parent, so bind always receives the right view.
        View root = inflater.inflate(R.layout.dialog_filter, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogFilterBinding bind(@NonNull View rootView) {
        // Holds the ID of the lookup in progress. After a break it still holds the ID that failed,
        // and the code after the block uses it to build the error message.
        int id;
        // Labeled block: each absent view breaks out to the throw below, and a full pass returns
        // from inside, so the code after the block runs only on failure.
        missingId: {
            // The lookups stop at the first absent view. If both filterPayee and filterType were
            // absent, only filterPayee would be reported, because it is checked first.
            id = R.id.applyFilterButton;
            // findChildViewById searches the root's descendants. Assigning its result to a typed
            // local adds a cast, so a view that has this ID but a different class throws
            // ClassCastException here instead of yielding null.
            Button applyFilterButton = ViewBindings.findChildViewById(rootView, id);
            if (applyFilterButton == null) {
                break missingId;
            }

            id = R.id.closeFilterButton;
            ImageButton closeFilterButton = ViewBindings.findChildViewById(rootView, id);
            if (closeFilterButton == null) {
                break missingId;
            }

            id = R.id.customDateRow;
            LinearLayout customDateRow = ViewBindings.findChildViewById(rootView, id);
            if (customDateRow == null) {
                break missingId;
            }

            id = R.id.filterAmountOp;
            Spinner filterAmountOp = ViewBindings.findChildViewById(rootView, id);
            if (filterAmountOp == null) {
                break missingId;
            }

            id = R.id.filterAmountValue;
            EditText filterAmountValue = ViewBindings.findChildViewById(rootView, id);
            if (filterAmountValue == null) {
                break missingId;
            }

            id = R.id.filterCategory;
            Spinner filterCategory = ViewBindings.findChildViewById(rootView, id);
            if (filterCategory == null) {
                break missingId;
            }

            id = R.id.filterComment;
            EditText filterComment = ViewBindings.findChildViewById(rootView, id);
            if (filterComment == null) {
                break missingId;
            }

            id = R.id.filterFromDate;
            TextView filterFromDate = ViewBindings.findChildViewById(rootView, id);
            if (filterFromDate == null) {
                break missingId;
            }

            id = R.id.filterPayee;
            EditText filterPayee = ViewBindings.findChildViewById(rootView, id);
            if (filterPayee == null) {
                break missingId;
            }

            id = R.id.filterPayment;
            Spinner filterPayment = ViewBindings.findChildViewById(rootView, id);
            if (filterPayment == null) {
                break missingId;
            }

            id = R.id.filterPeriod;
            Spinner filterPeriod = ViewBindings.findChildViewById(rootView, id);
            if (filterPeriod == null) {
                break missingId;
            }

            id = R.id.filterPerson;
            Spinner filterPerson = ViewBindings.findChildViewById(rootView, id);
            if (filterPerson == null) {
                break missingId;
            }

            id = R.id.filterScroll;
            MaxHeightScrollView filterScroll = ViewBindings.findChildViewById(rootView, id);
            if (filterScroll == null) {
                break missingId;
            }

            id = R.id.filterScrollFade;
            View filterScrollFade = ViewBindings.findChildViewById(rootView, id);
            if (filterScrollFade == null) {
                break missingId;
            }

            id = R.id.filterToDate;
            TextView filterToDate = ViewBindings.findChildViewById(rootView, id);
            if (filterToDate == null) {
                break missingId;
            }

            id = R.id.filterType;
            Spinner filterType = ViewBindings.findChildViewById(rootView, id);
            if (filterType == null) {
                break missingId;
            }

            id = R.id.resetFilterButton;
            Button resetFilterButton = ViewBindings.findChildViewById(rootView, id);
            if (resetFilterButton == null) {
                break missingId;
            }

            // The root cast throws ClassCastException unless the layout's top view is a
            // LinearLayout. The arguments must follow the constructor's parameter order exactly:
            // six are Spinners and three are EditTexts, so a swap would still compile but bind the
            // wrong views.
            return new DialogFilterBinding((LinearLayout) rootView, applyFilterButton, closeFilterButton,
                    customDateRow, filterAmountOp, filterAmountValue, filterCategory, filterComment,
                    filterFromDate, filterPayee, filterPayment, filterPeriod, filterPerson, filterScroll,
                    filterScrollFade, filterToDate, filterType, resetFilterButton);
        }
        // getResourceName turns the numeric ID back into its package:type/entry name, for example
        // one ending in :id/filterPayee, so the message names the view rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException, which keeps the promise made by every @NonNull field
        // that no binding is ever returned with an absent child.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
