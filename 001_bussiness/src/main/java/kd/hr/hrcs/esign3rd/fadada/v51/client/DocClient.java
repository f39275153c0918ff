/*
 * Two thin calls over a shared OpenApiClient, each posting its request to a fixed path and
 * returning the parsed BaseRes. A non-200 status comes back as a BaseRes whose code is that
 * status, so isSuccess is false; only transport failures throw KDBizException.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.doc.FileProcessReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.doc.GetUploadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.doc.FileProcessRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.doc.GetUploadUrlRes;

/**
 * Documents: where to upload a file, and turning an uploaded file into a file to sign.
 */
public class DocClient {

    private final OpenApiClient openApiClient;

    public DocClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    public BaseRes<GetUploadUrlRes> getUploadFileUrl(GetUploadUrlReq req) {
        return openApiClient.invoke("/file/get-upload-url", req, GetUploadUrlRes.class);
    }

    public BaseRes<FileProcessRes> process(FileProcessReq req) {
        return openApiClient.invoke("/file/process", req, FileProcessRes.class);
    }
}
