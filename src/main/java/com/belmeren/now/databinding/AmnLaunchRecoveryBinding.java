/*
 * Binds the amn_launch_recovery layout, whose LinearLayout root holds a hint, a brand label, a
 * message and a retry button. inflate builds the tree and bind finds those children by id. The
 * root is exposed twice, through getRoot and as playLaunchRecovery, so both refer to the same view
 * object. If any looked-up child is missing, bind throws a NullPointerException naming its id and
 * no binding is made.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class AmnLaunchRecoveryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amnLaunchHint;

  @NonNull
  public final TextView amnRecoveryBrand;

  @NonNull
  public final TextView playLaunchMessage;

  @NonNull
  public final LinearLayout playLaunchRecovery;

  @NonNull
  public final Button playLaunchRetry;

  private AmnLaunchRecoveryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amnLaunchHint, @NonNull TextView amnRecoveryBrand,
      @NonNull TextView playLaunchMessage, @NonNull LinearLayout playLaunchRecovery,
      @NonNull Button playLaunchRetry) {
    this.rootView = rootView;
    this.amnLaunchHint = amnLaunchHint;
    this.amnRecoveryBrand = amnRecoveryBrand;
    this.playLaunchMessage = playLaunchMessage;
    this.playLaunchRecovery = playLaunchRecovery;
    this.playLaunchRetry = playLaunchRetry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AmnLaunchRecoveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AmnLaunchRecoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent's layout params apply, while
    // addView below does the single attach; attachToParent true requires parent to be non-null.
    View root = inflater.inflate(R.layout.amn_launch_recovery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AmnLaunchRecoveryBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Order sets which id is reported: with amnLaunchHint and playLaunchRetry both absent, the
    // message names amnLaunchHint.
    missingId: {
      id = R.id.amnLaunchHint;
      TextView amnLaunchHint = ViewBindings.findChildViewById(rootView, id);
      if (amnLaunchHint == null) {
        break missingId;
      }

      id = R.id.amnRecoveryBrand;
      TextView amnRecoveryBrand = ViewBindings.findChildViewById(rootView, id);
      if (amnRecoveryBrand == null) {
        break missingId;
      }

      id = R.id.playLaunchMessage;
      TextView playLaunchMessage = ViewBindings.findChildViewById(rootView, id);
      if (playLaunchMessage == null) {
        break missingId;
      }

      // The root layout itself is the recovery panel.
      LinearLayout playLaunchRecovery = (LinearLayout) rootView;

      // The root was never looked up, so it has no null check and id moves straight from
      // playLaunchMessage to playLaunchRetry; the error can never name the panel.
      id = R.id.playLaunchRetry;
      Button playLaunchRetry = ViewBindings.findChildViewById(rootView, id);
      if (playLaunchRetry == null) {
        break missingId;
      }

      // Both uses of rootView as a LinearLayout come after all lookups, so a root of another type
      // fails with ClassCastException rather than the missing-view message.
      return new AmnLaunchRecoveryBinding((LinearLayout) rootView, amnLaunchHint, amnRecoveryBrand,
          playLaunchMessage, playLaunchRecovery, playLaunchRetry);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
