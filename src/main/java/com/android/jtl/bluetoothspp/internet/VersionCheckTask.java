/*
 * Asks the server's /Version/Update endpoint for the newest client version for one device model
 * and hands the result to a VersionCheckListener. doInBackground calls onCheckStart, creates a
 * fresh VersionInfo and fills it through requestVersionInfo. onPostExecute then passes that same
 * object to onVersionChecked on the UI thread.
 */
package com.android.jtl.bluetoothspp.internet;

import android.os.AsyncTask;
import android.util.Log;

import com.android.jtl.bluetoothspp.Util;
import com.android.jtl.http.HttpPoster;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class VersionCheckTask extends AsyncTask<Void, Void, Void> {
	private String deviceModel;
	private VersionInfo versionInfo;
	private VersionCheckListener listener;
	
	public VersionCheckTask(String deviceModel,VersionCheckListener listener) {
		this.listener = listener;
		this.deviceModel = deviceModel;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("VersionCheckTask", "doInBackground");
		if (listener != null) {
			// onCheckStart runs on the worker thread, not the UI thread.
			listener.onCheckStart();
		}
		// Created before the request so the listener always receives a non-null object. On failure
		// its strings stay null and Status stays false.
		versionInfo = new VersionInfo();
		requestVersionInfo();
		return null;
	}

	/**
     * 向服务器发送device type以获取最新版本信息
     *
     */
    public void requestVersionInfo() {
        Log.d("VersionCheckTask", "getVersionInfoRequest");
        String json;
        try {
            versionInfo.DeviceType = 1;
            versionInfo.DeviceModel = deviceModel;
            // The request body is the VersionInfo itself, with only DeviceType 1 and DeviceModel
            // set at this point.
            json = new Gson().toJson(versionInfo);
            Log.d("VersionCheckTask", "json = " + json);
            InputStream ins = new HttpPoster().post(Util.serverUrl + "/Version/Update", json).getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int readed = -1;
            while (true) {
                readed = ins.read(buf, 0, buf.length);
                if (readed == -1)
                    break;
                bos.write(buf, 0, readed);
            }
            ins.close();
            String responseBody = new String(bos.toByteArray(), "utf-8");
            Log.d("VersionCheckTask", "responseBody =" + responseBody);
            
            JSONObject jsonObject = new JSONObject(responseBody);
            // Absent or null keys leave the matching field unchanged, so a partial response still
            // yields a partly filled object.
            if(!jsonObject.isNull("ServerVersionUrl")){
            	versionInfo.ServerVersionUrl = jsonObject.getString("ServerVersionUrl");
            	Log.d("VersionCheckTask", "ServerVersionUrl = " + versionInfo.ServerVersionUrl);
            }
            if(!jsonObject.isNull("Status")){
            	// Status becomes true only when its text is exactly true; anything else, including
            	// TRUE, gives false.
            	if(jsonObject.getString("Status").equals("true"))
            		versionInfo.Status = true;
            	else
            		versionInfo.Status = false;
            	Log.d("VersionCheckTask", "Status = " + versionInfo.Status);
            }
            if(!jsonObject.isNull("ServerVersion")){
            	versionInfo.ServerVersion = jsonObject.getString("ServerVersion");
            	Log.d("VersionCheckTask", "ServerVersion = " + versionInfo.ServerVersion);
            }
        } catch (Exception e) {
            // Network and parse errors are only logged; fields set before the error keep their
            // values.
            Log.d("VersionCheckTask", "error =" + e.toString());
            e.printStackTrace();
        }
    }
	
	@Override
	protected void onPostExecute(Void result) {
		finishTask(result);
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	/**
	 * Runs from onPostExecute after requestVersionInfo has returned, so versionInfo is complete.
	 */
	protected void finishTask(Void result){
		super.onPostExecute(result);
		if (listener != null) {
			listener.onVersionChecked(versionInfo);
		}
	}

}
