// Stand-in for the NetEase IM SDK (com.netease.nimlib.sdk): options given to NIMClient.init.
package com.netease.nimlib.sdk;

public class SDKOptions {
    /** Root of the SDK's files (audio, uploads); null means the app's files dir + "/nim". */
    public String sdkStorageRootPath;
}
