/*
 * Binds the portal_activity layout, a FrameLayout root holding LinearLayout sections, progress
 * bars, text views, buttons, a NestedScrollView and the custom EdgeFadeImageView and OtpCodeView.
 * Each of these is exposed as a typed final field. inflate builds the tree and passes its root to
 * bind. bind resolves the children by id in a fixed order, stops at the first one missing and
 * throws with its name, and otherwise passes every view to the private constructor. The root is
 * reachable both through getRoot and through portalRoot, and both refer to one FrameLayout.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belmeren.now.R;
import com.belmeren.now.portal.ui.EdgeFadeImageView;
import com.belmeren.now.portal.ui.OtpCodeView;

public final class PortalActivityBinding {
  /**
   * The same object as portalRoot; kept private and returned by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout codeSection;

  /**
   * Bound once at bind time; views added to this container later are reached through it, not
   * through separate fields of this binding.
   */
  @NonNull
  public final LinearLayout consoleList;

  @NonNull
  public final MaterialButton editPhoneButton;

  @NonNull
  public final TextView homeMessage;

  @NonNull
  public final ProgressBar homeProgress;

  @NonNull
  public final LinearLayout homeSection;

  @NonNull
  public final ProgressBar loadingProgress;

  @NonNull
  public final LinearLayout loadingSection;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final TextView loginError;

  /**
   * Declared as the custom EdgeFadeImageView, so bind throws ClassCastException if the element
   * with this id is a plain ImageView or any other type.
   */
  @NonNull
  public final EdgeFadeImageView loginHero;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final NestedScrollView loginScroll;

  /**
   * Likewise must be an OtpCodeView, or the typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final OtpCodeView otpInput;

  @NonNull
  public final AppCompatEditText phoneInput;

  /**
   * Not found by id: bind assigns the root view itself, so this equals what getRoot returns.
   */
  @NonNull
  public final FrameLayout portalRoot;

  @NonNull
  public final MaterialButton resendButton;

  @NonNull
  public final TextView resendCountdown;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final AppCompatImageButton settingsButton;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no field of a constructed
   * binding is null.
   */
  private PortalActivityBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout codeSection,
      @NonNull LinearLayout consoleList, @NonNull MaterialButton editPhoneButton,
      @NonNull TextView homeMessage, @NonNull ProgressBar homeProgress,
      @NonNull LinearLayout homeSection, @NonNull ProgressBar loadingProgress,
      @NonNull LinearLayout loadingSection, @NonNull TextView loadingText,
      @NonNull MaterialButton loginButton, @NonNull TextView loginError,
      @NonNull EdgeFadeImageView loginHero, @NonNull ProgressBar loginProgress,
      @NonNull NestedScrollView loginScroll, @NonNull OtpCodeView otpInput,
      @NonNull AppCompatEditText phoneInput, @NonNull FrameLayout portalRoot,
      @NonNull MaterialButton resendButton, @NonNull TextView resendCountdown,
      @NonNull MaterialButton retryButton, @NonNull AppCompatImageButton settingsButton) {
    this.rootView = rootView;
    this.codeSection = codeSection;
    this.consoleList = consoleList;
    this.editPhoneButton = editPhoneButton;
    this.homeMessage = homeMessage;
    this.homeProgress = homeProgress;
    this.homeSection = homeSection;
    this.loadingProgress = loadingProgress;
    this.loadingSection = loadingSection;
    this.loadingText = loadingText;
    this.loginButton = loginButton;
    this.loginError = loginError;
    this.loginHero = loginHero;
    this.loginProgress = loginProgress;
    this.loginScroll = loginScroll;
    this.otpInput = otpInput;
    this.phoneInput = phoneInput;
    this.portalRoot = portalRoot;
    this.resendButton = resendButton;
    this.resendCountdown = resendCountdown;
    this.retryButton = retryButton;
    this.settingsButton = settingsButton;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PortalActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container layout params and is attached
    // nowhere until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PortalActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the inflater can create layout params for it; attachment is
    // deliberately left to the next step.
    View root = inflater.inflate(R.layout.portal_activity, parent, false);
    // Adding here rather than through the inflater keeps one path for both cases; attachToParent
    // true with a null parent throws when addView is called.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PortalActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id holds the id of the view being looked up; a break leaves the block with that id, and the
    // code after the block turns it into the exception message. When several views are missing,
    // only the first in this order is reported. For example, with both loginError and otpInput
    // absent, the message names loginError.
    missingId: {
      id = R.id.codeSection;
      // findChildViewById returns null when no descendant of rootView has the id; that null
      // triggers the break.
      LinearLayout codeSection = ViewBindings.findChildViewById(rootView, id);
      if (codeSection == null) {
        break missingId;
      }

      id = R.id.consoleList;
      LinearLayout consoleList = ViewBindings.findChildViewById(rootView, id);
      if (consoleList == null) {
        break missingId;
      }

      id = R.id.editPhoneButton;
      MaterialButton editPhoneButton = ViewBindings.findChildViewById(rootView, id);
      if (editPhoneButton == null) {
        break missingId;
      }

      id = R.id.homeMessage;
      TextView homeMessage = ViewBindings.findChildViewById(rootView, id);
      if (homeMessage == null) {
        break missingId;
      }

      id = R.id.homeProgress;
      ProgressBar homeProgress = ViewBindings.findChildViewById(rootView, id);
      if (homeProgress == null) {
        break missingId;
      }

      id = R.id.homeSection;
      LinearLayout homeSection = ViewBindings.findChildViewById(rootView, id);
      if (homeSection == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.loadingSection;
      LinearLayout loadingSection = ViewBindings.findChildViewById(rootView, id);
      if (loadingSection == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginError;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.loginHero;
      EdgeFadeImageView loginHero = ViewBindings.findChildViewById(rootView, id);
      if (loginHero == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      NestedScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.otpInput;
      OtpCodeView otpInput = ViewBindings.findChildViewById(rootView, id);
      if (otpInput == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      AppCompatEditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      // findChildViewById looks only below rootView, so the root is cast directly instead of
      // looked up. id is not changed here, and a non-FrameLayout root throws ClassCastException,
      // not the missing-view exception.
      FrameLayout portalRoot = (FrameLayout) rootView;

      id = R.id.resendButton;
      MaterialButton resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      id = R.id.resendCountdown;
      TextView resendCountdown = ViewBindings.findChildViewById(rootView, id);
      if (resendCountdown == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      AppCompatImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // The same root is passed twice, as rootView and as portalRoot.
      return new PortalActivityBinding((FrameLayout) rootView, codeSection, consoleList,
          editPhoneButton, homeMessage, homeProgress, homeSection, loadingProgress, loadingSection,
          loadingText, loginButton, loginError, loginHero, loginProgress, loginScroll, otpInput,
          phoneInput, portalRoot, resendButton, resendCountdown, retryButton, settingsButton);
    }
    // getResourceName returns the package:type/entry form, so a missing loginButton yields a
    // message ending in id/loginButton after the package name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
