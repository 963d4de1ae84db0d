package kd.swc.hsas.business.onhold.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Messages about on-hold bills. A message sent is a record of the message entity (msg_message:
 * its type, the bill, the employee it is about, title and send time); the bill's msgstatus turns
 * to "1" (sent).
 */
public class OnHoldMsgHelper {

    public static void dispatchSendMsgTask(String msgType, DynamicObject[] onHoldBills) {
        SWCDataServiceHelper msgHelper = new SWCDataServiceHelper("msg_message");
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
        Date now = new Date();
        for (DynamicObject onHoldBill : onHoldBills) {
            DynamicObject msg = msgHelper.generateEmptyDynamicObject();
            msg.set("msgtype", msgType);
            msg.set("bizdataid", onHoldBill.getLong("id"));
            msg.set("employee", onHoldBill.getLong("employee.id"));
            msg.set("title", ResManager.loadKDString("{0}({1})的工资保留单已释放。", "OnHoldMsgHelper_0", "swc-hsas-business",
                    onHoldBill.getString("employee.name"), onHoldBill.getString("employee.empnumber")));
            msg.set("sendtime", now);
            msgHelper.saveOne(msg);
            DynamicObject stored = billHelper.loadSingle(onHoldBill.getLong("id"));
            if (stored != null) {
                stored.set("msgstatus", "1");
                billHelper.updateOne(stored);
            }
        }
    }
}
