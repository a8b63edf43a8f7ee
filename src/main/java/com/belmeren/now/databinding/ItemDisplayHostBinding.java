/*
 * Binds one host entry card: name, host, ID and bottom-info texts, a state icon, a discovered
 * indicator and a menu button under a CardView root. inflate creates the card and passes it to
 * bind, which finds all seven children by ID in order and throws naming the first one absent.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class ItemDisplayHostBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Fields are filled only by the private constructor, which bind calls after every lookup
   * succeeded, so none can be null.
   */
  @NonNull
  public final AppCompatTextView bottomInfoTextView;

  @NonNull
  public final FrameLayout discoveredIndicatorLayout;

  @NonNull
  public final AppCompatTextView hostTextView;

  @NonNull
  public final AppCompatTextView idTextView;

  @NonNull
  public final AppCompatImageButton menuButton;

  @NonNull
  public final AppCompatTextView nameTextView;

  @NonNull
  public final ImageView stateIndicatorImageView;

  private ItemDisplayHostBinding(@NonNull CardView rootView,
      @NonNull AppCompatTextView bottomInfoTextView,
      @NonNull FrameLayout discoveredIndicatorLayout, @NonNull AppCompatTextView hostTextView,
      @NonNull AppCompatTextView idTextView, @NonNull AppCompatImageButton menuButton,
      @NonNull AppCompatTextView nameTextView, @NonNull ImageView stateIndicatorImageView) {
    this.rootView = rootView;
    this.bottomInfoTextView = bottomInfoTextView;
    this.discoveredIndicatorLayout = discoveredIndicatorLayout;
    this.hostTextView = hostTextView;
    this.idTextView = idTextView;
    this.menuButton = menuButton;
    this.nameTextView = nameTextView;
    this.stateIndicatorImageView = stateIndicatorImageView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    // Typed as CardView so callers reach card-specific methods without a cast.
    return rootView;
  }

  @NonNull
  public static ItemDisplayHostBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no parent-derived layout params and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDisplayHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach false gives the card the parent's layout params while inflate
    // still returns the card, not the parent; the caller, or the addView below, attaches it.
    View root = inflater.inflate(R.layout.item_display_host, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDisplayHostBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID below.
    int id;
    // A break skips to the error lines with id set to the lookup that failed; success returns from
    // within the block.
    missingId: {
      id = R.id.bottomInfoTextView;
      AppCompatTextView bottomInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (bottomInfoTextView == null) {
        break missingId;
      }

      id = R.id.discoveredIndicatorLayout;
      FrameLayout discoveredIndicatorLayout = ViewBindings.findChildViewById(rootView, id);
      if (discoveredIndicatorLayout == null) {
        break missingId;
      }

      id = R.id.hostTextView;
      AppCompatTextView hostTextView = ViewBindings.findChildViewById(rootView, id);
      if (hostTextView == null) {
        break missingId;
      }

      id = R.id.idTextView;
      AppCompatTextView idTextView = ViewBindings.findChildViewById(rootView, id);
      if (idTextView == null) {
        break missingId;
      }

      // Reached only after the four views above were found; if this button is absent, id is
      // R.id.menuButton and nameTextView and stateIndicatorImageView are never searched.
      id = R.id.menuButton;
      AppCompatImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.nameTextView;
      AppCompatTextView nameTextView = ViewBindings.findChildViewById(rootView, id);
      if (nameTextView == null) {
        break missingId;
      }

      id = R.id.stateIndicatorImageView;
      ImageView stateIndicatorImageView = ViewBindings.findChildViewById(rootView, id);
      if (stateIndicatorImageView == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a CardView throws ClassCastException only
      // once every child exists.
      return new ItemDisplayHostBinding((CardView) rootView, bottomInfoTextView,
          discoveredIndicatorLayout, hostTextView, idTextView, menuButton, nameTextView,
          stateIndicatorImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
