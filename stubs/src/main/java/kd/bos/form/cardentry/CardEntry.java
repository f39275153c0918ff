// Stand-in for the host platform: an entry shown as cards; it behaves as the entry's grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
