/*
 * A Runnable that holds a MainActivity, an AlertDialog, a long and a PrintedReceipt, all fixed at
 * construction. When run, it passes all four unchanged to one static MainActivity method, so that
 * call can be posted or scheduled later with these values bound.
 */
package in.ralvetix.pro;

import android.app.AlertDialog;

public final /* synthetic */ class PrintBill implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ PrintedReceipt f$3;

    public /* synthetic */ PrintBill(MainActivity mainActivity, AlertDialog alertDialog, long j, PrintedReceipt printedReceipt) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = j;
        this.f$3 = printedReceipt;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$3Thv_RM3lFaKH1zToIo5P_60bMI(this.f$0, this.f$1, this.f$2, this.f$3);
    }
}
