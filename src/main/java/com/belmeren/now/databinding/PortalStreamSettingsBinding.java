/*
 * Binds the portal_stream_settings layout, a LinearLayout root with a back AppCompatImageButton
 * and an inner LinearLayout settingsRows, and exposes both plus the root. inflate builds the tree
 * and passes it to bind. bind finds the two children by id, takes settingsRoot from the root
 * itself, and throws with the first missing id.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class PortalStreamSettingsBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton backButton;

  /**
   * Not looked up: bind assigns the root view here, so this is the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout settingsRoot;

  /**
   * Bound once; rows added to this container later are not tracked by this binding.
   */
  @NonNull
  public final LinearLayout settingsRows;

  private PortalStreamSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton backButton, @NonNull LinearLayout settingsRoot,
      @NonNull LinearLayout settingsRows) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.settingsRoot = settingsRoot;
    this.settingsRows = settingsRows;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PortalStreamSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PortalStreamSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params; attaching is the separate step below and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.portal_stream_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PortalStreamSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is updated before each lookup so a break reports the failing view; if settingsRows is
    // missing, backButton has already been found and the message names settingsRows.
    missingId: {
      id = R.id.backButton;
      AppCompatImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so the root is cast directly; id still
      // holds backButton's id here, and a non-LinearLayout root throws ClassCastException.
      LinearLayout settingsRoot = (LinearLayout) rootView;

      id = R.id.settingsRows;
      LinearLayout settingsRows = ViewBindings.findChildViewById(rootView, id);
      if (settingsRows == null) {
        break missingId;
      }

      return new PortalStreamSettingsBinding((LinearLayout) rootView, backButton, settingsRoot,
          settingsRows);
    }
    // getResourceName yields the package:type/entry form, so the message ends with id/ and the
    // missing view's entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
