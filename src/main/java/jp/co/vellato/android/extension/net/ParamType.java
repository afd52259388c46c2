package jp.co.vellato.android.extension.net;

/**
 * Decides how sendMessage writes a part and its Content-Type.
 */
public enum ParamType {
    /** String */
    string, 
    /** Image */
    image, 
    /** Video */
    video, 
    /** Audio */
    audio,
    /** Text */
    text, 
    ;
}
