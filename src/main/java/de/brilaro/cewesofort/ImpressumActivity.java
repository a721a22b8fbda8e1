/*
 * Shows the imprint screen: creating the activity inflates the activity_impressum layout and
 * nothing more, so there is no state to manage.
 */
package de.brilaro.cewesofort;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Impressum: zeigt die Anbieterkennzeichnung.
 */
public class ImpressumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);
    }
}
