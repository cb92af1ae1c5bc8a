package com.teltafen.va;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class CommonUtil
{
	public static Context context;

	// 已安装应用的包名
	private static Set<String> installedPackages = new HashSet<String>();

	public static String md5(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));

			StringBuilder hex = new StringBuilder();

			for (byte b : digest)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// 调用系统安装程序安装下载好的文件
	public static void installApk(String fileName, Context context)
	{
		File file = new File(context.getFilesDir(), fileName);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void loadInstalledApp()
	{
		Set<String> packages = new HashSet<String>();

		for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0))
		{
			packages.add(packageInfo.packageName);
		}
		installedPackages = packages;
	}

	public static boolean checkPackageInstalled(String packageName)
	{
		return installedPackages.contains(packageName);
	}
}
