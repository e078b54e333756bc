/*
 * Shows the More options and opens the Gallery screen or the Upcoming screen when the matching
 * text is tapped; nothing is fetched or stored here.
 */
package com.fenmebex.kalash;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * The More tab: lists Gallery and Upcoming, and a tap opens each.
 */
public class More extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_options);

        // Both options are plain text views made clickable by their listeners; each tap starts a
        // new screen without finishing this one.
        TextView txtGallery = findViewById(R.id.txtGallery);
        txtGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(More.this, Gallery.class));
            }
        });

        TextView txtUpcoming = findViewById(R.id.txtUpcoming);
        txtUpcoming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(More.this, Upcoming.class));
            }
        });
    }
}
