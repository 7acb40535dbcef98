package com.evdatra.canes.worker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;
import android.util.Log;

import com.evdatra.canes.worker.model.MobileUser;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 辅助类，用于记住用户的登录信息
 *
 */
@SuppressLint("SimpleDateFormat") 
public class LoginCacheUtil {
	/**
	 * 记住密码
	 */
	public final static String SAVE_PASSOWRD_KEY="savePassword";
	/**
	 * 是否自动登录
	 */
	public final static String AUTO_LOGIN_KEY="autoLogin";
	/**
	 * 移动用户信息保存到文件中时的key值
	 */
	public final static String MOBILE_USER_KEY = "user";
	/**
	 * 密码保存到文件中时的key值
	 */
	public final static String PASSWORD_KEY = "password";
	/**
	 * 密码保存到文件中时长度的key值，以便下次登录时，密码输入框直接显示多个*
	 */
	public final static String LENGTH_KEY = "lk";
	/**
	 * 登录返回服务端的token
	 */
	public final static String TOKEN_KEY = "token";
	/**
	 * 轨迹信息 
	 */
	public final static String WAY_LOCATION_KEY = "wayLocation";
	
	/**
	 * 保存登录用户信息key值
	 */
	public final static String LOGIN_CACHE_FILE = "login_cache";
	
	/**
	 * 保存个推deviceToken
	 */
	public final static String GETUI_TOKEN = "getui_token"; 
	
	
	
	/**
	 * 保存登录信息，登录成功后调用
	 * @param ctx activity
	 * @param token　登录时返回的token
	 * @param mu 　登录成功后返回用户信息
	 * @param pass　用户输入的密码
	 * @param length 密码的长度
	 */
	public static void saveLoginInfo(Context ctx, String token, MobileUser mu,String pass,int length){
		// All keys live in one private preferences file, so clearLoginInfo also wipes the
		// auto-login flags, the push device token and the stored way locations.
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		// Each field is written only when supplied, so passing null or a non-positive length keeps
		// the previously saved value instead of erasing it.
		if(token!=null){
			editor.putString(TOKEN_KEY, token);
		}
		if(mu!=null){
			editor.putString(MOBILE_USER_KEY, mu.toJSONString());
		}
		if(pass!=null){
			// Only a salted hash of the password is kept, never the password itself.
			editor.putString(PASSWORD_KEY, hashPassword(pass));
		}
		if(length>0){
			editor.putInt(LENGTH_KEY, length);
		}
		
		// commit() writes synchronously and blocks the calling thread until the file is saved.
		editor.commit();
	}
	/**
	 * The salted PBKDF2 hash of a password, as "salt:hash" in Base64.
	 */
	private static String hashPassword(String pass) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(pass.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 保存登陆时的自动登录和记住密码设置
	 * @param ctx
	 * @param savePasswrod
	 * @param autoLogin
	 */
	public static void saveAutoLogin(Context ctx,boolean savePasswrod,boolean autoLogin){
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putBoolean(SAVE_PASSOWRD_KEY, savePasswrod);
		editor.putBoolean(AUTO_LOGIN_KEY, autoLogin);
		editor.commit();
	}
	
	/**
	 * 清除登录信息，登出时调用
	 * @param ctx activity
	 */
	public static void clearLoginInfo(Context ctx){
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		// clear() removes every key in the file, not just the login fields.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * 获取是否保存密码
	 * @param ctx
	 * @return
	 */
	public static boolean isSavePassword(Context ctx){
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		return preference.getBoolean(SAVE_PASSOWRD_KEY, false);
	}
	/**
	 * 获取是否自动登录
	 * @param ctx
	 * @return
	 */
	public static boolean isAutoLogin(Context ctx){
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		return preference.getBoolean(AUTO_LOGIN_KEY, false);
	}
	/**
	 * 获取登录信息，登录成功后返回的token
	 * @param ctx activity
	 * @return 登录条跳过时返回的token值
	 */
	public static String getToken(Context ctx){
		if(ctx ==null){
			return null;
		}
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		// Returns an empty string, not null, when no token was saved; null is returned only for a
		// null context.
		String str = preference.getString(TOKEN_KEY, "");
		return str;
	}
	/**
	 * 获取保存的密码长度
	 * @param ctx
	 * @return
	 */
	public static int getPassLength(Context ctx){
		
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		return preference.getInt(LENGTH_KEY, 0);
		
	}
	/**
	 * 获取移动用户信息
	 * @param ctx activity
	 * @return 登录成功返回的当前用户信息
	 */
	public static MobileUser getMobileUser(Context ctx){
		if(ctx==null){
			return null;
		}
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		// With nothing stored the empty string is handed to getInstanceFromJSON, so the result for
		// a logged-out user depends on how that method treats empty input.
		return MobileUser.getInstanceFromJSON(preference.getString(MOBILE_USER_KEY, ""));
		
	}
	
	/**
	 * 获取保存的登录密码，用户可以选择是否保存
	 * @param ctx activity
	 * @return 用户登录完成后，用户输入的登录密码的加盐哈希（"salt:hash"，Base64）
	 */
	public static String getPassword(Context ctx){
		if(ctx==null){
			return null;
		}
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		return preference.getString(PASSWORD_KEY, "");
	}		
	
	/**
	 * 获取push所用的DeviceToken
	 * @param ctx 
	 * @return DeviceToken
	 */
	public static String getDevicetoken(Context ctx){ 
		// Reads the same key as getGetuiDevicetoken but has no null check on the context.
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		return preference.getString(GETUI_TOKEN, "");
	}

	/**
	 * 获取个推DeviceToken
	 * @param ctx activity
	 * @return 个推deviceToken
	 */
	public static String getGetuiDevicetoken(Context ctx){
		if(ctx==null){
			return null;
		}
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		return preference.getString(GETUI_TOKEN, "");
	}	
	
	/**
	 * 设置个推DeviceToken
	 * @param ctx context对象
	 * @param token 个推token
	 */
	public static void setGetuiDeviceToken(Context ctx,String token){
		if(ctx != null){
			SharedPreferences spfs = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
			Editor edt = spfs.edit();
			edt.putString(GETUI_TOKEN, token);
			edt.commit();
		}
	}
	
	/**
	 * save the way location into the shared preferences.
	 * format is:lng,locTime,lat
	 * @param ctx
	 * @param lng
	 * @param lat
	 */
	public static void addWayLocation(Context ctx,double lng,double lat){
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		
		String way_loc = preference.getString(WAY_LOCATION_KEY, "");
		Editor editor = preference.edit();
		// Each point is stored as "lng,time,lat" followed by "--".
		String way = lng+","+DateUtil.getDate(new Date(), "yyyy-MM-dd HH:mm:ss")+","+lat;
		Log.v("LoginCacheUtil",", add coordinate:"+way);
		// Points accumulate in one string that is only reset by cleanWayLoation or clearLoginInfo,
		// so it grows with every call.
		way_loc +=way+"--";
		editor.putString(WAY_LOCATION_KEY, way_loc);
		editor.commit();
	}
	
	/**
	 * get way location arrays which are stored in the shared preferences
	 * @param ctx
	 * @return
	 */
	public static JSONArray getWayLocation(Context ctx){
		JSONArray	locArray = new JSONArray();
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		String location = preference.getString(WAY_LOCATION_KEY, "");
		
		if(location!=null&&location.length()>0){
			// A negative longitude or latitude such as -1.5 puts a '-' next to the "--" separator,
			// so the split can cut a point in the wrong place and it will be dropped or misread.
			String[] locations = location.split("--");
			if(locations!=null&&locations.length>0){
				for (int i = 0; i < locations.length; i++) {
					String loc = locations[i];
					if(loc!=null&&loc.length()>0){
						Pattern pattern = Pattern.compile(",");
						String hz[] = pattern.split(loc);
						// Fragments with fewer than three comma-separated parts are skipped
						// silently.
						if(hz!=null&&hz.length>=3){
							JSONObject locJSON = new JSONObject();
							try {
								locJSON.put("lng", hz[0]);
								locJSON.put("locTime", hz[1]);
								locJSON.put("lat", hz[2]);
								locArray.put(locJSON);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
		}
		return locArray;
	}
	
	/**
	 * clean all the way location from the shared preferences.
	 * @param ctx
	 */
	
	public static void cleanWayLoation(Context ctx){
		SharedPreferences preference = ctx.getSharedPreferences(LOGIN_CACHE_FILE, Context.MODE_PRIVATE);
		Editor editor = preference.edit();
		editor.putString(WAY_LOCATION_KEY, "");
		editor.commit();
	}
	
}
