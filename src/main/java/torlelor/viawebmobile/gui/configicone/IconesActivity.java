/*
 * Icon picker over all of iconesRes; qtdeIcones is set before the base onCreate, which needs it.
 */
package torlelor.viawebmobile.gui.configicone;

import android.os.Bundle;

public class IconesActivity extends BaseIconesActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.qtdeIcones = iconesRes.length;
        super.onCreate(savedInstanceState);
    }
}
