/*
 * Shows the splash logo and, after 2000 ms, routes by the id stored in default SharedPreferences:
 * to Categories when an id is saved and to Login otherwise. The logo slide is scheduled for 4000
 * ms, after that route has already started.
 */
package com.fenmebex.kalash;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class SplashScreenNew extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen_new);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = findViewById(R.id.imgSplashScreen);
                // Read after layout, so the measured height is used; the logo's top edge moves to
                // a y equal to that height.
                int logoHeight = imageView.getHeight();

                ObjectAnimator uptoup = ObjectAnimator.ofFloat(imageView,
                        "y", logoHeight);
                uptoup.setDuration(2000);
                uptoup.start();

            }
        }, 4000);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                 SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(SplashScreenNew.this);
                String id=sp.getString("id","0");
                // "0" is the default for a missing id, so any saved id skips Login. This activity
                // is not finished on either path.
                if(!id.equals("0"))
                {
                    Intent i=new Intent(SplashScreenNew.this,Categories.class);
                    startActivity(i);
                }
                else {
                    Intent i = new Intent(SplashScreenNew.this, Login.class);
                    startActivity(i);
                }
            }
        }, 2000);
    }
}
