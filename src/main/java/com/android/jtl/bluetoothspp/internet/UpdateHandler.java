/*
 * Receives the download thread's result code and updates the shared notification, id 0, to match.
 * Code 0 swaps in an install intent, notifies with sound and launches the installer. Code 1 shows
 * the failure text.
 */
package com.android.jtl.bluetoothspp.internet;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.android.jtl.bluetoothspp.R;

class UpdateHandler extends Handler {  
 
	final UpdateService service;

	UpdateHandler(UpdateService service) {
		super();
		this.service = service;
	}

	@Override  
    public void handleMessage(Message msg){  

        switch (msg.what)  
        {  
        case 0:  
            Uri uri = Uri.fromFile(service.apkFile);   
            Intent installIntent = new Intent(Intent.ACTION_VIEW);   
            installIntent.setDataAndType(uri,"application/vnd.android.package-archive");  
            // Replaces the tap target, which until now reopened DisplayMainActivity, so tapping
            // the finished notification opens the installer.
            service.contentIntent = PendingIntent.getActivity(service, 0, installIntent, 0);   
  
            service.notification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒  
            service.notification.setLatestEventInfo(service, service.appName,service.installText ,service.contentIntent);
            service.notificationManager.notify(0, service.notification); 
            service.installApk();

            service.stopSelf();
            break;
        case 1:
        	service.notification.setLatestEventInfo(service, service.appName, service.getString(R.string.update_version_download_fail), service.contentIntent);  
            service.notificationManager.notify(0, service.notification); 
            break;
        default:  
            break;  
        }  
        // Stops the service for every code, including unknown ones.
        service.stopSelf();
          
    }  
}
