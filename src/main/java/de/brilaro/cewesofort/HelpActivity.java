/*
 * Shows the help screen: creating the activity only inflates the activity_help layout, and it
 * keeps no state.
 */
package de.brilaro.cewesofort;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hilfe: zeigt den Hilfetext.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
