/*
 * Binds the amn_stream_dialog layout to typed fields: a ScrollView root with a body container, an
 * icon, a title, a message and two buttons. inflate builds the tree from the layout resource and
 * hands the root to bind. bind looks up each of the six children by id and constructs the holder
 * only when all exist. Otherwise it throws a NullPointerException naming the first missing id, so
 * a half-filled binding never reaches callers.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class AmnStreamDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final FrameLayout amnStreamBody;

  @NonNull
  public final ImageView amnStreamIcon;

  @NonNull
  public final TextView amnStreamMessage;

  @NonNull
  public final Button amnStreamPrimary;

  @NonNull
  public final Button amnStreamSecondary;

  @NonNull
  public final TextView amnStreamTitle;

  /**
   * Private; reached only from bind after all six views are found non-null, and each final field
   * keeps its view for the binding's lifetime.
   */
  private AmnStreamDialogBinding(@NonNull ScrollView rootView,
      @NonNull FrameLayout amnStreamBody, @NonNull ImageView amnStreamIcon,
      @NonNull TextView amnStreamMessage, @NonNull Button amnStreamPrimary,
      @NonNull Button amnStreamSecondary, @NonNull TextView amnStreamTitle) {
    this.rootView = rootView;
    this.amnStreamBody = amnStreamBody;
    this.amnStreamIcon = amnStreamIcon;
    this.amnStreamMessage = amnStreamMessage;
    this.amnStreamPrimary = amnStreamPrimary;
    this.amnStreamSecondary = amnStreamSecondary;
    this.amnStreamTitle = amnStreamTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AmnStreamDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AmnStreamDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attachToRoot stays false, leaving the one optional
    // attach to addView; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.amn_stream_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AmnStreamDialogBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Lookups follow alphabetical id order, not screen order: with amnStreamIcon and
    // amnStreamTitle both missing, the message names amnStreamIcon.
    missingId: {
      id = R.id.amnStreamBody;
      FrameLayout amnStreamBody = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamBody == null) {
        break missingId;
      }

      id = R.id.amnStreamIcon;
      ImageView amnStreamIcon = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamIcon == null) {
        break missingId;
      }

      id = R.id.amnStreamMessage;
      TextView amnStreamMessage = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamMessage == null) {
        break missingId;
      }

      id = R.id.amnStreamPrimary;
      Button amnStreamPrimary = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamPrimary == null) {
        break missingId;
      }

      id = R.id.amnStreamSecondary;
      Button amnStreamSecondary = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamSecondary == null) {
        break missingId;
      }

      id = R.id.amnStreamTitle;
      TextView amnStreamTitle = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamTitle == null) {
        break missingId;
      }

      // The ScrollView cast happens after all six lookups, so a root of another type throws
      // ClassCastException, not the missing-view error.
      return new AmnStreamDialogBinding((ScrollView) rootView, amnStreamBody, amnStreamIcon,
          amnStreamMessage, amnStreamPrimary, amnStreamSecondary, amnStreamTitle);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
