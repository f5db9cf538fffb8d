/*
 * Looks up package metadata through the stored Context's PackageManager: the icon, version name,
 * label, requested permissions and first signature of a package. Each lookup takes a package name,
 * and each no-argument overload passes the Context's own package name. A NameNotFoundException is
 * printed and turns into a null return, so callers must check for null.
 */
package com.seltenix.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class SelteNixAppInfo {

	/**
	 * Supplies both the PackageManager and the default package name for every lookup; it is kept
	 * for the object's whole lifetime.
	 */
	private Context mContext;

	public SelteNixAppInfo(Context context) {
		mContext = context;
	}

	public Drawable getAppIcon(String packname) {
		Drawable icon = null;
		try {  
			PackageManager pm = mContext.getPackageManager();
			// Flags 0 asks for no extra data, because the base ApplicationInfo is enough to load
			// the icon.
			ApplicationInfo info = pm.getApplicationInfo(packname, 0);  
			icon = info.loadIcon(pm);
		} catch (PackageManager.NameNotFoundException e) {  
			e.printStackTrace();  
		}
		return icon;
	}

	public Drawable getAppIcon() {
		return getAppIcon(mContext.getPackageName());
	}
	
	public String getAppVersion(String packname) {
		String version = null;
		try {
			PackageManager manager = mContext.getPackageManager();
			PackageInfo info = manager.getPackageInfo(packname, 0);
			// versionName is read from the manifest and can itself be null even when the package
			// is found.
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public String getAppVersion() {
		return getAppVersion(mContext.getPackageName());
	}

	public String getAppName(String packname) {
		String applicationName = null;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packname, 0);
			applicationName = applicationInfo.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return applicationName;
	}
	
	public String getAppName() {
		return getAppName(mContext.getPackageName());
	}
	
	public String[] getAppPremission(String packname) {
		String[] premission = null;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			// GET_PERMISSIONS is required; without it requestedPermissions is not filled in, and
			// it stays null when the manifest requests none.
			PackageInfo packageInfo = packageManager.getPackageInfo(packname, PackageManager.GET_PERMISSIONS);
			premission = packageInfo.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return premission;
	}
	
	public String[] getAppPremission() {
		return getAppPremission(mContext.getPackageName());
	}
	
	public String getAppSignature(String packname) {
		String signature = null;
		try {
			PackageManager manager = mContext.getPackageManager();
			// GET_SIGNATURES fills the signatures array; only the first entry is turned into its
			// character string by toCharsString.
			PackageInfo info = manager.getPackageInfo(packname, PackageManager.GET_SIGNATURES);
			signature = info.signatures[0].toCharsString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return signature;
	}
	
	public String getAppSignature() {
		return getAppSignature(mContext.getPackageName());
	}

}
