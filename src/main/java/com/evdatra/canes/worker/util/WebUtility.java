/*
 * Sends HTTP requests with Apache HttpClient and returns either the response body as text or a
 * decoded Bitmap. Each public method builds its own DefaultHttpClient and sets both timeouts on
 * the request. Most of them then add any caller headers, execute the request, check the status
 * line and pass the response to read. In the text methods, a non-200 status throws
 * HttpFailException, and protocol or I/O errors throw HttpErrorException after the connection
 * manager is shut down. getImage instead accepts 200 or 201, lets its exceptions propagate, and
 * shuts the client down in a finally block. The only shared state is the two constants.
 */
package com.evdatra.canes.worker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evdatra.canes.worker.util.exception.HttpErrorException;
import com.evdatra.canes.worker.util.exception.HttpFailException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

public class WebUtility {

	/**
	 * Both values are in milliseconds, so each request waits at most ten seconds to connect and
	 * ten seconds between reads.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int SO_TIMEOUT = 10000;
	
	/**
	 * Returns the body of a 200 response. A null header list means no extra headers are sent.
	 */
	public static String httpGet(String url,List<Header> header) throws HttpFailException, HttpErrorException {
		HttpClient client = new DefaultHttpClient();
		try {
			// Only spaces are percent-encoded here; for example "a b" becomes "a%20b", and all
			// other characters are left as they are.
			url=url.replace(" ", "%20");
			HttpGet request = new HttpGet(url);
			// 設定TimeOut
			HttpParams hps = request.getParams();
			HttpConnectionParams.setSoTimeout(hps, SO_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(hps,
					CONNECTION_TIMEOUT);
			request.setParams(hps);
			
			if(header!=null)
			{
				for(int i=0;i<header.size();i++)
				{
					request.addHeader(header.get(i));
				}
			}
			
			HttpResponse response = client.execute(request);

			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();

			// Only exactly 200 counts as success, so 201 or 204 also throw. The shutdown has to
			// happen here because HttpFailException is not an IOException and skips the catch
			// blocks below.
			if (statusCode != 200) { // 200 = OK
				client.getConnectionManager().shutdown();
				throw new HttpFailException();
			}

			return read(response);

		} catch (ClientProtocolException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			throw new HttpErrorException();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			throw new HttpErrorException();
		}

	}

	/**
	 * Sends params as a form-encoded body. Unlike httpGet, the URL is used exactly as given.
	 */
	public static String httpPost(String url, List<NameValuePair> params,List<Header> header) throws HttpFailException, HttpErrorException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			HttpParams hps = request.getParams();
			HttpConnectionParams.setSoTimeout(hps, SO_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(hps,
					CONNECTION_TIMEOUT);
			request.setParams(hps);
			
			if(header!=null)
			{
				for(int i=0;i<header.size();i++)
				{
					request.addHeader(header.get(i));
				}
			}
			
			
			// Form fields are encoded as UTF-8; for example the pair name = "a b" is sent as
			// "name=a+b".
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			
			
			int statusCode = status.getStatusCode();

			if (statusCode != 200) { // 200 = OK
				client.getConnectionManager().shutdown();
				throw new HttpFailException();
			}

			return read(response);

		} catch (ClientProtocolException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			throw new HttpErrorException();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			throw new HttpErrorException();
		}

	}

	/**
	 * Collects every byte of the entity before decoding, so a multibyte character split across two
	 * 512-byte chunks still decodes correctly. The String uses the platform default charset.
	 */
	private static String read(HttpResponse resp) throws IllegalStateException, IOException {
		HttpEntity entity = resp.getEntity();

		InputStream inputStream = entity.getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		int readBytes = 0;
		byte[] sBuffer = new byte[512];
		// Only readBytes bytes are written because the last chunk can be short; for example a
		// 1300-byte body arrives as 512, 512 and 276.
		while ((readBytes = inputStream.read(sBuffer)) != -1) {
			content.write(sBuffer, 0, readBytes);
		}
		String result = new String(content.toByteArray());
		inputStream.close();
		return result;
	}
	
	/**
	 * Returns null when BitmapFactory cannot decode the bytes. Network and status errors propagate
	 * to the caller.
	 */
	public static Bitmap getImage(String url) throws Exception{
		HttpClient client = new DefaultHttpClient();
		Bitmap bmp = null;
		HttpEntity entity = null;
		BufferedInputStream bis = null;
		try{
			HttpGet request = new HttpGet(url);
			// 設定TimeOut
			HttpParams hps = request.getParams();
			HttpConnectionParams.setSoTimeout(hps, SO_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(hps,
					CONNECTION_TIMEOUT);
			request.setParams(hps);
			
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();

			// Unlike the text methods, 201 is also accepted here.
			if ((statusCode != 200) && (statusCode != 201)) { // 200 = OK, 201 = Created file
				client.getConnectionManager().shutdown();
				throw new Exception();
			}
			entity = response.getEntity();
			bis = new BufferedInputStream(entity.getContent());
			
			int byteValue;
			// The buffer grows past 1024 as needed. Reading one byte per call stays cheap because
			// BufferedInputStream sits underneath.
			ByteArrayBuffer bab = new ByteArrayBuffer(1024);
			while ((byteValue = bis.read()) != -1) {
				bab.append(byteValue);
			}
			bmp = BitmapFactory.decodeByteArray(bab.toByteArray(),0,bab.length());
			
		}finally {
			if(bis!=null){
				bis.close();
			}
			if(entity!=null){
				entity.consumeContent();
			}
			client.getConnectionManager().shutdown();
		}
		
		return bmp;
		
		
	}
	
	//Upload file
		public static String httpPostUploadFile(String url, String filename) throws HttpFailException, HttpErrorException {
			
			// Sends the raw file bytes as the body, typed binary/octet-stream, with no extra
			// headers. A missing file surfaces as an IOException during execute and becomes
			// HttpErrorException.
			HttpClient client = new DefaultHttpClient();
			try {
				HttpPost request = new HttpPost(url);
				HttpParams hps = request.getParams();
				HttpConnectionParams.setSoTimeout(hps, SO_TIMEOUT);
				HttpConnectionParams.setConnectionTimeout(hps,
						CONNECTION_TIMEOUT);
				request.setParams(hps);
				
				FileEntity fe = new FileEntity(new File(filename),"binary/octet-stream"); 
				request.setEntity(fe);
				HttpResponse response = client.execute(request);

				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();

				if (statusCode != 200) { // 200 = OK
					client.getConnectionManager().shutdown();
					throw new HttpFailException();
				}

				return read(response);

			} catch (ClientProtocolException e) {
				client.getConnectionManager().shutdown();
				e.printStackTrace();
				throw new HttpErrorException();
			} catch (IOException e) {
				client.getConnectionManager().shutdown();
				e.printStackTrace();
				throw new HttpErrorException();
			}
		}
		
	/**
	 * The caller builds the multipart body. Headers, the status check and error mapping follow
	 * httpPost.
	 */
	public static String httpPostUploadFile(String url, MultipartEntity entity,List<Header> header) throws HttpFailException, HttpErrorException {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(url);
			HttpParams hps = request.getParams();
			HttpConnectionParams.setSoTimeout(hps, SO_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(hps,
					CONNECTION_TIMEOUT);
			request.setParams(hps);
			if(header!=null)
			{
				for(int i=0;i<header.size();i++)
				{
					request.addHeader(header.get(i));
				}
			}
			request.setEntity(entity);
			HttpResponse response = client.execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();

			if (statusCode != 200) { // 200 = OK
				client.getConnectionManager().shutdown();
				throw new HttpFailException();
			}

			return read(response);

		} catch (ClientProtocolException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			throw new HttpErrorException();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
			e.printStackTrace();
			throw new HttpErrorException();
		}
	}
	

}
