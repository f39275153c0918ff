// Stand-in for the host platform: the base of list plug-ins with a tree on the left (control
// "treeview") and a search box over it ("searchap"): it hears the tree's node clicks and the
// searched texts.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class StandardTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        if (getView().getControl("treeview") instanceof TreeView) {
            ((TreeView) getView().getControl("treeview")).addTreeNodeClickListener(this);
        }
        if (getView().getControl("searchap") instanceof Search) {
            ((Search) getView().getControl("searchap")).addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
    }
}
