// Stand-in for the phone runtime (i-appli): com.nttdocomo.fs.DoJaAccessToken.
package com.nttdocomo.fs;

/** Permission to use a storage device; carries nothing here. */
public class DoJaAccessToken {
    DoJaAccessToken() {
    }
}
