/*
 * Prepares non-recurring business data rows for saving. The fields that the save validator and the
 * save need are loaded, and the save validator is registered. At the start of the transaction,
 * each new row (id 0) gets a generated id. Any row without a linked record gets the negative of
 * its own id as bizdatarecord, so every saved row carries a non-zero bizdatarecord.
 */
package kd.swc.hsas.opplugin.web.bizdata.nonrecurbizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.bizdata.nonrecurbizdata.NonRecurBizDataSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public final class NonRecurBizDataSaveOp extends SWCDataBaseOp {
    public static final Log log = LogFactory.getLog(NonRecurBizDataSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("bizitem.isminvalnull");
        event.getFieldKeys().add("bizitem.ismaxvalnull");
        event.getFieldKeys().add("bizitem.ctrlstrategy");
        event.getFieldKeys().add("calperiodtype");
        event.getFieldKeys().add("calperiod");
        event.getFieldKeys().add("startdate");
        event.getFieldKeys().add("enddate");
        event.getFieldKeys().add("datavalue");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("decimalvalue");
        event.getFieldKeys().add("datevalue");
        event.getFieldKeys().add("currency");
        event.getFieldKeys().add("currency.amtprecision");
        event.getFieldKeys().add("billstatus");
        event.getFieldKeys().add("payrollgroup");
        event.getFieldKeys().add("adminorg");

        event.getFieldKeys().add("bizdatarecord");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        // Only the time taken to register the validator is measured and logged.
        long starTime = System.currentTimeMillis();

        event.addValidator(new NonRecurBizDataSaveValidator());

        log.info("NonRecurBizDataSaveOp.onAddValidators use:{}", (System.currentTimeMillis() - starTime));
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        long starTime = System.currentTimeMillis();
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty batch returns before any ids are generated.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        int len = dataEntities.length;
        // One id is generated per row, including rows that already have ids. Id i is used only if
        // row i is new.
        long[] bizDataIds = DB.genLongIds("hsas_nonrecurbizdata", len);
        for (int i = 0; i < len; ++i) {
            DynamicObject bizDataObj = dataEntities[i];
            long id = bizDataObj.getLong("id");
            /*新增数据：手动设置id，未关联记录时以负id作为bizdatarecord*/
            if (id == 0) {
                bizDataObj.set("id", bizDataIds[i]);
                long bizDataRecordId = bizDataObj.getLong("bizdatarecord");
                if (bizDataRecordId == 0) {
                    bizDataObj.set("bizdatarecord", -bizDataIds[i]);
                }
            /*已有数据*/
            } else {
                // An existing row with id 500 and no record gets bizdatarecord -500; its own id is
                // never replaced.
                long bizDataRecordId = bizDataObj.getLong("bizdatarecord");
                if (bizDataRecordId == 0) {
                    bizDataObj.set("bizdatarecord", -id);
                }
            }
        }
        log.info("NonRecurBizDataSaveOp.beginOperationTransaction use:{}", (System.currentTimeMillis() - starTime));
    }
}
