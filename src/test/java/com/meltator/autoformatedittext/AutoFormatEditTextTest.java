/*
 * Checks that the app layout's reading field groups digits with commas as keys are typed and
 * deleted, that a length limit counts the commas, that a decimal point is taken once enabled, and
 * that commas stay under a German default locale.
 */
package com.meltator.autoformatedittext;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reading field txtLectura as the app's layout builds it. */
@RunWith(RobolectricTestRunner.class)
public class AutoFormatEditTextTest {

    static AutoFormatEditText lectura() {
        Context context = RuntimeEnvironment.getApplication();
        return LayoutInflater.from(context).inflate(com.example.lecturasessa.R.layout.activity_tomalecturas, null)
                .findViewById(com.example.lecturasessa.R.id.txtLectura);
    }

    /** Types text at the cursor, one key at a time. */
    static void teclear(EditText field, String text) {
        // Inserting at the selection end imitates typing, so the field's reformatting runs after
        // every key.
        for (char c : text.toCharArray()) {
            field.getText().insert(field.getSelectionEnd(), String.valueOf(c));
        }
    }

    static void borrar(EditText field, int keys) {
        for (int i = 0; i < keys; i++) {
            int end = field.getSelectionEnd();
            // Deletes the character before the cursor; from 1,234,567 one key leaves 123,456.
            field.getText().delete(end - 1, end);
        }
    }

    @Test
    public void agrupaConComas() {
        AutoFormatEditText field = lectura();
        teclear(field, "1234567");
        assertEquals("1,234,567", field.getText().toString());
        borrar(field, 1);
        assertEquals("123,456", field.getText().toString());
        borrar(field, 3);
        assertEquals("123", field.getText().toString());

        field.setText("");
        teclear(field, "1234567890123456789");
        // The limit counts the commas: the 19 typed digits stop at 123,456,789,012,345, which is
        // 19 characters, and a maxLength of 5 keeps 1,234.
        assertEquals("123,456,789,012,345", field.getText().toString());
        AutoFormatEditText five = new AutoFormatEditText(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxLength, "5").build());
        teclear(five, "1234567");
        assertEquals("1,234", five.getText().toString());

        field.setText("");
        // Decimals are switched on before the point is typed; a leading point gets a 0 in front.
        field.updateSoftInputKeyboard(true);
        teclear(field, ".");
        assertEquals("0.", field.getText().toString());
        teclear(field, "5");
        assertEquals("0.5", field.getText().toString());
        field.setText("");
        teclear(field, "1234.5");
        assertEquals("1,234.5", field.getText().toString());

        // Changing the default locale must not change the grouping separator.
        Locale.setDefault(Locale.GERMANY);
        AutoFormatEditText aleman = lectura();
        teclear(aleman, "1234567");
        assertEquals("1,234,567", aleman.getText().toString());
    }
}
