/*
 * Binds the play_launch_cover layout, a FrameLayout root with a single ViewStub child, and exposes
 * that stub as a typed field. inflate builds the tree and hands it to bind. bind either wraps the
 * root and the stub or throws with the stub's resource name.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class PlayLaunchCoverBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fixed at bind time; after a ViewStub inflates it removes itself from its parent, so from then
   * on this reference points at a view no longer in the tree.
   */
  @NonNull
  public final ViewStub amnLaunchRecoveryStub;

  private PlayLaunchCoverBinding(@NonNull FrameLayout rootView,
      @NonNull ViewStub amnLaunchRecoveryStub) {
    this.rootView = rootView;
    this.amnLaunchRecoveryStub = amnLaunchRecoveryStub;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayLaunchCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayLaunchCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.play_launch_cover, parent, false);
    // Attaching is a separate step because the inflater was told not to attach, so a null parent
    // here with attachToParent true fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayLaunchCoverBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.amnLaunchRecoveryStub;
      // findChildViewById searches only below rootView, so the stub must be a descendant, not the
      // root itself.
      ViewStub amnLaunchRecoveryStub = ViewBindings.findChildViewById(rootView, id);
      if (amnLaunchRecoveryStub == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type throws ClassCastException here.
      return new PlayLaunchCoverBinding((FrameLayout) rootView, amnLaunchRecoveryStub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
