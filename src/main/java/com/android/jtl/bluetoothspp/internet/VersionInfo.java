/*
 * Version-check data: sent as the request body to /Version/Update and filled from the server's
 * reply by VersionCheckTask.
 */
package com.android.jtl.bluetoothspp.internet;

public class VersionInfo {
	/**
	 * 1 即热点宝
	 * 2 为录音笔
	 */
	public int DeviceType;
	/**
	 * 即热点宝的模型
	 */
	public String DeviceModel;
	/**
	 * 服务器最新版本
	 */
	public String ServerVersion;
	/**
	 * 服务器最新版本下载路径
	 */
	public String ServerVersionUrl;
	/**
	 * 客户端版本和准台版本是否一致
	 * 
	 */
	public boolean Status;
}
