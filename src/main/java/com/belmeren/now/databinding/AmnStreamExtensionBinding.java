/*
 * Binds the amn_stream_extension layout, a LinearLayout root with three text views and a
 * RecyclerView, so callers reach them through final fields instead of repeated lookups. inflate
 * creates the tree and passes its root to bind. bind checks each child by id and builds the holder
 * only when all four exist, otherwise throwing a NullPointerException with the first missing id.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;

public final class AmnStreamExtensionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView amnStreamBalance;

  @NonNull
  public final TextView amnStreamEndAfter;

  @NonNull
  public final TextView amnStreamEndBefore;

  /**
   * Only the list widget itself is bound here; its adapter and items are left to whoever uses this
   * binding.
   */
  @NonNull
  public final RecyclerView amnStreamHours;

  private AmnStreamExtensionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView amnStreamBalance, @NonNull TextView amnStreamEndAfter,
      @NonNull TextView amnStreamEndBefore, @NonNull RecyclerView amnStreamHours) {
    this.rootView = rootView;
    this.amnStreamBalance = amnStreamBalance;
    this.amnStreamEndAfter = amnStreamEndAfter;
    this.amnStreamEndBefore = amnStreamEndBefore;
    this.amnStreamHours = amnStreamHours;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AmnStreamExtensionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AmnStreamExtensionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the parent provide layout params; the single
    // optional attach is done by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.amn_stream_extension, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AmnStreamExtensionBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Order decides the reported id: with amnStreamEndBefore and amnStreamHours both missing, the
    // message names amnStreamEndBefore.
    missingId: {
      id = R.id.amnStreamBalance;
      TextView amnStreamBalance = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamBalance == null) {
        break missingId;
      }

      id = R.id.amnStreamEndAfter;
      TextView amnStreamEndAfter = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamEndAfter == null) {
        break missingId;
      }

      id = R.id.amnStreamEndBefore;
      TextView amnStreamEndBefore = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamEndBefore == null) {
        break missingId;
      }

      id = R.id.amnStreamHours;
      RecyclerView amnStreamHours = ViewBindings.findChildViewById(rootView, id);
      if (amnStreamHours == null) {
        break missingId;
      }

      // The root cast runs only after every lookup succeeds, so a wrong root type surfaces as
      // ClassCastException.
      return new AmnStreamExtensionBinding((LinearLayout) rootView, amnStreamBalance,
          amnStreamEndAfter, amnStreamEndBefore, amnStreamHours);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
