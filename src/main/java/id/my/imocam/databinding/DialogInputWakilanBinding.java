/*
 * Binds a dialog layout whose root is a CardView holding an autocomplete text field, two buttons
 * and a spinner, exposing each as a final field. Both inflate overloads inflate the layout,
 * optionally add it to a parent, and then hand the root to bind. bind looks up each child by id
 * and builds the binding. If a child is missing, it throws with that id's resource name.
 */
package id.my.imocam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import id.my.imocam.R;

public final class DialogInputWakilanBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final AutoCompleteTextView autoCompleteStasiun;

  @NonNull
  public final Button btnBatal;

  @NonNull
  public final Button btnLanjut;

  @NonNull
  public final Spinner spinnerPosisi;

  private DialogInputWakilanBinding(@NonNull CardView rootView,
      @NonNull AutoCompleteTextView autoCompleteStasiun, @NonNull Button btnBatal,
      @NonNull Button btnLanjut, @NonNull Spinner spinnerPosisi) {
    this.rootView = rootView;
    this.autoCompleteStasiun = autoCompleteStasiun;
    this.btnBatal = btnBatal;
    this.btnLanjut = btnLanjut;
    this.spinnerPosisi = spinnerPosisi;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputWakilanBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the layout is inflated without a parent's layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputWakilanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false and added by hand afterwards, so root is
    // always the layout's own root view, which bind then casts to CardView.
    View root = inflater.inflate(R.layout.dialog_input_wakilan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputWakilanBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.autoCompleteStasiun;
      AutoCompleteTextView autoCompleteStasiun = ViewBindings.findChildViewById(rootView, id);
      if (autoCompleteStasiun == null) {
        break missingId;
      }

      id = R.id.btnBatal;
      Button btnBatal = ViewBindings.findChildViewById(rootView, id);
      if (btnBatal == null) {
        break missingId;
      }

      id = R.id.btnLanjut;
      Button btnLanjut = ViewBindings.findChildViewById(rootView, id);
      if (btnLanjut == null) {
        break missingId;
      }

      id = R.id.spinnerPosisi;
      Spinner spinnerPosisi = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPosisi == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a CardView. Children are checked in the order above,
      // so only the first missing one is reported.
      return new DialogInputWakilanBinding((CardView) rootView, autoCompleteStasiun, btnBatal,
          btnLanjut, spinnerPosisi);
    }
    // getResourceName turns the int id into a readable name in the form package:id/entry for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
