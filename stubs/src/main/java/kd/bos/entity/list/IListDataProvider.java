// Stand-in for the host platform: what a list takes the rows of its pages from.
package kd.bos.entity.list;

/**
 * This stub declares no methods, unlike the platform's provider, which hands the list its page
 * rows.
 */
public interface IListDataProvider {
}
