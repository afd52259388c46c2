/*
 * Holds one multipart form field: its name, a value that is literal text for the string type or a
 * file path for the file types, and its type, which defaults to string.
 */
package jp.co.vellato.android.extension.net;

public class MultiPartParams {
    private String key, value;
    private ParamType type;

    public MultiPartParams(String key, String value) {
        this(key, value, ParamType.string);
    }

    public MultiPartParams(String key, String value, ParamType type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public final String getKey() {
        return key;
    }

    /**
     * The setters are package-private, so code outside this package sets fields only through the
     * constructors.
     */
    final void setKey(String key) {
        this.key = key;
    }

    public final String getValue() {
        return value;
    }

    final void setValue(String value) {
        this.value = value;
    }

    public final ParamType getType() {
        return type;
    }

    final void setType(ParamType type) {
        this.type = type;
    }

}
