/*
 * Stand-in for the host platform's resource manager: a text comes back as given, with its
 * arguments put in where there are any.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.contains("{0") ? MessageFormat.format(text, args) : String.format(text, args);
    }
}
