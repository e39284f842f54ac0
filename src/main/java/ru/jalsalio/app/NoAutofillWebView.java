/*
 * WebView subclass that hides itself and everything it shows from the system autofill framework:
 * the constructor excludes the view and its descendants, and the overrides report no autofill
 * type, an empty virtual structure and no visible virtual ids.
 */
package ru.jalsalio.app;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.webkit.WebView;

/**
 * WebView that reveals no controls or messages to the system autofill service
 * and ignores incoming fill requests.
 */
final class NoAutofillWebView extends WebView {
    NoAutofillWebView(Context context) {
        super(context);
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @Override public int getAutofillType() { return AUTOFILL_TYPE_NONE; }

    @Override
    public void onProvideAutofillVirtualStructure(ViewStructure structure, int flags) {
        // The WebView is opaque to Autofill. Add no hierarchy, labels or hints.
        structure.setChildCount(0);
    }

    /**
     * Fill values that still arrive are dropped.
     */
    @Override public void autofill(SparseArray<AutofillValue> values) {}
    @Override public boolean isVisibleToUserForAutofill(int virtualId) { return false; }
}
