/*
 * Sends the notice that a template or display scheme has changed: the message (the changed
 * record's id, the message type, sender and time) goes to the store's hsas_msgrecord, from which
 * the platform's message service would deliver it.
 */
package kd.swc.hsas.business.approve;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ApproveBillTplService {
    public static void sendMsg(Long pkId, String msgType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_msgrecord");
        DynamicObject message = helper.generateEmptyDynamicObject();
        message.set("bizid", pkId);
        message.set("msgtype", msgType);
        message.set("sender", RequestContext.get().getCurrUserId());
        message.set("sendtime", new Date());
        helper.saveOne(message);
    }
}
