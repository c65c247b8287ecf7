/*
 * Gives typed access to the views of the main activity layout: the link field, three buttons, a
 * progress bar, a status text and a web view. Callers get an instance from inflate, which inflates
 * the layout and passes the root to bind. bind finds each required child by id in a fixed order
 * and throws on the first one absent. The root is cast to ScrollView, so the layout's top element
 * must be one.
 */
package com.zalterix.douyin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zalterix.douyin.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which satisfies ViewBinding.
     */
    private final ScrollView rootView;

    public final MaterialButton btnClear;
    public final MaterialButton btnDownload;
    public final MaterialButton btnPaste;
    public final EditText etLink;
    public final ProgressBar progress;
    public final TextView tvStatus;
    public final WebView webview;

    private ActivityMainBinding(
            ScrollView rootView,
            MaterialButton btnClear,
            MaterialButton btnDownload,
            MaterialButton btnPaste,
            EditText etLink,
            ProgressBar progress,
            TextView tvStatus,
            WebView webview) {
        this.rootView = rootView;
        this.btnClear = btnClear;
        this.btnDownload = btnDownload;
        this.btnPaste = btnPaste;
        this.etLink = etLink;
        this.progress = progress;
        this.tvStatus = tvStatus;
        this.webview = webview;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Uses no parent, so the caller must attach getRoot() itself, for example through
     * setContentView.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent,
                                              boolean attachToParent) {
        // Always inflated with attachToRoot false so inflate returns the layout's own root rather
        // than the parent; bind needs that root, and attaching is done separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Reused across every lookup so a failure reports the id that was being searched for at
        // that moment.
        int id;

        id = R.id.btnClear;
        // A null result means the inflated layout has no descendant with this id.
        MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
        if (btnClear == null) {
            throw missingId(rootView, id);
        }

        id = R.id.btnDownload;
        MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
        if (btnDownload == null) {
            throw missingId(rootView, id);
        }

        id = R.id.btnPaste;
        MaterialButton btnPaste = ViewBindings.findChildViewById(rootView, id);
        if (btnPaste == null) {
            throw missingId(rootView, id);
        }

        id = R.id.etLink;
        EditText etLink = ViewBindings.findChildViewById(rootView, id);
        if (etLink == null) {
            throw missingId(rootView, id);
        }

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
            throw missingId(rootView, id);
        }

        id = R.id.tvStatus;
        TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvStatus == null) {
            throw missingId(rootView, id);
        }

        id = R.id.webview;
        WebView webview = ViewBindings.findChildViewById(rootView, id);
        if (webview == null) {
            throw missingId(rootView, id);
        }

        // Throws ClassCastException if the bound root is not a ScrollView.
        return new ActivityMainBinding(
                (ScrollView) rootView,
                btnClear,
                btnDownload,
                btnPaste,
                etLink,
                progress,
                tvStatus,
                webview);
    }

    private static NullPointerException missingId(View rootView, int id) {
        // Turns the numeric id into its resource name so the error names the missing view instead
        // of showing a number.
        String name = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + name);
    }
}
