/*
 * Abandons salary files by loading every record whose id or boid is among the given ids. This
 * covers the files and their versions. It sets their status to E and stores them in one update.
 */
package kd.swc.hsas.business.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案数据库操作
 */
public final class FileDBHelper {
    /**
     * 废除薪资档案：档案及其所有版本的状态置为废弃（E）
     */
    public static void abandonSalaryFile(List<Long> fileIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter filter = new QFilter("id", "in", fileIds).or("boid", "in", fileIds);
        DynamicObject[] files = helper.query("id,status", filter.toArray());
        for (DynamicObject file : files) {
            file.set("status", "E");
        }
        helper.update(files);
    }
}
