// Stand-in for the host's HR base layer: the analyzers of text fields in a search-server mapping.
package kd.hr.hbp.business.service.query.es;

public enum EsTokenizerType {
    STANDARD("standard"), IKMAXWORD("ik_max_word"), IKSMART("ik_smart");

    private final String analyzer;

    EsTokenizerType(String analyzer) {
        this.analyzer = analyzer;
    }

    public String getAnalyzer() {
        return analyzer;
    }
}
