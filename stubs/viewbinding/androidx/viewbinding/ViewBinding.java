// Replacement for androidx.viewbinding's ViewBinding, which no registry here serves:
// only what ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

/** A typed binding of an inflated layout. */
public interface ViewBinding {
    /** The root view of the bound layout. */
    View getRoot();
}
