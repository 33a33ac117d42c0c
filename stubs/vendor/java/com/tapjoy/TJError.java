// Stand-in for Tapjoy's error (com.tapjoy.TJError).
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
