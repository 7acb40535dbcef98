/*
 * A push message with a title, built from JSON by Gson.
 */
package com.evdatra.canes.worker.model;

import com.google.gson.Gson;
import com.evdatra.canes.worker.util.TextUtility;

/**
 * 推送消息实体类
 */
public class CanesMessage
{
    private String title;

    public String getTitle()
    {
        return title;
    }

    /**
     * 解析Json数据；空文本返回null
     */
    public static CanesMessage getInstanceFromJSON(String jb)
    {
        // Null or empty text gives null instead of an empty message. Gson fills title from the
        // JSON key of the same name.
        if (TextUtility.isEmpty(jb))
        {
            return null;
        }
        Gson gson = new Gson();
        return gson.fromJson(jb, CanesMessage.class);
    }
}
