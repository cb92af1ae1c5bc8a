package com.teltafen.va;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 系统安装/卸载应用的广播: 更新已安装列表和对应的盒子
 */
public class PackageReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// 界面未打开时没有盒子需要更新
		if (MainActivity.instance == null) return;

		String packageName = intent.getData().getSchemeSpecificPart();

		CommonUtil.loadInstalledApp();

		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
		{
			DownloadService.packageInstalled(packageName);
		}
		else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
		{
			MainActivity.instance.setBoxUnInstalled(packageName);
		}
	}
}
