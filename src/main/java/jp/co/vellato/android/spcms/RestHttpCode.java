/*
 * Maps named HTTP outcomes to numeric status codes. ContentsManager compares status codes with
 * HttpOk's code, 200, to decide success.
 */
package jp.co.vellato.android.spcms;

/**
 * Http Response status Code.
 *
 */
public enum RestHttpCode {
    HttpOk(200),
    HttpCreated(201),
    HttpServerError(500),
    HttpAuthenticatedError(401),
    HttpBadAccess(400);
    
    private int httpCode;

    RestHttpCode(int code) {
        httpCode = code;
    }
    
    public int getCode() {
        return httpCode;
    }
}
