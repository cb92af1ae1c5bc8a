/*
 * Fetches an app list from the API, lays up to ten of the apps out as a grid of two rows by five
 * columns, and lets the user uninstall one, queue one for download, or queue all of them. Each
 * box's tag is its index into taskList, and boxList maps package name to box, so click handlers
 * and status updates can both find boxes. DownloadService reports progress through onTaskUpdate,
 * which posts a Message to updateHandler so that views change on the thread that created the
 * activity. Installed state is refreshed for all boxes after the grid is built and whenever the
 * download queue empties.
 */
package com.teltafen.va;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.net.HttpCommon;
import com.teltafen.net.HttpSuccessInterface;
import com.teltafen.ui.WebImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements DownloadService.OnDownloadStatusChanaged
{
	/**
	 * Each onCreate overwrites this static reference with the newest activity.
	 */
	public static MainActivity instance;

	/**
	 * Kept in the same order as box tags, so element k belongs to the box tagged k.
	 */
	private ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();

	/**
	 * Keyed by package name; a repeated package would replace the earlier box, leaving that box
	 * out of status updates.
	 */
	private HashMap<String, LinearLayout> boxList = new HashMap<String, LinearLayout>();

	/**
	 * Set by the install-all button and cleared by any single-box click; only when it is true does
	 * an emptied queue restore install_all's background and refocus the boxes.
	 */
	private Boolean isOneKeyInstall = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CommonUtil.context = this;

		instance = this;

		setContentView(R.layout.activity_main);

		// 加载已安装的应用
		CommonUtil.loadInstalledApp();

		Intent dowmloadServiceIntent = new Intent(MainActivity.this, DownloadService.class);

		// 启动下载服务
		startService(dowmloadServiceIntent);

		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("action", "get_tmall");

		String api = HttpCommon.buildApiUrl(paramMap);

		Log.i("api", api);
		final RelativeLayout appListLayout = (RelativeLayout) findViewById(R.id.app_list_container);

		HttpCommon.getApi(api, new HttpSuccessInterface()
		{
			@Override
			public void run(String data)
			{
				// The activity becomes the download listener only once a response arrives and the
				// boxes are about to exist.
				DownloadService.delegate = MainActivity.this;

				final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

				JSONObject responseObject;

				try
				{
					responseObject = new JSONObject(data);

					JSONArray appListArray = responseObject.getJSONArray("list");

					ArrayList<JSONObject> newAppListArray = new ArrayList<JSONObject>();

					// If com.boxmate.tv is installed, element 0 is dropped, so an 11-item response
					// still fills ten slots.
					for (int i = 0; i < appListArray.length(); i++)
					{
						// 已安装盒子时跳过第一个应用
						if (CommonUtil.checkPackageInstalled("com.boxmate.tv") && i == 0) { }
						else
						{
							newAppListArray.add(appListArray.optJSONObject(i));
						}
					}

					// Slot index is i*5+j, and the break leaves only the inner loop; with 7 apps,
					// row 0 gets 0 to 4, row 1 gets 5 and 6, and index 7 ends that row. Apps past
					// index 9 are never shown.
					for (int i = 0; i < 2; i++)
					{
						for (int j = 0; j < 5; j++)
						{
							int index = i * 5 + j;

							if (index + 1 > newAppListArray.size()) break;

							int topMargin = (int) getResources().getDimension(R.dimen.px54);
							int leftMargin = (int) getResources().getDimension(R.dimen.px118);

							// 获取当前的应用信息
							JSONObject app = newAppListArray.get(index);
							final LinearLayout fragment = (LinearLayout) inflater.inflate(R.layout.app_box, null);

							fragment.setTag(index);

							// Ids offset by 100 let later boxes anchor to earlier ones; box 6
							// (i=1, j=1) sits below id 101 and to the right of id 105.
							fragment.setId(index + 100);

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.px276),
									(int) getResources().getDimension(R.dimen.px326));

							// 获取第一列，以第一个为基准，其余都依附第一个
							if (i != 0)
								params.addRule(RelativeLayout.BELOW, index + 100 - 5);
							else
								params.addRule(RelativeLayout.ALIGN_TOP);

							// 获取第一行，以第一行为基准
							if (j != 0)
								params.addRule(RelativeLayout.RIGHT_OF, index + 100 - 1);
							else
								params.addRule(RelativeLayout.ALIGN_LEFT);

							// The first row and first column keep the larger outer margins, and
							// inner boxes use smaller gaps.
							if (i != 0)
								topMargin = (int) getResources().getDimension(R.dimen.px42);

							if (j != 0)
								leftMargin = (int) getResources().getDimension(R.dimen.px78);

							params.setMargins(leftMargin, topMargin, 0, 0);

							fragment.setLayoutParams(params);

							WebImageView appIcon = (WebImageView) fragment.findViewById(R.id.app_icon);

							appIcon.setImageUrl(app.getString("icon_url"));

							((TextView) fragment.findViewById(R.id.app_title)).setText(app.getString("name"));

							TaskInfo taskInfo = new TaskInfo(MainActivity.this);

							taskInfo.setTaskId(app.getInt("id"));

							taskInfo.setTaskName(app.getString("name"));

							taskInfo.setProgress(0);

							taskInfo.status = 0;

							taskInfo.setDownloadUrl(app.getString("url"));

							taskInfo.setPackageName(app.getString("package"));

							taskInfo.iconUrl = app.getString("icon_url");

							// 将该组件存入taskInfo管理List中
							taskList.add(taskInfo);

							// 将盒子和packageName的映射
							boxList.put(taskInfo.getPackageName(), fragment);

							// 开启监听
							fragment.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										MainActivity.this.isOneKeyInstall = false;

										// The tag set above gives the position in taskList, since
										// tasks are added in slot order.
										int taskIndex = (Integer) v.getTag();

										TaskInfo targetTaskInfo = taskList.get(taskIndex);

										// Installed apps open the system uninstall screen via a
										// package: URI; otherwise the task is queued and the box
										// is given the not-installed look.
										if (CommonUtil.checkPackageInstalled(targetTaskInfo.getPackageName()))
										{
											// 调用系统卸载程序
											Uri packageURI = Uri.parse("package:" + targetTaskInfo.getPackageName());

											Intent uIntent = new Intent(Intent.ACTION_DELETE, packageURI);

											startActivity(uIntent);
										}
										else
										{
											DownloadService.instance.addTaskInQueue(targetTaskInfo);

											setAppInstalling(boxList.get(targetTaskInfo.getPackageName()));

											Toast.makeText(MainActivity.this,
													targetTaskInfo.getTaskName() + "已加入下载队列", Toast.LENGTH_SHORT)
													.show();
										}
									}
									catch (Exception e)
									{
										// Any exception is printed and the click has no further
										// effect.
										e.printStackTrace();
									}
								}
							});

							appListLayout.addView(fragment);
						}
					}

					// 对一键安装添加监听事件
					findViewById(R.id.install_all).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Boxes are made unfocusable until the queue empties on a success
							// message.
							isOneKeyInstall = true;
                            lockBoxList();
                            findViewById(R.id.install_all).setBackgroundResource(R.drawable.install_process);

							// Every listed task is queued here, with no check of installed state.
							for (TaskInfo taskInfo : taskList)
							{
								DownloadService.instance.addTaskInQueue(taskInfo);

								setAppInstalling(boxList.get(taskInfo.getPackageName()));
							}
						}
					});

					// 启动的第一次刷新已安装状态
					freshInstalledStatus();

				}
				catch (JSONException e)
				{
					// A parse error or missing key stops building, but boxes added before it stay
					// on screen.
					e.printStackTrace();
				}
			}
		});
	}

	Handler updateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			TaskInfo taskInfo = (TaskInfo) msg.obj;

			// taskInfo is null when AppDownloadManager has no task for the package, and the
			// message is then dropped.
			if (boxList == null || taskInfo == null) return;

			LinearLayout currentBox = boxList.get(taskInfo.getPackageName());

			if (currentBox == null) return;

			ProgressBar progressBar = (ProgressBar) currentBox.findViewById(R.id.app_download_progress);

			switch (msg.what)
			{
				case DownloadService.DOWNLOAD_STATUS_UPDATE:
					// 变化进度
					progressBar.setProgress(taskInfo.getProgress());

					break;
				// A completed download hides its bar; only when the whole queue is empty are all
				// boxes re-checked against installed packages.
				case DownloadService.DOWNLOAD_STATUS_SUCCESS:
					progressBar.setVisibility(View.INVISIBLE);

					// 下载队列全部完成
					if (DownloadService.instance.checkTaskInfoQueueEmpty())
					{
						if (isOneKeyInstall)
						{
							findViewById(R.id.install_all).setBackgroundResource(R.drawable.install_success);
                            unLockBoxList();
						}

						freshInstalledStatus();
					}
					break;
				case DownloadService.DOWNLOAD_STATUS_FAILED:
					progressBar.setVisibility(View.GONE);
					break;
				case DownloadService.DOWNLOAD_STATUS_START:
					// 显示下载进度
					progressBar.setVisibility(View.VISIBLE);
					break;
				// Marks only this box, without a full refresh.
				case DownloadService.DOWNLOAD_STATUS_INSTALLED:
					progressBar.setVisibility(View.GONE);
					setBoxInstalled(currentBox);
					break;

				default:
					break;
			}
		}
	};

	// 刷新所有box的已安装状态
	public void freshInstalledStatus()
	{
		// Checks every box against the installed-package state and sets it to one of the two
		// looks.
		Iterator it = boxList.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry) it.next();

			String packageName = (String) entry.getKey();

			LinearLayout currentLinearLayout = (LinearLayout) entry.getValue();

			if (CommonUtil.checkPackageInstalled(packageName))
			{
				setBoxInstalled(currentLinearLayout);
			}
			else
			{
				setBoxUnInstalled(currentLinearLayout);
			}
		}
	}

	/**
	 * Gives the box the same look as setBoxUnInstalled: the default background with the tip
	 * hidden.
	 */
	public void setAppInstalling(LinearLayout box)
	{
		box.setBackgroundColor(getResources().getColor(R.color.box_backgroud));

        box.findViewById(R.id.app_install_tips).setVisibility(View.GONE);
	}

    /**
     * Counterpart of unLockBoxList, which is called only when the queue empties after install-all.
     */
    public void lockBoxList(){
        Iterator it = boxList.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            LinearLayout currentLinearLayout = (LinearLayout) entry.getValue();

            currentLinearLayout.setFocusable(false);
        }
    }

    public void unLockBoxList(){
        Iterator it = boxList.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            LinearLayout currentLinearLayout = (LinearLayout) entry.getValue();

            currentLinearLayout.setFocusable(true);
        }
    }
	public void setBoxInstalled(LinearLayout box)
	{
		box.setBackgroundColor(getResources().getColor(R.color.progress_green));

		box.findViewById(R.id.app_install_tips).setVisibility(View.VISIBLE);
	}

	public void setBoxUnInstalled(LinearLayout box)
	{
		box.setBackgroundColor(getResources().getColor(R.color.box_backgroud));

		box.findViewById(R.id.app_install_tips).setVisibility(View.GONE);
	}

	/**
	 * Looks the box up by package name and does nothing for a package that has no box.
	 */
	public void setBoxUnInstalled(String packageName)
	{
		LinearLayout box = boxList.get(packageName);

		if (box != null)
		{
			box.setBackgroundColor(getResources().getColor(R.color.box_backgroud));

			box.findViewById(R.id.app_install_tips).setVisibility(View.GONE);
		}
	}

	@Override
	public void onTaskUpdate(String packageName, int action)
	{
		// Runs on whatever thread DownloadService calls from; it only looks up the task and posts
		// it, leaving all view work to updateHandler.
		AppDownloadManager appDownloadManager = AppDownloadManager.getInstance(MainActivity.this);

		TaskInfo taskInfo = appDownloadManager.getTaskInfoByPackageName(packageName);

		Message msg = updateHandler.obtainMessage();
		msg.what = action;
		msg.obj = taskInfo;
		msg.sendToTarget();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning false keeps the options menu from being shown, even though it is inflated.
		return false;
	}

	/**
	 * 统计每个页面的事件
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with onPause so the analytics library can time each visit to the page.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
