package com.alvatro.cyfr;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends ActionBarActivity {
  public WebView webView;
  private String url;
  private final WebViewActivity self = this;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The window feature must be requested before setContentView, or the platform refuses it.
    supportRequestWindowFeature(Window.FEATURE_PROGRESS);
    setContentView(R.layout.web_view);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Must run before loadPage, because loadPage reads the url that this sets.
    readIntentUrl();

    webView = (WebView)findViewById(R.id.content);
    webView.getSettings().setJavaScriptEnabled(true);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (url != null && url.startsWith("mailto:")) {
          // The mailto fields are copied into an ACTION_SEND intent, and the "message/rfc822" type
          // asks for apps that handle email messages.
          final MailTo mailTo = MailTo.parse(url);
          final Intent i = new Intent(Intent.ACTION_SEND);
          i.putExtra(Intent.EXTRA_EMAIL, new String[] {
            mailTo.getTo()
          });
          i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
          i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
          i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
          i.setType("message/rfc822");
          startActivity(i);
        } else {
          view.loadUrl(url);
        }

        // Returning true tells the view that this client has handled every link itself.
        return true;
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(final WebView view, final int progress) {
        // Activities and WebViews measure progress with different scales.
        // The progress meter will automatically disappear when we reach 100%
        self.setSupportProgressBarVisibility(progress != 100);
        // The view reports 0 to 100 while the activity bar expects 0 to 10000, so 50 becomes 5000.
        self.setSupportProgress(progress * 100);
      }
    });

    loadPage();
  }

  public void loadPage() {
    webView.loadUrl(url);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  public void readIntentUrl() {
    final Uri uri = getIntent().getData();
    // Only pages of the app's own server open here, over the server's own scheme.
    final Uri server = Uri.parse(getString(R.string.server_url));
    if (uri != null && server.getHost().equals(uri.getHost())) {
      url = uri.toString().replace("cyfr-web://", server.getScheme() + "://");
    } else {
      finish();
    }
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Back first walks the page history and only closes the activity once there is nothing left to
    // go back to.
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
