// Stand-in for the host platform: a property holding a data entity of another type (a reference).
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
