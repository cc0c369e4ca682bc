// Stand-in for the masked EditText of egslava/edittext-mask (br.com.sapereaude.maskedEditText), which no
// registry reachable here serves. It holds just the members this app calls: the three View constructors and
// the mask. The mask is applied as the user types: each '#' is a slot for one digit, every other character
// is a literal that is put in automatically before the next digit, and text beyond the mask is dropped.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    private static final char SLOT = '#';

    private String mask;
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The mask is not read from XML attributes here, unlike the library; only setMask sets it.
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyMask(s);
            }
        });
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
        applyMask(getText());
    }

    private void applyMask(Editable text) {
        if (formatting || mask == null || mask.isEmpty() || text == null) {
            return;
        }
        String current = text.toString();
        int cursor = Selection.getSelectionEnd(text);

        // What the user typed: the digits, leaving out the literals the mask itself put in place.
        StringBuilder digits = new StringBuilder();
        int digitsBeforeCursor = 0;
        for (int i = 0; i < current.length(); i++) {
            char c = current.charAt(i);
            boolean maskLiteral = i < mask.length() && mask.charAt(i) != SLOT && mask.charAt(i) == c;
            if (!maskLiteral && Character.isDigit(c)) {
                digits.append(c);
                if (i < cursor) {
                    digitsBeforeCursor++;
                }
            }
        }

        // Lay the digits into the slots; a literal is written only when a digit follows it.
        StringBuilder masked = new StringBuilder();
        int used = 0;
        int newCursor = 0;
        for (int m = 0; m < mask.length() && used < digits.length(); m++) {
            char slot = mask.charAt(m);
            if (slot == SLOT) {
                masked.append(digits.charAt(used++));
                if (used == digitsBeforeCursor) {
                    newCursor = masked.length();
                }
            } else {
                masked.append(slot);
            }
        }
        if (digitsBeforeCursor > used) {
            newCursor = masked.length();
        }

        if (!masked.toString().equals(current)) {
            formatting = true;
            text.replace(0, text.length(), masked);
            formatting = false;
        }
        if (cursor >= 0 && Selection.getSelectionEnd(text) != newCursor) {
            Selection.setSelection(text, newCursor);
        }
    }
}
