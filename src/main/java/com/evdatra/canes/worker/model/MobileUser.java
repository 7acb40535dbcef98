/*
 * The logged-in user's profile. Gson builds it from JSON text and writes it back, using the field
 * names as the JSON keys. getInstanceFromJSON and toJSONString form a round trip. It is also
 * Serializable, so it can be stored or passed as one object.
 */
package com.evdatra.canes.worker.model;

import com.google.gson.Gson;
import com.evdatra.canes.worker.util.TextUtility;

import java.io.Serializable;

/**
 * 登录用户信息实体类
 */
public class MobileUser implements Serializable
{
    /**
     * A fixed id keeps earlier serialized copies readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -2358129329051467601L;

    /**
     * The Integer fields stay null when the JSON lacks their key, so callers must check for null
     * before unboxing.
     */
    private Integer id;
    private String ssid;
    private String userName;
    private String remark;
    private String icon; // 头像URL
    private Integer status; // 认证状态 0 未认证 1 已认证
    private Integer idCardState; // 身份证 0 未上传
    private Integer bankCardState; // 银行卡 0 未上传
    private Integer busystate; // 0 闲 1 忙
    private Integer workerType; // 1 可进入客户端
    private String address; // 常住地址
    /**
     * lat and lng are primitives, so a missing key leaves them at 0.0 rather than null.
     */
    private double lat;
    private double lng;

    /**
     * TimeTickBroadcastReceiver sends this id as userid with the uploaded track points.
     */
    public Integer getId()
    {
        return id;
    }

    public String getSsid()
    {
        return ssid;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public Integer getStatus()
    {
        return status;
    }

    public Integer getIdCardState()
    {
        return idCardState;
    }

    public void setIdCardState(Integer idCardState)
    {
        this.idCardState = idCardState;
    }

    public Integer getBankCardState()
    {
        return bankCardState;
    }

    public void setBankCardState(Integer bankCardState)
    {
        this.bankCardState = bankCardState;
    }

    public Integer getBusystate()
    {
        return busystate;
    }

    public void setBusystate(Integer busystate)
    {
        this.busystate = busystate;
    }

    public Integer getWorkerType()
    {
        return workerType;
    }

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

    /**
     * 解析Json数据；空文本返回null（未登录）
     */
    public static MobileUser getInstanceFromJSON(String jb)
    {
        // Empty text means no cached user, which callers treat as logged out.
        if (TextUtility.isEmpty(jb))
        {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(jb, MobileUser.class);
    }

    /**
     * 报文化Json
     */
    public String toJSONString()
    {
        // Gson leaves null fields out by default, so they come back null after parsing this text.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
