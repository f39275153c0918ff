// Stand-in for the host platform: the marker of list plug-ins (their list events have defaults).
package kd.bos.list.plugin;

public interface IListPlugin {
}
