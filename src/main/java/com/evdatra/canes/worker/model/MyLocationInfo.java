/*
 * An address with its latitude and longitude. It is Serializable, so it can travel in a Bundle or
 * Intent extra.
 */
package com.evdatra.canes.worker.model;

import java.io.Serializable;

/**
 * 选定的位置：地址与经纬度
 */
public class MyLocationInfo implements Serializable
{
    /**
     * A fixed id keeps serialized copies readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 4518129329051467602L;

    private String address;
    /**
     * Both coordinates are 0.0 until set.
     */
    private double lat;
    private double lng;

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public double getLat()
    {
        return lat;
    }

    public void setLat(double lat)
    {
        this.lat = lat;
    }

    public double getLng()
    {
        return lng;
    }

    public void setLng(double lng)
    {
        this.lng = lng;
    }
}
