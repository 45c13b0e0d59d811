package so.plotline.insights.Models;

/**
 * Device and app details sent as headers and as default user attributes. Values start empty, not
 * null, until init sets them.
 */
public class Attributes {
    private static final String SDK_VERSION = "1.0.0";
    private static final String OS = "android";

    private String appVersion = "";
    private String androidVersion = "";
    private String appVersionCode = "";
    private String deviceModel = "";
    private String deviceManufacturer = "";

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getOs() {
        return OS;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }
}
