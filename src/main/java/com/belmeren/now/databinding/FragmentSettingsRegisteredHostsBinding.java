/*
 * Binds the registered hosts settings screen: a hosts list, a floating action button and an
 * empty-state image, text and group. inflate builds the tree, and bind finds the five children by
 * ID in order, throwing with the first missing ID's name. bind then reuses the root as rootLayout.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.belmeren.now.R;

public final class FragmentSettingsRegisteredHostsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Group emptyInfoGroup;

  @NonNull
  public final ImageView emptyInfoImageView;

  @NonNull
  public final MaterialTextView emptyInfoTextView;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final RecyclerView hostsRecyclerView;

  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * Private, so every instance comes from bind with all six views already found.
   */
  private FragmentSettingsRegisteredHostsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Group emptyInfoGroup, @NonNull ImageView emptyInfoImageView,
      @NonNull MaterialTextView emptyInfoTextView,
      @NonNull FloatingActionButton floatingActionButton, @NonNull RecyclerView hostsRecyclerView,
      @NonNull ConstraintLayout rootLayout) {
    this.rootView = rootView;
    this.emptyInfoGroup = emptyInfoGroup;
    this.emptyInfoImageView = emptyInfoImageView;
    this.emptyInfoTextView = emptyInfoTextView;
    this.floatingActionButton = floatingActionButton;
    this.hostsRecyclerView = hostsRecyclerView;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsRegisteredHostsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsRegisteredHostsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's root, which bind casts; the parent, if
    // given, only supplies layout params here.
    View root = inflater.inflate(R.layout.fragment_settings_registered_hosts, parent, false);
    if (attachToParent) {
      // Needs a non-null parent, so attachToParent true with a null parent fails at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsRegisteredHostsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID below.
    int id;
    // On any break the block is skipped with id naming the failed lookup; on full success the
    // method returns from inside the block.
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

      // If the empty-state views exist but this button does not, id now equals
      // R.id.floatingActionButton and hostsRecyclerView is never searched.
      id = R.id.floatingActionButton;
      FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = R.id.hostsRecyclerView;
      RecyclerView hostsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (hostsRecyclerView == null) {
        break missingId;
      }

      // The root needs no lookup since it is the view passed in; rootLayout and the private
      // rootView hold the same object.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      return new FragmentSettingsRegisteredHostsBinding((ConstraintLayout) rootView, emptyInfoGroup,
          emptyInfoImageView, emptyInfoTextView, floatingActionButton, hostsRecyclerView,
          rootLayout);
    }
    // Builds the error from the ID's full resource name, such as package:id/entry, so the missing
    // view can be found in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
