/*
 * Stand-in for the payroll base library's tax service: whether the tax cloud calculation is
 * enabled for a country, from the system property host.taxcal.countries (country ids, comma
 * separated; none by default); a task's status is its country's (hsas_calpayrolltask.country).
 */
package kd.swc.hsbp.business.taxservice;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

import java.util.Arrays;

public final class TaxCalServiceHelper {
    /** Whether a calculation rule version's opentaxcal ("1") has the calculation engine compute the tax. */
    public static boolean isOpenTaxCalByCalEngine(String opentaxcal) {
        return "1".equals(opentaxcal);
    }

    public static boolean getTaxCalEnableStatusByCountryId(long countryId) {
        return Arrays.stream(System.getProperty("host.taxcal.countries", "").split(","))
                .anyMatch(id -> id.trim().equals(String.valueOf(countryId)));
    }

    public static Boolean getTaxCalEnableStatusByTaskId(long taskId) {
        DynamicObject task = Store.load("hsas_calpayrolltask", taskId);
        return task != null && getTaxCalEnableStatusByCountryId(task.getLong("country.id"));
    }
}
