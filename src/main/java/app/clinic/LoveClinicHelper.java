package app.clinic;

import app.core.AppGlobals;

import app.apipath.ApiPaths;

import app.feature.FeatureFlags;

import tw.com.gartavan.app.scss12.yunlinschapp.R;

/**
 * <p>
 * 愛心診所helper
 * </p>
 */
abstract public class LoveClinicHelper extends ApiPaths {
	// region static block
	public static String clinicName =
		FeatureFlags.isEnabled(3) ? "特約診所" : "愛心診所";
	public static String appName = "醫指通";
	/**
	 * Evaluated once at class load, like clinicName, and driven by the same flag, so the icon
	 * always matches the label.
	 */
	public static int clinicIcon =
		FeatureFlags.isEnabled(3) ?
			R.drawable.icon_clinic_ad_ntpc : R.drawable.icon_clinic_ad;
	// endregion
	
	// 愛心診所基礎路徑
	private static String basePath = "b/love-clinic/";
	
	/**
	 * <p>
	 * 是否有愛心診所APP
	 * </p>
	 *
	 * @return boolean
	 */
	public static boolean hasLoveClinicApp() {
		// Only the presence of the key counts; its mapped value is not checked.
		return AppGlobals
			.getInstance()
			.getProgramNameMap()
			.containsKey("app-love-clinic");
	}
	
	/**
	 * <p>
	 * 判斷是否為愛心診所工作人員
	 * </p>
	 *
	 * @return boolean
	 */
	public static boolean isLoveClinicStaff() {
		return AppGlobals.getInstance()
			.getPermissionMap()
			.containsKey("love_clinic_staff");
	}
	
	/**
	 * <p>
	 * 取得愛心診所的Base Path
	 * </p>
	 *
	 * @return String love clinic url base
	 */
	public static String getBasePath() {
		// basePath already ends in a slash, so the router path is appended directly.
		return String.format("%s%s", basePath, ApiPaths.getRouterPath("love-clinic"));
	}
	
	/**
	 * <p>
	 * 愛心診所 api url
	 * </p>
	 *
	 * @param apiName api 名稱
	 * @return String love clinic api url
	 */
	public static String getClinicUrl(String apiName) {
		return ApiPaths.resolveUrl(apiName, "love-clinic");
	}
}
