/*
 * A Runnable that holds a MainActivity, two AlertDialogs, a BillingItem and a String set at
 * construction, and passes them on when run.
 */
package in.ralvetix.pro;

import android.app.AlertDialog;

public final /* synthetic */ class AddNamedItem implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ AlertDialog f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ BillingItem f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ AddNamedItem(MainActivity mainActivity, AlertDialog alertDialog, AlertDialog alertDialog2, BillingItem billingItem, String str) {
        this.f$0 = mainActivity;
        this.f$1 = alertDialog;
        this.f$2 = alertDialog2;
        this.f$3 = billingItem;
        this.f$4 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go in field order: the activity, both dialogs, then the item and the string,
        // so the two dialogs keep the positions the constructor received.
        MainActivity.$r8$lambda$Tw4Nk51xNoDASgrPkGeackHooek(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
