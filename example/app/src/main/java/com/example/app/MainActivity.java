/*
 * Sample activity whose compiled calls the instrumentation tests inspect. onCreate sets a click
 * listener on a Button, loads a page in a WebView and shows the button. The anonymous listener
 * opens and connects a URL connection and prints any failure.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import java.net.URL;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    new URL("https://example.com").openConnection().connect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        new WebView(this).loadUrl("https://example.com");
        setContentView(button);
    }
}
