/*
 * Six sign-task calls, each posting its request to one fixed path through the OpenApiClient given
 * at construction and returning its BaseRes unchanged. A refused call or a non-200 status throws
 * nothing, so callers must test isSuccess before reading the data; only an unreachable or
 * interrupted call throws KDBizException.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CancelSignTaskCreateReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskCreateReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.CancelSignTaskCreateRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskCreateRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskPreviewUrlRes;

/**
 * Sign tasks: a new task, a task voiding an earlier one, the URL where a signer of a task signs, cancelling a
 * task, and the URLs where its documents are downloaded and previewed.
 */
public class SignTaskClient {

    /**
     * Can be shared with the other clients: OpenApiClient keeps no state per call, and its HTTP
     * client is static.
     */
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

    /**
     * The answer's data is read as a plain Object, because no typed result is declared for a
     * cancel.
     */
    public BaseRes<Object> cancel(SignTaskBaseReq req) {
        return openApiClient.invoke("/sign-task/cancel", req, Object.class);
    }

    public BaseRes<OwnerDownloadUrlRes> getOwnerDownloadUrl(SignTaskBaseReq req) {
        return openApiClient.invoke("/sign-task/owner/get-download-url", req, OwnerDownloadUrlRes.class);
    }

    /**
     * Download, preview and cancel all take the same SignTaskBaseReq type, while each of the other
     * calls has its own request class.
     */
    public BaseRes<SignTaskPreviewUrlRes> getPreviewUrl(SignTaskBaseReq req) {
        return openApiClient.invoke("/sign-task/get-preview-url", req, SignTaskPreviewUrlRes.class);
    }

    public BaseRes<SignTaskCreateRes> create(SignTaskCreateReq req) {
        return openApiClient.invoke("/sign-task/create", req, SignTaskCreateRes.class);
    }
}
