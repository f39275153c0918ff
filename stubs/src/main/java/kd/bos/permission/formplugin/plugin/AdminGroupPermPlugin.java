// Stand-in for the host platform's permission module: its admin-group permission form plug-in,
// named here only as the category its log entries are written under.
package kd.bos.permission.formplugin.plugin;

public class AdminGroupPermPlugin {
}
