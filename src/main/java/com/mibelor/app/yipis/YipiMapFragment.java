/*
 * Map fragment that shows one yipi's location together with the device's current location. The
 * yipi's coordinates come from the fragment arguments set by newInstance. Once a current location
 * is available, setMap places both markers and animates the camera to fit them. If no location is
 * known when the view is created, the fragment registers for location updates and redraws on each
 * one. Gestures are turned off, so the map is moved only by the zoom controls and the camera fit.
 */
package com.mibelor.app.yipis;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.Positionable;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.location.SupportMapFragmentExtended;

import java.util.Date;

public class YipiMapFragment extends SupportMapFragmentExtended implements
		Positionable, LocationListener {

	private GoogleMap map;
	private LatLng position;

	/**
	 * The position is passed through the arguments bundle, so it is still there when the fragment
	 * is recreated.
	 */
	public static YipiMapFragment newInstance(LatLng position) {
		final Bundle args = new Bundle();
		args.putParcelable("position", position);
		YipiMapFragment fragment = new YipiMapFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Must run before setMap, which reads this position without a null check.
		this.position = getArguments() != null ? (LatLng) getArguments()
				.getParcelable("position") : null;
		final Location thisLocation = locationController.getLocation();

		this.map = super.getMap();
		if (this.map != null) {
			this.map.getUiSettings().setAllGesturesEnabled(false);
			this.map.getUiSettings().setZoomControlsEnabled(true);
		}
		// With a known location the map is drawn now and the listener is removed. Otherwise
		// drawing waits for onLocationChanged.
		if (thisLocation != null) {
			locationController.deleteLocationChangedListener(this);
			this.setMap(thisLocation);
		} else {
			locationController.addLocationChangedListener(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			returnValue = true;
			getActivity().onBackPressed();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}

	private void setMap(Location thisLocation) {
		final LatLng yipiPosition = this.getPosition();
		// Wraps the yipi's coordinates in a Location so they can go through the same marker and
		// bounds code as the device location.
		Location yipiLocation = new Location("view_yipi");
		yipiLocation.setLatitude(yipiPosition.latitude);
		yipiLocation.setLongitude(yipiPosition.longitude);
		yipiLocation.setTime(new Date().getTime());
		// Adding Near Yipi Marker to the MAP
		this.setNearYipiLocation(yipiLocation);

		LatLng position = new LatLng(thisLocation.getLatitude(),
				thisLocation.getLongitude());
		this.setYipietoMarker(position);
		this.setBounds(thisLocation, yipiLocation);
	}

	@Override
	protected void setNearYipiLocation(Location nearYipiLocation) {
		Log.d(getClass().getSimpleName(),
				"nearPosition is null "
						+ Boolean.toString(nearYipiLocation == null));
		// Marker calls need a map, so a missing map or location clears the marker instead.
		if (nearYipiLocation != null && this.map != null) {
			this.setNearYipiMarker(nearYipiLocation);
		} else {
			this.unsetNearYipiMarker();
		}
	}

	@Override
	protected void unsetNearYipiMarker() {
		super.unsetNearYipiMarker();
	}

	@Override
	protected void setBounds(Location location, Location nearYipiLocation) {
		// Builds the smallest box holding both points. For a user at (40.0, -3.0) and a yipi at
		// (41.0, -4.0), this gives south-west (40.0, -4.0) and north-east (41.0, -3.0).
		final double north = Math.max(location.getLatitude(),
				nearYipiLocation.getLatitude());
		final double south = Math.min(location.getLatitude(),
				nearYipiLocation.getLatitude());
		final double east = Math.max(location.getLongitude(),
				nearYipiLocation.getLongitude());
		final double west = Math.min(location.getLongitude(),
				nearYipiLocation.getLongitude());

		final LatLng sw = new LatLng(south, west);
		final LatLng ne = new LatLng(north, east);
		final LatLngBounds bounds = new LatLngBounds(sw, ne);

		if (this.map != null) {
			try {
				// The bounds are fitted into a 300-dip square with 100 pixels of padding. An
				// IllegalStateException from the camera update is caught and printed, so it does
				// not crash the fragment.
				this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(
						bounds,
						YipiUtils.getPixelFromDips(getActivity(), 300.0F),
						YipiUtils.getPixelFromDips(getActivity(), 300.0F), 100));
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}

	protected void setNearYipiMarker(Location nearPosition) {
		// The previous marker is removed first, so at most one yipi marker is on the map. Callers
		// must make sure the map is not null.
		if (this.nearYipiMarker != null)
			this.nearYipiMarker.remove();
		this.nearYipiMarker = this.map.addMarker(new MarkerOptions()
				.position(
						new LatLng(nearPosition.getLatitude(), nearPosition
								.getLongitude()))
				.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.ic_launcher)));
	}

	@Override
	public LatLng getPosition() {
		return this.position;
	}

	@Override
	public void setPosition(Position position) {
		((Positionable) getActivity()).setPosition(position);
	}

	@Override
	protected void setYipietoMarker(LatLng position) {
		super.setYipietoMarker(position);
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// The listener stays registered here, so every later location update redraws both markers
		// and fits the camera again.
		this.setMap(location);
	}
}
