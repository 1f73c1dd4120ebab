/*
 * Shows a web page of offers for the user's location. A location client is connected on create;
 * once connected, its last location is used to build the page URL. That URL carries the Base64
 * username, the device's country code, and the latitude and longitude. If the connection fails, a
 * resolution is started when one exists; otherwise the last location known by any provider is used
 * and the page loads anyway. A progress view covers the web view until loading reaches 100.
 */
package app.core;

import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.alvatro.cyfr.R;
import com.alvatro.cyfr.WebViewActivity;
import com.alvatro.cyfr.models.User;

import java.util.Locale;

public class OffersWebActivity extends WebViewActivity implements Listeners.ConnectionCallbacks, Listeners.OnConnectionFailedListener
{
  /**
   * Null until a location is found, in which case the URL carries 0,0.
   */
  private Location lastLocation;
  private LocationClient apiClient;

  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);

    // The activity is its own connection callbacks and failure listener, so connection results
    // arrive at onConnected, onDisconnected and onConnectionFailed.
    apiClient = new LocationClient (this, this, this);
    apiClient.client.connect ();

    getSupportActionBar ().setTitle (MainApplication.createTitle (getString (R.string.offers)));
    getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

    findViewById (R.id.progress).setVisibility (View.VISIBLE);
    // Hidden rather than gone, so the web view keeps its layout while the progress view shows.
    webView.setVisibility (View.INVISIBLE);

    final OffersWebActivity activity = this;

    webView.setWebChromeClient (new WebChromeClient ()
    {
      @Override
      public final void onProgressChanged (WebView view, int newProgress)
      {
        activity.setSupportProgressBarVisibility (newProgress != 100);
        // The support progress bar runs from 0 to 10000, so 45 percent becomes 4500.
        activity.setSupportProgress (newProgress * 100);

        if (newProgress == 100)
        {
          webView.setVisibility (View.VISIBLE);
          findViewById (R.id.progress).setVisibility (View.GONE);
        }
      }
    });
  }

  /**
   * Left empty, so the page is loaded only from onConnected or onConnectionFailed once a location
   * is known or the lookup has failed.
   */
  @Override
  public final void loadPage () { }

  @Override
  public final void readIntentUrl () { }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    switch (item.getItemId ())
    {
      case android.R.id.home:
      finish ();
      return true;
      default:
      return super.onOptionsItemSelected (item);
    }
  }

  /**
   * Fills the string resource with the encoded username, the country code, and latitude then
   * longitude from getCoordinates.
   */
  private String buildSpotzotUrl ()
  { return getString (R.string.spotzot_url, Base64Util.encode (User.getUsername ().getBytes ()), Locale.getDefault ().getCountry (), getCoordinates ()[0], getCoordinates ()[1]); }

  /**
   * Joins the two values with a comma and splits them again; a location of 12.5 and -3.25 gives
   * the elements "12.5" and "-3.25".
   */
  private String[] getCoordinates ()
  { return (lastLocation != null ? lastLocation.getLatitude () + "," + lastLocation.getLongitude () : "0,0").split (","); }

  @Override
  public void onDestroy ()
  {
    // Disconnects before the base teardown, matching the connect in onCreate.
    apiClient.client.disconnect ();

    super.onDestroy ();
  }

  @Override
  public final void onConnected ()
  {
    // Loads the page as soon as the client connects, with whatever location it reports, which may
    // be null.
    lastLocation = apiClient.client.locationService.getLastLocation ();
    webView.loadUrl (buildSpotzotUrl ());
  }

  @Override
  public final void onDisconnected ()
  { Toast.makeText (this, "Disconnected. Please re-connect.", Toast.LENGTH_SHORT).show (); }

  @Override
  public final void onConnectionFailed (ConnectionResult result)
  {
    // An error code of 0, or no resolution, goes straight to the provider fallback; a started
    // resolution returns without loading the page.
    if (result.errorCode != 0 && result.resolution != null)
    {
      try
      {
        result.startResolution (this);
        return;
      }
      catch (IntentSender.SendIntentException ignored)
      { ignored.printStackTrace (); }
    }

    // Fall back to the last location known by any provider
    try
    {
      LocationManager locationManager = (LocationManager) (getSystemService (Context.LOCATION_SERVICE));

      // Tries providers in the order returned and stops at the first one with a last known
      // location; a missing location permission makes this throw, and the catch below skips the
      // lookup.
      for (String provider : locationManager.getAllProviders ())
      {
        if ((lastLocation = locationManager.getLastKnownLocation (provider)) != null)
          break;
      }
    }
    catch (Exception ignored)
    { }

    // Loaded even when the lookup throws; the URL then carries 0,0 unless a location was found.
    webView.loadUrl (buildSpotzotUrl ());
  }
}
