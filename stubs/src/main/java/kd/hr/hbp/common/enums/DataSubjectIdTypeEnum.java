// Stand-in for the host's HR base layer: what the id of a personal-data subject is.
package kd.hr.hbp.common.enums;

public enum DataSubjectIdTypeEnum {
    PERSONID("personid"),
    CANDIDATEID("candidateid"),
    RESUMEID("resumeid");

    private final String name;

    DataSubjectIdTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
