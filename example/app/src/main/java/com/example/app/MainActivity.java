package com.example.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    URLConnection connection = new URL("https://example.com").openConnection();
                    connection.connect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        WebView webView = new WebView(this);
        webView.loadUrl("https://example.com");
        setContentView(button);
    }
}
