package kd.swc.hsas.common.dto;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The salary item totals of an approval bill's calculation results (item id to amount), for the
 * bill's item account overview.
 */
public class ApproveBillAccountDTO {
    private Long approveBillId;
    private final Map<Long, BigDecimal> itemValueMap;

    public ApproveBillAccountDTO(Map<Long, BigDecimal> itemValueMap) {
        this.itemValueMap = itemValueMap;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Map<Long, BigDecimal> getItemValueMap() {
        return itemValueMap;
    }
}
