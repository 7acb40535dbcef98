/*
 * Models a skill with an optional single level of sub-skills, parsed from JSON.
 * getInstanceFromJSON has Gson fill the flat fields and then converts each entry of the "list"
 * array into a Skill stored in levelList. getLevelNames reads the sub-skill names, and
 * toJSONString writes the object back with Gson.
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
 * 技能模型
 */
public class Skill implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Integer id; // ID

    private String skillName; // 技能名称

    private String skillOrder; // 技能编号

    private Integer parentId; // 父ID

    private String skillIcon; // 图标URL

    private String url; // 图标完整URL

    private Integer isDelete; // 删除标记

    private List<Skill> levelList; // 二级技能列表

    public List<Skill> getLevelList()
    {
        return levelList;
    }

    public void setLevelList(List<Skill> levelList)
    {
        this.levelList = levelList;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getSkillName()
    {
        return skillName;
    }

    public void setSkillName(String skillName)
    {
        this.skillName = skillName;
    }

    public Integer getParentId()
    {
        return parentId;
    }

    public void setParentId(Integer parentId)
    {
        this.parentId = parentId;
    }

    public Integer getIsDelete()
    {
        return isDelete;
    }

    public void setIsDelete(Integer isDelete)
    {
        this.isDelete = isDelete;
    }

    public String getSkillIcon()
    {
        return skillIcon;
    }

    public void setSkillIcon(String skillIcon)
    {
        this.skillIcon = skillIcon;
    }

    public String getSkillOrder()
    {
        return skillOrder;
    }

    public void setSkillOrder(String skillOrder)
    {
        this.skillOrder = skillOrder;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /*
     * 获得二级技能名称
     */
    public String[] getLevelNames()
    {
        String[] levels = null;
        // Returns null rather than an empty array when there are no sub-skills; otherwise the
        // names keep levelList order.
        if (levelList == null || levelList.size() == 0)
        {
            return null;
        }
        else
        {
            levels = new String[levelList.size()];
            for (int i = 0; i < levelList.size(); i++)
            {
                levels[i] = levelList.get(i).getSkillName();
            }
        }
        return levels;
    }

    /**
     * Gson maps keys to field names, so it skips "list", which is handled here instead. Unlike
     * Area, the sub-skills are parsed with Gson alone, so a "list" inside a sub-skill is ignored
     * and levelList stops one level below the root. Input that TextUtility.isEmpty accepts yields
     * null.
     */
    public static Skill getInstanceFromJSON(String jb)
    {
        Skill skill = null;
        if (TextUtility.isEmpty(jb))
        {
            return skill;
        }
        Gson gson = new Gson();
        skill = gson.fromJson(jb, Skill.class);
        JSONObject skillJSON;
        try
        {
            skillJSON = new JSONObject(jb);
            if (skillJSON != null)
            {
                JSONArray leveJSONArray = skillJSON.optJSONArray("list");
                if (leveJSONArray != null && leveJSONArray.length() > 0)
                {
                    skill.levelList = new ArrayList<Skill>();
                    for (int i = 0; i < leveJSONArray.length(); i++)
                    {
                        skill.levelList.add(gson.fromJson(leveJSONArray.getJSONObject(i).toString(), Skill.class));
                    }

                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException, such as a "list" entry that is not an object, is only printed. The
            // skill is returned with whatever sub-skills were added before it.
            e.printStackTrace();
        }
        return skill;
    }

    /**
     * Sub-skills are written under the field name "levelList", which Gson reads back directly on a
     * later getInstanceFromJSON.
     */
    public String toJSONString()
    {
        Gson gson = new Gson();
        String jsonString = gson.toJson(this);

        return jsonString;
    }

}
