/*
 * Wraps the inflated main-screen layout and holds one typed reference for each widget the screen
 * uses, so callers read fields instead of repeating lookups. A binding is created through inflate,
 * which inflates the layout and passes the root to bind, or through bind directly on a view that
 * is already inflated. bind resolves every ID, fails fast on the first one that is absent, and
 * only then calls the private constructor. The root must be a ScrollView because bind casts it.
 * All fields are final and set once, so a binding refers to the widgets found at bind time.
 */
package com.seldavex.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldavex.companion.R;

/**
 * ViewBinding for {@code res/layout/activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the inflated tree and the value returned by getRoot.
     */
    private final ScrollView rootView;

    /**
     * Set once by the constructor; each widget field is non-null, because bind throws before
     * construction if any lookup fails.
     */
    public final Button scanQrButton;
    public final EditText pairingCodeInput;
    public final Button pairButton;
    public final TextView statusText;
    public final TextView progressText;
    public final ProgressBar progressBar;
    public final Button forgetButton;
    public final Button installButton;
    public final TextView logsStatusText;
    public final TextView logsText;
    public final Button toggleLogsButton;
    public final LinearLayout pairSection;
    public final LinearLayout connectedSection;

    /**
     * Update-related widgets, resolved and null-checked in bind like the rest.
     */
    public final Button checkUpdateButton;
    public final LinearLayout updateBanner;
    public final TextView updateBannerTitle;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null. The parameters are ordered alphabetically by ID name, and bind must pass its locals in
     * that same order, since several adjacent parameters share a type and a swap would still
     * compile.
     */
    private ActivityMainBinding(
            ScrollView rootView,
            Button checkUpdateButton,
            LinearLayout connectedSection,
            Button forgetButton,
            Button installButton,
            TextView logsStatusText,
            TextView logsText,
            Button pairButton,
            LinearLayout pairSection,
            EditText pairingCodeInput,
            ProgressBar progressBar,
            TextView progressText,
            Button scanQrButton,
            TextView statusText,
            Button toggleLogsButton,
            LinearLayout updateBanner,
            TextView updateBannerTitle) {
        this.rootView = rootView;
        this.checkUpdateButton = checkUpdateButton;
        this.connectedSection = connectedSection;
        this.forgetButton = forgetButton;
        this.installButton = installButton;
        this.logsStatusText = logsStatusText;
        this.logsText = logsText;
        this.pairButton = pairButton;
        this.pairSection = pairSection;
        this.pairingCodeInput = pairingCodeInput;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.scanQrButton = scanQrButton;
        this.statusText = statusText;
        this.toggleLogsButton = toggleLogsButton;
        this.updateBanner = updateBanner;
        this.updateBannerTitle = updateBannerTitle;
    }

    /**
     * Returns the same ScrollView that was captured when bind ran.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so no parent layout params are generated for the root, and the caller
     * must add the returned root to a hierarchy itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // False is always passed here, and the view is attached by hand below. This keeps root
        // pointing at the inflated layout itself; passing true would make inflate return the
        // parent, and bind would then search and cast the wrong view. A non-null parent still
        // supplies layout params for root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // When attachToParent is true, parent must be non-null or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up all sixteen required widgets beneath rootView, one after another in alphabetical
     * order of name. The first missing one ends the call with a NullPointerException naming its
     * resource, so one call reports at most one missing ID.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Reused for every lookup so that each error message can turn the current ID into a
        // resource name through getResourceName.
        int id;
        id = R.id.checkUpdateButton;
        // If the layout declares a different widget type under this ID, the assignment throws
        // ClassCastException rather than the missing-view error.
        Button checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
        if (checkUpdateButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Section containers are looked up as LinearLayout, so the layout must declare them with
        // exactly that type or a subclass.
        id = R.id.connectedSection;
        LinearLayout connectedSection = ViewBindings.findChildViewById(rootView, id);
        if (connectedSection == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.forgetButton;
        Button forgetButton = ViewBindings.findChildViewById(rootView, id);
        if (forgetButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.installButton;
        Button installButton = ViewBindings.findChildViewById(rootView, id);
        if (installButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.logsStatusText;
        TextView logsStatusText = ViewBindings.findChildViewById(rootView, id);
        if (logsStatusText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.logsText;
        TextView logsText = ViewBindings.findChildViewById(rootView, id);
        if (logsText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Every lookup follows the same pattern, and each can fail in two ways: a null result
        // gives the missing-view error, and a type mismatch gives a ClassCastException.
        id = R.id.pairButton;
        Button pairButton = ViewBindings.findChildViewById(rootView, id);
        if (pairButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.pairSection;
        LinearLayout pairSection = ViewBindings.findChildViewById(rootView, id);
        if (pairSection == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Must be an EditText; a plain TextView under this ID would fail the typed assignment.
        id = R.id.pairingCodeInput;
        EditText pairingCodeInput = ViewBindings.findChildViewById(rootView, id);
        if (pairingCodeInput == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Typed as ProgressBar. The separate progressText widget is checked on its own, so the
        // layout must contain both.
        id = R.id.progressBar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.progressText;
        TextView progressText = ViewBindings.findChildViewById(rootView, id);
        if (progressText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.scanQrButton;
        Button scanQrButton = ViewBindings.findChildViewById(rootView, id);
        if (scanQrButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        id = R.id.toggleLogsButton;
        Button toggleLogsButton = ViewBindings.findChildViewById(rootView, id);
        if (toggleLogsButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // The banner container and its title are two independent lookups; having one without the
        // other still fails bind.
        id = R.id.updateBanner;
        LinearLayout updateBanner = ViewBindings.findChildViewById(rootView, id);
        if (updateBanner == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // Last lookup. Reaching the constructor means every one of the sixteen views was found.
        id = R.id.updateBannerTitle;
        TextView updateBannerTitle = ViewBindings.findChildViewById(rootView, id);
        if (updateBannerTitle == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(id));
        }

        // This cast throws ClassCastException if the layout root is not a ScrollView. Because it
        // runs after all lookups, a missing child is reported before a wrong root type.
        return new ActivityMainBinding((ScrollView) rootView, checkUpdateButton, connectedSection,
                forgetButton, installButton, logsStatusText, logsText, pairButton, pairSection,
                pairingCodeInput, progressBar, progressText, scanQrButton, statusText,
                toggleLogsButton, updateBanner, updateBannerTitle);
    }
}
