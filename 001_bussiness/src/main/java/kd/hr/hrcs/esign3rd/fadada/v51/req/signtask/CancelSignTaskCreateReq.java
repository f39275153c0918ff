/*
 * Holds the body of a call that voids an earlier sign task, as plain getter and setter pairs with
 * no checks or defaults, so any field left unset stays null. The top level names the task being
 * voided and its initiator, the new task's own settings, its documents (CancelDoc, each a
 * processed file id with its fields) and its signers (CancelSignTaskActor, which pairs a
 * CancelActor with the CancelSignActorField entries it signs and a CancelSignConfigInfo).
 * SignTaskCreateReq extends this class, so a field added here is also carried by plain create
 * requests. FddDisuseSignTaskTest reads these same names as keys of the body posted to
 * /sign-task/abolish, so renaming a field changes what that test expects.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import java.util.List;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;
import kd.hr.hrcs.esign3rd.fadada.bean.common.ActorCorpMember;
import kd.hr.hrcs.esign3rd.fadada.bean.common.Field;
import kd.hr.hrcs.esign3rd.fadada.bean.common.Notification;

/**
 * Creates a sign task that voids an earlier one (signTaskId): the void documents, uploaded by the
 * caller, and their signers; started at once when autoStart is set.
 */
public class CancelSignTaskCreateReq extends BaseReq {

    /**
     * Id of the task being voided; FddDisuseSignTaskTest expects it to come from the earlier
     * contract's flow ("task-prev-01"), and an abolish for a contract with no such flow is refused
     * before any request is built.
     */
    private String signTaskId;
    /**
     * Nested object rather than a bare string, so the body carries {"initiatorId": ...}; the test
     * expects the open id of the corporation ("open-corp-01").
     */
    private AbolishedInitiator abolishedInitiator;
    private String signTaskSubject;
    private String docSource;
    private String expiresTime;
    /**
     * Boxed Boolean, so leaving it null is a third state, distinct from an explicit false.
     */
    private Boolean autoStart;
    /**
     * The test expects the value configured for the contract ("scene-01") to arrive here
     * unchanged.
     */
    private String businessId;
    private String certCAOrg;
    /**
     * The test expects the new contract number here, which ties the task on the service side to
     * the local sign file and sign flow records.
     */
    private String transReferenceId;
    /**
     * Each entry's docFileId is the file id that file processing returned; the test checks that
     * docs[0].docFileId equals the "fileId1" saved on the sign file record.
     */
    private List<CancelDoc> docs;
    /**
     * Order matters to readers of the body: in the test the person signer comes first and the
     * corporation second, and a template of signtype "1" leaves only the corporation, one entry.
     */
    private List<CancelSignTaskActor> actors;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }

    public AbolishedInitiator getAbolishedInitiator() {
        return abolishedInitiator;
    }

    public void setAbolishedInitiator(AbolishedInitiator abolishedInitiator) {
        this.abolishedInitiator = abolishedInitiator;
    }

    public String getSignTaskSubject() {
        return signTaskSubject;
    }

    public void setSignTaskSubject(String signTaskSubject) {
        this.signTaskSubject = signTaskSubject;
    }

    public String getDocSource() {
        return docSource;
    }

    public void setDocSource(String docSource) {
        this.docSource = docSource;
    }

    public String getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(String expiresTime) {
        this.expiresTime = expiresTime;
    }

    public Boolean getAutoStart() {
        return autoStart;
    }

    public void setAutoStart(Boolean autoStart) {
        this.autoStart = autoStart;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getCertCAOrg() {
        return certCAOrg;
    }

    public void setCertCAOrg(String certCAOrg) {
        this.certCAOrg = certCAOrg;
    }

    public String getTransReferenceId() {
        return transReferenceId;
    }

    public void setTransReferenceId(String transReferenceId) {
        this.transReferenceId = transReferenceId;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes the request that will be
     * sent.
     */
    public List<CancelDoc> getDocs() {
        return docs;
    }

    public void setDocs(List<CancelDoc> docs) {
        this.docs = docs;
    }

    public List<CancelSignTaskActor> getActors() {
        return actors;
    }

    public void setActors(List<CancelSignTaskActor> actors) {
        this.actors = actors;
    }

    /** Who voids the task: the open id of the corporation that started it. */
    public static class AbolishedInitiator {

        /**
         * The only member, so the JSON object has exactly this one key.
         */
        private String initiatorId;

        public String getInitiatorId() {
            return initiatorId;
        }

        public void setInitiatorId(String initiatorId) {
            this.initiatorId = initiatorId;
        }
    }

    /** A signer of the void task (a person or a corporation). */
    public static class CancelActor {

        private String actorId;
        private String actorType;
        private String actorName;
        /**
         * A list of names; no values are checked or defaulted here, so null leaves the list out of
         * the actor.
         */
        private List<String> permissions;
        private String actorOpenId;
        private String actorFDDId;
        private List<ActorCorpMember> actorCorpMembers;
        private String identNameForMatch;
        private String certNoForMatch;
        /**
         * Holds the service's code, not the HR identity type: the test's request uses identity
         * type "1020", and the body must carry "passport".
         */
        private String certType;
        /**
         * Shared bean type from the common package, filled in by the caller like the other fields.
         */
        private Notification notification;

        public String getActorId() {
            return actorId;
        }

        public void setActorId(String actorId) {
            this.actorId = actorId;
        }

        public String getActorType() {
            return actorType;
        }

        public void setActorType(String actorType) {
            this.actorType = actorType;
        }

        public String getActorName() {
            return actorName;
        }

        public void setActorName(String actorName) {
            this.actorName = actorName;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        public void setPermissions(List<String> permissions) {
            this.permissions = permissions;
        }

        public String getActorOpenId() {
            return actorOpenId;
        }

        public void setActorOpenId(String actorOpenId) {
            this.actorOpenId = actorOpenId;
        }

        public String getActorFDDId() {
            return actorFDDId;
        }

        public void setActorFDDId(String actorFDDId) {
            this.actorFDDId = actorFDDId;
        }

        public List<ActorCorpMember> getActorCorpMembers() {
            return actorCorpMembers;
        }

        public void setActorCorpMembers(List<ActorCorpMember> actorCorpMembers) {
            this.actorCorpMembers = actorCorpMembers;
        }

        public String getIdentNameForMatch() {
            return identNameForMatch;
        }

        public void setIdentNameForMatch(String identNameForMatch) {
            this.identNameForMatch = identNameForMatch;
        }

        public String getCertNoForMatch() {
            return certNoForMatch;
        }

        public void setCertNoForMatch(String certNoForMatch) {
            this.certNoForMatch = certNoForMatch;
        }

        public String getCertType() {
            return certType;
        }

        public void setCertType(String certType) {
            this.certType = certType;
        }

        public Notification getNotification() {
            return notification;
        }

        public void setNotification(Notification notification) {
            this.notification = notification;
        }
    }

    /** A document of the void task: a processed file and its fields. */
    public static class CancelDoc {

        private String docId;
        private String docName;
        /**
         * The processed file's id, as found in FileProcessRes.FileId, not the upload URL from
         * GetUploadUrlRes.
         */
        private String docFileId;
        /**
         * For the single void document of the test this list carries the fields "person1" then
         * "corp1", one for each signer.
         */
        private List<Field> docFields;

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public String getDocName() {
            return docName;
        }

        public void setDocName(String docName) {
            this.docName = docName;
        }

        public String getDocFileId() {
            return docFileId;
        }

        public void setDocFileId(String docFileId) {
            this.docFileId = docFileId;
        }

        public List<Field> getDocFields() {
            return docFields;
        }

        public void setDocFields(List<Field> docFields) {
            this.docFields = docFields;
        }
    }

    /** A field a signer signs, in a document, with the corporate seal to use. */
    public static class CancelSignActorField {

        private String fieldDocId;
        private String fieldId;
        private String fieldName;
        /**
         * Boxed so it can stay unset; the test expects 880001 on the corporate signer's first sign
         * field.
         */
        private Long sealId;

        public String getFieldDocId() {
            return fieldDocId;
        }

        public void setFieldDocId(String fieldDocId) {
            this.fieldDocId = fieldDocId;
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public Long getSealId() {
            return sealId;
        }

        public void setSealId(Long sealId) {
            this.sealId = sealId;
        }
    }

    /** How a signer signs: without verification (automatic sealing) or not. */
    public static class CancelSignConfigInfo {

        /**
         * Boxed like autoStart, so null differs from false; the test expects true for the
         * corporate signer only.
         */
        private Boolean requestVerifyFree;

        public Boolean getRequestVerifyFree() {
            return requestVerifyFree;
        }

        public void setRequestVerifyFree(Boolean requestVerifyFree) {
            this.requestVerifyFree = requestVerifyFree;
        }
    }

    /** A signer with the fields it signs and how it signs. */
    public static class CancelSignTaskActor {

        /**
         * Wraps the actor in its own object, so the body nests it as actors[i].actor.
         */
        private CancelActor actor;
        private List<CancelSignActorField> signFields;
        /**
         * One config object per signer, so signers of the same task can sign differently.
         */
        private CancelSignConfigInfo signConfigInfo;

        public CancelActor getActor() {
            return actor;
        }

        public void setActor(CancelActor actor) {
            this.actor = actor;
        }

        public List<CancelSignActorField> getSignFields() {
            return signFields;
        }

        public void setSignFields(List<CancelSignActorField> signFields) {
            this.signFields = signFields;
        }

        public CancelSignConfigInfo getSignConfigInfo() {
            return signConfigInfo;
        }

        public void setSignConfigInfo(CancelSignConfigInfo signConfigInfo) {
            this.signConfigInfo = signConfigInfo;
        }
    }
}
