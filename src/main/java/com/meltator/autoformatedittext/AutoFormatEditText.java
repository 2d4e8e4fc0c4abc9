package com.meltator.autoformatedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.StringTokenizer;

/**
 * {@link EditText} that groups the integer part of a typed number with commas.
 */
public class AutoFormatEditText extends EditText {

    private int prevCommaAmount;
    private boolean isFormatting, isDecimal;
    //Default maximum length when android:maxLength is not set
    private static final int MAX_LENGTH = 19;

    public AutoFormatEditText(Context context) {
        super(context);
        initialize();
    }

    public AutoFormatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public AutoFormatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize() {
        initialize(null);
    }

    private void initialize(AttributeSet attrs) {
        // obtainAttributes must run before setSoftInputKeyboard, which reads isDecimal. With no
        // attributes the field accepts 19 characters, integers only.
        setInputFilter(attrs);
        obtainAttributes(attrs);
        setSoftInputKeyboard();
    }

    private void setInputFilter(AttributeSet attrs) {
        int maxLength = MAX_LENGTH;
        if (attrs != null) {
            final int[] attributes = new int[]{android.R.attr.maxLength};
            final TypedArray array = getContext().obtainStyledAttributes(attrs, attributes);

            try {
                maxLength = array.getInteger(0, MAX_LENGTH);
            } finally {
                array.recycle();
            }
        }

        // This replaces any filters set earlier, so the length limit becomes the only filter.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    private void obtainAttributes(AttributeSet attrs) {
        if (attrs != null) {
            final int[] attributes = R.styleable.AutoFormatEditText;
            final TypedArray array = getContext().obtainStyledAttributes(attrs, attributes);

            try {
                isDecimal = array.getBoolean(R.styleable.AutoFormatEditText_isDecimal, false);
            } finally {
                array.recycle();
            }
        }
    }

    private void setSoftInputKeyboard() {
        // No sign key is allowed, and the decimal point is accepted only when isDecimal is true.
        setKeyListener(new DigitsKeyListener(false, isDecimal));
    }

    public void updateSoftInputKeyboard(boolean isDecimal) {
        this.isDecimal = isDecimal;
        setSoftInputKeyboard();
        invalidate();
        requestLayout();
    }

    @Override
    protected void onTextChanged(final CharSequence charSeq, final int start, final int lengthBefore, final int lengthAfter) {
        //If in the process of formatting then return
        if (isFormatting) return;

        if (charSeq.length() > 0) {
            formatInput(charSeq, start, lengthAfter);
        }

        // The flag is cleared only here, after formatInput returns. That way the setText calls
        // inside it, which re-enter this method, are ignored, and the early returns in formatInput
        // rely on this reset.
        isFormatting = false;
    }

    private void formatInput(CharSequence charSeq, int start, int lengthAfter) {
        isFormatting = true;
        StringBuilder string = new StringBuilder();
        try {
            String formatted;

            //Get unformatted text
            String strVal = charSeq.toString().replace(",", "");

            //Check if the string starts with a . and set it to 0.
            if (charSeq.toString().startsWith(".") && charSeq.length() == 1) {
                setText("0.");

                //Set the cursor pos to the end of 0. which is two places
                setSelection(getText().toString().length());
                return;
            } else if (charSeq.toString().startsWith(".") && charSeq.length() > 1) {
                //If the text starts with . followed by more text
                StringTokenizer tokenizer = new StringTokenizer(charSeq.toString());
                // For ".5" the first token is "5", so the field becomes "0.5".
                String before = tokenizer.nextToken(".");
                String removedLeadingZeros = AutoFormatUtil.extractDigits(before);

                setText("0." + removedLeadingZeros);

                //Set the cursor after the . inserted after 0
                setSelection(2);
                return;
            }

            //Is the string decimal? If it is only format it through the integer portion.
            if (strVal.contains(".")) {

                // split drops trailing empty strings, so "1234." gives ["1234"] and the point is
                // re-appended below. A value made only of points gives an empty array.
                final String[] splitValue = strVal.split("\\.");

                if (splitValue.length == 0) return; //Need at least 1 character to work with
                final String integer = splitValue[0];
                if (integer.length() == 0) return; //Need at least 1 character to work with

                //Only format the integer
                formatted = AutoFormatUtil.formatToStringWithoutDecimal(integer);
                string.append(formatted).append(".");
                if (splitValue.length > 1) {
                    string.append(splitValue[1]);
                }
            } else {
                //Format the integer as a decimal
                formatted = AutoFormatUtil.formatWithDecimal(strVal);
                string.append(formatted);
            }

            // This assumes a single character was inserted: the cursor moves one past start, or
            // stays at start on a deletion.
            int selection = start + (lengthAfter == 0 ? 0 : 1);
            int amount = 0;

            //Get how many , are in the string
            amount += AutoFormatUtil.getCharOccurance(formatted, ',');

            //Adjust the cursor position according to , removal or addition
            if (amount >= 1 && prevCommaAmount != amount) {
                selection += lengthAfter == 0 ? -1 : 1;
                // The count is kept across edits so the next call can tell whether grouping added
                // or removed a comma.
                prevCommaAmount = amount;
            }

            //If text is deleted and no , remain
            if (amount == 0 && lengthAfter == 0 && prevCommaAmount != amount) {
                selection += -1;
                prevCommaAmount = amount;
            }

            //If text is deleted, the string has no . and the , count changed, keep the cursor
            if (lengthAfter == 0 && !string.toString().contains(".") && prevCommaAmount != amount) {
                prevCommaAmount = amount;
            } else {
                start = selection;
            }

            // This triggers onTextChanged again, and isFormatting makes that call return at once.
            setText(string.toString());

            //If formatted text is larger then cursor pos then set pos at the end
            if (start > string.toString().length()) {
                start = string.toString().length();
            } else if (start < 0) {
                start = 0;
            }
            setSelection(start);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }
}
