/*
 * Binds the registration form layout to a typed holder, so code can reach its text fields, help
 * texts, radio buttons and submit button without repeated lookups. inflate creates the view tree
 * from R.layout.activity_regist and forwards its root to bind, while bind can also be called
 * directly on a tree that was already inflated. bind looks up each required id in a fixed
 * sequence, casts each result to its declared widget type, and either returns a complete instance
 * or throws naming the first id it could not find. The resulting object is immutable and exposes
 * its views as public final fields, with the root reachable through getRoot.
 */
package com.belmeren.now.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.belmeren.now.R;

public final class ActivityRegistBinding {
  /**
   * Private twin of rootLayout. Both point to the same ScrollView, and getRoot returns this one.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCheckBox broadcastCheckBox;

  @NonNull
  public final TextInputEditText hostEditText;

  /**
   * The input layout and the edit text are bound separately. Helper or error text is set on the
   * layout, while the typed value is read from the edit text.
   */
  @NonNull
  public final TextInputLayout hostTextInputLayout;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final TextInputEditText pinEditText;

  @NonNull
  public final MaterialTextView pinHelpAfterTextView;

  @NonNull
  public final MaterialTextView pinHelpBeforeTextView;

  @NonNull
  public final MaterialTextView pinHelpNavigationTextView;

  @NonNull
  public final TextInputLayout pinTextInputLayout;

  @NonNull
  public final MaterialRadioButton ps4VersionGE7RadioButton;

  @NonNull
  public final MaterialRadioButton ps4VersionGE8RadioButton;

  @NonNull
  public final MaterialRadioButton ps4VersionLT7RadioButton;

  /**
   * The group is bound in addition to its buttons, so the current selection can be read or changed
   * through RadioGroup as well as through each button.
   */
  @NonNull
  public final RadioGroup ps4VersionRadioGroup;

  /**
   * Looked up independently of the RadioGroup above. The binding does not record which group, if
   * any, contains this button.
   */
  @NonNull
  public final MaterialRadioButton ps5RadioButton;

  /**
   * A ConstraintLayout Group is a helper rather than a drawn widget. Setting its visibility
   * applies to all the views it references, so the account-id help views can be shown or hidden
   * together.
   */
  @NonNull
  public final Group psnAccountIdHelpGroup;

  @NonNull
  public final MaterialTextView psnAccountIdHelpTextView;

  @NonNull
  public final MaterialTextView psnAccountIdHelpURLTextView;

  @NonNull
  public final TextInputEditText psnIdEditText;

  @NonNull
  public final TextInputLayout psnIdTextInputLayout;

  @NonNull
  public final MaterialButton registButton;

  /**
   * Filled by casting the root, not by id lookup, so it is guaranteed to be present whenever bind
   * succeeds.
   */
  @NonNull
  public final ScrollView rootLayout;

  @NonNull
  public final MaterialTextView titleTextView;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so a constructed binding
   * never holds a null view.
   */
  private ActivityRegistBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCheckBox broadcastCheckBox, @NonNull TextInputEditText hostEditText,
      @NonNull TextInputLayout hostTextInputLayout, @NonNull ImageView iconImageView,
      @NonNull TextInputEditText pinEditText, @NonNull MaterialTextView pinHelpAfterTextView,
      @NonNull MaterialTextView pinHelpBeforeTextView,
      @NonNull MaterialTextView pinHelpNavigationTextView,
      @NonNull TextInputLayout pinTextInputLayout,
      @NonNull MaterialRadioButton ps4VersionGE7RadioButton,
      @NonNull MaterialRadioButton ps4VersionGE8RadioButton,
      @NonNull MaterialRadioButton ps4VersionLT7RadioButton, @NonNull RadioGroup ps4VersionRadioGroup,
      @NonNull MaterialRadioButton ps5RadioButton, @NonNull Group psnAccountIdHelpGroup,
      @NonNull MaterialTextView psnAccountIdHelpTextView,
      @NonNull MaterialTextView psnAccountIdHelpURLTextView,
      @NonNull TextInputEditText psnIdEditText, @NonNull TextInputLayout psnIdTextInputLayout,
      @NonNull MaterialButton registButton, @NonNull ScrollView rootLayout,
      @NonNull MaterialTextView titleTextView) {
    this.rootView = rootView;
    this.broadcastCheckBox = broadcastCheckBox;
    this.hostEditText = hostEditText;
    this.hostTextInputLayout = hostTextInputLayout;
    this.iconImageView = iconImageView;
    this.pinEditText = pinEditText;
    this.pinHelpAfterTextView = pinHelpAfterTextView;
    this.pinHelpBeforeTextView = pinHelpBeforeTextView;
    this.pinHelpNavigationTextView = pinHelpNavigationTextView;
    this.pinTextInputLayout = pinTextInputLayout;
    this.ps4VersionGE7RadioButton = ps4VersionGE7RadioButton;
    this.ps4VersionGE8RadioButton = ps4VersionGE8RadioButton;
    this.ps4VersionLT7RadioButton = ps4VersionLT7RadioButton;
    this.ps4VersionRadioGroup = ps4VersionRadioGroup;
    this.ps5RadioButton = ps5RadioButton;
    this.psnAccountIdHelpGroup = psnAccountIdHelpGroup;
    this.psnAccountIdHelpTextView = psnAccountIdHelpTextView;
    this.psnAccountIdHelpURLTextView = psnAccountIdHelpURLTextView;
    this.psnIdEditText = psnIdEditText;
    this.psnIdTextInputLayout = psnIdTextInputLayout;
    this.registButton = registButton;
    this.rootLayout = rootLayout;
    this.titleTextView = titleTextView;
  }

  /**
   * The ScrollView returned here is the root of the inflated tree. Every other field is a
   * descendant of it, apart from rootLayout, which is the same object.
   */
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the returned root has no parent layout params and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityRegistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced to false so the inflater returns the layout's own root. If it
    // attached, it would return the parent, and bind would then cast the wrong view to ScrollView.
    View root = inflater.inflate(R.layout.activity_regist, parent, false);
    // Attaching is done after inflation. It therefore requires a non-null parent whenever
    // attachToParent is true, since a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    // All inflate paths end in bind, so the checks for required views run for inflated layouts as
    // well as for those bound directly.
    return bind(root);
  }

  /**
   * Requires the root to be a ScrollView, because of the casts further down. It also requires
   * every id listed below to be present somewhere in the tree under the root.
   */
  @NonNull
  public static ActivityRegistBinding bind(@NonNull View rootView) {
    // Updated before each lookup. The error path after the labeled block reads it to report which
    // id failed.
    int id;
    // A labeled block used as a single exit. A break jumps past the return to the exception, so
    // there is one error path instead of a throw after every lookup.
    missingId: {
      id = R.id.broadcastCheckBox;
      // A lookup that returns null means the layout in use lacks this id, for example an alternate
      // layout variant that omits the view. A lookup that returns the wrong class fails on the
      // cast with a ClassCastException instead.
      MaterialCheckBox broadcastCheckBox = (MaterialCheckBox) ViewBindings.findChildViewById(rootView, id);
      if (broadcastCheckBox == null) {
        break missingId;
      }

      id = R.id.hostEditText;
      TextInputEditText hostEditText = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (hostEditText == null) {
        break missingId;
      }

      id = R.id.hostTextInputLayout;
      TextInputLayout hostTextInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (hostTextInputLayout == null) {
        break missingId;
      }

      id = R.id.iconImageView;
      ImageView iconImageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (iconImageView == null) {
        break missingId;
      }

      id = R.id.pinEditText;
      TextInputEditText pinEditText = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (pinEditText == null) {
        break missingId;
      }

      id = R.id.pinHelpAfterTextView;
      MaterialTextView pinHelpAfterTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (pinHelpAfterTextView == null) {
        break missingId;
      }

      id = R.id.pinHelpBeforeTextView;
      MaterialTextView pinHelpBeforeTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (pinHelpBeforeTextView == null) {
        break missingId;
      }

      id = R.id.pinHelpNavigationTextView;
      MaterialTextView pinHelpNavigationTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (pinHelpNavigationTextView == null) {
        break missingId;
      }

      id = R.id.pinTextInputLayout;
      TextInputLayout pinTextInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (pinTextInputLayout == null) {
        break missingId;
      }

      id = R.id.ps4VersionGE7RadioButton;
      MaterialRadioButton ps4VersionGE7RadioButton = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionGE7RadioButton == null) {
        break missingId;
      }

      id = R.id.ps4VersionGE8RadioButton;
      MaterialRadioButton ps4VersionGE8RadioButton = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionGE8RadioButton == null) {
        break missingId;
      }

      id = R.id.ps4VersionLT7RadioButton;
      MaterialRadioButton ps4VersionLT7RadioButton = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionLT7RadioButton == null) {
        break missingId;
      }

      id = R.id.ps4VersionRadioGroup;
      RadioGroup ps4VersionRadioGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (ps4VersionRadioGroup == null) {
        break missingId;
      }

      id = R.id.ps5RadioButton;
      MaterialRadioButton ps5RadioButton = (MaterialRadioButton) ViewBindings.findChildViewById(rootView, id);
      if (ps5RadioButton == null) {
        break missingId;
      }

      id = R.id.psnAccountIdHelpGroup;
      // The cast requires the found view to be a ConstraintLayout Group, not just any view
      // carrying this id.
      Group psnAccountIdHelpGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (psnAccountIdHelpGroup == null) {
        break missingId;
      }

      id = R.id.psnAccountIdHelpTextView;
      MaterialTextView psnAccountIdHelpTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (psnAccountIdHelpTextView == null) {
        break missingId;
      }

      id = R.id.psnAccountIdHelpURLTextView;
      MaterialTextView psnAccountIdHelpURLTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (psnAccountIdHelpURLTextView == null) {
        break missingId;
      }

      id = R.id.psnIdEditText;
      TextInputEditText psnIdEditText = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
      if (psnIdEditText == null) {
        break missingId;
      }

      id = R.id.psnIdTextInputLayout;
      TextInputLayout psnIdTextInputLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
      if (psnIdTextInputLayout == null) {
        break missingId;
      }

      id = R.id.registButton;
      MaterialButton registButton = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
      if (registButton == null) {
        break missingId;
      }

      // Placed between lookups but needs no id. The id variable still holds registButton's id,
      // which is harmless because a cast failure here throws ClassCastException and never reaches
      // the missing-id path.
      ScrollView rootLayout = (ScrollView) rootView;

      id = R.id.titleTextView;
      MaterialTextView titleTextView = (MaterialTextView) ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root is passed twice, once as the private rootView and once as the public rootLayout.
      return new ActivityRegistBinding((ScrollView) rootView, broadcastCheckBox, hostEditText,
          hostTextInputLayout, iconImageView, pinEditText, pinHelpAfterTextView,
          pinHelpBeforeTextView, pinHelpNavigationTextView, pinTextInputLayout,
          ps4VersionGE7RadioButton, ps4VersionGE8RadioButton, ps4VersionLT7RadioButton,
          ps4VersionRadioGroup, ps5RadioButton, psnAccountIdHelpGroup, psnAccountIdHelpTextView,
          psnAccountIdHelpURLTextView, psnIdEditText, psnIdTextInputLayout, registButton,
          rootLayout, titleTextView);
    }
    // Only a break from the block above gets here. getResourceName expands the id into a
    // package:type/entry name, so a missing titleTextView produces a message that ends in its id
    // name instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
