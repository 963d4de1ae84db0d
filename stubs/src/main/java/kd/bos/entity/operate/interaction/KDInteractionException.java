/*
 * Stand-in for the host platform's interaction exception: a plug-in asks the user to confirm; the
 * host ends the operation and reports the sponsor and the form in the operation result.
 */
package kd.bos.entity.operate.interaction;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class KDInteractionException extends KDException {
    private static final long serialVersionUID = 1L;
    private final String sponsor;
    private final transient InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super(new ErrorCode("bos.interaction", String.valueOf(interactionContext.getCustShowParameter().get("message"))));
        this.sponsor = sponsor;
        this.interactionContext = interactionContext;
    }

    public String getSponsor() {
        return sponsor;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
