/*
 * A cached web response stored by ORMLite as one row per URL. The URL is the primary key, so
 * saving the same URL again updates that row. The row also holds the content and the time it was
 * refreshed, and WebCacheORMHelper reads and writes it through a DAO keyed by String.
 */
package com.evdatra.canes.worker.util;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class WebCacheData {
	
	@DatabaseField(id=true)
	String url;
	@DatabaseField
	String content;
	@DatabaseField
	Date reflashTime;

	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		sbf.append("url=").append(url);
		sbf.append(", ").append("string=").append(content);
		// The time is formatted through TextUtility's shared yyyy-MM-dd HH:mm:ss format.
		if(reflashTime!=null){
			sbf.append(", ").append("reflashTime=")
					.append(TextUtility.dateToStrYMDHMS(reflashTime));
		}
		return sbf.toString();
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Date getReflashTime() {
		return reflashTime;
	}
	public void setReflashTime(Date reflashTime) {
		this.reflashTime = reflashTime;
	}

}
