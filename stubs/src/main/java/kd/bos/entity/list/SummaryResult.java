// Stand-in for the host platform: a list's summary row values (sums of a column).
package kd.bos.entity.list;

/**
 * This stub holds no values, unlike the platform's result, which carries the summary values.
 */
public class SummaryResult {
}
