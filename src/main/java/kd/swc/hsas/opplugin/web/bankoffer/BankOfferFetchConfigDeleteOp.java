/*
 * Adds BankOfferFetchConfigDeleteValidator to the operation's validators; the plugin does no other
 * work, so every check for this operation lives in that validator.
 */
package kd.swc.hsas.opplugin.web.bankoffer;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsas.opplugin.validator.bankoffer.BankOfferFetchConfigDeleteValidator;

public final class BankOfferFetchConfigDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new BankOfferFetchConfigDeleteValidator());
    }

}
