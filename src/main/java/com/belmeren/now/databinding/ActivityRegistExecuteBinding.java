/*
 * Binds the activity_regist_execute layout to typed references. inflate builds the tree and passes
 * its root to bind, which looks up five required children by id. Only when all five are found does
 * bind build an instance holding them with the root. A missing child aborts with a
 * NullPointerException naming its id, so a caller gets either every field set or no binding.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;
import com.belmeren.now.R;

public final class ActivityRegistExecuteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final TextView infoTextView;

  @NonNull
  public final MaterialTextView logTextView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton shareLogButton;

  /**
   * Private so instances come only from bind, which has already found every view passed here.
   */
  private ActivityRegistExecuteBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView iconImageView, @NonNull TextView infoTextView,
      @NonNull MaterialTextView logTextView, @NonNull ProgressBar progressBar,
      @NonNull MaterialButton shareLogButton) {
    this.rootView = rootView;
    this.iconImageView = iconImageView;
    this.infoTextView = infoTextView;
    this.logTextView = logTextView;
    this.progressBar = progressBar;
    this.shareLogButton = shareLogButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegistExecuteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistExecuteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while leaving attachToRoot false lets the parent supply layout params
    // without adding the view, so the view is added at most once, below; attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_regist_execute, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegistExecuteBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Lookups run in a fixed order, so with several children absent the error names the first:
    // with logTextView and progressBar both missing, the message reports logTextView.
    missingId: {
      id = R.id.iconImageView;
      ImageView iconImageView = ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.infoTextView;
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      id = R.id.logTextView;
      MaterialTextView logTextView = ViewBindings.findChildViewById(rootView, id);
      if (logTextView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.shareLogButton;
      MaterialButton shareLogButton = ViewBindings.findChildViewById(rootView, id);
      if (shareLogButton == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root of another type fails with
      // ClassCastException instead of the missing-view message.
      return new ActivityRegistExecuteBinding((ConstraintLayout) rootView, iconImageView,
          infoTextView, logTextView, progressBar, shareLogButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
