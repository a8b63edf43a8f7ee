/*
 * Binds the portal_console_card layout, a LinearLayout root with an ImageView, a TextView and two
 * MaterialButtons, exposing each as a typed field. inflate builds the tree and passes the root to
 * bind. bind looks up the four children in order and either constructs the binding or throws with
 * the first missing id. Each inflate call makes a fresh tree and a fresh binding; nothing is
 * shared between instances.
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

import com.google.android.material.button.MaterialButton;
import com.belmeren.now.R;

public final class PortalConsoleCardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView consoleHero;

  @NonNull
  public final TextView consoleTitle;

  /**
   * startButton and wakeButton share a type, so only their ids tell them apart at bind time;
   * swapping the ids in the layout would swap the fields without any error.
   */
  @NonNull
  public final MaterialButton startButton;

  @NonNull
  public final MaterialButton wakeButton;

  private PortalConsoleCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView consoleHero,
      @NonNull TextView consoleTitle, @NonNull MaterialButton startButton,
      @NonNull MaterialButton wakeButton) {
    this.rootView = rootView;
    this.consoleHero = consoleHero;
    this.consoleTitle = consoleTitle;
    this.startButton = startButton;
    this.wakeButton = wakeButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PortalConsoleCardBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no container layout params are applied and the card is not attached; the
    // caller adds getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PortalConsoleCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params; attachment is done separately below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.portal_console_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PortalConsoleCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is updated before each lookup; a break carries the failing id out of the block. For
    // example, if only wakeButton is missing, three lookups succeed and the message names
    // wakeButton.
    missingId: {
      id = R.id.consoleHero;
      ImageView consoleHero = ViewBindings.findChildViewById(rootView, id);
      if (consoleHero == null) {
        break missingId;
      }

      id = R.id.consoleTitle;
      TextView consoleTitle = ViewBindings.findChildViewById(rootView, id);
      if (consoleTitle == null) {
        break missingId;
      }

      id = R.id.startButton;
      MaterialButton startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.wakeButton;
      MaterialButton wakeButton = ViewBindings.findChildViewById(rootView, id);
      if (wakeButton == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here instead of the
      // missing-view exception.
      return new PortalConsoleCardBinding((LinearLayout) rootView, consoleHero, consoleTitle,
          startButton, wakeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
