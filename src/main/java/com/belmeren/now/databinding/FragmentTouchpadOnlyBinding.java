/*
 * Binds a layout holding a single touchpad view on a ConstraintLayout root; inflate builds the
 * tree and hands its root to bind, which finds the touchpad or throws with its resource name.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;
import com.belmeren.now.touchcontrols.TouchpadView;

public final class FragmentTouchpadOnlyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TouchpadView touchpadView;

  private FragmentTouchpadOnlyBinding(@NonNull ConstraintLayout rootView,
      @NonNull TouchpadView touchpadView) {
    this.rootView = rootView;
    this.touchpadView = touchpadView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTouchpadOnlyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTouchpadOnlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false makes inflate return the layout's root, not the parent; attaching afterwards
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_touchpad_only, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTouchpadOnlyBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID below.
    int id;
    // With one lookup, any break leaves id equal to R.id.touchpadView, so that is the only name
    // the error can report.
    missingId: {
      id = R.id.touchpadView;
      TouchpadView touchpadView = ViewBindings.findChildViewById(rootView, id);
      if (touchpadView == null) {
        break missingId;
      }

      // The cast runs after the lookup, so a root of another type surfaces as ClassCastException
      // rather than the missing-view error.
      return new FragmentTouchpadOnlyBinding((ConstraintLayout) rootView, touchpadView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
