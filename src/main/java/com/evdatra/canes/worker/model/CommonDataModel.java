/*
 * A tab page's title and web address; CommonPagerAdapter loads getUrl into the page's WebView.
 */
package com.evdatra.canes.worker.model;

/**
 * 标签页数据：标题与网页地址
 */
public class CommonDataModel
{
    private String title;
    private String url;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
