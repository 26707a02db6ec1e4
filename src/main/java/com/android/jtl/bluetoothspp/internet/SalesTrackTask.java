/*
 * Uploads one SalesRecord as Gson JSON to the server's /SalesTrack/Add endpoint on an AsyncTask
 * worker thread and reports the outcome through SalesTrackListener. doInBackground calls onStart
 * and then submitSalesTrack, which sets the shared success flag. onPostExecute later passes that
 * flag to onFinished on the UI thread.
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

/**
 * 销售记录上传到服务器
 *
 */
public class SalesTrackTask extends AsyncTask<Void, Void, Void> {
	private SalesRecord salesRecord;
	private SalesTrackListener listener;
	private boolean success = false;

	public SalesTrackTask(SalesRecord salesRecord, SalesTrackListener listener) {
		this.listener = listener;
		this.salesRecord = salesRecord;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("SalesTrackTask", "doInBackground");
		// onStart fires here on the worker thread, not the UI thread.
		if (listener != null) {
			listener.onStart();
		}
		submitSalesTrack();
		return null;
	}
	
	public void submitSalesTrack(){
        Log.d("SalesTrackTask", "getVersionInfoRequest");
        String json;
        try {
            json = new Gson().toJson(salesRecord);
            Log.d("SalesTrackTask", "json = " + json);
            InputStream ins = new HttpPoster().post(Util.serverUrl + "/SalesTrack/Add", json).getInputStream();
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
            Log.d("SalesTrackTask", "responseBody =" + responseBody);
            
            JSONObject jsonObject = new JSONObject(responseBody);
            if(!jsonObject.isNull("c"))
            	Log.d("SalesTrackTask", "ServerVersionUrl = " + jsonObject.getInt("c"));
            if(!jsonObject.isNull("v"))
            	Log.d("SalesTrackTask", "Status = " + jsonObject.getString("v"));
            // Success means only that the response parsed as a JSON object. The c and v values are
            // logged but never checked, and any I/O or parse exception leaves success false.
            success = true;
        } catch (Exception e) {
            Log.d("SalesTrackTask", "error =" + e.toString());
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
	 * Called from onPostExecute after doInBackground has finished, so success holds the final
	 * upload result.
	 */
	protected void finishTask(Void result){
		super.onPostExecute(result);
		if (listener != null) {
			listener.onFinished(success);
		}
	}

}
