package com.teltafen.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpCommon
{
	// 接口地址: 系统属性 va.api, 默认为本机
	public static final String API_PROPERTY = "va.api";

	public static final String DEFAULT_API = "http://127.0.0.1:8080/api";

	public static String buildApiUrl(Map<String, String> params)
	{
		StringBuilder url = new StringBuilder(System.getProperty(API_PROPERTY, DEFAULT_API));

		char separator = '?';

		try
		{
			for (Map.Entry<String, String> param : params.entrySet())
			{
				url.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				separator = '&';
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	// 在后台线程请求接口, 成功后在主线程回调
	public static void getApi(final String url, final HttpSuccessInterface success)
	{
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

					try
					{
						InputStream is = conn.getInputStream();

						ByteArrayOutputStream body = new ByteArrayOutputStream();

						byte[] buf = new byte[4096];

						for (int n; (n = is.read(buf)) != -1;)
						{
							body.write(buf, 0, n);
						}
						is.close();

						final String data = body.toString("UTF-8");

						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								success.run(data);
							}
						});
					}
					finally
					{
						conn.disconnect();
					}
				}
				catch (IOException e)
				{
					Log.e("HttpCommon", "request failed: " + url, e);
				}
			}
		}).start();
	}
}
