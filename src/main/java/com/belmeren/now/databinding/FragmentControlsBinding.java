/*
 * Holds typed references to every view of the on-screen touch controls layout: buttons, a d-pad,
 * two analog sticks, a touchpad, a nested layout and a guideline. Callers get an instance only
 * through inflate or bind. inflate builds the view tree and passes its root to bind, which looks
 * up each child by ID in a fixed order and throws on the first one absent. Because the constructor
 * is private and bind checks every lookup, each instance has all eighteen child fields set
 * alongside the root.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belmeren.now.R;
import com.belmeren.now.touchcontrols.AnalogStickView;
import com.belmeren.now.touchcontrols.ButtonView;
import com.belmeren.now.touchcontrols.DPadView;
import com.belmeren.now.touchcontrols.TouchpadView;

public final class FragmentControlsBinding implements ViewBinding {
  /**
   * Private so the root is reached only through getRoot, which returns it with its concrete type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * All public fields are final and assigned once from bind's lookups, so they point at the same
   * views for as long as the binding lives.
   */
  @NonNull
  public final ButtonView boxButtonView;

  /**
   * A Guideline draws nothing but is still a View, so it is found and checked like the visible
   * controls.
   */
  @NonNull
  public final Guideline centerGuideline;

  @NonNull
  public final ButtonView crossButtonView;

  @NonNull
  public final DPadView dpadView;

  /**
   * Nested views are still reachable from the root, because the lookup searches every level below
   * it, not just direct children.
   */
  @NonNull
  public final ConstraintLayout faceButtonsLayout;

  @NonNull
  public final ButtonView l1ButtonView;

  @NonNull
  public final ButtonView l2ButtonView;

  @NonNull
  public final ButtonView l3ButtonView;

  @NonNull
  public final AnalogStickView leftAnalogStickView;

  @NonNull
  public final ButtonView moonButtonView;

  @NonNull
  public final ButtonView optionsButtonView;

  @NonNull
  public final ButtonView pyramidButtonView;

  @NonNull
  public final ButtonView r1ButtonView;

  @NonNull
  public final ButtonView r2ButtonView;

  @NonNull
  public final ButtonView r3ButtonView;

  @NonNull
  public final AnalogStickView rightAnalogStickView;

  @NonNull
  public final ButtonView shareButtonView;

  @NonNull
  public final TouchpadView touchpadView;

  /**
   * Stores its arguments without checks; bind is the only caller and passes only non-null values.
   */
  private FragmentControlsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ButtonView boxButtonView, @NonNull Guideline centerGuideline,
      @NonNull ButtonView crossButtonView, @NonNull DPadView dpadView,
      @NonNull ConstraintLayout faceButtonsLayout, @NonNull ButtonView l1ButtonView,
      @NonNull ButtonView l2ButtonView, @NonNull ButtonView l3ButtonView,
      @NonNull AnalogStickView leftAnalogStickView, @NonNull ButtonView moonButtonView,
      @NonNull ButtonView optionsButtonView, @NonNull ButtonView pyramidButtonView,
      @NonNull ButtonView r1ButtonView, @NonNull ButtonView r2ButtonView,
      @NonNull ButtonView r3ButtonView, @NonNull AnalogStickView rightAnalogStickView,
      @NonNull ButtonView shareButtonView, @NonNull TouchpadView touchpadView) {
    this.rootView = rootView;
    this.boxButtonView = boxButtonView;
    this.centerGuideline = centerGuideline;
    this.crossButtonView = crossButtonView;
    this.dpadView = dpadView;
    this.faceButtonsLayout = faceButtonsLayout;
    this.l1ButtonView = l1ButtonView;
    this.l2ButtonView = l2ButtonView;
    this.l3ButtonView = l3ButtonView;
    this.leftAnalogStickView = leftAnalogStickView;
    this.moonButtonView = moonButtonView;
    this.optionsButtonView = optionsButtonView;
    this.pyramidButtonView = pyramidButtonView;
    this.r1ButtonView = r1ButtonView;
    this.r2ButtonView = r2ButtonView;
    this.r3ButtonView = r3ButtonView;
    this.rightAnalogStickView = rightAnalogStickView;
    this.shareButtonView = shareButtonView;
    this.touchpadView = touchpadView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentControlsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so inflate returns the layout's own root, which bind must cast,
    // instead of the parent; the parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_controls, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentControlsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID below.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID it tried;
    // finishing the block means every view was found, and the method returns from inside it.
    missingId: {
      // Lookup order decides which ID is reported. If dpadView and touchpadView were both absent,
      // the break at dpadView fires first, id equals R.id.dpadView, and touchpadView is never
      // searched.
      id = R.id.boxButtonView;
      ButtonView boxButtonView = ViewBindings.findChildViewById(rootView, id);
      if (boxButtonView == null) {
        break missingId;
      }

      id = R.id.centerGuideline;
      Guideline centerGuideline = ViewBindings.findChildViewById(rootView, id);
      if (centerGuideline == null) {
        break missingId;
      }

      id = R.id.crossButtonView;
      ButtonView crossButtonView = ViewBindings.findChildViewById(rootView, id);
      if (crossButtonView == null) {
        break missingId;
      }

      id = R.id.dpadView;
      DPadView dpadView = ViewBindings.findChildViewById(rootView, id);
      if (dpadView == null) {
        break missingId;
      }

      id = R.id.faceButtonsLayout;
      ConstraintLayout faceButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (faceButtonsLayout == null) {
        break missingId;
      }

      id = R.id.l1ButtonView;
      ButtonView l1ButtonView = ViewBindings.findChildViewById(rootView, id);
      if (l1ButtonView == null) {
        break missingId;
      }

      id = R.id.l2ButtonView;
      ButtonView l2ButtonView = ViewBindings.findChildViewById(rootView, id);
      if (l2ButtonView == null) {
        break missingId;
      }

      id = R.id.l3ButtonView;
      ButtonView l3ButtonView = ViewBindings.findChildViewById(rootView, id);
      if (l3ButtonView == null) {
        break missingId;
      }

      id = R.id.leftAnalogStickView;
      AnalogStickView leftAnalogStickView = ViewBindings.findChildViewById(rootView, id);
      if (leftAnalogStickView == null) {
        break missingId;
      }

      id = R.id.moonButtonView;
      ButtonView moonButtonView = ViewBindings.findChildViewById(rootView, id);
      if (moonButtonView == null) {
        break missingId;
      }

      id = R.id.optionsButtonView;
      ButtonView optionsButtonView = ViewBindings.findChildViewById(rootView, id);
      if (optionsButtonView == null) {
        break missingId;
      }

      id = R.id.pyramidButtonView;
      ButtonView pyramidButtonView = ViewBindings.findChildViewById(rootView, id);
      if (pyramidButtonView == null) {
        break missingId;
      }

      id = R.id.r1ButtonView;
      ButtonView r1ButtonView = ViewBindings.findChildViewById(rootView, id);
      if (r1ButtonView == null) {
        break missingId;
      }

      id = R.id.r2ButtonView;
      ButtonView r2ButtonView = ViewBindings.findChildViewById(rootView, id);
      if (r2ButtonView == null) {
        break missingId;
      }

      id = R.id.r3ButtonView;
      ButtonView r3ButtonView = ViewBindings.findChildViewById(rootView, id);
      if (r3ButtonView == null) {
        break missingId;
      }

      id = R.id.rightAnalogStickView;
      AnalogStickView rightAnalogStickView = ViewBindings.findChildViewById(rootView, id);
      if (rightAnalogStickView == null) {
        break missingId;
      }

      id = R.id.shareButtonView;
      ButtonView shareButtonView = ViewBindings.findChildViewById(rootView, id);
      if (shareButtonView == null) {
        break missingId;
      }

      id = R.id.touchpadView;
      TouchpadView touchpadView = ViewBindings.findChildViewById(rootView, id);
      if (touchpadView == null) {
        break missingId;
      }

      // The root cast runs only after all children are found, so a root that is not a
      // ConstraintLayout fails with ClassCastException rather than the missing-view message.
      return new FragmentControlsBinding((ConstraintLayout) rootView, boxButtonView, centerGuideline,
          crossButtonView, dpadView, faceButtonsLayout, l1ButtonView, l2ButtonView, l3ButtonView,
          leftAnalogStickView, moonButtonView, optionsButtonView, pyramidButtonView, r1ButtonView,
          r2ButtonView, r3ButtonView, rightAnalogStickView, shareButtonView, touchpadView);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message
    // identifies the view. The local reuses the label's name, which Java allows because labels
    // have their own namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
