/*
 * Stand-in for the host platform's current language: the system property host.lang, zh_CN by default.
 */
package kd.bos.lang;

public final class Lang {
    private final String langTag;

    private Lang(String langTag) {
        this.langTag = langTag;
    }

    public static Lang get() {
        return new Lang(System.getProperty("host.lang", "zh_CN"));
    }

    public String getLangTag() {
        return langTag;
    }
}
