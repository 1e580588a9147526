/*
 * A Runnable that binds a MainActivity and five EditText fields at construction and forwards them
 * to one static MainActivity method when run. It lets that call be deferred or posted while
 * keeping references to the same views.
 */
package in.ralvetix.pro;

import android.widget.EditText;

public final class SaveShopSettings implements Runnable {
    public final MainActivity activity;
    public final EditText name;
    public final EditText phone;
    public final EditText address;
    public final EditText gst;
    public final EditText footer;

    public SaveShopSettings(MainActivity activity, EditText name, EditText phone, EditText address, EditText gst, EditText footer) {
        this.activity = activity;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.gst = gst;
        this.footer = footer;
    }

    @Override
    public final void run() {
        // The five views are passed in constructor order, so swapping constructor arguments
        // changes which view the static method gets in each position.
        MainActivity.saveShopSettings(this.activity, this.name, this.phone, this.address, this.gst, this.footer);
    }
}
