// Stand-in for the host platform: the channel of actions sent to the user's browser (a download,
// a message box...). The form records each action as what the user is shown.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
