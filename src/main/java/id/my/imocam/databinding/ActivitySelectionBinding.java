/*
 * Gives typed access to the selection screen layout's root and its eleven child views. Either
 * inflate method builds the tree from R.layout.activity_selection and passes its root to bind;
 * callers with an existing tree call bind directly. bind confirms each view exists before the
 * private constructor runs, so every field of a returned binding is non-null and assigned once.
 */
package id.my.imocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import id.my.imocam.R;

public final class ActivitySelectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Public final view fields, each set from a lookup that bind has already checked for null.
   */
  @NonNull
  public final MaterialButton btnExitApp;

  @NonNull
  public final MaterialButton btnFotoSelfie;

  @NonNull
  public final MaterialButton btnGantiAkun;

  @NonNull
  public final MaterialButton btnScanDokumen;

  @NonNull
  public final MaterialButton btnUploadPdf;

  /**
   * Typed as FrameLayout here, while ActivityScannerBinding binds the same id name as a
   * LinearLayout. Each binding follows its own layout, so the two are not interchangeable.
   */
  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final TextView tvDinasStatus;

  @NonNull
  public final TextView tvJabatan;

  @NonNull
  public final TextView tvNamaUser;

  @NonNull
  public final TextView tvNippUser;

  @NonNull
  public final TextView tvUpt;

  private ActivitySelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnExitApp, @NonNull MaterialButton btnFotoSelfie,
      @NonNull MaterialButton btnGantiAkun, @NonNull MaterialButton btnScanDokumen,
      @NonNull MaterialButton btnUploadPdf, @NonNull FrameLayout loadingContainer,
      @NonNull TextView tvDinasStatus, @NonNull TextView tvJabatan, @NonNull TextView tvNamaUser,
      @NonNull TextView tvNippUser, @NonNull TextView tvUpt) {
    this.rootView = rootView;
    this.btnExitApp = btnExitApp;
    this.btnFotoSelfie = btnFotoSelfie;
    this.btnGantiAkun = btnGantiAkun;
    this.btnScanDokumen = btnScanDokumen;
    this.btnUploadPdf = btnUploadPdf;
    this.loadingContainer = loadingContainer;
    this.tvDinasStatus = tvDinasStatus;
    this.tvJabatan = tvJabatan;
    this.tvNamaUser = tvNamaUser;
    this.tvNippUser = tvNippUser;
    this.tvUpt = tvUpt;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attaching so that inflate returns the new root, which bind needs. With
    // true, it would return parent, and bind would cast and search the wrong view.
    View root = inflater.inflate(R.layout.activity_selection, parent, false);
    // Requires a non-null parent when attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectionBinding bind(@NonNull View rootView) {
    // Views are looked up in order; the id of the first missing one is reported.
    int id;
    // A null lookup breaks out here, skipping construction and keeping the failed id for the error
    // below.
    missingId: {
      id = R.id.btnExitApp;
      MaterialButton btnExitApp = ViewBindings.findChildViewById(rootView, id);
      if (btnExitApp == null) {
        break missingId;
      }

      id = R.id.btnFotoSelfie;
      MaterialButton btnFotoSelfie = ViewBindings.findChildViewById(rootView, id);
      if (btnFotoSelfie == null) {
        break missingId;
      }

      id = R.id.btnGantiAkun;
      MaterialButton btnGantiAkun = ViewBindings.findChildViewById(rootView, id);
      if (btnGantiAkun == null) {
        break missingId;
      }

      id = R.id.btnScanDokumen;
      MaterialButton btnScanDokumen = ViewBindings.findChildViewById(rootView, id);
      if (btnScanDokumen == null) {
        break missingId;
      }

      id = R.id.btnUploadPdf;
      MaterialButton btnUploadPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadPdf == null) {
        break missingId;
      }

      // If all five buttons are found and this lookup fails, id holds R.id.loadingContainer when
      // the block exits.
      id = R.id.loadingContainer;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.tvDinasStatus;
      TextView tvDinasStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDinasStatus == null) {
        break missingId;
      }

      id = R.id.tvJabatan;
      TextView tvJabatan = ViewBindings.findChildViewById(rootView, id);
      if (tvJabatan == null) {
        break missingId;
      }

      id = R.id.tvNamaUser;
      TextView tvNamaUser = ViewBindings.findChildViewById(rootView, id);
      if (tvNamaUser == null) {
        break missingId;
      }

      id = R.id.tvNippUser;
      TextView tvNippUser = ViewBindings.findChildViewById(rootView, id);
      if (tvNippUser == null) {
        break missingId;
      }

      id = R.id.tvUpt;
      TextView tvUpt = ViewBindings.findChildViewById(rootView, id);
      if (tvUpt == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivitySelectionBinding((ConstraintLayout) rootView, btnExitApp, btnFotoSelfie,
          btnGantiAkun, btnScanDokumen, btnUploadPdf, loadingContainer, tvDinasStatus, tvJabatan,
          tvNamaUser, tvNippUser, tvUpt);
    }
    // Reached only after a break; the resource name lets the message show which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
