package app.apipath;

/**
 * 組出 b/ 服務 API 的路徑：{router} 換成路由段 "api"，{auth} 換成模組代碼。
 * 例如 resolveUrl("b/love-clinic/{router}/{auth}/list/r/std_clinic_count", "love-clinic")
 * 得到 "b/love-clinic/api/love-clinic/list/r/std_clinic_count"。
 */
public abstract class ApiPaths {
    private static final String ROUTER = "api";

    /**
     * 只有 {router} 的路徑（不分模組）。
     */
    public static String resolve(String path) {
        return path.replace("{router}", ROUTER);
    }

    public static String resolveUrl(String path, String moduleName) {
        return resolve(path).replace("{auth}", moduleName);
    }

    /**
     * "{router}/{auth}/" 填入後的路徑段，例如 "api/love-clinic/"。
     */
    public static String getRouterPath(String moduleName) {
        return resolveUrl("{router}/{auth}/", moduleName);
    }
}
