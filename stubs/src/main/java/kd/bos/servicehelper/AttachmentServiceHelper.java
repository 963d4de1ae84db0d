/*
 * Stand-in for the host platform's attachment service: the attachments of a record's panel are the
 * records of the store's bos_attachment entity ({entity, pkid, panel, name, url}).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {
    public static List<Map<String, Object>> getAttachments(String entity, Object pkId, String panel, boolean withTemp) {
        QFilter filter = new QFilter("entity", "=", entity).and("pkid", "=", pkId).and("panel", "=", panel);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject attachment : Query.records("bos_attachment", new QFilter[] {filter}, "id")) {
            attachments.add(new LinkedHashMap<>(attachment.getValues()));
        }
        return attachments;
    }
}
