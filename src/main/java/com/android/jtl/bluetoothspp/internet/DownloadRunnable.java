/*
 * Runs the APK download off the main thread and reports to the service's handler: message code 0
 * on success, 1 when any exception is thrown.
 */
package com.android.jtl.bluetoothspp.internet;

import android.os.Message;

class DownloadRunnable implements Runnable {

	final UpdateService service;
	Message message;

	DownloadRunnable(UpdateService service) {
		this.service = service;
		message = service.handler.obtainMessage();
	}

	@Override
	public void run() {
		message.what = 0;
		try {
			if (!service.apkFile.exists()) {
				service.apkFile.createNewFile();
			}
			long bytes = service.downloadFile(service.downloadUrl, service.apkFile);
			// A download returning zero bytes sends no message.
			if(bytes > 0){
				service.handler.sendMessage(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			//无网络或下载路径出错
			message.what=1;
			service.handler.sendMessage(message);
		}
	}
}
