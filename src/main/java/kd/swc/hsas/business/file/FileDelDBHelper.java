/*
 * Deletes salary files together with the versions whose boid is among the given ids. It then
 * deletes the pay settings and item group configurations that reference those ids through
 * salaryfile.
 */
package kd.swc.hsas.business.file;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资档案删除
 */
public final class FileDelDBHelper {
    /**
     * 删除薪资档案及其版本，以及挂在档案下的发放设置和项目资格组配置
     */
    public static void deleteSalaryFile(List<Long> fileIds) {
        new SWCDataServiceHelper("hsas_salaryfile")
            .deleteByFilter(new QFilter("id", "in", fileIds).or("boid", "in", fileIds).toArray());
        for (String entity : new String[] {"hsas_paysetting", "hsas_itemgrpcfg"}) {
            new SWCDataServiceHelper(entity).deleteByFilter(new QFilter("salaryfile.id", "in", fileIds).toArray());
        }
    }
}
