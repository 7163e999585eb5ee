/*
 * Stand-in for the app's native crypto library (the JNI class of a .so that is not part of the
 * source). No code calls into it: ChatCommonHelper only creates one. The app's id/text codec is
 * app.util.StringCodec.
 */
package com.belrazo.eztalk.crypto;

public class cryptoJNI {
    public cryptoJNI() {
    }
}
