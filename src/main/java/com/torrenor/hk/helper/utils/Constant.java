package com.torrenor.hk.helper.utils;

import android.os.Environment;

import java.io.File;

public class Constant {
	/**
	 * Base URLs of the FW member and shop service and of the Mtel content service. They are settings
	 * (the Java system properties torrenor.fw.url and torrenor.mtel.url), by default the servers'
	 * stand-in on this machine.
	 */
	public static String getFWBaseUrl() {
		return System.getProperty("torrenor.fw.url", "http://127.0.0.1:8088/fw/");
	}

	public static String getMtelBaseUrl() {
		return System.getProperty("torrenor.mtel.url", "http://127.0.0.1:8088/mtel/");
	}

	/**
	 * The folder the camera app writes its photos into.
	 */
	public static File getAppFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "TorreNor");
		folder.mkdirs();
		return folder;
	}
}
