/*
 * Downloads an update APK in the background and shows its progress and result in one status-bar
 * notification. onStartCommand reads the URL and save directory, prepares the notification and
 * starts a DownloadRunnable thread. That thread calls downloadFile and posts a code to
 * UpdateHandler, which then calls installApk and stopSelf. The thread and handler share this
 * service's package-visible fields (apkFile, notification, contentIntent, strings), so these are
 * set before the thread starts.
 */
package com.android.jtl.bluetoothspp.internet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.jtl.bluetoothspp.DisplayMainActivity;
import com.android.jtl.bluetoothspp.R;
import com.android.jtl.bluetoothspp.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

	private int titleId = 0;
	private File tempFile = null;
	File apkFile = null;
	String appName;
	String installText;
	private String downloadingText;
	private String startDownloadText;
	
	String downloadUrl;  
    private String saveDir; 
    
    NotificationManager notificationManager = null;
    Notification notification = null;
    Intent mainIntent = null;
    PendingIntent contentIntent = null;
    /**
     * lastReportedPercent is the last progress step shown, in steps of 10. A resumeOffset above 0
     * requests a ranged download. bytesDownloaded accumulates across reads and is what
     * downloadFile returns.
     */
    int lastReportedPercent = 0; 
    int resumeOffset = 0;
    long bytesDownloaded = 0;
    int totalBytes = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d("UpdateService","onCreate");
	}
	  
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {  
        titleId = intent.getIntExtra("titleId", 0);  
        downloadUrl = intent.getStringExtra("downloadUrl"); 
        // The fileName extra holds the save directory, not a file name; the APK's name comes from
        // the URL.
        saveDir = intent.getStringExtra("fileName");
        
        appName = Util.getConnectedDeviceName(getApplicationContext());
        startDownloadText = getApplicationContext().getString(R.string.update_version_begain_download);  
        downloadingText = getApplicationContext().getString(R.string.update_version_downloading);  
        installText = getApplicationContext().getString(R.string.update_version_download_click_to_install);  
        
        Log.d("UpdateService","downloadUrl"+" = "+downloadUrl);
        Log.d("UpdateService","fileName"+" = "+saveDir);
        
		File file=new File(saveDir);	
        if (!file.exists()){
			file.mkdirs();
		}
        
        // Appends the URL's last segment, slash included, to the directory: a URL ending in /x.apk
        // with saveDir d gives d/x.apk. installApk rebuilds the same path.
        apkFile = new File(saveDir + downloadUrl.substring(downloadUrl.lastIndexOf("/"),downloadUrl.length()));
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);   
        notification = new Notification();  
        
        mainIntent = new Intent(UpdateService.this, DisplayMainActivity.class);  
        //创建一个PendingIntent，和Intent类似,但主要用于触发外部事件，在这里用于当用户点击Statusbar中的提醒消息时，重新打开原来的Activity          
		contentIntent = PendingIntent.getActivity(UpdateService.this, 0, mainIntent, 0);  

		notification.icon = R.drawable.ic_launcher; 
		notification.tickerText = startDownloadText;
		notification.setLatestEventInfo(UpdateService.this, appName,"0%", contentIntent);  
		notificationManager.notify(0, notification);
		 
		
		// The runnable obtains its Message from handler in its constructor, and handler is already
		// set because it is a field initialiser.
		new Thread(new DownloadRunnable(this)).start(); 
		  
	    // Not sticky: the download needs this intent, and a restart would bring none.
	    return START_NOT_STICKY;
	}
	
	/**
	 * Created when the service object is constructed on the main thread, so codes posted by the
	 * download thread are handled there.
	 */
	Handler handler = new UpdateHandler(this);  
        
    public long downloadFile(String urlStr,File file)throws Exception {  
        URL url = null;  
        HttpURLConnection urlConn = null;  
        InputStream in  = null;  
        FileOutputStream fo = null;

        try  
        {  
            url = new URL(urlStr);  
            urlConn = (HttpURLConnection)url.openConnection();  
            urlConn.setRequestProperty("User-Agent", "PacificHttpClient"); 
            if(resumeOffset > 0){
            	urlConn.setRequestProperty("RANGE", "bytes="+resumeOffset+"-"); 
        	}
            
            urlConn.setConnectTimeout(10000);  
            urlConn.setReadTimeout(20000);
            // getContentLength gives -1 when the server sends no length. The notification update
            // below only runs when totalBytes is positive.
            totalBytes = urlConn.getContentLength();
            
            // A 404 becomes an exception, which DownloadRunnable turns into failure code 1.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){  
                throw new Exception("fail!");  
            }  

            in = urlConn.getInputStream();  
            fo = new FileOutputStream(file, false); 

            byte[] buf = new byte[4096];  
            int i = -1;  
            while ((i = in.read(buf)) > 0)  
            {  
            	fo.write(buf,0,i);  
            	
            	bytesDownloaded += i;
            	// progress trails the real percentage by 10. The first read always reports,
            	// because lastReportedPercent is 0, and sets the step to 10. Later, at 25% real,
            	// progress 15 exceeds 10, so the step becomes 20. Each read advances at most one
            	// step, and the bar shows the step, not the real percentage.
            	int progress = (int) (bytesDownloaded*100/totalBytes)-10;
            	//每增加10%刷新一次通知
            	if(totalBytes > 0 && (lastReportedPercent == 0 || progress > lastReportedPercent)) {
            		lastReportedPercent += 10;
            		notification.setLatestEventInfo(UpdateService.this, downloadingText,(int)(bytesDownloaded*100/totalBytes)+"%", contentIntent);
            		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_item);
            		notification.contentView.setTextViewText(R.id.notificationTitle, downloadingText);  
            		notification.contentView.setProgressBar(R.id.notificationProgress, 100, lastReportedPercent, false);
            		notificationManager.notify(0, notification);
            	}
            }  
        }  
        finally  
        {  
            // Runs on success and failure, releasing the connection and streams before any
            // exception propagates.
            if (urlConn != null){  
                urlConn.disconnect();  
            }  
            if (in != null){  
                in.close();  
            }  
            if (fo != null){  
                fo.close();  
            }  
        }  
        return bytesDownloaded;  
    } 
    
    final void installApk(){
    	File file = new File(saveDir + downloadUrl.substring(downloadUrl.lastIndexOf("/"),downloadUrl.length()));
		if (file.exists()) { 
			Intent intent = new Intent(Intent.ACTION_VIEW);   
			intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");  
			// Needed because the activity is started from an application context, not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);   
		}
    }
    
}
