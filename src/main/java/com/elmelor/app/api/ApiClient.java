/*
 * Sends HTTP requests through one shared OkHttp client whose cookie handler is a single
 * CookieManager, so a session cookie set by one call, such as login, goes out with later calls
 * until cleanCookie empties the store. http_get puts the parameters in the query string and
 * http_post builds a multipart form. Both hand the request to execute, which runs it synchronously
 * on the calling thread and returns the body stream or throws AppException.
 */
package com.elmelor.app.api;

import com.elmelor.app.main.AppException;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.util.Map;

/**
 * 访问服务器接口：GET 把参数放在地址上，POST 以表单提交（可带一个上传文件）；会话 cookie 在两次请求之间保留
 */
public class ApiClient {

	private static final CookieManager cookieManager = new CookieManager();
	private static final OkHttpClient client = new OkHttpClient();

	static {
		// Set in the static initializer, so the cookie store is attached before any request can
		// run.
		client.setCookieHandler(cookieManager);
	}

	public static void cleanCookie() {
		cookieManager.getCookieStore().removeAll();
	}

	public static InputStream http_get(String url, Map<String, Object> params) throws AppException {
		HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
		for (Map.Entry<String, Object> param : params.entrySet()) {
			// Each value goes through String.valueOf, so a null value is sent as the text "null".
			builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
		}
		return execute(new Request.Builder().url(builder.build()));
	}

	/**
	 * file 不为空时作为 photo 字段上传
	 */
	public static InputStream http_post(String url, Map<String, Object> params, File file) throws AppException {
		MultipartBuilder form = new MultipartBuilder().type(MultipartBuilder.FORM);
		for (Map.Entry<String, Object> param : params.entrySet()) {
			form.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
		}
		if (file != null) {
			form.addFormDataPart("photo", file.getName(), RequestBody.create(null, file));
		}
		return execute(new Request.Builder().url(url).post(form.build()));
	}

	private static InputStream execute(Request.Builder request) throws AppException {
		try {
			Response response = client.newCall(request.build()).execute();
			// Any status outside 2xx becomes AppException.http carrying the code, and the body is
			// not read.
			if (!response.isSuccessful()) {
				throw AppException.http(response.code());
			}
			return response.body().byteStream();
		} catch (IOException e) {
			throw AppException.network(e);
		}
	}
}
