package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's page statistics, which no registry here serves.
 * It sends nothing: the app's calls only have somewhere to go.
 */
public class MobclickAgent
{
	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}
}
