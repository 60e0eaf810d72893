/*
 * Gives typed access to the views of the camera screen layout so callers need no id lookups of
 * their own. The inflate methods build the tree from R.layout.activity_camera and pass its root to
 * bind, or a caller runs bind on a tree it already has. bind finds all twenty child views under
 * that root and hands them, with the root, to the private constructor, so a returned binding never
 * holds a null view. Every field is final and set once, so the binding keeps the views found at
 * bind time even if the tree changes later.
 */
package id.my.imocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import id.my.imocam.R;

public final class ActivityCameraBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot; bind casts the view it is given to
   * ConstraintLayout before storing it here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is set once in the constructor from a lookup that bind has already
   * checked for null, so callers can use any of them without a null check.
   */
  @NonNull
  public final FloatingActionButton btnCapture;

  @NonNull
  public final MaterialButton btnMirror;

  @NonNull
  public final Button btnRetake;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final ImageButton btnSwitchCamera;

  @NonNull
  public final MaterialButton btnTimer;

  @NonNull
  public final ConstraintLayout clLiveOverlay;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final ImageView ivLiveLogo;

  @NonNull
  public final LinearLayout llLiveInfo;

  @NonNull
  public final CircularProgressIndicator loadingBar;

  @NonNull
  public final ConstraintLayout previewContainer;

  @NonNull
  public final TextView tvCountdown;

  @NonNull
  public final TextView tvLiveAddress;

  @NonNull
  public final TextView tvLiveDate;

  @NonNull
  public final TextView tvLiveJabatan;

  @NonNull
  public final TextView tvLiveLocation;

  @NonNull
  public final TextView tvLiveNamaNipp;

  @NonNull
  public final TextView tvLiveUpt;

  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private, so instances come only from bind, the one place that confirms every view exists
   * before construction.
   */
  private ActivityCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton btnCapture, @NonNull MaterialButton btnMirror,
      @NonNull Button btnRetake, @NonNull Button btnSave, @NonNull ImageButton btnSwitchCamera,
      @NonNull MaterialButton btnTimer, @NonNull ConstraintLayout clLiveOverlay,
      @NonNull ImageView imgPreview, @NonNull ImageView ivLiveLogo,
      @NonNull LinearLayout llLiveInfo, @NonNull CircularProgressIndicator loadingBar,
      @NonNull ConstraintLayout previewContainer, @NonNull TextView tvCountdown,
      @NonNull TextView tvLiveAddress, @NonNull TextView tvLiveDate, @NonNull TextView tvLiveJabatan,
      @NonNull TextView tvLiveLocation, @NonNull TextView tvLiveNamaNipp,
      @NonNull TextView tvLiveUpt, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.btnMirror = btnMirror;
    this.btnRetake = btnRetake;
    this.btnSave = btnSave;
    this.btnSwitchCamera = btnSwitchCamera;
    this.btnTimer = btnTimer;
    this.clLiveOverlay = clLiveOverlay;
    this.imgPreview = imgPreview;
    this.ivLiveLogo = ivLiveLogo;
    this.llLiveInfo = llLiveInfo;
    this.loadingBar = loadingBar;
    this.previewContainer = previewContainer;
    this.tvCountdown = tvCountdown;
    this.tvLiveAddress = tvLiveAddress;
    this.tvLiveDate = tvLiveDate;
    this.tvLiveJabatan = tvLiveJabatan;
    this.tvLiveLocation = tvLiveLocation;
    this.tvLiveNamaNipp = tvLiveNamaNipp;
    this.tvLiveUpt = tvLiveUpt;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root object that was given to bind; nothing new is created here.
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached from any view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent only for layout params and always passes false for attaching. With true,
    // LayoutInflater would return parent instead of the inflated root, and bind would then search
    // and cast the wrong view. The root is attached only by the explicit addView below.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    // When attachToParent is true, parent must be non-null, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Views are looked up in order; the id of the first missing one is reported.
    int id;
    // Labelled block: each check breaks out as soon as a lookup returns null. This skips the
    // constructor and falls through to the throw below with id still holding the failed view's id.
    missingId: {
      // id is assigned before each lookup so that after a break it names the view that failed. For
      // example, if the first three lookups succeed and btnSave is absent, id holds R.id.btnSave
      // when the block exits.
      id = R.id.btnCapture;
      // findChildViewById searches the views beneath rootView, so rootView itself is not matched
      // even if it carries this id.
      FloatingActionButton btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnMirror;
      MaterialButton btnMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnMirror == null) {
        break missingId;
      }

      id = R.id.btnRetake;
      Button btnRetake = ViewBindings.findChildViewById(rootView, id);
      if (btnRetake == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSwitchCamera;
      ImageButton btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchCamera == null) {
        break missingId;
      }

      id = R.id.btnTimer;
      MaterialButton btnTimer = ViewBindings.findChildViewById(rootView, id);
      if (btnTimer == null) {
        break missingId;
      }

      id = R.id.clLiveOverlay;
      ConstraintLayout clLiveOverlay = ViewBindings.findChildViewById(rootView, id);
      if (clLiveOverlay == null) {
        break missingId;
      }

      id = R.id.imgPreview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.ivLiveLogo;
      ImageView ivLiveLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLiveLogo == null) {
        break missingId;
      }

      id = R.id.llLiveInfo;
      LinearLayout llLiveInfo = ViewBindings.findChildViewById(rootView, id);
      if (llLiveInfo == null) {
        break missingId;
      }

      id = R.id.loadingBar;
      CircularProgressIndicator loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      ConstraintLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.tvCountdown;
      TextView tvCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvCountdown == null) {
        break missingId;
      }

      id = R.id.tvLiveAddress;
      TextView tvLiveAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveAddress == null) {
        break missingId;
      }

      id = R.id.tvLiveDate;
      TextView tvLiveDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveDate == null) {
        break missingId;
      }

      id = R.id.tvLiveJabatan;
      TextView tvLiveJabatan = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveJabatan == null) {
        break missingId;
      }

      id = R.id.tvLiveLocation;
      TextView tvLiveLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveLocation == null) {
        break missingId;
      }

      id = R.id.tvLiveNamaNipp;
      TextView tvLiveNamaNipp = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveNamaNipp == null) {
        break missingId;
      }

      id = R.id.tvLiveUpt;
      TextView tvLiveUpt = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveUpt == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      // viewFinder is the last lookup, so it is reported only when all nineteen earlier views were
      // found.
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // The cast requires the given root to be a ConstraintLayout; any other type throws
      // ClassCastException even when every child was found.
      return new ActivityCameraBinding((ConstraintLayout) rootView, btnCapture, btnMirror,
          btnRetake, btnSave, btnSwitchCamera, btnTimer, clLiveOverlay, imgPreview, ivLiveLogo,
          llLiveInfo, loadingBar, previewContainer, tvCountdown, tvLiveAddress, tvLiveDate,
          tvLiveJabatan, tvLiveLocation, tvLiveNamaNipp, tvLiveUpt, viewFinder);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so a missing btnSave yields a message ending in id/btnSave.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view fails here, when bind runs, rather than at the first
    // later use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
