package kd.swc.hsas.common.dto;

import java.util.Set;

/**
 * A calculation record's result table id and the ids of its pay details, which become the entry
 * rows of an approval bill built per pay detail.
 */
public class NeedUpdateCalPersonDTO {
    private final Long calResultId;
    private final Set<Long> payDetailIdSet;

    public NeedUpdateCalPersonDTO(Long calResultId, Set<Long> payDetailIdSet) {
        this.calResultId = calResultId;
        this.payDetailIdSet = payDetailIdSet;
    }

    public Long getCalResultId() {
        return calResultId;
    }

    public Set<Long> getPayDetailIdSet() {
        return payDetailIdSet;
    }
}
