/*
 * Holds one advertisement record and builds it from server JSON with org.json. jsonToModel maps
 * each source key onto a field, fixes skipType to "out" and derives showUrl.
 * getInstanceListFromJson runs jsonToModel over every object in an array. Each instance is
 * independent, and the class keeps no shared state apart from reading Constants.PIC_URL.
 */
package com.evdatra.canes.worker.model;

import com.evdatra.canes.worker.util.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvertisingModel implements Serializable
{
    private static final long serialVersionUID = 8324731007635809851L;
    private int id;

    private String imageUrl; // 图片URL

    private String showUrl; // 显示图片URL

    private String outUrl; // 外部跳转URL

    private String funType; // 应用内需要进行的跳转

    private String skipType; // 是否需要跳转

    private int funId; // 跳转功能的ID

    private String deployDate; // 生效时间

    private long createDate; // 用户所看见的上传时间

    private long topDate; // 广告失效时间

    private String comment; // 备注信息

    private String status; // 状态

    private String showImageUrl;// 显示缩略图URL

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getShowUrl()
    {
        return showUrl;
    }

    public void setShowUrl(String showUrl)
    {
        this.showUrl = showUrl;
    }

    public String getOutUrl()
    {
        return outUrl;
    }

    public void setOutUrl(String outUrl)
    {
        this.outUrl = outUrl;
    }

    public String getFunType()
    {
        return funType;
    }

    public void setFunType(String funType)
    {
        this.funType = funType;
    }

    public String getSkipType()
    {
        return skipType;
    }

    public void setSkipType(String skipType)
    {
        this.skipType = skipType;
    }

    public int getFunId()
    {
        return funId;
    }

    public void setFunId(int funId)
    {
        this.funId = funId;
    }

    public String getDeployDate()
    {
        return deployDate;
    }

    public void setDeployDate(String deployDate)
    {
        this.deployDate = deployDate;
    }

    public long getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(long createDate)
    {
        this.createDate = createDate;
    }

    public long getTopDate()
    {
        return topDate;
    }

    public void setTopDate(long topDate)
    {
        this.topDate = topDate;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getShowImageUrl()
    {
        return showImageUrl;
    }

    public void setShowImageUrl(String showImageUrl)
    {
        this.showImageUrl = showImageUrl;
    }

    /**
     * Missing keys do not fail: optString yields an empty string and optInt or optLong yield 0, so
     * a sparse object gives a model with blank text and a zero id, funId and dates. Several fields
     * take differently named keys: comment comes from "adName", createDate from "operateTime",
     * deployDate from "fromDate" and topDate from "toDate".
     */
    public static AdvertisingModel jsonToModel(JSONObject obj)
    {
        AdvertisingModel model = new AdvertisingModel();

        model.setComment(obj.optString("adName"));
        model.setCreateDate(obj.optLong("operateTime"));
        model.setDeployDate(obj.optString("fromDate"));
        model.setFunId(obj.optInt("funId"));
        model.setFunType(obj.optString("funType"));
        model.setId(obj.optInt("id"));
        model.setImageUrl(obj.optString("imageUrl"));
        // showUrl starts as PIC_URL joined to the raw image path. For imageUrl "a.jpg" and an
        // empty showImageUrl it stays PIC_URL + "a.jpg".
        model.setShowUrl(Constants.PIC_URL + obj.optString("imageUrl"));
        model.setOutUrl(obj.optString("adUrl"));
        model.setSkipType("out");
        model.setStatus(obj.optString("status"));
        model.setTopDate(obj.optLong("toDate"));
        model.setShowImageUrl(obj.optString("showImageUrl"));

        // A non-empty showImageUrl replaces that value verbatim, with no PIC_URL prefix, so
        // showImageUrl "b.png" makes showUrl exactly "b.png".
        if (model.showImageUrl != null && !model.showImageUrl.equals(""))
        {
            model.showUrl = model.showImageUrl;
        }
        return model;
    }

    /**
     * Returns an empty list, never null, for a null or empty array.
     */
    public static List<AdvertisingModel> getInstanceListFromJson(JSONArray ja)
    {
        List<AdvertisingModel> list = new ArrayList<AdvertisingModel>();
        if (ja == null || ja.length() <= 0)
        {
            return list;
        }
        for (int i = 0; i < ja.length(); i++)
        {
            JSONObject jb = ja.optJSONObject(i);
            // Entries that are not JSON objects are dropped, so [object, 5, object] yields two
            // models and the list may be shorter than the array.
            if (jb != null)
            {
                list.add(AdvertisingModel.jsonToModel(jb));
            }
        }
        return list;
    }

}
