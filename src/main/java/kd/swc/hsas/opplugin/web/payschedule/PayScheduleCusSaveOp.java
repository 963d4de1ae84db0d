/*
 * Saves a custom pay schedule by writing it through SWCDataServiceHelper. Only the first data
 * entity is handled. It loads the stored hsas_payschedule row by id, or creates an empty one if
 * none exists. The submitted values are copied onto that row. Then the period type, the audit
 * fields, the status fields and the org are overwritten, and the row is written with updateOne.
 * The new schedulestatus is always the UNSTARTED code.
 */
package kd.swc.hsas.opplugin.web.payschedule;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.common.enums.PayScheduleStatusEnum;
import kd.swc.hsas.opplugin.validator.payschedule.PayScheduleCusSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * @Description 薪酬周期保存
 */
public final class PayScheduleCusSaveOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The message push fields are loaded so that transferDynamicObject has them to copy.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("name");
        fieldKeys.add("payrollgrp");
        fieldKeys.add("payrollgrpv");
        fieldKeys.add("payrollscene");
        fieldKeys.add("calperiodtype");
        fieldKeys.add("calperiod");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("tracker");
        fieldKeys.add("isenable");
        fieldKeys.add("receiver");
        fieldKeys.add("msgtpl");
        fieldKeys.add("msgpushstep");
        fieldKeys.add("msgpushnum");
        fieldKeys.add("msgpushdaytype");
        fieldKeys.add("msgpushtime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class validators are kept, and PayScheduleCusSaveValidator is added after them.
        super.onAddValidators(e);
        e.addValidator(new PayScheduleCusSaveValidator());
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payschedule");
        if (e.getDataEntities().length == 0) {
            return;
        }
        // Only the first entity is written. Any other entities in the batch are not persisted
        // here.
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObject paySchDy = helper.queryOne(dataEntity.get("id"));
        if (paySchDy == null) {
            // An id with no stored row gives an empty object, so the save becomes an insert.
            paySchDy = helper.generateEmptyDynamicObject();
        }
        SWCEntityServiceHelper.transferDynamicObject(dataEntity, paySchDy, null, null);
        // calperiodtype always comes from the scene's period type and replaces whatever value was
        // copied.
        paySchDy.set("calperiodtype",dataEntity.get("payrollscene.periodtype.id"));
        paySchDy.set("generatesource", "1");
        Date createDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // createtime and creator are reset on every call, even when updating an existing row, and
        // modifytime gets the same instant as createtime.
        paySchDy.set("createtime", createDate);
        paySchDy.set("creator", userId);
        paySchDy.set("modifytime", createDate);
        paySchDy.set("modifier", userId);
        paySchDy.set("status", "A");
        paySchDy.set("disabler", 0L);
        paySchDy.set("index", 0);
        paySchDy.set("enable", "1");
        paySchDy.set("issyspreset", "0");
        // The org is taken from the payroll group's org.
        paySchDy.set("org", dataEntity.getLong("payrollgrp.org.id"));
        paySchDy.set("schedulestatus", PayScheduleStatusEnum.UNSTARTED.getCode());// 自定义创建时状态是“未开始”
        helper.updateOne(paySchDy);
    }
}
