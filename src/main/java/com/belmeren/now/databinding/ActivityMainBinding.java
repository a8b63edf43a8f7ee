/*
 * Wraps the main screen layout so that callers get typed, non-null references to its views instead
 * of looking each one up by hand. Either inflate creates the layout from R.layout.activity_main
 * and passes its root to bind, or a caller hands an already-inflated root straight to bind. bind
 * resolves every required view by id, in a fixed order, and throws on the first id that is absent.
 * It then builds one immutable instance whose public fields are read directly. No state is shared
 * between instances, so each inflate or bind call yields a fresh, independent set of references.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.belmeren.now.R;

public final class ActivityMainBinding {
  /**
   * The same object as rootLayout, kept private so that getRoot is the single accessor for the
   * layout's top-level view.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton addManualButton;

  @NonNull
  public final MaterialButton addManualLabelButton;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final ImageView emptyInfoImageView;

  @NonNull
  public final LinearLayout emptyInfoLayout;

  @NonNull
  public final MaterialTextView emptyInfoTextView;

  @NonNull
  public final FloatingActionButton floatingActionButton;

  @NonNull
  public final LinearLayout floatingActionButtonDial;

  @NonNull
  public final FrameLayout floatingActionButtonDialBackground;

  @NonNull
  public final RecyclerView hostsRecyclerView;

  @NonNull
  public final FloatingActionButton registerButton;

  @NonNull
  public final MaterialButton registerLabelButton;

  /**
   * Not found by id: bind fills this by casting the root itself, so it always refers to the same
   * CoordinatorLayout that getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private so that instances are only built by bind, after every view has been found. The fields
   * are final, so a binding never changes after construction.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton addManualButton,
      @NonNull MaterialButton addManualLabelButton, @NonNull AppBarLayout appBarLayout,
      @NonNull ImageView emptyInfoImageView, @NonNull LinearLayout emptyInfoLayout,
      @NonNull MaterialTextView emptyInfoTextView, @NonNull FloatingActionButton floatingActionButton,
      @NonNull LinearLayout floatingActionButtonDial,
      @NonNull FrameLayout floatingActionButtonDialBackground,
      @NonNull RecyclerView hostsRecyclerView, @NonNull FloatingActionButton registerButton,
      @NonNull MaterialButton registerLabelButton, @NonNull CoordinatorLayout rootLayout,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.addManualButton = addManualButton;
    this.addManualLabelButton = addManualLabelButton;
    this.appBarLayout = appBarLayout;
    this.emptyInfoImageView = emptyInfoImageView;
    this.emptyInfoLayout = emptyInfoLayout;
    this.emptyInfoTextView = emptyInfoTextView;
    this.floatingActionButton = floatingActionButton;
    this.floatingActionButtonDial = floatingActionButtonDial;
    this.floatingActionButtonDialBackground = floatingActionButtonDialBackground;
    this.hostsRecyclerView = hostsRecyclerView;
    this.registerButton = registerButton;
    this.registerLabelButton = registerLabelButton;
    this.rootLayout = rootLayout;
    this.toolbar = toolbar;
  }

  /**
   * Returns the top-level view to pass to setContentView or to attach elsewhere. Every field of
   * this binding lives beneath it.
   */
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for inflating without a parent. The root is left detached and gets no layout
   * params from a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. The false
    // flag stops it from attaching, which is done explicitly below so that bind always receives
    // the layout root and not the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null. Otherwise addView is called on null
    // and throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree contains all the required ids. The root itself must be a
   * CoordinatorLayout or the casts below throw ClassCastException.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Always holds the id being looked up, so that after a failed lookup the error path knows
    // which view was missing.
    int id;
    // Any null lookup breaks out of this block to the shared error path. Only a full set of views
    // reaches the return inside it.
    missingId: {
      id = R.id.addManualButton;
      // Each lookup is cast to the type the field declares. A view with the right id but a
      // different class fails here with ClassCastException, not with the missing-view error.
      FloatingActionButton addManualButton = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (addManualButton == null) {
        break missingId;
      }

      id = R.id.addManualLabelButton;
      MaterialButton addManualLabelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (addManualLabelButton == null) {
        break missingId;
      }

      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.emptyInfoImageView;
      ImageView emptyInfoImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoImageView == null) {
        break missingId;
      }

      id = R.id.emptyInfoLayout;
      LinearLayout emptyInfoLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoLayout == null) {
        break missingId;
      }

      id = R.id.emptyInfoTextView;
      MaterialTextView emptyInfoTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyInfoTextView == null) {
        break missingId;
      }

      id = R.id.floatingActionButton;
      FloatingActionButton floatingActionButton = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButton == null) {
        break missingId;
      }

      id = R.id.floatingActionButtonDial;
      LinearLayout floatingActionButtonDial = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButtonDial == null) {
        break missingId;
      }

      id = R.id.floatingActionButtonDialBackground;
      FrameLayout floatingActionButtonDialBackground = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (floatingActionButtonDialBackground == null) {
        break missingId;
      }

      id = R.id.hostsRecyclerView;
      RecyclerView hostsRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (hostsRecyclerView == null) {
        break missingId;
      }

      id = R.id.registerButton;
      FloatingActionButton registerButton = (FloatingActionButton) ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.registerLabelButton;
      MaterialButton registerLabelButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (registerLabelButton == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, so it cannot be missing and id is left
      // unchanged here.
      CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMainBinding((CoordinatorLayout) rootView, addManualButton,
          addManualLabelButton, appBarLayout, emptyInfoImageView, emptyInfoLayout,
          emptyInfoTextView, floatingActionButton, floatingActionButtonDial,
          floatingActionButtonDialBackground, hostsRecyclerView, registerButton,
          registerLabelButton, rootLayout, toolbar);
    }
    // Reached only by a break. getResourceName turns the numeric id into its full resource name,
    // so the message names the view that was absent, for example the toolbar id when only that
    // lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
