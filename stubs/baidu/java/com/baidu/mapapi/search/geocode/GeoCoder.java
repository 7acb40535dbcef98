// Stand-in for the Baidu map SDK's GeoCoder (a geocoding service): answers from the places in
// baidu_places.txt shipped beside it, delivering results on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GeoCoder {

	private static final class Place {
		final String city, name;
		final LatLng location;

		Place(String[] f) {
			city = f[0];
			name = f[1];
			location = new LatLng(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
		}

		// A city's own entry is named by the city alone, any other by city and name.
		String address() {
			return name.equals(city) ? city : city + name;
		}
	}

	private static List<Place> places;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	private static synchronized List<Place> places() {
		if (places == null) {
			places = new ArrayList<Place>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					GeoCoder.class.getResourceAsStream("/baidu_places.txt"), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; )
					if (!line.startsWith("#") && line.trim().length() > 0)
						places.add(new Place(line.split("\t")));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return places;
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	// The place of the option's city (a longer text starting with the city names it too) whose address
	// is the option's address (with or without the city), or failing that the most specific one whose
	// name the address contains.
	public void geocode(GeoCodeOption option) {
		Place found = null;
		String address = option.address == null ? "" : option.address;
		for (Place p : places()) {
			if (option.city != null && !option.city.startsWith(p.city))
				continue;
			if (address.equals(p.name) || address.equals(p.address())) {
				found = p;
				break;
			}
			if (address.contains(p.name) && (found == null || p.name.length() > found.name.length()))
				found = p;
		}
		final GeoCodeResult result = found == null ? new GeoCodeResult(option.address, null)
				: new GeoCodeResult(found.address(), found.location);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGetGeoCodeResult(result);
			}
		});
	}

	// Names the place nearest the point; the result keeps the point asked about.
	public void reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng at = option.location;
		Place nearest = null;
		double best = Double.MAX_VALUE, cos = Math.cos(Math.toRadians(at.latitude));
		for (Place p : places()) {
			double dLat = p.location.latitude - at.latitude, dLng = (p.location.longitude - at.longitude) * cos;
			if (dLat * dLat + dLng * dLng < best) {
				best = dLat * dLat + dLng * dLng;
				nearest = p;
			}
		}
		// Every point gets a NO_ERROR answer, however far away the nearest place is, whereas the
		// SDK's online lookup can report an error.
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(nearest.address(), at, nearest.city);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
