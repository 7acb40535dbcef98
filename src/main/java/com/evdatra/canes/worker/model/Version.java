/*
 * Carries client version data, such as the numeric sequence, display name, download address and
 * load info, converted to and from JSON with Gson.
 */
package com.evdatra.canes.worker.model;

import com.google.gson.Gson;
import com.evdatra.canes.worker.util.TextUtility;

import java.io.Serializable;

/**
 * 版本号信息实体类
 */
public class Version implements Serializable
{
    private static final long serialVersionUID = -8358129329051467600L;

    /**
     * These field names double as the JSON keys in both Gson directions, so renaming one changes
     * the wire format.
     */
    private int id;
    private int appType;
    private int osType;
    private int versionSequ;
    private String versionName;
    private String downloadURL;
    private String loadInfo;

    public Version()
    {

    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * 客户端应用类型
     */
    public int getAppType()
    {
        return appType;
    }

    public void setAppType(int appType)
    {
        this.appType = appType;
    }

    /**
     * 客户端操作系统类型
     */
    public int getOsType()
    {
        return osType;
    }

    public void setOsType(int osType)
    {
        this.osType = osType;
    }

    /**
     * 客户端下载地址
     */
    public String getDownloadURL()
    {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL)
    {
        this.downloadURL = downloadURL;
    }

    /**
     * 版本加载信息
     */
    public String getLoadInfo()
    {
        return loadInfo;
    }

    public void setLoadInfo(String loadInfo)
    {
        this.loadInfo = loadInfo;
    }

    /**
     * 版本名
     */
    public String getVersionName()
    {
        return versionName;
    }

    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    /**
     * 数字版本号
     */
    public int getVersionSequ()
    {
        return versionSequ;
    }

    public void setVersionSequ(int versionSequ)
    {
        this.versionSequ = versionSequ;
    }

    /**
     * 解析Json数据
     */
    public static Version getInstanceFromJSON(String jb)
    {
        // Gson fills fields whose names match the JSON keys exactly, such as versionSequ and
        // downloadURL; absent keys leave ints at 0 and strings null. Input that
        // TextUtility.isEmpty accepts returns null, and malformed JSON makes Gson throw its
        // unchecked JsonSyntaxException.
        Version version = null;
        if (TextUtility.isEmpty(jb))
        {
            return version;
        }
        Gson gson = new Gson();
        version = gson.fromJson(jb, Version.class);
        return version;
    }

    /**
     * 报文化Json
     */
    public String toJSONString()
    {
        // Writes every non-static field under its own name, the same names getInstanceFromJSON
        // reads, so the result parses back into the same values.
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);

        return jsonString;
    }
}
