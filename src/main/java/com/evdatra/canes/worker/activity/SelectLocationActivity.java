/*
 * Lets the user pick a point on a Baidu map and returns it as a MyLocationInfo result. Intent
 * extras choose the starting view. A saved location centres the map at zoom 12; failing that, a
 * city and optional area are geocoded; failing that, live location tracking starts. Each time a
 * pan or zoom finishes, the map centre is reverse geocoded, which fills initLocation and the
 * address box. A search key press geocodes the typed address and moves the map there. enterClick
 * returns initLocation, with the address box text as its address, under LOCATION_RESULT_KEY; type
 * only changes the labels.
 */
package com.evdatra.canes.worker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.listener.BaiduLocationListener;
import com.evdatra.canes.worker.model.Area;
import com.evdatra.canes.worker.model.MyLocationInfo;

import java.io.Serializable;

/**
 * Implements both listener interfaces so the geocoder and the map deliver their callbacks to this
 * activity.
 */
public class SelectLocationActivity extends BaseActivity implements OnGetGeoCoderResultListener, BaiduMap.OnMapStatusChangeListener {
	
	MapView mapView;
	BaiduMap bmap;
	Button submitButton;
	TextView mapTipTextView;
	EditText etAddress;
	
	/**
	 * Used only to build the starting address text and the first geocode query.
	 */
	Area initCity,initArea;
	/**
	 * From CITY_KEY. If it is null, the search handler fills it from
	 * BaiduLocationListener.Current_City_Name when a search is made.
	 */
	String cityName;
	
	/**
	 * The result object. It comes from DEFAULT_LOCATION or is created on the first successful
	 * reverse geocode, and enterClick refuses to finish while it is null.
	 */
	MyLocationInfo initLocation;
	BaiduLocationListener listener;
	LocationClient locclient;
	
	public static final String RETURN_KEY = "RETURN_KEY";
	public interface ReturnAddressDetail extends Serializable{
		void getAddressDetail(MyLocationInfo location);
	}
	
	public static final String LOCATION_RESULT_KEY = "locaton_key";
	public static final String CITY_KEY = "CITY_KEY";
	public static final String DEFAULT_CITY = "default_city";
	public static final String DEFAULT_AREA = "default_area";
	public static final String DEFAULT_LOCATION = "default_location";
	
	public static final String SELECT_TYPE_KEY = "type_key";
	
	/**
	 * Defaults to 1. Values outside 1–3 set no title, tip or addressName.
	 */
	int type = 1;//1:常住地切换2：搜索地址选择3：工地地址选择
	String addressName;

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		// The SDK must be initialized before setContentView inflates the layout that holds the
		// MapView.
		SDKInitializer.initialize(this.getApplication());
		
		// Created before any geocode call in this method, with this activity as the result
		// listener.
		geo = GeoCoder.newInstance();
		geo.setOnGetGeoCodeResultListener(this);
		
		setContentView(R.layout.activity_select_location);
		etAddress = (EditText) findViewById(R.id.normal_address);
		mapTipTextView = (TextView) findViewById(R.id.map_tip_textview);
		submitButton = (Button) findViewById(R.id.submit_button);
		
		mapView = (MapView)findViewById(R.id.bmapView);
		mapView.showZoomControls(false);
		bmap = mapView.getMap();
		bmap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		bmap.setBaiduHeatMapEnabled(false);
		// Finished map movements drive the reverse geocoding in onMapStatusChangeFinish.
		bmap.setOnMapStatusChangeListener(this);
		
		//城市名称
		cityName = getIntent().getStringExtra(CITY_KEY);
		
		type = getIntent().getIntExtra(SELECT_TYPE_KEY, 1);
		
		// DEFAULT_LOCATION takes precedence over DEFAULT_CITY. Live location is used only when
		// neither is given.
		if(getIntent().getSerializableExtra(DEFAULT_LOCATION)!=null) {
			initLocation = (MyLocationInfo) getIntent().getSerializableExtra(DEFAULT_LOCATION);
			etAddress.setText(initLocation.getAddress());
			
			//设置中心点
			LatLng ll = new LatLng(initLocation.getLat(), initLocation.getLng());
			MapStatus stus  = new MapStatus.Builder()
									.target(ll)
									.zoom(12)
									.build();  
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(stus);
			bmap.setMapStatus(u);
			
		} else if(getIntent().getSerializableExtra(DEFAULT_CITY)!=null) {
			initCity = (Area) getIntent().getSerializableExtra(DEFAULT_CITY);
			if(getIntent().getSerializableExtra(DEFAULT_AREA)!=null)
				initArea = (Area) getIntent().getSerializableExtra(DEFAULT_AREA);
			
			// Names are joined with no separator: city "A" plus area "B" gives "AB".
			String addressString = initCity.getAreaName();
			if(initArea != null)
				addressString += initArea.getAreaName();
			
			etAddress.setText(addressString);
			GeoCodeOption option = new GeoCodeOption();
			option.city(initCity.getAreaName());
			// The query searches the area name within the city, or the city name itself when no
			// area was given.
			if(initArea != null)
				option.address(initArea.getAreaName());
			else
				option.address(initCity.getAreaName()); 
			geo.geocode(option);
			
		} else {
			// In this branch initLocation stays null until a reverse geocode succeeds.
			listener = new BaiduLocationListener(bmap);
			bmap.setMyLocationEnabled(true);
			locclient = new LocationClient(this);
			locclient.registerLocationListener(listener);
			
	        LocationClientOption option = new LocationClientOption();
	        option.setOpenGps(true);// 打开gps
	        // bd09ll is Baidu's latitude/longitude system, the same one the map uses.
	        option.setCoorType("bd09ll"); // 设置坐标类型
	
	        // Requests a fix every 1000 ms until onDestroy stops the client.
	        option.setScanSpan(1000);
			locclient.setLocOption(option);
			locclient.start();
		}
		
		//设置地址框地提示
		if(type == 1) {
			mapTipTextView.setText("常住地设置");
			setTitle("常住地设置");
			addressName = "常住地";
		} else if(type==2) {
			mapTipTextView.setText("设置搜索地址");
			setTitle("设置搜索地址");
			addressName = "搜索地址";
		} else if(type==3) {
			mapTipTextView.setText("指定施工地址");
			setTitle("指定施工地址");
			addressName = "施工地址";
		}
		
		etAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(cityName == null)
                	cityName = BaiduLocationListener.Current_City_Name;
                
                // Only searches when a city is known and the text is not blank. The keyboard is
                // hidden only in that case too.
                if(cityName != null &&
                		etAddress.getText().toString() != null &&
                		etAddress.getText().toString().trim().length() >= 1) {
                	
                	//判断是否是搜索键
	                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
		                //执行搜索
	                	geo.geocode(new GeoCodeOption()
	                		.city(cityName)
	                		.address(etAddress.getText().toString()));
	                }
	                
	                //隐藏软键盘
	                closeInputKeyboard(etAddress);
                }
                // Returning true consumes every editor action, including ones that are not
                // searches.
                return true;
			}
		});
		
	}
	
    GeoCoder geo;

	public void settingClick(View v) {
	}
	
	@Override
	protected void onDestroy() {
		// geo is always created in onCreate, but locclient exists only in the live-location
		// branch, hence its null check.
		geo.destroy();
		if (locclient != null) {
			locclient.unRegisterLocationListener(listener);
			locclient.stop();
		}
		if (bmap != null)
			bmap.setMyLocationEnabled(false);
		if (mapView != null) {
			mapView.onDestroy();
			mapView = null;
		}
		super.onDestroy();
	}

	/**
	 * 处理提交点击事件
	 * @param v
	 */
	public void enterClick(View v) {
		MapStatus ms = bmap.getMapStatus();
		
		LatLng target = ms.target;
		
		// A blank box is rejected even when a point has already been resolved.
		if(etAddress.getText().toString() == null || 
				etAddress.getText().toString().trim().length() < 1) {
			Toast.makeText(this, addressName+"不能为空", Toast.LENGTH_LONG).show();
		} else if(initLocation == null) {
			// Neither DEFAULT_LOCATION was given nor has a reverse geocode completed yet, so there
			// is no point to return.
			Toast.makeText(this, "抱歉，未能找到结果！", Toast.LENGTH_LONG).show();
		} else {
			// The typed text replaces the resolved address. The coordinates stay those of the last
			// reverse geocode or of DEFAULT_LOCATION.
			initLocation.setAddress(etAddress.getText().toString().trim());
			
			//设置结果
			Intent intent = new Intent();
			intent.putExtra(LOCATION_RESULT_KEY, initLocation);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override  
	public void onGetGeoCodeResult(GeoCodeResult ret) {
		// On failure the toast adds the error code and address when a result object exists.
		if(ret == null || ret.error != SearchResult.ERRORNO.NO_ERROR){
			//未能找到结果
			Toast.makeText(this, "抱歉，未能找到结果！" + (ret != null ? ret.error + ret.getAddress() : ""), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the centre moves; the zoom level stays as it was.
		bmap.setMapStatus(MapStatusUpdateFactory.newLatLng(ret.getLocation()));
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult ret) {
		// A failed lookup has no place; the last resolved point and the text box stay as they are.
		if(ret == null || ret.error != SearchResult.ERRORNO.NO_ERROR){
			return;
		}
		// Created lazily when the screen started without DEFAULT_LOCATION.
		if(initLocation == null) initLocation = new MyLocationInfo(); 
		
		initLocation.setAddress(ret.getAddress());

		initLocation.setLat(ret.getLocation().latitude);
		initLocation.setLng(ret.getLocation().longitude);
		
		// Overwrites whatever the user had typed in the box.
		etAddress.setText(initLocation.getAddress());
		
		// Cleared only on success, so after a failed lookup the flag stays true.
		isReverseGeoCode = false;
	}
	
	boolean isReverseGeoCode = false;

	@Override
	public void onMapStatusChange(MapStatus ms) {
     }
	
	@Override
	public void onMapStatusChangeFinish(MapStatus ms) {
        //开启逆地址查询
        isReverseGeoCode = true;
		// Looks up the map centre as it stands when each pan or zoom ends.
		ReverseGeoCodeOption option = new ReverseGeoCodeOption();
		option.location(ms.target);
		geo.reverseGeoCode(option);
	}
	
	@Override
	public void onMapStatusChangeStart(MapStatus ms) {
     }
}
