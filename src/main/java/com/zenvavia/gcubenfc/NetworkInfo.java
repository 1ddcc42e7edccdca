/*
 * Holds an access point's SSID and an integer encryption type, which stays 0 unless it is given to
 * the two-argument constructor or to SetEncryptType.
 */
package com.zenvavia.gcubenfc;

public class NetworkInfo {

    private String AccessPoint_SSID;
    private int encryptType = 0;

    public NetworkInfo(String _SSID)
    {
        AccessPoint_SSID = _SSID;
    }

    NetworkInfo(String _SSID, int _encryptType)
    {
        AccessPoint_SSID = _SSID;
        encryptType = _encryptType;
    }

    public String GetSSID(){
        return AccessPoint_SSID;
    }

    public void SetEncryptType(int _encryptType){ encryptType = _encryptType; }

    public int GetEncryptType(){ return encryptType; }
}
