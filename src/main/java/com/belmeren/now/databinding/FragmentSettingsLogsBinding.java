/*
 * Binds the logs settings screen, holding a list for log entries and an empty-state image, text
 * and group. bind looks up the four children by ID, stopping at the first one absent, and exposes
 * the root a second time as rootLayout.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textview.MaterialTextView;
import com.belmeren.now.R;

public final class FragmentSettingsLogsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A ConstraintLayout Group holds no children of its own; it is located by ID like any other
   * view.
   */
  @NonNull
  public final Group emptyInfoGroup;

  @NonNull
  public final ImageView emptyInfoImageView;

  @NonNull
  public final MaterialTextView emptyInfoTextView;

  @NonNull
  public final RecyclerView logsRecyclerView;

  @NonNull
  public final ConstraintLayout rootLayout;

  private FragmentSettingsLogsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Group emptyInfoGroup, @NonNull ImageView emptyInfoImageView,
      @NonNull MaterialTextView emptyInfoTextView, @NonNull RecyclerView logsRecyclerView,
      @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.emptyInfoGroup = emptyInfoGroup;
    this.emptyInfoImageView = emptyInfoImageView;
    this.emptyInfoTextView = emptyInfoTextView;
    this.logsRecyclerView = logsRecyclerView;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false keeps the return value as the layout's root instead of the parent; if
    // attachToParent is true, the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_settings_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsLogsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID below.
    int id;
    // Leaves either by returning a binding or by a break that keeps id set to the lookup that
    // failed.
    missingId: {
      id = R.id.emptyInfoGroup;
      Group emptyInfoGroup = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoGroup == null) {
        break missingId;
      }

      id = R.id.emptyInfoImageView;
      ImageView emptyInfoImageView = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoImageView == null) {
        break missingId;
      }

      id = R.id.emptyInfoTextView;
      MaterialTextView emptyInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoTextView == null) {
        break missingId;
      }

      id = R.id.logsRecyclerView;
      RecyclerView logsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (logsRecyclerView == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the search covers only views below it;
      // rootLayout is therefore the same object as rootView.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      return new FragmentSettingsLogsBinding((ConstraintLayout) rootView, emptyInfoGroup,
          emptyInfoImageView, emptyInfoTextView, logsRecyclerView, rootLayout);
    }
    // For example, a tree with all three empty-state views but no list breaks at the last lookup,
    // so the name of R.id.logsRecyclerView is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
