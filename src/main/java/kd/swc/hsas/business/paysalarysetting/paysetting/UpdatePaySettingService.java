/*
 * Keeps the current pay setting (hsas_paysetting, iscurrentversion "1") of salary files in step
 * with their employees' bank cards (hsbs_perbankcard): a file without one gets a new pay setting,
 * and a pay setting row whose card is no longer one of the employee's cards is moved to the
 * employee's first card; a pay setting without rows gets one row paying all to that card.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class UpdatePaySettingService {
    private final SWCDataServiceHelper paySettingHelper = new SWCDataServiceHelper("hsas_paysetting");

    /** Generates or updates the pay settings of the salary files. */
    public void synUpdatePaySetting(List<Long> salaryFileIds, Boolean isManuallyModify) {
        synFiles(new SWCDataServiceHelper("hsas_salaryfile").query("id,employee",
                new QFilter[] {new QFilter("id", "in", salaryFileIds)}), isManuallyModify, Boolean.TRUE);
    }

    /** Generates or updates the pay settings of the employees' salary files; the bank cards only when updateBankCard is true. */
    public void synUpdatePaySetting(List<Long> employeeIds, Boolean isManuallyModify, Boolean updateBankCard, String appId) {
        synFiles(new SWCDataServiceHelper("hsas_salaryfile").query("id,employee",
                new QFilter[] {new QFilter("employee.id", "in", employeeIds)}), isManuallyModify, updateBankCard);
    }

    private void synFiles(DynamicObject[] salaryFiles, Boolean isManuallyModify, Boolean updateBankCard) {
        if (salaryFiles.length == 0) {
            return;
        }
        List<Long> employeeIds = Arrays.stream(salaryFiles).map(file -> file.getLong("employee.id")).collect(Collectors.toList());
        QFilter cardFilter = new QFilter("employee.id", "in", employeeIds);
        cardFilter.and(new QFilter("enable", "!=", "0"));
        Map<Long, List<DynamicObject>> cardsByEmployee = Arrays.stream(new SWCDataServiceHelper("hsbs_perbankcard")
                .query("id,employee,bankcardnum", new QFilter[] {cardFilter}, "id")).collect(Collectors.groupingBy(card -> card.getLong("employee.id")));
        List<Long> fileIds = Arrays.stream(salaryFiles).map(file -> file.getLong("id")).collect(Collectors.toList());
        QFilter settingFilter = new QFilter("salaryfile.id", "in", fileIds);
        settingFilter.and(new QFilter("iscurrentversion", "=", "1"));
        Map<Long, DynamicObject> paySettings = new HashMap<>(salaryFiles.length);
        for (DynamicObject stored : paySettingHelper.query("id,salaryfile,entryentity", new QFilter[] {settingFilter})) {
            paySettings.putIfAbsent(stored.getLong("salaryfile.id"), stored);
        }
        for (DynamicObject salaryFile : salaryFiles) {
            DynamicObject paySetting = paySettings.get(salaryFile.getLong("id"));
            if (paySetting == null) {
                paySetting = paySettingHelper.generateEmptyDynamicObject();
                paySetting.set("salaryfile", salaryFile);
                paySetting.set("iscurrentversion", "1");
            }
            paySetting.set("ismanuallymodify", String.valueOf(isManuallyModify));
            List<DynamicObject> cards = cardsByEmployee.getOrDefault(salaryFile.getLong("employee.id"), List.of());
            if (Boolean.TRUE.equals(updateBankCard) && !cards.isEmpty()) {
                updateCards(paySetting.getDynamicObjectCollection("entryentity"), cards);
            }
            paySettingHelper.saveOne(paySetting);
            if (paySetting.getLong("boid") == 0L) {
                paySetting.set("boid", paySetting.getLong("id"));
                paySettingHelper.saveOne(paySetting);
            }
        }
    }

    private static void updateCards(DynamicObjectCollection rows, List<DynamicObject> cards) {
        List<Long> cardIds = cards.stream().map(card -> card.getLong("id")).collect(Collectors.toList());
        for (DynamicObject row : rows) {
            if (!cardIds.contains(row.getLong("perbankcard.id"))) {
                row.set("perbankcard", cards.get(0));
            }
        }
        if (rows.isEmpty()) {
            DynamicObject row = rows.addNew();
            row.set("perbankcard", cards.get(0));
            row.set("payrate", new BigDecimal(100));
        }
    }
}
