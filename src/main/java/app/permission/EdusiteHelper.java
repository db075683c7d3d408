package app.permission;

import api.ApiPaths;

/**
 * EdusiteHelper — edusite 子系統路徑構建工具。
 *
 * <p>委派 {@link ApiPaths#buildPath(String, String)}。</p>
 */
public abstract class EdusiteHelper extends ApiPaths {

    /**
     * Builds a path for the app-edusite service via buildPath.
     */
    public static String buildEdusiteUrl(String path) {
        return buildPath(path, "app-edusite");
    }

}
