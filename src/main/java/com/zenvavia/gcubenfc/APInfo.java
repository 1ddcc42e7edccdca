package com.zenvavia.gcubenfc;

/**
 * One scanned Wi-Fi network: its SSID and the capabilities string of its scan result.
 */
public class APInfo {
    private String mName;
    private String mCapabilities;

    public APInfo(String name, String capabilities) {
        mName = name;
        mCapabilities = capabilities;
    }

    public String getName() {
        return mName;
    }

    public String getCapabilities() {
        return mCapabilities;
    }
}
