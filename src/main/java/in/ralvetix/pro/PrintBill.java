/*
 * A Runnable that holds a MainActivity, an AlertDialog, a long and a PrintedReceipt, all fixed at
 * construction. When run, it passes all four unchanged to one static MainActivity method, so that
 * call can be posted or scheduled later with these values bound.
 */
package in.ralvetix.pro;

import android.app.AlertDialog;

public final class PrintBill implements Runnable {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final long id;
    public final PrintedReceipt receipt;

    public PrintBill(MainActivity activity, AlertDialog dialog, long id, PrintedReceipt receipt) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
        this.receipt = receipt;
    }

    @Override
    public final void run() {
        MainActivity.printBill(this.activity, this.dialog, this.id, this.receipt);
    }
}
