/*
 * A Runnable that binds a MainActivity and five EditText fields at construction and forwards them
 * to one static MainActivity method when run. It lets that call be deferred or posted while
 * keeping references to the same views.
 */
package in.ralvetix.pro;

import android.widget.EditText;

public final /* synthetic */ class SaveShopSettings implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;

    public /* synthetic */ SaveShopSettings(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The five views are passed in constructor order, so swapping constructor arguments
        // changes which view the static method gets in each position.
        MainActivity.$r8$lambda$1cWBAOdBAIPbWxRB7UK_xysPyIk(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
