// Stand-in for Baidu's geocoding service (an online service that isn't here): looks places up in a
// text file (system property geocoder.places, default stubs/sdk/places.txt), one place a line:
// name,latitude,longitude,full address. Answers reach the listener on the main thread, later.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult.ERRORNO;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public void geocode(GeoCodeOption option) {
		String[] found = null;
		for (String[] place : places()) {
			// Takes the first listed name that the address contains, read from a local file,
			// unlike Baidu's service, which geocodes online.
			if (option.address.contains(place[0])) {
				found = place;
				break;
			}
		}
		final GeoCodeResult result = found == null
				? new GeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null, null)
				: new GeoCodeResult(ERRORNO.NO_ERROR, latLng(found), found[3]);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetGeoCodeResult(result);
			}
		});
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng p = option.location;
		double cos = Math.cos(Math.toRadians(p.latitude));
		String[] found = null;
		double best = Double.MAX_VALUE;
		// Answers with the nearest listed place, however far away, unlike Baidu's service, which
		// describes the point itself.
		for (String[] place : places()) {
			LatLng q = latLng(place);
			double dy = q.latitude - p.latitude;
			double dx = (q.longitude - p.longitude) * cos;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				found = place;
			}
		}
		final ReverseGeoCodeResult result = found == null
				? new ReverseGeoCodeResult(ERRORNO.RESULT_NOT_FOUND, null, null)
				: new ReverseGeoCodeResult(ERRORNO.NO_ERROR, latLng(found), found[3]);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetReverseGeoCodeResult(result);
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

	private static LatLng latLng(String[] place) {
		return new LatLng(Double.parseDouble(place[1]), Double.parseDouble(place[2]));
	}

	private static List<String[]> places() {
		String path = System.getProperty("geocoder.places", "stubs/sdk/places.txt");
		List<String[]> places = new ArrayList<String[]>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					places.add(line.split(",", 4));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return places;
	}
}
