/*
 * Loads systemConfig.json from the resources once and copies its system, resources and hibernate
 * sections into static fields of three nested holder classes. The static initializer of each
 * holder calls load, so the first use of any holder fills all three. The shared isLoaded flag
 * stops later and re-entrant calls from reading the file again. A missing required key stops
 * loading with an exception, while optional keys fall back to defaults or stay null.
 */
package com.af.v4.system.restful.config;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.plugins.io.IOTools;
import com.af.v4.system.plugins.json.JsonTools;
import com.af.v4.system.restful.dialect.MySQLDialect;
import com.af.v4.system.restful.exception.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统参数配置表
 *
 */
public final class SystemConfig {
    public final static String CONFIG_PATH = "systemConfig.json";
    private final static Logger LOGGER = LoggerFactory.getLogger(SystemConfig.class);
    /**
     * The flag is set before any check, so the body of load runs at most once, even when it
     * throws. Writing System.webAppName inside load starts the System holder's initializer, which
     * re-enters load and returns at once.
     */
    private static boolean isLoaded = false;

    private static void load(){
        if (!isLoaded){
            isLoaded = true;
            if (!IOTools.hasResource(CONFIG_PATH)){
                throw new FileNotFoundException("系统配置文件"+CONFIG_PATH+"不存在",CONFIG_PATH);
            }
            JSONObject params = JsonTools.readJsonFile(SystemConfig.CONFIG_PATH);
            //系统配置
            JSONObject system = params.getJSONObject("system");
            if (!system.has("webAppName")){
                throw new ServiceException("systemConfig.json中服务应用模块名参数[system:webAppName]不存在，请配置该参数为web应用名称，如revenue,webmeter等");
            }
            // System here is the nested holder class, not java.lang.System.
            System.webAppName = system.getString("webAppName");

            //资源配置
            JSONObject resources = params.getJSONObject("resources");
            if (!resources.has("fileRootPath")){
                LOGGER.warn("systemConfig.json中资源根目录参数[resources:fileRootPath]不存在，以按照缺省值[C:/"+System.webAppName+"Res]配置");
            }
            // Example: with webAppName revenue and no fileRootPath, the root path becomes
            // C:/revenueRes.
            Resources.fileRootPath = resources.optString("fileRootPath","C:/"+System.webAppName+"Res");
            if (resources.has("extraPaths")){
                Resources.extraPaths = resources.getJSONObject("extraPaths");
            }

            //Hibernate配置
            JSONObject hibernate = params.getJSONObject("hibernate");
            if (!hibernate.has("cfgLocations")){
                throw new ServiceException("systemConfig.json中Hibernate实体配置参数[hibernate:cfgLocations]不存在");
            }
            Hibernate.dialect = hibernate.optString("dialect",MySQLDialect.class.getCanonicalName());
            Hibernate.cfgLocations = hibernate.getJSONObject("cfgLocations");
            // optJSONArray gives null when subclass is absent or is not an array, and
            // hasSubClassArray reports that case.
            Hibernate.subClassArray = hibernate.optJSONArray("subclass");

        }
    }

    private SystemConfig(){
        super();
    }

    public static class Resources{
        private static String fileRootPath;
        /**
         * Stays null when resources has no extraPaths key. getString in getExtraPath throws a
         * JSONException for an unknown key.
         */
        private static JSONObject extraPaths;

        static {
            SystemConfig.load();
        }
        public static String getFileRootPath() {
            return fileRootPath;
        }


        public static String getExtraPath(String key) {
            return extraPaths.getString(key);
        }
    }

    public static class System{
        private static String webAppName;

        static {
            SystemConfig.load();
        }

        public static String getWebAppName() {
            return webAppName;
        }
    }

    public static class Hibernate{
        private static String dialect;
        private static JSONObject cfgLocations;
        private static JSONArray subClassArray;

        static {
            SystemConfig.load();
        }

        public static String getDialect() {
            return dialect;
        }

        public static JSONObject getCfgLocations() {
            return cfgLocations;
        }

        public static JSONArray getSubClassArray() {
            return subClassArray;
        }

        public static boolean hasSubClassArray() {
            return subClassArray != null;
        }
    }
}
