package com.teltafen.va;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载任务的本地数据库
 */
public class AppDownloadManager extends SQLiteOpenHelper
{
	private static final String DB_NAME = "download.db";

	private static final String TABLE = "task";

	static AppDownloadManager instance;

	private Context context;

	private AppDownloadManager(Context context)
	{
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	public static synchronized AppDownloadManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new AppDownloadManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE + " (task_id INTEGER PRIMARY KEY, task_name TEXT, package_name TEXT, download_url TEXT, icon_url TEXT, status INTEGER, progress INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public void addTaskInfo(TaskInfo taskInfo)
	{
		ContentValues values = new ContentValues();
		values.put("task_id", taskInfo.getTaskId());
		values.put("task_name", taskInfo.getTaskName());
		values.put("package_name", taskInfo.getPackageName());
		values.put("download_url", taskInfo.getDownloadUrl());
		values.put("icon_url", taskInfo.iconUrl);
		values.put("status", taskInfo.getStatus());
		values.put("progress", taskInfo.getProgress());
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void setStatusByTaskId(int status, int taskId)
	{
		update("status", status, taskId);
	}

	public void setProgressByTaskId(int progress, int taskId)
	{
		update("progress", progress, taskId);
	}

	private void update(String column, int value, int taskId)
	{
		ContentValues values = new ContentValues();
		values.put(column, value);
		getWritableDatabase().update(TABLE, values, "task_id = ?", new String[] { String.valueOf(taskId) });
	}

	public TaskInfo getTaskInfoByPackageName(String packageName)
	{
		Cursor cursor = getReadableDatabase().query(TABLE, null, "package_name = ?", new String[] { packageName }, null, null, null);

		try
		{
			if (!cursor.moveToFirst()) return null;

			TaskInfo taskInfo = new TaskInfo(context);
			taskInfo.setTaskId(cursor.getInt(cursor.getColumnIndexOrThrow("task_id")));
			taskInfo.setTaskName(cursor.getString(cursor.getColumnIndexOrThrow("task_name")));
			taskInfo.setPackageName(packageName);
			taskInfo.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow("download_url")));
			taskInfo.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon_url"));
			taskInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			taskInfo.setProgress(cursor.getInt(cursor.getColumnIndexOrThrow("progress")));
			return taskInfo;
		}
		finally
		{
			cursor.close();
		}
	}

	public void delTaskByPackageName(String packageName)
	{
		getWritableDatabase().delete(TABLE, "package_name = ?", new String[] { packageName });
	}
}
