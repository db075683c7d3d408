package app.permission;

import app.apipath.ApiPaths;

/**
 * EdusiteHelper — edusite 子系統路徑構建工具。
 *
 * <p>委派 {@link ApiPaths#resolveUrl(String, String)}。</p>
 */
public abstract class EdusiteHelper extends ApiPaths {

    /**
     * Builds a path for the app-edusite service via resolveUrl.
     */
    public static String buildEdusiteUrl(String path) {
        return resolveUrl(path, "app-edusite");
    }

}
