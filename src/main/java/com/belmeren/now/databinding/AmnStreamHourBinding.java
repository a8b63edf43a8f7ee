/*
 * Wraps the amn_stream_hour layout, whose root is itself a Button with no child views, so bind has
 * nothing to look up and only casts the root.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.belmeren.now.R;

public final class AmnStreamHourBinding implements ViewBinding {
  @NonNull
  private final Button rootView;

  private AmnStreamHourBinding(@NonNull Button rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Button getRoot() {
    return rootView;
  }

  @NonNull
  public static AmnStreamHourBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AmnStreamHourBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to addView.
    View root = inflater.inflate(R.layout.amn_stream_hour, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AmnStreamHourBinding bind(@NonNull View rootView) {
    // With no children to search, this null check is the only validation before the cast; a root
    // that is not a Button throws ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new AmnStreamHourBinding((Button) rootView);
  }
}
