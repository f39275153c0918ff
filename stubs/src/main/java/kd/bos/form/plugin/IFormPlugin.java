// Stand-in for the host platform: what every form plug-in is.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
