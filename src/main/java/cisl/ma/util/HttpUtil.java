/*
 * Sends HTTP GET and form-encoded POST requests and returns the response body as a string, or an
 * empty string for any status other than 200. Each call rebuilds the address with toServer and
 * builds a fresh client with createClient. It shuts that client's connection manager down in
 * finally, so no connection is reused between calls. The one shared state is the static cookie: a
 * POST with withCookie false stores the first Set-Cookie value from the reply. Later GETs, and
 * POSTs with withCookie true, send it back. Exceptions are logged and rethrown to the caller.
 */
package cisl.ma.util;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	/**
	 * Only the name=value part of the first Set-Cookie header from the last POST that saved one.
	 * It is static, so it is shared by every caller on every thread.
	 */
	private static String cookie = null;
	private static String TAG = "HttpUtil";

	public static DefaultHttpClient createClient() {
		final HttpParams httpParams = new BasicHttpParams();
		// Both connect and read time out after 20 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, with 80 as its default port.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(cm, httpParams);
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
				"Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		client.getParams().setParameter("http.protocol.cookie-policy", "rfc2965");
		return client;
	}

	/**
	 * Example: cookies a=1 and b=2 give "a=1;b=2;". A null or empty list gives an empty string.
	 */
	public static String cookieListToString(List<Cookie> cookieList) {
		StringBuffer ret = new StringBuffer();
		if (cookieList != null) {
			for (Cookie c : cookieList) {
				ret.append(c.getName() + "=" + c.getValue() + ";");
			}
		}
		return ret.toString();
	}

	/**
	 * get方法
	 * 
	 * @param url
	 * @return 返回值
	 * @throws Exception
	 */
	public static String get(String url) throws Exception {
		url = toServer(url);
		String requestMessage = "Request " + url;
		String strResult;
		Log.i(TAG, requestMessage);
		HttpClient client = createClient();
		try {
			HttpGet httpGet = new HttpGet(url);
			if (cookie != null) {
				httpGet.setHeader("Cookie", cookie);
			}
			HttpResponse httpResponse = client.execute(httpGet);
			// A non-200 status is not an exception. It is logged, yields an empty string, and the
			// succeed line is still logged after it.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.i(TAG,
						requestMessage + " failed, http error code = "
								+ httpResponse.getStatusLine().getStatusCode());
				strResult = "";
			}
			Log.i(TAG, requestMessage + " succeed");
		} catch (Exception e) {
			Log.e(TAG, requestMessage + " failed", e);
			throw e;
		} finally {
			shutdownClient(client);
		}
		return strResult;
	}

	/**
	 * post方法
	 * 
	 * @param url
	 * @param params
	 * @param withCookie 为false时保存服务器返回的cookie
	 * @throws Exception
	 */
	public static String post(String url, List<NameValuePair> params, boolean withCookie) throws Exception {
		url = toServer(url);
		String requestMessage = "Request " + url + "?";
		for (NameValuePair param : params) {
			// 参数值不写入日志
			requestMessage += (param.getName() + "=***&");
		}
		String strResult;
		Log.i(TAG, requestMessage);
		HttpClient client = createClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			// The stored cookie goes out only when the caller asks for it, unlike get, which
			// always sends it.
			if (cookie != null && withCookie) {
				httpPost.setHeader("Cookie", cookie);
			}
			
			httpPost.addHeader("Content-Type",
			          "application/x-www-form-urlencoded; charset=\"UTF-8\"");
			
			httpPost.getParams().setParameter("http.protocol.cookie-policy",
					CookiePolicy.BROWSER_COMPATIBILITY);

			// The form body is URL-encoded in UTF-8, the charset named in the Content-Type header
			// above.
			HttpEntity httpentity = new UrlEncodedFormEntity(params, "UTF-8");

			httpPost.setEntity(httpentity);
			HttpResponse httpResponse = client.execute(httpPost);
			// Example: "sid=abc; Path=/" is stored as "sid=abc". Splitting on a semicolon plus
			// optional spaces keeps the first pair, and only the first Set-Cookie header is read.
			if (!withCookie && httpResponse.getHeaders("Set-Cookie") != null && httpResponse.getHeaders("Set-Cookie").length > 0) {
				cookie = httpResponse.getHeaders("Set-Cookie")[0].getValue().split(";\\s*")[0];

			}
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				Log.i(TAG,
						requestMessage + " failed, http error code = "
								+ httpResponse.getStatusLine().getStatusCode());
				strResult = "";
			}
			Log.i(TAG, requestMessage + " succeed");
		} catch (Exception e) {
			Log.e(TAG, requestMessage + " failed", e);
			throw e;
		} finally {
			shutdownClient(client);
		}
		return strResult;
	}

	// 服务器地址取自系统属性cisl.ma.server（默认TextUtil.httpAddress），替换url中的http://host:port/<context>部分
	private static String toServer(String url) {
		return System.getProperty("cisl.ma.server", TextUtil.httpAddress) + url.replaceFirst("^http://[^/]+/[^/]+", "");
	}

	public static void shutdownClient(HttpClient client) {
		if (client != null) {
			// Each client here owns its own manager, so this closes all of that client's
			// connections.
			client.getConnectionManager().shutdown();
		}
	}
}
