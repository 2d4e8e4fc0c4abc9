package com.example.lecturasessa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.meltator.autoformatedittext.AutoFormatEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppearTest {
    @Test
    public void opens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull((EditText) main.findViewById(R.id.user));
        assertNotNull((Button) main.findViewById(R.id.ingresar));
        Tomalecturas toma = Robolectric.buildActivity(Tomalecturas.class,
                new Intent().putExtra("tetoma", "1")).setup().get();
        AutoFormatEditText field = toma.findViewById(R.id.txtLectura);
        field.setText("1234567");
        assertEquals("1,234,567", field.getText().toString());
    }
}
