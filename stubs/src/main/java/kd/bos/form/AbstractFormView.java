// Stand-in for the host platform: the base of form views, with the client channel.
package kd.bos.form;

public abstract class AbstractFormView implements IFormView {

    public abstract IClientViewProxy getClientProxy();
}
