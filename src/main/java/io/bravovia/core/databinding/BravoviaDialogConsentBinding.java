package io.bravovia.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.bravovia.core.R;

/**
 * View binding of res/layout/bravovia_dialog_consent.xml, written by hand in the shape the view
 * binding compiler gives (the build has no Android Gradle plugin to make it).
 */
public final class BravoviaDialogConsentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button allowButton;

  @NonNull
  public final Button denyButton;

  @NonNull
  public final TextView messageText;

  private BravoviaDialogConsentBinding(@NonNull LinearLayout rootView, @NonNull Button allowButton,
      @NonNull Button denyButton, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.allowButton = allowButton;
    this.denyButton = denyButton;
    this.messageText = messageText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BravoviaDialogConsentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the layout_* attributes of the XML root are not applied.
    View root = inflater.inflate(R.layout.bravovia_dialog_consent, null, false);
    // The casts assume the layout's root is a LinearLayout and that all three ids exist in it.
    return new BravoviaDialogConsentBinding((LinearLayout) root,
        (Button) root.findViewById(R.id.allow_button), (Button) root.findViewById(R.id.deny_button),
        (TextView) root.findViewById(R.id.message_text));
  }
}
