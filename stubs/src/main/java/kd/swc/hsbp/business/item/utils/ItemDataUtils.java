/*
 * Stand-in for the payroll base library's item data utilities: the scale of a data precision
 * (hsbs_dataprecision, its "scale") and the rounding of a round rule (hsbs_dataround, its
 * "roundmode": HALF_UP, UP, DOWN, …), both read from the store.
 */
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class ItemDataUtils {
    /** The scale where no data precision is chosen. */
    private static final int DEFAULT_SCALE = 10;

    public static int getScal(long dataPrecisionId) {
        DynamicObject precision = Store.load("hsbs_dataprecision", dataPrecisionId);
        return precision == null || precision.get("scale") == null ? DEFAULT_SCALE : precision.getInt("scale");
    }

    /** HALF_UP where no round rule is chosen. */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        DynamicObject round = Store.load("hsbs_dataround", dataRoundId);
        String mode = round == null ? null : round.getString("roundmode");
        return mode == null || mode.isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(mode);
    }
}
