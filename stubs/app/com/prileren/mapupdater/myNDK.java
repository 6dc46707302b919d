package com.prileren.mapupdater;

/**
 * STAND-IN for the app's native library (myNDK), which is not part of this source tree. It does
 * none of the library's work: getMycstring gives null, packageId joins its two inputs, and
 * activationCode refuses every code, since the activation code is a licence check that stays in
 * force. Compiled with the main code so that the app links.
 */
public class myNDK {
    public String getMycstring(String name, String p2, String md5) {
        return null;
    }

    public String packageId(String model, String mapVersion) {
        return model + mapVersion;
    }

    /** An empty code: no typed code, which must be 8 characters long, can equal it. */
    public String activationCode(String deviceId, String packageId) {
        return "";
    }
}
