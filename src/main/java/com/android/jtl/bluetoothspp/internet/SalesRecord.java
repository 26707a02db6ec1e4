package com.android.jtl.bluetoothspp.internet;

/** 销售跟踪对象
 */
public class SalesRecord {
	/**
	 * 设备类型
	 1 为 热点宝（默认）
	 2 为 录音笔
	 */
	public int DeviceType = 1;
	/**
	 * 设备的mac地址
	 */
	public String MacAddress;
	/**
	 * 手机系统
	 * 1为 android
	 * 2为 ios
	 */
	public int MobileSystem = 1;
	/**
	 * 手机型号
	 */
	public String ModileType;
	/**
	 * 当前的客户端版本
	 */
	public String DeviceModel;
	/**
	 * 上传的地理位置
	 * 北京市-北京市-海淀区
	 * 上海市-上海市-卢湾区
	 */
	public String Position;
}
