/*
 * Serves this app's version name, version code and data directory from a PackageInfo cached on
 * first use, falling back to "" or "0" when it cannot be loaded. Alongside it are stateless
 * helpers for phone number checks, short random ids, the current time and the device brand.
 */
package com.privitec.driver.ui.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.MainApplication;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static String DEVICEKEY = "";
	/**
	 * Null until a getter loads it, and still null after a failed lookup, so each later getter
	 * tries again.
	 */
	private static PackageInfo packInfo = null;
	public static String getVersionName() {
		if (packInfo == null) {
			getAppInfo();
		}
		return packInfo==null ? "" : packInfo.versionName;
	}

	public static String getApkDataDir() {
		// On API 23 this method never loads the info itself, so it returns "" unless another
		// getter loaded it first.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M && packInfo == null) {
			getAppInfo();
		}
		return packInfo!=null && packInfo.applicationInfo!=null ? packInfo.applicationInfo.dataDir : "";
	}


	public static Serializable getVersionCode() {
		if (packInfo == null) {
			getAppInfo();
		}
		return packInfo==null ? "0" : Integer.valueOf(packInfo.versionCode);
	}

	private static void getAppInfo() {
		PackageManager pm = MainApplication.getIns().getPackageManager();
		try {
			packInfo = pm.getPackageInfo(MainApplication.getIns().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean isValidMobile(String strMobile) {
		if (TextUtils.isEmpty(strMobile)) {
			return false;
		}
		// matches() needs the whole string to be 1 followed by ten digits, e.g. "12345678901".
		return strMobile.matches("[1]\\d{10}");
	}

	public static boolean isValidPhoneNum(String phoneNumber) {
		String regEx = "^[1]\\d{10}";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(phoneNumber);
		if (TextUtils.isEmpty(phoneNumber)) {
			MainApplication.getIns().tip("手机号不能为空");
			return false;
		} else if (!matcher.matches()) {
			MainApplication.getIns().tip("您输入的手机号不是正规手机号，请重新输入！");
			return false;
		}
		return true;
	}

	/**
	 * 获得16位随机uuid
	 */
	public static String getRandomUUID() {
		String KeyData = UUID.randomUUID().toString().replaceAll("-", "");
		// Dropping the four hyphens leaves 32 hex characters, and the first 16 are kept.
		return KeyData.substring(0, 16);
	}

	public static String getCurrentTime() {
		Date dNow = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(dNow);
	}

	/**
	 * 获取设备品牌
	 */
	public static String getDeviceBrand(){
		return android.os.Build.BRAND;
	}

}
