/*
 * After the delete operation's transaction on recurring pay data, removes the deleted rows by id
 * from hsas_recurbizdata, but only when the operated entity's timeline config marks deletion as
 * logical. The timeline config is fetched on first use and then reused for the rest of the plugin
 * instance.
 */
package kd.swc.hsas.opplugin.web.bizdata.recurbizdata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.ITimelineService;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 定期薪酬数据删除
 */
public final class RecurBizDataDeleteOp extends SWCDataBaseOp implements TimelineConstants {

    /**
     * Lazily filled cache of the timeline config, set by getEntityConfig.
     */
    private TimelineEntityConf entityConfig = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("status");
        event.getFieldKeys().add("isdeleted");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        deletedBizDataEvent(args);
    }

    /**
     * 时序实体为逻辑删除时，按id物理删除定期薪酬数据
     */
    private void deletedBizDataEvent(EndOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        TimelineEntityConf entityConfig = getEntityConfig();
        // When the config does not mark logic delete, this step deletes nothing.
        if (!entityConfig.getLogicDelete()) {
            return;
        }

        // The set is sized to the batch, and duplicate ids collapse into one entry.
        Set<Long> bizDataIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            bizDataIdSet.add(dataEntity.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
        QFilter filter = new QFilter("id", "in", bizDataIdSet);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    private TimelineEntityConf getEntityConfig() {
        // The first call looks up the config by the bill entity's name; later calls return the
        // cached value.
        if (entityConfig == null) {
            String entityNumber = this.billEntityType.getName();
            ITimelineService iTimeLineService = TimelineService.getInstance();
            long t1 = System.currentTimeMillis();
            entityConfig = iTimeLineService.getEntityConfig(entityNumber);
        }
        return entityConfig;
    }

}
