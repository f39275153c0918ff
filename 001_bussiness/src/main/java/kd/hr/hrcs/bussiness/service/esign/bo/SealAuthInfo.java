package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A free-sign authorisation of a company's seals: the company's open id with the provider, the
 * provider's seal ids, the period and, per seal id, the authorisation row that waits for it.
 */
public class SealAuthInfo {

    private final String openCorpId;
    /**
     * The provider's seal ids. They are sent as a list in the set's iteration order.
     */
    private final Set<Object> sealIds;
    /**
     * Sent as a day (yyyy-MM-dd), so the time of day is dropped; null is sent as null.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Seal id to the authorisation row's primary key; this map is never sent to the provider.
     */
    private Map<String, Long> sealIdMappingPkId;

    public SealAuthInfo(String openCorpId, Set<Object> sealIds) {
        this.openCorpId = openCorpId;
        this.sealIds = sealIds;
    }

    public String getOpenCorpId() {
        return openCorpId;
    }

    public Set<Object> getSealIds() {
        return sealIds;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Map<String, Long> getSealIdMappingPkId() {
        return sealIdMappingPkId;
    }

    public void setSealIdMappingPkId(Map<String, Long> sealIdMappingPkId) {
        this.sealIdMappingPkId = sealIdMappingPkId;
    }
}
