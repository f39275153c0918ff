// Stand-in for the host platform: hears a list's page changes.
package kd.bos.form.events;

public interface PagerClickListener {

    void pagerClick(PagerClickEvent pagerClickEvent);
}
