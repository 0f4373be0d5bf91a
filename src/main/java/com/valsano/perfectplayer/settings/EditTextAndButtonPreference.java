/*
 * Extends the text preference so its dialog carries one extra ImageButton, created once and reused
 * each time the dialog is built. The path accessors read and write the same stored text as the
 * field. Callers attach the button's action through getButton.
 */
package com.valsano.perfectplayer.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * A text field with a button beside it in the dialog. The text is a path.
 */
public class EditTextAndButtonPreference extends EditTextPreference {
    private final ImageButton button;

    public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new ImageButton(context);
    }

    public ImageButton getButton() {
        return button;
    }

    public String getPath() {
        return getText();
    }

    public void setPath(String path) {
        setText(path);
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText) {
        // super places the EditText in the dialog, so its parent exists only after this call.
        super.onAddEditTextToDialogView(dialogView, editText);
        // The dialog view is built again each time it opens, and a view can have only one parent,
        // so the button is detached from the previous dialog before being added next to the text
        // field.
        if (button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        ((ViewGroup) editText.getParent()).addView(button);
    }
}
