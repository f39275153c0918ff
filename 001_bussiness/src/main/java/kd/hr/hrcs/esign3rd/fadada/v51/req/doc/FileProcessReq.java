package kd.hr.hrcs.esign3rd.fadada.v51.req.doc;

import java.util.List;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * Turns uploaded files into files that sign tasks can use.
 */
public class FileProcessReq extends BaseReq {

    /**
     * Each entry gets one file id back in FileProcessRes, with the same fddFileUrl to pair them
     * by.
     */
    private List<FddFileUrl> fddFileUrlList;

    public List<FddFileUrl> getFddFileUrlList() {
        return fddFileUrlList;
    }

    public void setFddFileUrlList(List<FddFileUrl> fddFileUrlList) {
        this.fddFileUrlList = fddFileUrlList;
    }
}
