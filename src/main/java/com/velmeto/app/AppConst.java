package com.velmeto.app;

/**
 * Constants shared by the app.
 */
public class AppConst {
    /**
     * The 16-byte IV that DecryptModel uses for AES/CBC.
     */
    public static final byte[] b = new byte[16];
}
