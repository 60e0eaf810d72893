/*
 * Gives typed access to the scanner screen layout's root and its two child views. inflate builds
 * the tree from R.layout.activity_scanner and passes it to bind, which checks both views and then
 * calls the private constructor. A returned binding therefore never holds a null view.
 */
package id.my.imocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import id.my.imocam.R;

public final class ActivityScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator loadingBar;

  @NonNull
  public final LinearLayout loadingContainer;

  /**
   * Private, so instances come only from bind after both lookups have succeeded.
   */
  private ActivityScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator loadingBar, @NonNull LinearLayout loadingContainer) {
    this.rootView = rootView;
    this.loadingBar = loadingBar;
    this.loadingContainer = loadingContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so bind receives the new root rather than parent.
    // If attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScannerBinding bind(@NonNull View rootView) {
    // Views are looked up in order; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.loadingBar;
      CircularProgressIndicator loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      // If loadingBar is found but this lookup fails, id is left as R.id.loadingContainer, and
      // that resource name appears in the exception below.
      id = R.id.loadingContainer;
      LinearLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      // Casting requires the root to be a ConstraintLayout; another root type throws
      // ClassCastException.
      return new ActivityScannerBinding((ConstraintLayout) rootView, loadingBar, loadingContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
