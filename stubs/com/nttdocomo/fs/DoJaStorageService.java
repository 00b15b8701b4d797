// Stand-in for the phone runtime (i-appli): com.nttdocomo.fs.DoJaStorageService.
package com.nttdocomo.fs;

/** Hands out access tokens; every request is granted. */
public final class DoJaStorageService {
    private DoJaStorageService() {
    }

    public static DoJaAccessToken getAccessToken(int domain, int share) {
        return new DoJaAccessToken();
    }
}
