/*
 * Gives typed access to a bottom-sheet layout whose root is a LinearLayout holding three child
 * views. inflate builds the tree from R.layout.bottom_sheet_wakilan and passes its root to bind,
 * which checks all three views before the private constructor runs. A returned binding never holds
 * a null view.
 */
package id.my.imocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import id.my.imocam.R;

public final class BottomSheetWakilanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnLanjutSheet;

  @NonNull
  public final AutoCompleteTextView dropdownPosisi;

  @NonNull
  public final AutoCompleteTextView inputStasiun;

  /**
   * Private, so instances come only from bind after every lookup has succeeded.
   */
  private BottomSheetWakilanBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnLanjutSheet, @NonNull AutoCompleteTextView dropdownPosisi,
      @NonNull AutoCompleteTextView inputStasiun) {
    this.rootView = rootView;
    this.btnLanjutSheet = btnLanjutSheet;
    this.dropdownPosisi = dropdownPosisi;
    this.inputStasiun = inputStasiun;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetWakilanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetWakilanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so that the new root reaches bind. When attachToParent is
    // true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.bottom_sheet_wakilan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetWakilanBinding bind(@NonNull View rootView) {
    // Views are looked up in order; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.btnLanjutSheet;
      MaterialButton btnLanjutSheet = ViewBindings.findChildViewById(rootView, id);
      if (btnLanjutSheet == null) {
        break missingId;
      }

      id = R.id.dropdownPosisi;
      AutoCompleteTextView dropdownPosisi = ViewBindings.findChildViewById(rootView, id);
      if (dropdownPosisi == null) {
        break missingId;
      }

      // If the first two views are found and this lookup fails, id remains R.id.inputStasiun and
      // is reported below.
      id = R.id.inputStasiun;
      AutoCompleteTextView inputStasiun = ViewBindings.findChildViewById(rootView, id);
      if (inputStasiun == null) {
        break missingId;
      }

      // Unlike the screen bindings, the root here is cast to LinearLayout; a root of any other
      // type throws ClassCastException.
      return new BottomSheetWakilanBinding((LinearLayout) rootView, btnLanjutSheet, dropdownPosisi,
          inputStasiun);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
