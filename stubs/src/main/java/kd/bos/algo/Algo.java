// Stand-in for the host platform: the in-memory data set engine; builds DataSets from rows the
// caller appends.
package kd.bos.algo;

public final class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return algoKey;
    }
}
