/*
 * Shows the "form_output" intent extra as white text on black, using a single TextView instead of
 * a layout file.
 */
package com.belvaren.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

public class FormProcessingOutputActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Just display the simple message
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("form_output"));
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.BLACK);
        setContentView(text);
    }

    /**
     * Later intents to this instance are ignored, so the text stays from the intent read in
     * onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        //Do nothing
    }
}
