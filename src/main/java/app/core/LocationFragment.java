/*
 * Lets the user pick a location on a map and offer it as an attachment. The location client is
 * connected in onStart and disconnected in onStop. Once connected, the map centres on the already
 * chosen coordinate, or else on the last known location. onLatLngSelected places or moves a single
 * marker and looks up its street address in the background for the info window. Tapping that
 * window asks the parent AttachmentFragment to add a location attachment, and selectedLatLng, also
 * set from outside through onSelectionChanged, allows only one chosen location at a time.
 */
package app.core;

import android.support.v4.app.FragmentActivity;
import android.content.IntentSender;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.alvatro.cyfr.R;

import java.util.List;
import java.util.Locale;

public final class LocationFragment
	extends MapFragment

	implements AttachmentFragment.AttachmentListener,
	           GeoMap.OnMapClickListener,
	           GeoMap.OnInfoWindowClickListener,
	           Listeners.ConnectionCallbacks,
	           Listeners.OnConnectionFailedListener
{


	/* ========================================================================================== */
	// Fields
	/* ========================================================================================== */

	private LocationClient locationClient;
	/**
	 * Non-null means a location is already chosen. onInfoWindowClick then refuses a new one.
	 */
	private Coordinate selectedLatLng;

	/**
	 * Created on the first onLatLngSelected and reused after that, so the map shows at most one
	 * marker from this fragment.
	 */
	Marker marker;


	/* ========================================================================================== */
	// Flow
	/* ========================================================================================== */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This fragment is passed as both the connection and the failure callback.
		locationClient = new LocationClient(getActivity(), this, this);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		locationClient.client.connect();
	}

	@Override
	public void onStop()
	{
		// Disconnects before super.onStop, the reverse of the order used in onStart.
		locationClient.client.disconnect();
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// No map yet means none of the settings or listeners below are applied in this resume.
		if (getMap() == null)
		{
			return;
		}

		MapSettings zoomSettings = getMap().getSettings();
		try
		{
			// Each map call can throw the checked RemoteException. It is rethrown as the unchecked
			// RemoteCallException, so a failure stops the rest of the setup.
			zoomSettings.delegate.setZoomControlsEnabled(false);
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}

		MapSettings buttonSettings = getMap().getSettings();
		try
		{
			buttonSettings.delegate.setMyLocationButtonEnabled(false);
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}

		GeoMap locationMap = getMap();
		try
		{
			locationMap.delegate.setMyLocationEnabled(true);
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}

		GeoMap cameraMap = getMap();
		try
		{
			if (this == null)
			{
				cameraMap.delegate.setOnMapClickListener(null);
			}
			else
			{
				cameraMap.delegate.setOnMapClickListener(new MapClickBridge(cameraMap, this));
			}
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}

		GeoMap markerMap = getMap();
		try
		{
			if (this == null)
			{
				markerMap.delegate.setOnInfoWindowClickListener(null);
			}
			else
			{
				markerMap.delegate.setOnInfoWindowClickListener(new InfoWindowClickBridge(markerMap, this));
			}
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}

		GeoMap longClickMap = getMap();
		GeoMap.Helper helper = new GeoMap.Helper(getActivity());
		try
		{
			// Long presses go to a bridge built with a helper for the activity, not to this
			// fragment.
			longClickMap.delegate.setOnMapLongClickListener(new LongClickBridge(longClickMap, helper));
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}
	}


	/* ========================================================================================== */
	// Events
	/* ========================================================================================== */

	@Override
	public void onConnected()
	{
		Coordinate latLng;

		if (selectedLatLng == null)
		{
			// With nothing chosen and no last known location, the map is left as it is.
			Location currentLocation = locationClient.client.locationService.getLastLocation();
			if (currentLocation != null)
			{
				latLng = new Coordinate(currentLocation.getLatitude(), currentLocation.getLongitude());
			}
			else
			{
				return;
			}
		}
		else
		{
			latLng = selectedLatLng;
		}

		onLatLngSelected(latLng);
	}

	@Override
	public void onSelectionChanged(Card.Attachment attachment, boolean selected)
	{
		// Attachments of other types are ignored, so image selections never clear the chosen
		// location.
		if (!getString(R.string.loc_mimetype).equals(attachment.mimeType))
		{
			return;
		}

		if (selected)
		{
			selectedLatLng = parseLatLng(attachment);
		}
		else
		{
			selectedLatLng = null;
		}
	}

	private static Coordinate parseLatLng(Card.Attachment attachment)
	{
		Coordinate latLng;
		try
		{
			// Skips the first four characters and splits on the first comma. For example
			// "pfx:12.5,-3.25" gives latitude 12.5 and longitude -3.25. No comma or a non-numeric
			// part ends in the catch and returns null.
			double latitude = Double.valueOf(attachment.uri.substring(4, attachment.uri.indexOf(',')));
			double longitude = Double.valueOf(attachment.uri.substring(attachment.uri.indexOf(',') + 1));

			latLng = new Coordinate(latitude, longitude);
		}
		catch (Exception e)
		{

			latLng = null;
		}
		return latLng;
	}

	@Override
	public void onDisconnected()
	{
		Toast.makeText(getActivity(), "Disconnected. Please re-connect.",
		               Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// Only try to resolve when there is an error with a resolution attached
		if (result.errorCode != 0 && result.resolution != null)
		{
			try
			{
				result.startResolution(getActivity());
			}
			catch (IntentSender.SendIntentException e)
			{
				e.printStackTrace();
			}
		}
	}


	/* ========================================================================================== */
	// Util
	/* ========================================================================================== */

	static class AddressLookupTask extends AsyncTask<Coordinate, Void, String>
	{

		private FragmentActivity context;

		public AddressLookupTask(FragmentActivity context)
		{
			super();
			this.context = context;
		}

		@Override
		protected String doInBackground(Coordinate... params)
		{
			return geocode(params);
		}

		/**
		 * Uses only the first coordinate and asks the Geocoder for at most one address. A Geocoder
		 * exception or an empty result both give the fixed "No address found" text.
		 */
		private String geocode(Coordinate... params)
		{
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addressList;
			// This Location only carries the latitude and longitude into the Geocoder call.
			Location loc = new Location("MAPS");

			loc.setLatitude(params[0].latitude);
			loc.setLongitude(params[0].longitude);

			try
			{
				addressList = geocoder.getFromLocation(
						loc.getLatitude(), loc.getLongitude(), 1);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				return "No address found";
			}

			// Construct a formatted address
			if (addressList != null && addressList.size() > 0)
			{

				Address address = addressList.get(0);

				StringBuilder street_address = new StringBuilder();

				if (address.getMaxAddressLineIndex() >= 0)
				{
					street_address.append(address.getAddressLine(0));
				}

				String city = address.getLocality();
				String postalCode = address.getPostalCode();

				return String.format("%s, %s, %s",
				                     street_address.toString(),
				                     city,
				                     postalCode
				);
			}
			else
			{
				return "No address found";
			}
		}
	}


	/* ========================================================================================== */
	// Util
	/* ========================================================================================== */

	@Override
	public void onLatLngSelected(Coordinate coordinate)
	{
		// A moved marker keeps the current zoom. Only the first placement switches to
		// newLatLngZoom.
		CameraUpdate cameraUpdate = ParcelHelper.newLatLng(coordinate);

		if (marker == null)
		{
			GeoMap markerMap = getMap();
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position = coordinate;
			markerOptions.icon = ParcelHelper.defaultIcon();
			marker = markerMap.addMarker(markerOptions);

			cameraUpdate = ParcelHelper.newLatLngZoom(coordinate);
		}
		else
		{
			try
			{
				// Clears the old address text so the previous place's address is not shown while
				// the new lookup runs.
				marker.delegate.setInfoText(null);
			}
			catch (RemoteException e)
			{
				throw new RemoteCallException(e);
			}
			try
			{
				marker.delegate.setPosition(coordinate);
			}
			catch (RemoteException e)
			{
				throw new RemoteCallException(e);
			}
		}

		// Doing the actual lookup
		new AddressLookupTask(getActivity())
		{
			// Runs on the main thread after the lookup and shows the address in the marker's info
			// window. The camera move below does not wait for it.
			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					marker.delegate.setInfoText(result);
				}
				catch (RemoteException e)
				{
					throw new RemoteCallException(e);
				}
				try
				{
					marker.delegate.showInfo();
				}
				catch (RemoteException e)
				{
					throw new RemoteCallException(e);
				}
			}
		}.execute(coordinate);

		GeoMap cameraMap = getMap();
		try
		{
			cameraMap.delegate.moveCamera(cameraUpdate.delegate);
		}
		catch (RemoteException e)
		{
			throw new RemoteCallException(e);
		}
	}

	@Override
	public void onInfoWindowClick(Marker handle)
	{
		if (selectedLatLng == null)
		{
			// The position is stored before asking the parent. It is cleared again if the parent
			// refuses, so a refused click does not block later picks.
			selectedLatLng = handle.getPosition();

			final AttachmentFragment thisFragment = (AttachmentFragment) getParentFragment();

			if (thisFragment.canAddAttachment())
			{

				// Uses the loc_mimetype string as its type, which is the same type
				// onSelectionChanged filters on when the selection later changes.
				final Card.Attachment a = new Card.Attachment(
						getString(R.string.attach_geo,
						          selectedLatLng.latitude,
						          selectedLatLng.longitude),
						getString(R.string.loc_mimetype));

				thisFragment.updateSelection(a, true, this);
			}
			else
				selectedLatLng = null;
		}
		else
		{
			Toast.makeText(getActivity(),
			               R.string.remove_first_location,
			               Toast.LENGTH_SHORT).show();
		}
	}

}
