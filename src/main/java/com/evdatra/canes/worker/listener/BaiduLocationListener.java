/*
 * Handles Baidu location updates for a map. The first usable fix is drawn as the current position,
 * and the map is animated to it at zoom 15. The city name from the fix is stored in the static
 * Current_City_Name. When the fix has no city, a reverse geocode of the same point is started, and
 * its reply fills the field later. Since the field is static, all instances share one value, and
 * readers may see null until a city is known.
 */
package com.evdatra.canes.worker.listener;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public class BaiduLocationListener implements BDLocationListener ,OnGetGeoCoderResultListener{

    /**
     * Number of fixes still to handle: starts at 1 and drops by one for each handled fix, so later
     * fixes are ignored.
     */
    private int locTurn;
    private BaiduMap bmap;

    public static String Current_City_Name;

    public BaiduLocationListener(BaiduMap bmap){
        this.bmap = bmap;
        this.locTurn = 1;//只定位一次
    }

    @Override
    public void onReceiveLocation(final BDLocation location) {
        // A null fix does not use up the single turn, so the first non-null fix is the one shown.
        if (location == null || bmap == null || locTurn <= 0) {
            return;
        }
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                        // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(location.getDirection()).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
        bmap.setMyLocationData(locData);
        LatLng ll = new LatLng(location.getLatitude(),
                location.getLongitude());
        // Zooms to level 15.0f around the fix.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 15.0f);
        bmap.animateMapStatus(u);

        Current_City_Name = location.getCity();
        if(Current_City_Name == null){
            GeoCoder geoCoder = GeoCoder.newInstance();
            // This listener receives the reverse geocode reply, which updates Current_City_Name
            // asynchronously.
            geoCoder.setOnGetGeoCodeResultListener(this);
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        }

        locTurn--;//只定位一次
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult result) {
        // 获取地理编码结果
        if(result == null){
            return;
        }
        if(result.error == SearchResult.ERRORNO.NO_ERROR){

        }
    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // 获取反向地理编码结果
        if(result == null || result.getAddressDetail() == null){
            // A null result or missing address detail leaves the city unchanged, possibly still
            // null.
            return;
        }
        Current_City_Name = result.getAddressDetail().city;
    }
}
