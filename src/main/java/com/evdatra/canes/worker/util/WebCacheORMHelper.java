/*
 * Opens the web-cache SQLite database through ORMLite and reads and writes WebCacheData rows by
 * URL. The static methods get the shared helper from OpenHelperManager, then use a DAO that the
 * helper creates on first use and keeps. Raising DATABASE_VERSION makes onUpgrade drop the table
 * and create it again, so every cached entry is lost on an upgrade.
 */
package com.evdatra.canes.worker.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class WebCacheORMHelper extends OrmLiteSqliteOpenHelper  {


	private static final String DATABASE_NAME= "parsec_webcache.db";
	private static final int DATABASE_VERSION = 3;
	
	private Dao<WebCacheData, String> webdao;

	public WebCacheORMHelper(Context context)  {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	 
	}
	
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		   try {
	 	           TableUtils.createTableIfNotExists(connectionSource, WebCacheData.class);
	 	       
		   }catch(SQLException e){
			   e.printStackTrace();
		   }
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		   try {
	 	           // Passing true for ignoreErrors keeps a missing table from aborting the upgrade
	 	           // before onCreate runs.
	 	           TableUtils.dropTable(connectionSource, WebCacheData.class,true);
	 	           onCreate(database, connectionSource);
		   }catch(SQLException e){
			   e.printStackTrace();
		   }
	}
	
	/**
	 * Returns null if the DAO cannot be created; the SQLException is only printed.
	 */
	private static Dao<WebCacheData, String> getWebDao(Context ctx){
		WebCacheORMHelper helper = OpenHelperManager.getHelper(ctx, WebCacheORMHelper.class);
		Dao<WebCacheData, String> webdao = null;
		try {
			webdao = helper.getWebdao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return webdao;
	}
	/**
	 * 从缓存数据中提取指定WWEB缓存对象
	 * @param ctx Context
	 * @param url url内容
	 * @return
	 */
	public static WebCacheData getWebContent(Context ctx,String url){
		Dao<WebCacheData, String> dao = getWebDao(ctx);
		WebCacheData data = null;
		try {
			// Returns null when no row has this URL or the query fails.
			data = dao.queryForId(url);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Returns 2 when a row was inserted, 1 when an existing row with the same URL was updated, 0
	 * when neither happened, and -1 on an SQLException.
	 */
	public static int saveWebContent(Context ctx,WebCacheData wd){
		int result = -1;
		Dao<WebCacheData, String> dao = getWebDao(ctx);
		try {
			CreateOrUpdateStatus cous = dao.createOrUpdate(wd);
			
			if(cous.isCreated()){
				result = 2;
			}else if(cous.isUpdated()){
				result =1;
			}else{
				result = 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
		
	}
	private Dao<WebCacheData, String> getWebdao() throws SQLException {
		// The DAO is created once per helper instance and reused by later calls.
		if(webdao == null){
			webdao = getDao(WebCacheData.class);
		}
		return webdao;
	}
	@Override
	public void close() {
		super.close();
	}
	

}
