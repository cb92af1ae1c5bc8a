package com.teltafen.va;

import android.content.Context;

/**
 * 一个下载任务: 应用的信息和下载进度
 */
public class TaskInfo implements Cloneable
{
	private Context context;

	private int taskId;

	private String taskName;

	private String packageName;

	private String downloadUrl;

	public int status;

	public String iconUrl;

	// 下载进度, 百分比
	private int progress;

	private int fileSize;

	private int downloadSize;

	public TaskInfo(Context context)
	{
		this.context = context;
	}

	public int getTaskId()
	{
		return taskId;
	}

	public void setTaskId(int taskId)
	{
		this.taskId = taskId;
	}

	public String getTaskName()
	{
		return taskName;
	}

	public void setTaskName(String taskName)
	{
		this.taskName = taskName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public String getDownloadUrl()
	{
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl)
	{
		this.downloadUrl = downloadUrl;
	}

	public int getStatus()
	{
		return status;
	}

	public int getProgress()
	{
		return progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public void setFileSize(int fileSize)
	{
		this.fileSize = fileSize;
	}

	// 已下载的大小, 进度变化时写入数据库, 供界面读取
	public void setDownloadSize(int downloadSize)
	{
		this.downloadSize = downloadSize;

		int newProgress = fileSize > 0 ? (int) (downloadSize * 100L / fileSize) : 0;

		if (newProgress != progress)
		{
			progress = newProgress;
			AppDownloadManager.getInstance(context).setProgressByTaskId(progress, taskId);
		}
	}

	@Override
	public TaskInfo clone()
	{
		try
		{
			return (TaskInfo) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}
}
