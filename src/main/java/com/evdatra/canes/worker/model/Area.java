/*
 * Models a region tree read from JSON. getInstanceFromJSON lets Gson fill the flat fields, then
 * walks the "list" array and parses each child the same way one layer deeper, so nesting of any
 * depth becomes childList objects tagged with their depth. getChildNames reads names off the
 * direct children, and toJSONString serializes the tree back with Gson.
 */
package com.evdatra.canes.worker.model;

import com.google.gson.Gson;
import com.evdatra.canes.worker.util.TextUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地域模型类
 */
public class Area implements Serializable
{
    private static final long serialVersionUID = -8358629929051467600L;

    public static final int TOP_LAYER = 0;

    private Integer id; // ID

    private String areaName; // 地名

    private Integer parentId; // 父ID

    private Integer orderNum; // 排序号

    private List<Area> childList; // 子级地域列表

    private Integer deleteFlag; // 删除标记

    private Integer layer; // 地域所在的层数

    public Integer getDeleteFlag()
    {
        return deleteFlag;
    }

    public void setDeleteFlag(Integer deleteFlag)
    {
        this.deleteFlag = deleteFlag;
    }

    public List<Area> getChildList()
    {
        return childList;
    }

    public void setChildList(List<Area> childList)
    {
        this.childList = childList;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getAreaName()
    {
        return areaName;
    }

    public void setAreaName(String areaName)
    {
        this.areaName = areaName;
    }

    public Integer getParentId()
    {
        return parentId;
    }

    public void setParentId(Integer parentId)
    {
        this.parentId = parentId;
    }

    public Integer getOrderNum()
    {
        return orderNum;
    }

    public void setOrderNum(Integer orderNum)
    {
        this.orderNum = orderNum;
    }

    /*
     * 获得子级地域名称
     */
    public String[] getChildNames()
    {
        String[] levels = null;
        // Returns null, not an empty array, when there are no children; otherwise the names keep
        // childList order.
        if (childList == null || childList.size() == 0)
        {
            return null;
        }
        else
        {
            levels = new String[childList.size()];
            for (int i = 0; i < childList.size(); i++)
            {
                levels[i] = childList.get(i).getAreaName();
            }
        }
        return levels;
    }

    /**
     * Gson matches JSON keys to field names, so the "list" key never reaches childList and is
     * parsed here by hand. The root gets the given layer and each child gets layer + 1: called
     * with TOP_LAYER, the children are layer 1 and their children layer 2. When
     * TextUtility.isEmpty accepts the input, null is returned without parsing.
     */
    public static Area getInstanceFromJSON(String jb, int layer)
    {
        Area city = null;
        if (TextUtility.isEmpty(jb))
        {
            return city;
        }
        Gson gson = new Gson();
        city = gson.fromJson(jb, Area.class);
        city.setLayer(layer);
        JSONObject skillJSON;
        try
        {
            skillJSON = new JSONObject(jb);

            if (skillJSON != null)
            {
                JSONArray leveJSONArray = skillJSON.optJSONArray("list");
                if (leveJSONArray != null && leveJSONArray.length() > 0)
                {
                    city.childList = new ArrayList<Area>();
                    for (int i = 0; i < leveJSONArray.length(); i++)
                    {
                        city.childList.add(getInstanceFromJSON(leveJSONArray.getJSONObject(i).toString(), layer + 1));
                    }

                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException, for example a "list" entry that is not an object, is printed and
            // the partly built area is still returned, keeping the children parsed before the bad
            // entry.
            e.printStackTrace();
        }
        return city;
    }

    /**
     * Output keys follow field names, so children appear under "childList". Gson reads that key
     * straight back into childList on a later parse, while the "list" pass finds nothing.
     */
    public String toJSONString()
    {
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);

        return jsonString;
    }

    public Integer getLayer()
    {
        return layer;
    }

    public void setLayer(Integer layer)
    {
        this.layer = layer;
    }

}
