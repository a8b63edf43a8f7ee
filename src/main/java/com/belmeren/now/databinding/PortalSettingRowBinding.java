/*
 * Binds the portal_setting_row layout, a LinearLayout root with an icon ImageView and two
 * TextViews, exposing each as a typed field. inflate builds the row and passes its root to bind.
 * bind finds the three children by id in order and returns a binding, or throws naming the first
 * child that is missing.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class PortalSettingRowBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView settingIcon;

  @NonNull
  public final TextView settingTitle;

  /**
   * settingTitle and settingValue are both TextViews, so bind tells them apart only by id; a
   * layout with the two ids swapped binds without error but with the roles reversed.
   */
  @NonNull
  public final TextView settingValue;

  private PortalSettingRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView settingIcon,
      @NonNull TextView settingTitle, @NonNull TextView settingValue) {
    this.rootView = rootView;
    this.settingIcon = settingIcon;
    this.settingTitle = settingTitle;
    this.settingValue = settingValue;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PortalSettingRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout params and no attachment; the caller must add the row
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PortalSettingRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies only layout params; attachToParent true with a null parent fails in addView
    // below.
    View root = inflater.inflate(R.layout.portal_setting_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PortalSettingRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The break leaves id on the view that failed; if settingIcon is absent, nothing else is
    // looked up and the message names settingIcon.
    missingId: {
      id = R.id.settingIcon;
      ImageView settingIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingIcon == null) {
        break missingId;
      }

      id = R.id.settingTitle;
      TextView settingTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingTitle == null) {
        break missingId;
      }

      id = R.id.settingValue;
      TextView settingValue = ViewBindings.findChildViewById(rootView, id);
      if (settingValue == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new PortalSettingRowBinding((LinearLayout) rootView, settingIcon, settingTitle,
          settingValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
