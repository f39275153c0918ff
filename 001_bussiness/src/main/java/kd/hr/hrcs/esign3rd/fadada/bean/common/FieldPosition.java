/*
 * Placement of a signature field, held as seven values that are set one by one; nothing here ties
 * them to positionMode, so the code that fills the bean decides which ones apply.
 */
package kd.hr.hrcs.esign3rd.fadada.bean.common;

/**
 * Where a field goes: by page and coordinates, or next to a keyword with an offset.
 */
public class FieldPosition {

    private String positionMode;
    /**
     * Boxed, so an unset page stays null; with fastjson's defaults, null fields are left out of
     * the request JSON.
     */
    private Integer positionPageNo;
    /**
     * Coordinates and keyword offsets are strings, sent as the given text without any number
     * check.
     */
    private String positionX;
    private String positionY;
    private String positionKeyword;
    private String keywordOffsetX;
    private String keywordOffsetY;

    public String getPositionMode() {
        return positionMode;
    }

    public void setPositionMode(String positionMode) {
        this.positionMode = positionMode;
    }

    public Integer getPositionPageNo() {
        return positionPageNo;
    }

    public void setPositionPageNo(Integer positionPageNo) {
        this.positionPageNo = positionPageNo;
    }

    public String getPositionX() {
        return positionX;
    }

    public void setPositionX(String positionX) {
        this.positionX = positionX;
    }

    public String getPositionY() {
        return positionY;
    }

    public void setPositionY(String positionY) {
        this.positionY = positionY;
    }

    public String getPositionKeyword() {
        return positionKeyword;
    }

    public void setPositionKeyword(String positionKeyword) {
        this.positionKeyword = positionKeyword;
    }

    public String getKeywordOffsetX() {
        return keywordOffsetX;
    }

    public void setKeywordOffsetX(String keywordOffsetX) {
        this.keywordOffsetX = keywordOffsetX;
    }

    public String getKeywordOffsetY() {
        return keywordOffsetY;
    }

    public void setKeywordOffsetY(String keywordOffsetY) {
        this.keywordOffsetY = keywordOffsetY;
    }
}
