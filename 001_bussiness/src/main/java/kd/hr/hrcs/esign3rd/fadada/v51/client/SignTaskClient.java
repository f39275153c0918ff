package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.CancelSignTaskCreateRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;

/**
 * Sign tasks: a task voiding an earlier one, and the URL where a signer of a task signs.
 */
public class SignTaskClient {

    private final OpenApiClient openApiClient;

    public SignTaskClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    public BaseRes<CancelSignTaskCreateRes> abolishSignTask(CancelSignTaskCreateReq req) {
        return openApiClient.invoke("/sign-task/abolish", req, CancelSignTaskCreateRes.class);
    }

    public BaseRes<SignTaskActorGetUrlRes> signTaskActorGetUrl(SignTaskActorGetUrlReq req) {
        return openApiClient.invoke("/sign-task/actor/get-url", req, SignTaskActorGetUrlRes.class);
    }
}
