/*
 * Stand-in for the payroll base library's URL helper: an attachment's relative url becomes a full
 * one under the file server's address (system property host.fileserver).
 */
package kd.swc.hsbp.business.url;

import java.util.Map;

public final class SWCURLHelper {
    public static void setAttachmentData(Map<String, Object> attachment) {
        Object url = attachment.get("url");
        if (url != null && !url.toString().startsWith("http")) {
            attachment.put("url", System.getProperty("host.fileserver", "http://localhost/fileserver") + url);
        }
    }
}
