// Stand-in for Baidu's map SDK (a native map renderer that can't run here): keeps the map's state
// and shows each marker as a clickable ImageView in the MapView, placed around the map's centre.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView view;
	private final Map<Marker, ImageView> markers = new LinkedHashMap<Marker, ImageView>();
	private MyLocationData locationData;
	private MapStatusUpdate status;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	/**
	 * Ignored here, as is setMyLocationEnabled, so no own-location layer is drawn, unlike Baidu's
	 * SDK.
	 */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public MapStatusUpdate getMapStatus() {
		return status;
	}

	public void clear() {
		for (ImageView image : markers.values()) {
			view.removeView(image);
		}
		markers.clear();
	}

	public Overlay addOverlay(OverlayOptions options) {
		// Only MarkerOptions work here; other overlay options throw ClassCastException, unlike
		// Baidu's SDK.
		MarkerOptions o = (MarkerOptions) options;
		final Marker marker = new Marker(o.position);
		ImageView image = new ImageView(view.getContext());
		image.setImageResource(o.icon.resId);
		image.setContentDescription("marker");
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
			}
		});
		view.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		markers.put(marker, image);
		place(marker, image);
		return marker;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update;
		for (Map.Entry<Marker, ImageView> e : markers.entrySet()) {
			place(e.getKey(), e.getValue());
		}
	}

	/**
	 * Moves at once, unlike Baidu's SDK, which animates the change.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// Web-Mercator-like scale at the centre: metres per pixel, then offset from the centre in pixels.
	private void place(Marker marker, ImageView image) {
		if (status == null) {
			return;
		}
		LatLng c = status.target;
		double cos = Math.cos(Math.toRadians(c.latitude));
		double metresPerPixel = 156543 * cos / Math.pow(2, status.zoom);
		LatLng p = marker.getPosition();
		image.setTranslationX((float) ((p.longitude - c.longitude) * 111320 * cos / metresPerPixel));
		image.setTranslationY((float) (-(p.latitude - c.latitude) * 111320 / metresPerPixel));
	}
}
