package com.fenmebex.kalash;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Only shows its layout.
 */
public class MoreOptions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_options);
    }
}
