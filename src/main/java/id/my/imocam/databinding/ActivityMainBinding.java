/*
 * Gives typed access to the fourteen child views of the main screen layout. inflate builds the
 * tree from R.layout.activity_main and hands its root to bind, which can also be called directly
 * on an existing tree. bind checks every view before calling the private constructor, so each
 * field of a returned binding is non-null and fixed for the binding's lifetime.
 */
package id.my.imocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import id.my.imocam.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; bind casts the given view to ConstraintLayout before it
   * is stored here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All public view fields are final and come from lookups that bind has already confirmed are
   * non-null.
   */
  @NonNull
  public final AutoCompleteTextView actDinas;

  @NonNull
  public final AutoCompleteTextView actJabatan;

  @NonNull
  public final AutoCompleteTextView actUpt;

  @NonNull
  public final MaterialButton btnLanjut;

  @NonNull
  public final ImageButton btnWhatsapp;

  @NonNull
  public final TextInputEditText etNama;

  @NonNull
  public final TextInputEditText etNipp;

  @NonNull
  public final ImageView ivLogoApp;

  @NonNull
  public final CircularProgressIndicator loadingBar;

  @NonNull
  public final TextView tvAppTitle;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvFooter;

  @NonNull
  public final TextView tvReset;

  @NonNull
  public final TextView tvSapaan;

  /**
   * Private, so the only way to get an instance is through bind and its null checks.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView actDinas, @NonNull AutoCompleteTextView actJabatan,
      @NonNull AutoCompleteTextView actUpt, @NonNull MaterialButton btnLanjut,
      @NonNull ImageButton btnWhatsapp, @NonNull TextInputEditText etNama,
      @NonNull TextInputEditText etNipp, @NonNull ImageView ivLogoApp,
      @NonNull CircularProgressIndicator loadingBar, @NonNull TextView tvAppTitle,
      @NonNull TextView tvAppVersion, @NonNull TextView tvFooter, @NonNull TextView tvReset,
      @NonNull TextView tvSapaan) {
    this.rootView = rootView;
    this.actDinas = actDinas;
    this.actJabatan = actJabatan;
    this.actUpt = actUpt;
    this.btnLanjut = btnLanjut;
    this.btnWhatsapp = btnWhatsapp;
    this.etNama = etNama;
    this.etNipp = etNipp;
    this.ivLogoApp = ivLogoApp;
    this.loadingBar = loadingBar;
    this.tvAppTitle = tvAppTitle;
    this.tvAppVersion = tvAppVersion;
    this.tvFooter = tvFooter;
    this.tvReset = tvReset;
    this.tvSapaan = tvSapaan;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root given to bind, unchanged.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the inflated root receives no container layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, because with true LayoutInflater returns parent instead
    // of the new root, and bind would then look up and cast the wrong view. parent still supplies
    // layout params.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Views are looked up in order; the id of the first missing one is reported.
    int id;
    // Each failed lookup breaks out of this block, skipping the constructor and leaving id set for
    // the error below.
    missingId: {
      // id is updated before every lookup. If actDinas and actJabatan are found but actUpt is not,
      // the block exits with id equal to R.id.actUpt, and that view is the one reported.
      id = R.id.actDinas;
      AutoCompleteTextView actDinas = ViewBindings.findChildViewById(rootView, id);
      if (actDinas == null) {
        break missingId;
      }

      id = R.id.actJabatan;
      AutoCompleteTextView actJabatan = ViewBindings.findChildViewById(rootView, id);
      if (actJabatan == null) {
        break missingId;
      }

      id = R.id.actUpt;
      AutoCompleteTextView actUpt = ViewBindings.findChildViewById(rootView, id);
      if (actUpt == null) {
        break missingId;
      }

      id = R.id.btnLanjut;
      MaterialButton btnLanjut = ViewBindings.findChildViewById(rootView, id);
      if (btnLanjut == null) {
        break missingId;
      }

      id = R.id.btnWhatsapp;
      ImageButton btnWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (btnWhatsapp == null) {
        break missingId;
      }

      id = R.id.etNama;
      TextInputEditText etNama = ViewBindings.findChildViewById(rootView, id);
      if (etNama == null) {
        break missingId;
      }

      id = R.id.etNipp;
      TextInputEditText etNipp = ViewBindings.findChildViewById(rootView, id);
      if (etNipp == null) {
        break missingId;
      }

      id = R.id.ivLogoApp;
      ImageView ivLogoApp = ViewBindings.findChildViewById(rootView, id);
      if (ivLogoApp == null) {
        break missingId;
      }

      id = R.id.loadingBar;
      CircularProgressIndicator loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.tvAppTitle;
      TextView tvAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTitle == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvFooter;
      TextView tvFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvFooter == null) {
        break missingId;
      }

      id = R.id.tvReset;
      TextView tvReset = ViewBindings.findChildViewById(rootView, id);
      if (tvReset == null) {
        break missingId;
      }

      // tvSapaan is checked last, so its absence is reported only when the thirteen earlier views
      // all exist.
      id = R.id.tvSapaan;
      TextView tvSapaan = ViewBindings.findChildViewById(rootView, id);
      if (tvSapaan == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other type fails this cast with
      // ClassCastException after every lookup has succeeded.
      return new ActivityMainBinding((ConstraintLayout) rootView, actDinas, actJabatan, actUpt,
          btnLanjut, btnWhatsapp, etNama, etNipp, ivLogoApp, loadingBar, tvAppTitle, tvAppVersion,
          tvFooter, tvReset, tvSapaan);
    }
    // Reached only by a break. The numeric id becomes its package:type/entry resource name, so the
    // message names the missing view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    // The absence of a required view surfaces when bind runs, not when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
