package stubweb;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device's geocoder: a Robolectric shadow of android.location.Geocoder, registered
 * for every run in src/test/resources/robolectric.properties. A name lookup answers at once from
 * the places table data/places.txt: the coordinates of the place whose city the name holds, or no
 * address. (Robolectric shadows only the lookup that takes a GeocodeListener; the plain one waits
 * for a platform geocoder that nothing runs here.)
 */
@Implements(Geocoder.class)
public class StubGeocoder {

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		final List<Address> rv = new ArrayList<>();
		// maxResults is ignored, unlike Geocoder. Only coordinates are set on the address. A null
		// name can throw NullPointerException, where Geocoder throws IllegalArgumentException.
		final String[] place = YahooWeather.placeByCity(locationName, YahooWeather.places(StubWebServer.dataDir()));
		if (place != null) {
			final Address address = new Address(Locale.getDefault());
			address.setLatitude(Double.parseDouble(place[YahooWeather.LAT]));
			address.setLongitude(Double.parseDouble(place[YahooWeather.LON]));
			rv.add(address);
		}
		return rv;
	}
}
