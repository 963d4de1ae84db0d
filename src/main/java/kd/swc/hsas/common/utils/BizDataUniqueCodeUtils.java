package kd.swc.hsas.common.utils;

/**
 * 业务数据唯一码
 */
public final class BizDataUniqueCodeUtils {
    private BizDataUniqueCodeUtils() {
    }

    /**
     * 业务数据唯一码：标识编号与业务项目 id 组成，同一条业务数据的同一业务项目只有一个唯一码
     */
    public static String getBizDataUniqueCode(String identifyNumber, long bizItemId) {
        return identifyNumber + "_" + bizItemId;
    }
}
