/*
 * Downloads APK files for queued tasks one at a time on a background thread and stores each as
 * "<packageName>.apk" in the app's files directory. Tasks arrive through addTaskInQueue, which
 * records them in the database and starts the worker if it is idle. The worker always processes
 * the queue head and removes it only once that task finishes or fails, so the head is the active
 * task. Progress and results go to the static delegate and to AppDownloadManager. A finished
 * download is posted to a main-thread Handler that starts the install, and packageInstalled later
 * clears the file and record and reports the install.
 */
package com.teltafen.va;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.teltafen.net.HttpCommon;
import com.teltafen.net.HttpSuccessInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DownloadService extends Service {
    private String TAG = "download service";
    /**
     * Set to true on the caller's thread before the worker starts, so a second addTaskInQueue call
     * cannot start a second worker; the worker clears it when the queue is empty.
     */
    private Boolean isRunning = false;     //目前是否正在下载
    /**
     * The active task stays at index 0 until it ends, so the lookups and cancelTaskById below also
     * see the task being downloaded; onDestroy sets this to null, which stops the worker loop.
     */
    private ArrayList<TaskInfo> mDownloadQueue; //下载任务队列
    private AppDownloadManager manager = null;    //下载管理 for 本地数据库操作
    
    /**
     * These values are both the codes passed to the delegate and the status stored in memory and
     * in the database; the worker loop and cancelTaskById also treat DOWNLOAD_STATUS_SUCCESS on
     * the active task as a cancel marker.
     */
    public static final int DOWNLOAD_STATUS_UPDATE = 1;
    public static final int DOWNLOAD_STATUS_SUCCESS = 2;
    public static final int DOWNLOAD_STATUS_FAILED  = 3;
    public static final int DOWNLOAD_STATUS_START = 4;
    public static final int DOWNLOAD_STATUS_INSTALLED = 5;

    private  TaskInfo currenTaskInfo = null;        //正在进行的任务
    private ServiceBinder mBinder; 
    /**
     * One static listener for every status change; it is called from the worker thread as well as
     * from the caller of packageInstalled, and every call site checks it for null.
     */
    public static OnDownloadStatusChanaged delegate = null;
    public interface OnDownloadStatusChanaged{
    	public void onTaskUpdate(String PackageName , int status);
    }
    
    /**
     * Set in onCreate so the static packageInstalled can reach the manager; before that it is
     * null.
     */
    public static DownloadService instance;

    @Override
    public IBinder onBind(Intent arg0) {
            return mBinder;
    }
    
    /**
     * Returns null until the worker takes its first task; after that it keeps the last task
     * handled, because the field is never reset.
     */
    public TaskInfo getCurrentTaskInfo(){
    	return currenTaskInfo;
    }
    
    //app安装完成的统计
    public static void packageInstalled(String packageName){

		// Any exception, including a null instance before onCreate, is caught and only printed, so
		// callers never see a failure.
		try{
			// Nothing happens unless a delegate is set: the file is kept, the database record
			// stays and no install report is sent.
			if(delegate != null){
		    	delegate.onTaskUpdate(packageName,DOWNLOAD_STATUS_INSTALLED);
		    	// This path matches the one openFileOutput wrote to, the files directory plus
		    	// buildFileName.
		    	File file = new File(CommonUtil.context.getFilesDir()+"/"+packageName+".apk");
		    	file.delete();
		    	// The record is read before it is deleted, because the install report needs its
		    	// task id and download URL.
		    	TaskInfo taskInfo = instance.manager.getTaskInfoByPackageName(packageName);
		    	instance.manager.delTaskByPackageName(packageName);
    			logPackageInstalled(taskInfo);
	    	}
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    //安装完成相应统计请求
    public static void logPackageInstalled(TaskInfo taskInfo){
		// A null task, for example when no record matched the package name, sends no report.
		if(taskInfo != null){
			HashMap<String,String> params = new HashMap<String,String>();
	    	params.put("action", "app_install_success");
	    	params.put("app_id", String.valueOf(taskInfo.getTaskId()));
	    	String _kr_key = "YOUR_SIGNATURE_SALT";
	    	int t = (int) (new Date().getTime() / 1000);
	    	// The signature is the MD5 of the download URL, then the seconds timestamp, then the
	    	// salt, concatenated in that order; for example, URL "u" at t=1700000000 hashes
	    	// "u1700000000" followed by the salt.
	    	String signature = CommonUtil.md5(taskInfo.getDownloadUrl() + t + _kr_key);
	    	params.put("t", String.valueOf(t));
	    	params.put("signature", signature);
	    	// The request goes out through HttpCommon; the callback only logs the response, and
	    	// errors are not handled here.
	    	String api = HttpCommon.buildApiUrl(params);
	    	HttpCommon.getApi(api, new HttpSuccessInterface(){
				@Override
				public void run(String result) {
					Log.i("安装成功统计",result);
				}
	    	});
    	}
    }

    @Override
    public void onCreate() {
            super.onCreate();
            mBinder = new ServiceBinder();
            mDownloadQueue = new ArrayList<TaskInfo>();
            // The field manager is what setCurrentTaskStatus and the Handler write through, so it
            // must be set before any task is added.
            manager = AppDownloadManager.getInstance(getApplicationContext());
            instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d(TAG,"onStartCommand");
            // START_STICKY asks the system to recreate the service after it is killed; the queue
            // is in memory only and starts empty again.
            return START_STICKY;
    }

    @Override
    public void onDestroy() {
            super.onDestroy();
            mBinder = null;
            // Nulling the queue makes the worker loop's null check end it after the current task.
            mDownloadQueue = null;
            Log.d(TAG, "onDestroy");
    }

    /**
     * Bound clients call getService to reach addTaskInQueue, cancelTaskById and the other public
     * methods.
     */
    public class ServiceBinder extends Binder {
            public DownloadService getService() {
                    return DownloadService.this;
            }
    }
    
    /**
     * Matches by package name in the waiting tasks and in the active task; the loop does not stop
     * early, so it always scans the whole queue.
     */
    public Boolean checkPackageExistInQueue(String packageName){
    	Boolean exist = false;
    	 for (TaskInfo ti : mDownloadQueue) {
    		 if(ti.getPackageName().equals(packageName)){
    			 exist = true;
    		 }
    	 }
    	 if(currenTaskInfo != null && currenTaskInfo.getPackageName().equals(packageName)){
    		 exist =  true;
    	 }
    	 return exist;
    }


    public void addTaskInQueue(TaskInfo ti){
    	Log.i("新增任务",ti.toString());
        // Duplicates are found by task id, not package name, so a second task for the same package
        // with a new id is still queued.
        if(checkTaskInfoInQueue(ti)){
            Log.i("queue",ti.getTaskName() + "已经存在");
        }else{
            if(mDownloadQueue != null){
                mDownloadQueue.add(ti);
                Log.d(TAG,"addTaskInQueue id = " + ti.getTaskId());
            }

            //插入数据库
            AppDownloadManager manager = AppDownloadManager.getInstance(this);
            // Every accepted task is written to the database even if the queue is null.
            manager.addTaskInfo(ti);

            // The worker is only started when idle; if it is already running, its loop picks up
            // the new task because it checks the queue size again on each pass.
            if (!isRunning && (mDownloadQueue.size()>0) ) {
                    startDownload();
            }
        }
    }

	/**
	 * Keeps the in-memory status and the database row in step; currenTaskInfo must already be set,
	 * so this is only called from the worker.
	 */
	public void setCurrentTaskStatus(int status){
		currenTaskInfo.status = status;
		manager.setStatusByTaskId(status, currenTaskInfo.getTaskId());
	}
    
    /**
     * The one naming rule shared by writing, deleting, installing and packageInstalled; two tasks
     * for the same package write to the same file.
     */
    public static String buildFileName(TaskInfo taskInfo){
    	return taskInfo.getPackageName() + ".apk";
    }

    private void startDownload() {
            // The flag check here and the check in addTaskInQueue both run before the thread
            // exists, which is what keeps a single worker.
            if (!isRunning) {
                    isRunning = true;
                    //建立线程开始下载
                    new Thread(new Runnable() {
                            public void run() {
                                    int downLoadFileSize;
                                    // Each pass handles the queue head; each failure branch
                                    // removes that task and continues, so one bad task does not
                                    // block the others.
                                    while((mDownloadQueue != null) && (mDownloadQueue.size()>0)) {
                                    	
                                    	Log.i("循环","我在循环");
                                        // The task is read, not removed, so cancelTaskById can
                                        // still find it and mark it while it downloads.
                                        currenTaskInfo = mDownloadQueue.get(0);
    
                                        if(delegate != null){
                                        	delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_START);
                                        }
                                        
    
                                        // 下载并存储文件
                                        String urlString = currenTaskInfo.getDownloadUrl();
                                                try {
                                                    //创建url对象
                                                    URL myURL = new URL(urlString);
                                                    // 打开url连接
                                                    URLConnection conn = null;
                                                    // is stays null if connecting throws, and that case
                                                    // is handled by the null check further down.
                                                    InputStream is = null;
                                                    try {
                                                        conn = myURL.openConnection();
                                                        // 打开url输入流
                                                        conn.connect();
                                                        is = conn.getInputStream();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // URLConnection.getContentLength returns -1 when the
                                                    // length is unknown, so a response without a length
                                                    // counts as a failure; the size is also needed later
                                                    // to reach progress 100.
                                                    int fileSize = conn.getContentLength();
                                                    currenTaskInfo.setFileSize(fileSize);
                                                    // Each failure branch stores DOWNLOAD_STATUS_START,
                                                    // closes what is open, drops the task and reports
                                                    // DOWNLOAD_STATUS_FAILED to the delegate.
                                                    if(fileSize <= 0){
                                                    	setCurrentTaskStatus(DOWNLOAD_STATUS_START);
                                                        if(is != null){
                                                            try {
                                                                is.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        if(mDownloadQueue != null)
                                                        mDownloadQueue.remove(currenTaskInfo);
                                                        
                                                        if(delegate != null){
                                                        	delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_FAILED);
                                                        }
                                                        continue;
                                                    }
                                                    if (is == null) {
                                                    	setCurrentTaskStatus(DOWNLOAD_STATUS_START);
                                                        if(mDownloadQueue != null)
                                                        mDownloadQueue.remove(currenTaskInfo);
                                                    	if(delegate != null){
                                                            delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_FAILED);
                                                        }
                                                        continue;
                                                    }

                                                    FileOutputStream fos = null;
                                                    try {
                                                        // Writes into the app's files directory under
                                                        // buildFileName, replacing any earlier partial file.
                                                        fos = openFileOutput(buildFileName(currenTaskInfo) , Context.MODE_WORLD_READABLE);
                                                    } catch (FileNotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                    // Unlike the earlier branch, is cannot be null here,
                                                    // so it is closed without a check.
                                                    if(fos == null){
                                                    	setCurrentTaskStatus(DOWNLOAD_STATUS_START);
                                                        try {
                                                            is.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        if(mDownloadQueue != null)
                                                        mDownloadQueue.remove(currenTaskInfo);
                                                        if(delegate != null){
                                                            delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_FAILED);
                                                        }
                                                        continue;
                                                    }
                                                    // 把数据存入内容
                                                    byte[] buf = new byte[256];
                                                    // Storing DOWNLOAD_STATUS_UPDATE is what lets
                                                    // cancelTaskById recognise this task as active and
                                                    // mark it rather than remove it.
                                                    downLoadFileSize = 0;
                                                    currenTaskInfo.setDownloadSize(downLoadFileSize);
                                                    setCurrentTaskStatus(DOWNLOAD_STATUS_UPDATE);
                                                    
                                                    // Holds the progress last reported, so the delegate
                                                    // is called only at steps of about 2 and not on
                                                    // every 256-byte read.
                                                    float percent = 0;
                                                    // The loop reads 256 bytes at a time until end of
                                                    // stream, a read error, or the cancel marker; the
                                                    // marker is checked only after a read, so a cancel
                                                    // takes effect on the next chunk.
                                                    for(;;) {
                                                        int numread = 0;
                                                        try {
                                                            numread = is.read(buf);
                                                            if (numread == -1) {
                                                            	Log.i("哎呀","没读到内容,下完了");
                                                                    break;
                                                            }
                                                            fos.write(buf, 0, numread);
                                                            downLoadFileSize += numread;
                                                            currenTaskInfo.setDownloadSize(downLoadFileSize);
                                                            // For example, with reports at 0 and progress now
                                                            // 1.9, nothing is sent; at 2.1 the delegate gets an
                                                            // update and 2.1 becomes the new baseline.
                                                            if(currenTaskInfo.getProgress() - percent >= 2){
                                                            	percent = currenTaskInfo.getProgress();
                                                            	Log.i("precent:",String.valueOf(percent));
                                                            	if(delegate != null){
                                                                    delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_UPDATE);
                                                                }
                                                            }

                                                        } catch (IOException e) {
                                                                // A read or write error ends the loop with progress
                                                                // below 100, so the task falls into the incomplete
                                                                // branch and its partial file is deleted.
                                                                e.printStackTrace();
                                                                break;
                                                        }
                                                   
                                                        //check if need to cancel this task
                                                        if(currenTaskInfo.getStatus() == DOWNLOAD_STATUS_SUCCESS) break;
                                                    }

                                                    try {
                                                        fos.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    try {
                                                        is.close();
                                                    } catch (Exception ex) {
                                                        Log.e("tag", "error: " + ex.getMessage(), ex);
                                                    }

													// The task leaves the queue whatever the outcome, so
													// the next pass moves on to the following task.
													if(mDownloadQueue != null)
                                                    mDownloadQueue.remove(currenTaskInfo);
													
													// Success is judged only by progress reaching
													// exactly 100, which depends on the bytes read
													// matching the reported file size.
													if(currenTaskInfo.getProgress() == 100){

														setCurrentTaskStatus(3);
													   	if(delegate != null){
														    delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_SUCCESS);
													   	}
														// The install must run on the main thread, so the
														// task is posted to mHandler; msg.obj is set when
														// sending, so the handler uses that task even after
														// the worker has moved on.
														sendMsg(DOWNLOAD_STATUS_SUCCESS);

	
													} else {
	                                                    // A cancelled task keeps its in-memory marker and
	                                                    // its stored status is not rewritten; any other
	                                                    // incomplete task has DOWNLOAD_STATUS_START stored.
	                                                    if(currenTaskInfo.getStatus() == DOWNLOAD_STATUS_SUCCESS ) {
	                                                    	Log.i(TAG,currenTaskInfo.getTaskName() + " is canceled!");
	                                                    	Log.i("删除未下载文件",buildFileName(currenTaskInfo));
	                                                    } else {
	                                                    	setCurrentTaskStatus(DOWNLOAD_STATUS_START);
	                                                    }
	                                                    // Both cancelled and failed downloads delete the
	                                                    // partial file, and the delegate sees both as
	                                                    // DOWNLOAD_STATUS_FAILED.
	                                                    File file = new File(getFilesDir(), buildFileName(currenTaskInfo));
	                                                    file.delete();
	                                                    if(delegate != null){
	                                                            delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_FAILED);
	                                                    }
													}


                                                } catch (MalformedURLException e) {
                                                    // A bad URL string fails before any connection is
                                                    // made; the task gets the same reset, removal and
                                                    // failure report as the other failure branches.
                                                    setCurrentTaskStatus(DOWNLOAD_STATUS_START);
                                                    e.printStackTrace();
                                                    if(mDownloadQueue != null)
                                                    mDownloadQueue.remove(currenTaskInfo);
                                                    if(delegate != null){
                                                        delegate.onTaskUpdate(currenTaskInfo.getPackageName(), DOWNLOAD_STATUS_FAILED);
                                                    }
                                                }
                                    }
                                    // Cleared only when the loop ends, either because the queue is
                                    // empty or because onDestroy nulled it.
                                    isRunning = false;
                            }
                    }).start();
            }
    }

    /**
     * Matches by task id and includes the active task at the head.
     */
    public Boolean checkTaskInfoInQueue(TaskInfo taskInfo){
        for (int i=0 ; i<mDownloadQueue.size() ; i++ ) {
            TaskInfo tmp = mDownloadQueue.get(i);
            if(tmp.getTaskId() == taskInfo.getTaskId()){
                return true;
            }
        }
        return false;
    }

    /**
     * Also false while a download is in progress, because the active task stays in the queue until
     * it ends.
     */
    public Boolean checkTaskInfoQueueEmpty() {
            return mDownloadQueue.isEmpty();
    }

    /**
     * Only called from the worker after a successful download; it needs currenTaskInfo to be set.
     */
    private void sendMsg(int flag) {
            Message msg = mHandler.obtainMessage(flag);
            msg.obj = currenTaskInfo.clone();
            msg.sendToTarget();
    }

    /**
     * Created when the service is constructed, so it uses that thread's looper, the main thread,
     * and handleMessage runs there.
     */
    private Handler mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                    switch(msg.what){
                            case DOWNLOAD_STATUS_SUCCESS:
                                 Log.i("dowload","下载成功了噢");
                                    // 安装下载好的文件
                                    TaskInfo taskInfo = (TaskInfo) msg.obj;
                                    Log.i("dowload","全局通知发送完毕");
                                    

                                    // Installs from the same file name the worker wrote, taken
                                    // from the task in the message, not from the live field.
                                    CommonUtil.installApk(buildFileName(taskInfo),DownloadService.this);
                            break;
                            
							case DOWNLOAD_STATUS_START:
								currenTaskInfo.status = DOWNLOAD_STATUS_UPDATE;
								manager.setStatusByTaskId(DOWNLOAD_STATUS_UPDATE,currenTaskInfo.getTaskId());
							break;
							
							case DOWNLOAD_STATUS_FAILED:
								currenTaskInfo.status = DOWNLOAD_STATUS_START;
								manager.setStatusByTaskId(DOWNLOAD_STATUS_START,currenTaskInfo.getTaskId());
							break;
                    }
            }
    };

    /**
     * For the active task, marked DOWNLOAD_STATUS_UPDATE, it only sets the marker and leaves the
     * worker to stop, delete the file and remove the task; waiting tasks are removed by index at
     * once. Only the first matching id is handled, and the database record is not changed here.
     */
    public void cancelTaskById(int id){
            Log.d(TAG, "cancelTaskById id = " + id);
            for (int i=0 ; i<mDownloadQueue.size() ; i++ ) {
                    TaskInfo tmp = mDownloadQueue.get(i);
                    if(tmp.getTaskId() == id){
                    	//正在下载的任务标记为取消,其余的直接移出队列
                    		if(tmp.getStatus() == DOWNLOAD_STATUS_UPDATE){
                    				tmp.status = DOWNLOAD_STATUS_SUCCESS;
                    		}else{
                    			mDownloadQueue.remove(i);
                    		}
                    		break;
                    }
            }
    }
}
