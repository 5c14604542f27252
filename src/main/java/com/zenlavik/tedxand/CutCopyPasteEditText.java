package com.zenlavik.tedxand;

import android.content.Context;
import android.widget.EditText;

/**
 * An EditText that tells a listener when the user cuts, copies or pastes through the text context
 * menu. The listener is called after the action has been applied, so onPaste sees the pasted text.
 */
public class CutCopyPasteEditText extends EditText {

    public interface OnCutCopyPasteListener {
        void onCut();

        void onCopy();

        void onPaste();
    }

    private OnCutCopyPasteListener onCutCopyPasteListener;

    public CutCopyPasteEditText(Context context) {
        super(context);
    }

    public void setOnCutCopyPasteListener(OnCutCopyPasteListener listener) {
        onCutCopyPasteListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        if (onCutCopyPasteListener != null) {
            if (id == android.R.id.cut) {
                onCutCopyPasteListener.onCut();
            } else if (id == android.R.id.copy) {
                onCutCopyPasteListener.onCopy();
            } else if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
                onCutCopyPasteListener.onPaste();
            }
        }
        return consumed;
    }
}
