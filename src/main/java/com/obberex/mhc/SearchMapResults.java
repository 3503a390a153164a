/*
 * Shows health-care search results (doctors, urgent care or hospitals) as markers on a Google map
 * and opens their details. The arguments set the result type and filters in onCreateView, which
 * also adds a map fragment; onMapReady then stores the map, centres it and calls setupMap to
 * install the listeners. Each camera move records the visible bounds and runs
 * FetchSearchResultsTask, which redraws every marker and fills the markers map from Marker to
 * provider id. Tapping a group marker runs FetchMPOIListTask for a list dialog. A provider tap
 * goes through the details cache or FetchDetailsTask to a dialog or, for hospitals, a new
 * activity. A zip code search only moves the camera, and the camera listener then starts the new
 * search.
 */
package com.obberex.mhc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.GenericListAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.TransparencyObject;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen fragment; it is also the OnMapReadyCallback passed to getMapAsync.
 */
public class SearchMapResults extends MhcFragment
		implements OnMapReadyCallback {
    private static final String TAG = "SearchMapResults";
    
	/**
	 * Null until onMapReady runs, so setupMap and setCurrentLocation return at once while it is
	 * unset.
	 */
	private GoogleMap map;
	private SupportMapFragment mapFragment;

	/**
	 * Returned by getZipCode when reverse geocoding finds no postal code or fails.
	 */
	static final String DEFAULT_ZIPCODE = "90001";
	/**
	 * Map centre used when no device location is known; also the starting value of
	 * currentLocation.
	 */
	static final LatLng DEFAULT_LATLNG = new LatLng(34.0500, -118.250);
	/**
	 * These constants are the accepted values of the "action" argument; the chosen one picks the
	 * API endpoints, the marker style and whether details open in a dialog or a new activity.
	 */
	public static final String URGENT_CARE = "UrgentCare";
	public static final String DOCTORS = "Doctors";
	public static final String HOSPITALS_PROCEDURES = "HospitalsProcedures";
	public static final String HOSPITALS_RATINGS = "HospitalsRatings";
	public static final String HOSPITALS_KAISER = "HospitalsKaiser";
	/**
	 * Passed with the location permission request; onRequestPermissionsResult matches the answer
	 * by permission name, not by this code.
	 */
	static final int PERMISSION_REQUEST_CODE = 12;

	SearchView zipcodeView;
    View rootView;
    /**
     * Holds the layout of the most recent group list dialog built by displayMPOIList.
     */
    View searchListView = null;
    JSONObject data;
    /**
     * Updated by the camera listener, setCurrentLocation and getZipCode; setupMap centres the map
     * on it.
     */
    LatLng currentLocation = DEFAULT_LATLNG;
    LayoutInflater inflater;
    /**
     * Stays DOCTORS when the arguments have no "action" key.
     */
    String resultsType = DOCTORS;

	// Search filters taken from the fragment arguments
	String firstName, lastName, taxonomyID, procedure, patientRating, currentZipCode, procedureName, kaiserID;

	// Size of the popup dialogs
	int popupWidth, popupHeight;
	/**
	 * South-west and north-east corners of the visible region; only the camera listener sets them,
	 * and FetchSearchResultsTask sends them as the search box.
	 */
	LatLng minLatLng, maxLatLng;

	/**
	 * Single-provider markers mapped to their provider id; group markers are never added, so
	 * lookups for them miss. Cleared and refilled on every successful search.
	 */
	HashMap<Marker, String> markers = new HashMap<>();
	/**
	 * Details already fetched, keyed by provider id. Only FetchDetailsTask adds entries and
	 * nothing here removes them, so a provider seen once opens from memory for the rest of the
	 * fragment's life.
	 */
	HashMap<String, TransparencyObject> details = new HashMap<>();
    /**
     * Provider id to "amount" and "numberOfCases" strings taken from the hospital marker data;
     * entries are overwritten per id and kept across searches.
     */
    HashMap<String, HashMap<String,String>> kaiserPrices = new HashMap<>();

	/**
	 * True while a zip code geocode is in flight; it is set in onPreExecute and cleared in
	 * onPostExecute, both on the main thread, so a second submit during a lookup is dropped.
	 */
	boolean mRunning;
	/**
	 * Only fine location is requested; index 0 is compared by name in onRequestPermissionsResult.
	 */
	private static final String[] LOCATION_PERMS = {
			Manifest.permission.ACCESS_FINE_LOCATION
	};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads the result type and its filters from the arguments; the bundle must be non-null,
	 * because getArguments() is dereferenced without a check. The meaning of param1..param3
	 * depends on the type.
	 */
	@SuppressLint("MissingPermission")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.doctors));
		this.inflater = inflater;
		rootView = inflater.inflate(R.layout.search_results_layout, container, false);

		if (getArguments().containsKey("action")) {
			resultsType = getArguments().getString("action");
		}

		if (resultsType.equals(DOCTORS)) {
			if (getArguments().containsKey("param1")) {
				firstName = getArguments().getString("param1");
			}
			if (getArguments().containsKey("param2")) {
				lastName = getArguments().getString("param2");
			}
			if (getArguments().containsKey("param3")) {
				taxonomyID = getArguments().getString("param3");
			}
			setTitle(getResources().getString(R.string.doctors));
		} else if (resultsType.equals(HOSPITALS_PROCEDURES)) {
			// procedureName is read only when param1 exists; a missing param2 leaves it null.
			if (getArguments().containsKey("param1")) {
				procedure = getArguments().getString("param1");
				procedureName = getArguments().getString("param2");
			}
			setTitle(getResources().getString(R.string.surgical_procedures));
		} else if (resultsType.equals(HOSPITALS_RATINGS)) {
			if (getArguments().containsKey("param1")) {
				patientRating = getArguments().getString("param1");
			}
			setTitle(getResources().getString(R.string.ratings));
		} else if (resultsType.equals(HOSPITALS_KAISER)) {
			if (getArguments().containsKey("param1")) {
				kaiserID = getArguments().getString("param1");
				procedureName = getArguments().getString("param2");
			}
			setTitle(getResources().getString(R.string.kaiser_services));
		} else if (resultsType.equals(URGENT_CARE)) {
			setTitle(getResources().getString(R.string.urgent_care));
		}

        // The map fragment goes into the activity's fragment manager, not this fragment's
        // children, so onDestroyView has to remove it by hand.
        try {
			// Create the map fragment and add it to its container
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapFragmentContainer, mapFragment, "mapFragment");
            fragmentTransaction.commit();
            // The callback comes later, so map is normally still null below; setCurrentLocation
            // then returns at once, and onMapReady repeats both location steps.
            mapFragment.getMapAsync(this);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Without permission on API 23 and above a request is raised instead; on older
            // versions nothing is asked, and the map keeps the default centre.
            if(UIHelper.canAccessLocation(getActivity())) {
				if(map != null) {
					map.setMyLocationEnabled(true);
				}
				setCurrentLocation();
			} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				getActivity().requestPermissions(LOCATION_PERMS, PERMISSION_REQUEST_CODE);
			}
        } catch (Exception e) {
        	Log.e(TAG, "MAP EXCEPTION:"+e.toString());
        	e.printStackTrace();
        }

		zipcodeView = (SearchView) rootView.findViewById(R.id.search_zipcodeView);
		// Give the search field's internal plate a white background
        int searchPlateId = zipcodeView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = zipcodeView.findViewById(searchPlateId);
        if (searchPlateView != null) {
            searchPlateView.setBackgroundColor(Color.WHITE);
        }
        
		zipcodeView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {            
			@Override
			public boolean onQueryTextSubmit(String text) {
				// Clearing focus dismisses the keyboard before the geocode starts; returning false
				// leaves the default submit handling to the SearchView.
				zipcodeView.clearFocus();
				updateLocationByQuery(text);
				return false;
			}
			@Override
			public boolean onQueryTextChange(String arg0) {
				return false;
			}
		});

		// Sets the inherited infoURL from the percent-encoded page name passed to
		// Utils.getInfoURL.
		infoURL = Utils.getInfoURL("Hospital%20Details");
        
        return rootView;
	}

	/**
	 * Called once from onMapReady. It installs the camera, info window, marker click and info
	 * window click listeners, then moves the camera so the new listener starts the first search.
	 */
	private void setupMap() {
		if(map == null) return;
		// Every camera move stores the visible bounds and starts a fresh search for them. This
		// includes the move at the end of this method and the moves from a zip code search. The
		// bounds are only set here, so FetchSearchResultsTask must not run before this listener
		// has fired once. Tasks already running are not cancelled; each one replaces the markers
		// when it finishes.
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition arg0) {
				currentLocation = map.getCameraPosition().target;
				LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
				minLatLng = bounds.southwest;
				maxLatLng = bounds.northeast;
				// The inherited task field is overwritten on each move, so it only ever points at
				// the newest search.
				task = new FetchSearchResultsTask(context);
				task.execute((Void) null);
			}
		});

		// Returning null from getInfoWindow keeps the default window frame; only the inner
		// contents are replaced with the marker's title and snippet.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}
			@Override
			public View getInfoContents(Marker arg0) {
				View infoContainer = getActivity().getLayoutInflater().inflate(R.layout.map_marker_layout, null);
				TextView tv = (TextView) infoContainer.findViewById(R.id.header_text);
				tv.setText(arg0.getTitle());
				tv = (TextView) infoContainer.findViewById(R.id.line1_text);
				tv.setText(arg0.getSnippet());
				return infoContainer;
			}
		});

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {
				if(arg0.getTitle().equals("group")){
					// Group snippet is "mpoiID#offset#count"
					String infoArgs[] = arg0.getSnippet().split("#");
					// A group of more than 350 entries shows the zoom-in dialog instead of a
					// fetch: snippet "k#0#400" gives 400 and the dialog, while "k#0#12" sends
					// mpoiID "k", offset "0" and limit "12". The third part must parse as an
					// integer, since nothing here catches the parse.
					if(Integer.parseInt(infoArgs[2]) > 350) {
						displayInstrDialog();
					} else {
						task = new FetchMPOIListTask(context, infoArgs[0], infoArgs[1], infoArgs[2]);
						task.execute((Void) null);
					}
				} else {
					// Doctors and hospitals only show the info window here; their details open
					// from the info window click listener.
					if(resultsType.equals(DOCTORS)) {
						arg0.showInfoWindow();
					} else if(resultsType.equals(URGENT_CARE)) {
						// Urgent care skips the info window and opens details straight away, from
						// the cache or through a fetch.
						if (markers.containsKey(arg0)) {
							String id = markers.get(arg0);
							if(details.containsKey(id)) {
								displayDetails(details.get(id));
							} else {
								task = new FetchDetailsTask(context, id);
								task.execute((Void) null);
							}
						}
					} else if(resultsType.equals(HOSPITALS_PROCEDURES) ||
                            resultsType.equals(HOSPITALS_RATINGS) ||
                            resultsType.equals(HOSPITALS_KAISER)) {
						arg0.showInfoWindow();
					}
				}
				// Returning true consumes the tap, so the map adds no default behaviour of its
				// own; that is why the branches call showInfoWindow themselves.
				return true;
			}
		});
		
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker arg0) {
				if (markers.containsKey(arg0)) {
					String id = markers.get(arg0);
					if(details.containsKey(id)) {
						// This local variable hides the details field, so the field is reached
						// through SearchMapResults.this.
						TransparencyObject details = SearchMapResults.this.details.get(id);
						// The type stored by FetchDetailsTask picks the path: hospitals open a new
						// activity and all other types a dialog.
						if(details.getObjectType().equals("hospital")) {
							displayHospitalDetails(details, id);
						} else {
							displayDetails(SearchMapResults.this.details.get(id));
						}
					} else {
						task = new FetchDetailsTask(context, id);
						task.execute((Void) null);
					}
				}
			}
		});

		// This move fires onCameraChange now that the listener is set, which fills the bounds and
		// runs the first search.
		if(currentLocation != null){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12));
		}
	}

	/**
	 * Picks a centre in this order: the map's my-location fix, then the last GPS fix, then
	 * DEFAULT_LATLNG. It moves the camera at zoom 12, which runs a search once setupMap has
	 * installed the listener.
	 */
	@SuppressLint("MissingPermission")
	private void setCurrentLocation() {
		if(map == null) return;
		Location location = map.getMyLocation();
		if(location != null) {
			currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
		} else {
			// Only the GPS provider is asked for a last fix; other providers are not consulted.
			LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			Location lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(lastLocation != null) {
				currentLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			} else {
				currentLocation = DEFAULT_LATLNG;
			}
		}

		if(currentLocation!=null){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12));
		}
	}

	@SuppressLint("MissingPermission")
	public void onRequestPermissionsResult(int requestCode, String [] perms, int [] results) {
		for(int i = 0; i < perms.length; i++) {
			String perm = perms[i];
			int result = results[i];
			if(perm.equals(LOCATION_PERMS[0]) &&
					result == PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(true);
				setCurrentLocation();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			if(mapFragment != null) {
				if(!getActivity().isDestroyed() && !getActivity().isFinishing()) {
					getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The info item is always shown. The costs item is shown only for doctors, and its custom
	 * action view gets its own click listener, because taps on an action view do not reach
	 * onOptionsItemSelected.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(true);

		if(resultsType.equals(DOCTORS)) {
			item = menu.findItem(R.id.action_costs);
			TextView textv = (TextView) item.getActionView();
			textv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getZipCode reverse-geocodes the camera centre on this thread before the
					// costs activity starts.
					String zipcode = getZipCode();
					Bundle args = new Bundle();
					args.putString("detail_type", "Costs");
					args.putString("action", resultsType);
					args.putString("param1", zipcode);
					UIHelper.startNewActivity(getActivity(), args, mTwoPane);
				}
			});
			item.setVisible(true);
            item = menu.findItem(R.id.action_infoContent);
            item.setVisible(true);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // Same costs bundle as the action view click in onCreateOptionsMenu, for when the item
	        // is chosen as a plain menu entry.
	        case R.id.action_costs:
	        	String zipcode = getZipCode();
				Bundle args = new Bundle();
				args.putString("detail_type", "Costs");
				args.putString("action", resultsType);
				args.putString("param1", zipcode);
				UIHelper.startNewActivity(getActivity(), args, mTwoPane);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	public void onResume(){
		super.onResume();
	}
	
	public void onDestroy(){
		super.onDestroy();
	}
	
	public void onLowMemory(){
		super.onLowMemory();
	 }

    /**
     * Popup dialogs use the device size, and in two-pane mode 80% of the width: a 1280 px wide
     * screen gives a 1024 px popup.
     */
    public void onActivityCreated (Bundle savedInstanceState)	{
    	super.onActivityCreated(savedInstanceState);
    	popupWidth = UIHelper.getDeviceWidth(getActivity());
		popupHeight = UIHelper.getDeviceHeight(getActivity());
    	if(mTwoPane) {
    		popupWidth = (popupWidth *4)/5;
    	}
    	popupHeight = popupHeight;
    }
	
    /**
     * Loads providers inside minLatLng/maxLatLng in the background. On success onPostExecute
     * clears the map and draws single and group markers from the "data" object.
     */
    private class FetchSearchResultsTask extends MHCAsyncTask {
        JSONObject results;
        public FetchSearchResultsTask (Context context){
            super (context);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                List<NameValuePair> nameValuePairs = null;
                // An unknown resultsType leaves apiMethod empty, and the request still goes out
                // with that empty method.
                String apiMethod = "";
                if (resultsType.equals(DOCTORS)) {
                	apiMethod = "transparency/getPhysicians";
                }
                if (resultsType.equals(URGENT_CARE)) {
                	apiMethod = "transparency/getUrgentCareFacilities";
                }
                if (resultsType.equals(HOSPITALS_PROCEDURES)|| resultsType.equals(HOSPITALS_RATINGS)
                        ||resultsType.equals(HOSPITALS_KAISER)) {
                	apiMethod = "transparency/getHospitals";
                }

                nameValuePairs = new ArrayList<>(4);
                // Bounds come from the camera listener; if they are still null this throws, and
                // the catch below turns it into a failed result.
                nameValuePairs.add(new NameValuePair("minLat", ""+minLatLng.latitude));
                nameValuePairs.add(new NameValuePair("minLon", ""+minLatLng.longitude));
                nameValuePairs.add(new NameValuePair("maxLat", ""+maxLatLng.latitude));
                nameValuePairs.add(new NameValuePair("maxLon", ""+maxLatLng.longitude));
                // Each filter is sent only when non-empty. onCreateView sets only the filters of
                // the current type, so the others stay null and are left out.
                if (firstName != null && !firstName.isEmpty())
                    nameValuePairs.add(new NameValuePair("firstName", firstName));
                if (lastName != null && !lastName.isEmpty())
                    nameValuePairs.add(new NameValuePair("lastName", lastName));
                if (taxonomyID != null && !taxonomyID.isEmpty())
                    nameValuePairs.add(new NameValuePair("taxonomyID", taxonomyID));
                if (procedure != null && !procedure.isEmpty())
                    nameValuePairs.add(new NameValuePair("procedure", procedure));
                if (patientRating != null && !patientRating.isEmpty())
                    nameValuePairs.add(new NameValuePair("patientRating", patientRating));
                if (kaiserID != null && !kaiserID.isEmpty())
                    nameValuePairs.add(new NameValuePair("kaiser", kaiserID));
            	// All three map theme pages are requested with every search, whatever the result
            	// type.
            	pageIds = new String [] {Constants.FIND_AND_COMPARE_DOCTORS_MAP, Constants.FIND_AND_COMPARE_URGENT_CARE_MAP, Constants.FIND_AND_COMPARE_HOSPITALS_MAP};
                // The response must have a "status"; "success" must come with a "data" object, and
                // any other status is passed to setError for showError to show.
                JSONObject values = Utils.makeAPIAndMultipleThemeCalls(apiMethod, nameValuePairs, pageIds);
                String status = values.getString("status");
                if(status.equals("success")) {
                	if(values.has("extraData")) {
                		setUnReportedPoints(values.getJSONObject("extraData"));
                	}
                	results = values.getJSONObject("data");
                } else {
                	setError(values);
                	return false;
                }
            } catch (Exception e){
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if(!success) {
            	showError();
            } else {
            	if(results == null) return;
            	// Removes every marker, groups included, and empties markers to match;
            	// kaiserPrices and details are left as they are.
            	map.clear();
            	markers.clear();
            	try {
            		// Non-array values are skipped. Keys starting with "split" are single
            		// providers; all other keys are groups, and the key itself is their mpoiID.
            		for(Iterator<String> iter = results.keys(); iter.hasNext(); ) {
                		String key = iter.next();
                		if(results.get(key) instanceof JSONArray) {
                			JSONArray markerData = (JSONArray) results.get(key);
                			if(key.startsWith("split")) {
                				// Single-provider array: [1] latitude, [2] longitude, [3] id, [4]
                				// specialty or rating, [5] price, [6] name, [7] case count.
                				// Coordinates pass through Float, so they keep only float
                				// precision.
                				LatLng position = new LatLng(Float.parseFloat(markerData.getString(1)), Float.parseFloat(markerData.getString(2)));
                				String id = markerData.getString(3);
                				String name = markerData.getString(6);
                				Marker marker = null;
                				if(resultsType.equals(DOCTORS)) {
                					ThemeManager.loadTheme(Constants.FIND_AND_COMPARE_DOCTORS_MAP);
                					String specialty = markerData.getString(4);
                					marker = map.addMarker(new MarkerOptions().position(position).title(name).snippet(specialty));
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_dr));
                                }
                                if(resultsType.equals(URGENT_CARE)) {
                                    ThemeManager.loadTheme(Constants.FIND_AND_COMPARE_URGENT_CARE_MAP);
                                    marker = map.addMarker(new MarkerOptions().position(position).title(name));
                                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_uc));
                                }
                                if (resultsType.equals(HOSPITALS_PROCEDURES) || resultsType.equals(HOSPITALS_RATINGS)
                                        || resultsType.equals(HOSPITALS_KAISER)) {
                                    ThemeManager.loadTheme(Constants.FIND_AND_COMPARE_HOSPITALS_MAP);
                                    // The score becomes stars: up to 51 is 1, 52 to 65 is 2, 66 to
                                    // 79 is 3 and anything higher is 4, so 70 gives 3 stars.
                                    int rating = Integer.parseInt(markerData.getString(4));
                                    if(rating <= 51) {
                                        rating = 1;
                                    } else if (rating <= 65) {
                                        rating = 2;
                                    } else if (rating <= 79) {
                                        rating = 3;
                                    } else {
                                        rating = 4;
                                    }
                                    String subText = markerData.getString(5);
                                    // Non-Kaiser prices are shown in thousands: "23456.7" divided
                                    // by 1000 is 23.4567, which rounds to 23 and gives "23k".
                                    // Kaiser values are shown as received.
                                    if(!resultsType.equals(HOSPITALS_KAISER)) subText = "" + Math.round((Float.parseFloat(subText)) / 1000) + "k";

                                    String numberOfCases =  markerData.getString(7);
                                    String statusText = rating + " Star Patient Rating, " + numberOfCases + " Cases";
                                    marker = map.addMarker(new MarkerOptions().position(position).title(name).snippet(statusText));

                                    // The icon is an inflated layout with the star image and
                                    // price, drawn to a bitmap; the price text is hidden in the
                                    // ratings view.
                                    View markerView = inflater.inflate(R.layout.hospital_icon, null);
                                    ImageView imageView = (ImageView) markerView.findViewById(R.id.icon_imageView);
                                    TextView textView = (TextView) markerView.findViewById(R.id.icon_textView);
                                    textView.setText(""+subText);

                                    if (resultsType.equals(HOSPITALS_RATINGS)) {
                                        textView.setVisibility(View.GONE);
                                    }
                                    if(rating == 1) {
                                        imageView.setImageResource(R.drawable.map_hospital_1star);
                                    } else if(rating == 2) {
                                        imageView.setImageResource(R.drawable.map_hospital_2star);
                                    } else if(rating == 3) {
                                        imageView.setImageResource(R.drawable.map_hospital_3star);
                                    } else {
                                        imageView.setImageResource(R.drawable.map_hospital_4star);
                                    }

                                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(UIHelper.getBitmapFromView(markerView)));

                                    // This is stored for every hospital type, but only
                                    // FetchDetailsTask reads it, and only for HOSPITALS_KAISER.
                                    // That path uses this entry when one exists for the id.
                                    HashMap<String, String> kaiserPrice = new HashMap<>();
                                    kaiserPrice.put("amount", subText);
                                    kaiserPrice.put("numberOfCases", numberOfCases);
                                    kaiserPrices.put(id, kaiserPrice);
                                }
                                markers.put(marker, id);
                			} else {
                				// Group array: [0] the count shown on the bubble, [1] latitude and
                				// [2] longitude. For key "c7" with count "40" the snippet is
                				// "c7#0#40", so a tap asks for the whole group at once, from
                				// offset 0.
                				String clusterName = markerData.getString(0);
                				LatLng position= new LatLng(Float.parseFloat(markerData.getString(1)), Float.parseFloat(markerData.getString(2)));
                				String splitText = key+"#"+"0"+"#"+clusterName;
                				Marker marker = map.addMarker(new MarkerOptions().position(position).title("group").snippet(splitText));

                        		TextView circleView = (TextView) inflater.inflate(R.layout.generic_textview_layout, null);
        			            circleView.setBackgroundResource(R.drawable.oval_map_grouping);
        			            circleView.setTextColor(context.getResources().getColor(R.color.white));
        			            // The bubble reads the count and "More" on two lines.
        			            circleView.setText(clusterName+"\n"+"More");
        			            marker.setIcon(BitmapDescriptorFactory.fromBitmap(UIHelper.getBitmapFromView(circleView)));
                            }
                		}
                	}
           		} catch(JSONException jex){
           			jex.printStackTrace();
           		}
            }
        }
    }
    
    /**
     * Fetches the members of one group marker and shows them with displayMPOIList; the caller
     * passes in the mpoiID, offset and limit strings.
     */
    private class FetchMPOIListTask extends MHCAsyncTask {
        JSONArray mpoiList;
        String mpoiID;
        String offset;
        String limit;
        
        public FetchMPOIListTask(Context context, String mpoiID, String offset, String limit) {
            super(context);
            this.mpoiID = mpoiID;
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                List<NameValuePair> nameValuePairs = null;
                String url = "";
                
                if(resultsType.equals(DOCTORS)) {
                	// These endpoints go through getUrlForApi and getAPIResult with a full URL, so
                	// unlike the other tasks no theme pages are loaded.
                	url = Utils.getUrlForApi("transparency/getPhysicianMPOIDetails/");
                } else if(resultsType.equals(URGENT_CARE)) {
                	url = Utils.getUrlForApi("transparency/getUrgentCareFacilityMPOIDetails/");
                } else if(resultsType.equals(HOSPITALS_PROCEDURES) || resultsType.equals(HOSPITALS_RATINGS)
                        || resultsType.equals(HOSPITALS_KAISER)) {
                	url = Utils.getUrlForApi("transparency/getHospitalMPOIDetails/");
                }

                nameValuePairs = new ArrayList<>(6);
                nameValuePairs.add(new NameValuePair("mpoiID", mpoiID));
                nameValuePairs.add(new NameValuePair("offset", offset));
                nameValuePairs.add(new NameValuePair("limit", limit));
                if (firstName != null && !firstName.isEmpty())
                    nameValuePairs.add(new NameValuePair("firstName", firstName));
                if (lastName != null && !lastName.isEmpty())
                    nameValuePairs.add(new NameValuePair("lastName", lastName));
                if (taxonomyID != null && !taxonomyID.isEmpty())
                    nameValuePairs.add(new NameValuePair("taxonomyID", taxonomyID));
                if (procedure != null && !procedure.isEmpty())
                    nameValuePairs.add(new NameValuePair("procedure", procedure));
                if (patientRating != null && !patientRating.isEmpty())
                    nameValuePairs.add(new NameValuePair("patientRating", patientRating));
                if (kaiserID != null && !kaiserID.isEmpty())
                    nameValuePairs.add(new NameValuePair("kaiser", kaiserID));
                JSONObject values = Utils.getAPIResult(url, nameValuePairs);
                
                String status = values.getString("status");
                if(status.equals("success")) {
                	if(values.has("extraData")) {
                		setUnReportedPoints(values.getJSONObject("extraData"));
                	}
                	// On success "data" must be an array; a non-array makes the call throw and the
                	// task fail.
                	mpoiList = values.getJSONArray("data");
                } else {
                	setError(values);
                	return false;
                }
            } catch (Exception e){
            	Log.e(TAG, "Exception" + e.getMessage().toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if(!success) {
            	showError();
            } else {
            	try {
                    // A list entry without "id" or "fullName" throws before the dialog is shown,
                    // so the error is only printed.
                    displayMPOIList(mpoiList);
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
        }
    }

    /**
     * Fetches one provider's details, builds a TransparencyObject, caches it in details on success
     * and then shows it.
     */
    private class FetchDetailsTask extends MHCAsyncTask {
		TransparencyObject pDetails;
		String id;

		public FetchDetailsTask(Context context, String id) {
			super(context);
			this.id = id;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				pDetails = new TransparencyObject();
				String apiMethod = "";
				String pageId = "";

				List<NameValuePair> nameValuePairs = new ArrayList<>();

				// The id is sent as "npi", "id" or "providerID" depending on the type, and
				// objectType is set so that later cache hits pick the right display.
				if (resultsType.equals(DOCTORS)) {
					apiMethod = "transparency/getPhysicianDetails";
					nameValuePairs.add(new NameValuePair("npi", id));
					pDetails.setObjectType("doctor");
					pageId = Constants.FIND_AND_COMPARE_DOCTORS_DETAIL;
				} else if (resultsType.equals(URGENT_CARE)) {
					apiMethod = "transparency/getUrgentCareFacilityDetails";
					pageId = Constants.FIND_AND_COMPARE_URGENT_CARE_DETAIL;
					nameValuePairs.add(new NameValuePair("id", id));
					pDetails.setObjectType("urgent_care");
				} else if (resultsType.equals(HOSPITALS_PROCEDURES) || resultsType.equals(HOSPITALS_RATINGS)
						|| resultsType.equals(HOSPITALS_KAISER)) {
					apiMethod = "transparency/getHospitalDetails";
					pageId = Constants.FIND_AND_COMPARE_HOSPITALS_DETAIL;
					nameValuePairs.add(new NameValuePair("providerID", id));
					pDetails.setObjectType("hospital");
				}


				JSONObject values = Utils.makePageAPIAndThemeCalls(apiMethod, nameValuePairs, pageId);

				String status = values.getString("status");
				if (status.equals("success")) {
					if (values.has("extraData")) {
						setUnReportedPoints(values.getJSONObject("extraData"));
					}
					JSONObject details = values.getJSONObject("data");
					// Later keys win over earlier ones: the name is taken from fullName, then
					// businessName, then hospitalName; address1 replaces address, and mailingPhone
					// replaces phone when both are present.
					if (details.has("fullName"))
						pDetails.setName(details.getString("fullName"));
					if (details.has("businessName"))
						pDetails.setName(details.getString("businessName"));
					if (details.has("taxID"))
						pDetails.setTaxID(details.getString("taxID"));
					if (details.has("address"))
						pDetails.setAddress1(details.getString("address"));
					if (details.has("address1"))
						pDetails.setAddress1(details.getString("address1"));
					if (details.has("address2"))
						pDetails.setAddress2(details.getString("address2"));
					if (details.has("city"))
						pDetails.setCity(details.getString("city"));
					if (details.has("state"))
						pDetails.setState(details.getString("state"));
					if (details.has("zipCode"))
						pDetails.setZipCode(details.getString("zipCode"));
					if (details.has("phone"))
						pDetails.setPhone(details.getString("phone"));
					if (details.has("mailingPhone"))
						pDetails.setPhone(details.getString("mailingPhone"));
					if (details.has("specialtyName"))
						pDetails.setSpecialty(details.getString("specialtyName"));
					if (details.has("medicalSchool"))
						pDetails.setMedicalSchool(details.getString("medicalSchool"));
					if (details.has("graduationYear"))
						pDetails.setGraduationYear(details.getString("graduationYear"));
					if (details.has("gender"))
						pDetails.setGender(details.getString("gender"));
					if (details.has("hospitalName"))
						pDetails.setName(details.getString("hospitalName"));

					// Prices are used only for procedure searches whose "prices" object has the
					// selected procedure as a key; the Medicare average payment becomes the
					// amount.
					if (details.has("prices")) {
						JSONObject priceDetail, prices = details.getJSONObject("prices");
						priceDetail = null;
						if (resultsType.equals(HOSPITALS_PROCEDURES) && prices.has(procedure)) {
							priceDetail = prices.getJSONObject(procedure);
						}
						if (priceDetail != null) {
							pDetails.setAmount(priceDetail.getString("medicareAveragePayment"));
							pDetails.setNumberOfCases(priceDetail.getString("numberOfCases"));
						}
					}
					// Kaiser amounts come from the marker data saved by FetchSearchResultsTask,
					// not from this response; with no entry for the id the amount stays unset.
					if (resultsType.equals(HOSPITALS_KAISER)) {
						HashMap<String, String> kaiserPrice = kaiserPrices.get(id);
						if (kaiserPrice != null) {
							pDetails.setAmount(kaiserPrice.get("amount"));
							pDetails.setNumberOfCases(kaiserPrice.get("numberOfCases"));
						}
					}

					// Each survey result needs all three of its stat keys. For example stat01=10,
					// stat02=20 and stat03=70 give "Sometimes:10%, Usually:20%, Always:70%".
					if (details.has("stat01") && details.has("stat02") && details.has("stat03")) {
						String nurseCommResults = "Sometimes:" + details.getString("stat01") + "%, " +
								"Usually:" + details.getString("stat02") + "%, " +
								"Always:" + details.getString("stat03") + "%";
						pDetails.setNurseCommResults(nurseCommResults);
					}
					if (details.has("stat04") && details.has("stat05") && details.has("stat06")) {
						String docCommResults = "Sometimes:" + details.getString("stat04") + "%, " +
								"Usually:" + details.getString("stat05") + "%, " +
								"Always:" + details.getString("stat06") + "%";
						pDetails.setDocCommResults(docCommResults);
					}
					if (details.has("stat07") && details.has("stat08") && details.has("stat09")) {
						String helpResults = "Sometimes:" + details.getString("stat07") + "%, " +
								"Usually:" + details.getString("stat08") + "%, " +
								"Always:" + details.getString("stat09") + "%";
						pDetails.setHelpResults(helpResults);
					}
					if (details.has("stat10") && details.has("stat11") && details.has("stat12")) {
						String painResults = "Sometimes:" + details.getString("stat10") + "%, " +
								"Usually:" + details.getString("stat11") + "%, " +
								"Always:" + details.getString("stat12") + "%";
						pDetails.setPainResults(painResults);
					}
					// The overall rating uses Low/Medium/High labels and the recommendation
					// No/Probably/Definitely, instead of the frequency labels above.
					if (details.has("stat13") && details.has("stat14") && details.has("stat15")) {
						String hospitalRatingResults = "Low:" + details.getString("stat13") + "%, " +
								"Medium:" + details.getString("stat14") + "%, " +
								"High:" + details.getString("stat15") + "%";
						pDetails.setHospitalRatingResults(hospitalRatingResults);
					}
					if (details.has("stat16") && details.has("stat17") && details.has("stat18")) {
						String recHospitalResults = "No:" + details.getString("stat16") + "%, " +
								"Probably:" + details.getString("stat17") + "%, " +
								"Definitely:" + details.getString("stat18") + "%";
						pDetails.setRecHospitalResults(recHospitalResults);
					}

					// Only successful fetches are cached, so a failed provider is fetched again on
					// the next tap.
					SearchMapResults.this.details.put(id, pDetails);
				} else {
					setError(values);
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception" + e.getMessage().toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				showError();
			} else {
				// The display is chosen from the current resultsType here, while cache hits
				// elsewhere choose it from objectType.
				if (resultsType.equals(HOSPITALS_PROCEDURES) || resultsType.equals(HOSPITALS_RATINGS)
                        || resultsType.equals(HOSPITALS_KAISER)) {
					displayHospitalDetails(pDetails, id);
				} else {
					displayDetails(pDetails);
				}
			}
		}
    }

	/**
	 * Runs once the map is ready. setCurrentLocation moves the camera before any change listener
	 * exists, so that move starts no search; setupMap then installs the listeners and moves the
	 * camera to currentLocation itself.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		if(UIHelper.canAccessLocation(getActivity())) {
			map.setMyLocationEnabled(true);
			setCurrentLocation();
		}
		setupMap();
	}

    /**
     * Builds and shows a dialog for a doctor or an urgent care centre. Theme and title follow
     * objectType, and the doctor-only fields are filled when resultsType is DOCTORS.
     */
    private void displayDetails(TransparencyObject itemObject){
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.physician_details, null);
        final Dialog responseDialog = new Dialog(getActivity());
        responseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View titleBarView = layout.findViewById(R.id.titleBarView);

        // Every objectType other than "urgent_care" gets the doctor theme and title.
        if(itemObject.getObjectType().equals("urgent_care")) {
            ThemeManager.loadTheme(Constants.FIND_AND_COMPARE_URGENT_CARE_DETAIL);
			ThemeManager.styleDialogTitleBar(titleBarView,"Urgent Care");
		} else {
            ThemeManager.loadTheme(Constants.FIND_AND_COMPARE_DOCTORS_DETAIL);
            ThemeManager.styleDialogTitleBar(titleBarView, "Doctor Information");
        }

        ThemeManager.styleBlockNoPadding(layout, Theme.POP_UP);
		ThemeManager.styleDivider(layout.findViewById(R.id.titleDividerView), Theme.POPUP_DIVIDER);
        ThemeManager.styleListBlock(layout.findViewById(R.id.listBlockView));
        
        TextView closeView = (TextView) layout.findViewById(R.id.backLinkView);
    	ThemeManager.makeLink(closeView);
        closeView.setText("Close");
    	closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	responseDialog.dismiss();
            }
        });
    	
        TextView phyNameView = (TextView) layout.findViewById(R.id.phy_nameView);
        ThemeManager.styleSectionTitleHd2(phyNameView);
        phyNameView.setText(itemObject.getName());
        
        TextView phyAddr1View = (TextView) layout.findViewById(R.id.phy_address1View);
        ThemeManager.makeBody(phyAddr1View);
        phyAddr1View.setText(itemObject.getAddress1());

        TextView phyAddr2View = (TextView) layout.findViewById(R.id.phy_address2View);
        ThemeManager.makeBody(phyAddr2View);
        // The second address line is made visible only when it is non-empty.
        if(itemObject.getAddress2()!=null && !itemObject.getAddress2().isEmpty()) {
        	phyAddr2View.setText(itemObject.getAddress2());
        	phyAddr2View.setVisibility(View.VISIBLE);
        }
        
        TextView phyCityView = (TextView) layout.findViewById(R.id.phy_cityView);
        ThemeManager.makeBody(phyCityView);
        phyCityView.setText(itemObject.getCity()+", "+itemObject.getZipCode());
        
		TextView phyPhoneView= (TextView) layout.findViewById(R.id.phy_phoneView);
		// The number is formatted as a US number, and a tap dials the formatted text shown in the
		// view; with no phone the view is hidden.
		if(itemObject.getPhone()!=null && !itemObject.getPhone().isEmpty()){
			ThemeManager.makeLink(phyPhoneView);
			phyPhoneView.setText(Utils.formatTelephoneNumber(itemObject.getPhone(),"US"));
			phyPhoneView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	UIHelper.dialPhone(getActivity(), ((TextView)arg0).getText().toString());
	            }
	        });
		} else{
			phyPhoneView.setVisibility(View.GONE);
		}
		TextView caveatView = (TextView) layout.findViewById(R.id.caveatView);
        ThemeManager.makeBody(caveatView);

        if(resultsType.equals(DOCTORS)) {
        	layout.findViewById(R.id.phy_detailsView).setVisibility(View.VISIBLE);
        	
        	TextView specialtyLblView = (TextView) layout.findViewById(R.id.phy_specialtyLblView);
			ThemeManager.makeHeading2(specialtyLblView);
		    TextView specialtyView = (TextView) layout.findViewById(R.id.phy_specialtyView);
			ThemeManager.makeBody(specialtyView);
		    specialtyView.setText(itemObject.getSpecialty());
        
		    TextView medicalSchoolLblView = (TextView) layout.findViewById(R.id.phy_medicalSchoolLblView);
			ThemeManager.makeHeading2(medicalSchoolLblView);
		    TextView medicalSchoolView = (TextView) layout.findViewById(R.id.phy_medicalSchoolView);
			ThemeManager.makeBody(medicalSchoolView);
		    medicalSchoolView.setText(itemObject.getMedicalSchool());
		    
		    TextView gradYearLblView = (TextView) layout.findViewById(R.id.phy_gradYearLblView);
			ThemeManager.makeHeading2(gradYearLblView);
		    TextView gradYearView = (TextView) layout.findViewById(R.id.phy_gradYearView);
			ThemeManager.makeBody(gradYearView);
		    gradYearView.setText(itemObject.getGraduationYear());
		    
		    TextView genderLblView = (TextView) layout.findViewById(R.id.phy_genderLblView);
			ThemeManager.makeHeading2(genderLblView);
		    TextView genderView = (TextView) layout.findViewById(R.id.phy_genderView);
			ThemeManager.makeBody(genderView);
		    // "M" and "F" map to the male and female strings and any other value to unknown; a
		    // null gender leaves the view empty.
		    if(itemObject.getGender()!=null) {
			    if(itemObject.getGender().equals("M")){
			    	genderView.setText(context.getResources().getString(R.string.male));
			    } else if(itemObject.getGender().equals("F")){
			    	genderView.setText(context.getResources().getString(R.string.female));
			    } else {
					genderView.setText(context.getResources().getString(R.string.unknown));
				}
		    }
        }
        
		responseDialog.setContentView(layout);
		// On a single pane the dialog fills the screen; on two panes it uses the popup size from
		// onActivityCreated.
		if (!mTwoPane) {
		responseDialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			responseDialog.getWindow().setLayout(popupWidth, popupHeight);
		}
		responseDialog.show();
    }
    
    /**
     * Opens hospital details in a new activity, with the object passed as JSON. Procedure and
     * Kaiser searches also pass their filter id and name, while the ratings view passes neither.
     */
    private void displayHospitalDetails(TransparencyObject itemObject, String providerID){
    	Bundle args = new Bundle();
		args.putString("detail_type", "HospitalDetails");
		args.putString("action", resultsType);
        if(resultsType.equals(HOSPITALS_PROCEDURES)) {
            args.putString("param1", procedure);
            args.putString("param2", procedureName);
        } else if(resultsType.equals(HOSPITALS_KAISER)) {
            args.putString("param1", kaiserID);
            args.putString("param2", procedureName);
        }
		args.putString("json_data", itemObject.toJSON());
		UIHelper.startNewActivity(getActivity(), args, mTwoPane);
    }
    
    /**
     * Shows the members of a group as a list of id and full name in a dialog titled "Doctors" for
     * every result type. A tap uses the details cache or starts a FetchDetailsTask.
     */
    private void displayMPOIList(JSONArray mpoiList) throws JSONException {
    	final Dialog responseDialog = new Dialog(getActivity());
        responseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);        	
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.search_list_layout, null);
    	searchListView = layout; 
    	
    	ThemeManager.styleBlockNoPadding(layout, Theme.POP_UP);
        ThemeManager.styleDialogTitleBar(layout.findViewById(R.id.titleBarView), "Doctors");
        ThemeManager.styleDivider(layout.findViewById(R.id.titleDividerView), Theme.POPUP_DIVIDER);
        
        TextView closeView = (TextView) layout.findViewById(R.id.backLinkView);
    	ThemeManager.makeLink(closeView);
    	closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	responseDialog.dismiss();
            }
        });
    	
    	ArrayList<GenericItem> itemList = new ArrayList<>();
    	for(int i=0; i<mpoiList.length(); i++){
    		JSONObject itemJson = mpoiList.getJSONObject(i);
    		GenericItem gitem = new GenericItem(itemJson.getString("id"), itemJson.getString("fullName"));
    		itemList.add(gitem);
    	}
    	
    	ListView itemsListView = (ListView) layout.findViewById(R.id.itemsListView);
    	ThemeManager.styleListViewDivider(itemsListView);
    	GenericListAdapter adapter = new GenericListAdapter(getActivity(), itemList);
    	itemsListView.setAdapter(adapter);
    	itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row view's tag is read as the provider id used for the cache lookup and the
				// fetch.
				String identifier = view.getTag().toString(); 
				if(details.containsKey(identifier)) {
					TransparencyObject cached = details.get(identifier);
					if(cached.getObjectType().equals("hospital")) {
						displayHospitalDetails(cached, identifier);
					} else {
						displayDetails(cached);
					}
				} else{
					task = new FetchDetailsTask(context, identifier);
					task.execute((Void) null);
				}
            }
        });

    	ThemeManager.styleListBlock(itemsListView);
		responseDialog.setContentView(layout);
		if (!mTwoPane) {
			responseDialog.getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			responseDialog.getWindow().setLayout(popupWidth, popupHeight);
		}
		responseDialog.show();
    }

    /**
     * Tells the user to zoom in when a group has more than 350 members; the button only dismisses
     * the dialog.
     */
    private void displayInstrDialog() {
    	MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
    	String message = context.getResources().getString(R.string.select_smaller_group);
    	dialog.setListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.setTitle(context.getResources().getString(R.string.zoom_in));
        dialog.setMessage(message);
		dialog.setButtonLabel(context.getResources().getString(R.string.ok));
        dialog.show();
    }

	/**
	 * Geocodes free text, such as a zip code, in the background and moves the camera to the first
	 * match. The camera listener then runs a new search; no match or an error leaves the map where
	 * it is.
	 */
	public void updateLocationByQuery(final String query) {
		if (mRunning) return;
		AsyncTask<Void, Void, LatLng> task = new AsyncTask<Void, Void, LatLng>() {
			@Override
			protected void onPreExecute() {
				mRunning = true;
			}

			@Override
			protected LatLng doInBackground(Void... arg0) {
				// Locale.US is fixed, so names are matched as US addresses whatever the device
				// locale.
				Geocoder geocoder = new Geocoder(getActivity(), Locale.US);
				List<Address> addresses;
				LatLng latlonLatLng = null;
				try {
					addresses = geocoder.getFromLocationName(query, 1);
					if (addresses.size() > 0) {
						latlonLatLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
					} else {
						Log.i(TAG, "Unable to find location by query: " + query);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Null when nothing was found, so the camera stays where it is
				return latlonLatLng;
			}

			@Override
			protected void onPostExecute(LatLng result) {
				mRunning = false;
				if (result != null) {
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(result, 12));
				}
			}
		};
		task.execute();
	}

	/**
	 * Reverse-geocodes the camera centre for up to 10 addresses and returns the first postal code
	 * found. It falls back to DEFAULT_ZIPCODE when none has a code or the lookup throws, and it
	 * runs on the calling thread.
	 */
	String getZipCode() {
		String selectedZipCode = DEFAULT_ZIPCODE;
		Geocoder gc = new Geocoder(getActivity(),Locale.getDefault());
		try{
			// Also refreshes currentLocation to the camera centre as a side effect.
			currentLocation = map.getCameraPosition().target;
			List<Address> address = gc.getFromLocation(currentLocation.latitude, currentLocation.longitude,10);
			for(int i=0; i<address.size(); i++) {
				if(address.get(i).getPostalCode()!=null) {
					selectedZipCode = address.get(i).getPostalCode();
					break;
				}
			}
		}catch(Exception e){
		  e.printStackTrace();
		}
	 return selectedZipCode;		
	}
}
