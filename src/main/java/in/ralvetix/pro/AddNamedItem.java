/*
 * A Runnable that holds a MainActivity, two AlertDialogs, a BillingItem and a String set at
 * construction, and passes them on when run.
 */
package in.ralvetix.pro;

import android.app.AlertDialog;

public final class AddNamedItem implements Runnable {
    public final MainActivity activity;
    public final AlertDialog picker;
    public final AlertDialog entry;
    public final BillingItem item;
    public final String name;

    public AddNamedItem(MainActivity activity, AlertDialog picker, AlertDialog entry, BillingItem item, String name) {
        this.activity = activity;
        this.picker = picker;
        this.entry = entry;
        this.item = item;
        this.name = name;
    }

    @Override
    public final void run() {
        // Arguments go in field order: the activity, both dialogs, then the item and the string,
        // so the two dialogs keep the positions the constructor received.
        MainActivity.addNamedItem(this.activity, this.picker, this.entry, this.item, this.name);
    }
}
