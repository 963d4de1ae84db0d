/*
 * The adapter between agency pay bills and the cashier system that pays them. Each cashier system
 * record (hsbs_cashintergrationsys) names its adapter class in "classpatch"; generateWith creates
 * it. An adapter may add the fields by which pay details are split into bills, and hands bills to
 * its cashier.
 */
package kd.swc.hsas.business.agencypay;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BaseResult;

public abstract class AgencyPayGenerator {
    private static final Log LOG = LogFactory.getLog(AgencyPayGenerator.class);

    /** The adapter of the class named, or a failure when there is no such adapter. */
    public static BaseResult<AgencyPayGenerator> generateWith(String classPath) {
        try {
            Class<?> type = Class.forName(classPath);
            if (!AgencyPayGenerator.class.isAssignableFrom(type)) {
                LOG.error("{} is no agency pay generator", classPath);
                return BaseResult.fail(null);
            }
            return BaseResult.success((AgencyPayGenerator) type.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.error("agency pay generator {} can't be created", classPath, e);
            return BaseResult.fail(null);
        }
    }

    /** The fields that split pay details into bills, with this cashier's own added. */
    public List<String> getSplitProperty(List<String> keySplit) {
        return keySplit;
    }

    /** Hands the bills to the cashier; the result's success ids are the bills it took. */
    public abstract OperationResult pushFinance(OperateOption option, DynamicObject[] bills, DynamicObject cashInterGration);
}
