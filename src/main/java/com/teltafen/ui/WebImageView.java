package com.teltafen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 在后台线程加载网络图片的ImageView
 */
public class WebImageView extends ImageView
{
	public WebImageView(Context context)
	{
		super(context);
	}

	public WebImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setImageUrl(final String url)
	{
		final Handler handler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					InputStream is = new URL(url).openStream();

					final Bitmap bitmap = BitmapFactory.decodeStream(is);

					is.close();

					if (bitmap == null) return;

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							setImageBitmap(bitmap);
						}
					});
				}
				catch (IOException e)
				{
					Log.e("WebImageView", "load failed: " + url, e);
				}
			}
		}).start();
	}
}
