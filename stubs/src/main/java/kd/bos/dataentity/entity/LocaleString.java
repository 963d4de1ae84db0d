/*
 * Stand-in for the host platform's multi-language text: the text by language code.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final String LANGUAGE = "zh_CN";

    /** The text in the current language, else in any language it has. */
    public String getLocaleValue() {
        String value = get(LANGUAGE);
        return value != null || isEmpty() ? value : values().iterator().next();
    }
}
